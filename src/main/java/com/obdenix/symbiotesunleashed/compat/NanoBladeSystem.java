/*
 * Supports the hunter suit's blade module for empty-hand melee. canUse decides whether the player
 * may strike, recordStrike marks the game tick of a swing on the suit stack, and isSymbioteTarget
 * says whether a victim counts as a symbiote. The suit stack is read and written back through
 * SymbioteHunterContent.
 */
package com.obdenix.symbiotesunleashed.compat;

import com.obdenix.symbiotesunleashed.AddonSymbioteUtil;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Empty-hand melee with the blade module of the deployed hunter suit.
 */
public final class NanoBladeSystem {
    private NanoBladeSystem() {}

    /**
     * Entity-type tag whose members always count as symbiote targets, with no further checks.
     */
    private static final TagKey<EntityType<?>> SYMBIOTE_TARGETS = TagKey.m_203882_(
            Registries.f_256939_,
            new ResourceLocation("symbiotesunleashed", "symbiote_targets")
    );

    public static boolean canUse(ServerPlayer player) {
        // The hand must be empty and the suit deployed, and the suit must also carry a blade
        // module with durability above zero, so a suit at zero durability cannot strike.
        if (player == null || !player.m_6084_() || player.m_5833_()
                || !player.m_21205_().m_41619_()
                || !SymbioteHunterContent.isDeployed(player)) {
            return false;
        }
        ItemStack suit = SymbioteHunterContent.getControllerStack(player);
        return SymbioteHunterContent.hasBladeModule(suit)
                && SymbioteHunterContent.durability(suit) > 0;
    }

    public static void recordStrike(ServerPlayer player) {
        ItemStack suit = SymbioteHunterContent.getControllerStack(player);
        if (suit.m_41619_()) return;
        long tick = player.m_284548_().m_46467_();
        CompoundTag tag = suit.m_41784_();
        // A second call in the same game tick returns before writing, so the stack is written back
        // at most once per tick.
        if (tag.m_128454_("NanoBladeLastSwing") == tick) return;
        tag.m_128356_("NanoBladeLastSwing", tick);
        SymbioteHunterContent.setControllerStack(player, suit);
    }

    /** True for symbiote entities, bonded or addon-symbiote players, and entities hosted by a nearby symbiote mass. */
    public static boolean isSymbioteTarget(LivingEntity victim) {
        // The type checks need no level; everything after them runs only for entities in a
        // ServerLevel, and others get false.
        if (victim instanceof SymbioteMassEntity || victim.m_6095_().m_204039_(SYMBIOTE_TARGETS)) {
            return true;
        }
        if (!(victim.m_9236_() instanceof ServerLevel level)) return false;

        if (victim instanceof ServerPlayer player) {
            // A player counts if their cached profile is bonded or they carry an addon symbiote,
            // before the mass search runs.
            SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
            if (profile != null && profile.stage.isBonded()) return true;
            if (AddonSymbioteUtil.hasAddonSymbiote(player)) return true;
        }
        // Searches symbiote masses in the victim's bounding box grown by 2.0 for one that passes
        // m_6084_ and is hosting this exact entity.
        return !level.m_6443_(SymbioteMassEntity.class, victim.m_20191_().m_82400_(2.0),
                mass -> mass.m_6084_() && mass.isHosting()
                        && mass.getHostedEntity() == victim).isEmpty();
    }
}
