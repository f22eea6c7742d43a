/*
 * Holds a predator symbiote back while its bonded host closes on the gateway inside SYMBIOTE_VOID,
 * and keeps all of its state in one per-visit compound stored under ROOT and then KEY inside the
 * caller's brain root. tick samples each player every fifth tick and escalates as the host nears
 * the portal: first a repeated warning, then tendril braces and a light push within 12 blocks,
 * then a timed struggle with a stronger push within 6. noteKill counts qualifying kills and can
 * mark the visit satisfied, which ends all resistance. notePortalExit records that the host left,
 * and after that aftermath may start a grudge once the host is in another dimension.
 */
package com.obdenix.symbiotesunleashed.symbiote.personality;

import com.obdenix.symbiotesunleashed.BlackExpanseTerrainData;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.portal.SymbiotePortalEvents;
import com.obdenix.symbiotesunleashed.portal.SymbiotePortalShape;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A predator symbiote's protest while its host tries to leave the
 * Black Expanse through the gateway. Once the hunt has satisfied it, the
 * symbiote lets the host go; until then it argues, braces against the ground
 * and pushes the host back, and holds a grudge if the host leaves anyway.
 */
public final class PredatorPortalDefiance {
    private PredatorPortalDefiance() {}

    /**
     * save always writes the state under KEY and the memory under ROOT, so every edit reaches
     * brainRoot even when the fetched compounds were not already stored there.
     */
    private static final String ROOT = "BlackExpanseMemoryV1";
    private static final String KEY = "PredatorPortalDefianceV1";
    /**
     * Compared against memory's VisitTicks, which this class reads but never writes.
     */
    private static final int ARRIVAL_GRACE_TICKS = 300;
    /**
     * Distances in blocks from the clamped portal point: past 25 nothing happens, within 12 braces
     * and the light push apply, and within 6 a struggle can start.
     */
    private static final int WARNING_RADIUS = 25;
    private static final int BRACE_RADIUS = 12;
    private static final int STRUGGLE_RADIUS = 6;
    private static final int STRUGGLE_LENGTH = 36;
    /**
     * Measured from the start of a struggle, so with a 36-tick struggle a new one can start at the
     * earliest 2,400 ticks after the last one began.
     */
    private static final int STRUGGLE_COOLDOWN = 2_400;
    /**
     * While this window runs after the m_6144_ check passes, braces and pushes stop, but warnings
     * keep coming.
     */
    private static final int OVERRIDE_GRACE = 240;
    /**
     * Length of the grudge window, counted from the tick the aftermath starts.
     */
    private static final int AFTERMATH_TICKS = 9_600;

    /**
     * State is saved on every exit except the two returns for a missing or unloaded gateway, where
     * any reset made this call is not written back.
     */
    public static void tick(ServerPlayer player, ServerLevel world,
                            SymbioteProfile profile, SymbioteVariant variant,
                            CompoundTag brainRoot, long tick) {
        if (player == null || profile == null || brainRoot == null || variant == null
            || !profile.stage.isBonded() || !isPredator(variant)) return;
        // The player's m_19879_ value offsets the phase. For example, with a value of 3 the code
        // runs on ticks 2, 7, 12 and so on.
        if (Math.floorMod(tick + player.m_19879_(), 5L) != 0L) return;

        CompoundTag memory = brainRoot.m_128469_(ROOT);
        // With no symbioteId the identity is "variant:" plus variantId, and it must match memory's
        // Individual or nothing happens.
        String actualHost = profile.symbioteId == null
            ? "variant:" + profile.variantId : profile.symbioteId.toString();
        if (!actualHost.equals(memory.m_128461_("Individual"))) return;

        CompoundTag state = memory.m_128469_(KEY);
        // Visit ties the state to memory's visit count, so a new visit drops every flag and timer
        // from the last one.
        if (state.m_128451_("Visit") != memory.m_128451_("Visits")) {
            state = new CompoundTag();
            state.m_128405_("Visit", memory.m_128451_("Visits"));
        }

        // In any other dimension only the grudge logic runs.
        if (!world.m_46472_().equals(SymbiotePortalEvents.SYMBIOTE_VOID)) {
            aftermath(player, variant, state, tick);
            save(memory, brainRoot, state);
            return;
        }
        // These conditions cancel a running struggle but keep every other timer and flag.
        if (player.m_7500_() || player.m_5833_() || player.m_20159_()
            || player.m_21255_()) {
            state.m_128356_("StruggleUntil", 0L);
            save(memory, brainRoot, state);
            return;
        }
        if (memory.m_128454_("VisitTicks") < ARRIVAL_GRACE_TICKS) {
            save(memory, brainRoot, state);
            return;
        }
        if (state.m_128471_("Satisfied")) {
            state.m_128356_("StruggleUntil", 0L);
            state.m_128356_("IntentUntil", 0L);
            save(memory, brainRoot, state);
            return;
        }

        BlackExpanseTerrainData terrain = BlackExpanseTerrainData.get(world);
        int baseY = terrain.gatewayBaseY();
        // Integer.MIN_VALUE means the terrain data holds no gateway position.
        if (baseY == Integer.MIN_VALUE) return;
        double portalX = terrain.gatewayBaseX() + 0.5;
        double portalZ = terrain.gatewayBaseZ() + 0.5;
        // This coarse box check runs before any chunk is read. Dropping LastDistance here means
        // the next approach starts with no old baseline.
        if (Math.abs(player.m_20185_() - portalX) > 35.0
            || Math.abs(player.m_20189_() - portalZ) > 35.0
            || Math.abs(player.m_20186_() - (baseY + 7.0)) > 38.0) {
            state.m_128473_("LastDistance");
            state.m_128356_("IntentUntil", 0L);
            state.m_128356_("StruggleUntil", 0L);
            save(memory, brainRoot, state);
            return;
        }
        BlockPos gatewayCenter = new BlockPos(
            terrain.gatewayBaseX(), baseY + 7, terrain.gatewayBaseZ());
        if (!world.m_46805_(gatewayCenter)
            || !SymbiotePortalShape.isPortal(world.m_8055_(gatewayCenter))) return;

        // The target is the nearest point on the portal face: x is clamped to the base ±5, y plus
        // 0.4 to baseY+2..baseY+11, and z is fixed. For example, with portalX 100.5 and the player
        // at x 110, the point's x is 105.5.
        Vec3 portalCenter = new Vec3(
            Mth.m_14008_(player.m_20185_(), portalX - 5.0, portalX + 5.0),
            Mth.m_14008_(player.m_20186_() + 0.4, baseY + 2.0, baseY + 11.0),
            portalZ);
        Vec3 separation = player.m_20182_().m_82546_(portalCenter);
        double distance = separation.m_82553_();
        // With no stored LastDistance, previous equals current, so the first sample counts as
        // neither approaching nor backing off.
        double previousDistance = state.m_128441_("LastDistance")
            ? state.m_128459_("LastDistance") : distance;
        state.m_128347_("LastDistance", distance);
        if (distance > WARNING_RADIUS) {
            state.m_128356_("IntentUntil", 0L);
            state.m_128356_("StruggleUntil", 0L);
            save(memory, brainRoot, state);
            return;
        }

        // Per five-tick sample, closing in by more than 0.095 renews intent for 100 ticks, while
        // backing off by more than 0.14 cancels everything at once. Movement between the two
        // thresholds just lets intent run out.
        double approach = previousDistance - distance;
        if (approach > 0.095) state.m_128356_("IntentUntil", tick + 100);
        if (distance - previousDistance > 0.14) {
            state.m_128356_("IntentUntil", 0L);
            state.m_128356_("StruggleUntil", 0L);
            save(memory, brainRoot, state);
            return;
        }
        if (tick >= state.m_128454_("IntentUntil")) {
            state.m_128356_("StruggleUntil", 0L);
            save(memory, brainRoot, state);
            return;
        }

        // Doubt, from either the bond percent or the clamped trust being under 75, allows braces
        // and pushes. A struggle needs both low, bond under 40 and trust under 55. For example,
        // bond 80 with trust 70 gives doubt but no strong objection.
        int bond = BondScale.toPercent(profile.bond);
        int trust = Mth.m_14045_(profile.trust, 0, 100);
        boolean predatorDoubt = bond < 75 || trust < 75;
        boolean strongObjection = bond < 40 && trust < 55;
        // The warning is spoken whatever the bond and trust, at most once per 360 ticks.
        if (tick >= state.m_128454_("NextWarning")) {
            line(player, variant == SymbioteVariant.VHARAXIS
                ? "We have barely begun the hunt. Turn away from that portal."
                : "Where do you think you're going? We're not finished here.", 2);
            state.m_128356_("NextWarning", tick + 360);
            state.m_128379_("Argued", true);
        }
        // When the m_6144_ check passes, any running struggle ends with a parting line. This sits
        // after the warning, so the warning still plays during the override.
        if (player.m_6144_()) {
            if (state.m_128454_("StruggleUntil") > tick) {
                line(player, "Very well. You've made your choice. But I will remember it.", 2);
            }
            state.m_128356_("StruggleUntil", 0L);
            state.m_128356_("OverrideUntil", tick + OVERRIDE_GRACE);
            save(memory, brainRoot, state);
            return;
        }
        if (!predatorDoubt || tick < state.m_128454_("OverrideUntil")) {
            state.m_128356_("StruggleUntil", 0L);
            save(memory, brainRoot, state);
            return;
        }
        // Braces repeat every 36 ticks within 12 blocks, but the shout plays only once per visit.
        // Resisted is one of the three flags the grudge needs.
        if (distance <= BRACE_RADIUS && tick >= state.m_128454_("NextBrace")) {
            spawnGroundBraces(player, world, profile, separation);
            state.m_128356_("NextBrace", tick + 36);
            state.m_128379_("Resisted", true);
            if (!state.m_128471_("BraceWarned")) {
                line(player, "I SAID WE'RE NOT DONE!", 3);
                state.m_128379_("BraceWarned", true);
            }
        }
        // A struggle needs the strong objection, a cleared cooldown, no struggle already running,
        // and an approach on this very sample.
        if (distance <= STRUGGLE_RADIUS && strongObjection
            && tick >= state.m_128454_("NextStruggle")
            && state.m_128454_("StruggleUntil") <= tick
            && approach > 0.095) {
            state.m_128356_("StruggleUntil", tick + STRUGGLE_LENGTH);
            state.m_128356_("NextStruggle", tick + STRUGGLE_COOLDOWN);
            state.m_128379_("Resisted", true);
            line(player, "YOU DON'T GET TO END THE HUNT! Hold SNEAK to resist me!", 3);
            world.m_5594_(null, player.m_20183_(),
                SoundEvents.f_215762_, SoundSource.PLAYERS, 0.50f, 0.70f);
        }

        // A struggle only acts while the host stays within 6 blocks. Stepping out ends its effect
        // even though StruggleUntil is still set.
        boolean struggling = distance <= STRUGGLE_RADIUS
            && tick < state.m_128454_("StruggleUntil");
        if (!struggling) {
            // Outside a struggle, a host still approaching within 12 blocks gets a 0.020 push per
            // sample, but only when m_20096_ holds and neither m_20069_ nor m_6147_ does.
            if (distance <= BRACE_RADIUS && approach > 0.095
                && player.m_20096_() && !player.m_20069_() && !player.m_6147_()) {
                // separation points from the portal point to the player, so its flattened unit
                // vector points away from the portal. The length check skips the push when the
                // player is straight above or below that point.
                Vec3 retreat = new Vec3(separation.f_82479_, 0.0, separation.f_82481_).m_82541_();
                if (retreat.m_82556_() > 0.001) {
                    player.m_20256_(player.m_20184_()
                        .m_82549_(retreat.m_82490_(0.020)));
                    player.f_19864_ = true;
                }
            }
            save(memory, brainRoot, state);
            return;
        }
        // The stronger push uses the same m_20096_, m_20069_ and m_6147_ conditions. When they
        // fail, the struggle's time runs on with no push and no effect.
        if (player.m_20069_() || player.m_6147_() || !player.m_20096_()) {
            save(memory, brainRoot, state);
            return;
        }
        // The push is 0.052 per sample, more than twice the plain 0.020 one.
        Vec3 retreat = new Vec3(separation.f_82479_, 0.0, separation.f_82481_).m_82541_();
        if (retreat.m_82556_() > 0.001) {
            player.m_20256_(player.m_20184_()
                .m_82549_(retreat.m_82490_(0.052)));
            player.f_19864_ = true;
        }
        // The 11-tick effect is longer than the five-tick gap between samples, so renewing it each
        // sample keeps it going until the struggle stops.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 11, 0, true, false, false));
        save(memory, brainRoot, state);
    }

    /**
     * A state left from an earlier visit is not reset here, so the exit is marked only when Visit
     * matches the current count.
     */
    public static void notePortalExit(ServerPlayer player, CompoundTag brainRoot) {
        if (player == null || brainRoot == null
            || !player.m_284548_().m_46472_().equals(SymbiotePortalEvents.SYMBIOTE_VOID)) return;
        CompoundTag memory = brainRoot.m_128469_(ROOT);
        CompoundTag state = memory.m_128469_(KEY);
        if (state.m_128451_("Visit") != memory.m_128451_("Visits")) return;
        state.m_128379_("LeftThroughPortal", true);
        save(memory, brainRoot, state);
    }

    /**
     * Only kills made in the void by a predator host count, and only Enemy instances or
     * SymbioteMassEntity. Once Satisfied is set, later kills change nothing.
     */
    public static void noteKill(ServerPlayer player, LivingEntity killed,
                                CompoundTag brainRoot) {
        if (player == null || killed == null || brainRoot == null
            || !player.m_284548_().m_46472_().equals(SymbiotePortalEvents.SYMBIOTE_VOID)) {
            return;
        }
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        if (!isPredator(variant)) return;
        if (!(killed instanceof Enemy) && !(killed instanceof SymbioteMassEntity)) {
            return;
        }
        CompoundTag memory = brainRoot.m_128469_(ROOT);
        CompoundTag state = memory.m_128469_(KEY);
        if (state.m_128451_("Visit") != memory.m_128451_("Visits")) {
            state = new CompoundTag();
            state.m_128405_("Visit", memory.m_128451_("Visits"));
        }
        if (state.m_128471_("Satisfied")) return;
        // HuntKills is capped at 100, but WorthyKills and MajorKills are not.
        int hunts = Math.min(100, state.m_128451_("HuntKills") + 1);
        state.m_128405_("HuntKills", hunts);
        // Both thresholds apply to the killed entity's m_21233_ value: 40 or more is worthy, and
        // 65 or more is major, or 45 for a SymbioteMassEntity. For example, a SymbioteMassEntity
        // at 50 counts as both worthy and major.
        if (killed.m_21233_() >= 40.0f) {
            state.m_128405_("WorthyKills", state.m_128451_("WorthyKills") + 1);
        }
        boolean major = killed.m_21233_() >= 65.0f
            || (killed instanceof SymbioteMassEntity && killed.m_21233_() >= 45.0f);
        if (major) state.m_128405_("MajorKills", state.m_128451_("MajorKills") + 1);
        // VHARAXIS needs one major kill. Other predators need three kills of any size or one
        // worthy kill.
        boolean satisfied = variant == SymbioteVariant.VHARAXIS
            ? state.m_128451_("MajorKills") >= 1
            : hunts >= 3 || state.m_128451_("WorthyKills") >= 1;
        if (satisfied) {
            state.m_128379_("Satisfied", true);
            state.m_128356_("StruggleUntil", 0L);
            state.m_128356_("IntentUntil", 0L);
            line(player, variant == SymbioteVariant.VHARAXIS
                ? "Now THAT was worthy prey. Our hunt is complete. You may leave, hunter."
                : "A worthy hunt. You've earned our return.", 2);
        }
        save(memory, brainRoot, state);
    }

    /**
     * A grudge needs all three: the host left through the portal, the symbiote resisted, and the
     * hunt was never satisfied. The opening line plays once in any dimension. Later thoughts come
     * only in the overworld, the first 2,000 ticks after the start and then every 3,600 until
     * GrudgeEnds, so there are at most three, at 2,000, 5,600 and 9,200.
     */
    private static void aftermath(ServerPlayer player, SymbioteVariant variant,
                                  CompoundTag state, long tick) {
        if (!state.m_128471_("LeftThroughPortal")
            || !state.m_128471_("Resisted")
            || state.m_128471_("Satisfied")) return;
        if (!state.m_128471_("AftermathStarted")) {
            state.m_128379_("AftermathStarted", true);
            state.m_128356_("GrudgeEnds", tick + AFTERMATH_TICKS);
            state.m_128356_("NextGrudgeThought", tick + 2_000);
            line(player, variant == SymbioteVariant.VHARAXIS
                ? "You ended the hunt before the prey was worthy. I won't forget."
                : "You took that hunt from me. I won't forget.", 2);
        } else if (levelIsOverworld(player) && tick < state.m_128454_("GrudgeEnds")
            && tick >= state.m_128454_("NextGrudgeThought")) {
            line(player, "You'd better have a good reason for leaving our hunting grounds.", 1);
            state.m_128356_("NextGrudgeThought", tick + 3_600);
        }
    }

    private static boolean levelIsOverworld(ServerPlayer player) {
        return player.m_284548_().m_46472_().equals(Level.f_46428_);
    }

    private static void save(CompoundTag memory, CompoundTag brainRoot, CompoundTag state) {
        memory.m_128365_(KEY, state);
        brainRoot.m_128365_(ROOT, memory);
    }

    private static boolean isPredator(SymbioteVariant variant) {
        return variant != null && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR;
    }

    /**
     * Every line goes to the CONTROL topic with 2L as the delay argument. Callers pass priority 1
     * for grudges, 2 for speech and 3 for shouts.
     */
    private static void line(ServerPlayer player, String text, int priority) {
        LivingSymbioteMind.queue(player, 2L, LivingSymbioteMind.Topic.CONTROL, text, priority);
    }

    /**
     * Places up to four arms on the side of the player away from the portal. They sit alternately
     * 1.0 and 1.25 blocks out and spread sideways at ±0.28 and ±0.85.
     */
    private static void spawnGroundBraces(ServerPlayer player, ServerLevel world,
                                          SymbioteProfile profile, Vec3 separation) {
        Vec3 toward = new Vec3(separation.f_82479_, 0.0, separation.f_82481_);
        // When the player is right over the portal point, the m_20154_ vector with x and z negated
        // is used instead, and braces are skipped if that is also flat.
        if (toward.m_82556_() < 0.005) {
            toward = player.m_20154_().m_82542_(-1.0, 0.0, -1.0);
        }
        if (toward.m_82556_() < 0.005) return;
        toward = toward.m_82541_();
        Vec3 side = new Vec3(-toward.f_82481_, 0.0, toward.f_82479_);
        double[] lateral = {-0.85, -0.28, 0.28, 0.85};
        for (int i = 0; i < lateral.length; i++) {
            Vec3 guess = player.m_20182_()
                .m_82549_(toward.m_82490_(1.0 + (i % 2) * 0.25))
                .m_82549_(side.m_82490_(lateral[i]));
            BlockPos base = new BlockPos(Mth.m_14107_(guess.f_82479_),
                Mth.m_14107_(player.m_20186_() + 0.25), Mth.m_14107_(guess.f_82481_));
            // Scans down from a quarter block above the player for up to five blocks and uses the
            // first block that passes both the m_60783_ UP check and the non-empty m_60812_ check.
            // An unloaded block ends the scan for that arm.
            for (int depth = 0; depth <= 5; depth++) {
                BlockPos ground = base.m_6625_(depth);
                if (!world.m_46805_(ground)) break;
                BlockState state = world.m_8055_(ground);
                if (!state.m_60783_(world, ground, Direction.UP)
                    || state.m_60812_(world, ground).m_83281_()) {
                    continue;
                }
                // The arm is set 1.03 above the ground block's base, just over the top of a full
                // block.
                Vec3 contact = new Vec3(guess.f_82479_, ground.m_123342_() + 1.03, guess.f_82481_);
                TendrilFxEntity arm = TendrilFxEntity.spawnArm(world, player, contact,
                    20, profile.strain, 7, 2, 0.90f, ItemStack.f_41583_);
                // The hover angle steps 0.80 from -1.20, giving the four arms -1.20, -0.40, 0.40
                // and 1.20, and the arc phase steps by 1.30.
                if (!arm.m_213877_()) {
                    arm.setUseBackOrigin(true);
                    arm.setHoverBaseAngle((float) (-1.20 + i * 0.80));
                    arm.setArc(0.34f, (float) (i * 1.30));
                }
                break;
            }
        }
    }

}
