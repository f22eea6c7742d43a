/*
 * Server-side Forge event handlers and in-memory state for players bonded to the all_black
 * symbiote variant, which isAllBlack decides from the tracked profile. playerTick does the
 * per-tick work in a fixed order: wiping retired ability state, dominion milestones, movement
 * attributes, a periodic health top-up, the anti-god raid check, recruiting nearby masses through
 * corruption, and advancing any corruption under way. When the player stops qualifying, the
 * RUNTIME_ACTIVE flag triggers a single cleanup through clearRuntime and removeGodAttributes. The
 * damage and death handlers scale hits by configured multipliers and dominion, and award dominion
 * for qualifying kills. Grasps, consumes, corruptions and raids live in static maps keyed by the
 * player's id, while timed windows and cooldowns are stored as game-time deadlines in the player's
 * persistent data.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class AllBlackEvents {

    public static final String[] ABILITIES = new String[0];

    /**
     * Fixed modifier ids let ensureModifier and remove find exactly the modifier this class added,
     * one id per attribute, without touching modifiers from other sources.
     */
    private static final UUID MAX_HEALTH = UUID.fromString("a4f06a6d-73ff-43a0-ae87-0d01a94c3a01");
    private static final UUID ATTACK = UUID.fromString("a4f06a6d-73ff-43a0-ae87-0d01a94c3a02");
    private static final UUID ARMOR = UUID.fromString("a4f06a6d-73ff-43a0-ae87-0d01a94c3a03");
    private static final UUID KNOCKBACK = UUID.fromString("a4f06a6d-73ff-43a0-ae87-0d01a94c3a04");
    private static final UUID SPEED = UUID.fromString("a4f06a6d-73ff-43a0-ae87-0d01a94c3a05");

    /**
     * In-progress state, with one entry per player id; playerTick, clearRuntime and the cancel
     * helpers remove entries, and none of these maps is written to persistent data.
     */
    private static final Map<UUID, GraspState> GRASPS = new HashMap<>();
    private static final Map<UUID, ConsumeState> CONSUMES = new HashMap<>();
    private static final Map<UUID, CorruptionState> CORRUPTIONS = new HashMap<>();
    /**
     * While a player has an entry, playerTick runs tickAntiGodRaid every tick and skips follower
     * recruitment.
     */
    private static final Map<UUID, RaidState> ANTI_GOD_RAIDS = new HashMap<>();

    /**
     * Config is read on every call, so edits take effect at once, and each getter clamps to a
     * floor so a zero or negative setting cannot give an empty raid or a zero-length timer.
     */
    private static int raidRequired() {
        return Math.max(1, ApexConfig.i("allBlack.raidRequired"));
    }

    /**
     * Bounded to 0..raidRequired, since more required Negatives than raid members could never be
     * met; e.g. raidRequired 7 with a setting of 9 gives 7, and a setting of -1 gives 0.
     */
    private static int raidNegativesRequired() {
        return Math.max(0, Math.min(raidRequired(), ApexConfig.i("allBlack.raidNegativesRequired")));
    }

    private static int raidFormRadius() {
        return Math.max(1, ApexConfig.i("allBlack.raidFormRadius"));
    }

    /**
     * The 0.5 floor keeps the latch distance positive; tickAntiGodRaid squares this value for its
     * distance tests.
     */
    private static double raidLatchRange() {
        return Math.max(0.5D, ApexConfig.d("allBlack.raidLatchRange"));
    }

    private static int raidExecutionTicks() {
        return Math.max(1, ApexConfig.i("allBlack.raidExecutionTicks"));
    }

    /**
     * At least 1 so the progress division in tickCorruption never divides by zero.
     */
    private static int corruptionTicks() {
        return Math.max(1, ApexConfig.i("allBlack.corruptionTicks"));
    }

    /**
     * At least 1 for the same reason: tickCorruption divides consumeTick by this value.
     */
    private static int negativeConsumeTicks() {
        return Math.max(1, ApexConfig.i("allBlack.negativeConsumeTicks"));
    }

    /**
     * The *_UNTIL keys hold a game-time deadline, and each window counts as open while its
     * deadline is greater than the current game time.
     */
    private static final String RAIN_UNTIL = "symbiotesunleashed_all_black_rain_until";
    private static final String ABYSS_UNTIL = "symbiotesunleashed_all_black_abyss_until";
    private static final String AURA_UNTIL = "symbiotesunleashed_all_black_aura_until";
    /**
     * Boolean flag that tickRecall follows and that tickFollowerDominion checks to pause
     * recruitment.
     */
    private static final String RECALLING = "symbiotesunleashed_all_black_recalling";
    /**
     * Set on every qualifying tick, so after the player stops qualifying playerTick runs its
     * cleanup once and then removes the flag.
     */
    private static final String RUNTIME_ACTIVE = "symbiotesunleashed_all_black_runtime_active";

    private AllBlackEvents() {
    }

    /**
     * peek can return null when no profile is loaded; both a bonded stage and the exact id
     * all_black are required, so an unbonded all_black profile does not count.
     */
    public static boolean isAllBlack(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return p != null && p.stage.isBonded() && "all_black".equals(p.variantId);
    }

    public static void cycleAbility(ServerPlayer player) {
    }

    public static void selectAbility(ServerPlayer player, int requested) {
    }

    public static void useSelectedAbility(ServerPlayer player) {
    }

    /**
     * Runs every tick from playerTick, so grasp and consume state and the rain, abyss, aura and
     * recall keys never last past one tick for an All Black player. Persisting and syncing happen
     * only when an ability index was nonzero, which keeps ordinary ticks from sending anything.
     */
    private static void clearRetiredAbilityState(ServerPlayer player, SymbioteProfile p) {
        CompoundTag data = player.getPersistentData();
        GRASPS.remove(player.m_20148_());
        CONSUMES.remove(player.m_20148_());
        data.m_128473_(RAIN_UNTIL);
        data.m_128473_(ABYSS_UNTIL);
        data.m_128473_(AURA_UNTIL);
        data.m_128473_(RECALLING);
        data.m_128473_("SU_AllBlackAbsoluteDominionUntil");
        if (p.allBlackAbility != 0 || p.selectedAbility != 0) {
            p.allBlackAbility = 0;
            p.selectedAbility = 0;
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ModNetwork.syncToPlayer(player.m_284548_(), player);
        }
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase for a ServerPlayer is handled, so each player is processed once per
        // tick on the server.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // Cleanup is gated on the flag, so a player who never qualified costs nothing here beyond
        // one read.
        if (!isAllBlack(player)) {
            if (player.getPersistentData().m_128471_(RUNTIME_ACTIVE)) {
                clearRuntime(player);
                removeGodAttributes(player);
                player.getPersistentData().m_128473_(RUNTIME_ACTIVE);
            }
            return;
        }

        // Set before the rest of the tick so cleanup stays armed even if the player stops
        // qualifying right after this tick.
        player.getPersistentData().m_128379_(RUNTIME_ACTIVE, true);
        ServerLevel level = player.m_284548_();
        SymbioteProfile p = SymbioteTracker.get(level).getOrLoad(player);
        clearRetiredAbilityState(player, p);

        // Milestones run before the attribute and dominion checks below, so any profile change
        // they make is seen by those checks this same tick.
        BlackExpanseEvents.tickDominionMilestones(player, level, p);
        // Called every tick; ensureModifier adds each modifier only when its id is missing, so
        // repeated calls keep a single copy.
        applyGodAttributes(player);

        // The four effects are reapplied each tick with a 25-tick duration, so they lapse a little
        // over a second after absolute dominion ends, and stamina is held at its maximum for as
        // long as it lasts.
        if (BlackExpanseEvents.absoluteDominionActive(player)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 25, 2, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 2, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 25, 3, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 2, true, false, false));
            p.stamina = p.staminaMax();
        }

        // The mantle is kept up while living armor is on and not furled, with 240 passed to
        // TendrilMantle.ensureUp.
        if (p.livingArmorActive && !p.mantleFurled) {
            TendrilMantle.ensureUp(player, level, p, 240);
        }

        // Both effects are stripped every tick, so an application of either lasts at most until
        // the end of the tick.
        player.m_21195_(MobEffects.f_19614_);
        player.m_21195_(MobEffects.f_19615_);

        long now = level.m_46467_();
        // The gap depends on the dominion threshold; e.g. with a normal gap of 40 the top-up fires
        // when game time is a multiple of 40, and at 50 dominion it passes baseRegenAmount + 0.5
        // to m_5634_.
        int regenGap = p.allBlackDominion >= ApexConfig.i("allBlack.highDominionRegenThreshold") ? Math.max(1, ApexConfig.i("allBlack.highDominionRegenGap")) : Math.max(1, ApexConfig.i("allBlack.normalRegenGap"));
        if (now % regenGap == 0L && player.m_21223_() < player.m_21233_()) {
            player.m_5634_((float) ApexConfig.d("allBlack.baseRegenAmount") + p.allBlackDominion / 100.0F);
        }

        // Formation is checked every 10 ticks, but once a raid exists it advances every tick so
        // the approach and execution timers run at full rate.
        if (now % 10L == 0L || ANTI_GOD_RAIDS.containsKey(player.m_20148_())) {
            tickAntiGodRaid(player, level);
        }
        // Recruitment runs once every 20 ticks and never while a raid entry exists.
        if (now % 20L == 0L && !ANTI_GOD_RAIDS.containsKey(player.m_20148_())) {
            tickFollowerDominion(player, level, p);
        }
        // Corruption advances every tick, outside both of the gates above.
        tickCorruption(player, level, p);
        // At 100 dominion, the cap that every dominion update in this class uses, nearby lesser
        // masses are calmed every 10 ticks.
        if (p.allBlackDominion >= 100 && now % 10L == 0L) {
            pacifyLesserSymbiotes(player, level);
        }

        // Every 1600 ticks one of the six lines is picked at random and sent to the player.
        if (now % 1600L == 0L) {
            String[] lines = {"The dark remembers all things.", "They are beneath us.", "You wear power now.", "Let them witness perfection.", "We are no longer prey.", "Kneel, and be unmade."};
            ModNetwork.sendGuiMessageRaw(player, lines[player.m_217043_().m_188503_(lines.length)]);
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingHurtEvent event) {
        // Source ids are matched by substring after lowercasing: any id containing fall cancels
        // the hit outright, and ids with fire, lava or hotfloor get the fire multiplier. A null id
        // becomes the empty string and takes the other multiplier.
        if (event.getEntity() instanceof ServerPlayer player && isAllBlack(player)) {
            String id = event.getSource().m_19385_() == null ? "" : event.getSource().m_19385_().toLowerCase(Locale.ROOT);
            if (id.contains("fall")) {
                event.setCanceled(true);
                return;
            }
            if (id.contains("fire") || id.contains("lava") || id.contains("hotfloor")) {
                event.setAmount(event.getAmount() * (float) ApexConfig.d("allBlack.fireDamageMultiplier"));
            } else {
                event.setAmount(event.getAmount() * (float) ApexConfig.d("allBlack.otherDamageMultiplier"));
            }
        }

        // The bonus is added after any multiplier above, so when one All Black player hits
        // another, the victim's multiplier applies first; e.g. 50 dominion at 0.2 per point adds
        // 10.
        Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof ServerPlayer player && isAllBlack(player)) {
            SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            if (p != null) {
                event.setAmount(event.getAmount() + (float) p.allBlackDominion * (float) ApexConfig.d("allBlack.dominionDamagePerPoint"));
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // On an All Black player's death, followers in a box inflated by 256 have m_146870_
        // called, stored followers drop to zero and are persisted, and clearRuntime releases raid
        // and corruption locks.
        if (event.getEntity() instanceof ServerPlayer dead && isAllBlack(dead)) {
            ServerLevel level = dead.m_284548_();
            for (SymbioteMassEntity follower : followers(dead, level, 256.0D)) {
                follower.m_146870_();
            }
            SymbioteProfile deadProfile = SymbioteTracker.get(level).getOrLoad(dead);
            deadProfile.allBlackStoredFollowers = 0;
            SymbioteTracker.get(level).persist(dead);
            clearRuntime(dead);
        }

        Entity source = event.getSource().m_7639_();
        // The player's own death is excluded; a kill counts if the victim is an Enemy or its
        // m_21233_ is at least 30.
        if (source instanceof ServerPlayer player && isAllBlack(player) && event.getEntity() != player) {
            LivingEntity killed = event.getEntity();
            if (!(killed instanceof Enemy) && killed.m_21233_() < 30.0F) {
                return;
            }
            SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
            // Gain is ceil(m_21233_ / 18) held within 2..15: 20 gives 2, 40 gives 3, and 300 gives
            // 17, held to 15; the new total is then held within 0..100.
            int gain = Mth.m_14045_((int) Math.ceil(killed.m_21233_() / 18.0F), 2, 15);
            p.allBlackDominion = Mth.m_14045_(p.allBlackDominion + gain, 0, 100);
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ModNetwork.syncToPlayer(player.m_284548_(), player);
        }
    }

    /**
     * ensureModifier never updates an existing modifier, so a changed knockbackResistance or
     * speedBonus setting only takes effect after removeGodAttributes has run and the modifier is
     * added again.
     */
    private static void applyGodAttributes(ServerPlayer p) {
        // Maximum health, attack and armor modifiers are stripped; only stability and speed are applied.
        remove(p.m_21051_(Attributes.f_22276_), MAX_HEALTH);
        remove(p.m_21051_(Attributes.f_22281_), ATTACK);
        remove(p.m_21051_(Attributes.f_22284_), ARMOR);
        ensureModifier(p.m_21051_(Attributes.f_22278_), KNOCKBACK, "All Black stability", ApexConfig.d("allBlack.knockbackResistance"));
        ensureModifier(p.m_21051_(Attributes.f_22279_), SPEED, "All Black speed", ApexConfig.d("allBlack.speedBonus"));
    }

    /**
     * A null instance is skipped, and an existing modifier with this id is left as it is, whatever
     * its value.
     */
    private static void ensureModifier(AttributeInstance instance, UUID id, String name, double value) {
        if (instance != null && instance.m_22111_(id) == null) {
            instance.m_22118_(new AttributeModifier(id, name, value, AttributeModifier.Operation.ADDITION));
        }
    }

    /**
     * Removes all five ids, including the three that applyGodAttributes strips itself, then lowers
     * m_21223_ to m_21233_ if it is above, since removing a maximum-health modifier can leave it
     * over the new limit.
     */
    private static void removeGodAttributes(ServerPlayer p) {
        remove(p.m_21051_(Attributes.f_22276_), MAX_HEALTH);
        remove(p.m_21051_(Attributes.f_22281_), ATTACK);
        remove(p.m_21051_(Attributes.f_22284_), ARMOR);
        remove(p.m_21051_(Attributes.f_22278_), KNOCKBACK);
        remove(p.m_21051_(Attributes.f_22279_), SPEED);
        if (p.m_21223_() > p.m_21233_()) {
            p.m_21153_(p.m_21233_());
        }
    }

    /**
     * The removal call is made only when the modifier is present; null instances are ignored.
     */
    private static void remove(AttributeInstance instance, UUID id) {
        if (instance != null && instance.m_22111_(id) != null) {
            instance.m_22120_(id);
        }
    }

    /**
     * Cooldowns are stored per ability index as a deadline. A successful check records now plus
     * cooldown at once, so checking readiness also starts the cooldown; e.g. at time 1000 with
     * cooldown 60 the next success comes at 1060.
     */
    private static boolean ready(ServerPlayer p, int ability, int cooldown) {
        String key = "symbiotesunleashed_all_black_cd_" + ability;
        long now = p.m_284548_().m_46467_();
        long until = p.getPersistentData().m_128454_(key);
        if (until > now) {
            ModNetwork.sendGuiMessageRaw(p, "That power is still gathering itself.");
            return false;
        }
        p.getPersistentData().m_128356_(key, now + cooldown);
        return true;
    }

    /**
     * Five sweep tendrils fan across the front, then each hostile in line of sight inside a
     * 9-block box is struck if it is within 9 blocks, ahead of the look and visible to m_142582_.
     */
    private static void voidCleave(ServerPlayer p, SymbioteProfile profile) {
        if (!ready(p, 0, 60)) {
            return;
        }
        ServerLevel level = p.m_284548_();
        Vec3 look = p.m_20154_().m_82541_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        // A nearly vertical look has almost no horizontal part, so +Z is used instead of
        // normalizing a near-zero vector.
        if (flat.m_82556_() < 0.00001D) {
            flat = new Vec3(0.0D, 0.0D, 1.0D);
        }
        flat = flat.m_82541_();
        // The horizontal direction turned a quarter turn; with flat (0,0,1), right is (-1,0,0).
        Vec3 right = new Vec3(-flat.f_82481_, 0.0D, flat.f_82479_);
        // i from -2 to 2 sets five end points 7 blocks ahead and 2 blocks apart sideways, from -4
        // to +4, each arced by i * 0.32.
        for (int i = -2; i <= 2; i++) {
            Vec3 end = p.m_20182_().m_82520_(0.0D, 1.15D, 0.0D).m_82549_(flat.m_82490_(7.0D)).m_82549_(right.m_82490_(i * 2.0D));
            TendrilFxEntity sweep = TendrilFxEntity.spawnGrabAtPoint(level, p, end, 14, SymbioteStrain.ROYAL);
            sweep.setVisualVariantOrdinal(SymbioteVariant.ALL_BLACK.ordinal());
            sweep.setThick(true);
            sweep.setGirth(3.25F);
            sweep.setArc(0.48F, (float) (i * 0.32D));
        }
        for (LivingEntity target : level.m_6443_(LivingEntity.class, p.m_20191_().m_82400_(9.0D), e -> hostileTarget(p, e) && TendrilPathing.hasDirectLineOfSight(p, e))) {
            Vec3 to = target.m_20191_().m_82399_().m_82546_(p.m_146892_());
            // 81 is 9 squared; the dot test keeps targets whose direction from the eyes is within
            // about 74 degrees of the look, since cos 74° is about 0.28.
            if (to.m_82556_() > 81.0D || to.m_82541_().m_82526_(look) < 0.28D || !p.m_142582_(target)) {
                continue;
            }
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(level, p, target, 18, SymbioteStrain.ROYAL);
            arm.setVisualVariantOrdinal(SymbioteVariant.ALL_BLACK.ordinal());
            arm.setThick(true);
            arm.setGirth(2.45F);
            // Damage is 30 plus 0.16 per dominion point; e.g. 50 dominion gives 38.
            target.m_6469_(p.m_269291_().m_269075_(p), 30.0F + profile.allBlackDominion * 0.16F);
            target.m_5997_(look.f_82479_ * 1.2D, 0.25D, look.f_82481_ * 1.2D);
        }
    }

    /**
     * Opens an 80-tick window through RAIN_UNTIL behind a 240-tick cooldown; tickRain does the
     * striking.
     */
    private static void blackRain(ServerPlayer p, SymbioteProfile profile) {
        if (!ready(p, 1, 240)) {
            return;
        }
        p.getPersistentData().m_128356_(RAIN_UNTIL, p.m_284548_().m_46467_() + 80L);
        ModNetwork.sendGuiMessageRaw(p, "Let the void descend.");
    }

    /**
     * Strikes every 4 ticks while the window is open, so an 80-tick window gives about 20 strikes.
     */
    private static void tickRain(ServerPlayer p, ServerLevel level, SymbioteProfile profile, long now) {
        if (p.getPersistentData().m_128454_(RAIN_UNTIL) <= now || now % 4L != 0L) {
            return;
        }
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, p.m_20191_().m_82400_(12.0D), e -> hostileTarget(p, e) && TendrilPathing.hasDirectLineOfSight(p, e));
        // A random hostile in view within the 12-block box is picked; with none, a random point up
        // to 9 blocks off on each horizontal axis gets a harmless ambient tendril instead.
        LivingEntity target = candidates.isEmpty() ? null : candidates.get(p.m_217043_().m_188503_(candidates.size()));
        Vec3 strike;
        if (target != null) {
            strike = target.m_20191_().m_82399_();
        } else {
            strike = p.m_20182_().m_82520_((p.m_217043_().m_188500_() - 0.5D) * 18.0D, 0.0D, (p.m_217043_().m_188500_() - 0.5D) * 18.0D);
        }
        // Tendrils start 9 to 13 blocks above the strike point.
        Vec3 origin = strike.m_82520_(0.0D, 9.0D + p.m_217043_().m_188500_() * 4.0D, 0.0D);
        if (target != null) {
            TendrilFxEntity arm = TendrilFxEntity.spawnGrabFromBlock(level, origin, target, 18, SymbioteStrain.ROYAL, 0.2F, 0.0F);
            arm.setVisualVariantOrdinal(SymbioteVariant.ALL_BLACK.ordinal());
            arm.setThick(true);
            arm.setGirth(2.10F);
            // 12 plus 0.06 per dominion point; 100 dominion gives 18.
            target.m_6469_(p.m_269291_().m_269075_(p), 12.0F + profile.allBlackDominion * 0.06F);
        } else {
            TendrilFxEntity arm = TendrilFxEntity.spawnAmbient(level, origin, strike, 18, SymbioteStrain.ROYAL, 0.2F, 0.0F);
            arm.setVisualVariantOrdinal(SymbioteVariant.ALL_BLACK.ordinal());
            arm.setThick(true);
            arm.setGirth(2.10F);
        }
    }

    /**
     * Up to six nearest hostiles in view within 11 blocks are grabbed, and their current positions
     * become anchors that tickGrasp holds them to for 100 ticks, while the tendril visuals last
     * 110.
     */
    private static void kingsGrasp(ServerPlayer p, SymbioteProfile profile) {
        if (!ready(p, 2, 220)) {
            return;
        }
        List<UUID> ids = new ArrayList<>();
        List<Vec3> anchors = new ArrayList<>();
        List<LivingEntity> targets = p.m_284548_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(11.0D), e -> hostileTarget(p, e) && p.m_142582_(e));
        targets.sort(Comparator.comparingDouble(p::m_20280_));
        for (int i = 0; i < Math.min(6, targets.size()); i++) {
            LivingEntity t = targets.get(i);
            ids.add(t.m_20148_());
            anchors.add(t.m_20182_());
            TendrilFxEntity arm = TendrilFxEntity.spawnGrab(p.m_284548_(), p, t, 110, SymbioteStrain.ROYAL);
            arm.setVisualVariantOrdinal(SymbioteVariant.ALL_BLACK.ordinal());
            arm.setThick(true);
            arm.setGirth(2.35F);
        }
        // No state is stored when nothing was grabbed, though ready has already started the
        // cooldown.
        if (!ids.isEmpty()) {
            GRASPS.put(p.m_20148_(), new GraspState(ids, anchors, p.m_284548_().m_46467_() + 100L));
        }
    }

    /**
     * ids and anchors are index-aligned. Each tick every living target has its motion zeroed and
     * is moved back to its anchor; once until is reached the entry is dropped.
     */
    private static void tickGrasp(ServerPlayer p, ServerLevel level, long now) {
        GraspState s = GRASPS.get(p.m_20148_());
        if (s == null) {
            return;
        }
        if (now >= s.until) {
            GRASPS.remove(p.m_20148_());
            return;
        }
        for (int i = 0; i < s.ids.size(); i++) {
            Entity raw = level.m_8791_(s.ids.get(i));
            if (raw instanceof LivingEntity t && t.m_6084_()) {
                Vec3 a = s.anchors.get(i);
                t.m_20256_(Vec3.f_82478_);
                t.m_6021_(a.f_82479_, a.f_82480_, a.f_82481_);
                t.f_19864_ = true;
            }
        }
    }

    private static void voidConsumption(ServerPlayer p, SymbioteProfile profile) {
        // ready runs first and records the cooldown, so a call that then returns because a consume
        // is active or no target is found still starts the 300-tick wait.
        if (!ready(p, 3, 300) || CONSUMES.containsKey(p.m_20148_())) {
            return;
        }
        // lookTarget gives the hostile most centered in view within 12 blocks, or null.
        LivingEntity target = lookTarget(p, 12.0D);
        if (target == null) {
            ModNetwork.sendGuiMessageRaw(p, "Give me something worthy to consume.");
            return;
        }
        CONSUMES.put(p.m_20148_(), new ConsumeState(target.m_20148_(), 0));
        TendrilFxEntity arm = TendrilFxEntity.spawnGrab(p.m_284548_(), p, target, 90, SymbioteStrain.ROYAL);
        arm.setVisualVariantOrdinal(SymbioteVariant.ALL_BLACK.ordinal());
        arm.setThick(true);
        arm.setGirth(2.80F);
    }

    /**
     * Each tick the target is pulled toward a point 2 blocks ahead of the eyes and 0.5 up, moving
     * 0.22 of the remaining gap, and every 10 ticks it takes 8 damage: five hits, at ticks 10 to
     * 50, before the finisher at 55.
     */
    private static void tickConsumption(ServerPlayer p, ServerLevel level, SymbioteProfile profile) {
        ConsumeState s = CONSUMES.get(p.m_20148_());
        if (s == null) {
            return;
        }
        Entity raw = level.m_8791_(s.target);
        // A missing or dead target ends the consume with no reward.
        if (!(raw instanceof LivingEntity target) || !target.m_6084_()) {
            CONSUMES.remove(p.m_20148_());
            return;
        }
        s.ticks++;
        Vec3 hold = p.m_146892_().m_82549_(p.m_20154_().m_82541_().m_82490_(2.0D)).m_82520_(0.0D, 0.5D, 0.0D);
        Vec3 delta = hold.m_82546_(target.m_20182_());
        target.m_20256_(delta.m_82490_(0.22D));
        target.f_19864_ = true;
        if (s.ticks % 10 == 0) {
            target.m_6469_(p.m_269291_().m_269075_(p), 8.0F);
        }
        if (s.ticks < 55) {
            return;
        }
        // The finisher deals 80 or twice m_21233_, whichever is larger, so 60 gives 120; the
        // player then gets 30 through m_5634_, three 400-tick effects and 10 dominion, held to
        // 100.
        target.m_6469_(p.m_269291_().m_269075_(p), Math.max(80.0F, target.m_21233_() * 2.0F));
        p.m_5634_(30.0F);
        p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 400, 2, false, false, true));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 400, 1, false, false, true));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 400, 1, false, false, true));
        profile.allBlackDominion = Mth.m_14045_(profile.allBlackDominion + 10, 0, 100);
        SymbioteTracker.get(level).persist(p);
        ModNetwork.syncToPlayer(level, p);
        CONSUMES.remove(p.m_20148_());
    }

    /**
     * A 600-tick window behind a 1200-tick cooldown, tracked by ABYSS_UNTIL for tickAbyss.
     */
    private static void abyssalForm(ServerPlayer p, SymbioteProfile profile) {
        if (!ready(p, 4, 1200)) {
            return;
        }
        p.getPersistentData().m_128356_(ABYSS_UNTIL, p.m_284548_().m_46467_() + 600L);
        ModNetwork.sendGuiMessageRaw(p, "The abyss will wear our shape.");
    }

    /**
     * The effects are reapplied every tick with 25-tick durations, so they end shortly after the
     * window closes.
     */
    private static void tickAbyss(ServerPlayer p, ServerLevel level, long now) {
        if (p.getPersistentData().m_128454_(ABYSS_UNTIL) <= now) {
            return;
        }
        p.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 2, true, false, false));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 25, 3, true, false, false));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 25, 2, true, false, false));
        p.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 25, 1, true, false, false));
        if (now % 20L == 0L) {
            for (int i = 0; i < 4; i++) {
                // Four arms a quarter turn apart rotate by 0.025 radians per game tick, so the
                // ring advances 0.5 radians between spawns 20 ticks apart; height swings 1.1 ± 1.2
                // at twice the angle.
                double angle = ((float) Math.PI * 2.0F) * (i / 4.0D) + now * 0.025D;
                Vec3 end = p.m_20182_().m_82520_(Math.cos(angle) * 5.0D, 1.1D + Math.sin(angle * 2.0D) * 1.2D, Math.sin(angle) * 5.0D);
                TendrilFxEntity arm = TendrilFxEntity.spawnGrabAtPoint(level, p, end, 16, SymbioteStrain.ROYAL);
                arm.setVisualVariantOrdinal(SymbioteVariant.ALL_BLACK.ordinal());
                arm.setThick(true);
                arm.setGirth(3.50F);
            }
        }
    }

    /**
     * Toggles: with followers in storage, all are released; with none, a recall starts that
     * tickRecall carries out. Both branches persist and sync.
     */
    private static void allBlackMass(ServerPlayer p, SymbioteProfile profile) {
        if (!ready(p, 5, 30)) {
            return;
        }
        ServerLevel level = p.m_284548_();
        if (profile.allBlackStoredFollowers > 0) {
            // The count is read and zeroed before spawning, so stored followers are released only
            // once.
            int count = profile.allBlackStoredFollowers;
            profile.allBlackStoredFollowers = 0;
            for (int i = 0; i < count; i++) {
                spawnFollowerFromBody(p, level, i, count);
            }
            ModNetwork.sendGuiMessageRaw(p, "Go. Hunt for me.");
        } else {
            p.getPersistentData().m_128379_(RECALLING, true);
            ModNetwork.sendGuiMessageRaw(p, "Return to me.");
        }
        SymbioteTracker.get(level).persist(p);
        ModNetwork.syncToPlayer(level, p);
    }

    /**
     * Followers within 96 are pulled at 0.42 toward a point 1 above the player; one closer than
     * 1.5 blocks, squared 2.25, is removed and counted into storage up to followerCap. The flag
     * clears once no followers remain in range.
     */
    private static void tickRecall(ServerPlayer p, ServerLevel level, SymbioteProfile profile) {
        if (!p.getPersistentData().m_128471_(RECALLING)) {
            return;
        }
        List<SymbioteMassEntity> followers = followers(p, level, 96.0D);
        if (followers.isEmpty()) {
            p.getPersistentData().m_128379_(RECALLING, false);
            return;
        }
        boolean changed = false;
        for (SymbioteMassEntity follower : followers) {
            Vec3 pull = p.m_20182_().m_82520_(0.0D, 1.0D, 0.0D).m_82546_(follower.m_20182_());
            // Tendril visuals are spawned only on game ticks divisible by 28.
            if (level.m_46467_() % 28L == 0L) {
                TendrilFxEntity arm = TendrilFxEntity.spawnGrab(level, follower, p, 32, SymbioteStrain.ROYAL);
                arm.setVisualVariantOrdinal(SymbioteVariant.ALL_BLACK.ordinal());
                arm.setThick(true);
                arm.setGirth(2.20F);
            }
            if (pull.m_82556_() < 2.25D) {
                follower.m_146870_();
                int before = profile.allBlackStoredFollowers;
                profile.allBlackStoredFollowers = Mth.m_14045_(before + 1, 0, followerCap(profile));
                changed = changed || profile.allBlackStoredFollowers != before;
            } else {
                follower.m_20256_(pull.m_82541_().m_82490_(0.42D));
                follower.f_19864_ = true;
            }
        }
        // Persisting and syncing happen only when the stored count actually rose.
        if (changed) {
            SymbioteTracker.get(level).persist(p);
            ModNetwork.syncToPlayer(level, p);
        }
    }

    /**
     * A new mass is made at the player, bound as a follower and added to the level; if adding
     * fails, no tendril or push follows.
     */
    private static void spawnFollowerFromBody(ServerPlayer p, ServerLevel level, int index, int count) {
        SymbioteMassEntity follower = (SymbioteMassEntity) ((EntityType<?>) ModEntities.SYMBIOTE_MASS.get()).m_20615_(level);
        if (follower == null) {
            return;
        }
        follower.makeAllBlackFollower(p);
        follower.m_7678_(p.m_20185_(), p.m_20186_() + 0.5D, p.m_20189_(), p.m_146908_(), 0.0F);
        if (!level.m_7967_(follower)) {
            return;
        }
        // Followers are spread evenly around the player; with count 4 the angles are 0, 90, 180
        // and 270 degrees, each aimed at a point 3.5 blocks out and pushed at speed 0.35.
        double ang = (float) Math.PI * 2.0F * index / Math.max(1, count);
        Vec3 out = p.m_20182_().m_82520_(Math.cos(ang) * 3.5D, 0.2D, Math.sin(ang) * 3.5D);
        TendrilFxEntity arm = TendrilFxEntity.spawnGrab(level, follower, p, 24, SymbioteStrain.ROYAL);
        arm.setVisualVariantOrdinal(SymbioteVariant.ALL_BLACK.ordinal());
        arm.setThick(true);
        arm.setGirth(2.10F);
        follower.m_20256_(out.m_82546_(follower.m_20182_()).m_82541_().m_82490_(0.35D));
    }

    /**
     * A 240-tick window behind a 500-tick cooldown, tracked by AURA_UNTIL for tickAura.
     */
    private static void dominionAura(ServerPlayer p, SymbioteProfile profile) {
        if (!ready(p, 6, 500)) {
            return;
        }
        p.getPersistentData().m_128356_(AURA_UNTIL, p.m_284548_().m_46467_() + 240L);
        ModNetwork.sendGuiMessageRaw(p, "Know your place.");
    }

    private static void tickAura(ServerPlayer p, ServerLevel level, SymbioteProfile profile, long now) {
        if (p.getPersistentData().m_128454_(AURA_UNTIL) <= now || now % 5L != 0L) {
            return;
        }
        // Pulses every 5 ticks with a radius of 10 plus 0.05 per dominion point, 15 at 100; the
        // 30-tick effects outlast the gap between pulses.
        double radius = 10.0D + profile.allBlackDominion * 0.05D;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, p.m_20191_().m_82400_(radius), x -> hostileTarget(p, x))) {
            e.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false, false));
            e.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 30, 2, false, false, false));
            // Mobs targeting this player drop the target.
            if (e instanceof Mob mob && mob.m_5448_() == p) {
                mob.m_6710_(null);
            }
            Vec3 away = e.m_20182_().m_82546_(p.m_20182_());
            // Entities at almost the player's exact position are not pushed, so a near-zero vector
            // is never normalized.
            if (away.m_82556_() > 0.01D) {
                e.m_5997_(away.m_82541_().f_82479_ * 0.08D, 0.02D, away.m_82541_().f_82481_ * 0.08D);
            }
        }
    }

    /**
     * With no raid, eligible masses in the formation box are counted; if both totals are met, a
     * raid is built from nearby Negatives first. With a raid, every attacker is revalidated before
     * the approach or execution step.
     */
    private static void tickAntiGodRaid(ServerPlayer p, ServerLevel level) {
        RaidState raid = ANTI_GOD_RAIDS.get(p.m_20148_());
        if (raid == null) {
            List<SymbioteMassEntity> pool = level.m_6443_(SymbioteMassEntity.class, p.m_20191_().m_82400_(raidFormRadius()), AllBlackEvents::eligibleRaidMass);
            List<SymbioteMassEntity> negatives = pool.stream().filter(candidate -> candidate.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE).sorted(Comparator.comparingDouble(p::m_20280_)).toList();
            // No raid forms unless the eligible pool meets both the member count and the Negative
            // count.
            if (pool.size() < raidRequired() || negatives.size() < raidNegativesRequired()) {
                return;
            }
            // Nearest Negatives are reserved first, then the rest is filled by distance.
            ArrayList<UUID> chosen = new ArrayList<>(raidRequired());
            // negatives is sorted nearest first and holds at least raidNegativesRequired entries
            // here; e.g. with 7 required and 3 Negatives, the 3 nearest Negatives are taken, then
            // the 4 nearest other pool members fill the rest.
            for (int i = 0; i < raidNegativesRequired(); i++) {
                chosen.add(negatives.get(i).m_20148_());
            }
            pool.sort(Comparator.comparingDouble(p::m_20280_));
            for (SymbioteMassEntity m : pool) {
                if (chosen.size() >= raidRequired()) {
                    break;
                }
                if (!chosen.contains(m.m_20148_())) {
                    chosen.add(m.m_20148_());
                }
            }
            if (chosen.size() < raidRequired()) {
                return;
            }
            // Any corruption under way is cancelled before the raid is stored, so it does not
            // carry on into the raid.
            cancelCorruptionForRaid(p, level);
            raid = new RaidState(chosen);
            ANTI_GOD_RAIDS.put(p.m_20148_(), raid);
            ModNetwork.sendGuiMessageRaw(p, "The lesser strains are uniting against us.");
        }

        // One attacker that is gone, dead, turned into a follower or into All Black, or past
        // raidFormRadius cancels the whole raid.
        ArrayList<SymbioteMassEntity> participants = new ArrayList<>(raidRequired());
        int negatives = 0;
        for (UUID id : raid.attackers) {
            Entity raw = level.m_8791_(id);
            if (!(raw instanceof SymbioteMassEntity mass) || !mass.m_6084_() || mass.isAllBlackFollower() || mass.getVariant() == SymbioteVariant.ALL_BLACK || mass.m_20280_(p) > raidFormRadius() * raidFormRadius()) {
                cancelRaid(p, level, raid);
                return;
            }
            participants.add(mass);
            if (mass.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) {
                negatives++;
            }
        }
        // This also cancels the raid if raidRequired is raised after forming or if too few
        // Negatives remain that variant.
        if (participants.size() != raidRequired() || negatives < raidNegativesRequired()) {
            cancelRaid(p, level, raid);
            return;
        }

        // Approach phase: masses farther than the latch range path to the player at speed 1.45
        // while closer ones stop; the raid latches only on a tick when all are within range.
        if (!raid.latched) {
            boolean allClose = true;
            for (SymbioteMassEntity mass : participants) {
                mass.m_6710_(null);
                mass.setBondContestLocked(false);
                if (mass.m_20280_(p) > raidLatchRange() * raidLatchRange()) {
                    allClose = false;
                    mass.m_21573_().m_5624_(p, 1.45D);
                } else {
                    mass.m_21573_().m_26573_();
                }
            }
            if (!allClose) {
                return;
            }
            // Latching locks every participant and spawns tendrils lasting raidExecutionTicks +
            // 40, longer than the execution countdown.
            raid.latched = true;
            raid.executionTicks = 0;
            for (SymbioteMassEntity mass : participants) {
                mass.setBondContestLocked(true);
                mass.m_21573_().m_26573_();
                TendrilFxEntity arm = TendrilFxEntity.spawnGrab(level, mass, p, raidExecutionTicks() + 40, mass.getVariant().parentStrain());
                arm.setVisualVariantOrdinal(mass.getVisualVariant().ordinal());
                arm.setThick(true);
                arm.setGirth(mass.getVariant().mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE ? 1.45F : 1.25F);
            }
            ModNetwork.sendGuiMessageRaw(p, "Seven grips. Three Negatives. Even a god can be torn apart.");
            return;
        }

        // Execution phase: 1.5 blocks of slack past the latch range lets small drift pass; a mass
        // beyond it cancels the raid.
        for (SymbioteMassEntity mass : participants) {
            if (mass.m_20280_(p) > (raidLatchRange() + 1.5D) * (raidLatchRange() + 1.5D)) {
                cancelRaid(p, level, raid);
                return;
            }
            mass.m_6710_(null);
            mass.m_21573_().m_26573_();
            mass.setBondContestLocked(true);
        }
        // The player's motion is cut to 15% every tick while held.
        p.m_20256_(p.m_20184_().m_82490_(0.15D));
        p.f_19864_ = true;
        raid.executionTicks++;
        // With 60 configured, the finishing hit lands on the 60th latched tick.
        if (raid.executionTicks < raidExecutionTicks()) {
            return;
        }
        for (SymbioteMassEntity mass : participants) {
            mass.setBondContestLocked(false);
        }
        // The entry is removed before the damage is dealt, so a clearRuntime call during the death
        // handling finds no raid left to unwind.
        ANTI_GOD_RAIDS.remove(p.m_20148_());
        p.m_6469_(p.m_269291_().m_269425_(), Float.MAX_VALUE);
    }

    /**
     * Masses locked in a bond contest are left out, so one held by a corruption or another raid is
     * not drafted.
     */
    private static boolean eligibleRaidMass(SymbioteMassEntity m) {
        return m != null && m.m_6084_() && !m.isAllBlackFollower() && m.getVariant() != SymbioteVariant.ALL_BLACK && !m.isBondContestLocked();
    }

    /**
     * Only living attackers are unlocked, and the entry is removed in every case.
     */
    private static void cancelRaid(ServerPlayer p, ServerLevel level, RaidState raid) {
        for (UUID id : raid.attackers) {
            Entity raw = level.m_8791_(id);
            if (raw instanceof SymbioteMassEntity mass && mass.m_6084_()) {
                mass.setBondContestLocked(false);
            }
        }
        ANTI_GOD_RAIDS.remove(p.m_20148_());
    }

    /**
     * A corruption victim is released with its progress reset to 0, and its tendrils retract.
     */
    private static void cancelCorruptionForRaid(ServerPlayer p, ServerLevel level) {
        CorruptionState existing = CORRUPTIONS.remove(p.m_20148_());
        if (existing == null) {
            return;
        }
        Entity raw = level.m_8791_(existing.target);
        if (raw instanceof SymbioteMassEntity mass && mass.m_6084_()) {
            mass.setBondContestLocked(false);
            mass.setVoidCorruptionProgress(0.0F);
        }
        retractCorruptionTendrils(level, existing);
    }

    /**
     * A Nexus at level 2 lifts the cap to at least 6; e.g. a base of 4 becomes 6, while a base of
     * 8 stays 8.
     */
    private static int followerCap(SymbioteProfile profile) {
        int base = Math.max(0, ApexConfig.i("allBlack.maxFollowers"));
        return BlackExpanseEvents.hasNexus(profile, 2) ? Math.max(base, 6) : base;
    }

    /**
     * Recruitment pauses during a recall or an active corruption, and otherwise starts a
     * corruption of the nearest capturable, non-immune mass in an 11-block box while followers
     * stay under the cap.
     */
    private static void tickFollowerDominion(ServerPlayer p, ServerLevel level, SymbioteProfile profile) {
        if (p.getPersistentData().m_128471_(RECALLING) || CORRUPTIONS.containsKey(p.m_20148_())) {
            return;
        }
        List<SymbioteMassEntity> current = followers(p, level, 128.0D);
        // Stored followers count toward the cap alongside the active ones within 128.
        int total = current.size() + profile.allBlackStoredFollowers;
        if (total >= followerCap(profile)) {
            return;
        }
        List<SymbioteMassEntity> nearby = level.m_6443_(SymbioteMassEntity.class, p.m_20191_().m_82400_(11.0D), m ->
                m.m_6084_() && !m.isAllBlackFollower() && m.getVariant() != SymbioteVariant.ALL_BLACK
                && m.canBeCaptured() && !BlackExpanseEvents.isCorruptionImmuneNative(m));
        if (nearby.isEmpty()) {
            return;
        }
        nearby.sort(Comparator.comparingDouble(p::m_20280_));
        // Only the nearest candidate is taken per call, so recruitment goes one mass at a time.
        beginCorruption(p, nearby.get(0), false);
    }

    /**
     * Returns false unless the player is All Black, the mass is a living Negative that is not
     * corruption-immune, and no corruption is running; otherwise starts a corruption that ends in
     * consumption and returns true.
     */
    public static boolean beginNegativeCounter(ServerPlayer p, SymbioteMassEntity negative) {
        if (!isAllBlack(p) || negative == null || !negative.m_6084_()
                || negative.getVariant().mobPhenotype() != SymbioteVariant.MobPhenotype.NEGATIVE
                || CORRUPTIONS.containsKey(p.m_20148_())) {
            return false;
        }
        if (BlackExpanseEvents.isCorruptionImmuneNative(negative)) {
            return false;
        }
        ServerLevel level = p.m_284548_();
        // The Negative's own tendril lasts corruptionTicks + negativeConsumeTicks + 20, so it
        // spans both phases.
        TendrilFxEntity hostile = TendrilFxEntity.spawnGrab(level, negative, p, corruptionTicks() + negativeConsumeTicks() + 20, negative.getVariant().parentStrain());
        hostile.setVisualVariantOrdinal(negative.getVariant().ordinal());
        hostile.setGirth(1.05F);
        beginCorruption(p, negative, true);
        ModNetwork.sendGuiMessageRaw(p, "You would tear at a god? Then become nothing.");
        return true;
    }

    /**
     * Stops the victim, stores a fresh CorruptionState under the player's id, and spawns the
     * player's tendril plus one helper per nearby follower, recording every tendril id.
     */
    private static void beginCorruption(ServerPlayer p, SymbioteMassEntity victim, boolean consumeNegative) {
        if (victim == null || !victim.m_6084_()) {
            return;
        }
        ServerLevel level = p.m_284548_();
        victim.prepareForExternalConsumption();
        victim.setVoidCorruptionProgress(0.0F);
        victim.m_6710_(null);
        victim.m_21573_().m_26573_();
        CorruptionState state = new CorruptionState(victim.m_20148_(), 0, consumeNegative);
        CORRUPTIONS.put(p.m_20148_(), state);
        TendrilFxEntity king = TendrilFxEntity.spawnGrab(level, p, victim, corruptionTicks() + negativeConsumeTicks() + 30, SymbioteStrain.ROYAL);
        king.setVisualVariantOrdinal(SymbioteVariant.ALL_BLACK.ordinal());
        king.setThick(true);
        king.setGirth(2.60F);
        // Tendril ids are kept so retractCorruptionTendrils can pull them back when the corruption
        // ends or is cancelled.
        state.tendrils.add(king.m_20148_());
        // Each follower within 30 adds a helper tendril that lasts only the corruption phase plus
        // 25.
        for (SymbioteMassEntity follower : followers(p, level, 30.0D)) {
            TendrilFxEntity helper = TendrilFxEntity.spawnGrab(level, follower, victim, corruptionTicks() + 25, SymbioteStrain.ROYAL);
            helper.setVisualVariantOrdinal(SymbioteVariant.ALL_BLACK.ordinal());
            helper.setThick(true);
            helper.setGirth(1.80F);
            state.tendrils.add(helper.m_20148_());
        }
        ModNetwork.sendGuiMessageRaw(p, consumeNegative ? "The Negative is caught." : "Be still. The void will remake you.");
    }

    /**
     * A missing or dead victim ends the corruption and retracts its tendrils; otherwise the victim
     * is held still and locked every tick.
     */
    private static void tickCorruption(ServerPlayer p, ServerLevel level, SymbioteProfile profile) {
        CorruptionState s = CORRUPTIONS.get(p.m_20148_());
        if (s == null) {
            return;
        }
        Entity raw = level.m_8791_(s.target);
        if (!(raw instanceof SymbioteMassEntity victim) || !victim.m_6084_()) {
            CORRUPTIONS.remove(p.m_20148_());
            retractCorruptionTendrils(level, s);
            return;
        }
        // Steps are 2 per tick in the Black Expanse, else 1, and capped at corruptionTicks until
        // it is reached; e.g. with 100 ticks, 99 + 2 becomes 100, not 101, so the phase end is
        // never skipped over.
        s.ticks = Math.min(s.ticks + (BlackExpanseEvents.isBlackExpanse(level) ? 2 : 1), s.ticks < corruptionTicks() ? corruptionTicks() : Integer.MAX_VALUE);
        victim.m_6710_(null);
        victim.m_21573_().m_26573_();
        victim.setBondContestLocked(true);
        // Corruption phase: progress rises from 0 to 1, and the victim is pulled toward a spot in
        // front of the player.
        if (s.ticks <= corruptionTicks()) {
            float progress = Mth.m_14036_((float) s.ticks / corruptionTicks(), 0.0F, 1.0F);
            victim.setVoidCorruptionProgress(progress);
            Vec3 look = p.m_20154_();
            Vec3 flat = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            if (flat.m_82556_() < 0.01D) {
                flat = new Vec3(0.0D, 0.0D, 1.0D);
            }
            // The victim is held 3.2 blocks ahead on the horizontal look and 0.35 up, moving 0.12
            // of the gap per tick.
            Vec3 hold = p.m_20182_().m_82549_(flat.m_82541_().m_82490_(3.2D)).m_82520_(0.0D, 0.35D, 0.0D);
            Vec3 delta = hold.m_82546_(victim.m_20182_());
            victim.m_20256_(delta.m_82490_(0.12D));
            victim.f_19864_ = true;
            if (s.ticks < corruptionTicks()) {
                return;
            }
            victim.setVoidCorruptionProgress(1.0F);
            // Without consumption the victim becomes a follower keeping its variant and is freed;
            // with it, control falls through to the consume phase on this same tick with
            // consumeTick 0.
            if (!s.consumeAtEnd) {
                victim.makeAllBlackFollowerPreserveVariant(p);
                victim.setBondContestLocked(false);
                victim.m_20256_(Vec3.f_82478_);
                ModNetwork.sendGuiMessageRaw(p, "Rise. Serve the void.");
                CORRUPTIONS.remove(p.m_20148_());
                retractCorruptionTendrils(level, s);
                return;
            }
        }
        // Consume phase: the victim is pulled into the player until close enough or time runs out.
        int consumeTick = s.ticks - corruptionTicks();
        victim.setVariant(SymbioteVariant.ROYAL);
        victim.setVoidCorruptionProgress(1.0F);
        Vec3 pull = p.m_20182_().m_82520_(0.0D, 0.8D, 0.0D).m_82546_(victim.m_20182_());
        if (pull.m_82556_() > 0.01D) {
            // Pull speed rises from 0.22 to 0.42 as consumeTick goes from 0 to
            // negativeConsumeTicks.
            victim.m_20256_(pull.m_82541_().m_82490_(0.22D + 0.20D * Mth.m_14036_((float) consumeTick / negativeConsumeTicks(), 0.0F, 1.0F)));
        }
        victim.f_19864_ = true;
        // The consume ends when time runs out or the victim is within about 1.07 blocks, squared
        // 1.15.
        if (consumeTick < negativeConsumeTicks() && pull.m_82556_() > 1.15D) {
            return;
        }
        victim.m_146870_();
        // The reward is 10 dominion, held to 100, and 10 passed to m_5634_.
        profile.allBlackDominion = Mth.m_14045_(profile.allBlackDominion + 10, 0, 100);
        p.m_5634_(10.0F);
        SymbioteTracker.get(level).persist(p);
        ModNetwork.syncToPlayer(level, p);
        CORRUPTIONS.remove(p.m_20148_());
        retractCorruptionTendrils(level, s);
        ModNetwork.sendGuiMessageRaw(p, "Even the Negative is beneath consumption.");
    }

    /**
     * Releases raid and corruption locks on living masses, resets corruption progress, retracts
     * tendrils, and removes the timed keys; attribute modifiers are left for removeGodAttributes.
     */
    public static void clearRuntime(ServerPlayer player) {
        UUID id = player.m_20148_();
        GRASPS.remove(id);
        CONSUMES.remove(id);
        RaidState raid = ANTI_GOD_RAIDS.remove(id);
        if (raid != null) {
            for (UUID attackerId : raid.attackers) {
                Entity attacker = player.m_284548_().m_8791_(attackerId);
                if (attacker instanceof SymbioteMassEntity mass && mass.m_6084_()) {
                    mass.setBondContestLocked(false);
                }
            }
        }
        CorruptionState corruption = CORRUPTIONS.remove(id);
        if (corruption != null) {
            Entity raw = player.m_284548_().m_8791_(corruption.target);
            if (raw instanceof SymbioteMassEntity mass && mass.m_6084_()) {
                mass.setBondContestLocked(false);
                mass.setVoidCorruptionProgress(0.0F);
            }
            retractCorruptionTendrils(player.m_284548_(), corruption);
        }
        CompoundTag data = player.getPersistentData();
        data.m_128473_(RAIN_UNTIL);
        data.m_128473_(ABYSS_UNTIL);
        data.m_128473_(AURA_UNTIL);
        data.m_128473_(RECALLING);
    }

    /**
     * Within 24 blocks, masses targeting the player drop the target and masses not locked by a
     * bond contest stop navigating; followers and corruption-immune natives are excluded.
     */
    private static void pacifyLesserSymbiotes(ServerPlayer p, ServerLevel level) {
        for (SymbioteMassEntity m : level.m_6443_(SymbioteMassEntity.class, p.m_20191_().m_82400_(24.0D), x -> x.m_6084_() && !x.isAllBlackFollower() && !BlackExpanseEvents.isCorruptionImmuneNative(x))) {
            if (m.m_5448_() == p) {
                m.m_6710_(null);
            }
            if (!m.isBondContestLocked()) {
                m.m_21573_().m_26573_();
            }
        }
    }

    /**
     * Null arguments are ignored, and the id list is cleared afterwards, so a second call does
     * nothing.
     */
    private static void retractCorruptionTendrils(ServerLevel level, CorruptionState state) {
        if (level == null || state == null) {
            return;
        }
        for (UUID tendrilId : state.tendrils) {
            Entity raw = level.m_8791_(tendrilId);
            if (raw instanceof TendrilFxEntity tendril && tendril.m_6084_()) {
                tendril.beginRetract(5);
            }
        }
        state.tendrils.clear();
    }

    /**
     * Matches followers bound to this player inside a box inflated by range, not a sphere.
     */
    private static List<SymbioteMassEntity> followers(ServerPlayer p, ServerLevel level, double range) {
        return level.m_6443_(SymbioteMassEntity.class, p.m_20191_().m_82400_(range), m -> m.isAllBlackFollowerOf(p));
    }

    /**
     * Excludes the player, dead entities, every ServerPlayer and this player's own followers;
     * followers of other players still count as hostile.
     */
    private static boolean hostileTarget(ServerPlayer p, LivingEntity e) {
        return e != null && e != p && e.m_6084_() && !(e instanceof ServerPlayer)
                && (!(e instanceof SymbioteMassEntity m) || !m.isAllBlackFollowerOf(p));
    }

    /**
     * Picks the most centered hostile, not the nearest: its direction must be within about 35
     * degrees of the look (cos 35° is about 0.82). The distance check drops box corners lying
     * farther than range.
     */
    private static LivingEntity lookTarget(ServerPlayer p, double range) {
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20154_().m_82541_();
        LivingEntity best = null;
        double bestScore = -2.0D;
        for (LivingEntity e : p.m_284548_().m_6443_(LivingEntity.class, p.m_20191_().m_82400_(range), x -> hostileTarget(p, x) && p.m_142582_(x))) {
            Vec3 to = e.m_20191_().m_82399_().m_82546_(eye);
            double d = to.m_82553_();
            if (d <= 0.01D || d > range) {
                continue;
            }
            double dot = to.m_82490_(1.0D / d).m_82526_(look);
            if (dot > 0.82D && dot > bestScore) {
                bestScore = dot;
                best = e;
            }
        }
        return best;
    }

    /**
     * ids and anchors are parallel lists; until is the game time at which the grasp ends.
     */
    private record GraspState(List<UUID> ids, List<Vec3> anchors, long until) {
    }

    /**
     * ticks counts consume ticks, starting at 0.
     */
    private static final class ConsumeState {
        final UUID target;
        int ticks;

        ConsumeState(UUID target, int ticks) {
            this.target = target;
            this.ticks = ticks;
        }
    }

    /**
     * ticks counts the corruption and then the consume phase; tendrils holds the spawned tendril
     * ids for retraction.
     */
    private static final class CorruptionState {
        final UUID target;
        int ticks;
        final boolean consumeAtEnd;
        final List<UUID> tendrils = new ArrayList<>();

        CorruptionState(UUID target, int ticks, boolean consumeAtEnd) {
            this.target = target;
            this.ticks = ticks;
            this.consumeAtEnd = consumeAtEnd;
        }
    }

    /**
     * attackers is an unmodifiable copy, fixed at formation; latched marks the end of the approach
     * phase, and executionTicks counts latched ticks.
     */
    private static final class RaidState {
        final List<UUID> attackers;
        boolean latched;
        int executionTicks;

        RaidState(List<UUID> attackers) {
            this.attackers = List.copyOf(attackers);
        }
    }
}
