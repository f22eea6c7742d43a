/*
 * Defines the mod's one Forge SimpleChannel, registers every packet type on it, and wraps each
 * send in a static helper so callers never use the channel directly. Client-side helpers mostly
 * put a fixed integer into a CoreActionPacket and call sendToServer. Server-side helpers target
 * one ServerPlayer, or that player plus every client tracking it, through PacketDistributor.
 * Per-player state lives in UUID-keyed static maps: a throttle gate for GUI text, alternation
 * flags for guardian animations, and the last state packet with its tick so syncToPlayer can skip
 * repeats. register() must run before any send, and clearPlayerRuntime() is where most of those
 * maps lose a player's entries.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.VirelleState;
import com.obdenix.symbiotesunleashed.compat.NanoScannerData;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.network.XaeroCompatibilitySyncPacket;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * All state is static and held in plain HashMap instances, so every caller in the process shares
 * the same maps.
 */
public final class ModNetwork {
    private static final String PROTOCOL = "28";
    /**
     * Both version predicates accept the other side only when its version string equals PROTOCOL
     * exactly, so client and server must carry the same value. Changing it, or the order of
     * registrations in register(), stops the two sides from matching.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("symbiotesunleashed", "core"),
        () -> PROTOCOL,
        PROTOCOL::equals,
        PROTOCOL::equals
    );

    /**
     * Discriminator counter for register(). Each messageBuilder call takes the current value and
     * then increments it, so SymbioteStatePacket gets 0 and ClimbingMiningSyncPacket gets 17. It
     * is never reset, so the ids depend on register() running once per side, in this order.
     */
    private static int id;
    // Per-player runtime state.
    // MESSAGE_GATES — anti-spam for GUI text sent to the client.
    // GUARDIAN_BITE_ALT / GUARDIAN_ATTACK_ALT — track which variant of
    // the bite / attack animation the next swing should play so the two
    // variants alternate.
    // LAST_STATE / LAST_STATE_TICK — the last SymbioteStatePacket sent per
    // player and its tick, so syncToPlayer() can skip sending identical
    // state within STATE_HEARTBEAT_TICKS.
    private static final Map<UUID, MessageGate> MESSAGE_GATES = new HashMap<>();
    private static final Map<UUID, Boolean> GUARDIAN_BITE_ALT = new HashMap<>();
    private static final Map<UUID, Boolean> GUARDIAN_ATTACK_ALT = new HashMap<>();
    private static final Map<UUID, SymbioteStatePacket> LAST_STATE = new HashMap<>();
    private static final Map<UUID, Long> LAST_STATE_TICK = new HashMap<>();
    // State-resync heartbeat — even unchanged state is re-sent once
    // every 100 ticks (~5s).
    private static final long STATE_HEARTBEAT_TICKS = 100L;

    private ModNetwork() {}

    /** Drops all per-player runtime caches for the given player. */
    public static void clearPlayerRuntime(UUID id) {
        // Null ids are ignored. Removing an absent key does nothing, so repeat calls are fine.
        // Only MESSAGE_GATES is also pruned inside allowMessage; the other four maps keep an entry
        // for each player until this runs.
        if (id == null) return;
        MESSAGE_GATES.remove(id);
        GUARDIAN_BITE_ALT.remove(id);
        GUARDIAN_ATTACK_ALT.remove(id);
        LAST_STATE.remove(id);
        LAST_STATE_TICK.remove(id);
    }

    /**
     * Each block ties a packet class to the next discriminator, a direction, and its encode,
     * decode and handle methods. consumerMainThread runs the handler on the receiving side's main
     * thread. PLAY_TO_CLIENT types are sent by the server helpers below and PLAY_TO_SERVER types
     * by the sendToServer helpers. Appending new types at the end keeps the existing ids
     * unchanged.
     */
    public static void register() {
        CHANNEL.messageBuilder(SymbioteStatePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(SymbioteStatePacket::encode)
            .decoder(SymbioteStatePacket::decode)
            .consumerMainThread(SymbioteStatePacket::handle)
            .add();

        CHANNEL.messageBuilder(CoreActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(CoreActionPacket::encode)
            .decoder(CoreActionPacket::decode)
            .consumerMainThread(CoreActionPacket::handle)
            .add();

        CHANNEL.messageBuilder(SymbioteMessagePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(SymbioteMessagePacket::encode)
            .decoder(SymbioteMessagePacket::decode)
            .consumerMainThread(SymbioteMessagePacket::handle)
            .add();

        CHANNEL.messageBuilder(LostSymbiotePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(LostSymbiotePacket::encode)
            .decoder(LostSymbiotePacket::decode)
            .consumerMainThread(LostSymbiotePacket::handle)
            .add();

        CHANNEL.messageBuilder(VharaxisHuntPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(VharaxisHuntPacket::encode)
            .decoder(VharaxisHuntPacket::decode)
            .consumerMainThread(VharaxisHuntPacket::handle)
            .add();

        CHANNEL.messageBuilder(GuardianAnimationPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(GuardianAnimationPacket::encode)
            .decoder(GuardianAnimationPacket::decode)
            .consumerMainThread(GuardianAnimationPacket::handle)
            .add();

        CHANNEL.messageBuilder(VaelGrabModePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(VaelGrabModePacket::encode)
            .decoder(VaelGrabModePacket::decode)
            .consumerMainThread(VaelGrabModePacket::handle)
            .add();

        CHANNEL.messageBuilder(VaelAdaptationModePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(VaelAdaptationModePacket::encode)
            .decoder(VaelAdaptationModePacket::decode)
            .consumerMainThread(VaelAdaptationModePacket::handle)
            .add();

        CHANNEL.messageBuilder(BondingTasksPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(BondingTasksPacket::encode)
            .decoder(BondingTasksPacket::decode)
            .consumerMainThread(BondingTasksPacket::handle)
            .add();

        CHANNEL.messageBuilder(NanoScanRequestPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(NanoScanRequestPacket::encode)
            .decoder(NanoScanRequestPacket::decode)
            .consumerMainThread(NanoScanRequestPacket::handle)
            .add();

        CHANNEL.messageBuilder(NanoScanResultPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(NanoScanResultPacket::encode)
            .decoder(NanoScanResultPacket::decode)
            .consumerMainThread(NanoScanResultPacket::handle)
            .add();

        CHANNEL.messageBuilder(NanoModuleManagerPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(NanoModuleManagerPacket::encode)
            .decoder(NanoModuleManagerPacket::decode)
            .consumerMainThread(NanoModuleManagerPacket::handle)
            .add();

        CHANNEL.messageBuilder(NanoDragonflyInstallPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(NanoDragonflyInstallPacket::encode)
            .decoder(NanoDragonflyInstallPacket::decode)
            .consumerMainThread(NanoDragonflyInstallPacket::handle)
            .add();

        CHANNEL.messageBuilder(ControlArmsPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(ControlArmsPacket::encode)
            .decoder(ControlArmsPacket::decode)
            .consumerMainThread(ControlArmsPacket::handle)
            .add();

        CHANNEL.messageBuilder(AutonomyStatePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(AutonomyStatePacket::encode)
            .decoder(AutonomyStatePacket::decode)
            .consumerMainThread(AutonomyStatePacket::handle)
            .add();

        CHANNEL.messageBuilder(HostDialoguePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
            .encoder(HostDialoguePacket::encode)
            .decoder(HostDialoguePacket::decode)
            .consumerMainThread(HostDialoguePacket::handle)
            .add();

        CHANNEL.messageBuilder(HostDialogueReplyPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(HostDialogueReplyPacket::encode)
            .decoder(HostDialogueReplyPacket::decode)
            .consumerMainThread(HostDialogueReplyPacket::handle)
            .add();


        CHANNEL.messageBuilder(ClimbingMiningSyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(ClimbingMiningSyncPacket::encode)
            .decoder(ClimbingMiningSyncPacket::decode)
            .consumerMainThread(ClimbingMiningSyncPacket::handle)
            .add();
    }


    /**
     * Goes to the player and to every client tracking it, so other players receive it too. action,
     * targetId and ticks pass through unchanged; a null player sends nothing.
     */
    public static void sendControlArms(ServerPlayer player, int action, int targetId, int ticks) {
        if (player == null) return;
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new ControlArmsPacket(player.m_19879_(), action, targetId, ticks));
    }

    /**
     * Only the player itself receives this flag.
     */
    public static void sendClimbingMiningState(ServerPlayer player, boolean active) {
        if (player == null) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ClimbingMiningSyncPacket(active));
    }

    /**
     * Slots outside 0 to 3 are dropped before anything is sent, so 4 or -1 never reach the server.
     */
    public static void requestNanoModuleRemoval(int slotIndex) {
        if (slotIndex < 0 || slotIndex >= 4) return;
        CHANNEL.sendToServer(new NanoModuleManagerPacket(slotIndex));
    }

    public static void requestNanoDragonflyInstall() {
        CHANNEL.sendToServer(new NanoDragonflyInstallPacket());
    }

    public static void requestNanoScan(int targetId) { CHANNEL.sendToServer(new NanoScanRequestPacket(targetId)); }
    /**
     * Reuses NanoScanRequestPacket with -1 as the target instead of a separate packet type.
     */
    public static void requestNanoArchive() { CHANNEL.sendToServer(new NanoScanRequestPacket(-1)); }

    public static void sendNanoEntry(ServerPlayer player, NanoScannerData.Entry entry) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new NanoScanResultPacket(false, entry));
    }

    /**
     * First sends one packet flagged true with a null entry, then one sendNanoEntry packet per map
     * value. The flagged packet is therefore always sent before the entries, and an empty map
     * produces only that packet. Entries follow the iteration order of values(), and the map must
     * not be null.
     */
    public static void sendNanoArchive(ServerPlayer player, Map<String, NanoScannerData.Entry> entries) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new NanoScanResultPacket(true, null));
        entries.values().forEach(entry -> sendNanoEntry(player, entry));
    }

    public static void sendVaelAdaptationState(ServerPlayer player, boolean active) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new VaelAdaptationModePacket(active));
    }

    /**
     * Code 176 travels in the same CoreActionPacket as the toggles. Only the integer separates
     * this request from toggleVaelAdaptation's 173.
     */
    public static void requestVaelAdaptationState() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.VAEL_ADAPTATION_QUERY));
    }

    public static void sendVaelGrabState(ServerPlayer player, boolean active) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new VaelGrabModePacket(active));
    }

    /**
     * Code 175 here versus 174 for toggleVaelGrabDestabilization; only the number tells the two
     * apart.
     */
    public static void requestVaelGrabDestabilizationState() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.VAEL_GRAB_DESTABILIZE_QUERY));
    }

    public static void sendBondTasks(ServerPlayer player, String payload) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new BondingTasksPacket(payload));
    }

    /**
     * Returns early when tracker.peek gives no profile for this player. Otherwise it reconciles
     * the variant, persists only if the variant id changed, builds a packet stamped with the
     * level's current tick, and sends it only when it is new or the heartbeat has elapsed.
     */
    public static void syncToPlayer(ServerLevel level, ServerPlayer player) {
        SymbioteTracker tracker = SymbioteTracker.get(level);
        SymbioteProfile profile = tracker.peek(player.m_20148_());
        if (profile == null) {
            return;
        }
        // A null variant id becomes an empty string before and after reconcileProfileIdentity, so
        // equals never sees null. persist runs only on a real change, for example from null to a
        // set id.
        String beforeVariant = profile.variantId == null ? "" : profile.variantId;
        SymbioteVariant.reconcileProfileIdentity(player, profile);
        String afterVariant = profile.variantId == null ? "" : profile.variantId;
        if (!beforeVariant.equals(afterVariant)) {
            tracker.persist(player);
        }
        long now = level.m_46467_();
        SymbioteStatePacket packet = SymbioteStatePacket.from(profile, now);
        UUID playerId = player.m_20148_();
        SymbioteStatePacket previous = LAST_STATE.get(playerId);
        // Skip an unchanged packet unless STATE_HEARTBEAT_TICKS have passed
        // since the last send.
        long lastSendTick = LAST_STATE_TICK.getOrDefault(playerId, Long.MIN_VALUE / 4);
        // previous is null on the first sync or after clearPlayerRuntime, so equals fails and the
        // packet goes out. The default tick of Long.MIN_VALUE / 4 keeps now - lastSendTick from
        // overflowing while staying far above 100. Example: an identical state sent at tick 500 is
        // skipped at 550 and resent at 600, which becomes the new base. Both maps change together,
        // and only on an actual send.
        if (!packet.equals(previous) || now - lastSendTick >= STATE_HEARTBEAT_TICKS) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
            // A Virelle host senses without sight, so Xaero's radar and map must not show it other players either.
            ApexNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new XaeroCompatibilitySyncPacket(VirelleState.isVirelle(player)));
            LAST_STATE.put(playerId, packet);
            LAST_STATE_TICK.put(playerId, now);
        }
    }

    public static void sendLostSymbiote(ServerPlayer player, boolean active, double x, double y, double z, String dimension, int preferColor) {
        if (player == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new LostSymbiotePacket(active, x, y, z, dimension, preferColor));
    }

    /**
     * Shorthand that fills in mode BOND, 0 mistakes and a maximum of 3.
     */
    public static void sendBondOverridePrompt(ServerPlayer player, char key, int step, int total, int ticks) {
        sendBondOverridePrompt(player, key, step, total, ticks, "BOND", 0, 3);
    }

    /**
     * Keeps the caller's mode and uses the same defaults of 0 mistakes and a maximum of 3.
     */
    public static void sendBondOverridePrompt(ServerPlayer player, char key, int step, int total, int ticks, String mode) {
        sendBondOverridePrompt(player, key, step, total, ticks, mode, 0, 3);
    }

    public static void sendBondOverridePrompt(ServerPlayer player, char key, int step, int total, int ticks, String mode, int mistakes, int maxMistakes) {
        if (player == null) {
            return;
        }
        // Any mode other than NEGATIVE, in any letter case, becomes BOND. That includes null,
        // because equalsIgnoreCase returns false for null.
        String safeMode = "NEGATIVE".equalsIgnoreCase(mode) ? "NEGATIVE" : "BOND";
        // Packs the prompt into one colon-separated text message with the __BOND_OVERRIDE__
        // prefix. The key is uppercased, mistakes is floored at 0 and the maximum at 1. Example:
        // key 'w', step 2, total 5, ticks 40, mode null, mistakes -2, max 0 gives
        // __BOND_OVERRIDE__:W:2:5:40:BOND:0:1. allowMessage is not called, so repeated prompts are
        // never throttled.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SymbioteMessagePacket(
            "__BOND_OVERRIDE__:" + Character.toUpperCase(key) + ":" + step + ":" + total + ":" + ticks + ":" + safeMode + ":" + Math.max(0, mistakes) + ":" + Math.max(1, maxMistakes),
            false
        ));
    }

    public static void stopBondOverridePrompt(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Same prefix with STOP in place of the fields, also sent without the gate.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SymbioteMessagePacket("__BOND_OVERRIDE__:STOP", false));
    }

    /**
     * Maps W, A, S and D, in either case, to action codes 18 to 21 in that order. Any other key
     * sends nothing.
     */
    public static void bondOverrideKey(char key) {
        int action = switch (Character.toUpperCase(key)) {
            case 'W' -> CoreActionPacket.BOND_OVERRIDE_W;
            case 'A' -> CoreActionPacket.BOND_OVERRIDE_A;
            case 'S' -> CoreActionPacket.BOND_OVERRIDE_S;
            case 'D' -> CoreActionPacket.BOND_OVERRIDE_D;
            default -> -1;
        };
        if (action >= 0) {
            CHANNEL.sendToServer(new CoreActionPacket(action));
        }
    }

    /**
     * Each parameterless helper from here down sends one fixed code with no other data. These
     * codes must stay distinct from each other and from the ranges used by selectUniversalAbility
     * (29 to 48), selectPredatorWeapon (65 to 67) and selectLuxumbraLanceMode (72 to 74).
     */
    public static void toggleLivingArmor() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.TOGGLE_ARMOR));
    }

    public static void toggleFaesaralBeastMode() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.FAESARAL_BEAST_TOGGLE));
    }

    public static void cycleNanoModule() { CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.NANO_NEXT_SLOT)); }

    public static void activateNanoModule() { CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.NANO_ACTIVATE_SLOT)); }

    public static void deployNanoDragonfly() { CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.NANO_DRAGONFLY_DEPLOY)); }

    public static void toggleHunterArmor() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.HUNTER_ARMOR_TOGGLE));
    }

    public static void toggleCollection() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.TOGGLE_COLLECTION));
    }

    public static void symbioteAttack() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.SYMBIOTE_ATTACK));
    }

    public static void symbioteGrab() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.SYMBIOTE_GRAB));
    }

    public static void cycleTentacleMode() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.TENTACLE_MODE_CYCLE));
    }

    public static void symbioteEat() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.SYMBIOTE_EAT));
    }

    public static void tentacleLaunch() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.TENTACLE_LAUNCH));
    }

    public static void toggleInteraction() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.TOGGLE_INTERACTION));
    }

    public static void toggleFarming() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.TOGGLE_FARMING));
    }

    public static void toggleBreeding() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.TOGGLE_BREEDING));
    }

    public static void toggleCrops() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.TOGGLE_CROPS));
    }

    public static void toggleHelper() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.TOGGLE_HELPER));
    }

    public static void grabThrow() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.GRAB_THROW));
    }

    public static void toggleJumpAutoCatch() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.TOGGLE_JUMP_AUTO_CATCH));
    }

    public static void toggleFullHiding() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.TOGGLE_FULL_HIDING));
    }

    public static void activateSkillInvisibility() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.SKILL_INVISIBILITY));
    }

    public static void activateSkillBerserk() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.SKILL_BERSERK));
    }

    public static void cycleBiologicalWeapon() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.CYCLE_BIO_WEAPON));
    }


    public static void openSymbioteCodex() {
        // Intentionally a no-op.
    }

    /**
     * Sends the autonomy flags and level, the intent string as given, and two values read from the
     * player at the moment of sending. A null player sends nothing.
     */
    public static void sendAutonomyState(ServerPlayer player, boolean active, boolean desire, int level, String intent) {
        if (player == null) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new AutonomyStatePacket(active, desire, level, intent, player.m_146908_(), player.m_146909_())
        );
    }

    /**
     * Null text, or text longer than 240 characters, is dropped with no feedback; exactly 240
     * passes.
     */
    public static void sendHostDialogue(String text) {
        if (text == null || text.length() > 240) {
            return;
        }
        CHANNEL.sendToServer(new HostDialoguePacket(text));
    }

    /**
     * Needs exactly three options; null or any other count drops the whole reply. Only text goes
     * through BondedDialogue.adapt, and the options are sent as given.
     */
    public static void sendHostDialogueReply(ServerPlayer player, String text, String[] options) {
        if (player == null || options == null || options.length != 3) {
            return;
        }
        CHANNEL.send(
            PacketDistributor.PLAYER.with(() -> player),
            new HostDialogueReplyPacket(com.obdenix.symbiotesunleashed.symbiote.voice.BondedDialogue.adapt(player, text), options[0], options[1], options[2])
        );
    }

    /**
     * Unlike the selectors below, the code is forwarded without clamping, so the caller must pass
     * a valid action.
     */
    public static void sendAutonomyAction(int action) {

        CHANNEL.sendToServer(new CoreActionPacket(action));
    }

    public static void beginMassGraspCharge() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.MASS_GRASP_BEGIN));
    }

    public static void cancelMassGraspCharge() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.MASS_GRASP_CANCEL));
    }

    /**
     * Clamps mode to 0 to 2 and adds 65, giving 65 to 67, just below togglePredatorWeapon's 68.
     * For example, mode 5 sends 67 and mode -1 sends 65.
     */
    public static void selectPredatorWeapon(int mode) {
        int clamped = Math.max(0, Math.min(2, mode));
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.PREDATOR_WEAPON_SELECT_CLAW + clamped));
    }

    public static void togglePredatorWeapon() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.PREDATOR_WEAPON_TOGGLE));
    }

    public static void toggleVaelExcavation() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.VAEL_EXCAVATION_TOGGLE));
    }

    public static void toggleToxinD() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.TOXIN_D_TOGGLE));
    }

    public static void clearToxinsE() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.TOXIN_E_CLEAR));
    }

    public static void toggleVaelToxinFocus() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.VAEL_TOXIN_FOCUS_TOGGLE));
    }

    public static void toggleVaelGrabDestabilization() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.VAEL_GRAB_DESTABILIZE_TOGGLE));
    }

    public static void toggleVaelAdaptation() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.VAEL_ADAPTATION_TOGGLE));
    }

    public static void startNatureReturnToNormal() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.NATURE_RETURN_TO_NORMAL));
    }


    public static void toggleFragmentDogMode() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.FRAGMENT_DOG_MODE_TOGGLE));
    }

    /**
     * Clamps mode to 1 to 3 before mapping it to 72, 73 or 74. Mode 0 sends 72 and mode 9 sends
     * 74, so the default branch only ever handles 3.
     */
    public static void selectLuxumbraLanceMode(int mode) {
        int safe = Math.max(1, Math.min(3, mode));
        int action = switch (safe) {
            case 1 -> CoreActionPacket.LUXUMBRA_LANCE_LEFT;
            case 2 -> CoreActionPacket.LUXUMBRA_LANCE_RIGHT;
            default -> CoreActionPacket.LUXUMBRA_LANCE_SINGLE;
        };
        CHANNEL.sendToServer(new CoreActionPacket(action));
    }

    public static void toggleAllBlackFaceCover() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.ALL_BLACK_FACE_COVER_TOGGLE));
    }

    public static void useUniversalAbility() {
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.UNIVERSAL_ABILITY_USE));
    }

    /**
     * Clamps slot to 0 to 19 and adds 29, giving 29 to 48, right after useUniversalAbility's 28.
     * Slot 25 sends 48.
     */
    public static void selectUniversalAbility(int slot) {
        int safe = Math.max(0, Math.min(19, slot));
        CHANNEL.sendToServer(new CoreActionPacket(CoreActionPacket.UNIVERSAL_ABILITY_SELECT_BASE + safe));
    }

    /**
     * True only for a bonded profile with living armor on and one of eight listed variant ids. A
     * null player or a missing profile gives false. The profile is read from the tracker of the
     * player's own level.
     */
    private static boolean guardianFormActive(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null
            && profile.stage.isBonded()
            && profile.livingArmorActive
            && ("guardian".equals(profile.variantId)
            || "virelle".equals(profile.variantId)
            || "praetyr".equals(profile.variantId)
            || "juggernaut".equals(profile.variantId)
            || "royal".equals(profile.variantId)
            || "predator".equals(profile.variantId)
            || "vharaxis".equals(profile.variantId)
            || "biohazard".equals(profile.variantId));
    }

    /**
     * Same test as guardianFormActive except the list also accepts ravok, so a ravok host passes
     * the bite check but not the attack check.
     */
    private static boolean guardianBiteFormActive(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null
            && profile.stage.isBonded()
            && profile.livingArmorActive
            && ("guardian".equals(profile.variantId)
            || "virelle".equals(profile.variantId)
            || "praetyr".equals(profile.variantId)
            || "juggernaut".equals(profile.variantId)
            || "royal".equals(profile.variantId)
            || "ravok".equals(profile.variantId)
            || "predator".equals(profile.variantId)
            || "vharaxis".equals(profile.variantId)
            || "biohazard".equals(profile.variantId));
    }

    public static void sendGuardianBite(ServerPlayer player) {
        if (!guardianBiteFormActive(player)) {
            return;
        }
        // Flips the player's flag before sending. The first call finds no entry, stores true and
        // plays Bite1; the next plays Bite2, and so on. When the form check fails, the flag is
        // left unchanged.
        boolean alt = !GUARDIAN_BITE_ALT.getOrDefault(player.m_20148_(), false);
        GUARDIAN_BITE_ALT.put(player.m_20148_(), alt);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new GuardianAnimationPacket(player.m_19879_(), alt ? "Bite1" : "Bite2"));
    }

    /**
     * Uses its own map, separate from the bite flag, so bites and attacks can interleave without
     * breaking each other's Attack1/Attack2 alternation. The animation goes to the player and to
     * all clients tracking it.
     */
    public static void sendGuardianAttack(ServerPlayer player) {
        if (!guardianFormActive(player)) {
            return;
        }
        boolean alt = !GUARDIAN_ATTACK_ALT.getOrDefault(player.m_20148_(), false);
        GUARDIAN_ATTACK_ALT.put(player.m_20148_(), alt);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new GuardianAnimationPacket(player.m_19879_(), alt ? "Attack1" : "Attack2"));
    }

    /**
     * Shorthand that sends sensed as false.
     */
    public static void sendVharaxisHunt(ServerPlayer player, int markedEntityId, int camouflageStage, boolean pursuit, int selectedAbility, double lastX, double lastY, double lastZ) {
        sendVharaxisHunt(player, markedEntityId, camouflageStage, pursuit, selectedAbility, lastX, lastY, lastZ, false);
    }

    public static void sendVharaxisHunt(ServerPlayer player, int markedEntityId, int camouflageStage, boolean pursuit, int selectedAbility, double lastX, double lastY, double lastZ, boolean sensed) {
        if (player == null) {
            return;
        }
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new VharaxisHuntPacket(markedEntityId, camouflageStage, pursuit, selectedAbility, lastX, lastY, lastZ, sensed));
    }

    /**
     * Nothing goes through CHANNEL here; the call goes straight to the player's ServerLevel.
     */
    public static void sendOverrideFx(ServerPlayer player, String phrase, int keepTicks) {
        ServerLevel level = player.m_284548_();
        // Uses a ParticleTypes entry at the player's coordinates, with 1.0 added to the middle
        // one. The count is half of keepTicks but never below 8: keepTicks 10 gives 8, and 40
        // gives 20.
        level.m_8767_(ParticleTypes.f_123765_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), Math.max(8, keepTicks / 2), 0.45, 0.75, 0.45, 0.02);
    }

    /**
     * Also local to the server: each id is looked up in the player's level. Each LivingEntity
     * found gets a new MobEffectInstance lasting ticks, with amplifier 0 and all three flags
     * false.
     */
    public static void sendTrackingGlow(ServerPlayer player, List<Integer> ids, int ticks) {

        // The loop variable id hides the static counter inside this loop. An id that resolves to
        // nothing, or to a non-living entity, is skipped, because instanceof is false for null.
        for (int id : ids) {
            Entity e = player.m_284548_().m_6815_(id);
            if (e instanceof LivingEntity live) {
                live.m_7292_(new MobEffectInstance(MobEffects.f_19619_, ticks, 0, false, false, false));
            }
        }
    }

    /**
     * The text goes through BondedDialogue.adapt, then processImmediate, then allowMessage. The
     * gate therefore compares and records the processed text, not the caller's original text.
     */
    public static void sendGuiMessage(ServerPlayer player, String text) {
        if (player == null || text == null || text.isBlank()) {
            return;
        }
        String bondedText = com.obdenix.symbiotesunleashed.symbiote.voice.BondedDialogue.adapt(player, text);
        // The living mind processes the text before the anti-spam gate;
        // a null or blank result suppresses the message.
        String finalText = com.obdenix.symbiotesunleashed.symbiote.personality.LivingSymbioteMind
            .processImmediate(player, bondedText);
        if (finalText == null || finalText.isBlank()) return;
        if (!allowMessage(player, finalText)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SymbioteMessagePacket(finalText, false));
    }

    /** Adapts the text through BondedDialogue and sends it through the
     *  anti-spam gate without passing it to LivingSymbioteMind. */
    public static void sendMindMessage(ServerPlayer player, String text) {
        if (player == null || text == null || text.isBlank()) {
            return;
        }
        String finalText = com.obdenix.symbiotesunleashed.symbiote.voice.BondedDialogue.adapt(player, text);
        // The gate sees the adapted text, so two different inputs that adapt to the same string
        // count as a repeat.
        if (!allowMessage(player, finalText)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SymbioteMessagePacket(finalText, false));
    }

    /** Skill unlock push — bypasses the anti-spam gate so the message is
     *  never swallowed by the throttle. */
    public static void sendSkillUnlockMessage(ServerPlayer player, String text) {
        // Because allowMessage is never called, this message also leaves the gate untouched, so a
        // gated message sent right after it is not held back by it.
        if (player == null || text == null || text.isBlank()) {
            return;
        }
        String finalText = com.obdenix.symbiotesunleashed.symbiote.voice.BondedDialogue.adapt(player, text);
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SymbioteMessagePacket(finalText, false));
    }


    /** Sends the text unchanged, subject only to the anti-spam gate. */
    public static void sendGuiMessageRaw(ServerPlayer player, String text) {
        if (player == null || text == null || text.isBlank()) return;
        // Shares the one per-player gate with every other gated sender, so a raw message can block
        // a GUI message sent within the next few ticks.
        if (!allowMessage(player, text)) return;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SymbioteMessagePacket(text, false));
    }

    public static void sendSubtitle(ServerPlayer player, String line, int durationTicks, int phaseOrdinal) {
        if (player == null || line == null || line.isBlank()) {
            return;
        }
        if (!allowMessage(player, line)) {
            return;
        }
        // Subtitles pass through the same gate as ordinary messages and differ only by the true
        // flag on SymbioteMessagePacket.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new SymbioteMessagePacket(line, true));
    }

    /**
     * Creates one gate per player UUID on first use. A message is refused if it repeats the last
     * allowed text within sameCooldown, or arrives within anyCooldown of any allowed message.
     * Example for an unmarked player: "Hi" at tick 1000 is allowed, "Yo" at 1005 is refused (5 <
     * 8), "Yo" at 1010 is allowed, "Yo" at 1050 is refused (40 < 100), and "Yo" at 1110 is
     * allowed. A refused message updates nothing, so it does not extend the wait.
     */
    private static boolean allowMessage(ServerPlayer player, String text) {
        long now = player.m_284548_().m_46467_();
        MessageGate gate = MESSAGE_GATES.computeIfAbsent(player.m_20148_(), id -> new MessageGate());
        // Longer cooldowns while the player is marked by MaeveState.
        long sameCooldown = com.obdenix.symbiotesunleashed.MaeveState.isMarked(player) ? 200L : 100L;
        long anyCooldown  = com.obdenix.symbiotesunleashed.MaeveState.isMarked(player) ? 60L  : 8L;
        if (text.equals(gate.lastValue) && now - gate.lastSameTick < sameCooldown) {
            return false;
        }
        if (now - gate.lastAnyTick < anyCooldown) {
            return false;
        }
        // On success both ticks become now and lastValue becomes the text, so lastSameTick always
        // records when lastValue was sent.
        gate.lastAnyTick = now;
        if (!text.equals(gate.lastValue)) {
            gate.lastValue = text;
        }
        gate.lastSameTick = now;
        // Pruning runs only on an allowed message, only with more than 256 gates, and only when
        // the tick is a multiple of 200. It then drops gates idle for more than 12000 ticks. The
        // current player's gate was just stamped with now, so it always survives.
        if (MESSAGE_GATES.size() > 256 && now % 200L == 0L) {
            MESSAGE_GATES.entrySet().removeIf(entry -> now - entry.getValue().lastAnyTick > 12000L);
        }
        return true;
    }

    /**
     * Mutable throttle record per player. Both ticks start at Long.MIN_VALUE / 4, so the first
     * message passes both cooldowns without overflow in now minus tick.
     */
    private static final class MessageGate {
        String lastValue = "";
        long lastSameTick = Long.MIN_VALUE / 4;
        long lastAnyTick = Long.MIN_VALUE / 4;

    }
}
