/*
 * Sets up the mod's single network channel and is the entry point for sending all of its messages.
 * register gives each message type a discriminator in call order, and both sides must run it
 * identically before anything is sent. Server code calls syncAround, sendTo, the syncVael methods
 * and syncInventory, which read the player's SymbioteProfile through SymbioteTracker and send
 * client-bound packets. Client code calls the small helpers at the bottom, which each send one
 * server-bound request. Every sender goes through the shared CHANNEL.
 */
package com.obdenix.symbiotesunleashed.network;

import com.obdenix.symbiotesunleashed.ApexState;
import com.obdenix.symbiotesunleashed.BiohazardState;
import com.obdenix.symbiotesunleashed.FaesaralFormState;
import com.obdenix.symbiotesunleashed.JuggernautState;
import com.obdenix.symbiotesunleashed.KikoState;
import com.obdenix.symbiotesunleashed.MaeveState;
import com.obdenix.symbiotesunleashed.MirraState;
import com.obdenix.symbiotesunleashed.NexusState;
import com.obdenix.symbiotesunleashed.NoctyraState;
import com.obdenix.symbiotesunleashed.NyctusState;
import com.obdenix.symbiotesunleashed.PlasmaState;
import com.obdenix.symbiotesunleashed.RavokState;
import com.obdenix.symbiotesunleashed.RayquazaState;
import com.obdenix.symbiotesunleashed.ReaperState;
import com.obdenix.symbiotesunleashed.RookState;
import com.obdenix.symbiotesunleashed.TenacityState;
import com.obdenix.symbiotesunleashed.VaelthornAdaptiveCore;
import com.obdenix.symbiotesunleashed.VesperaState;
import com.obdenix.symbiotesunleashed.VexrenState;
import com.obdenix.symbiotesunleashed.VharaxisState;
import com.obdenix.symbiotesunleashed.ViridianState;
import com.obdenix.symbiotesunleashed.inventory.ApexInventory;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.visual.TentaclePattern;

import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ApexNetwork {
    /**
     * Client and server must report this exact string, and any other value makes the connection
     * refuse the channel.
     */
    private static final String PROTOCOL = "21";
    /**
     * The supplier gives the local version, and the two equals checks accept a remote client or
     * server only when its reported version matches PROTOCOL.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("symbiotesunleashed", "main"),
            () -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

    /**
     * Next free discriminator; it is advanced once per registration, so the registration order
     * fixes each message's id.
     */
    private static int id;

    private ApexNetwork() {}

    /**
     * Ids follow call order: ApexSyncPacket gets 0, VaelthornAdaptationSyncPacket gets 1, and so
     * on up to ArsenalActionPacket at 10. Both sides must run the same sequence, and inserting a
     * message anywhere but the end shifts every later id. The first three messages go to the
     * client and the rest go to the server, bar XaeroCompatibilitySyncPacket (11, to the client);
     * each handler is run through consumerMainThread.
     */
    public static void register() {
        CHANNEL.messageBuilder(ApexSyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ApexSyncPacket::encode).decoder(ApexSyncPacket::decode).consumerMainThread(ApexSyncPacket::handle).add();
        CHANNEL.messageBuilder(VaelthornAdaptationSyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(VaelthornAdaptationSyncPacket::encode).decoder(VaelthornAdaptationSyncPacket::decode).consumerMainThread(VaelthornAdaptationSyncPacket::handle).add();
        CHANNEL.messageBuilder(ApexInventorySyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ApexInventorySyncPacket::encode).decoder(ApexInventorySyncPacket::decode).consumerMainThread(ApexInventorySyncPacket::handle).add();
        CHANNEL.messageBuilder(ApexInventoryClickPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ApexInventoryClickPacket::encode).decoder(ApexInventoryClickPacket::decode).consumerMainThread(ApexInventoryClickPacket::handle).add();
        CHANNEL.messageBuilder(ApexInventoryRequestPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ApexInventoryRequestPacket::encode).decoder(ApexInventoryRequestPacket::decode).consumerMainThread(ApexInventoryRequestPacket::handle).add();
        CHANNEL.messageBuilder(ApexMantleTogglePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ApexMantleTogglePacket::encode).decoder(ApexMantleTogglePacket::decode).consumerMainThread(ApexMantleTogglePacket::handle).add();
        CHANNEL.messageBuilder(RayquazaControlTogglePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RayquazaControlTogglePacket::encode).decoder(RayquazaControlTogglePacket::decode).consumerMainThread(RayquazaControlTogglePacket::handle).add();
        CHANNEL.messageBuilder(ClimbingTogglePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ClimbingTogglePacket::encode).decoder(ClimbingTogglePacket::decode).consumerMainThread(ClimbingTogglePacket::handle).add();
        CHANNEL.messageBuilder(ClimbingFlightTogglePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ClimbingFlightTogglePacket::encode).decoder(ClimbingFlightTogglePacket::decode).consumerMainThread(ClimbingFlightTogglePacket::handle).add();
        CHANNEL.messageBuilder(VharaxisGlidePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(VharaxisGlidePacket::encode).decoder(VharaxisGlidePacket::decode).consumerMainThread(VharaxisGlidePacket::handle).add();
        CHANNEL.messageBuilder(ArsenalActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ArsenalActionPacket::encode).decoder(ArsenalActionPacket::decode).consumerMainThread(ArsenalActionPacket::handle).add();
        CHANNEL.messageBuilder(XaeroCompatibilitySyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(XaeroCompatibilitySyncPacket::encode).decoder(XaeroCompatibilitySyncPacket::decode).consumerMainThread(XaeroCompatibilitySyncPacket::handle).add();
    }

    public static void syncAround(ServerPlayer player) {
        // Built before the first send because packetFor may first assign and persist a symbiote
        // id.
        ApexSyncPacket packet = packetFor(player);
        // Goes to the player and to every client tracking them; the adaptation packet follows to
        // the same audience, so clients receive appearance data before adaptation data.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet);
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        // Profile fields are sent as stored, while the environment type is computed live from the
        // player.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new VaelthornAdaptationSyncPacket(
                player.m_20148_(),
                profile.vaelAdaptationProgress,
                profile.vaelAdaptationDirection,
                profile.vaelBioMemoryType,
                profile.vaelBioProgress,
                profile.natureHybridType,
                profile.natureHybridProgress,
                profile.natureMasteryPacked,
                profile.natureMutationMask,
                profile.natureMemorySlotA,
                profile.natureMemorySlotB,
                profile.natureMemorySlotC,
                VaelthornAdaptiveCore.currentEnvironmentType(player)
        ));
    }

    /**
     * Sends the same two packets as syncAround, describing subject but addressed only to
     * recipient, so one client can be updated about another player without notifying anyone else.
     */
    public static void sendTo(ServerPlayer recipient, ServerPlayer subject) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), packetFor(subject));
        SymbioteProfile profile = SymbioteTracker.get(subject.m_284548_()).getOrLoad(subject);
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> recipient), new VaelthornAdaptationSyncPacket(
                subject.m_20148_(),
                profile.vaelAdaptationProgress,
                profile.vaelAdaptationDirection,
                profile.vaelBioMemoryType,
                profile.vaelBioProgress,
                profile.natureHybridType,
                profile.natureHybridProgress,
                profile.natureMasteryPacked,
                profile.natureMutationMask,
                profile.natureMemorySlotA,
                profile.natureMemorySlotB,
                profile.natureMemorySlotC,
                VaelthornAdaptiveCore.currentEnvironmentType(subject)
        ));
    }

    /**
     * A null player is ignored. Progress and direction come from the arguments rather than the
     * profile, so a caller can push values before or without storing them; every other field is
     * read from the profile.
     */
    public static void syncVaelAdaptation(ServerPlayer player, int progress, int direction) {
        if (player == null) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new VaelthornAdaptationSyncPacket(
                player.m_20148_(),
                progress,
                direction,
                profile.vaelBioMemoryType,
                profile.vaelBioProgress,
                profile.natureHybridType,
                profile.natureHybridProgress,
                profile.natureMasteryPacked,
                profile.natureMutationMask,
                profile.natureMemorySlotA,
                profile.natureMemorySlotB,
                profile.natureMemorySlotC,
                VaelthornAdaptiveCore.currentEnvironmentType(player)
        ));
    }

    /**
     * Resends only the adaptation packet, with every value taken from the profile, and leaves the
     * appearance packet alone; a null player is ignored.
     */
    public static void syncVaelBiology(ServerPlayer player) {
        if (player == null) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), new VaelthornAdaptationSyncPacket(
                player.m_20148_(),
                profile.vaelAdaptationProgress,
                profile.vaelAdaptationDirection,
                profile.vaelBioMemoryType,
                profile.vaelBioProgress,
                profile.natureHybridType,
                profile.natureHybridProgress,
                profile.natureMasteryPacked,
                profile.natureMutationMask,
                profile.natureMemorySlotA,
                profile.natureMemorySlotB,
                profile.natureMemorySlotC,
                VaelthornAdaptiveCore.currentEnvironmentType(player)
        ));
    }

    /**
     * Shared by syncAround and sendTo; it reads the profile and variant once and passes nineteen
     * marker flags positionally, so their order must match the ApexSyncPacket constructor.
     */
    private static ApexSyncPacket packetFor(ServerPlayer player) {
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        // A bonded profile without a symbiote id gets a random one that is saved at once, so the
        // tentacle pattern derived from it stays the same on later syncs and after a reload.
        if (profile.stage.isBonded() && profile.symbioteId == null) {
            profile.symbioteId = UUID.randomUUID();
            SymbioteTracker.get(player.m_284548_()).persist(player);
        }
        // The profile's own variant id is sent only when it is non-blank, is not one of the five
        // listed ids, and is known to SymbioteVariant.byId or AddonSymbioteRegistry.find.
        // Otherwise the id of the variant from forPlayer is sent, or an empty string when that
        // variant is null. For example, "royal" sends the forPlayer id, while an id that only the
        // addon registry knows is sent unchanged. The second all-black flag needs ALL_BLACK plus
        // active living armor, and the final pattern is -1 unless the player is bonded and has a
        // variant.
        return new ApexSyncPacket(
                player.m_20148_(),
                ApexState.isMarked(player),
                PlasmaState.isMarked(player),
                KikoState.isMarked(player),
                ViridianState.isMarked(player),
                MaeveState.isMarked(player),
                VexrenState.isMarked(player),
                TenacityState.isMarked(player),
                RayquazaState.isMarked(player),
                ReaperState.isMarked(player),
                RookState.isMarked(player),
                NexusState.isMarked(player),
                JuggernautState.isMarked(player),
                BiohazardState.isMarked(player),
                NoctyraState.isMarked(player),
                NyctusState.isMarked(player),
                VharaxisState.isMarked(player),
                RavokState.isMarked(player),
                MirraState.isMarked(player),
                VesperaState.isMarked(player),
                variant == SymbioteVariant.ALL_BLACK,
                variant == SymbioteVariant.ALL_BLACK && profile.livingArmorActive,
                profile.variantId == null || profile.variantId.isBlank() || Set.of("guardian", "predator", "royal", "anomaly", "negative").contains(profile.variantId) || (SymbioteVariant.byId(profile.variantId) == null && com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry.find(profile.variantId) == null) ? (variant == null ? "" : variant.id()) : profile.variantId,
                profile.livingArmorActive,
                profile.predatorWeaponMode,
                profile.predatorWeaponActive,
                profile.allBlackFaceCover,
                FaesaralFormState.isFaesaral(player, profile) && FaesaralFormState.isBeast(profile),
                profile.selectedAbility,
                profile.stage.isBonded() && variant != null ? TentaclePattern.forIdentity(variant.id(), profile.symbioteId) : -1
        );
    }

    public static void syncInventory(ServerPlayer player) {
        var items = ApexInventory.load(player);
        // The stored stacks are copied into a new list, so appending the reserved hand leaves the
        // loaded list unchanged; the client receives the reserved hand as the last entry.
        java.util.ArrayList<ItemStack> visible = new java.util.ArrayList<>(items);
        visible.add(ApexInventory.reservedHand(player));
        // Sent only to the owner. ApexInventorySyncPacket.decode keeps at most 109 entries, so the
        // reserved hand arrives only while load returns 108 stacks or fewer.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ApexInventorySyncPacket(visible));
    }

    /**
     * Client-side helpers: each sends one server-bound message registered above, carrying at most
     * an action code or a slot and button, and the server's handler decides the outcome.
     */
    public static void arsenalAction(int action) { CHANNEL.sendToServer(new ArsenalActionPacket(action)); }
    public static void requestInventory() { CHANNEL.sendToServer(new ApexInventoryRequestPacket()); }
    public static void clickInventory(int slot, int button) { CHANNEL.sendToServer(new ApexInventoryClickPacket(slot, button)); }

    /**
     * The toggle and glide requests below carry no data, so the message type alone tells the
     * server what was asked.
     */
    public static void toggleMantle() { CHANNEL.sendToServer(new ApexMantleTogglePacket()); }

    public static void toggleGivenControl() { CHANNEL.sendToServer(new RayquazaControlTogglePacket()); }

    public static void toggleClimbingMode() { CHANNEL.sendToServer(new ClimbingTogglePacket()); }

    public static void toggleClimbingFlight() { CHANNEL.sendToServer(new ClimbingFlightTogglePacket()); }

    public static void requestVharaxisGlide() { CHANNEL.sendToServer(new VharaxisGlidePacket()); }

}
