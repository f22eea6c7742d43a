/*
 * Keeps armor, toughness and knockback-resistance attribute modifiers on a server player in step
 * with whether Living Armor is active, using fixed UUIDs so each modifier can be found, replaced
 * or removed. A lowest-priority player tick handler recomputes on a five-tick cadence, and
 * LivingArmor calls syncPlayer directly when toggling so changes apply at once.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.skilltree.SymbioteSkillTree;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class LivingArmorStateEvents {
    public static final double NETHERITE_ARMOR = 20.0;
    public static final double NETHERITE_TOUGHNESS = 12.0;
    public static final double NETHERITE_KNOCKBACK_RESISTANCE = 0.4;
    public static final double DIAMOND_ARMOR = 20.0;
    public static final double DIAMOND_TOUGHNESS = 8.0;

    /**
     * Fixed ids let ensure and remove find the same modifier on every pass, so reapplying replaces
     * a modifier instead of stacking duplicates.
     */
    private static final UUID ARMOR_UUID = UUID.fromString("1139a6a8-8278-4a49-bc3f-e996afea1911");
    private static final UUID TOUGHNESS_UUID = UUID.fromString("eb2aab7f-b2f2-4820-bd17-7c0f3460a443");
    private static final UUID KNOCKBACK_UUID = UUID.fromString("a0c59235-a0f8-42ff-89ea-e3ed504f9a5f");

    private LivingArmorStateEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Runs only in the END phase and only for server-side players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Refresh every 5 ticks, staggered per player by entity id.
        if (Math.floorMod(player.f_19797_ + player.m_19879_(), 5) != 0) return;
        // peek can yield null, and syncPlayer then strips all three modifiers.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        syncPlayer(player, profile);
    }

    public static void syncPlayer(ServerPlayer player, SymbioteProfile profile) {
        if (player == null) return;
        // Modifiers require both a bonded stage and the livingArmorActive flag.
        boolean active = profile != null && profile.stage.isBonded() && profile.livingArmorActive;
        if (active) {
            boolean allBlack = SymbioteVariant.forPlayer(player) == SymbioteVariant.ALL_BLACK;
            // Worked values: level 1 or lower without All Black gives 15 armor and 0 toughness;
            // level 2 or higher gives 20 and 8; All Black is level 3 and gives 20 armor, 12
            // toughness and 0.4 knockback resistance.
            int level = allBlack ? 3 : SymbioteSkillTree.livingArmorLevel(profile);
            double armor = level <= 1 ? 15.0 : DIAMOND_ARMOR;
            double toughness = allBlack ? NETHERITE_TOUGHNESS : (level <= 1 ? 0.0 : DIAMOND_TOUGHNESS);
            ensure(player.m_21051_(Attributes.f_22284_), ARMOR_UUID, "Living Armor tier " + level, armor);
            ensure(player.m_21051_(Attributes.f_22285_), TOUGHNESS_UUID, "Living Armor toughness tier " + level, toughness);
            if (allBlack) {
                ensure(player.m_21051_(Attributes.f_22278_), KNOCKBACK_UUID, "All Black Living Armor knockback resistance", NETHERITE_KNOCKBACK_RESISTANCE);
            } else {
                // Non-All-Black armor drops any knockback modifier left from an earlier All Black
                // state.
                remove(player.m_21051_(Attributes.f_22278_), KNOCKBACK_UUID);
            }
        } else {
            remove(player.m_21051_(Attributes.f_22284_), ARMOR_UUID);
            remove(player.m_21051_(Attributes.f_22285_), TOUGHNESS_UUID);
            remove(player.m_21051_(Attributes.f_22278_), KNOCKBACK_UUID);
        }
    }

    /**
     * Adds an ADDITION modifier when none exists, and replaces it when its amount differs by more
     * than 1e-6. A matching amount is left alone, so calls every fifth tick cost nothing when the
     * tier is unchanged.
     */
    private static void ensure(AttributeInstance attribute, UUID id, String name, double amount) {
        if (attribute == null) return;
        AttributeModifier existing = attribute.m_22111_(id);
        // Reapply if tier changed from a previous value.
        if (existing != null && Math.abs(existing.m_22218_() - amount) > 1.0E-6) {
            attribute.m_22130_(existing);
            existing = null;
        }
        if (existing == null) {
            attribute.m_22118_(new AttributeModifier(id, name, amount, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * No-op when the attribute or the modifier is absent, so removing on every inactive tick is
     * harmless.
     */
    private static void remove(AttributeInstance attribute, UUID id) {
        if (attribute == null) return;
        AttributeModifier existing = attribute.m_22111_(id);
        if (existing != null) attribute.m_22130_(existing);
    }
}
