/*
 * Decides, once per configured interval, whether vials carried by a server player break open and
 * release symbiote masses. Each inventory tick first counts down the stack's removal-weakness
 * timer. Unless the Black Expanse forces an immediate roll, it then waits for the next check time
 * stored on the stack. Each vial in the stack rolls against a chance from breakoutChance, and
 * releaseOne spawns one mass beside the player per success and shrinks the stack. The player then
 * gets one action-bar message giving the total that escaped.
 */
package com.obdenix.symbiotesunleashed.item;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.BlackExpanseEvents;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class VialBreakoutLogic {
    /**
     * Stack tag that holds the game time of the next breakout roll; 0 or a missing tag means none
     * is scheduled yet.
     */
    private static final String NEXT_CHECK_TAG = "SymbioteBreakoutNext";

    private VialBreakoutLogic() {
    }

    /**
     * Variant-only form for callers with no addon species.
     */
    public static void inventoryTick(ItemStack stack, Level level, Entity holder, SymbioteVariant variant, boolean reinforced) {
        inventoryTick(stack, level, holder, variant, reinforced, null);
    }

    public static void inventoryTick(ItemStack stack, Level level, Entity holder, SymbioteVariant variant, boolean reinforced, ResourceLocation addonSpeciesId) {
        // An addon vial whose species is not registered never ticks here, so its weakness timer
        // stays frozen too.
        if (addonSpeciesId != null && AddonSymbioteRegistry.find(addonSpeciesId) == null) {
            return;
        }
        // Only a server-side tick proceeds, and only with a player holding a variant that has a
        // containment vial.
        if (level.f_46443_ || stack.m_41619_() || !(holder instanceof ServerPlayer player) || !(level instanceof ServerLevel serverLevel) || variant == null || variant.isRemovedPlaceholder() || !variant.hasContainmentVial()) {
            return;
        }

        CompoundTag tag = stack.m_41784_();
        // The timer drops by one per tick, and its tag is removed when it reaches zero: a stored 3
        // is written back as 2, and a stored 1 removes the tag.
        long weakTicks = Math.max(0L, tag.m_128454_("RemovalWeakTicks"));
        if (weakTicks > 0L && --weakTicks <= 0L) {
            tag.m_128473_("RemovalWeakTicks");
        } else if (weakTicks > 0L) {
            tag.m_128356_("RemovalWeakTicks", weakTicks);
        }

        boolean blackExpanse = BlackExpanseEvents.isBlackExpanse(level);
        // In the Black Expanse, standard vials skip the interval gate and roll every tick, while
        // reinforced vials still wait for their interval.
        boolean instantBreakout = blackExpanse && !reinforced;
        long now = level.m_46467_();
        if (!instantBreakout) {
            long next = tag.m_128454_(NEXT_CHECK_TAG);
            // The first tick with no schedule only sets one, so a fresh vial never breaks on the
            // tick it arrives. An interval below 1 is raised to 1.
            if (next <= 0L) {
                tag.m_128356_(NEXT_CHECK_TAG, now + Math.max(1L, ApexConfig.l("vials.breakoutCheckInterval")));
                return;
            }
            if (now < next) {
                return;
            }
            // Rescheduling happens before rolling, so the next roll comes one interval later
            // whether or not anything escapes.
            tag.m_128356_(NEXT_CHECK_TAG, now + Math.max(1L, ApexConfig.l("vials.breakoutCheckInterval")));
        }

        // In the Black Expanse, a reinforced vial rolls at the standard rate for its phenotype. A
        // standard vial rolls at 1.0, so every item in a standard stack escapes as long as
        // spawning succeeds.
        double chance = blackExpanse
            ? (reinforced ? breakoutChance(variant, false) : 1.0D)
            : breakoutChance(variant, reinforced);
        if (chance <= 0.0D) {
            return;
        }

        // Each item gets one roll, so a stack of 4 at chance 0.25 expects one escape per check.
        // The loop stops once the stack is empty or a spawn fails, and the rest stay contained.
        int attempts = stack.m_41613_();
        int escaped = 0;
        for (int i = 0; i < attempts && !stack.m_41619_(); i++) {
            if (player.m_217043_().m_188500_() >= chance) {
                continue;
            }
            if (!releaseOne(serverLevel, player, stack, variant, reinforced, escaped, addonSpeciesId)) {
                break;
            }
            escaped++;
        }

        if (escaped <= 0) {
            return;
        }
        String containment = reinforced ? "reinforced vial" : "vial";
        // With 1 escapee the message reads "<name> shattered its vial and broke free!", and with 3
        // it becomes "3 <name> symbiotes shattered their vials and broke free!". The true flag
        // shows it above the hotbar.
        String subject = escaped == 1 ? variant.fullDisplayName() : escaped + " " + variant.fullDisplayName() + " symbiotes";
        player.m_5661_(Component.m_237113_(subject + " shattered " + (escaped == 1 ? "its " : "their ") + containment + (escaped == 1 ? "" : "s") + " and broke free!"), true);
    }

    /**
     * ROYAL, ANOMALIES and NEGATIVE phenotypes count as high pressure and GUARDIAN and PREDATOR as
     * low; all four rates are read from config.
     */
    public static double breakoutChance(SymbioteVariant variant, boolean reinforced) {
        boolean highPressure = switch (variant.mobPhenotype()) {
            case ROYAL, ANOMALIES, NEGATIVE -> true;
            case GUARDIAN, PREDATOR -> false;
        };
        if (reinforced) {
            return highPressure ? ApexConfig.d("vials.reinforcedHighPressureChance") : ApexConfig.d("vials.reinforcedLowPressureChance");
        }
        return highPressure ? ApexConfig.d("vials.standardHighPressureChance") : ApexConfig.d("vials.standardLowPressureChance");
    }

    /**
     * Returns false without touching the stack if the mass cannot be created, placed or added;
     * only a success removes one item.
     */
    private static boolean releaseOne(ServerLevel level, ServerPlayer player, ItemStack stack, SymbioteVariant variant, boolean reinforced, int alreadyEscaped, ResourceLocation addonSpeciesId) {
        SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        if (mass == null) {
            return false;
        }
        // Every escapee from the same stack gets the same copied tags, because all of them are
        // read from that one stack.
        int growth = stack.m_41782_() ? Math.max(0, stack.m_41783_().m_128451_("Growth")) : 0;
        if (addonSpeciesId != null) {
            mass.setAddonSpeciesId(addonSpeciesId);
        } else {
            mass.setVariant(variant);
        }
        mass.readBondHistory(stack);
        if (stack.m_41782_() && stack.m_41783_().m_128403_("SymbioteIdentity")) {
            mass.setSymbioteIdentity(stack.m_41783_().m_128342_("SymbioteIdentity"));
        }
        mass.setConsumedSymbiotesForContainment(growth);
        if (stack.m_41782_() && stack.m_41783_().m_128403_("RefusedHostPlayer")) {
            mass.setRefusedHostPlayerUuid(stack.m_41783_().m_128342_("RefusedHostPlayer"));
        }
        long removalWeak = stack.m_41782_() ? Math.max(0L, stack.m_41783_().m_128454_("RemovalWeakTicks")) : 0L;
        if (stack.m_41782_() && stack.m_41783_().m_128441_("GeneticVisualScale")) {
            mass.setGeneticVisualScale(stack.m_41783_().m_128457_("GeneticVisualScale"));
        }
        if (removalWeak > 0L) {
            mass.setRemovalWeaknessTicks((int) Math.min(Integer.MAX_VALUE, removalWeak));
        }
        // Uses the same weakened start health as placing a vial: 20% of max, never below 1.
        mass.m_21153_(removalWeak > 0L ? Math.max(1.0F, mass.m_21233_() * 0.20F) : mass.m_21233_());

        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // Looking straight up or down leaves almost no horizontal length, so +Z is used as the
        // forward direction instead.
        if (horizontal.m_82556_() < 0.00001D) {
            horizontal = new Vec3(0.0D, 0.0D, 1.0D);
        }
        horizontal = horizontal.m_82541_();
        // This vector is forward turned a quarter turn within the horizontal plane.
        Vec3 side = new Vec3(-horizontal.f_82481_, 0.0D, horizontal.f_82479_);
        // Alternate sides per escapee, mirrored at random
        double flip = ((alreadyEscaped & 1) == 0 ? 1.0D : -1.0D) * (player.m_217043_().m_188499_() ? 1.0D : -1.0D);
        // Spread grows with earlier escapees and stops growing after three: 1.0, 1.35, 1.70, then
        // 2.05 for every later one.
        double spread = 1.0D + Math.min(3, alreadyEscaped) * 0.35D;
        // The candidates in order are ahead and to one side, behind and to that side, straight to
        // the side, and the player's own x and z. Only x and z of each are read, and y is always
        // the player's y plus 0.08.
        Vec3[] offsets = new Vec3[] {
            horizontal.m_82490_(1.35D * spread).m_82549_(side.m_82490_(0.65D * flip * spread)),
            horizontal.m_82490_(-1.15D * spread).m_82549_(side.m_82490_(0.70D * flip * spread)),
            side.m_82490_(1.25D * flip * spread),
            new Vec3(0.0D, 0.10D, 0.0D)
        };

        boolean placed = false;
        for (Vec3 offset : offsets) {
            // Each candidate faces opposite the player's yaw, wrapped into the range of -180 to
            // 180 degrees.
            mass.m_7678_(player.m_20185_() + offset.f_82479_, player.m_20186_() + 0.08D, player.m_20189_() + offset.f_82481_,
                Mth.m_14177_(player.m_146908_() + 180.0F), 0.0F);
            // The first candidate free of collisions is used; if none is free, the mass is not
            // spawned.
            if (level.m_45786_(mass)) {
                placed = true;
                break;
            }
        }
        if (!placed) {
            return false;
        }
        if (!level.m_7967_(mass)) {
            return false;
        }
        // The stack shrinks only after the mass is in the world, and reinforced vials play the
        // break sound at a lower pitch.
        stack.m_41774_(1);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS,
            1.15F, reinforced ? 0.62F : 0.82F);
        level.m_8767_(ParticleTypes.f_123759_, mass.m_20185_(), mass.m_20186_() + 0.35D, mass.m_20189_(),
            14, 0.28D, 0.22D, 0.28D, 0.025D);
        return true;
    }
}
