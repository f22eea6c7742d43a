/*
 * A falling entity driven only by the server. It carries five synced values: a phenotype index, a
 * variant index and three flags. `configure` sets them, and the save methods persist them. On each
 * server tick it forces a fixed downward velocity, emits particles and a periodic sound, and
 * checks its height. Once it is near the heightmap surface, or has lived past 900 ticks, it passes
 * those values to `ExpansionEvents.handleImpact` and removes itself. Clients receive the spawn
 * packet and synced data only for drawing.
 */
package com.obdenix.symbiotesunleashed.expansion;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Falling symbiote meteor. It drops straight down on the server and triggers an impact once it
 * reaches the surface.
 */
public final class SymbioteMeteorEntity extends Entity {
    /**
     * Each accessor holds a raw ordinal or flag. The integer ones become enums again only through
     * the clamped getters below.
     */
    private static final EntityDataAccessor<Integer> DATA_PHENOTYPE = SynchedEntityData.m_135353_(SymbioteMeteorEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_DORMANT = SynchedEntityData.m_135353_(SymbioteMeteorEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_ANOMALY = SynchedEntityData.m_135353_(SymbioteMeteorEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> DATA_ROYAL = SynchedEntityData.m_135353_(SymbioteMeteorEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> DATA_VARIANT = SynchedEntityData.m_135353_(SymbioteMeteorEntity.class, EntityDataSerializers.f_135028_);

    public SymbioteMeteorEntity(EntityType<? extends SymbioteMeteorEntity> type, Level level) {
        super(type, level);
        // Marks the entity to ignore collision, so the `move` call in `tick` passes through
        // blocks. The fall is then stopped only by the heightmap check.
        this.f_19794_ = true;
    }

    @Override
    protected void m_8097_() {
        // These defaults hold until `configure` or loaded save data overwrites them: `GUARDIAN`
        // for both indices, and every flag false.
        this.f_19804_.m_135372_(DATA_PHENOTYPE, SymbioteVariant.MobPhenotype.GUARDIAN.ordinal());
        this.f_19804_.m_135372_(DATA_DORMANT, false);
        this.f_19804_.m_135372_(DATA_ANOMALY, false);
        this.f_19804_.m_135372_(DATA_ROYAL, false);
        this.f_19804_.m_135372_(DATA_VARIANT, SymbioteVariant.GUARDIAN.ordinal());
    }

    /**
     * Stores enum ordinals, not names, so reordering either enum changes what existing saved
     * meteors decode to.
     */
    public void configure(SymbioteVariant.MobPhenotype phenotype, SymbioteVariant variant, boolean dormant, boolean anomalyImpact, boolean royalMeteor) {
        this.f_19804_.m_135381_(DATA_PHENOTYPE, phenotype.ordinal());
        this.f_19804_.m_135381_(DATA_VARIANT, variant.ordinal());
        this.f_19804_.m_135381_(DATA_DORMANT, dormant);
        this.f_19804_.m_135381_(DATA_ANOMALY, anomalyImpact);
        this.f_19804_.m_135381_(DATA_ROYAL, royalMeteor);
    }

    public SymbioteVariant.MobPhenotype phenotype() {
        SymbioteVariant.MobPhenotype[] values = SymbioteVariant.MobPhenotype.values();
        // Clamp so a bad synced or saved index never goes out of range.
        int index = Math.max(0, Math.min(values.length - 1, this.f_19804_.m_135370_(DATA_PHENOTYPE)));
        return values[index];
    }

    public SymbioteVariant variant() {
        SymbioteVariant[] values = SymbioteVariant.values();
        // Clamped the same way as the phenotype. For example, a stored index of -3 yields the
        // first variant, and one past the end yields the last.
        int index = Math.max(0, Math.min(values.length - 1, this.f_19804_.m_135370_(DATA_VARIANT)));
        return values[index];
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Movement, effects and impact run only on the server; clients just follow the synced
        // position.
        if (this.m_9236_().f_46443_) return;
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        // Velocity is reset every tick instead of accumulated. The fall is therefore a constant
        // 0.88 blocks per tick with no horizontal drift.
        this.m_20256_(new Vec3(0, -0.88D, 0));
        this.m_6478_(MoverType.SELF, this.m_20184_());

        // Particles are sent only on even ticks. The third burst uses a particle tinted by the
        // phenotype.
        if ((this.f_19797_ & 1) == 0) {
            server.m_8767_(ParticleTypes.f_123762_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 8, 0.45D, 0.45D, 0.45D, 0.03D);
            server.m_8767_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 3, 0.28D, 0.28D, 0.28D, 0.02D);
            server.m_8767_(ExpansionContent.colorParticle(this.phenotype(), 1.0F), this.m_20185_(), this.m_20186_(), this.m_20189_(), 2, 0.25D, 0.25D, 0.25D, 0.01D);
        }
        if (this.f_19797_ % 8 == 0) {
            // Plays a quiet, low-pitched ambient sound every 8 ticks at the block position. The
            // null player argument means no player is left out of hearing it.
            server.m_5594_(null, this.m_20183_(), SoundEvents.f_11874_, SoundSource.AMBIENT, 0.25F, 0.35F);
        }
        // Impact on reaching the surface, or after a timeout as a fallback.
        int ground = server.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, this.m_146903_(), this.m_146907_());
        // Example: with ground 64, impact fires once y is at or below 65.25. Falling at 0.88 per
        // tick, a meteor starting at y 200 arrives after about 154 ticks, well under the 900-tick
        // fallback.
        if (this.m_20186_() <= ground + 1.25D || this.f_19797_ > 900) {
            // The impact y is kept at least two above the world's minimum build height. This
            // covers columns where the heightmap reports the bottom of the world.
            BlockPos impact = new BlockPos(this.m_146903_(), Math.max(server.m_141937_() + 2, ground), this.m_146907_());
            ExpansionEvents.handleImpact(server, impact, this.phenotype(), this.variant(), this.f_19804_.m_135370_(DATA_DORMANT), this.f_19804_.m_135370_(DATA_ANOMALY), this.f_19804_.m_135370_(DATA_ROYAL));
            // Removing the entity in the same tick keeps `handleImpact` from running again on
            // later ticks.
            this.m_146870_();
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Missing keys read as 0 or false, which map to the first enum constant. The clamped
        // getters keep any out-of-range stored index usable.
        this.f_19804_.m_135381_(DATA_PHENOTYPE, tag.m_128451_("Phenotype"));
        this.f_19804_.m_135381_(DATA_VARIANT, tag.m_128451_("Variant"));
        this.f_19804_.m_135381_(DATA_DORMANT, tag.m_128471_("Dormant"));
        this.f_19804_.m_135381_(DATA_ANOMALY, tag.m_128471_("Anomaly"));
        this.f_19804_.m_135381_(DATA_ROYAL, tag.m_128471_("Royal"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // These key names must match the ones read in the load method above.
        tag.m_128405_("Phenotype", this.f_19804_.m_135370_(DATA_PHENOTYPE));
        tag.m_128405_("Variant", this.f_19804_.m_135370_(DATA_VARIANT));
        tag.m_128379_("Dormant", this.f_19804_.m_135370_(DATA_DORMANT));
        tag.m_128379_("Anomaly", this.f_19804_.m_135370_(DATA_ANOMALY));
        tag.m_128379_("Royal", this.f_19804_.m_135370_(DATA_ROYAL));
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses Forge's spawning packet so clients can create this entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
