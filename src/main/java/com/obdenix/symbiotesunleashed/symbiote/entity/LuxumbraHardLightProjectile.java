package com.obdenix.symbiotesunleashed.symbiote.entity;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.LuxumbraContent;
import com.obdenix.symbiotesunleashed.LuxumbraEvents;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class LuxumbraHardLightProjectile extends ThrowableItemProjectile {
    /**
     * The origin is taken once, from the launcher or, for a projectile built without one, at the
     * start of the first tick. Moving the entity afterwards does not reset it, so range is measured
     * from wherever it stood when it began to fly.
     */
    private double originX;
    private double originY;
    private double originZ;

    public LuxumbraHardLightProjectile(EntityType<? extends LuxumbraHardLightProjectile> type,
                                       Level level) {
        super(type, level);
        this.originX = Double.NaN;
        this.originY = m_20186_();
        this.originZ = m_20189_();
    }

    public LuxumbraHardLightProjectile(Level level, LivingEntity launcher) {
        super(ModEntities.LUXUMBRA_HARD_LIGHT.get(), launcher, level);
        this.originX = m_20185_();
        this.originY = m_20186_();
        this.originZ = m_20189_();
    }

    @Override
    protected Item m_7881_() {
        return LuxumbraContent.HARD_LIGHT_SHARD.get();
    }

    /**
     * No gravity.
     */
    @Override
    protected float m_7139_() {
        return 0f;
    }

    @Override
    public void m_8119_() {
        if (Double.isNaN(originX)) {
            originX = m_20185_();
            originY = m_20186_();
            originZ = m_20189_();
        }
        super.m_8119_();
        // Particles and the range limit run only on the server.
        if (!(m_9236_() instanceof ServerLevel serverLevel)) return;

        // Light trail particles.
        serverLevel.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_(), m_20189_(),
                2, 0.025d, 0.025d, 0.025d, 0d);
        serverLevel.m_8767_(ParticleTypes.f_123746_, m_20185_(), m_20186_(), m_20189_(),
                1, 0.01d, 0.01d, 0.01d, 0d);

        // The range has a floor of 1 block. The squared comparison avoids a square root: a range
        // of 32 ends flight once the squared distance reaches 1024.
        double maxRange = Math.max(1d,
                ApexConfig.d("luxumbra.hardLightProjectileRange"));
        double dx = m_20185_() - originX;
        double dy = m_20186_() - originY;
        double dz = m_20189_() - originZ;
        if (dx * dx + dy * dy + dz * dz >= maxRange * maxRange) m_146870_();
    }

    @Override
    protected void m_5790_(EntityHitResult hit) {
        if (!m_9236_().f_46443_
                && hit.m_82443_() instanceof LivingEntity target) {
            // Negative configured damage or burn time is clamped to 0.
            float damage = (float) Math.max(0d,
                    ApexConfig.d("luxumbra.hardLightProjectileDamage"));
            target.m_6469_(m_9236_().m_269111_().m_269390_(this, m_19749_()), damage);
            target.m_20254_(Math.max(0,
                    ApexConfig.i("luxumbra.hardLightProjectileBurnSeconds")));
            // The heat bonus is a separate second damage call with its own source, made only for
            // targets LuxumbraEvents flags; the hurt cooldown is cleared so it is not absorbed.
            if (LuxumbraEvents.isHeatVulnerableTarget(target)) {
                target.f_19802_ = 0;
                target.m_6469_(m_9236_().m_269111_().m_269549_(),
                        (float) Math.max(0d, ApexConfig.d("luxumbra.hardLightHeatBonusDamage")));
            }
        }
        // super runs on both sides and for every hit, including non-living targets.
        super.m_5790_(hit);
    }

    @Override
    protected void m_6532_(HitResult result) {
        // super handles the impact first; then the server removes the projectile after any hit.
        super.m_6532_(result);
        if (!m_9236_().f_46443_) m_146870_();
    }
}
