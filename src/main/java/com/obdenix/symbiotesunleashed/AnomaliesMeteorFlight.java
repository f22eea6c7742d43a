/*
 * An entity that flies from a start point to an impact block in a straight line over a fixed 90
 * ticks, then calls AnomaliesMeteorEvent.impact and removes itself. setTrajectory sets a constant
 * velocity of (impact centre − start) / 90. Each server tick moves the entity by that amount,
 * emits particles every third tick, and ends the flight when the counter runs out or the entity
 * drops to the impact's Y. The client side skips this logic.
 */
package com.obdenix.symbiotesunleashed;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/** Height/speed-independent visual meteor flight with a guaranteed impact. */
public final class AnomaliesMeteorFlight extends Entity {
    public static final int FLIGHT_TICKS = 90;
    private BlockPos impact = BlockPos.f_121853_;
    private int ticksRemaining = FLIGHT_TICKS;

    public AnomaliesMeteorFlight(EntityType<? extends AnomaliesMeteorFlight> type,
                                 Level level) {
        super(type, level);
        this.f_19794_ = true;
    }

    public void setTrajectory(BlockPos impact, Vec3 start) {
        this.impact = impact.m_7949_();
        this.ticksRemaining = FLIGHT_TICKS;
        this.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        // For example, a start 20 blocks away horizontally and 86 above gives about 0.22 blocks
        // per tick sideways and (0.5 − 86) / 90 ≈ −0.95 per tick vertically.
        this.m_20256_(Vec3.m_82512_(impact).m_82546_(start).m_82490_(1.0D / FLIGHT_TICKS));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().f_46443_) return;
        // A server-side level that is not a ServerLevel cannot run impact, so the entity is
        // removed.
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            this.m_146870_();
            return;
        }
        Vec3 motion = this.m_20184_();
        // The position is moved directly by the velocity rather than through collision handling,
        // so terrain cannot stop the meteor.
        this.m_6034_(this.m_20185_() + motion.f_82479_, this.m_20186_() + motion.f_82480_, this.m_20189_() + motion.f_82481_);
        if (this.f_19797_ % 3 == 0) {
            level.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    4, 0.8D, 0.8D, 0.8D, 0.05D);
            level.m_8767_(ParticleTypes.f_123744_, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    3, 0.5D, 0.5D, 0.5D, 0.02D);
        }
        // Whichever condition comes first triggers the impact, so the flight always ends within
        // FLIGHT_TICKS ticks.
        if (--this.ticksRemaining <= 0 || this.m_20186_() <= this.impact.m_123342_()) {
            AnomaliesMeteorEvent.impact(level, this.impact);
            this.m_146870_();
        }
    }

    @Override protected void m_8097_() {}
    @Override protected void m_7378_(CompoundTag tag) {
        this.impact = new BlockPos(tag.m_128451_("ImpactX"), tag.m_128451_("ImpactY"),
                tag.m_128451_("ImpactZ"));
        // Clamped to at least 1 so that a missing or zero value still gives one tick of flight
        // before impact.
        this.ticksRemaining = Math.max(1, tag.m_128451_("Remaining"));
    }
    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("ImpactX", this.impact.m_123341_());
        tag.m_128405_("ImpactY", this.impact.m_123342_());
        tag.m_128405_("ImpactZ", this.impact.m_123343_());
        tag.m_128405_("Remaining", this.ticksRemaining);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Builds the spawn packet with Forge's NetworkHooks for this custom entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
