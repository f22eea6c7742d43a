/*
 * Drives a persistent hostile hunter through a server-side state machine of emerging, sniffing,
 * listening, stalking, chasing and burrowing, synced to clients as integers. Each server tick
 * counts down its timers, ends the hunt when the assigned player is lost or too far away, rescans
 * for symbiote prey every 16 ticks, picks a combat target with a recent attacker ranking above
 * prey, and then runs the branch for the current state. Blows are committed first and resolved a
 * few ticks later by a contact test. Tactical adaptation memories grow during a hunt, are bounded,
 * are saved to NBT and can be carried into a later hunt.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import com.obdenix.symbiotesunleashed.AddonSymbioteUtil;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.ForgeEventFactory;

/** Persistent server-driven hunter of symbiote masses and their hosts. */
public class XenophageEntity extends Monster {
  /**
   * Hunting states are stored as plain ints in the synced ANIM_STATE slot, and loading clamps any
   * saved value into the range 0..5.
   */
  public static final int EMERGING = 0, SNIFFING = 1, LISTENING = 2, STALKING = 3, CHASING = 4, BURROWING = 5;
  private static final EntityDataAccessor<Integer> ANIM_STATE =
    SynchedEntityData.m_135353_(XenophageEntity.class, EntityDataSerializers.f_135028_);
  /**
   * A coarse copy of stateAge for clients; the tick updates it only every fifth tick, so clients
   * see the age in steps of five.
   */
  private static final EntityDataAccessor<Integer> STATE_AGE =
    SynchedEntityData.m_135353_(XenophageEntity.class, EntityDataSerializers.f_135028_);
  /**
   * Incremented once per committed strike, so a client can spot a new attack even when the variant
   * repeats.
   */
  private static final EntityDataAccessor<Integer> ATTACK_SEQUENCE =
    SynchedEntityData.m_135353_(XenophageEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Integer> ATTACK_VARIANT =
    SynchedEntityData.m_135353_(XenophageEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Boolean> WALKING_LIMBS_RETRACTED =
    SynchedEntityData.m_135353_(XenophageEntity.class, EntityDataSerializers.f_135035_);

  /**
   * preyId is the assigned player, wildPreyId the assigned mass, selectedTargetId the current
   * tactical target (rescanned every 16 ticks), and rememberedTargetId the target whose sight
   * counters learnFromPrey is tracking.
   */
  private UUID preyId, wildPreyId, selectedTargetId, rememberedTargetId;
  /**
   * The three escape, ranged and lost-contact memories only grow during a hunt, capped at 10, 12
   * and 10; chooseAttackVariant, chooseStalkLocation, wall climbing, pouncing and the patience
   * timer all read them.
   */
  private int targetMemoryTicks, verticalEscapeMemory, rangedThreatMemory, lostContactMemory, visibleTicks;
  private int targetScanCooldown, stalkingPathCooldown;
  private int retreatTicks, wallClimbCooldown;
  private BlockPos ambushDestination;
  private boolean lastSawPrey;
  /**
   * listeningCooldown starts at 140 so a freshly spawned hunter cannot drop into LISTENING before
   * the assign methods reset it.
   */
  private int huntLifetime, stateAge, searchMemory, listeningCooldown = 140;
  /**
   * pendingHitTicks counts down from 6 or 9 after a strike is committed; the blow lands only when
   * it reaches zero and the contact test passes.
   */
  private int attackCooldown, breakingCooldown, pounceCooldown, pendingHitTicks;
  private BlockPos lastPathGoal;
  private int blocksBroken, stuckTicks;
  private BlockPos lastKnown;
  private boolean debugHunt;
  private Vec3 lastPosition = Vec3.f_82478_;
  private int terrainRecoveryCooldown, pathRequestCooldown;
  private BlockPos soundLocation;
  private int soundMemory, provokedTicks;
  private UUID aggressorId, pendingVictimId;

  /**
   * Grants 25 experience, marks the entity persistent and replaces the stock move control with the
   * smoothed one below.
   */
  public XenophageEntity(EntityType<? extends Monster> type, Level level) {
    super(type, level);
    this.f_21364_ = 25;
    this.m_21530_();
    this.f_21342_ = new ControlledGroundMove(this);
  }

  /**
   * Smooths steering and speed on top of the vanilla move control: heading changes at most 6
   * degrees per tick, and forward pace eases toward a cap that depends on alignment with the
   * requested heading.
   */
  private static final class ControlledGroundMove extends MoveControl {
    private final XenophageEntity hunter; private float pace;
    ControlledGroundMove(XenophageEntity hunter) { super(hunter); this.hunter = hunter; }
    @Override public void m_8126_() {
      // Lets the parent compute its desired yaw, then reads it back so the turn can be clamped
      // from the pre-update yaw.
      float before = hunter.m_146908_(); super.m_8126_(); float requested = hunter.m_146908_();
      float turn = Mth.m_14177_(requested - before); hunter.m_146922_(before + Mth.m_14036_(turn, -6.0F, 6.0F));
      // Alignment falls linearly with the remaining turn: a 37.5 degree turn halves the speed, and
      // 75 degrees or more stops forward pace entirely.
      float alignment = Mth.m_14036_(1.0F - Math.abs(turn) / 75.0F, 0.0F, 1.0F);
      float speedCap = hunter.huntingState() == CHASING ? 0.45F : 0.29F;
      // Desired pace is zero whenever navigation is not in progress, so the hunter coasts to a
      // halt instead of drifting.
      float desired = hunter.m_21573_().m_26572_() ? Math.min(speedCap, hunter.m_6113_()) * alignment : 0.0F;
      // Slowing is faster than speeding up: pace drops by 0.035 per tick but rises by only 0.025
      // when chasing or 0.015 otherwise, so reaching the 0.45 chase cap from rest takes 18 ticks.
      float rate = desired < pace ? 0.035F : hunter.huntingState() == CHASING ? 0.025F : 0.015F;
      pace = Mth.m_14121_(pace, desired, rate);
      hunter.m_7910_(pace);
      // Drop forward input once navigation ends or the smoothed pace has decayed to zero.
      if (!hunter.m_21573_().m_26572_() || pace < 0.001F) {
        hunter.m_21564_(0.0F);
        // Snaps tiny residual pace to exactly zero so it cannot linger above zero.
        if (pace < 0.001F) pace = 0.0F;
      }
    }
  }

  /**
   * Base stats: 120 health, 13 attack damage, 0.34 movement speed, 128 follow range, 12 armor,
   * 0.65 knockback resistance and 0.75 extra step height. setHuntingState later overrides the
   * movement-speed base per state.
   */
  public static AttributeSupplier.Builder attributes() {
    return Monster.m_33035_().m_22268_(Attributes.f_22276_,120.0D)
      .m_22268_(Attributes.f_22281_,13.0D).m_22268_(Attributes.f_22279_,0.34D)
      .m_22268_(Attributes.f_22277_,128.0D).m_22268_(Attributes.f_22284_,12.0D)
      .m_22268_(Attributes.f_22278_,0.65D)
      .m_22268_(ForgeMod.STEP_HEIGHT_ADDITION.get(), 0.75D);
  }

  /**
   * Registers every synced slot with its default; the getters below read these slots, so each must
   * be defined here.
   */
  @Override protected void m_8097_() {
    super.m_8097_();
    f_19804_.m_135372_(ANIM_STATE,EMERGING); f_19804_.m_135372_(STATE_AGE,0);
    f_19804_.m_135372_(ATTACK_SEQUENCE,0); f_19804_.m_135372_(ATTACK_VARIANT,0);
    f_19804_.m_135372_(WALKING_LIMBS_RETRACTED,false);
  }
  public int huntingState(){return f_19804_.m_135370_(ANIM_STATE);}
  public int huntingStateAge(){return f_19804_.m_135370_(STATE_AGE);}
  public int attackSequence(){return f_19804_.m_135370_(ATTACK_SEQUENCE);}
  public int attackVariant(){return f_19804_.m_135370_(ATTACK_VARIANT);}
  /** Synced flag telling clients whether the walking limbs are retracted. */
  public boolean areWalkingLimbsRetracted(){return f_19804_.m_135370_(WALKING_LIMBS_RETRACTED);}
  public UUID preyId(){return preyId;}
  public UUID selectedTargetId(){return selectedTargetId;}
  /**
   * The instinct comes from XenophageHuntingPolicy keyed on this entity's UUID and is returned
   * lower-cased for display.
   */
  public String instinct(){return XenophageHuntingPolicy.instinct(m_20148_()).name().toLowerCase(Locale.ROOT);}
  public int verticalAdaptation(){return verticalEscapeMemory;}
  public int rangedAdaptation(){return rangedThreatMemory;}
  public int lostTargetAdaptation(){return lostContactMemory;}
  /** Restores bounded tactical adaptation memories from a previous hunt. */
  public void carryHuntMemory(int vertical,int ranged,int escaped){
    // Caps are 10 for vertical, 12 for ranged and 10 for lost contact, matching the caps used
    // during the hunt and on load.
    verticalEscapeMemory=XenophageHuntingPolicy.clampMemory(vertical,10);
    rangedThreatMemory=XenophageHuntingPolicy.clampMemory(ranged,12);
    lostContactMemory=XenophageHuntingPolicy.clampMemory(escaped,10);
  }
  public int blocksBroken(){return blocksBroken;}
  public boolean isTestHunter(){return debugHunt;}

  /**
   * Starts a player hunt: it carries the break count (clamped to 15), seeds a last-known position
   * only when the manager's signal test passes, clears every noise, provocation and pending-strike
   * trace, and restarts in EMERGING.
   */
  public void assignPrey(ServerPlayer player,boolean test,int previousBreaks){
    preyId=player.m_20148_(); debugHunt=test; blocksBroken=Mth.m_14045_(previousBreaks,0,15);
    searchMemory=600; lastKnown=XenophageHuntManager.testSignal(player)?player.m_20183_():null;
    soundLocation=null; soundMemory=0; wildPreyId=null; selectedTargetId=null; aggressorId=null; provokedTicks=0;
    pendingHitTicks=0; pendingVictimId=null;
    // Randomises the first listening pause to between 100 and 199 ticks so hunters spawned
    // together do not pause in unison.
    listeningCooldown=100+f_19796_.m_188503_(100); terrainRecoveryCooldown=0; pathRequestCooldown=0; lastPathGoal=null;
    huntLifetime=0; setHuntingState(EMERGING);
  }

  /**
   * Starts a hunt on a symbiote mass: it becomes both the wild prey and the selected target, and
   * the scan cooldown is zeroed so the first tick rescans at once.
   */
  public void assignWildPrey(SymbioteMassEntity mass) {
    preyId = null; wildPreyId = mass.m_20148_(); selectedTargetId = wildPreyId; debugHunt = false;
    blocksBroken = 0; searchMemory = 600; lastKnown = mass.m_20183_(); targetMemoryTicks = 600;
    soundLocation = null; soundMemory = 0; aggressorId = null; provokedTicks = 0; pendingHitTicks = 0; pendingVictimId = null;
    huntLifetime = 0; pathRequestCooldown = 0; targetScanCooldown = 0; setHuntingState(EMERGING);
  }

  /**
   * Every call resets the state age, drops the remembered path goal and stops navigation, even
   * when the state does not change, so calling it again with the current state restarts that
   * state's timers.
   */
  public void setHuntingState(int state){
    if(huntingState()!=state) f_19804_.m_135381_(ANIM_STATE,state);
    stateAge=0; f_19804_.m_135381_(STATE_AGE,0);
    // Only the server rewrites the speed attribute: 0.45 for CHASING, 0.29 for STALKING and 0.34
    // otherwise, the same caps the move control applies.
    if(!m_9236_().f_46443_&&m_21051_(Attributes.f_22279_)!=null)
      m_21051_(Attributes.f_22279_).m_22100_(state==CHASING?0.45D:state==STALKING?0.29D:0.34D);
    lastPathGoal=null;
    m_21573_().m_26573_();
    // A strike committed during a chase is cancelled once the hunter leaves CHASING, so no blow
    // can land while it stalks or burrows.
    if(state!=CHASING) { pendingHitTicks=0; pendingVictimId=null; }
  }
  @Override protected void m_8099_(){this.f_21345_.m_25352_(0,new FloatGoal(this));}

  /**
   * After normal damage handling, a living attacker in the same level provokes the hunter for 240
   * ticks, becomes a 120-tick noise source and, unless burrowing or already chasing, forces
   * CHASING.
   */
  @Override public boolean m_6469_(DamageSource source,float amount){
    boolean applied=super.m_6469_(source,amount); Entity attacker=source.m_7639_();
    if((applied||amount>0)&&!m_9236_().f_46443_&&attacker instanceof LivingEntity living&&living!=this&&living.m_6084_()&&living.m_9236_()==m_9236_()){
      aggressorId=living.m_20148_(); provokedTicks=240; soundLocation=living.m_20183_(); soundMemory=120;
      // A direct source that differs from the attacker (such as a projectile) adds 2 to ranged
      // memory, up to 12. The rescan reset on this line runs for every qualifying hit, not only
      // ranged ones.
      if(source.m_7640_()!=null&&source.m_7640_()!=attacker) rangedThreatMemory=Math.min(12,rangedThreatMemory+2); targetScanCooldown=0;
      if(huntingState()!=BURROWING&&huntingState()!=CHASING) setHuntingState(CHASING);
    }
    return applied;
  }

  /**
   * Accepts noise only from living, non-spectator symbiote prey in the same level within 24 blocks
   * (576 is 24 squared); the location is remembered for 80 ticks.
   */
  public void recordPlayerNoise(ServerPlayer source){
    if(m_9236_().f_46443_||huntingState()==BURROWING||!source.m_6084_()||source.m_5833_()||source.m_9236_()!=m_9236_()||m_20280_(source)>576||!(m_9236_() instanceof ServerLevel server)||!isSymbiotePrey(source,server)) return;
    soundLocation=source.m_20183_(); soundMemory=80;
  }

  /** Records noise from the nearest audible player within hearing range. */
  private void sampleNearbyFootsteps(ServerLevel server){
    ServerPlayer best=null; double bestDistance=Double.MAX_VALUE;
    // Candidates come from the hunter's box grown by 24 blocks; the nearest one that canHear
    // accepts wins.
    for(ServerPlayer candidate:server.m_6443_(ServerPlayer.class,m_20191_().m_82400_(24.0D),p->p.m_6084_()&&!p.m_5833_())){
      double distance=m_20280_(candidate); if(canHear(candidate,distance)&&distance<bestDistance){best=candidate; bestDistance=distance;}
    }
    if(best!=null) recordPlayerNoise(best);
  }
  /**
   * Prey rules: a free mass counts unless it is hosting or an all-black follower; a player counts
   * when not in creative or spectator mode and either bonded by tracker stage or carrying an addon
   * symbiote; any other entity counts only while a hosting mass within 3 blocks reports it as its
   * host.
   */
  private boolean isSymbiotePrey(LivingEntity candidate,ServerLevel server){
    if(candidate==null||candidate==this||!candidate.m_6084_()||candidate.m_9236_()!=server||candidate instanceof XenophageEntity||m_7307_(candidate)) return false;
    if(candidate instanceof SymbioteMassEntity mass) return !mass.isHosting()&&!mass.isAllBlackFollower();
    if(candidate instanceof ServerPlayer player){
      if(player.m_5833_()||player.m_7500_()) return false;
      SymbioteProfile profile=SymbioteTracker.get(server).getOrLoad(player);
      return (profile!=null&&profile.stage!=null&&profile.stage.isBonded())||AddonSymbioteUtil.hasAddonSymbiote(player);
    }
    for(SymbioteMassEntity mass:server.m_6443_(SymbioteMassEntity.class,candidate.m_20191_().m_82400_(3.0D),m->m.m_6084_()&&m.isHosting()))
      if(mass.getHostedEntity()==candidate) return true;
    return false;
  }

  /** Only the recent attacker may be fought back while the hunter is provoked. */
  private boolean canRetaliateAgainst(LivingEntity target, ServerLevel server) {
    // Needs an active provocation, a live target in this level whose UUID matches the recorded
    // aggressor, and a player target that is not a spectator.
    return target != null && target.m_6084_() && target.m_9236_() == server && target != this
      && provokedTicks > 0 && target.m_20148_().equals(aggressorId)
      && (!(target instanceof ServerPlayer player) || !player.m_5833_());
  }

  private boolean canDamage(LivingEntity target, ServerLevel server) {
    // The final false argument is passed to XenophageHuntingPolicy.mayDamage unconditionally.
    return target != null && XenophageHuntingPolicy.mayDamage(
      canRetaliateAgainst(target, server), isSymbiotePrey(target, server), false);
  }
  /**
   * Returns null for a null id, an unknown entity, a non-living entity or a dead one, so callers
   * only need a null check.
   */
  private LivingEntity resolveLiving(ServerLevel server,UUID id){Entity entity=id==null?null:server.m_8791_(id);return entity instanceof LivingEntity living&&living.m_6084_()?living:null;}
  private ServerPlayer resolvePlayer(ServerLevel server,UUID id){return id==null?null:server.m_7654_().m_6846_().m_11259_(id);}
  private boolean hasSymbioteScent(LivingEntity target,ServerLevel server){
    // Masses are scented within 26 blocks (676); players need the manager's signal test and 68
    // blocks (4624).
    if(target instanceof SymbioteMassEntity) return m_20280_(target)<=676;
    if(target instanceof ServerPlayer player) return XenophageHuntManager.testSignal(player)&&m_20280_(player)<4624;
    return false;
  }
  /**
   * Loaded chunks only. The assigned player, while the manager still deems them eligible, is
   * tracked to 120 blocks (14400); any other target only to 72 blocks (5184), and without scent
   * only within 38 blocks (1444) and in line of sight.
   */
  private boolean canLocate(LivingEntity target,ServerLevel server){
    if(target==null||target.m_9236_()!=server||!server.m_46805_(target.m_20183_())) return false;
    double distance=m_20280_(target); boolean strongOriginal=preyId!=null&&target.m_20148_().equals(preyId)&&target instanceof ServerPlayer player&&XenophageHuntManager.eligible(player);
    if(distance>(strongOriginal?14400:5184)) return false;
    if(!strongOriginal&&!hasSymbioteScent(target,server)) return distance<1444&&m_142582_(target);
    return true;
  }

  /**
   * The lowest score wins, where score is squared distance minus a loyalty bonus: 120 for the
   * current target, 180 for the assigned player and 140 for the assigned mass. For example, a
   * current target 10 blocks away scores 100 - 120 = -20 and beats a new mass 5 blocks away
   * scoring 25.
   */
  private LivingEntity scanForPrey(ServerLevel server){
    LivingEntity bestPrey=null; double bestScore=Double.MAX_VALUE;
    LivingEntity continuing=resolveLiving(server,selectedTargetId);
    if(continuing!=null&&isSymbiotePrey(continuing,server)&&canLocate(continuing,server)){bestPrey=continuing; bestScore=m_20280_(continuing)-120.0;}
    ServerPlayer original=resolvePlayer(server,preyId);
    if(original!=null&&isSymbiotePrey(original,server)&&canLocate(original,server)){
      double weightedDistance=m_20280_(original)-180;
      if(weightedDistance<bestScore){bestScore=weightedDistance; bestPrey=original;}
    }
    LivingEntity originalWild=resolveLiving(server,wildPreyId);
    if(originalWild != null && isSymbiotePrey(originalWild,server) && canLocate(originalWild,server)){
      double weightedDistance = m_20280_(originalWild)-140.0D;
      if(weightedDistance<bestScore){bestScore=weightedDistance;bestPrey=originalWild;}
    }
    // Newcomers are searched in a box 52 blocks out horizontally and 26 vertically, and they
    // compete on plain squared distance.
    AABB senseBox=m_20191_().m_82377_(52,26,52);
    for(SymbioteMassEntity mass:server.m_6443_(SymbioteMassEntity.class,senseBox,m->m.m_6084_()&&!m.isHosting()&&!m.isAllBlackFollower())){
      if(!canLocate(mass,server)) continue; double score=m_20280_(mass); if(score<bestScore){bestScore=score; bestPrey=mass;}
    }
    for(ServerPlayer player:server.m_6443_(ServerPlayer.class,senseBox,p->p.m_6084_()&&!p.m_5833_())){
      if(isSymbiotePrey(player,server)&&canLocate(player,server)){double score=m_20280_(player); if(score<bestScore){bestScore=score; bestPrey=player;}}
    }
    // Entities hosted by a symbiote mass count as prey as well.
    for(SymbioteMassEntity mass:server.m_6443_(SymbioteMassEntity.class,senseBox,m->m.m_6084_()&&m.isHosting())){
      LivingEntity host=mass.getHostedEntity();
      if(host!=null&&canLocate(host,server)){double score=m_20280_(host);if(score<bestScore){bestScore=score;bestPrey=host;}}
    }
    return bestPrey;
  }

  /** Adopts a nearby pack member's valid target when this hunter has none. */
  private void followPackLead(ServerLevel server){
    // Keeps its own target while that target still resolves to a living entity; otherwise it
    // copies the first ally within 28 blocks whose target passes the prey and locate checks.
    if(selectedTargetId!=null&&resolveLiving(server,selectedTargetId)!=null) return;
    for(XenophageEntity ally:server.m_6443_(XenophageEntity.class,m_20191_().m_82400_(28),x->x!=this&&x.m_6084_())){
      LivingEntity leadTarget=resolveLiving(server,ally.selectedTargetId);
      if(leadTarget!=null&&isSymbiotePrey(leadTarget,server)&&canLocate(leadTarget,server)){selectedTargetId=leadTarget.m_20148_();return;}
    }
  }

  /**
   * Any player failing the first flag check is never heard. Sprinting players are heard to 24
   * blocks; others only within 16 blocks and only while airborne or moving horizontally faster
   * than about 0.11 blocks per tick (squared speed above 0.012).
   */
  private boolean canHear(ServerPlayer player,double distance){
    if(player.m_6144_()||distance>576) return false; if(player.m_20142_()) return true;
    if(distance>256) return false; return !player.m_20096_()||player.m_20184_().m_165925_()>0.012D;
  }

  /**
   * Reports the highest-priority reason for display, in this order: provocation, a selected
   * target, remembered noise, then search.
   */
  public String targetingReason() {
    if (provokedTicks > 0 && aggressorId != null) return "individual self-defense";
    if (selectedTargetId != null) return "symbiote prey (" + instinct() + ")";
    if (soundMemory > 0) return "investigating noise (no aggro)";
    return "searching/last-known scent";
  }

  /**
   * Picks a standable ambush point around the prey, preferring dark spots
   * hidden from the prey's eyes; pack members spread out by rank.
   */
  private BlockPos chooseStalkLocation(ServerLevel server,LivingEntity target){
    // Flattens the prey's gaze to the horizontal plane and defaults to +X when the prey looks
    // almost straight up or down.
    XenophageHuntingPolicy.Instinct instinct=XenophageHuntingPolicy.instinct(m_20148_());
    Vec3 gaze=target.m_20154_(); Vec3 forward=new Vec3(gaze.f_82479_,0,gaze.f_82481_); if(forward.m_82556_()<0.05D) forward=new Vec3(1,0,0); forward=forward.m_82541_();
    Vec3 side=new Vec3(-forward.f_82481_,0,forward.f_82479_); int nearby=1,rank=0;
    // Counts allies within 30 blocks stalking the same target; rank is the number of those with a
    // smaller UUID, giving each pack member a stable, distinct slot.
    for(XenophageEntity ally:server.m_6443_(XenophageEntity.class,m_20191_().m_82400_(30),a->a!=this&&a.m_6084_())){
      if(!target.m_20148_().equals(ally.selectedTargetId)) continue; nearby++; if(ally.m_20148_().compareTo(m_20148_())<0) rank++;
    }
    // With company, rank 0, 1 and 2 map to wings -1, 0 and +1, and the pattern repeats every three
    // ranks.
    int wing=nearby>1?(rank%3)-1:0;
    // Stand-off radius is 7, 16, 14 or 11 blocks by instinct, plus half the ranged memory up to 4;
    // a default instinct with ranged memory 6 keeps 11 + 3 = 14 blocks away.
    double radius=(instinct==XenophageHuntingPolicy.Instinct.RELENTLESS?7.0D:
      instinct==XenophageHuntingPolicy.Instinct.WATCHFUL?16.0D:instinct==XenophageHuntingPolicy.Instinct.PATIENT?14.0D:11.0D)+Math.min(4.0D,rangedThreatMemory*0.5D);
    // In a pack, the centre wing waits 0.7 radius ahead of the prey's gaze while the flanks sit a
    // full radius behind and 6 blocks to either side; a lone hunter always goes behind.
    Vec3 center=nearby>1&&wing==0?target.m_20182_().m_82549_(forward.m_82490_(radius*0.7D)):target.m_20182_().m_82546_(forward.m_82490_(radius)).m_82549_(side.m_82490_(wing*6.0D));
    BlockPos bestPos=null; double bestScore=Double.MAX_VALUE;
    int[] wingOffsets={0,3,-3,6};
    // Probes four sideways offsets around the centre at heights within 3 blocks of the prey's
    // feet.
    for(int i=0;i<wingOffsets.length;i++){
      Vec3 probeXZ=center.m_82549_(side.m_82490_(wingOffsets[i])); BlockPos base=BlockPos.m_274561_(probeXZ.f_82479_,target.m_20186_(),probeXZ.f_82481_);
      for(int dy=-3;dy<=3;dy++){
        // A spot qualifies only with solid ground below and four collision-free blocks from the
        // spot up, with every block involved loaded.
        BlockPos pos=base.m_7918_(0,dy,0); if(!server.m_46805_(pos)||!server.m_46805_(pos.m_7495_())||!server.m_46805_(pos.m_7494_())
          ||!server.m_8055_(pos.m_7495_()).m_60804_(server,pos.m_7495_())
          ||!server.m_8055_(pos).m_60812_(server,pos).m_83281_()
          ||!server.m_8055_(pos.m_7494_()).m_60812_(server,pos.m_7494_()).m_83281_()
          ||!server.m_8055_(pos.m_6630_(2)).m_60812_(server,pos.m_6630_(2)).m_83281_()
          ||!server.m_8055_(pos.m_6630_(3)).m_60812_(server,pos.m_6630_(3)).m_83281_()) continue;
        Vec3 eye=Vec3.m_82512_(pos).m_82520_(0,1,0);
        // Cover means a block collider interrupts the ray from the prey's eyes to a point one
        // block above the spot.
        boolean cover=server.m_45547_(new ClipContext(target.m_146892_(),eye,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this)).m_6662_()==HitResult.Type.BLOCK;
        double seen=(instinct==XenophageHuntingPolicy.Instinct.WATCHFUL?-6.0D:-4.0D);
        // Lower is better: light level times 0.48, minus 4 for cover (6 for WATCHFUL), plus 0.22
        // per block of height change and 0.08 per probe index. For example, an open spot at light
        // 10 scores 4.8, while a covered one at light 12 scores 5.76 - 4 = 1.76 and wins.
        double score=server.m_46803_(pos)*0.48+(cover?seen:0)+Math.abs(dy)*0.22+i*0.08;
        if(score<bestScore){bestScore=score;bestPos=pos;}
      }
    }
    // Falls back to the prey's own position when no probe passes, so callers always receive a
    // destination.
    return bestPos==null?target.m_20183_():bestPos;
  }

  /** Tracks line of sight to the prey and raises the bounded adaptation memories. */
  private void learnFromPrey(ServerLevel server,LivingEntity target){
    if(target==null) return;
    // Switching targets restarts the sight counters so earlier observations are not credited to
    // the new prey.
    if(!target.m_20148_().equals(rememberedTargetId)){rememberedTargetId=target.m_20148_(); visibleTicks=0; lastSawPrey=false;}
    boolean seen=m_142582_(target);
    if(seen) visibleTicks=Math.min(300,visibleTicks+1); else visibleTicks=Math.max(0,visibleTicks-1);
    // A loss of sight is counted only when the seen-to-unseen change falls on a tick divisible by
    // 25 while chasing.
    if(lastSawPrey&&!seen&&huntingState()==CHASING&&f_19797_%25==0) lostContactMemory=Math.min(10,lostContactMemory+1);
    lastSawPrey=seen;
    // Every 50 ticks, prey more than 3 blocks above and within 28 blocks (784) adds a point of
    // vertical memory, up to 10.
    if(f_19797_%50==0&&target.m_20186_()-m_20186_()>3.0D&&m_20280_(target)<784) verticalEscapeMemory=Math.min(10,verticalEscapeMemory+1);
  }

  /** Pushes upward along a solid wall when the target is well above and close by. */
  private void attemptWallClimb(ServerLevel server,LivingEntity target){
    // Needs the target at least 2.5 blocks higher and within 12 blocks, the hunter out of water
    // and lava, and the chunk three blocks up loaded.
    if(wallClimbCooldown>0||target.m_20186_()-m_20186_()<2.5D||m_20280_(target)>144||m_20069_()||m_20077_()
      ||!server.m_46805_(m_20183_().m_6630_(3))) return;
    Vec3 direction=target.m_20182_().m_82546_(m_20182_()); Vec3 facing=new Vec3(direction.f_82479_,0,direction.f_82481_);
    if(facing.m_82556_()<0.2D) return; facing=facing.m_82541_();
    // The wall probe is one block up and 1.05 blocks ahead in the target's horizontal direction.
    BlockPos wall=BlockPos.m_274561_(m_20185_()+facing.f_82479_*1.05D,m_20186_()+1.0D,m_20189_()+facing.f_82481_*1.05D);
    if(!server.m_46805_(wall)||!server.m_8055_(wall).m_60804_(server,wall)) return;
    // Requires free space for the box nudged 0.32 up and slightly forward, so the climb cannot
    // push into a ceiling.
    if(!server.m_45756_(this,m_20191_().m_82386_(facing.f_82479_*0.05D,0.32D,facing.f_82481_*0.05D))) return;
    // Keeps 45% of horizontal momentum and lifts at no less than 0.29 upward speed; repeats every
    // 2 ticks once vertical memory reaches 3, otherwise every 4.
    m_20334_(m_20184_().f_82479_*0.45D,Math.max(m_20184_().f_82480_,0.29D),m_20184_().f_82481_*0.45D);
    f_19812_=true; wallClimbCooldown=verticalEscapeMemory>=3?2:4;
  }

  /** The tail sweep connects when its path from the tail root reaches the target unobstructed. */
  private boolean tailSweepContacts(ServerLevel server,LivingEntity target,int variant){
    if(target==null||!target.m_6084_()) return false;
    Vec3 facing=target.m_20182_().m_82546_(m_20182_()); facing=new Vec3(facing.f_82479_,0,facing.f_82481_);
    if(facing.m_82556_()<0.02D) return false; facing=facing.m_82541_();
    Vec3 side=new Vec3(-facing.f_82481_,0,facing.f_82479_); double arc=variant==0?-0.55D:0.55D;
    // The tail root sits at 44% of the hunter's height, 0.65 blocks behind it and 0.55 blocks to
    // one side, the side set by the variant (0 to one side, anything else to the other).
    Vec3 tailRoot=m_20182_().m_82520_(0,m_20206_()*0.44D,0).m_82546_(facing.m_82490_(0.65D)).m_82549_(side.m_82490_(arc));
    Vec3 reach=target.m_20191_().m_82399_();
    // The target's box centre must be within 8 blocks (64 squared) of the tail root.
    if(tailRoot.m_82557_(reach)>64.0D) return false;
    AABB perceivedBody=target.m_20191_().m_82400_(0.5D);
    if(!perceivedBody.m_82390_(tailRoot)&&perceivedBody.m_82371_(tailRoot,reach).isEmpty()) return false;
    // The final ray from the tail root to the target centre must not hit any block collider.
    return server.m_45547_(new ClipContext(tailRoot,reach,
      ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,this))
      .m_6662_()!=HitResult.Type.BLOCK;
  }

  /**
   * Beyond 3.8 blocks (14.44) only variants 0 and 1 are possible; once any adaptation memory
   * exceeds 3, variant 1 is chosen 65% of the time; otherwise 0 to 3 are equally likely.
   */
  private int chooseAttackVariant(LivingEntity target){
    double distanceSqr=m_20280_(target);
    if(distanceSqr>14.44D) return f_19796_.m_188503_(2);
    if(rangedThreatMemory>3||verticalEscapeMemory>3||lostContactMemory>3) return f_19796_.m_188501_()<0.65F?1:0;
    return f_19796_.m_188503_(4);
  }

  /** A badly injured hunter backs away from its opponent to create space. */
  private void guardAndRetreat(LivingEntity threat){
    // Acts only at or below 24% of max health and only when there is some horizontal separation to
    // retreat along.
    if(threat==null||m_21223_()>m_21233_()*0.24F) return; Vec3 away=m_20182_().m_82546_(threat.m_20182_());
    if(away.m_165925_()<0.05D) return; away=new Vec3(away.f_82479_,0,away.f_82481_).m_82541_();
    // Paths 7 blocks straight away at speed 1.3; the 25 retreat ticks then suppress new path
    // requests, strikes and pounces in the tick.
    BlockPos retreat=BlockPos.m_274561_(m_20185_()+away.f_82479_*7,m_20186_(),m_20189_()+away.f_82481_*7);
    if(m_9236_().m_46805_(retreat)) m_21573_().m_26519_(retreat.m_123341_()+0.5D,retreat.m_123342_(),retreat.m_123343_()+0.5D,1.3D);
    retreatTicks=25;
  }

  /**
   * All hunt logic is server-side; clients only read the synced slots.
   */
  @Override public void m_8119_(){
    super.m_8119_();
    if(m_9236_().f_46443_||!(m_9236_() instanceof ServerLevel server)) return;
    // Limb retraction is recomputed each tick from the previous synced value, so
    // WalkingLimbGrounding.next can apply hysteresis.
    f_19804_.m_135381_(WALKING_LIMBS_RETRACTED,WalkingLimbGrounding.next(this,areWalkingLimbsRetracted()));
    huntLifetime++; stateAge++;
    if(stateAge%5==0) f_19804_.m_135381_(STATE_AGE,stateAge);
    if(attackCooldown>0) attackCooldown--; if(breakingCooldown>0) breakingCooldown--;
    if(pounceCooldown>0) pounceCooldown--; if(listeningCooldown>0) listeningCooldown--;
    if(terrainRecoveryCooldown>0) terrainRecoveryCooldown--; if(pathRequestCooldown>0) pathRequestCooldown--;
    if(targetScanCooldown>0) targetScanCooldown--;
    if(stalkingPathCooldown>0) stalkingPathCooldown--;
    if(wallClimbCooldown>0) wallClimbCooldown--; if(retreatTicks>0) retreatTicks--; if(provokedTicks>0) provokedTicks--; if(soundMemory>0) soundMemory--;
    if(targetMemoryTicks>0) targetMemoryTicks--;
    ServerPlayer player=resolvePlayer(server,preyId);
    // A player hunt ends once the player is gone, dead, in another level or spectating, unless a
    // provocation is still running; the hunter then burrows without carrying the prey over.
    if(preyId!=null&&huntingState()!=BURROWING&&(player==null||!player.m_6084_()||player.m_9236_()!=server||player.m_5833_())&&provokedTicks<=0) {endHunt(false);return;}
    // A player more than 120 blocks away (14400) ends the hunt with carryPrey true, passed on to
    // XenophageHuntManager.onBurrow.
    if(player!=null&&huntingState()!=BURROWING&&player.m_9236_()==server&&m_20280_(player)>14400&&provokedTicks<=0){endHunt(true);return;}
    // Footsteps are sampled every 10 ticks, except while emerging or burrowing.
    if(f_19797_%10==0&&huntingState()!=EMERGING&&huntingState()!=BURROWING) sampleNearbyFootsteps(server);

    // Rescans every 16 ticks. A failed scan clears the target only when not provoked and the old
    // target no longer resolves.
    if(targetScanCooldown==0&&huntingState()!=BURROWING){
      targetScanCooldown=16;
      if(selectedTargetId==null) followPackLead(server);
      LivingEntity perceivedPrey = scanForPrey(server);
      if(perceivedPrey != null) selectedTargetId = perceivedPrey.m_20148_();
      else if(provokedTicks<=0&&resolveLiving(server,selectedTargetId)==null) selectedTargetId=null;
    }
    LivingEntity aggressor = resolveLiving(server, aggressorId);
    // A stored aggressor whose provocation has expired, or that has died or changed level, is
    // ignored.
    if (!canRetaliateAgainst(aggressor, server)) aggressor = null;
    LivingEntity prey = resolveLiving(server, selectedTargetId);
    // The selected target is revalidated every tick, not only at scans, so a prey that loses its
    // symbiote or leaves range is dropped at once.
    boolean authorizedPrey = prey != null && isSymbiotePrey(prey, server) && canLocate(prey, server);
    if(!authorizedPrey){
      if(lastSawPrey&&huntLifetime%20==0) lostContactMemory=Math.min(10,lostContactMemory+1);
      lastSawPrey=false; prey=null;
    }
    // Threats outrank maintained pursuit. The victim is revalidated on each strike.
    LivingEntity combatTarget = aggressor != null ? aggressor : prey;
    boolean combatAllowed = canDamage(combatTarget, server);
    double combatDistanceSqr = combatTarget == null ? Double.MAX_VALUE : m_20280_(combatTarget);
    // Prey refreshes search memory (600) and target memory (240) unless an aggressor is taking
    // focus instead.
    if (prey != null && (combatTarget == prey || aggressor == null)) {
      lastKnown = prey.m_20183_();
      searchMemory = 600; targetMemoryTicks = 240; learnFromPrey(server, prey);
    } else if(searchMemory>0) searchMemory--;

    // Contact-based strike resolution: the committed blow may miss.
    if(pendingHitTicks>0&&--pendingHitTicks==0){
      LivingEntity pendingVictim=resolveLiving(server,pendingVictimId); int strikeType=attackVariant();
      boolean tailStrike=XenophageHuntingPolicy.isTailAttack(strikeType);
      // A tail blow uses the sweep test; any other blow needs the victim within 3.35 blocks
      // (11.2225) and in sight.
      boolean contact=tailStrike?tailSweepContacts(server,pendingVictim,strikeType):pendingVictim!=null&&m_20280_(pendingVictim)<=11.2225D&&m_142582_(pendingVictim);
      // Damage lands only if the hunter is still chasing, the victim may still be damaged and
      // contact holds; the variant's extra only applies if the hit itself succeeds.
      if(huntingState()==CHASING&&canDamage(pendingVictim,server)&&contact&&this.m_7327_(pendingVictim)){
        // Variant 0 adds a 45-tick mob effect at amplifier 1; variant 1 knocks the victim back
        // with strength 0.4.
        if(strikeType==0) pendingVictim.m_7292_(new MobEffectInstance(MobEffects.f_19597_,45,1,false,true));
        if(strikeType==1) pendingVictim.m_147240_(0.4D,m_20185_()-pendingVictim.m_20185_(),m_20189_()-pendingVictim.m_20189_());
      }
      pendingVictimId=null;
    }

    switch(huntingState()){
      // Emergence lasts 95 ticks, with a sound on the first tick and particles every 5 ticks.
      case EMERGING -> { if(stateAge%5==0) crackParticles(server); if(stateAge==1) server.m_5594_(null,m_20183_(),SoundEvents.f_215750_,SoundSource.HOSTILE,1f,0.75f); if(stateAge>=95) setHuntingState(SNIFFING); }
      // Sniffing lasts 90 ticks before stalking, unless an aggressor interrupts and forces a
      // chase.
      case SNIFFING -> { if(stateAge%12==0) sniffParticles(server); if(aggressor!=null) setHuntingState(CHASING); else if(stateAge>=90) setHuntingState(STALKING); }
      // Listening lasts 35 ticks plus the entity id mod 36, then sets a 140 to 319 tick cooldown
      // and charges only when damage is allowed within 8 blocks (64).
      case LISTENING -> { if(stateAge%20==0) sniffParticles(server); if(aggressor!=null) setHuntingState(CHASING); else if(stateAge>=35+(m_19879_()%36)){listeningCooldown=140+f_19796_.m_188503_(180); setHuntingState(combatAllowed&&combatDistanceSqr<64?CHASING:STALKING);} }
      case STALKING, CHASING -> {
        if(combatTarget==null&&huntingState()==CHASING) setHuntingState(STALKING);
        if(combatAllowed&&huntingState()==STALKING){
          XenophageHuntingPolicy.Instinct instinct = XenophageHuntingPolicy.instinct(m_20148_());
          // RELENTLESS commits within 13 blocks (169), other instincts within 8.
          boolean committedCharge = combatDistanceSqr < (instinct == XenophageHuntingPolicy.Instinct.RELENTLESS ? 169D : 64D);
          // The patience wait shrinks by 8 ticks per lost-contact point but never below 25 ticks,
          // so a hunter that keeps losing its prey charges sooner.
          boolean patiencePapua = committedCharge
            && stateAge > Math.max(25,instinct.patienceTicks() - lostContactMemory * 8);
          // Even without a commitment, it charges after waiting max(160, three times its patience)
          // ticks if the target is within 24 blocks (576).
          boolean prolongedFrustration = stateAge > Math.max(160,instinct.patienceTicks() * 3)
            && combatDistanceSqr < 576D;
          if(aggressor!=null||patiencePapua||prolongedFrustration) setHuntingState(CHASING);
        }
        // The hunt ends only after every lead has run out and the hunter has existed for more than
        // 350 ticks.
        if(prey==null&&aggressor==null&&searchMemory<=0&&soundMemory<=0&&targetMemoryTicks<=0&&huntLifetime>350) {endHunt(false);return;}
        // A random pause: every 20 ticks there is a 16% chance to listen, but only when off
        // cooldown, with no blow pending and with any combat target beyond 12 blocks.
        if(listeningCooldown<=0&&pendingHitTicks==0&&combatDistanceSqr>144&&f_19797_%20==0&&f_19796_.m_188501_()<0.16f) {setHuntingState(LISTENING);return;}

        BlockPos objective = null;
        if (huntingState() == CHASING && combatTarget != null) {
          objective = combatTarget.m_20183_();
          // A chase under 24% health and within 15 blocks (225) triggers a retreat.
          if(retreatTicks==0&&m_21223_()<m_21233_()*0.24F&&combatDistanceSqr<225) guardAndRetreat(combatTarget);
        } else {
          if(prey!=null){
            // The ambush spot is recomputed at most every 35 ticks, since each recomputation casts
            // up to 28 sight rays.
            if(stalkingPathCooldown<=0||ambushDestination==null){ambushDestination=chooseStalkLocation(server,prey); stalkingPathCooldown=35;}
            objective=ambushDestination;
          }
          else if(soundMemory>0&&soundLocation!=null) objective=soundLocation;
          else objective=lastKnown;
        }

        // Throttle pathfinding: request only on new goals or when navigation has ended.
        if (objective != null && retreatTicks == 0 && pathRequestCooldown == 0 && (
            lastPathGoal == null || lastPathGoal.m_123331_(objective) > 12 || !m_21573_().m_26572_())) {
          boolean started = m_21573_().m_26519_(objective.m_123341_() + 0.5, objective.m_123342_(), objective.m_123343_() + 0.5, huntingState() == CHASING ? 1.45D : 0.87D);
          lastPathGoal = objective;
          pathRequestCooldown = started ? 12 : 24;
        }

        // Every 8 grounded ticks while more than about 3.5 blocks from the objective, a stalled
        // hunter may try a jump.
        if (objective != null && m_20096_() && terrainRecoveryCooldown == 0 && f_19797_%8==0
            && m_20182_().m_82557_(Vec3.m_82512_(objective)) > 12.0D) {
          recoverTerrainStep(server, objective);
        }

        if (combatTarget != null && combatAllowed && huntingState() == CHASING) {
          m_21563_().m_24960_(combatTarget, 35, 30);
          if(wallClimbCooldown==0) attemptWallClimb(server,combatTarget);
          // Strikes need 6.7 blocks (44.89), sight, no retreat, no pending blow and an expired
          // cooldown.
          if(retreatTicks==0&&attackCooldown<=0&&pendingHitTicks==0&&combatDistanceSqr<=44.89D&&m_142582_(combatTarget)){
            int strikeType=chooseAttackVariant(combatTarget);
            // A non-tail variant chosen beyond 3.3 blocks is rerolled between 0 and 1.
            if(!XenophageHuntingPolicy.isTailAttack(strikeType)&&combatDistanceSqr>10.889999999999999D) strikeType=f_19796_.m_188503_(2);
            f_19804_.m_135381_(ATTACK_VARIANT,strikeType); f_19804_.m_135381_(ATTACK_SEQUENCE,attackSequence()+1);
            // Tail blows take 9 ticks to land with a 34-tick cooldown; other blows take 6 and 27.
            pendingHitTicks=XenophageHuntingPolicy.isTailAttack(strikeType)?9:6; pendingVictimId=combatTarget.m_20148_();
            attackCooldown=XenophageHuntingPolicy.isTailAttack(strikeType)?34:27;
            server.m_5594_(null,m_20183_(),SoundEvents.f_12357_,SoundSource.HOSTILE,1.2f,0.8f);
          }
          // Pounces at targets between 8 and 17 blocks. The cooldown is max(55, 80 minus 3 per
          // vertical point) plus up to 44 random ticks; vertical memory 10 gives 55 to 99.
          if(retreatTicks==0&&combatDistanceSqr>64&&combatDistanceSqr<289&&m_20096_()&&pounceCooldown<=0){
            Vec3 toward=combatTarget.m_20182_().m_82546_(m_20182_()); Vec3 flat=new Vec3(toward.f_82479_,0,toward.f_82481_);
            if(flat.m_82556_()>0.1D){flat=flat.m_82541_(); m_20256_(m_20184_().m_82520_(flat.f_82479_*1.1D,0.43D,flat.f_82481_*1.1D)); f_19812_=true; pounceCooldown=Math.max(55,80-verticalEscapeMemory*3)+f_19796_.m_188503_(45);}
          }
          // Moving under 0.04 blocks in a tick while the target is beyond 6 blocks counts as
          // stuck, capped at 100; progress drains the count by 3 per tick.
          if(combatDistanceSqr>36&&lastPosition.m_82557_(m_20182_())<0.0016D) stuckTicks=Math.min(stuckTicks+1,100); else stuckTicks=Math.max(0,stuckTicks-3);
          // More than 35 stuck ticks allow a break attempt every 10 ticks against a target within
          // 40 blocks, while fewer than 15 blocks have been broken.
          if(stuckTicks>35&&f_19797_%10==0&&combatDistanceSqr<1600&&blocksBroken<15) breakObstruction(server,combatTarget);
        } else stuckTicks=0;
        // The position is stored after the branch, so next tick's stuck and terrain checks compare
        // against the previous tick.
        lastPosition=m_20182_();
      }
      // Burrowing removes the entity after 20 ticks.
      case BURROWING -> { if(stateAge%5==0) crackParticles(server); if(stateAge>=20) m_146870_(); }
    }
  }

  /** Jumps onto a solid block ahead when movement toward the objective has stalled. */
  private void recoverTerrainStep(ServerLevel server,BlockPos objective){
    // Does nothing within one block of the objective horizontally.
    Vec3 direction=new Vec3(objective.m_123341_()+0.5D-m_20185_(),0,objective.m_123343_()+0.5D-m_20189_()); if(direction.m_82556_()<1.0D) return;
    direction=direction.m_82541_(); BlockPos ledgePos=BlockPos.m_274561_(m_20185_()+direction.f_82479_*1.35D,m_20186_()+0.2D,m_20189_()+direction.f_82481_*1.35D);
    if(!server.m_46805_(ledgePos)||!server.m_46805_(ledgePos.m_6630_(3))) return;
    boolean obstruction=server.m_8055_(ledgePos).m_60804_(server,ledgePos);
    boolean headroom=server.m_45756_(this,m_20191_().m_82386_(direction.f_82479_*0.45D,1.25D,direction.f_82481_*0.45D));
    // Jumps only onto a solid block 1.35 ahead with room 1.25 blocks up, and only when navigation
    // is done or movement since the last tick was under 0.2 blocks. It also pulls the path
    // cooldown down to 5 ticks so a new route follows the jump.
    if(obstruction&&headroom&&(m_21573_().m_26571_()||m_20182_().m_82557_(lastPosition)<0.04D)){m_21569_().m_24901_();terrainRecoveryCooldown=16;pathRequestCooldown=Math.min(pathRequestCooldown,5);}
  }

  private void breakObstruction(ServerLevel server,LivingEntity target){
    // Respects the mob-griefing rule, the Forge griefing event and the 15-block lifetime cap.
    if(blocksBroken>=15||breakingCooldown>0||!server.m_46469_().m_46207_(GameRules.f_46132_)||!ForgeEventFactory.getMobGriefingEvent(server,this)) return;
    Vec3 toward=target.m_20182_().m_82546_(m_20182_()); if(toward.m_165925_()<0.1D) return;
    Vec3 direction=new Vec3(toward.f_82479_,0,toward.f_82481_).m_82541_();
    // A close chase (within 14 blocks) has a 20% chance to clear up to 3 blocks; otherwise at most
    // 1.
    int maxBreaks=huntingState()==CHASING&&m_20280_(target)<196&&f_19796_.m_188501_()<0.2F?3:1; int broken=0;
    for(int dy=0;dy<3;dy++){
      // Checks the three blocks stacked 1.55 blocks ahead, from foot level up.
      BlockPos pos=BlockPos.m_274561_(m_20185_()+direction.f_82479_*1.55D,m_20186_()+dy,m_20189_()+direction.f_82481_*1.55D); if(!server.m_46805_(pos)) continue;
      BlockState state=server.m_8055_(pos); float hardness=state.m_60800_(server,pos);
      // Skips air, three listed blocks, unbreakable blocks, blocks harder than 3, blocks with
      // block entities, fluid-filled blocks and any block a Forge hook vetoes.
      if(state.m_60795_()||state.m_60713_(Blocks.f_50752_)||state.m_60713_(Blocks.f_50080_)||state.m_60713_(Blocks.f_50723_)||hardness<0||hardness>3||state.m_155947_()||!state.m_60819_().m_76178_()||!ForgeHooks.canEntityDestroy(server,pos,this)||!ForgeEventFactory.onEntityDestroyBlock(this,pos,state)) continue;
      if(server.m_46953_(pos,false,this)){server.m_46796_(2001,pos,Block.m_49956_(state));blocksBroken++;broken++;if(broken>=maxBreaks||blocksBroken>=15)break;}
    }
    // A successful break resets the stuck counter and blocks further breaking for 30 ticks.
    if(broken>0){breakingCooldown=30;stuckTicks=0;}
  }

  private void crackParticles(ServerLevel server){server.m_8767_(ParticleTypes.f_123765_,m_20185_(),m_20186_()+0.12,m_20189_(),7,0.8,0.04,0.8,0.01);server.m_8767_(ParticleTypes.f_123762_,m_20185_(),m_20186_()+0.15,m_20189_(),4,0.9,0.03,0.9,0.005);}
  private void sniffParticles(ServerLevel server){server.m_8767_(ParticleTypes.f_123783_,m_20185_(),m_20186_()+2.2,m_20189_(),3,0.5,0.3,0.5,0.01);}
  /**
   * The state guard makes endHunt run once: later calls while burrowing skip the manager callback.
   */
  private void endHunt(boolean carryPrey){if(huntingState()==BURROWING)return;XenophageHuntManager.onBurrow(this,carryPrey);setHuntingState(BURROWING);}
  @Override public boolean m_6785_(double distance) { return false; }
  @Override protected boolean m_8028_() { return true; }
  @Override public boolean m_6549_(EntityType<?> type) {
    // Other hunters of the registered XENOPHAGE type can be attacked only while provoked.
    return (type != ModEntities.XENOPHAGE.get() || provokedTicks > 0) && super.m_6549_(type);
  }

  @Override public void m_7380_(CompoundTag tag){
    super.m_7380_(tag);
    tag.m_128379_("WalkingLimbsRetracted",areWalkingLimbsRetracted());
    if(preyId!=null)tag.m_128362_("HuntOwner",preyId); if(wildPreyId!=null)tag.m_128362_("WildPrey",wildPreyId);
    if (selectedTargetId != null) tag.m_128362_("TacticalPrey", selectedTargetId);
    if (rememberedTargetId != null) tag.m_128362_("RememberedPrey", rememberedTargetId);
    // Provocation is saved only while active, and then always together with its ticks.
    if (aggressorId != null && provokedTicks > 0) { tag.m_128362_("RecentAggressor", aggressorId); tag.m_128405_("ProvokedTicks", provokedTicks); }
    // lastKnown is packed into a long via BlockPos and decoded again in the load method.
    if(lastKnown!=null)tag.m_128356_("LastKnownPrey",lastKnown.m_121878_()); tag.m_128405_("VerticalAdaptation",verticalEscapeMemory);
    tag.m_128405_("RangedAdaptation",rangedThreatMemory); tag.m_128405_("LostContactAdaptation",lostContactMemory);
    tag.m_128405_("HuntLifetime",huntLifetime);
    tag.m_128405_("BlocksBroken",blocksBroken); tag.m_128379_("DebugHunt",debugHunt);
    tag.m_128405_("HuntState",huntingState());
  }

  @Override public void m_7378_(CompoundTag tag){
    super.m_7378_(tag);
    // Loading writes the synced slots directly, without setHuntingState, so the state age restarts
    // at zero and the speed attribute is not updated here.
    f_19804_.m_135381_(WALKING_LIMBS_RETRACTED,tag.m_128471_("WalkingLimbsRetracted"));
    if(tag.m_128403_("HuntOwner"))preyId=tag.m_128342_("HuntOwner"); if(tag.m_128403_("WildPrey"))wildPreyId=tag.m_128342_("WildPrey");
    if (tag.m_128403_("TacticalPrey")) selectedTargetId = tag.m_128342_("TacticalPrey");
    if (tag.m_128403_("RememberedPrey")) rememberedTargetId = tag.m_128342_("RememberedPrey");
    // Restored provocation ticks are clamped to 0 to 240, the same length the hurt handler sets.
    if (tag.m_128403_("RecentAggressor")) { aggressorId = tag.m_128342_("RecentAggressor"); provokedTicks = Mth.m_14045_(tag.m_128451_("ProvokedTicks"), 0, 240); }
    if(tag.m_128441_("LastKnownPrey"))lastKnown=BlockPos.m_122022_(tag.m_128454_("LastKnownPrey"));
    verticalEscapeMemory=Mth.m_14045_(tag.m_128451_("VerticalAdaptation"),0,10); rangedThreatMemory=Mth.m_14045_(tag.m_128451_("RangedAdaptation"),0,12);
    lostContactMemory=Mth.m_14045_(tag.m_128451_("LostContactAdaptation"),0,10); huntLifetime=Math.max(0,tag.m_128451_("HuntLifetime"));
    blocksBroken=Mth.m_14045_(tag.m_128451_("BlocksBroken"),0,15); debugHunt=tag.m_128471_("DebugHunt");
    // A hunter saved mid-burrow resumes in SNIFFING instead of being discarded 20 ticks after
    // loading.
    f_19804_.m_135381_(ANIM_STATE,Mth.m_14045_(tag.m_128451_("HuntState"),0,5)); if(huntingState()==BURROWING) f_19804_.m_135381_(ANIM_STATE,SNIFFING);
  }
}
