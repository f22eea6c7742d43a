package com.obdenix.symbiotesunleashed.symbiote.entity;

import com.obdenix.symbiotesunleashed.AddonSymbioteUtil;
import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Free symbiote mass that can be drawn to a nearby unbonded player with high compatibility, or can
 * stalk an already bonded player as a rival and eventually contest that bond.
 */
public final class SymbioteMassEntity extends PathfinderMob {

  private static final int HIGH_COMPATIBILITY_MIN_PERCENT = 81;
  private static final double HIGH_COMPATIBILITY_SEARCH_RANGE = 24.0D;
  private static final double HIGH_COMPATIBILITY_PURSUIT_RANGE = 30.0D;
  /**
   * 12 minutes at 20 ticks per second (14400 ticks). This is how long a rival target is remembered
   * after it goes out of reach.
   */
  private static final int RIVAL_MEMORY_NORMAL_TICKS = 20 * 60 * 12;
  /**
   * One hour (72000 ticks). This longer memory applies when the seeker's compatibility reaches the
   * perfect-host threshold.
   */
  private static final int RIVAL_MEMORY_PERFECT_TICKS = 20 * 60 * 60;
  private static final int RIVAL_SEARCH_INTERVAL_TICKS = 20;
  private static final int NANO_SUIT_AGGRO_TICKS = 200;

  @Nullable
  private UUID highCompatibilityPlayerUuid;
  private int highCompatibilityScanCooldown;
  @Nullable
  private UUID nanoSuitRejectedPlayerUuid;
  private int nanoSuitAggroTicks;
  private int nanoSuitAggroAttackCooldown;
  @Nullable
  private UUID rivalPlayerUuid;
  private String rivalResidentVariantId = "";
  private int rivalCompatibility;
  private int rivalObserveTicks;
  private int rivalScanCooldown;
  private long rivalSetbackUntil;
  private long rivalMemoryUntil;
  /**
   * Starts far in the past so the first non-first notice passes the 500-tick throttle. The value
   * is small enough that `now - rivalLastNoticeTick` cannot overflow.
   */
  private long rivalLastNoticeTick = -2305843009213693952L;

  private int sonicDisruptionTicks;
  @Nullable
  private UUID hostAttemptUuid;
  @Nullable
  private UUID negativeHealingPlayerUuid;
  @Nullable
  private UUID negativeVictimUuid;
  private boolean formerPlayerDrop;
  @Nullable
  private UUID formerHostPlayerUuid;
  private boolean bondContestLocked;
  @Nullable
  private UUID genericConsumeVictimUuid;
  private boolean allBlackFollower;

  /**
   * Runs one tick of rival behaviour. Returns true when this tick's movement was handled here, and
   * false when other behaviour should run. Any busy or contained state blocks seeking entirely.
   */
  private boolean tickRivalBondSeeking(ServerLevel serverLevel) {
    if (serverLevel == null
        || !ApexConfig.RIVAL_BOND_SEEKING_ENABLED.get()
        || isGlassContained()
        || isRemovalWeakened()
        || allBlackFollower
        || formerPlayerDrop
        || isHosting()
        || isAbsorbing()
        || hostAttemptUuid != null
        || sonicDisruptionTicks > 0
        || negativeVictimUuid != null
        || negativeHealingPlayerUuid != null
        || bondContestLocked
        || genericConsumeVictimUuid != null) {
      return false;
    }
    LivingEntity aggro = m_5448_();
    if (aggro != null && aggro.m_6084_()) {
      return false;
    }
    long now = serverLevel.m_46467_();
    double seekRange = Mth.m_14008_(ApexConfig.RIVAL_SEEK_RANGE.get(), 8.0D, 128.0D);
    int minCompatibility = Mth.m_14045_(ApexConfig.RIVAL_MIN_COMPATIBILITY.get(), 1, 100);
    int minAdvantage = Mth.m_14045_(ApexConfig.RIVAL_MIN_ADVANTAGE.get(), 0, 100);
    int perfectThreshold = Mth.m_14045_(ApexConfig.RIVAL_PERFECT_HOST_THRESHOLD.get(), 1, 100);
    UUID seeker = getSymbioteIdentity();

    // The player lookup gives null for offline players. The remembered UUID is then kept, and a
    // fresh scan below may replace it.
    ServerPlayer target = rivalPlayerUuid == null ? null : serverLevel.m_7654_().m_6846_().m_11259_(rivalPlayerUuid);
    SymbioteProfile targetProfile = null;
    if (target != null) {
      // While the memory timer runs, a player who left the level, died or is spectating keeps the
      // interest. Clearing it early would restart the 12-minute or one-hour memory on the next
      // find.
      if (target.m_284548_() != serverLevel || !target.m_6084_() || target.m_5833_()) {
        if (now > rivalMemoryUntil) {
          clearRivalInterest(false);
        }
        return false;
      } else {
        targetProfile = SymbioteTracker.get(serverLevel).getOrLoad(target);
        if (!qualifiesAsRivalHost(target, targetProfile, seeker, minCompatibility, minAdvantage)) {
          clearRivalInterest(false);
          target = null;
          targetProfile = null;
        } else {
          // The current target is followed out to 1.35x its detection range. For example, a
          // 17.6-block detection range keeps pursuit up to about 23.8 blocks.
          double memoryDistance = rivalDetectionRange(targetProfile, rivalCompatibility, seekRange, perfectThreshold) * 1.35D;
          if (m_20280_(target) > memoryDistance * memoryDistance) {
            if (now > rivalMemoryUntil) {
              clearRivalInterest(false);
            }
            return false;
          }
        }
      }
    }

    if (target == null) {
      // Short-circuit: during a setback the cooldown is not decremented. Otherwise it counts down
      // one per tick until the next scan.
      if (now < rivalSetbackUntil || rivalScanCooldown-- > 0) {
        return false;
      }
      // 20 to 32 ticks, offset by entity id, so that many masses do not all scan on the same tick.
      rivalScanCooldown = RIVAL_SEARCH_INTERVAL_TICKS + Math.floorMod(m_19879_(), 13);
      ServerPlayer best = null;
      SymbioteProfile bestProfile = null;
      int bestCompat = -1;
      int bestAdvantage = -1;
      double bestDistance = Double.MAX_VALUE;
      for (ServerPlayer candidate : serverLevel.m_6907_()) {
        if (!candidate.m_6084_()
            || candidate.m_5833_()
            || refusesHost(candidate.m_20148_())) {
          continue;
        }
        SymbioteProfile profile = SymbioteTracker.get(serverLevel).getOrLoad(candidate);
        if (!profile.stage.isBonded() || profile.symbioteId == null || profile.symbioteId.equals(seeker)) {
          continue;
        }
        if (!qualifiesAsRivalHost(candidate, profile, seeker, minCompatibility, minAdvantage)) {
          continue;
        }
        int compatibility = getVariant() == SymbioteVariant.AGENT
            ? 100
            : SymbioteCompatibility.getOrRoll(candidate, seeker);
        double detection = rivalDetectionRange(profile, compatibility, seekRange, perfectThreshold);
        double distance = m_20280_(candidate);
        if (distance > detection * detection) {
          continue;
        }
        int advantage = compatibility - Mth.m_14045_(profile.compatibility, 0, 100);
        // Ranking order is the largest advantage over the resident symbiote, then the higher
        // compatibility, then the shorter squared distance.
        if (advantage > bestAdvantage
            || (advantage == bestAdvantage && compatibility > bestCompat)
            || (advantage == bestAdvantage && compatibility == bestCompat && distance < bestDistance)) {
          best = candidate;
          bestProfile = profile;
          bestCompat = compatibility;
          bestAdvantage = advantage;
          bestDistance = distance;
        }
      }
      if (best == null) {
        return false;
      }
      target = best;
      targetProfile = bestProfile;
      rivalPlayerUuid = best.m_20148_();
      rivalCompatibility = bestCompat;
      SymbioteVariant incumbent = SymbioteVariant.byId(bestProfile.variantId);
      rivalResidentVariantId = incumbent == null ? bestProfile.variantId : incumbent.id();
      rivalObserveTicks = 0;
      long memory = bestCompat >= perfectThreshold ? RIVAL_MEMORY_PERFECT_TICKS : RIVAL_MEMORY_NORMAL_TICKS;
      // `max` keeps any longer memory left over from an earlier challenge.
      rivalMemoryUntil = Math.max(rivalMemoryUntil, now + memory);
      if (bestCompat >= perfectThreshold) {
        m_21530_();
      }
      sendRivalNotice(best, bestProfile, bestCompat, now, true);
    }

    if (target == null || targetProfile == null) {
      return false;
    }
    if (!targetProfile.stage.isBonded()) {
      clearRivalInterest(false);
      return false;
    }

    int compatibility = getVariant() == SymbioteVariant.AGENT
        ? 100
        : SymbioteCompatibility.getOrRoll(target, seeker);
    rivalCompatibility = compatibility;
    rivalObserveTicks++;
    m_21563_().m_24960_(target, 45.0F, 45.0F);

    // Guardian seekers first defend the observed host from a living non-player attacker within 12
    // blocks. Returning false hands this tick to the attack behaviour.
    if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.GUARDIAN
        && getVariant() != SymbioteVariant.AGENT) {
      LivingEntity assailant = target.m_21188_();
      if (assailant != null
          && assailant.m_6084_()
          && assailant != this
          && m_20280_(assailant) <= 12.0D * 12.0D
          && !(assailant instanceof Player)
          && isValidPhenotypeTarget(assailant, false)) {
        m_6710_(assailant);
        return false;
      }
    }

    double observeRange = 8.0D;
    double distanceSqr = m_20280_(target);
    // Beyond 8 blocks it closes in at a phenotype speed. Tendrils appear every 70 ticks during the
    // approach.
    if (distanceSqr > observeRange * observeRange) {
      double speed = switch (getVariant().mobPhenotype()) {
        case PREDATOR, ANOMALIES -> 1.30D;
        case ROYAL -> 1.20D;
        case NEGATIVE -> 1.25D;
        case GUARDIAN -> 1.10D;
      };
      m_21573_().m_5624_(target, speed);
      if (f_19797_ % 70 == 0) {
        spawnRivalInspectionTendrils(serverLevel, target, 1);
      }
      return true;
    }

    // Circle the observed player at a phenotype-dependent radius.
    double angle = (f_19797_ * 0.035D + (m_19879_() & 7)) % (Math.PI * 2.0D);
    double orbitRange = getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR ? 5.0D : 6.0D;
    double tx = target.m_20185_() + Math.cos(angle) * orbitRange;
    double tz = target.m_20189_() + Math.sin(angle) * orbitRange;
    // It re-paths every tick only when closer than 3 blocks. Otherwise it re-paths every 16 ticks
    // so that path recomputation stays cheap.
    if (distanceSqr < 9.0D || f_19797_ % 16 == 0) {
      m_21573_().m_26519_(tx, target.m_20186_(), tz, 0.95D);
    }
    if (f_19797_ % 55 == 0) {
      spawnRivalInspectionTendrils(serverLevel, target, compatibility >= perfectThreshold ? 2 : 1);
    }
    if (f_19797_ % 100 == 0) {
      sendRivalNotice(target, targetProfile, compatibility, now, false);
    }

    // Escalation waits for the configured observe time, which is clamped to 20..2400 ticks. It
    // also waits for any setback to end and for bond challenges to be enabled.
    int observeTicks = Mth.m_14045_(ApexConfig.RIVAL_OBSERVE_TICKS.get(), 20, 2400);
    if (rivalObserveTicks < observeTicks
        || now < rivalSetbackUntil
        || !ApexConfig.RIVAL_BOND_CHALLENGES_ENABLED.get()) {
      return true;
    }
    if (!shouldEscalateRivalChallenge(targetProfile, compatibility, minAdvantage)) {
      return true;
    }
    // A negative seeker facing a non-negative host cannot contest the bond directly.
    if (getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE
        && SymbioteVariant.forPlayer(target).mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE) {
      // It cannot exorcise a VAELTHORN host, so it backs off and restarts the observe count.
      if (SymbioteVariant.forPlayer(target) == SymbioteVariant.VAELTHORN) {
        fleeFromVaelPlayer(target);
        rivalObserveTicks = 0;
        return true;
      }
      // Without a successful exorcism start, `rivalObserveTicks` is kept, so the attempt repeats
      // every tick until in range.
      if (m_20280_(target) <= 5.5D * 5.5D
          && SymbioteBondContest.beginNegativeExorcism(target, this)) {
        rivalObserveTicks = 0;
        return true;
      }
      return true;
    }

    // After a contest starts, the observe count resets, so another escalation needs a full observe
    // period.
    SymbioteBondContest.interact(target, this);
    rivalObserveTicks = 0;
    return true;
  }

  /**
   * The player must be bonded to some symbiote and must not be ALL_BLACK unless the seeker is
   * negative. The seeker must also reach the minimum compatibility and beat the resident's clamped
   * compatibility by at least `minAdvantage`. AGENT always counts as 100.
   */
  private boolean qualifiesAsRivalHost(ServerPlayer player, SymbioteProfile profile, UUID seeker,
      int minCompatibility, int minAdvantage) {
    if (player == null || profile == null || !profile.stage.isBonded() || profile.symbioteId == null) {
      return false;
    }
    if (SymbioteVariant.forPlayer(player) == SymbioteVariant.ALL_BLACK
        && getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE) {
      return false;
    }
    int compatibility = getVariant() == SymbioteVariant.AGENT
        ? 100
        : SymbioteCompatibility.getOrRoll(player, seeker);
    if (compatibility < minCompatibility) {
      return false;
    }
    int existing = Mth.m_14045_(profile.compatibility, 0, 100);
    return compatibility - existing >= minAdvantage;
  }

  /**
   * Stronger bonds hide the host from ordinary seekers. For example, a base of 32 with a 75% bond
   * gives 32 * 0.55 = 17.6 blocks, and a 95% bond gives 9.6. The result is never below 8. Perfect
   * matches, VHARAXIS and ROYAL seekers always see the full base range.
   */
  private double rivalDetectionRange(SymbioteProfile profile, int seekerCompatibility, double baseRange,
      int perfectThreshold) {
    if (profile == null) {
      return baseRange;
    }
    boolean perfect = seekerCompatibility >= perfectThreshold
        || getVariant() == SymbioteVariant.VHARAXIS
        || getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL;
    if (perfect) {
      return baseRange;
    }
    int bond = BondScale.toPercent(profile.bond);
    double reduction = bond >= 90 ? 0.30D : bond >= 70 ? 0.55D : bond >= 30 ? 0.85D : 1.0D;
    return Math.max(8.0D, baseRange * reduction);
  }

  /**
   * Decides whether observation turns into a bond contest. AGENT never escalates. Example:
   * resident compatibility 70, bond 80% and trust 50 give an incumbent strength of 70 + 20 + 5 =
   * 95. A PREDATOR seeker at 92 gives 92 + 7 = 99, and 99 + 5 >= 95 counts as competitive.
   */
  private boolean shouldEscalateRivalChallenge(SymbioteProfile targetProfile, int seekerCompatibility, int minAdvantage) {
    if (targetProfile == null || getVariant() == SymbioteVariant.AGENT) {
      return false;
    }
    int bond = BondScale.toPercent(targetProfile.bond);
    int advantage = seekerCompatibility - Mth.m_14045_(targetProfile.compatibility, 0, 100);
    int incumbentStrength = Mth.m_14045_(targetProfile.compatibility, 0, 100)
        + Math.round(bond * 0.25F)
        + Math.round(targetProfile.trust * 0.1F);
    int seekerStrength = seekerCompatibility + switch (getVariant().mobPhenotype()) {
      case PREDATOR -> 7;
      case ANOMALIES -> 5;
      case ROYAL -> 9;
      case NEGATIVE -> 8;
      case GUARDIAN -> 2;
    };
    if (getVariant() == SymbioteVariant.VHARAXIS) {
      seekerStrength += 10;
    }
    boolean competitive = seekerStrength + 5 >= incumbentStrength;

    if (getVariant() == SymbioteVariant.HYBRID || getVariant() == SymbioteVariant.VOIDBORN) {
      return advantage >= Math.max(15, minAdvantage) && (competitive || bond < 70);
    }
    return switch (getVariant().mobPhenotype()) {
      case PREDATOR -> advantage >= minAdvantage && (competitive || advantage >= 25 || bond < 45);
      // ANOMALIES that are not competitive still escalate with a 1-in-4 chance on each check.
      case ANOMALIES -> advantage >= minAdvantage && (competitive || m_217043_().m_188503_(4) == 0);
      case ROYAL -> advantage >= minAdvantage && (competitive || advantage >= 20 || bond < 65);
      case NEGATIVE -> advantage >= minAdvantage;
      case GUARDIAN -> advantage >= Math.max(25, minAdvantage) && bond < 60 && competitive;
    };
  }

  private void spawnRivalInspectionTendrils(ServerLevel serverLevel, ServerPlayer target, int tendrilCount) {
    if (serverLevel == null || target == null) {
      return;
    }
    // The count is clamped to 1..2. Arcs are spread evenly around a full turn, so two tendrils sit
    // at 120 and 240 degrees.
    int count = Mth.m_14045_(tendrilCount, 1, 2);
    for (int i = 0; i < count; i++) {
      TendrilFxEntity fx = TendrilFxEntity.spawnGrab(serverLevel, this, target, 28 + i * 3, getVariant().parentStrain());
      fx.setVisualVariantOrdinal(getVariant().ordinal());
      fx.setReachTicksOverride(8);
      // Girth never drops below 0.28, even for thin-legged variants.
      fx.setGirth((float) Math.max(0.28D, getVariant().walkingLegGirth() * 0.42D));
      fx.setArc(0.18F + i * 0.05F, (float) (Math.PI * 2.0D * (i + 1) / (count + 1.0D)));
    }
  }

  private void sendRivalNotice(ServerPlayer target, SymbioteProfile targetProfile, int seekerCompatibility,
      long now, boolean firstNotice) {
    if (target == null || targetProfile == null) {
      return;
    }
    // First notices always send. Repeat notices are throttled to at most one per 500 ticks.
    if (!firstNotice && now - rivalLastNoticeTick < 500L) {
      return;
    }
    rivalLastNoticeTick = now;
    SymbioteVariant resident = SymbioteVariant.byId(targetProfile.variantId);
    String residentName = resident == null ? "your symbiote" : resident.displayName();
    String seekerName = getVariant().displayName();
    int delta = seekerCompatibility - Mth.m_14045_(targetProfile.compatibility, 0, 100);
    String message;
    if (firstNotice) {
      message = seekerName + " senses an unusually strong match with you (" + seekerCompatibility + "%, +" + delta + "% over " + residentName + ").";
    } else if (getVariant() == SymbioteVariant.AGENT) {
      message = "Agent remains nearby, calmly observing your existing bond.";
    } else {
      message = switch (getVariant().mobPhenotype()) {
        case PREDATOR -> seekerName + " circles you. " + residentName + " recognizes the rival.";
        case ANOMALIES -> seekerName + " is still following you. Its intentions are difficult to read.";
        case ROYAL -> seekerName + " watches your bond as though it expects " + residentName + " to yield.";
        case NEGATIVE -> seekerName + " studies the symbiote already inside you.";
        case GUARDIAN -> seekerName + " stays close, watching " + residentName + " but avoiding a fight.";
      };
    }
    ModNetwork.sendGuiMessageRaw(target, message);
  }

  /**
   * Passing false also drops the memory timer, so the next find starts a fresh memory window.
   */
  private void clearRivalInterest(boolean keepMemory) {
    rivalPlayerUuid = null;
    rivalResidentVariantId = "";
    rivalCompatibility = 0;
    rivalObserveTicks = 0;
    if (!keepMemory) {
      rivalMemoryUntil = 0L;
    }
  }

  public boolean isRivalSeekerFor(ServerPlayer player) {
    return player != null && rivalPlayerUuid != null && rivalPlayerUuid.equals(player.m_20148_());
  }

  /**
   * Only acts for the player this mass is currently seeking. It blocks new scans and escalation
   * for 2400 ticks (2 minutes) and refreshes memory. It then knocks the mass 0.72 horizontally
   * away from the player with a 0.16 upward lift.
   */
  public void onRivalChallengeLost(ServerPlayer player) {
    if (player == null || !isRivalSeekerFor(player)) {
      return;
    }
    long now = player.m_284548_().m_46467_();
    int perfectThreshold = Mth.m_14045_(ApexConfig.RIVAL_PERFECT_HOST_THRESHOLD.get(), 1, 100);
    rivalSetbackUntil = now + 20L * 60L * 2L;
    rivalMemoryUntil = Math.max(rivalMemoryUntil, now + (rivalCompatibility >= perfectThreshold
        ? RIVAL_MEMORY_PERFECT_TICKS
        : RIVAL_MEMORY_NORMAL_TICKS));
    rivalObserveTicks = 0;
    m_21573_().m_26573_();
    m_6710_(null);
    Vec3 awayVec = m_20182_().m_82546_(player.m_20182_());
    // A zero-length offset cannot be normalized, so +X is used when the two are at the same
    // position.
    if (awayVec.m_82556_() < 0.01D) awayVec = new Vec3(1.0D, 0.0D, 0.0D);
    m_20256_(awayVec.m_82541_().m_82490_(0.72D).m_82520_(0.0D, 0.16D, 0.0D));
    f_19864_ = true;
  }

  /**
   * Pulls the mass toward the most compatible unbonded player within 24 blocks and bonds on
   * contact. Compatibility must be 81% or more, and ties go to the nearer player. Any busy state
   * clears the chosen player.
   */
  private boolean tickHighCompatibilityPlayerAttraction(ServerLevel serverLevel) {
    if (serverLevel == null
        || isGlassContained()
        || isRemovalWeakened()
        || allBlackFollower
        || isHosting()
        || isAbsorbing()
        || hostAttemptUuid != null
        || bondContestLocked
        || sonicDisruptionTicks > 0
        || negativeVictimUuid != null
        || negativeHealingPlayerUuid != null
        || genericConsumeVictimUuid != null) {
      highCompatibilityPlayerUuid = null;
      return false;
    }
    // A mass dropped from a player who still has a recorded former host is not attracted to
    // anyone.
    if (formerPlayerDrop && formerHostPlayerUuid != null) {
      highCompatibilityPlayerUuid = null;
      return false;
    }
    UUID symbioteId = getSymbioteIdentity();
    ServerPlayer target = highCompatibilityPlayerUuid == null
        ? null
        : serverLevel.m_7654_().m_6846_().m_11259_(highCompatibilityPlayerUuid);
    if (target != null) {
      // `peek` can return null. Such a player is treated as unbonded rather than loaded.
      SymbioteProfile targetProfile = SymbioteTracker.get(serverLevel).peek(target.m_20148_());
      if (!target.m_6084_()
          || target.m_5833_()
          || target.m_284548_() != serverLevel
          || (targetProfile != null && targetProfile.stage.isBonded())
          || AddonSymbioteUtil.hasAddonSymbiote(target)
          || refusesHost(target.m_20148_())
          || m_20280_(target) > HIGH_COMPATIBILITY_PURSUIT_RANGE * HIGH_COMPATIBILITY_PURSUIT_RANGE) {
        highCompatibilityPlayerUuid = null;
        target = null;
      }
    }
    if (target == null) {
      if (highCompatibilityScanCooldown-- > 0) return false;
      // 16 to 24 ticks, staggered by entity id.
      highCompatibilityScanCooldown = 16 + Math.floorMod(m_19879_(), 9);
      // Starting one below the 81% minimum means only qualifying players can become the best
      // candidate.
      int bestCompatibility = HIGH_COMPATIBILITY_MIN_PERCENT - 1;
      double bestDistance = Double.MAX_VALUE;
      double rangeSqr = HIGH_COMPATIBILITY_SEARCH_RANGE * HIGH_COMPATIBILITY_SEARCH_RANGE;
      for (ServerPlayer candidate : serverLevel.m_6907_()) {
        if (!candidate.m_6084_() || candidate.m_5833_() || refusesHost(candidate.m_20148_())) continue;
        double distance = m_20280_(candidate);
        if (distance > rangeSqr) continue;
        SymbioteProfile targetProfile = SymbioteTracker.get(serverLevel).peek(candidate.m_20148_());
        if ((targetProfile != null && targetProfile.stage.isBonded())
            || AddonSymbioteUtil.hasAddonSymbiote(candidate)) {
          continue;
        }
        int compatibility = getVariant() == SymbioteVariant.AGENT
            ? 100
            : SymbioteCompatibility.getOrRoll(candidate, symbioteId);
        if (compatibility < HIGH_COMPATIBILITY_MIN_PERCENT) continue;
        if (compatibility > bestCompatibility
            || (compatibility == bestCompatibility && distance < bestDistance)) {
          target = candidate;
          bestCompatibility = compatibility;
          bestDistance = distance;
        }
      }
      if (target == null) return false;
      highCompatibilityPlayerUuid = target.m_20148_();
    }
    double distanceToTarget = m_20280_(target);
    m_6710_(null);
    m_21563_().m_24960_(target, 45.0F, 45.0F);
    // Half the summed widths plus 0.55, never below 1.35. For example, two 0.6-wide bodies give
    // 0.6 + 0.55 = 1.15, which raises to the 1.35 minimum.
    double contactDistance = Math.max(1.35D, (m_20205_() + target.m_20205_()) * 0.5D + 0.55D);
    if (distanceToTarget > contactDistance * contactDistance) {
      m_21573_().m_5624_(target, 1.42D);
      return true;
    }
    m_21573_().m_26573_();
    // The pursued player is cleared before bonding, so a failed bond does not resume the chase on
    // the next tick.
    highCompatibilityPlayerUuid = null;
    startPlayerBond(target);
    return true;
  }

  /**
   * Cancels any absorption and turns on the player for 200 ticks. The attack cooldown is zeroed so
   * the first strike is not delayed.
   */
  private void rejectNanoSuitHost(ServerPlayer target) {
    cancelAbsorption();
    highCompatibilityPlayerUuid = null;
    nanoSuitRejectedPlayerUuid = target.m_20148_();
    nanoSuitAggroTicks = NANO_SUIT_AGGRO_TICKS;
    nanoSuitAggroAttackCooldown = 0;
    m_6710_(target);
    m_21573_().m_5624_(target, 1.35D);
    target.m_5661_(Component.m_237113_("The symbiote rejects the Nano Suit and turns hostile."), true);
  }
}
