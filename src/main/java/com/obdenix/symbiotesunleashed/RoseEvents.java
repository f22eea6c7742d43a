package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class RoseEvents {
    /**
     * Keys in the player's persistent data: the tick of the last accepted loud reaction, flags
     * marking Resistance or Absorption as applied by this class, and the game tick at which
     * movement control ends.
     */
    private static final String LAST_LOUD_REACTION = "rose_last_loud_reaction";
    private static final String MANAGED_RESISTANCE = "rose_managed_resistance";
    private static final String MANAGED_ABSORPTION = "rose_managed_absorption";
    private static final String LOUD_CONTROL_UNTIL = "rose_loud_control_until";
    /**
     * Length of each applied effect. The ensure methods re-apply it once fewer than 25 ticks
     * remain, so the effect does not lapse between per-tick checks.
     */
    private static final int EFFECT_REFRESH_TICKS = 50;
    /**
     * Minimum game ticks between accepted reactions for one player, so a burst of sound and damage
     * events in the same moment triggers one retreat.
     */
    private static final int LOUD_REACTION_COOLDOWN = 12;
    /**
     * Half-width of the cube searched around a sound's position. It is a box, not a sphere, so a
     * host up to 40 blocks away on each axis reacts.
     */
    private static final double LOUD_REACTION_RADIUS = 40.0D;
    private static final int FLEE_DISTANCE = 14;
    /**
     * 100 ticks is the 5 seconds named in the sound handler's comment, at 20 ticks per second.
     */
    private static final int LOUD_CONTROL_TICKS = 100;

    private RoseEvents() {
    }

    /**
     * A host qualifies only with a tracker profile in a bonded stage and the ROSE variant. A null
     * player or a player with no profile from peek returns false.
     */
    private static boolean isRose(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded()
                && SymbioteVariant.forPlayer(player) == SymbioteVariant.ROSE;
    }

    /**
     * Rose resistance is event-managed instead of being a plain potion grant.
     * At full health it keeps a short Resistance II refreshed.
     * When below full health it drops that and grants/refreshes Absorption I.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase runs, and only for qualifying server players, so this runs once per
        // tick per host.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !isRose(player)) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        long controlUntil = player.getPersistentData().m_128454_(LOUD_CONTROL_UNTIL);
        // A stored deadline of 0 means no takeover is pending, since reading a missing long key
        // yields 0. Once the deadline passes, any still-running walk is aborted and the key is
        // removed, so this fires once.
        if (controlUntil > 0 && now >= controlUntil) {
            if (WalkSeizure.isActive(player.m_20148_())) {
                SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
                WalkSeizure.abort(player, player.m_284548_(), profile, "rose_loud_noise_passed");
            }
            player.getPersistentData().m_128473_(LOUD_CONTROL_UNTIL);
        }
        // The 0.001 tolerance keeps float rounding from leaving a fully healed host in the
        // below-full branch.
        boolean fullHealth = player.m_21223_() >= player.m_21233_() - 0.001F;
        if (fullHealth) {
            clearManagedAbsorption(player);
            ensureResistanceII(player);
        } else if (player.m_6084_()) {
            clearManagedResistance(player);
            ensureAbsorptionI(player);
        }
    }

    /**
     * Re-applies Resistance II (amplifier 1) when it is missing, weaker, or level II with under 25
     * ticks left; a stronger Resistance from elsewhere is left alone. Example: level II with 24
     * ticks left is replaced by a fresh 50-tick one, ambient and without particles or icon.
     */
    private static void ensureResistanceII(ServerPlayer player) {
        MobEffectInstance current = player.m_21124_(MobEffects.f_19606_);
        if (current == null || current.m_19564_() < 1 || (current.m_19564_() == 1 && current.m_19557_() < 25)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, EFFECT_REFRESH_TICKS, 1, true, false, false));
            player.getPersistentData().m_128379_(MANAGED_RESISTANCE, true);
        }
    }

    private static void ensureAbsorptionI(ServerPlayer player) {
        MobEffectInstance current = player.m_21124_(MobEffects.f_19617_);
        if (current == null || (current.m_19564_() == 0 && current.m_19557_() < 25)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, EFFECT_REFRESH_TICKS, 0, true, false, false));
            player.getPersistentData().m_128379_(MANAGED_ABSORPTION, true);
        }
    }

    /**
     * Runs only if this class applied the effect, and removes it only while it is still at
     * amplifier 1, so a Resistance of another strength from elsewhere survives. The flag is
     * cleared either way.
     */
    private static void clearManagedResistance(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_(MANAGED_RESISTANCE)) {
            return;
        }
        MobEffectInstance current = player.m_21124_(MobEffects.f_19606_);
        if (current != null && current.m_19564_() == 1) {
            player.m_21195_(MobEffects.f_19606_);
        }
        player.getPersistentData().m_128473_(MANAGED_RESISTANCE);
    }

    /**
     * Mirror of clearManagedResistance for Absorption at amplifier 0.
     */
    private static void clearManagedAbsorption(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_(MANAGED_ABSORPTION)) {
            return;
        }
        MobEffectInstance current = player.m_21124_(MobEffects.f_19617_);
        if (current != null && current.m_19564_() == 0) {
            player.m_21195_(MobEffects.f_19617_);
        }
        player.getPersistentData().m_128473_(MANAGED_ABSORPTION);
    }

    /**
     * Major loud sounds near a bonded Rose host make them retreat ~14 blocks away, with movement
     * taken over for up to 5 seconds.
     */
    @SubscribeEvent
    public static void onSound(PlayLevelSoundEvent.AtPosition event) {
        // Client-side levels and events without a sound or position are skipped.
        if (!(event.getLevel() instanceof ServerLevel level) || event.getSound() == null || event.getPosition() == null) {
            return;
        }
        // The sound's resource path is lowercased so the substring checks in isMajorLoudSound
        // match regardless of case.
        String path = event.getSound().m_203334_().m_11660_().m_135815_().toLowerCase(Locale.ROOT);
        if (!isMajorLoudSound(path)) {
            return;
        }
        Vec3 source = event.getPosition();
        // A zero-size box at the source, inflated by the radius. The isRose predicate filters the
        // players inside it before each reaction.
        AABB area = new AABB(source, source).m_82400_(LOUD_REACTION_RADIUS);
        for (ServerPlayer player : level.m_6443_(ServerPlayer.class, area, RoseEvents::isRose)) {
            reactToLoudNoise(player, source, path);
        }
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isRose(player)) {
            return;
        }
        String id = event.getSource().m_19385_().toLowerCase(Locale.ROOT);
        // The damage type's message id is matched by substring; any other damage triggers nothing.
        if (!(id.contains("sonic") || id.contains("shriek") || id.contains("explosion") || id.contains("blast"))) {
            return;
        }
        Entity sourceEntity = event.getSource().m_7640_();
        if (sourceEntity == null) {
            sourceEntity = event.getSource().m_7639_();
        }
        // Position falls back from the direct entity to the causing entity, then to one block
        // behind the player's gaze. In that last case fleeDestination computes the away vector as
        // the look direction, so the host runs the way it faces.
        Vec3 source = sourceEntity == null ? player.m_20182_().m_82546_(player.m_20154_()) : sourceEntity.m_20182_();
        reactToLoudNoise(player, source, id);
    }

    /**
     * Shared entry point for sound and damage reactions. It rechecks isRose so every caller gets
     * the same gate.
     */
    public static void reactToLoudNoise(ServerPlayer player, Vec3 source, String reason) {
        if (!isRose(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).getOrLoad(player);
        long now = level.m_46467_();
        // Without a stored time, the last reaction counts as Long.MIN_VALUE / 4, far enough back
        // to pass the cooldown while keeping now - last from overflowing. Example: last 100 and
        // now 111 gives 11, which is ignored; now 112 passes.
        long last = player.getPersistentData().m_128441_(LAST_LOUD_REACTION)
                ? player.getPersistentData().m_128454_(LAST_LOUD_REACTION) : Long.MIN_VALUE / 4L;
        if (now - last < LOUD_REACTION_COOLDOWN) {
            return;
        }
        // The timestamp and stress are recorded before a destination is sought, so a reaction with
        // no flee spot still uses up the cooldown.
        player.getPersistentData().m_128356_(LAST_LOUD_REACTION, now);
        profile.addStress(10);
        BlockPos destination = fleeDestination(player, level, source);
        // Only a found destination starts the walk and sets the control deadline that the tick
        // handler later clears.
        if (destination != null) {
            WalkSeizure.start(player, level, profile, destination, true);
            player.getPersistentData().m_128356_(LOUD_CONTROL_UNTIL, now + LOUD_CONTROL_TICKS);
            ModNetwork.sendGuiMessageRaw(player, "Too loud. We're moving away from that.");
        }
        // Persist and sync run even when no walk began, since stress changed.
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Picks a surface point 14 blocks from the player, pointing horizontally away from source, or
     * opposite the gaze when source is null.
     */
    private static BlockPos fleeDestination(ServerPlayer player, ServerLevel level, Vec3 source) {
        Vec3 away = source == null ? player.m_20154_().m_82490_(-1.0D) : player.m_20182_().m_82546_(source);
        away = new Vec3(away.f_82479_, 0.0D, away.f_82481_);
        // A source at the player's own horizontal position gives no usable direction, so a random
        // angle is drawn.
        if (away.m_82556_() < 0.001D) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0D;
            away = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
        } else {
            away = away.m_82541_();
        }
        double base = Math.atan2(away.f_82481_, away.f_82479_);
        // Radian offsets are tried in order: straight away first, then widening to about 20, 40
        // and 60 degrees on alternating sides. Example: a player at x=0, z=0 with a source at
        // x=-10, z=0 gives base 0 and a first candidate at x=14, z=0.
        double[] offsets = {0.0D, 0.35D, -0.35D, 0.7D, -0.7D, 1.05D, -1.05D};
        for (double offset : offsets) {
            double angle = base + offset;
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * FLEE_DISTANCE);
            int z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * FLEE_DISTANCE);
            // Y is the top of the motion-blocking, leaf-ignoring heightmap. A candidate is
            // accepted only if it and the block above are air, leaving room for a two-block-tall
            // player.
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            if (level.m_8055_(pos).m_60795_() && level.m_8055_(pos.m_7494_()).m_60795_()) {
                return pos;
            }
        }
        // When all seven angles fail, WalkSeizure's open-sky search over the same distance is used
        // instead.
        return WalkSeizure.findOpenSkySpot(player, level, FLEE_DISTANCE);
    }

    /**
     * Matches substrings of the sound path. The warden clause adds roar and angry sounds only when
     * the path also names the warden; a warden sonic sound already matches through "sonic". Null
     * or blank paths never match.
     */
    private static boolean isMajorLoudSound(String path) {
        if (path == null || path.isBlank()) {
            return false;
        }
        return path.contains("bell")
                || path.contains("explode")
                || path.contains("explosion")
                || path.contains("blast")
                || path.contains("sonic")
                || path.contains("shriek")
                || (path.contains("warden") && (path.contains("roar") || path.contains("angry") || path.contains("sonic")))
                || path.contains("thunder")
                || path.contains("lightning")
                || path.contains("horn")
                || path.contains("anvil_land");
    }
}
