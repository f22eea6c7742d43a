/*
 * Runs a per-player control-arms stance on the server, driven by the end-of-tick player event.
 * test forces a short preview window and a preview attack. playerTick keeps a State only while the
 * host is eligible and is body-seized, testing or mid-attack. Each tick it advances any running
 * attack, rescans for a Monster target every 12 ticks, resyncs the stance to the client and starts
 * a new attack once the cooldown allows. State is dropped when the player becomes ineligible, logs
 * out, or nothing keeps it alive.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Control-arms stance: test previews and seized-body melee against nearby monsters. */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed")
public final class ControlArmsEvents {
    /**
     * Ticks from start until an attack ends; this value is also sent to the client with the start
     * message.
     */
    private static final int ATTACK_DURATION = 32;
    /**
     * Ticks after start at which the single hit lands, e.g. an attack started at 1000 hits on the
     * first tick at or after 1012.
     */
    private static final int HIT_AT = 12;
    /**
     * Base gap between automatic attacks, counted from attack start; a random 0 to 100 is added,
     * giving 160 to 260 ticks.
     */
    private static final long MIN_COOLDOWN = 160L;
    private static final Map<UUID, State> ACTIVE = new HashMap<>();

    private ControlArmsEvents() {
    }

    /**
     * Per-player timers, all in level game time; attackStart and targetId are -1 when no attack is
     * running.
     */
    private static final class State {
        boolean stance;
        long nextAction;
        long lastScan;
        boolean hasThreat;
        long lastStanceSync;
        long testUntil;
        long attackStart = -1L;
        boolean hit;
        int targetId = -1;
    }

    /**
     * Returns false and does nothing for an ineligible player; otherwise forces 80 ticks of
     * stance, delays automatic attacks by at least 80 ticks and starts an attack toward whatever
     * TendrilYank.findTarget returns, possibly none.
     */
    public static boolean test(ServerPlayer player) {
        if (!eligible(player))
            return false;
        State state = ACTIVE.computeIfAbsent(player.m_20148_(), id -> new State());
        long now = player.m_284548_().m_46467_();
        state.testUntil = now + 80L;
        state.nextAction = Math.max(state.nextAction, now + 80L);
        // Sends stance mode 1 at once instead of waiting for the next tick's sync.
        if (!state.stance) {
            state.stance = true;
            ModNetwork.sendControlArms(player, 1, -1, 0);
        }
        LivingEntity target = TendrilYank.findTarget(player, player.m_284548_(), 10D);
        // A preview start sets hit to true, so playerTick never applies damage for it.
        start(player, state, now, target, true);
        return true;
    }

    /**
     * A missing profile counts as ineligible, as does one that is unbonded, has living armor off,
     * is fully hiding or is dormant at the current game time.
     */
    private static boolean eligible(ServerPlayer player) {
        if (player == null || player.m_5833_() || !player.m_6084_())
            return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded() && profile.livingArmorActive
                && !profile.fullHiding && !profile.isDormant(player.m_284548_().m_46467_());
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        UUID id = player.m_20148_();
        State state = ACTIVE.get(id);
        long now = player.m_284548_().m_46467_();
        // An ineligible player loses any state immediately, and clear sends stance off.
        if (!eligible(player)) {
            if (state != null)
                clear(player);
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(id);
        boolean seized = profile != null && profile.bodySeized;
        // A state is created here only for seized players; test creates one for the rest.
        if (!seized && state == null)
            return;
        if (state == null)
            state = ACTIVE.computeIfAbsent(id, k -> new State());
        if (state.attackStart >= 0L) {
            // hit is set before the target is checked, so a missing or invalid target still uses
            // up the attack's one hit.
            if (!state.hit && now - state.attackStart >= HIT_AT) {
                state.hit = true;
                Entity e = player.m_284548_().m_6815_(state.targetId);
                // Damage needs the player still seized and a living Monster within 10 blocks
                // (squared 100) that TendrilPathing.canReach allows.
                if (seized && e instanceof LivingEntity target && target.m_6084_()
                        && target instanceof net.minecraft.world.entity.monster.Monster
                        && player.m_20280_(target) <= 100D
                        && TendrilPathing.canReach(player, target)) {
                    target.m_6469_(player.m_269291_().m_269075_(player), 4.0F);
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 12, 0, false, false));
                }
            }
            // After 32 ticks the attack slot frees, which lets a new attack start and lets the
            // state be removed.
            if (now - state.attackStart >= ATTACK_DURATION) {
                state.attackStart = -1L;
                state.targetId = -1;
            }
        }
        boolean test = now < state.testUntil;
        LivingEntity target = null;
        // Scans run every 12 ticks, so target is null on other ticks and automatic attacks can
        // begin only on a scan tick.
        if (seized && now - state.lastScan >= 12L) {
            state.lastScan = now;
            target = findTarget(player);
            state.hasThreat = target != null;
        }
        if (!seized)
            state.hasThreat = false;
        boolean wantStance = test || state.attackStart >= 0L || (seized && state.hasThreat);
        // Sends on any change, and repeats every 200 ticks while the stance is wanted.
        if (wantStance != state.stance
                || (wantStance && now - state.lastStanceSync >= 200L)) {
            state.stance = wantStance;
            state.lastStanceSync = now;
            ModNetwork.sendControlArms(player, wantStance ? 1 : 0, -1, 0);
        }
        // The cooldown counts from this start, so it includes the 32-tick attack.
        if (seized && target != null && state.attackStart < 0L && now >= state.nextAction) {
            start(player, state, now, target, false);
            state.nextAction = now + MIN_COOLDOWN + player.m_217043_().m_188503_(101);
        }
        // A state with no seizure, no test window and no running attack is discarded.
        if (!seized && !test && state.attackStart < 0L) {
            if (state.stance)
                ModNetwork.sendControlArms(player, 0, -1, 0);
            ACTIVE.remove(id);
        }
    }

    private static void start(ServerPlayer player, State state, long now, LivingEntity target,
            boolean preview) {
        state.attackStart = now;
        state.hit = preview;
        state.targetId = target == null ? -1 : target.m_19879_();
        ModNetwork.sendControlArms(player, 2, state.targetId, ATTACK_DURATION);
    }

    /**
     * Only Monster results count as threats; anything else reads as no threat.
     */
    private static LivingEntity findTarget(ServerPlayer player) {
        LivingEntity lookedAt = TendrilYank.findTarget(player, player.m_284548_(), 10D);
        return lookedAt instanceof net.minecraft.world.entity.monster.Monster ? lookedAt : null;
    }

    private static void clear(ServerPlayer player) {
        State prior = ACTIVE.remove(player.m_20148_());
        if (prior != null)
            ModNetwork.sendControlArms(player, 0, -1, 0);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ACTIVE.remove(player.m_20148_());
        }
    }
}
