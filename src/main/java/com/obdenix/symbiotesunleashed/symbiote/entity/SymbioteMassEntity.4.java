package com.obdenix.symbiotesunleashed.symbiote.entity;
import com.obdenix.symbiotesunleashed.SeparationAbility;
import com.obdenix.symbiotesunleashed.SymbioteFearEvents;
import com.obdenix.symbiotesunleashed.VaelthornServants;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class SymbioteMassEntity extends PathfinderMob {
	private static final EntityDataAccessor<Integer> DATA_BOND_TARGET = SynchedEntityData.m_135353_(SymbioteMassEntity.class, EntityDataSerializers.f_135028_);
	@Nullable private UUID bondTargetUuid;
	private int bondProgress;
	private boolean perfPlayerWithin48 = true;
	private boolean perfPlayerWithin128 = true;
	@Nullable private UUID hostAttemptUuid;
	private int hostAttemptTicks;
	private int hostAttemptDurationTicks;
	private boolean forcedHostAttempt;
	@Nullable private UUID allBlackOwnerUuid;
	@Nullable private UUID separationOwnerUuid;
	@Nullable private UUID fragmentTransferTargetUuid;
	private int fragmentTransferTicks;
	private long fragmentRecoveryUntil;
	@Nullable private BlockPos glassContainmentOrigin;
	private int glassContainmentWanderCooldown;
	private int glassContainmentTendrilCooldown;

	// Records whether any living, non-spectating player is within 48 and within 128 blocks.
	private void refreshPerformanceProximity(ServerLevel level) {
		boolean within48 = false;
		boolean within128 = false;
		double x = m_20185_();
		double y = m_20186_();
		double z = m_20189_();
		for (ServerPlayer player : level.m_6907_()) {
			if (!player.m_6084_() || player.m_5833_()) {
				continue;
			}
			double dx = player.m_20185_() - x;
			double dy = player.m_20186_() - y;
			double dz = player.m_20189_() - z;
			double d2 = dx * dx + dy * dy + dz * dz;
			// Squared distances are compared, so no square root is needed. The loop stops early
			// only on a 48-block hit, because that also implies the 128-block one.
			if (d2 <= 128 * 128) {
				within128 = true;
				if (d2 <= 48 * 48) {
					within48 = true;
					break;
				}
			}
		}
		this.perfPlayerWithin48 = within48;
		this.perfPlayerWithin128 = within128;
	}

	private void tickLivingFragmentTransfer(ServerLevel level) {
		Entity raw = this.fragmentTransferTargetUuid == null ? null : level.m_8791_(this.fragmentTransferTargetUuid);
		if (raw instanceof LivingEntity target && target.m_6084_()) {
			this.fragmentTransferTicks++;
			// These flags are set on every transfer tick and undone below when the target is lost.
			this.m_6842_(false);
			this.m_20242_(true);
			this.f_19794_ = true;
			this.m_6710_(null);
			this.m_21573_().m_26573_();
			Vec3 destination = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.52D, 0.0D);
			Vec3 delta = destination.m_82546_(this.m_20182_());
			double distance = delta.m_82553_();
			if (distance > 0.0001D) {
				// The step grows each tick and is capped at the remaining distance, so it never
				// overshoots. Tick 1 moves 0.665 blocks and tick 10 moves 1.07.
				double step = Math.min(distance, 0.62D + this.fragmentTransferTicks * 0.045D);
				Vec3 next = this.m_20182_().m_82549_(delta.m_82541_().m_82490_(step));
				this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
			}
			// Particles appear on every other tick.
			if (this.fragmentTransferTicks % 2 == 0) {
				level.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + 0.22D, this.m_20189_(), 3, 0.12D, 0.12D, 0.12D, 0.01D);
			}
			// The transfer ends after 14 ticks or once within 0.55 blocks, whichever comes first.
			// The fields are cleared before attaching, so the transfer does not resume on a later
			// tick.
			if (this.fragmentTransferTicks >= 14 || distance <= 0.55D) {
				this.fragmentTransferTargetUuid = null;
				this.fragmentTransferTicks = 0;
				this.attachToHost(level, target);
			}
			return;
		}
		// Target lost: the fragment falls back to recovery mode for 60 seconds.
		this.fragmentTransferTargetUuid = null;
		this.fragmentTransferTicks = 0;
		// This is 1200 ticks of level time from now. Recovery ends once the level time reaches
		// this value.
		this.fragmentRecoveryUntil = level.m_46467_() + 20L * 60L;
		this.f_19794_ = false;
		this.m_20242_(false);
		this.m_20256_(Vec3.f_82478_);
		ServerPlayer owner = this.separationOwnerUuid == null ? null : level.m_7654_().m_6846_().m_11259_(this.separationOwnerUuid);
		if (owner != null) {
			ModNetwork.sendGuiMessageRaw(owner, "The companion was lost during transfer. The injured fragment has 60 seconds to return.");
		}
	}

	private void tickLooseFragmentRecovery(ServerLevel level) {
		long now = level.m_46467_();
		// The message and lost mark need the owner online. The fragment is removed regardless.
		if (now >= this.fragmentRecoveryUntil) {
			ServerPlayer owner = this.separationOwnerUuid == null ? null : level.m_7654_().m_6846_().m_11259_(this.separationOwnerUuid);
			if (owner != null) {
				ModNetwork.sendGuiMessageRaw(owner, "The injured Living Fragment withered away.");
				SeparationAbility.markFragmentLost(owner, this.m_20148_());
			}
			this.m_146870_();
			return;
		}

		this.m_6710_(null);
		this.f_19794_ = false;
		this.m_20242_(false);
		// Particles appear every 8 ticks.
		if (this.f_19797_ % 8 == 0) {
			level.m_8767_(ParticleTypes.f_123789_, this.m_20185_(), this.m_20186_() + 0.25D, this.m_20189_(), 2, 0.12D, 0.10D, 0.12D, 0.003D);
		}
		ServerPlayer owner = this.separationOwnerUuid == null ? null : level.m_7654_().m_6846_().m_11259_(this.separationOwnerUuid);
		if (owner == null || owner.m_9236_() != level || !owner.m_6084_()) {
			this.m_21573_().m_26573_();
			return;
		}
		double d2 = this.m_20280_(owner);
		// Within 2.6 blocks the fragment is recovered. Up to 50 blocks it paths to the owner, and
		// beyond that it waits.
		if (d2 <= 2.6D * 2.6D) {
			SeparationAbility.recoverLooseFragment(owner, this.m_20148_());
		} else if (d2 <= 50.0D * 50.0D) {
			this.m_21573_().m_5624_(owner, 0.85D);
		} else {
			this.m_21573_().m_26573_();
		}
	}

	private boolean tickGlassContainment(ServerLevel level) {
		if (this.glassContainmentOrigin == null) {
			return false;
		}
		// The mass is held still but keeps its origin. Returning true still suppresses the rest of
		// its behaviour.
		if (!level.m_46805_(this.glassContainmentOrigin)) {
			this.m_6710_(null);
			this.m_21573_().m_26573_();
			this.m_20256_(Vec3.f_82478_);
			return true;
		}
		BlockState controllerState = level.m_8055_(this.glassContainmentOrigin);
		// The controller block is gone, so containment is dropped and false lets normal ticking
		// resume.
		if (!controllerState.m_60713_(ExpansionContent.GLASS_CONTAINMENT_CENTER.get())) {
			this.setGlassContainmentOrigin(null);
			return false;
		}

		// Containment clears every bond and host attempt each tick, so none can progress while
		// inside.
		this.m_6710_(null);
		this.bondTargetUuid = null;
		this.f_19804_.m_135381_(DATA_BOND_TARGET, 0);
		this.bondProgress = 0;
		this.hostAttemptUuid = null;
		this.hostAttemptTicks = 0;
		this.hostAttemptDurationTicks = 0;
		this.forcedHostAttempt = false;
		if (this.isHosting()) {
			this.releaseHost(level, false);
		}

		// Half the width plus 0.07, clamped to 0.16..0.82, keeps the body inside the 2-block
		// chamber. A width of 0.6 gives 0.37, so x stays within origin+0.37..origin+1.63.
		double margin = Math.min(0.82D, Math.max(0.16D, this.m_20205_() * 0.5D + 0.07D));
		double minX = this.glassContainmentOrigin.m_123341_() + margin;
		double maxX = this.glassContainmentOrigin.m_123341_() + 2.0D - margin;
		double minZ = this.glassContainmentOrigin.m_123343_() + margin;
		double maxZ = this.glassContainmentOrigin.m_123343_() + 2.0D - margin;
		int hybridSlot = -1;
		if (level.m_7702_(this.glassContainmentOrigin) instanceof ExpansionContent.ExpansionBlockEntity chamber) {
			hybridSlot = chamber.hybridParentSlot(this.m_20148_());
		}
		if (hybridSlot >= 0) {
			// Hybrid parents are pinned at a fixed height in the chamber's centre.
			double y = this.glassContainmentOrigin.m_123342_() + (hybridSlot == 0 ? 0.22D : 1.38D);
			double x = this.glassContainmentOrigin.m_123341_() + 1.0D;
			double z = this.glassContainmentOrigin.m_123343_() + 1.0D;
			this.m_21573_().m_26573_();
			this.m_20256_(Vec3.f_82478_);
			if (this.m_20182_().m_82531_(x, y, z) > 0.0001D) {
				this.m_6034_(x, y, z);
			}
			return true;
		}

		double floatY = this.glassContainmentOrigin.m_123342_() + 0.88D;
		double minY = this.glassContainmentOrigin.m_123342_() + 0.72D;
		double maxY = Math.max(minY, this.glassContainmentOrigin.m_123342_() + 1.18D);
		Vec3 current = this.m_20182_();
		double cx = Mth.m_14008_(current.f_82479_, minX, maxX);
		double cy = Mth.m_14008_(current.f_82480_, minY, Math.max(minY, maxY));
		double cz = Mth.m_14008_(current.f_82481_, minZ, maxZ);
		// The mass is moved only when it has drifted more than 0.001 out of bounds, which avoids
		// resetting it every tick.
		if (Math.abs(cx - current.f_82479_) > 0.001D
				|| Math.abs(cy - current.f_82480_) > 0.001D
				|| Math.abs(cz - current.f_82481_) > 0.001D) {
			this.m_6034_(cx, cy, cz);
			this.m_20256_(Vec3.f_82478_);
			this.m_21573_().m_26573_();
		}

		if (--this.glassContainmentWanderCooldown <= 0) {
			// The next wander comes 50..119 ticks later.
			this.glassContainmentWanderCooldown = 50 + this.m_217043_().m_188503_(70);
			double tx = Mth.m_14139_(this.m_217043_().m_188500_(), minX, maxX);
			double tz = Mth.m_14139_(this.m_217043_().m_188500_(), minZ, maxZ);
			this.m_21573_().m_26519_(tx, floatY, tz, 0.55D);
		}
		if (--this.glassContainmentTendrilCooldown <= 0) {
			// Tendrils fire every 28..75 ticks. The notice area is the 2x3x2 chamber grown by 6
			// blocks on each side.
			this.glassContainmentTendrilCooldown = 28 + this.m_217043_().m_188503_(48);
			AABB noticeArea = new AABB(
					this.glassContainmentOrigin.m_123341_(),
					this.glassContainmentOrigin.m_123342_(),
					this.glassContainmentOrigin.m_123343_(),
					this.glassContainmentOrigin.m_123341_() + 2.0D,
					this.glassContainmentOrigin.m_123342_() + 3.0D,
					this.glassContainmentOrigin.m_123343_() + 2.0D)
					.m_82400_(6.0D);
			Player observer = EntityQueryUtil.nearestTo(this, level.m_6443_(Player.class, noticeArea,
					player -> player.m_6084_() && !player.m_5833_()));
			Vec3 focus = observer == null ? null : clampGlassContainmentPoint(observer.m_146892_());
			// One arm is spawned, or two with a 30% chance. When an observer exists, every arm
			// aims at the same focus point.
			int count = 1 + (this.m_217043_().m_188501_() < 0.30F ? 1 : 0);
			for (int i = 0; i < count; i++) {
				Vec3 target = focus != null ? focus : this.randomGlassContainmentSurface();
				TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, this, target,
						28 + this.m_217043_().m_188503_(24), this.getVariant().parentStrain(), 3,
						8 + this.m_217043_().m_188503_(6), 0.78F);
				arm.setVisualVariantOrdinal(this.getVariant().ordinal());
				arm.setArc(0.04F, this.m_217043_().m_188501_() * (float) (Math.PI * 2.0D));
			}
		}
		return true;
	}

	// Picks a random point on one of the six inner faces of the containment chamber.
	private Vec3 randomGlassContainmentSurface() {
		BlockPos o = this.glassContainmentOrigin;
		if (o == null) {
			return this.m_20182_();
		}
		double minX = o.m_123341_() + 0.07D;
		double maxX = o.m_123341_() + 1.93D;
		double minY = o.m_123342_() + 0.07D;
		double maxY = o.m_123342_() + 2.93D;
		double minZ = o.m_123343_() + 0.07D;
		double maxZ = o.m_123343_() + 1.93D;
		double x = Mth.m_14139_(this.m_217043_().m_188500_(), minX, maxX);
		double y = Mth.m_14139_(this.m_217043_().m_188500_(), minY, maxY);
		double z = Mth.m_14139_(this.m_217043_().m_188500_(), minZ, maxZ);
		return switch (this.m_217043_().m_188503_(6)) {
			case 0 -> new Vec3(minX, y, z);
			case 1 -> new Vec3(maxX, y, z);
			case 2 -> new Vec3(x, minY, z);
			case 3 -> new Vec3(x, maxY, z);
			case 4 -> new Vec3(x, y, minZ);
			default -> new Vec3(x, y, maxZ);
		};
	}

	private void tickUniversalFireFear(ServerLevel level) {
		Vec3 danger = null;
		double best = Double.MAX_VALUE;
		BlockPos center = this.m_20183_();
		// This scans 9x6x9 = 486 positions and keeps the nearest hazard.
		for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-4, -2, -4), center.m_7918_(4, 3, 4))) {
			if (!SymbioteFearEvents.isFireHazard(level.m_8055_(pos))) {
				continue;
			}
			double d = center.m_123331_(pos);
			if (d < best) {
				best = d;
				danger = Vec3.m_82512_(pos);
			}
		}
		for (ServerPlayer player : level.m_6907_()) {
			if (!player.m_6084_()) {
				continue;
			}
			double d = this.m_20280_(player);
			// The value 36.0 is 6 blocks squared. The same best value is used, so whichever is
			// closer wins, a hazard block or a player holding fire.
			if (d <= 36.0D && (SymbioteFearEvents.isFireRelatedItem(player.m_21205_()) || SymbioteFearEvents.isFireRelatedItem(player.m_21206_())) && d < best) {
				best = d;
				danger = player.m_20182_();
			}
		}
		// Panic can also start from the entity's own state with danger still null.
		if (this.m_6060_() || this.m_20077_() || danger != null) {
			this.panicAwayFrom(danger, 45);
		}
	}

	private boolean tickVaelServantAbsorption(ServerLevel level) {
		if (!this.isVaelServantAbsorbing()) {
			return false;
		}
		// The owner id is read from persistent data on every tick.
		UUID ownerId = this.getPersistentData().m_128342_("SU_VaelServantAbsorbOwner");
		ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
		if (owner == null || owner.m_284548_() != level || !owner.m_6084_() || !VaelthornServants.isEligible(owner)) {
			this.clearVaelServantAbsorption();
			this.m_21573_().m_26573_();
			return false;
		}

		this.m_6710_(null);
		this.m_21563_().m_24960_(owner, 45.0F, 45.0F);
		double d2 = this.m_20280_(owner);
		// Outside 1.5 blocks the counter resets, so absorption needs 18 consecutive ticks in
		// range.
		if (d2 > 1.5D * 1.5D) {
			this.getPersistentData().m_128405_("SU_VaelServantAbsorbTicks", 0);
			this.m_21573_().m_5624_(owner, 1.38D);
			return true;
		}
		this.m_21573_().m_26573_();
		int ticks = this.getPersistentData().m_128451_("SU_VaelServantAbsorbTicks");
		// The grab tendril and sound happen only once per absorption run, on its first in-range
		// tick.
		if (ticks == 0) {
			TendrilFxEntity arm = TendrilFxEntity.spawnGrab(level, this, owner, 22, this.getVariant().parentStrain());
			arm.setVisualVariantOrdinal(this.getVariant().ordinal());
			arm.setGirth(1.1F);
			level.m_5594_(null, this.m_20183_(), SoundEvents.f_11871_, SoundSource.NEUTRAL,
					0.75F, 0.60F);
		}
		ticks++;
		this.getPersistentData().m_128405_("SU_VaelServantAbsorbTicks", ticks);
		Vec3 pull = owner.m_20182_().m_82520_(0.0D, 0.80D, 0.0D).m_82546_(this.m_20182_());
		if (pull.m_82556_() > 0.01D) {
			this.m_20256_(pull.m_82541_().m_82490_(0.18D));
			this.f_19864_ = true;
		}
		// Absorption state is cleared either way. The entity is removed only if the owner stored
		// it.
		if (ticks >= 18) {
			boolean stored = VaelthornServants.completeAbsorption(owner, this);
			this.clearVaelServantAbsorption();
			if (stored) {
				this.m_146870_();
			}
		}
		return true;
	}

	private void tickVaelServant(ServerLevel level) {
		UUID ownerId = this.getPersistentData().m_128342_("SU_VaelServantOwner");
		ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
		// An absent owner leaves the servant idle but still linked.
		if (owner == null || owner.m_284548_() != level || !owner.m_6084_()) {
			this.m_21573_().m_26573_();
			this.m_6710_(null);
			return;
		}
		if (!VaelthornServants.isEligible(owner)) {
			// An ineligible owner ends the link permanently by removing the stored owner key.
			this.getPersistentData().m_128473_("SU_VaelServantOwner");
			this.m_6710_(null);
			this.m_21573_().m_26573_();
			return;
		}
		// Defend the owner: its attacker, then its last target, then the nearest hostile around it.
		LivingEntity defend = owner.m_21188_();
		if (defend == null || !defend.m_6084_() || defend == this || defend == owner) {
			defend = owner.m_21214_();
		}
		if (defend == null || !defend.m_6084_() || defend == this || defend == owner || defend.m_7307_(owner)) {
			defend = EntityQueryUtil.nearestTo(owner, level.m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(14.0D),
					entity -> entity instanceof Enemy && entity.m_6084_()
							&& entity != owner && entity != this && !entity.m_7307_(owner)));
		}
		// A target is taken only within 28 blocks. Otherwise any current target is dropped.
		if (defend != null && this.m_20280_(defend) <= 28.0D * 28.0D) {
			this.m_6710_(defend);
		} else if (this.m_5448_() != null) {
			this.m_6710_(null);
		}
		double d2 = this.m_20280_(owner);
		// Beyond 32 blocks the servant teleports within ±1.5 blocks of the owner, 0.2 above them.
		if (d2 > 32.0D * 32.0D) {
			this.m_7678_(owner.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 3.0D, owner.m_20186_() + 0.2D,
					owner.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 3.0D, this.m_146908_(), this.m_146909_());
			this.m_21573_().m_26573_();
		} else if (this.m_5448_() == null && d2 > 6.0D * 6.0D && this.f_19797_ % 5 == 0) {
			this.m_21573_().m_5624_(owner, 1.25D);
		} else if (this.m_5448_() == null && d2 < 3.0D * 3.0D) {
			this.m_21573_().m_26573_();
		}
	}

	private void tickAllBlackFollower(ServerLevel level) {
		if (this.allBlackOwnerUuid == null) {
			return;
		}
		ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(this.allBlackOwnerUuid);
		// The owner's UUID is kept, so following resumes once the owner is back in this level.
		if (owner == null || owner.m_9236_() != level) {
			this.m_21573_().m_26573_();
			this.m_6710_(null);
			return;
		}
		LivingEntity defend = owner.m_21188_();
		if (defend == null || !defend.m_6084_()) {
			defend = owner.m_21214_();
		}
		// The leash is 24 blocks. The follower itself is never chosen as a target.
		if (defend != null && defend.m_6084_() && defend != this && this.m_20280_(defend) < 24.0D * 24.0D) {
			this.m_6710_(defend);
		} else if (this.m_5448_() != null) {
			this.m_6710_(null);
		}
		double d2 = this.m_20280_(owner);
		if (d2 > 30.0D * 30.0D) {
			this.m_7678_(owner.m_20185_() + (this.f_19796_.m_188500_() - 0.5D) * 3.0D, owner.m_20186_() + 0.2D, owner.m_20189_() + (this.f_19796_.m_188500_() - 0.5D) * 3.0D, this.m_146908_(), this.m_146909_());
			this.m_21573_().m_26573_();
		} else if (d2 > 7.0D * 7.0D && this.f_19797_ % 5 == 0) {
			this.m_21573_().m_5624_(owner, 1.25D);
		} else if (d2 < 3.0D * 3.0D && this.m_5448_() == null) {
			this.m_21573_().m_26573_();
		}
	}
}
