/*
 * Makes nearby living entities glow on this client while the local player is bonded to the praetyr
 * variant. A client tick handler checks the conditions and counts ticks, so a rescan runs every 5
 * ticks under camouflage or every 20 ticks otherwise. Without camouflage it also requires the
 * player to be on the ground. Each rescan makes entities within the configured range glow and
 * records their ids in LOCAL_GLOW. Ids that leave range, and all ids once the feature turns off,
 * lose the glow unless the entity has the real Glowing effect.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class PraetyrSensoryClient
{
    // Entity ids this client made glow, so only those get un-glowed again.
    private static final Set<Integer> LOCAL_GLOW = new HashSet<>();
    /**
     * Ticks since the last rescan. It is reset to 0 whenever a check fails, so the first scan
     * after the conditions are met again waits a full interval.
     */
    private static int ticks;

    private PraetyrSensoryClient()
    {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event)
    {
        // Only the END phase counts, so each client tick advances the counter once.
        if (event.phase != TickEvent.Phase.END)
        {
            return;
        }

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null
            || !"praetyr".equals(SymbioteClientState.getVariantId())
            || !SymbioteClientState.getStage().isBonded())
        {
            clear(mc);
            ticks = 0;
            return;
        }
        boolean camouflaged = player.m_21023_(ModEffects.PRAETYR_CAMOUFLAGE.get());
        // Without camouflage, sensing only works while standing on the ground.
        if (!camouflaged && !player.m_20096_())
        {
            clear(mc);
            ticks = 0;
            return;
        }
        int interval = camouflaged ? 5 : 20;
        // Example: under camouflage the counter reaches 5 on the fifth tick, the check fails, and
        // refresh runs before the reset, giving one scan per 5 ticks.
        if (++ticks < interval)
        {
            return;
        }
        ticks = 0;
        refresh(mc, player);
    }

    private static void refresh(Minecraft mc, LocalPlayer player)
    {
        // The range is floored at 1 block. The box is grown by the range and the squared-distance
        // test then trims its corners, so the sensed area is a sphere.
        double range = Math.max(1.0, ApexConfig.d("praetyr.senseRange"));
        Set<Integer> wanted = new HashSet<>();
        for (LivingEntity entity : mc.f_91073_.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range),
            e -> e != player && e.m_6084_() && e.m_20280_(player) <= range * range))
        {
            wanted.add(entity.m_19879_());
            // Entities that are already glowing go into wanted but not into LOCAL_GLOW, so glow
            // set elsewhere is never removed here.
            if (!entity.m_142038_())
            {
                entity.m_146915_(true);
                LOCAL_GLOW.add(entity.m_19879_());
            }
        }
        Iterator<Integer> it = LOCAL_GLOW.iterator();
        while (it.hasNext())
        {
            Integer id = it.next();
            if (!wanted.contains(id))
            {
                Entity entity = mc.f_91073_.m_6815_(id);
                // Keep the glow of entities that have the real Glowing effect.
                if (entity != null && (!(entity instanceof LivingEntity living) || !living.m_21023_(MobEffects.f_19619_)))
                {
                    entity.m_146915_(false);
                }
                // The id is dropped even when the entity is no longer in the world, so stale ids
                // do not pile up.
                it.remove();
            }
        }
    }

    private static void clear(Minecraft mc)
    {
        if (mc.f_91073_ != null)
        {
            for (Integer id : LOCAL_GLOW)
            {
                Entity entity = mc.f_91073_.m_6815_(id);
                if (entity != null && (!(entity instanceof LivingEntity living) || !living.m_21023_(MobEffects.f_19619_)))
                {
                    entity.m_146915_(false);
                }
            }
        }
        // The set is emptied even when there is no world, because its ids could not be resolved in
        // a later world anyway.
        LOCAL_GLOW.clear();
    }
}
