/*
 * Turns the unlocked skills of a bonded symbiote profile into server-side gameplay: attribute
 * modifiers, status effects, damage changes, a dash, Berserk Mode and weapon cycling. The
 * end-of-tick handler drives the timed work. Every 20 game ticks it syncs skills, reapplies stat
 * modifiers, regrows shield durability and persists the profile, and on every tick it runs the
 * sleep and berserk timers. The profile taken from SymbioteTracker is shared mutable state. Damage
 * and attack handlers stamp skillLastCombatTick, and the death save sets skillPendingSleepTicks.
 * The tick turns that into skillSleepUntil once 100 ticks pass without combat, and that sleep then
 * blocks the dash and berserk actions.
 */
package com.obdenix.symbiotesunleashed.skilltree;

import com.obdenix.symbiotesunleashed.ClimbingState;
import com.obdenix.symbiotesunleashed.PredatorWeaponSystem;
import com.obdenix.symbiotesunleashed.sound.SymbioteSounds;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteTentacleLaunch;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilLash;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class SymbioteSkillEvents {
    /**
     * Keys in the player's persistent data that hold the game times of the two most recent dashes,
     * the older one and the newer one.
     */
    private static final String JUMP_USE_OLDER = "su_jump_use_older";
    private static final String JUMP_USE_NEWER = "su_jump_use_newer";
    /**
     * Length of the sliding dash window: at most two dashes may fall within any 120 ticks unless
     * the full tree is mastered.
     */
    private static final long JUMP_WINDOW_TICKS = 120L;
    /**
     * Fixed modifier ids let each periodic pass find and replace its own modifier on an attribute
     * instead of stacking a new one.
     */
    private static final UUID DAMAGE_UUID = UUID.fromString("76f681d0-2a58-46dc-b285-9a846cba4d01");
    private static final UUID DEFENSE_UUID = UUID.fromString("fe8e140a-e128-41ac-a59a-2f48c99fa421");
    private static final UUID HEALTH_UUID = UUID.fromString("a4158871-06b4-42cf-b62f-285896738f20");
    private static final UUID SPEED_UUID = UUID.fromString("09b01db3-66c8-46d0-b7da-0e226ef29f23");
    private static final UUID ATTACK_SPEED_UUID = UUID.fromString("4d773d8b-b46e-43d4-bbca-93561ea79313");
    /**
     * Cap on shield durability. Regrowth adds 2 per 20-tick pass, so refilling from 0 takes 450
     * passes, or 9000 ticks.
     */
    private static final int SHIELD_MAX = 900;

    private SymbioteSkillEvents() {
    }

    /**
     * Registered at lowest priority and does its work only at END phase on server players, so it
     * runs once per tick for each player.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Without a bonded profile every symbiote modifier is stripped, so stats from an earlier
        // bond do not linger.
        if (p == null || !p.stage.isBonded()) {
            clearAttributes(player);
            return;
        }
        // Full hiding strips modifiers and short skill effects and skips all timers. Berserk and
        // sleep deadlines are absolute game times, so they are resolved on the first tick after
        // hiding ends.
        if (p.fullHiding) {
            clearAttributes(player);
            clearFullHidingSkillEffects(player);
            return;
        }
        long now = player.m_284548_().m_46467_();
        // Genetics are ensured before any SymbioteSkillTree.has lookup below.
        SymbioteSkillTree.ensureGenetics(p);
        SymbioteSkillAnnouncements.tick(player);
        // Periodic pass keyed to world game time. Example: durability 897 goes to 899, then is
        // capped at 900 on the following pass.
        if (now % 20L == 0L) {
            PuffishSkillBridge.sync(player, p);
            applyPersistentStats(player, p);
            if (p.symbioticShieldDurability < SHIELD_MAX)
                p.symbioticShieldDurability = Math.min(SHIELD_MAX, p.symbioticShieldDurability + 2);
            SymbioteTracker.get(player.m_284548_()).persist(player);
        }
        // A 260-tick effect refreshed every tick never runs out while the skill is held;
        // clearFullHidingSkillEffects removes it with a 300-tick limit.
        if (SymbioteSkillTree.has(p, "night_vision"))
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 260, 0, false, false, false));
        if (p.skillInvisibilityActive) {
            p.skillInvisibilityActive = false;
            player.m_21195_(MobEffects.f_19609_);
        }
        // Pending sleep starts only after more than 100 ticks without combat. Example: a level-2
        // save at tick 1000 queues 6000; if no fight follows, at tick 1101 skillSleepUntil becomes
        // 7101.
        if (p.skillPendingSleepTicks > 0L && now - p.skillLastCombatTick > 100L) {
            p.skillSleepUntil = now + p.skillPendingSleepTicks;
            p.skillPendingSleepTicks = 0L;
            // Living armor is forced off when sleep begins.
            if (p.livingArmorActive) LivingArmor.forceOff(player, player.m_284548_(), p);
            ModNetwork.sendGuiMessageRaw(player, "The symbiote is exhausted and has gone to sleep.");
        }
        // Resetting to 0 makes the recovery message fire exactly once.
        if (p.skillSleepUntil > 0L && now >= p.skillSleepUntil) {
            p.skillSleepUntil = 0L;
            ModNetwork.sendGuiMessageRaw(player, "The symbiote has recovered from its exhaustion.");
        }
        tickBerserk(player, p, now);
        // Armor level 3 keeps two effects alive with 40-tick durations, which are refreshed each
        // tick while the armor is up.
        if (p.livingArmorActive && SymbioteSkillTree.livingArmorLevel(p) >= 3) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 40, 2, false, false, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40, 0, false, false, true));
        }
        // Climb level 2 adds a 25-tick effect each tick while climbing is requested.
        if (ClimbingState.isRequested(player) && SymbioteSkillTree.climbLevel(p) >= 2)
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 25, 0, false, false, false));
    }

    @SubscribeEvent
    public static void knockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (p != null && SymbioteSkillTree.suspensionLevel(p) >= 2 && ClimbingState.isRequested(player))
            event.setCanceled(true);
    }

    /**
     * Highest priority, so the shield reduction and death save set the amount before handlers at
     * lower priorities, including outgoingDamage at HIGH, see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void incomingDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (p == null || !p.stage.isBonded() || p.fullHiding) return;
        long now = player.m_284548_().m_46467_();
        // Any hit taken counts as combat, which pushes back the start of pending sleep.
        p.skillLastCombatTick = now;

        // Shield applies only with armor on, the predator weapon out when the profile is a
        // predator, weapon slot 1 selected, the skill owned, the player state check on player
        // passing, and durability left.
        if (p.livingArmorActive
                && (!com.obdenix.symbiotesunleashed.PredatorWeaponSystem.isPredator(p) || p.predatorWeaponActive)
                && p.selectedBiologicalWeapon == 1
                && SymbioteSkillTree.has(p, "symbiotic_shield")
                && player.m_6047_()
                && p.symbioticShieldDurability > 0) {
            // The hit drops to 15% and durability falls by ceil(original × 5), at least 1.
            // Example: a 6-damage hit deals 0.9 and costs 30; a 0.1 hit costs 1.
            float original = event.getAmount();
            event.setAmount(original * 0.15F);
            p.symbioticShieldDurability = Math.max(0, p.symbioticShieldDurability
                    - Math.max(1, Mth.m_14167_(original * 5.0F)));
            if (p.symbioticShieldDurability == 0)
                ModNetwork.sendGuiMessageRaw(player, "The Symbiotic Shield has ruptured. Give it time to regrow.");
        }

        // The death check uses the amount left after the shield, compared against current health.
        float lethalAmount = event.getAmount();
        if (lethalAmount < player.m_21223_()) return;

        // No save while asleep or with sleep already queued, which limits saves to one per
        // exhaustion cycle.
        if (p.skillSleepUntil > now || p.skillPendingSleepTicks > 0L) return;
        // The level is read first, but owning not_going_to_die_2 without not_going_to_die_1 still
        // gives no save.
        int level = SymbioteSkillTree.has(p, "not_going_to_die_2") ? 2 : 1;
        if (!SymbioteSkillTree.has(p, "not_going_to_die_1")) return;
        // The lethal hit is zeroed, then health is set directly. Level 2 sets 60% of max health,
        // at least 2 (max 20 gives 12). Level 1 sets 4, or max health if that is lower.
        event.setAmount(0.0F);
        if (level >= 2) {
            player.m_21153_(Math.max(2.0F, player.m_21233_() * 0.6F));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 240, 3, false, true, true));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 240, 3, false, true, true));
            // The stronger save queues a shorter exhaustion: 6000 ticks against 12000 for level 1.
            p.skillPendingSleepTicks = 6000L;
            ModNetwork.sendGuiMessageRaw(player, "We're not going to die.");
        } else {
            player.m_21153_(Math.min(player.m_21233_(), 4.0F));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 100, 1, false, true, true));
            p.skillPendingSleepTicks = 12000L;
            ModNetwork.sendGuiMessageRaw(player, "I'm not going to die.");
        }
        p.skillLastCombatTick = now;
        SymbioteTracker.get(player.m_284548_()).persist(player);
    }

    /**
     * Runs after the HIGHEST handlers on the same event and handles hits dealt by a bonded server
     * player, with self-inflicted damage excluded.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void outgoingDamage(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || event.getEntity() == player) return;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (p == null || !p.stage.isBonded() || p.fullHiding) return;
        // Dealing damage counts as combat even when no weapon bonus follows.
        p.skillLastCombatTick = player.m_284548_().m_46467_();
        // Weapon bonuses need living armor at level 2 and, for predators, the predator weapon out.
        if (!p.livingArmorActive || SymbioteSkillTree.livingArmorLevel(p) < 2) return;
        if (com.obdenix.symbiotesunleashed.PredatorWeaponSystem.isPredator(p) && !p.predatorWeaponActive) return;

        // Most weapons raise the hit to a floor instead of adding to it. Example: with
        // basic_blades_2 a 5 hit becomes 11 and a 12 hit stays 12. Slot 1, the shield, changes
        // nothing here.
        float amount = event.getAmount();
        boolean genetic = false;
        switch (p.selectedBiologicalWeapon) {
            case 0 -> {
                if (SymbioteSkillTree.has(p, "basic_blades_1")) amount = Math.max(amount, 8.0F);
                if (SymbioteSkillTree.has(p, "basic_blades_2")) {
                    amount = Math.max(amount, 11.0F);
                    genetic = true;
                }
            }
            case 2 -> {
                if (SymbioteSkillTree.has(p, "symbiotic_claws_1")) amount = Math.max(amount, 14.0F);
                if (SymbioteSkillTree.has(p, "symbiotic_claws_2")) genetic = true;
            }
            case 3 -> {
                if (SymbioteSkillTree.has(p, "symbiote_daggers")) amount = Math.max(amount, 10.0F);
            }
            case 4 -> {
                // Spear floor is 8 + 40 × the length of the player's motion vector, clamped to
                // 8–30. Example: length 0.25 gives 18, and any length of 0.55 or more gives 30.
                if (SymbioteSkillTree.has(p, "spear_1")) {
                    double speed = player.m_20184_().m_165924_();
                    float spear = (float) Mth.m_14008_(8.0 + speed * 40.0, 8.0, 30.0);
                    amount = Math.max(amount, spear);
                }
                // The multiplier applies after the floor (18 becomes 27) and applies even without
                // spear_1.
                if (SymbioteSkillTree.has(p, "spear_2")) {
                    amount *= 1.5F;
                    genetic = true;
                }
            }
            default -> {}
        }
        event.setAmount(amount);
        // Marked weapon tiers also pass the struck entity to SymbioteSkillTree.applyBirthEffect.
        if (genetic) SymbioteSkillTree.applyBirthEffect(p, event.getEntity());
    }

    @SubscribeEvent
    public static void attackStarted(AttackEntityEvent event) {
        // Starting an attack stamps combat time even if no damage event follows.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (p != null)
            p.skillLastCombatTick = player.m_284548_().m_46467_();
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player)
            PuffishSkillBridge.invalidate(player);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player)
            PuffishSkillBridge.invalidate(player);
    }

    /**
     * False for a null profile; otherwise true until the game time reaches skillSleepUntil.
     */
    public static boolean isSkillAsleep(SymbioteProfile p, long now) {
        return p != null && p.skillSleepUntil > now;
    }

    public static void activateInvisibility(ServerPlayer player) {
        if (player == null) return;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (p != null && p.skillInvisibilityActive) {
            p.skillInvisibilityActive = false;
            player.m_21195_(MobEffects.f_19609_);
            SymbioteTracker.get(player.m_284548_()).persist(player);
        }
    }

    /**
     * Checks run in a fixed order: locked, asleep, cooldown (which fails silently), ground support
     * within 6 blocks, then the two-use window. Full tree mastery bypasses both the cooldown and
     * the window.
     */
    public static void activateTendrilDash(ServerPlayer player) {
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (p == null || !p.stage.isBonded() || p.fullHiding) return;
        int level = SymbioteSkillTree.has(p, "tendril_lash_2") ? 2
                : SymbioteSkillTree.has(p, "tendril_lash_1") ? 1 : 0;
        long now = player.m_284548_().m_46467_();
        if (level == 0) {
            ModNetwork.sendGuiMessageRaw(player, "Tendril Lash is locked in the Symbiote Codex.");
            return;
        }
        if (isSkillAsleep(p, now)) {
            ModNetwork.sendGuiMessageRaw(player, "The symbiote is asleep.");
            return;
        }
        boolean fullTreeMastery = SymbioteSkillTree.hasCompletedAvailableTree(player, p);
        if (!fullTreeMastery && now < p.skillDashCooldownUntil) return;
        if (!SymbioteTentacleLaunch.hasSupportWithinBelow(player, 6.0D)) {
            ModNetwork.sendGuiMessageRaw(player, "Symbiote Jump requires a solid surface within 6 blocks below you.");
            return;
        }

        // The last two jump times are kept; a third jump must wait until the older one leaves the window.
        CompoundTag jumpData = player.getPersistentData();
        long olderUse = jumpData.m_128454_(JUMP_USE_OLDER);
        // A stored time of 0 counts as never used. Example: older use at 1000 and now 1050 leaves
        // 70 ticks, shown as (70 + 19) / 20 = 4s, rounded up.
        if (!fullTreeMastery && olderUse > 0L && now - olderUse < JUMP_WINDOW_TICKS) {
            long remaining = JUMP_WINDOW_TICKS - (now - olderUse);
            ModNetwork.sendGuiMessageRaw(player, "Your symbiote needs "
                    + Math.max(1L, (remaining + 19L) / 20L) + "s before another jump.");
            return;
        }

        Vec3 look = player.m_20154_();
        // Vertical aim is clamped to −0.15..0.30 before normalizing. Example: look (0.6, 0.8, 0)
        // becomes (0.6, 0.3, 0), then about (0.894, 0.447, 0).
        Vec3 direction = new Vec3(look.f_82479_, Math.max(-0.15D, Math.min(0.30D, look.f_82480_)), look.f_82481_)
                .m_82541_();
        spawnDashPushOffTentacles(player, p, direction);
        player.m_284548_().m_5594_(null, player.m_20183_(), SymbioteSounds.SYMBIOTE_JUMP.get(),
                SoundSource.NEUTRAL, 1.15F, 1.0F);
        // Velocity is replaced, not added: level 2 launches at 1.72 plus 0.12 upward, and level 1
        // at 1.05 plus 0.06.
        double impulse = level >= 2 ? 1.72D : 1.05D;
        player.m_20256_(direction.m_82490_(impulse).m_82520_(0.0D, level >= 2 ? 0.12D : 0.06D, 0.0D));
        player.f_19864_ = true;
        if (fullTreeMastery) {
            p.skillDashCooldownUntil = 0L;
            jumpData.m_128473_(JUMP_USE_OLDER);
            jumpData.m_128473_(JUMP_USE_NEWER);
        } else {
            // Per-level cooldown of 14 or 36 ticks, separate from the window check.
            p.skillDashCooldownUntil = now + (level >= 2 ? 14L : 36L);
            // Shifts the history: the newer time becomes the older one and now becomes the newer
            // one. Example: after dashes at 100 and 130, a dash at 221 is allowed (121 ≥ 120) and
            // stores 130 and 221.
            long newerUse = jumpData.m_128454_(JUMP_USE_NEWER);
            jumpData.m_128356_(JUMP_USE_OLDER, newerUse);
            jumpData.m_128356_(JUMP_USE_NEWER, now);
        }
        SymbioteTracker.get(player.m_284548_()).persist(player);
    }

    /**
     * Plants visual push-off arms behind the player, 0.85 back and 0.62 to each side. If neither
     * side finds ground, it tries 0.4 back, then directly below. Returns whether any arm was
     * planted, which activateTendrilDash ignores.
     */
    private static boolean spawnDashPushOffTentacles(ServerPlayer player, SymbioteProfile profile, Vec3 launchDirection) {
        if (player == null || profile == null) return false;
        ServerLevel level = player.m_284548_();
        Vec3 flat = new Vec3(launchDirection.f_82479_, 0.0D, launchDirection.f_82481_);
        // A purely vertical launch has no horizontal part, so +Z is used to keep the side vector
        // defined.
        if (flat.m_82556_() < 0.00001D) flat = new Vec3(0.0D, 0.0D, 1.0D);
        else flat = flat.m_82541_();
        Vec3 back = flat.m_82490_(-1.0D);
        // Horizontal perpendicular to flat, with sign flipped per side.
        Vec3 side = new Vec3(-flat.f_82481_, 0.0D, flat.f_82479_);
        Vec3 leftGuess = player.m_20182_().m_82549_(back.m_82490_(0.85D)).m_82549_(side.m_82490_(0.62D));
        Vec3 rightGuess = player.m_20182_().m_82549_(back.m_82490_(0.85D)).m_82549_(side.m_82490_(-0.62D));
        Vec3 left = findDashGroundAnchor(level, leftGuess, player.m_20186_());
        Vec3 right = findDashGroundAnchor(level, rightGuess, player.m_20186_());
        int planted = 0;
        if (left != null) {
            spawnDashAnchor(player, profile, left);
            planted++;
        }
        // Right is skipped when its squared distance to left is 0.12 or less (about 0.35 blocks),
        // so the two arms do not overlap.
        if (right != null && (left == null || right.m_82557_(left) > 0.12D)) {
            spawnDashAnchor(player, profile, right);
            planted++;
        }
        if (planted == 0) {
            Vec3 center = findDashGroundAnchor(level, player.m_20182_().m_82549_(back.m_82490_(0.4D)), player.m_20186_());
            if (center == null) center = findDashGroundAnchor(level, player.m_20182_(), player.m_20186_());
            if (center != null) {
                spawnDashAnchor(player, profile, center);
                planted++;
            }
        }
        return planted > 0;
    }

    /**
     * Scans seven blocks down from floor(playerY + 0.35), skipping blocks that fail the state
     * checks, including the test on the upward face. Example: playerY 64.0 scans y 64 down to 58.
     * The result keeps the guess x and z and sits 1.03 above the block's y.
     */
    private static Vec3 findDashGroundAnchor(ServerLevel level, Vec3 guess, double playerY) {
        int x = Mth.m_14107_(guess.f_82479_);
        int z = Mth.m_14107_(guess.f_82481_);
        int startY = Mth.m_14107_(playerY + 0.35D);
        for (int dy = 0; dy <= 6; dy++) {
            BlockPos pos = new BlockPos(x, startY - dy, z);
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_() || state.m_60812_(level, pos).m_83281_()) continue;
            if (!state.m_60783_(level, pos, Direction.UP)) continue;
            return new Vec3(guess.f_82479_, pos.m_123342_() + 1.03D, guess.f_82481_);
        }
        return null;
    }

    private static void spawnDashAnchor(ServerPlayer player, SymbioteProfile profile, Vec3 anchor) {
        // Spawns one arm for the dash with fixed visual arguments and the profile's strain.
        TendrilFxEntity arm = TendrilFxEntity.spawnArm(player.m_284548_(), player, anchor, 10,
                profile.strain, 4, 1, 0.78F, ItemStack.f_41583_);
        arm.setUseBackOrigin(true);
    }

    /**
     * Level 1 runs 600 ticks with a 4800-tick cooldown and seizes the body; level 2 runs 1200 with
     * a 2400-tick cooldown and keeps control. The cooldown counts from activation, so level 1 has
     * 4200 ticks left when the run ends.
     */
    public static void activateBerserk(ServerPlayer player) {
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (p == null || !p.stage.isBonded() || p.fullHiding) return;
        int level = SymbioteSkillTree.berserkLevel(p);
        long now = player.m_284548_().m_46467_();
        if (level <= 0) {
            ModNetwork.sendGuiMessageRaw(player, "Berserk Mode is locked in the Symbiote Codex.");
            return;
        }
        if (isSkillAsleep(p, now)) {
            ModNetwork.sendGuiMessageRaw(player, "The symbiote is asleep.");
            return;
        }
        if (now < p.berserkCooldownUntil) {
            ModNetwork.sendGuiMessageRaw(player, "Berserk Mode is still recovering: "
                    + ((p.berserkCooldownUntil - now + 19L) / 20L) + "s");
            return;
        }
        p.berserkUntil = now + (level >= 2 ? 1200L : 600L);
        p.berserkCooldownUntil = now + (level >= 2 ? 2400L : 4800L);
        p.bodySeized = level < 2;
        SymbioteTracker.get(player.m_284548_()).persist(player);
        // Syncs the player after the change so their client receives the new seized-body state.
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        ModNetwork.sendGuiMessageRaw(player, level >= 2
                ? "Berserk Mode: control retained."
                : "Berserk Mode: the symbiote has taken control.");
    }

    /**
     * Predators rotate through three predator modes. Others need armor level 2 and step through
     * slots 0–4 from the next one; i = 5 wraps back to the current slot. Example: selected 4 with
     * slots 0 and 2 unlocked picks 0. If nothing is unlocked, nothing changes and no message is
     * sent.
     */
    public static void cycleBiologicalWeapon(ServerPlayer player) {
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (p == null || !p.stage.isBonded() || p.fullHiding) return;
        if (com.obdenix.symbiotesunleashed.PredatorWeaponSystem.isPredator(p)) {
            com.obdenix.symbiotesunleashed.PredatorWeaponSystem.select(player, (p.predatorWeaponMode + 1) % 3);
            return;
        }
        if (SymbioteSkillTree.livingArmorLevel(p) < 2) return;
        for (int i = 1; i <= 5; i++) {
            int candidate = (p.selectedBiologicalWeapon + i) % 5;
            if (weaponUnlocked(p, candidate)) {
                p.selectedBiologicalWeapon = candidate;
                SymbioteTracker.get(player.m_284548_()).persist(player);
                ModNetwork.sendGuiMessageRaw(player, "Biological Weapon: " + weaponName(candidate));
                return;
            }
        }
    }

    /**
     * Maps each slot to the skill that unlocks it; any other value is never unlocked.
     */
    private static boolean weaponUnlocked(SymbioteProfile p, int weapon) {
        return switch (weapon) {
            case 0 -> SymbioteSkillTree.has(p, "basic_blades_1");
            case 1 -> SymbioteSkillTree.has(p, "symbiotic_shield");
            case 2 -> SymbioteSkillTree.has(p, "symbiotic_claws_1");
            case 3 -> SymbioteSkillTree.has(p, "symbiote_daggers");
            case 4 -> SymbioteSkillTree.has(p, "spear_1");
            default -> false;
        };
    }

    /**
     * Slot 0 and any unknown value are both named Basic Blades.
     */
    private static String weaponName(int weapon) {
        return switch (weapon) {
            case 1 -> "Symbiotic Shield";
            case 2 -> "Symbiotic Claws";
            case 3 -> "Symbiote Daggers";
            case 4 -> "The Spear";
            default -> "Basic Blades";
        };
    }

    /**
     * When a berserk run ends, the seized-body flag is released and synced once; with no run
     * active the flag is left to the other systems that seize the body, and the method returns
     * before any effects.
     */
    private static void tickBerserk(ServerPlayer player, SymbioteProfile p, long now) {
        if (p.berserkUntil <= now) {
            if (p.berserkUntil > 0L) {
                p.berserkUntil = 0L;
                // The seized flag is released only when the profile still has a berserk level.
                if (p.bodySeized && SymbioteSkillTree.berserkLevel(p) > 0) {
                    p.bodySeized = false;
                    ModNetwork.syncToPlayer(player.m_284548_(), player);
                }
            }
            return;
        }
        // Three effects with 30-tick durations are refreshed every tick for the whole run; level 2
        // gets a stronger second effect.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 30, 1, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 30,
                SymbioteSkillTree.berserkLevel(p) >= 2 ? 2 : 1, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 30, 1, false, false, true));
        // Level 2 keeps control, so it stops after the effects.
        if (SymbioteSkillTree.berserkLevel(p) >= 2) return;
        // Seized body: steer toward and attack the nearest hostile.
        LivingEntity target = nearestEnemy(player, 18.0D);
        // With no hostile within range, the seized body only receives effects this tick.
        if (target == null) return;
        Vec3 delta = target.m_20182_().m_82546_(player.m_20182_());
        Vec3 horizontal = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_);
        if (horizontal.m_82556_() > 0.01D) {
            Vec3 dir = horizontal.m_82541_();
            // Yaw uses Minecraft's convention where 0 faces +Z. Example: direction (1, 0, 0) gives
            // atan2(−1, 0) = −90°.
            player.m_146922_((float) Math.toDegrees(Math.atan2(-dir.f_82479_, dir.f_82481_)));
            // Adds 0.13 per tick toward the target on top of current motion.
            player.m_20256_(player.m_20184_().m_82549_(dir.m_82490_(0.13D)));
            player.f_19864_ = true;
        }
        // Squared distance 9 means within 3 blocks, with a melee swing every 10 ticks; the lash
        // fires every 14 ticks at any distance.
        if (player.m_20280_(target) <= 9.0D && now % 10L == 0L) player.m_5706_(target);
        if (now % 14L == 0L) TendrilLash.activate(player);
    }

    private static LivingEntity nearestEnemy(ServerPlayer player, double range) {
        // The box is the player's bounds grown by range on each side, so corner targets can be
        // farther than range. It keeps living Enemy instances that are not allied with the player
        // and returns the one with the smallest squared distance.
        AABB box = player.m_20191_().m_82400_(range);
        List<LivingEntity> list = player.m_284548_().m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_() && e instanceof Enemy && !e.m_7307_(player));
        return list.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    private static void applyPersistentStats(ServerPlayer player, SymbioteProfile p) {
        // Only the highest owned tier counts: 4, 8.5 or 13 added damage.
        int damageLevel = SymbioteSkillTree.has(p, "damage_3") ? 3
                : SymbioteSkillTree.has(p, "damage_2") ? 2
                : SymbioteSkillTree.has(p, "damage_1") ? 1 : 0;
        double damage = damageLevel == 1 ? 4.0D : damageLevel == 2 ? 8.5D : damageLevel == 3 ? 13.0D : 0.0D;
        ensure(player.m_21051_(Attributes.f_22281_), DAMAGE_UUID, "Symbiote genetic damage", damage,
                AttributeModifier.Operation.ADDITION);
        ensure(player.m_21051_(Attributes.f_22284_), DEFENSE_UUID, "Symbiotic Skin",
                SymbioteSkillTree.has(p, "defense_1") ? 6.0D : 0.0D, AttributeModifier.Operation.ADDITION);
        ensure(player.m_21051_(Attributes.f_22276_), HEALTH_UUID, "Symbiotic Skin vitality",
                SymbioteSkillTree.has(p, "defense_2") ? 10.0D : 0.0D, AttributeModifier.Operation.ADDITION);
        // MULTIPLY_TOTAL with 0.30 scales the final speed by 1.3, and claws add ×1.65 attack speed
        // only while armor, slot 2, claws_2 and the predator condition all hold.
        ensure(player.m_21051_(Attributes.f_22279_), SPEED_UUID, "Symbiote genetic sprint",
                SymbioteSkillTree.has(p, "speed_2") ? 0.30D : 0.0D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        boolean predatorWeaponReady = !com.obdenix.symbiotesunleashed.PredatorWeaponSystem.isPredator(p) || p.predatorWeaponActive;
        boolean claws2 = p.livingArmorActive && predatorWeaponReady
                && p.selectedBiologicalWeapon == 2 && SymbioteSkillTree.has(p, "symbiotic_claws_2");
        ensure(player.m_21051_(Attributes.f_22283_), ATTACK_SPEED_UUID,
                "Symbiotic Claws attack speed", claws2 ? 0.65D : 0.0D,
                AttributeModifier.Operation.MULTIPLY_TOTAL);
        // A 40-tick effect refreshed every 20 ticks leaves no gap.
        if (SymbioteSkillTree.has(p, "speed_1"))
            player.m_7292_(new MobEffectInstance(MobEffects.f_19603_, 40, 1, false, false, false));
    }

    /**
     * Removes only effects short enough to have come from this class's refreshes (260-tick night
     * vision fits under 300), so longer effects from other sources survive.
     */
    private static void clearFullHidingSkillEffects(ServerPlayer player) {
        removeShortEffect(player, MobEffects.f_19611_, 300);
        removeShortEffect(player, MobEffects.f_19606_, 80);
        removeShortEffect(player, MobEffects.f_19605_, 80);
        removeShortEffect(player, MobEffects.f_19596_, 80);
        removeShortEffect(player, MobEffects.f_19603_, 80);
        removeShortEffect(player, MobEffects.f_19600_, 80);
    }

    private static void removeShortEffect(ServerPlayer player, MobEffect effect, int maxDuration) {
        MobEffectInstance instance = player.m_21124_(effect);
        // Removal also needs the remaining duration to be at most maxDuration and the two flag
        // checks on the instance to pass.
        if (instance != null
                && instance.m_19557_() <= maxDuration
                && (!instance.m_19572_() || instance.m_19571_())) {
            player.m_21195_(effect);
        }
    }

    /**
     * Removes each of the five symbiote modifiers by id; attributes the player lacks are skipped.
     */
    private static void clearAttributes(ServerPlayer player) {
        remove(player.m_21051_(Attributes.f_22281_), DAMAGE_UUID);
        remove(player.m_21051_(Attributes.f_22284_), DEFENSE_UUID);
        remove(player.m_21051_(Attributes.f_22276_), HEALTH_UUID);
        remove(player.m_21051_(Attributes.f_22279_), SPEED_UUID);
        remove(player.m_21051_(Attributes.f_22283_), ATTACK_SPEED_UUID);
    }

    /**
     * Leaves a matching modifier in place, and removes or replaces one whose amount differs by
     * more than 1e-7 or whose operation differs. Example: moving from damage tier 1 to 2 swaps 4.0
     * for 8.5. An amount of exactly 0 only removes.
     */
    private static void ensure(AttributeInstance attr, UUID id, String name, double amount,
                               AttributeModifier.Operation op) {
        if (attr == null) return;
        AttributeModifier old = attr.m_22111_(id);
        if (amount == 0.0D) {
            if (old != null) attr.m_22130_(old);
            return;
        }
        if (old != null && (Math.abs(old.m_22218_() - amount) > 0.0000001D || old.m_22217_() != op)) {
            attr.m_22130_(old);
            old = null;
        }
        if (old == null) attr.m_22118_(new AttributeModifier(id, name, amount, op));
    }

    private static void remove(AttributeInstance attr, UUID id) {
        if (attr == null) return;
        AttributeModifier old = attr.m_22111_(id);
        if (old != null) attr.m_22130_(old);
    }
}
