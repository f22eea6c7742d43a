/*
 * The tendril behind every tendril, arm, grab, whip, mantle and host-link ability. The static
 * spawn methods build one, configure it and add it to a server level; they always return the
 * entity, already removed when the level refused it (or was a client level). The server keeps it
 * on its owner (looked up by entity id, then by UUID), follows its target entity or point, and
 * removes it at the end of its lifetime or retraction. Mode 0 is an ambient strand, 1 an arm or
 * grab, 2 a whip, 3 a mantle arm whose jobs (begin/end/clear) TendrilMantle and the variant code
 * drive. Everything the renderer reads travels as synched data; the held item, the scheduled
 * retraction and the owner UUID stay on the server. Nothing is saved: a reloaded tendril has lost
 * its owner and job, so it ends on its first tick.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import com.obdenix.symbiotesunleashed.LuxumbraEvents;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.visual.TentaclePattern;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class TendrilFxEntity extends Entity {
    /** Lifetime of tendrils that last until something removes them (mantle arms, host links). */
    public static final int FOREVER = 536_870_911;

    private static final EntityDataAccessor<Integer> OWNER_ID = intData(), MODE = intData(), ARM_KIND = intData(),
            STRAIN = intData(), VISUAL = intData(), TARGET_ID = intData(), WRAP_TARGET = intData(),
            LIFETIME = intData(), REACH_OVERRIDE = intData(), MANTLE_SLOT = intData(), MANTLE_MOOD = intData(),
            JOB_START = intData(), JOB_END = intData(), RETRACT_START = intData(), TRANSITION_START = intData(),
            NANO_ACTION = intData(), MORPHOLOGY = intData(), PATTERN = intData(), LANCE_REGROW = intData(),
            HOVER_PHASE = intData(), FLAGS = intData();
    private static final EntityDataAccessor<Float> GIRTH = floatData(), ARC_AMPLITUDE = floatData(),
            ARC_ANGLE = floatData(), HOVER_ANGLE = floatData(), TARGET_X = floatData(), TARGET_Y = floatData(),
            TARGET_Z = floatData(), FROM_X = floatData(), FROM_Y = floatData(), FROM_Z = floatData();
    /** Bits of FLAGS. */
    private static final int THICK = 1, BACK_ORIGIN = 2, HELPER = 4, NANO_SUIT = 8, SHINY = 16, MANTLE_JOB = 32;
    /** Rest pose of a mantle arm for a 1.8-block owner: root on the back, tip arced behind it. */
    private static final float MANTLE_ROOT_BACK = 0.02F, MANTLE_ROOT_SIDE = 0.22F, MANTLE_ROOT_HEIGHT = 1.27F,
            MANTLE_ARC_BACK = 0.97F, MANTLE_ARC_LIFT = 0.58F, MANTLE_ARC2_BACK = 0.22F, MANTLE_ARC2_LIFT = 0.64F;
    /** Entity ids of each owner's non-mantle tendrils, for clearTransientForOwner (server only). */
    private static final Map<UUID, Set<Integer>> TRANSIENT = new HashMap<>();

    /** Cached owner; the only link for an owner that is in no level (a display stand's sample). */
    @Nullable private Entity ownerRef;
    @Nullable private UUID ownerUuid;
    private ItemStack heldItem = ItemStack.f_41583_;
    private int scheduledRetractTick;
    private int retractEndTick;

    private static EntityDataAccessor<Integer> intData() {
        return SynchedEntityData.m_135353_(TendrilFxEntity.class, EntityDataSerializers.f_135028_);
    }

    private static EntityDataAccessor<Float> floatData() {
        return SynchedEntityData.m_135353_(TendrilFxEntity.class, EntityDataSerializers.f_135029_);
    }

    public TendrilFxEntity(EntityType<? extends TendrilFxEntity> type, Level level) {
        super(type, level);
        // It never collides or falls: the server places it on its owner each tick.
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    @Override
    protected void m_8097_() {
        for (EntityDataAccessor<Integer> key : List.of(OWNER_ID, MODE, ARM_KIND, STRAIN, TARGET_ID, WRAP_TARGET,
                REACH_OVERRIDE, MANTLE_MOOD, JOB_START, JOB_END, RETRACT_START, TRANSITION_START, NANO_ACTION,
                LANCE_REGROW, HOVER_PHASE, FLAGS)) f_19804_.m_135372_(key, 0);
        // -1 means "none": no visual variant, no mantle slot, no morphology override, no pattern.
        for (EntityDataAccessor<Integer> key : List.of(VISUAL, MANTLE_SLOT, MORPHOLOGY, PATTERN)) f_19804_.m_135372_(key, -1);
        f_19804_.m_135372_(LIFETIME, 20);
        f_19804_.m_135372_(GIRTH, 1.0F);
        f_19804_.m_135372_(ARC_AMPLITUDE, 0.3F);
        for (EntityDataAccessor<Float> key : List.of(ARC_ANGLE, HOVER_ANGLE, TARGET_X, TARGET_Y, TARGET_Z,
                FROM_X, FROM_Y, FROM_Z)) f_19804_.m_135372_(key, 0.0F);
    }

    // ---- spawning -------------------------------------------------------------------------------

    /** Arm (mode 1) reaching a point; armKind and reachTicks are stored as given. */
    public static TendrilFxEntity spawnArm(Level level, Entity owner, Vec3 target, int lifetime, SymbioteStrain strain,
                                           int armKind, int reachTicks, float girth) {
        return spawnArm(level, owner, target, lifetime, strain, armKind, reachTicks, girth, ItemStack.f_41583_);
    }

    public static TendrilFxEntity spawnArm(Level level, Entity owner, Vec3 target, int lifetime, SymbioteStrain strain,
                                           int armKind, int reachTicks, float girth, ItemStack heldItem) {
        TendrilFxEntity t = create(level, owner, null, 1, lifetime, strain);
        t.setTargetPos(target);
        t.setArmKind(armKind);
        t.setReachTicksOverride(reachTicks);
        t.setGirth(girth);
        t.setHeldItem(heldItem);
        return add(t);
    }

    /** Grab (mode 1) that follows a target entity. */
    public static TendrilFxEntity spawnGrab(Level level, Entity owner, Entity target, int lifetime, SymbioteStrain strain) {
        return add(aimAt(create(level, owner, null, 1, lifetime, strain), target));
    }

    public static TendrilFxEntity spawnGrabAtPoint(Level level, Entity owner, Vec3 point, int lifetime, SymbioteStrain strain) {
        TendrilFxEntity t = create(level, owner, null, 1, lifetime, strain);
        t.setTargetPos(point);
        return add(t);
    }

    /** Ownerless grab rooted at a fixed point (a block or the sky). */
    public static TendrilFxEntity spawnGrabFromBlock(Level level, Vec3 origin, Entity target, int lifetime,
                                                     SymbioteStrain strain, float arc, float arcAngle) {
        TendrilFxEntity t = aimAt(create(level, null, origin, 1, lifetime, strain), target);
        t.setArc(arc, arcAngle);
        return add(t);
    }

    /** Ownerless strand (mode 0) between two points that fades in and out. */
    public static TendrilFxEntity spawnAmbient(Level level, Vec3 origin, Vec3 end, int lifetime, SymbioteStrain strain,
                                               float arc, float arcAngle) {
        TendrilFxEntity t = create(level, null, origin, 0, lifetime, strain);
        t.setTargetPos(end);
        t.setArc(arc, arcAngle);
        return add(t);
    }

    public static TendrilFxEntity spawnWhip(Level level, Entity owner, Entity target, int lifetime, SymbioteStrain strain) {
        return spawnWhip(level, owner, target, lifetime, strain, false);
    }

    /** Whip (mode 2): overshoots the target and snaps back within its lifetime. */
    public static TendrilFxEntity spawnWhip(Level level, Entity owner, Entity target, int lifetime, SymbioteStrain strain,
                                            boolean thick) {
        TendrilFxEntity t = aimAt(create(level, owner, null, 2, lifetime, strain), target);
        t.setThick(thick);
        return add(t);
    }

    /** Host link (arm kind 5) from a mass onto its host; lasts until the mass removes it or sets a lifetime. */
    public static TendrilFxEntity spawnHostLink(Level level, Entity mass, Entity target, SymbioteStrain strain,
                                                int visualVariantOrdinal, float girth, float arc, float arcAngle) {
        TendrilFxEntity t = aimAt(create(level, mass, null, 1, FOREVER, strain), target);
        t.setArmKind(5);
        t.setVisualVariantOrdinal(visualVariantOrdinal);
        t.setGirth(girth);
        t.setArc(arc, arcAngle);
        return add(t);
    }

    public static TendrilFxEntity spawnTimedHostLink(Level level, Entity mass, Entity target, int lifetime, SymbioteStrain strain) {
        TendrilFxEntity t = aimAt(create(level, mass, null, 1, lifetime, strain), target);
        t.setArmKind(5);
        return add(t);
    }

    public static TendrilFxEntity spawnMantleArm(Level level, ServerPlayer player, SymbioteStrain strain, int slot) {
        return spawnMantleArm(level, player, strain, slot, 0);
    }

    public static TendrilFxEntity spawnMantleArm(Level level, ServerPlayer player, SymbioteStrain strain, int slot, int mood) {
        return add(mantle(level, player, SymbioteVariant.forPlayer(player), strain, slot, mood));
    }

    public static TendrilFxEntity spawnMobMantleArm(Level level, Entity mob, SymbioteVariant variant, int slot) {
        return add(mantle(level, mob, variant, variant.parentStrain(), slot, 0));
    }

    public static TendrilFxEntity spawnNanoGuardianMantleArm(Level level, ServerPlayer player, int slot) {
        TendrilFxEntity t = mantle(level, player, null, SymbioteStrain.GUARDIAN, slot, 0);
        t.setNanoSuitTentacle(true);
        return add(t);
    }

    /** Forward-leap tether (arm kind 6); lane -1, 0 or 1 picks the chest side. */
    public static TendrilFxEntity spawnLeapPull(Level level, Entity owner, Vec3 endpoint, SymbioteStrain strain, int lane) {
        return spawnSided(level, owner, endpoint, strain, 6, 14, 3, lane);
    }

    /** Block-placing reach (arm kind 7) from the chest; side is a signed factor. */
    public static TendrilFxEntity spawnBuildingTendril(Level level, Entity owner, Vec3 block, SymbioteStrain strain, float side) {
        return spawnSided(level, owner, block, strain, 7, 10, 3, side);
    }

    /** Elytra boost trail (arm kind 8); the renderer places its tip behind the flight path. */
    public static TendrilFxEntity spawnElytraAirBoost(Level level, Entity owner, SymbioteStrain strain, int side) {
        TendrilFxEntity t = spawnSided(level, owner, owner.m_20182_().m_82520_(0.0, -1.8, 0.0), strain, 8, 22, 4, side);
        t.setMode(0);
        return t;
    }

    private static TendrilFxEntity spawnSided(Level level, Entity owner, Vec3 target, SymbioteStrain strain,
                                              int armKind, int lifetime, int reachTicks, float side) {
        TendrilFxEntity t = create(level, owner, null, 1, lifetime, strain);
        t.setTargetPos(target);
        t.setArmKind(armKind);
        t.setReachTicksOverride(reachTicks);
        t.setHoverBaseAngle(side);
        return add(t);
    }

    /** Mantle arm (mode 3) in a slot, laid out like the renderer's display mantle. */
    private static TendrilFxEntity mantle(Level level, Entity owner, @Nullable SymbioteVariant variant, SymbioteStrain strain,
                                          int slot, int mood) {
        TendrilFxEntity t = create(level, owner, null, 3, FOREVER, strain);
        t.setMantleSlot(slot);
        t.setMantleMood(mood);
        t.setUseBackOrigin(true);
        t.setVisualVariantOrdinal(variant == null ? -1 : variant.ordinal());
        t.setHoverBaseAngle((slot % 2 == 0 ? -1.0F : 1.0F) * (slot < 2 ? 0.82F : slot < 4 ? 0.40F : slot < 6 ? 0.92F : 0.58F));
        t.setGirth(variant != null && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? 0.58F : 1.25F);
        t.setArc(slot >= 8 ? 0.38F : slot < 4 ? 0.34F : 0.29F, 0.65F);
        return t;
    }

    private static TendrilFxEntity create(Level level, @Nullable Entity owner, @Nullable Vec3 at, int mode, int lifetime,
                                          SymbioteStrain strain) {
        TendrilFxEntity t = new TendrilFxEntity(ModEntities.TENDRIL_FX.get(), level);
        t.setOwner(owner);
        t.setMode(mode);
        t.setLifetime(Math.max(1, lifetime));
        t.setStrainOrdinal(strain == null ? 0 : strain.ordinal());
        Vec3 p = owner != null ? owner.m_20182_().m_82520_(0.0, owner.m_20206_() * 0.5, 0.0) : at != null ? at : Vec3.f_82478_;
        t.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
        return t;
    }

    private static TendrilFxEntity aimAt(TendrilFxEntity t, @Nullable Entity target) {
        if (target != null) {
            t.setTargetId(target.m_19879_());
            t.setTargetPos(target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0));
        }
        return t;
    }

    /** A client level or a refused add leaves a removed entity, which callers test with m_213877_. */
    private static TendrilFxEntity add(TendrilFxEntity t) {
        Level level = t.m_9236_();
        if (level.f_46443_ || !level.m_7967_(t)) {
            t.m_146870_();
            return t;
        }
        if (t.ownerUuid != null && t.getMode() != 3) {
            Set<Integer> ids = TRANSIENT.computeIfAbsent(t.ownerUuid, key -> new HashSet<>());
            ids.removeIf(id -> !(level.m_6815_(id) instanceof TendrilFxEntity live) || live.m_213877_());
            ids.add(t.m_19879_());
        }
        return t;
    }

    /** Removes every non-mantle tendril the owner spawned, at once. */
    public static void clearTransientForOwner(Level level, Entity owner) {
        if (level == null || owner == null) return;
        Set<Integer> ids = TRANSIENT.remove(owner.m_20148_());
        if (ids == null) return;
        for (int id : ids) {
            if (level.m_6815_(id) instanceof TendrilFxEntity t && !t.m_213877_() && t.getMode() != 3) t.m_146870_();
        }
    }

    /** Forgets the owner's tendril bookkeeping (logout, mass removal); the entities stay. */
    public static void clearOwnerRuntime(UUID ownerId) {
        if (ownerId != null) TRANSIENT.remove(ownerId);
    }

    // ---- server tick ----------------------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        Entity owner = getOwner();
        // A tendril that had an owner ends with it; ownerless strands live out their lifetime.
        if (getOwnerId() > 0 && (owner == null || !owner.m_6084_() || owner.m_9236_() != m_9236_())) { m_146870_(); return; }
        if (owner != null) m_6034_(owner.m_20185_(), owner.m_20186_() + owner.m_20206_() * 0.5, owner.m_20189_());
        if (getTargetId() > 0) {
            Entity target = getTarget();
            if (target != null && target.m_6084_()) setTargetPos(target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0));
            // Mantle jobs are rested by their driver; other tendrils let go of a lost target.
            else if (getMode() != 3 && !isRetracting()) beginRetract(10);
        }
        if (getWrapTarget() > 0 && m_9236_().m_6815_(getWrapTarget()) == null) setWrapTarget(0);
        if (f_19797_ >= getLifetime()) {
            // Other modes have faded out by now; a mantle arm is opaque, so it pulls back first.
            if (getMode() != 3) { m_146870_(); return; }
            if (!isRetracting()) beginRetract(20);
        }
        if (scheduledRetractTick > 0 && f_19797_ >= scheduledRetractTick && !isRetracting()) beginRetract(getMode() == 3 ? 20 : 10);
        if (isRetracting() && f_19797_ >= retractEndTick) { m_146870_(); return; }
        boolean hovering = usesBackOrigin() && !hasMantleJob() && !isRetracting() && isReachComplete();
        if (!hovering) f_19804_.m_135381_(HOVER_PHASE, 0);
        else if (getHoverPhaseStart() == 0) f_19804_.m_135381_(HOVER_PHASE, Math.max(1, f_19797_));
    }

    @Override protected void m_7378_(CompoundTag tag) { setLifetime(0); }
    @Override protected void m_7380_(CompoundTag tag) {}
    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

    // ---- owner and target -----------------------------------------------------------------------

    public void setOwner(@Nullable Entity owner) {
        ownerRef = owner;
        ownerUuid = owner == null ? null : owner.m_20148_();
        f_19804_.m_135381_(OWNER_ID, owner == null ? 0 : owner.m_19879_());
        f_19804_.m_135381_(PATTERN, patternOf(owner));
    }

    /** Rebinds to the player's current entity (after respawn or a dimension change). */
    public void refreshOwner(ServerPlayer player) { setOwner(player); }

    public int getOwnerId() { return f_19804_.m_135370_(OWNER_ID); }

    @Nullable
    public Entity getOwner() {
        int id = getOwnerId();
        if (ownerRef != null && !ownerRef.m_213877_() && (id <= 0 || ownerRef.m_19879_() == id)) return ownerRef;
        ownerRef = id > 0 ? m_9236_().m_6815_(id) : null;
        if (ownerRef == null && ownerUuid != null && m_9236_() instanceof ServerLevel level) {
            ownerRef = level.m_8791_(ownerUuid);
            if (ownerRef != null) f_19804_.m_135381_(OWNER_ID, ownerRef.m_19879_());
        }
        return ownerRef;
    }

    private static int patternOf(@Nullable Entity owner) {
        if (owner instanceof SymbioteMassEntity mass) return mass.getTentaclePatternId();
        if (owner instanceof ServerPlayer player) {
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            SymbioteVariant variant = SymbioteVariant.forPlayer(player);
            return profile != null && profile.stage.isBonded() && variant != null
                    ? TentaclePattern.forIdentity(variant.id(), profile.symbioteId) : -1;
        }
        return -1;
    }

    public void setTargetId(int id) { f_19804_.m_135381_(TARGET_ID, id); }
    public int getTargetId() { return f_19804_.m_135370_(TARGET_ID); }

    @Nullable
    public Entity getTarget() {
        int id = getTargetId();
        return id > 0 ? m_9236_().m_6815_(id) : null;
    }

    public void setTargetPos(Vec3 pos) { setTargetPos(pos.f_82479_, pos.f_82480_, pos.f_82481_); }

    public void setTargetPos(double x, double y, double z) {
        f_19804_.m_135381_(TARGET_X, (float) x);
        f_19804_.m_135381_(TARGET_Y, (float) y);
        f_19804_.m_135381_(TARGET_Z, (float) z);
    }

    /** The stored point; zero while none was set. */
    public Vec3 getTargetPos() {
        return new Vec3(f_19804_.m_135370_(TARGET_X), f_19804_.m_135370_(TARGET_Y), f_19804_.m_135370_(TARGET_Z));
    }

    /** Entity id the tip coils around; 0 for none. */
    public void setWrapTarget(int id) { f_19804_.m_135381_(WRAP_TARGET, id); }
    public int getWrapTarget() { return f_19804_.m_135370_(WRAP_TARGET); }

    public void setMode(int mode) { f_19804_.m_135381_(MODE, mode); }
    public int getMode() { return f_19804_.m_135370_(MODE); }
    public void setArmKind(int kind) { f_19804_.m_135381_(ARM_KIND, kind); }
    public int getArmKind() { return f_19804_.m_135370_(ARM_KIND); }
    public void setLifetime(int ticks) { f_19804_.m_135381_(LIFETIME, ticks); }
    public int getLifetime() { return f_19804_.m_135370_(LIFETIME); }
    /** Ticks to reach the target; 0 lets the renderer use a quarter of the lifetime. */
    public void setReachTicksOverride(int ticks) { f_19804_.m_135381_(REACH_OVERRIDE, ticks); }
    public int getReachTicksOverride() { return f_19804_.m_135370_(REACH_OVERRIDE); }
    public void setUseBackOrigin(boolean back) { setFlag(BACK_ORIGIN, back); }
    public boolean usesBackOrigin() { return flag(BACK_ORIGIN); }

    /** Share of the lifetime that has passed, 0..1. */
    public float getProgress(float partialTick) {
        return Mth.m_14036_((f_19797_ + partialTick) / Math.max(1, getLifetime()), 0.0F, 1.0F);
    }

    private int reachTicks() {
        int override = getReachTicksOverride();
        if (override > 0) return override;
        return getMode() == 3 ? 4 : Math.max(1, Math.round(getLifetime() * 0.25F));
    }

    /** True once the tip has reached its goal: the job target for a busy mantle arm, else the grown-out length. */
    public boolean isReachComplete() {
        if (getMode() == 3 && hasMantleJob()) return m_9236_().m_46467_() - getMantleJobStart() >= reachTicks();
        return f_19797_ >= reachTicks();
    }

    /** Where the tip is now, as far as the server can tell (no render-side motion). */
    public Vec3 currentServerEndpoint() {
        Entity owner = getOwner();
        Entity target = getTarget();
        Vec3 goal = target != null ? target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0) : getTargetPos();
        if (getMode() == 3 && owner != null) {
            Vec3 rest = getMantleRestTarget(owner, 1.0F);
            if (!hasMantleJob()) return rest;
            float reach = Mth.m_14036_((float) (m_9236_().m_46467_() - getMantleJobStart()) / reachTicks(), 0.0F, 1.0F);
            return rest.m_82549_(goal.m_82546_(rest).m_82490_(reach));
        }
        Vec3 root = owner != null ? owner.m_20182_().m_82520_(0.0, owner.m_20206_() * 0.55, 0.0) : m_20182_();
        float reach = Mth.m_14036_((float) f_19797_ / reachTicks(), 0.0F, 1.0F);
        return root.m_82549_(goal.m_82546_(root).m_82490_(reach));
    }

    // ---- mantle ---------------------------------------------------------------------------------

    public void setMantleSlot(int slot) { f_19804_.m_135381_(MANTLE_SLOT, slot); }
    public int getMantleSlot() { return f_19804_.m_135370_(MANTLE_SLOT); }
    /** Mood bits: low three a defense index, 0x08 lift, 0x20 passive defense, 0x40 Vharaxis, higher bits variant styles. */
    public void setMantleMood(int mood) { f_19804_.m_135381_(MANTLE_MOOD, mood); }
    public int getMantleMood() { return f_19804_.m_135370_(MANTLE_MOOD); }
    public boolean isPassiveDefenseArm() { return (getMantleMood() & 0x20) != 0; }
    /** Group A: slots 0-3 and the overhead pair 8-9; group B: slots 4-7. */
    public boolean isMantleGroupA() { int s = getMantleSlot(); return (s >= 0 && s <= 3) || s == 8 || s == 9; }
    public boolean isMantleOverheadA() { int s = getMantleSlot(); return s == 8 || s == 9; }
    public boolean isMantleGroupB() { int s = getMantleSlot(); return s >= 4 && s <= 7; }

    /** Starts an open job (end 0) at a point; callers add a target id, wrap or end afterwards. */
    public void beginMantleJob(Vec3 target, long gameTime) {
        setTargetPos(target);
        setTargetId(0);
        setWrapTarget(0);
        f_19804_.m_135381_(JOB_START, (int) gameTime);
        f_19804_.m_135381_(JOB_END, 0);
        setFlag(MANTLE_JOB, true);
    }

    /** Sets the game tick after which the job is over; the driver rests the arm then. */
    public void endMantleJob(long gameTime) { f_19804_.m_135381_(JOB_END, (int) gameTime); }

    public void clearMantleJob() {
        setFlag(MANTLE_JOB, false);
        f_19804_.m_135381_(JOB_START, 0);
        f_19804_.m_135381_(JOB_END, 0);
        setTargetId(0);
        setWrapTarget(0);
    }

    public boolean hasMantleJob() { return flag(MANTLE_JOB); }
    public int getMantleJobStart() { return f_19804_.m_135370_(JOB_START); }
    public int getMantleJobEnd() { return f_19804_.m_135370_(JOB_END); }

    /**
     * Idle tip of a mantle arm: behind the owner's back, the upper and overhead pairs raised over
     * the shoulders, group B hanging lower, fanned to the slot's side by the hover angle (or by
     * the defense index for guard arms), all scaled to the owner's height.
     */
    public Vec3 getMantleRestTarget(Entity owner, float partialTick) {
        if (owner == null) return getTargetPos();
        double scale = owner.m_20206_() / 1.8;
        float bodyYaw = owner instanceof LivingEntity living
                ? Mth.m_14189_(partialTick, living.f_20884_, living.f_20883_)
                : Mth.m_14189_(partialTick, owner.f_19859_, owner.m_146908_());
        double yaw = Math.toRadians(bodyYaw);
        Vec3 right = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        Vec3 back = new Vec3(Math.sin(yaw), 0.0, -Math.cos(yaw));
        int slot = Math.max(0, getMantleSlot());
        boolean high = slot < 2 || isMantleOverheadA();
        double backDistance = MANTLE_ROOT_BACK + (high ? MANTLE_ARC2_BACK : MANTLE_ARC_BACK) + (slot >= 10 ? 0.2 : 0.0);
        double lift = high ? MANTLE_ARC2_LIFT + 0.3 : isMantleGroupB() ? MANTLE_ARC_LIFT * 0.2 : MANTLE_ARC_LIFT;
        double side = isPassiveDefenseArm()
                ? ((getMantleMood() & 7) - 3) / 3.0 * 0.8
                : (slot % 2 == 0 ? -1.0 : 1.0) * (MANTLE_ROOT_SIDE + Math.abs(getHoverBaseAngle()) * 0.5);
        Vec3 root = new Vec3(Mth.m_14139_(partialTick, owner.f_19790_, owner.m_20185_()),
                Mth.m_14139_(partialTick, owner.f_19791_, owner.m_20186_()) + MANTLE_ROOT_HEIGHT * scale,
                Mth.m_14139_(partialTick, owner.f_19792_, owner.m_20189_()));
        return root.m_82549_(back.m_82490_(backDistance * scale))
                .m_82549_(right.m_82490_(side * scale))
                .m_82520_(0.0, lift * scale, 0.0);
    }

    /** Game tick at which this back-rooted arm settled into its idle hover; 0 while busy or growing. */
    public int getHoverPhaseStart() { return f_19804_.m_135370_(HOVER_PHASE); }

    // ---- retraction -----------------------------------------------------------------------------

    /** Pulls the tip back from where it is now and removes the tendril after the given ticks. */
    public void beginRetract(int ticks) {
        Vec3 from = currentServerEndpoint();
        f_19804_.m_135381_(FROM_X, (float) from.f_82479_);
        f_19804_.m_135381_(FROM_Y, (float) from.f_82480_);
        f_19804_.m_135381_(FROM_Z, (float) from.f_82481_);
        f_19804_.m_135381_(RETRACT_START, Math.max(1, f_19797_));
        retractEndTick = f_19797_ + Math.max(1, ticks);
        scheduledRetractTick = 0;
    }

    public void cancelRetract() {
        f_19804_.m_135381_(RETRACT_START, 0);
        retractEndTick = 0;
        scheduledRetractTick = 0;
    }

    /** Retracts once the tendril's own age reaches the given tick. */
    public void scheduleRetract(int ageTick) { scheduledRetractTick = ageTick; }
    public int getScheduledRetractTick() { return scheduledRetractTick; }

    public void setRetractStartTick(int ageTick) {
        f_19804_.m_135381_(RETRACT_START, ageTick);
        retractEndTick = ageTick > 0 ? ageTick + (getMode() == 3 ? 20 : 10) : 0;
    }

    public int getRetractStartTick() { return f_19804_.m_135370_(RETRACT_START); }
    public boolean isRetracting() { return getRetractStartTick() > 0; }

    /** The tip eases from this point over the 8 ticks after ageTick (and retracts from it). */
    public void setTransitionFrom(Vec3 from, int ageTick) {
        f_19804_.m_135381_(FROM_X, (float) from.f_82479_);
        f_19804_.m_135381_(FROM_Y, (float) from.f_82480_);
        f_19804_.m_135381_(FROM_Z, (float) from.f_82481_);
        f_19804_.m_135381_(TRANSITION_START, ageTick);
    }

    public Vec3 getTransitionFrom() {
        return new Vec3(f_19804_.m_135370_(FROM_X), f_19804_.m_135370_(FROM_Y), f_19804_.m_135370_(FROM_Z));
    }

    public int getTransitionStartTick() { return f_19804_.m_135370_(TRANSITION_START); }

    // ---- appearance -----------------------------------------------------------------------------

    public void setStrainOrdinal(int ordinal) { f_19804_.m_135381_(STRAIN, ordinal); }

    public SymbioteStrain getStrain() {
        SymbioteStrain[] values = SymbioteStrain.values();
        return values[Mth.m_14045_(f_19804_.m_135370_(STRAIN), 0, values.length - 1)];
    }

    /** Ordinal of the SymbioteVariant drawn; -1 lets the renderer fall back on the owner or strain. */
    public void setVisualVariantOrdinal(int ordinal) { f_19804_.m_135381_(VISUAL, ordinal); }
    public int getVisualVariantOrdinal() { return f_19804_.m_135370_(VISUAL); }

    @Nullable
    private SymbioteVariant visualVariant() {
        int ordinal = getVisualVariantOrdinal();
        SymbioteVariant[] values = SymbioteVariant.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    public boolean isVaelthornVisual() { return visualVariant() == SymbioteVariant.VAELTHORN; }
    public boolean isRoyalMantleVisual() { return isMantleOf(SymbioteVariant.MobPhenotype.ROYAL); }
    public boolean isNegativeMantleVisual() { return isMantleOf(SymbioteVariant.MobPhenotype.NEGATIVE); }

    private boolean isMantleOf(SymbioteVariant.MobPhenotype phenotype) {
        SymbioteVariant variant = visualVariant();
        return getMode() == 3 && variant != null && variant.mobPhenotype() == phenotype;
    }

    public void setGirth(float girth) { f_19804_.m_135381_(GIRTH, girth); }
    public float getGirth() { return f_19804_.m_135370_(GIRTH); }
    public void setThick(boolean thick) { setFlag(THICK, thick); }
    public boolean isThick() { return flag(THICK); }

    /** Bow of the spline: its size and the angle (radians) from the side axis toward up. */
    public void setArc(float amplitude, float angle) {
        f_19804_.m_135381_(ARC_AMPLITUDE, amplitude);
        f_19804_.m_135381_(ARC_ANGLE, angle);
    }

    public float getArcAmplitude() { return f_19804_.m_135370_(ARC_AMPLITUDE); }
    public float getArcAngle() { return f_19804_.m_135370_(ARC_ANGLE); }
    /** Per-use value: a side factor, a leg index or an angle, as the arm kind reads it. */
    public void setHoverBaseAngle(float angle) { f_19804_.m_135381_(HOVER_ANGLE, angle); }
    public float getHoverBaseAngle() { return f_19804_.m_135370_(HOVER_ANGLE); }
    public void setMorphologyStyle(int style) { f_19804_.m_135381_(MORPHOLOGY, style); }
    public int getMorphologyStyle() { return f_19804_.m_135370_(MORPHOLOGY); }
    public int getTentaclePatternId() { return f_19804_.m_135370_(PATTERN); }
    public void setHelperVisual(boolean helper) { setFlag(HELPER, helper); }
    public boolean isHelperVisual() { return flag(HELPER); }
    public void setShiny(boolean shiny) { setFlag(SHINY, shiny); }
    public void setNanoSuitTentacle(boolean nano) { setFlag(NANO_SUIT, nano); }
    public boolean isNanoSuitTentacle() { return flag(NANO_SUIT); }
    public void setNanoAction(int action) { f_19804_.m_135381_(NANO_ACTION, action); }
    public int getNanoAction() { return f_19804_.m_135370_(NANO_ACTION); }

    /** Game tick the lance on this arm started regrowing; 0 while it is whole. */
    public void setLuxumbraLanceRegrowStart(int gameTick) { f_19804_.m_135381_(LANCE_REGROW, gameTick); }

    public float getLuxumbraLanceGrowth(float partialTick) {
        int start = f_19804_.m_135370_(LANCE_REGROW);
        if (start <= 0) return 1.0F;
        return Mth.m_14036_((m_9236_().m_46467_() - start + partialTick) / LuxumbraEvents.LANCE_REGROW_TICKS, 0.0F, 1.0F);
    }

    /** Stable pseudo-random value in [0, 1) for this tendril and key, the same on both sides. */
    public float variation01(int key) {
        UUID id = m_20148_();
        long h = id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 17) ^ key * 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        return (h >>> 40) / (float) (1 << 24);
    }

    /** Held by the tip on the server (food offers, torches, thrown items). */
    public void setHeldItem(ItemStack stack) { heldItem = stack == null ? ItemStack.f_41583_ : stack; }
    public ItemStack getHeldItem() { return heldItem; }

    private boolean flag(int bit) { return (f_19804_.m_135370_(FLAGS) & bit) != 0; }

    private void setFlag(int bit, boolean on) {
        int flags = f_19804_.m_135370_(FLAGS);
        f_19804_.m_135381_(FLAGS, on ? flags | bit : flags & ~bit);
    }
}
