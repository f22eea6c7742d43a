// Stand-in for the host class net.minecraft.world.entity.Entity: only what the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityEvent;

/**
 * A thing in a level: id, UUID, position (and last tick's), rotation, motion, box, flags,
 * synced data, persistent data, tags, passengers and removal.
 */
public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public int f_19797_;                          // tickCount
    public double f_19854_, f_19855_, f_19856_;   // xo, yo, zo (previous tick)
    public double f_19790_, f_19791_, f_19792_;   // xOld, yOld, zOld
    public float f_19859_, f_19860_;              // yRotO, xRotO
    public float f_19789_;                        // fallDistance
    public boolean f_19794_;                      // noPhysics
    public boolean f_19812_;                      // hasImpulse
    public boolean f_19864_;                      // hurtMarked
    public boolean f_19862_, f_19863_;            // horizontalCollision, verticalCollision
    public int f_19802_;                          // invulnerableTime
    protected final SynchedEntityData f_19804_;
    protected final RandomSource f_19796_;

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_;
    private BlockPos blockPosition = BlockPos.f_121853_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;
    private float maxUpStep = 0.6F;
    private boolean onGround;
    private RemovalReason removalReason;
    private final CompoundTag persistentData = new CompoundTag();
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean customNameVisible, invisible, noGravity, silent, invulnerable, glowingTag;
    private boolean sprinting, shiftKeyDown, swimming;
    private boolean inWater, inLava, eyeInWater;
    private int remainingFireTicks = -1;
    private int ticksFrozen;
    private int airSupply = 300;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Vec3 stuckSpeedMultiplier = Vec3.f_82478_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // A null type falls back to a 0.6 by 1.8 size in this stub, whereas Minecraft always reads
        // the size from the type and has no such fallback.
        this.dimensions = type == null ? EntityDimensions.m_20395_(0.6F, 1.8F) : type.m_20680_();
        this.f_19796_ = RandomSource.m_216335_(ThreadLocalRandom.current().nextLong());
        this.f_19804_ = new SynchedEntityData(this);
        m_8097_();
        m_6210_();
        m_6034_(0, 0, 0);
    }

    // ---- sync / save hooks ----
    protected abstract void m_8097_();
    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);
    public void m_7350_(EntityDataAccessor<?> key) {}
    public SynchedEntityData m_20088_() { return f_19804_; }
    public CompoundTag getPersistentData() { return persistentData; }
    /** Its saved data: position, rotation, persistent data ("ForgeData") and its own additional data. */
    public CompoundTag m_20240_(CompoundTag tag) {
        // Position goes out as separate X, Y and Z doubles and rotation as Yaw and Pitch floats,
        // whereas Minecraft writes Pos and Rotation lists plus Motion, UUID, air, fire and more. A
        // tag saved by the game therefore loads here at the origin, unrotated.
        tag.m_128347_("X", m_20185_()); tag.m_128347_("Y", m_20186_()); tag.m_128347_("Z", m_20189_());
        tag.m_128350_("Yaw", yRot); tag.m_128350_("Pitch", xRot);
        tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        return tag;
    }
    /** Reads back what m_20240_ wrote. */
    public void m_20258_(CompoundTag tag) {
        m_7678_(tag.m_128459_("X"), tag.m_128459_("Y"), tag.m_128459_("Z"), tag.m_128457_("Yaw"), tag.m_128457_("Pitch"));
        CompoundTag saved = tag.m_128469_("ForgeData");
        for (String key : saved.m_128431_()) persistentData.m_128365_(key, saved.m_128423_(key));
        m_7378_(tag);
    }
    /**
     * No spawn packet is built in this stub, which gives null, whereas Minecraft returns an
     * add-entity packet here.
     */
    public Packet<ClientGamePacketListener> m_5654_() { return null; }

    // ---- identity ----
    public EntityType<?> m_6095_() { return type; }
    public int m_19879_() { return id; }
    public void m_20234_(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; }
    public String m_20149_() { return uuid.toString(); }
    public String m_6302_() { return m_20149_(); }
    public Level m_9236_() { return level; }
    public void m_284535_(Level level) { this.level = level; }
    @Nullable public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
    public RandomSource m_217043_() { return f_19796_; }
    public DamageSources m_269291_() { return level.m_269111_(); }

    // ---- names ----
    public Component m_7755_() { return customName != null ? customName : m_6095_().m_20676_(); }
    public Component m_5446_() { return m_7755_(); }
    @Nullable public Component m_7770_() { return customName; }
    public boolean m_8077_() { return customName != null; }
    public void m_6593_(@Nullable Component name) { this.customName = name; }
    public boolean m_20151_() { return customNameVisible; }
    public void m_20340_(boolean visible) { this.customNameVisible = visible; }

    // ---- tags ----
    public Set<String> m_19880_() { return tags; }

    // ---- position ----
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public Vec3 m_20182_() { return position; }
    public BlockPos m_20183_() { return blockPosition; }
    public int m_146903_() { return blockPosition.m_123341_(); }
    public int m_146904_() { return blockPosition.m_123342_(); }
    public int m_146907_() { return blockPosition.m_123343_(); }
    public ChunkPos m_146902_() { return new ChunkPos(blockPosition); }

    public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.m_274561_(x, y, z);
        bb = dimensions.m_20393_(x, y, z);
    }
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        f_19854_ = f_19790_ = x; f_19855_ = f_19791_ = y; f_19856_ = f_19792_ = z;
        m_146922_(yRot); m_146926_(xRot);
        f_19859_ = this.yRot; f_19860_ = this.xRot;
    }
    public void m_6021_(double x, double y, double z) { m_7678_(x, y, z, yRot, xRot); }

    // ---- rotation ----
    public float m_146908_() { return yRot; }
    public float m_146909_() { return xRot; }
    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; }
    /**
     * Pitch is clamped to -90..90 on every set in this stub, whereas Minecraft's setter stores any
     * finite value and leaves clamping to the callers that need it.
     */
    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90.0F, Math.min(90.0F, xRot)); }
    public float m_6080_() { return 0.0F; }
    public void m_5616_(float yHeadRot) {}
    public void m_5618_(float yBodyRot) {}
    public Direction m_6350_() {
        int i = Mth.m_14107_(yRot / 90.0F + 0.5D) & 3;
        return switch (i) { case 0 -> Direction.SOUTH; case 1 -> Direction.WEST; case 2 -> Direction.NORTH; default -> Direction.EAST; };
    }
    public Vec3 m_20154_() { return m_20252_(1.0F); }
    public Vec3 m_20252_(float partialTick) {
        float pitch = partialTick == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partialTick;
        float yaw = partialTick == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partialTick;
        return m_20171_(pitch, yaw);
    }
    protected final Vec3 m_20171_(float xRot, float yRot) {
        float p = xRot * ((float) Math.PI / 180F), y = -yRot * ((float) Math.PI / 180F);
        float cy = (float) Math.cos(y), sy = (float) Math.sin(y), cp = (float) Math.cos(p), sp = (float) Math.sin(p);
        return new Vec3(sy * cp, -sp, cy * cp);
    }
    public void m_7618_(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? m_146892_() : position;
        double dx = target.f_82479_ - from.f_82479_, dy = target.f_82480_ - from.f_82480_, dz = target.f_82481_ - from.f_82481_;
        double h = Math.sqrt(dx * dx + dz * dz);
        m_146926_(Mth.m_14177_((float) (-(Math.atan2(dy, h) * (180F / Math.PI)))));
        m_146922_(Mth.m_14177_((float) (Math.atan2(dz, dx) * (180F / Math.PI)) - 90.0F));
        m_5616_(yRot);
        f_19860_ = xRot; f_19859_ = yRot;
    }

    // ---- eyes and box ----
    public float m_20192_() { return eyeHeight; }
    protected float m_6380_(Pose pose, EntityDimensions dims) { return dims.f_20378_ * 0.85F; }
    public double m_20188_() { return position.f_82480_ + m_20192_(); }
    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }
    public Vec3 m_20299_(float partialTick) {
        double x = f_19854_ + (m_20185_() - f_19854_) * partialTick;
        double y = f_19855_ + (m_20186_() - f_19855_) * partialTick + m_20192_();
        double z = f_19856_ + (m_20189_() - f_19856_) * partialTick;
        return new Vec3(x, y, z);
    }
    public AABB m_20191_() { return bb; }
    public float m_20205_() { return dimensions.f_20377_; }
    public float m_20206_() { return dimensions.f_20378_; }
    public EntityDimensions m_6972_(Pose pose) { return type == null ? dimensions : type.m_20680_(); }
    /** Works out size and eye height again (Forge's size event may change both). */
    public void m_6210_() {
        // This always sizes for the standing pose, whereas Minecraft uses the entity's current
        // pose, so sleeping, crouching or swimming sizes never appear here.
        EntityDimensions dims = m_6972_(Pose.STANDING);
        EntityEvent.Size event = new EntityEvent.Size(this, dims, m_6380_(Pose.STANDING, dims));
        MinecraftForge.EVENT_BUS.post(event);
        dimensions = event.getNewSize();
        eyeHeight = event.getNewEyeHeight();
        bb = dimensions.m_20393_(m_20185_(), m_20186_(), m_20189_());
    }
    public float m_274421_() { return maxUpStep; }
    public void m_274367_(float step) { maxUpStep = step; }

    public HitResult m_19907_(double range, float partialTick, boolean fluids) {
        Vec3 eye = m_20299_(partialTick);
        Vec3 end = eye.m_82549_(m_20252_(partialTick).m_82490_(range));
        // The fluids argument is ignored and the ray always passes through fluids, whereas
        // Minecraft stops it at any fluid when that argument is true.
        return level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
    }

    // ---- distances ----
    public double m_20280_(Entity other) { return position.m_82557_(other.position); }
    public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }
    public double m_20238_(Vec3 pos) { return position.m_82557_(pos); }
    public double m_20275_(double x, double y, double z) { return position.m_82531_(x, y, z); }
    public boolean m_6783_(double distanceSq) {
        double size = (bb.m_82362_() + bb.m_82376_() + bb.m_82385_()) / 3.0D;
        if (Double.isNaN(size)) size = 1.0D;
        size *= 64.0D;
        return distanceSq < size * size;
    }

    // ---- motion ----
    public Vec3 m_20184_() { return deltaMovement; }
    public void m_20256_(Vec3 motion) { deltaMovement = motion; }
    public void m_20334_(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public void m_5997_(double x, double y, double z) { deltaMovement = deltaMovement.m_82520_(x, y, z); f_19812_ = true; }
    public void m_7334_(Entity other) {
        if (m_20365_(other) || other.f_19794_ || f_19794_) return;
        double dx = other.m_20185_() - m_20185_(), dz = other.m_20189_() - m_20189_();
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01D) return;
        d = Math.sqrt(d);
        dx /= d; dz /= d;
        double s = Math.min(1.0D, 1.0D / d) * 0.05D;
        m_5997_(-dx * s, 0, -dz * s);
        other.m_5997_(dx * s, 0, dz * s);
    }
    public void m_7601_(BlockState state, Vec3 multiplier) { f_19789_ = 0.0F; stuckSpeedMultiplier = multiplier; }
    public boolean m_20068_() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean m_20096_() { return onGround; }
    public void m_6853_(boolean onGround) { this.onGround = onGround; }

    /** Moves by the given offset; downward moves stop on top of the first non-air block. */
    public void m_6478_(MoverType mover, Vec3 delta) {
        if (stuckSpeedMultiplier.m_82556_() > 1.0E-7D) {
            delta = new Vec3(delta.f_82479_ * stuckSpeedMultiplier.f_82479_, delta.f_82480_ * stuckSpeedMultiplier.f_82480_, delta.f_82481_ * stuckSpeedMultiplier.f_82481_);
            stuckSpeedMultiplier = Vec3.f_82478_;
            deltaMovement = Vec3.f_82478_;
        }
        double nx = m_20185_() + delta.f_82479_, ny = m_20186_() + delta.f_82480_, nz = m_20189_() + delta.f_82481_;
        boolean landed = false;
        // Only a downward move is blocked, by the first non-air block straight below at the new x
        // and z, whereas Minecraft collides the whole box against block shapes in every direction.
        // Sideways and upward moves here pass through blocks.
        if (!f_19794_ && level != null && delta.f_82480_ < 0.0D) {
            int fromY = Mth.m_14107_(m_20186_()) - 1, toY = Mth.m_14107_(ny);
            for (int y = fromY; y >= toY; y--) {
                BlockPos below = BlockPos.m_274561_(nx, y, nz);
                if (!level.m_8055_(below).m_60795_()) { ny = y + 1.0D; landed = true; break; }
            }
        }
        f_19863_ = landed;
        if (landed) {
            if (f_19789_ > 0) m_142535_(f_19789_, 1.0F, m_269291_().m_268989_());
            f_19789_ = 0.0F;
            deltaMovement = new Vec3(deltaMovement.f_82479_, 0.0D, deltaMovement.f_82481_);
        } else if (delta.f_82480_ < 0.0D) {
            f_19789_ -= (float) delta.f_82480_;
        }
        boolean wasOnGround = onGround;
        m_6034_(nx, ny, nz);
        if (landed) onGround = true;
        else if (delta.f_82480_ != 0.0D) onGround = false;
        else if (wasOnGround && level != null && (delta.f_82479_ != 0.0D || delta.f_82481_ != 0.0D))
            onGround = !level.m_8055_(BlockPos.m_274561_(nx, ny - 0.5D, nz)).m_60795_();
    }
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; }

    // ---- flags ----
    public boolean m_20145_() { return invisible; }
    public void m_6842_(boolean invisible) { this.invisible = invisible; }
    public boolean m_20067_() { return silent; }
    public void m_20225_(boolean silent) { this.silent = silent; }
    public boolean m_20147_() { return invulnerable; }
    public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean m_142038_() { return glowingTag; }
    public boolean m_146915_(boolean glowing) { glowingTag = glowing; return glowing; }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    public boolean m_6144_() { return shiftKeyDown; }
    public boolean m_6047_() { return m_6144_(); }
    public boolean m_6069_() { return swimming; }
    public boolean m_5833_() { return false; }

    // ---- fluids, fire, freezing, air ----
    public boolean m_20069_() { return inWater; }
    public boolean m_20072_() { return inWater; }
    public boolean m_20070_() { return inWater || isRainingHere(); }
    private boolean isRainingHere() { return level != null && level.m_46758_(blockPosition); }
    public boolean isUnderWater() { return eyeInWater; }
    public boolean m_20077_() { return inLava; }
    public boolean m_6060_() { return remainingFireTicks > 0; }
    public int m_20094_() { return remainingFireTicks; }
    public void m_7311_(int ticks) { remainingFireTicks = ticks; }
    public void m_20254_(int seconds) { int t = seconds * 20; if (remainingFireTicks < t) remainingFireTicks = t; }
    public void m_20095_() { remainingFireTicks = 0; }
    public boolean m_5825_() { return type != null && type.m_20672_(); }
    public int m_146888_() { return ticksFrozen; }
    public void m_146917_(int ticks) { ticksFrozen = ticks; }
    public int m_146891_() { return 140; }
    public int m_20146_() { return airSupply; }
    public void m_20301_(int air) { airSupply = air; }
    public int m_6062_() { return 300; }

    // ---- vehicles ----
    public boolean m_20159_() { return vehicle != null; }
    public boolean m_20160_() { return !passengers.isEmpty(); }
    public void m_8127_() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
    public void m_20153_() { for (Entity p : new ArrayList<>(passengers)) p.m_8127_(); }
    public boolean m_20365_(Entity other) { return other == vehicle || passengers.contains(other); }

    // ---- combat ----
    public boolean m_6469_(DamageSource source, float amount) { return !m_6673_(source) && false; }
    /**
     * Only the removed state, the invulnerable flag and its two exceptions are checked here,
     * whereas Minecraft also counts fire damage against fire-immune entities and fall damage
     * against types tagged as immune to falls.
     */
    public boolean m_6673_(DamageSource source) { return m_213877_() || invulnerable && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_) && !(source.m_7639_() instanceof net.minecraft.world.entity.player.Player p && p.m_150110_().f_35937_); }
    /** Allied when both stand in the same scoreboard team. */
    public boolean m_7307_(Entity other) {
        if (level == null || other == null) return false;
        net.minecraft.world.scores.PlayerTeam mine = level.m_6188_().m_83500_(m_6302_());
        return mine != null && mine == level.m_6188_().m_83500_(other.m_6302_());
    }
    public boolean m_142265_(Level level, BlockPos pos) { return true; }
    public boolean m_6087_() { return false; }

    @Nullable public ItemEntity m_19983_(ItemStack stack) { return m_20000_(stack, 0.0F); }
    @Nullable public ItemEntity m_20000_(ItemStack stack, float yOffset) {
        if (stack.m_41619_() || level == null || level.f_46443_) return null;
        ItemEntity item = new ItemEntity(level, m_20185_(), m_20186_() + yOffset, m_20189_(), stack);
        item.m_32010_(10);
        level.m_7967_(item);
        return item;
    }

    // ---- ticking and removal ----
    public void m_8119_() { m_6075_(); }

    /** The base of every tick: remembers last tick's place, counts ticks, fire, freezing and fluids. */
    public void m_6075_() {
        f_19854_ = f_19790_ = m_20185_(); f_19855_ = f_19791_ = m_20186_(); f_19856_ = f_19792_ = m_20189_();
        f_19859_ = yRot; f_19860_ = xRot;
        f_19797_++;
        if (f_19802_ > 0) f_19802_--;
        m_146885_();
        // Burning never hurts in this stub, and a fire-immune entity loses all its fire at once.
        // In Minecraft, burning deals damage each second, a fire-immune entity loses fire four
        // ticks at a time, and lava also deals its own damage besides setting the fire.
        if (remainingFireTicks > 0) {
            if (inWater || m_5825_()) remainingFireTicks = 0;
            else remainingFireTicks--;
        }
        if (inLava) { m_20254_(15); f_19789_ *= 0.5F; }
        if (m_20186_() < (level == null ? -64 : level.m_141937_()) - 64) m_6088_();
    }
    protected void m_146885_() {
        if (level == null) return;
        inWater = level.m_6425_(blockPosition).m_205070_(FluidTags.f_13131_);
        inLava = level.m_6425_(blockPosition).m_205070_(FluidTags.f_13132_);
        eyeInWater = level.m_6425_(BlockPos.m_274561_(m_20185_(), m_20188_(), m_20189_())).m_205070_(FluidTags.f_13131_);
        if (inWater) f_19789_ = 0.0F;
    }
    protected void m_6088_() { m_146870_(); }

    public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    public void m_142687_(RemovalReason reason) {
        // Nothing tells the level the entity has gone, whereas Minecraft's removal also notifies
        // the level so it drops the entity from its lists.
        if (removalReason == null) removalReason = reason;
        m_20153_();
        m_8127_();
    }
    public boolean m_213877_() { return removalReason != null; }
    public boolean m_6084_() { return !m_213877_(); }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + String.format("%.2f", m_20185_()) + ", y=" + String.format("%.2f", m_20186_()) + ", z=" + String.format("%.2f", m_20189_()) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
    }
}
