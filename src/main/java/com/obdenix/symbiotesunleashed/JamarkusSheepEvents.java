package com.obdenix.symbiotesunleashed;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.item.DyeColor;
import net.minecraftforge.event.entity.EntityEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Keeps a sheep that passes isJamarkus pink and scaled up. ACTIVE_SHEEP records the match state from
 * the last tick in this session, so a change can be detected; ACTIVE_TAG stores it on the entity.
 */
public final class JamarkusSheepEvents {
    public static final String SECRET_NAME = "Marlowe Finch";
    private static final String ACTIVE_TAG = "symbiotesunleashed_marlowe_finch_active";
    private static final float SCALE = 3.0F;
    private static final Set<Sheep> ACTIVE_SHEEP = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private JamarkusSheepEvents() {}

    public static boolean isJamarkus(Sheep sheep) {
        return sheep != null
                && sheep.m_8077_()
                && SECRET_NAME.equals(sheep.m_7770_().getString());
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof Sheep sheep)) return;

        boolean active = isJamarkus(sheep);
        // A sheep not yet seen this session reads as inactive. The hitbox refresh runs only on ticks
        // where the match state flips, not every tick.
        boolean wasActive = ACTIVE_SHEEP.contains(sheep);

        if (active && sheep.m_29874_() != DyeColor.PINK) {
            sheep.m_29855_(DyeColor.PINK);
        }

        // Refresh the hitbox whenever the name-tag state changes so onSize is applied or undone.
        if (active != wasActive) {
            sheep.getPersistentData().m_128379_(ACTIVE_TAG, active);
            if (active) ACTIVE_SHEEP.add(sheep); else ACTIVE_SHEEP.remove(sheep);
            sheep.m_6210_();
        }
    }

    @SubscribeEvent
    public static void onSize(EntityEvent.Size event) {
        if (!(event.getEntity() instanceof Sheep sheep) || !isJamarkus(sheep)) return;
        // Hitbox and eye height both scale by SCALE, so an eye height of 1.0 becomes 3.0.
        event.setNewSize(event.getNewSize().m_20388_(SCALE));
        event.setNewEyeHeight(event.getNewEyeHeight() * SCALE);
    }
}
