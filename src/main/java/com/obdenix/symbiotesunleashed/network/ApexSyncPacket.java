/*
 * Carries one player's symbiote flags, chosen variant id, living-armor state and a few small
 * integers to the client, where each value is stored in a per-player client cache keyed by the
 * player's UUID. encode writes the fields in a fixed order, and decode reads them back in that
 * same order straight into the record constructor, so the record, encode and decode must always
 * change together. handle queues the cache updates and runs them only on the client side. Every
 * cache is written on every packet, so a false value replaces any earlier true value for that
 * player.
 */
package com.obdenix.symbiotesunleashed.network;

import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.client.AddonTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.AgentTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.AllBlackClientCache;
import com.obdenix.symbiotesunleashed.client.ApexClientCache;
import com.obdenix.symbiotesunleashed.client.BiohazardClientCache;
import com.obdenix.symbiotesunleashed.client.BiohazardTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.CyanideTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.EclipseTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.FaesaralFormClientCache;
import com.obdenix.symbiotesunleashed.client.GoldenKnightTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.GuardianTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.HybridLivingArmorRenderLayer;
import com.obdenix.symbiotesunleashed.client.HybridTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.JuggernautClientCache;
import com.obdenix.symbiotesunleashed.client.JuggernautTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.KikoClientCache;
import com.obdenix.symbiotesunleashed.client.MaeveClientCache;
import com.obdenix.symbiotesunleashed.client.MaeveTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.MaulTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.MirraClientCache;
import com.obdenix.symbiotesunleashed.client.NegativeTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.NetherackTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.NexusClientCache;
import com.obdenix.symbiotesunleashed.client.NexusTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.NoctyraClientCache;
import com.obdenix.symbiotesunleashed.client.NyctusClientCache;
import com.obdenix.symbiotesunleashed.client.NyctusTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.OrryxTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.PlasmaClientCache;
import com.obdenix.symbiotesunleashed.client.PraetyrTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.PredatorTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.PredatorWeaponClientState;
import com.obdenix.symbiotesunleashed.client.PrinceTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.RavokClientCache;
import com.obdenix.symbiotesunleashed.client.RavokTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.RayquazaClientCache;
import com.obdenix.symbiotesunleashed.client.ReaperClientCache;
import com.obdenix.symbiotesunleashed.client.ReaperTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.RookClientCache;
import com.obdenix.symbiotesunleashed.client.RoseTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.SymbioteRenderClientCache;
import com.obdenix.symbiotesunleashed.client.TenacityClientCache;
import com.obdenix.symbiotesunleashed.client.VaelthornTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.VesperaClientCache;
import com.obdenix.symbiotesunleashed.client.VesperaTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.VexrenClientCache;
import com.obdenix.symbiotesunleashed.client.VeylTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.VharaxisClientCache;
import com.obdenix.symbiotesunleashed.client.VharaxisTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.VirelleTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.ViridianClientCache;
import com.obdenix.symbiotesunleashed.client.ViridianTransformationClientCache;
import com.obdenix.symbiotesunleashed.client.VoidbornTransformationClientCache;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Component order is the wire order: decode fills these positionally from consecutive reads, so
 * inserting a component anywhere means inserting the matching write in encode and the matching
 * read in decode at the same position, or every later value is read from the wrong bytes. Several
 * values only take effect in combination; handle joins allBlack with allBlackArmor and
 * allBlackSelectedAbility, and variantId with livingArmor, before storing them.
 */
public record ApexSyncPacket(
        UUID playerId,
        boolean apex, boolean plasma, boolean kiko, boolean viridian,
        boolean maeve, boolean vexren, boolean tenacity, boolean rayquaza,
        boolean reaper, boolean rook, boolean nexus, boolean juggernaut,
        boolean biohazard, boolean noctyra, boolean nyctus, boolean vharaxis,
        boolean ravok, boolean mirra, boolean vespera, boolean allBlack,
        boolean allBlackArmor, String variantId, boolean livingArmor,
        int predatorWeaponMode, boolean predatorWeaponActive, boolean allBlackFaceCover,
        boolean faesaralBeast, int allBlackSelectedAbility, int tentaclePatternId) {

    /**
     * Writes the player id first, then the twenty-one symbiote booleans, then the variant and
     * living-armor fields, then the trailing ints, matching decode's reads one for one.
     */
    public static void encode(ApexSyncPacket packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.playerId);
        buf.writeBoolean(packet.apex);
        buf.writeBoolean(packet.plasma);
        buf.writeBoolean(packet.kiko);
        buf.writeBoolean(packet.viridian);
        buf.writeBoolean(packet.maeve);
        buf.writeBoolean(packet.vexren);
        buf.writeBoolean(packet.tenacity);
        buf.writeBoolean(packet.rayquaza);
        buf.writeBoolean(packet.reaper);
        buf.writeBoolean(packet.rook);
        buf.writeBoolean(packet.nexus);
        buf.writeBoolean(packet.juggernaut);
        buf.writeBoolean(packet.biohazard);
        buf.writeBoolean(packet.noctyra);
        buf.writeBoolean(packet.nyctus);
        buf.writeBoolean(packet.vharaxis);
        buf.writeBoolean(packet.ravok);
        buf.writeBoolean(packet.mirra);
        buf.writeBoolean(packet.vespera);
        buf.writeBoolean(packet.allBlack);
        buf.writeBoolean(packet.allBlackArmor);
        // A null variantId is replaced by an empty string so the write call always receives a
        // string; the 64 here is the same argument decode passes when reading it back, and the two
        // must stay equal.
        buf.m_130072_(packet.variantId == null ? "" : packet.variantId, 64);
        buf.writeBoolean(packet.livingArmor);
        // predatorWeaponMode, allBlackSelectedAbility and tentaclePatternId all go through this
        // same call and are read back with m_130242_ in decode, in the same relative order.
        buf.m_130130_(packet.predatorWeaponMode);
        buf.writeBoolean(packet.predatorWeaponActive);
        buf.writeBoolean(packet.allBlackFaceCover);
        buf.writeBoolean(packet.faesaralBeast);
        buf.m_130130_(packet.allBlackSelectedAbility);
        buf.m_130130_(packet.tentaclePatternId);
    }

    /**
     * Java evaluates constructor arguments left to right, so the reads happen in exactly the order
     * the record components are listed, which must mirror encode's writes.
     */
    public static ApexSyncPacket decode(FriendlyByteBuf buf) {
        return new ApexSyncPacket(
                buf.m_130259_(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.m_130136_(64),
                buf.readBoolean(), buf.m_130242_(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.m_130242_(), buf.m_130242_());
    }

    /**
     * The updates are queued rather than applied on the network thread; setPacketHandled is called
     * straight after queuing, so the packet counts as handled before the cache writes actually
     * run.
     */
    public static void handle(ApexSyncPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The nested supplier lets DistExecutor run the body only on the client side; on a
        // dedicated server the queued task does nothing.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // The plain per-symbiote flags are copied exactly as sent, with no cross-checks
            // between them.
            ApexClientCache.set(packet.playerId, packet.apex);
            PlasmaClientCache.set(packet.playerId, packet.plasma);
            KikoClientCache.set(packet.playerId, packet.kiko);
            ViridianClientCache.set(packet.playerId, packet.viridian);
            MaeveClientCache.set(packet.playerId, packet.maeve);
            VexrenClientCache.set(packet.playerId, packet.vexren);
            TenacityClientCache.set(packet.playerId, packet.tenacity);
            RayquazaClientCache.set(packet.playerId, packet.rayquaza);
            ReaperClientCache.set(packet.playerId, packet.reaper);
            RookClientCache.set(packet.playerId, packet.rook);
            NexusClientCache.set(packet.playerId, packet.nexus);
            JuggernautClientCache.set(packet.playerId, packet.juggernaut);
            BiohazardClientCache.set(packet.playerId, packet.biohazard);
            NoctyraClientCache.set(packet.playerId, packet.noctyra);
            NyctusClientCache.set(packet.playerId, packet.nyctus);
            VharaxisClientCache.set(packet.playerId, packet.vharaxis);
            RavokClientCache.set(packet.playerId, packet.ravok);
            MirraClientCache.set(packet.playerId, packet.mirra);
            VesperaClientCache.set(packet.playerId, packet.vespera);
            AllBlackClientCache.set(packet.playerId, packet.allBlack);
            // Armor is stored true only when allBlack is also true, so allBlack=false with
            // allBlackArmor=true stores false; the face cover flag on the next line is stored
            // without that gate.
            AllBlackClientCache.setArmor(packet.playerId, packet.allBlack && packet.allBlackArmor);
            AllBlackClientCache.setFaceCover(packet.playerId, packet.allBlackFaceCover);
            // The sword counts as selected only with allBlack, allBlackArmor and an ability index
            // of exactly 1; for example allBlack=true, allBlackArmor=false, ability=1 stores
            // false.
            AllBlackClientCache.setSwordSelected(packet.playerId, packet.allBlack
                    && packet.allBlackArmor && packet.allBlackSelectedAbility == 1);
            // Each variant armor cache is true only when variantId equals its own name and
            // livingArmor is true. Since variantId is one string, at most one of these equality
            // checks holds: with "maul" and livingArmor=true only the maul cache gets true and the
            // others get false, and with livingArmor=false every one of them gets false. The
            // hybrid and addon checks below use other predicates instead of a single name.
            GuardianTransformationClientCache.setArmor(packet.playerId,
                    "guardian".equals(packet.variantId) && packet.livingArmor);
            PrinceTransformationClientCache.setArmor(packet.playerId,
                    "royal".equals(packet.variantId) && packet.livingArmor);
            PredatorTransformationClientCache.setArmor(packet.playerId,
                    "predator".equals(packet.variantId) && packet.livingArmor);
            CyanideTransformationClientCache.setArmor(packet.playerId,
                    "cyanide".equals(packet.variantId) && packet.livingArmor);
            MaulTransformationClientCache.setArmor(packet.playerId,
                    "maul".equals(packet.variantId) && packet.livingArmor);
            VesperaTransformationClientCache.setArmor(packet.playerId,
                    "vespera".equals(packet.variantId) && packet.livingArmor);
            OrryxTransformationClientCache.setArmor(packet.playerId,
                    "orryx".equals(packet.variantId) && packet.livingArmor);
            MaeveTransformationClientCache.setArmor(packet.playerId,
                    "maeve".equals(packet.variantId) && packet.livingArmor);
            VeylTransformationClientCache.setArmor(packet.playerId,
                    "veyl".equals(packet.variantId) && packet.livingArmor);
            NexusTransformationClientCache.setArmor(packet.playerId,
                    "nexus".equals(packet.variantId) && packet.livingArmor);
            // Uses HybridLivingArmorRenderLayer.isHybridId rather than a name match, so the hybrid
            // cache follows whatever ids that method accepts.
            HybridTransformationClientCache.setArmor(packet.playerId,
                    HybridLivingArmorRenderLayer.isHybridId(packet.variantId) && packet.livingArmor);
            // The addon cache is true whenever AddonSymbioteRegistry.find returns a non-null entry
            // for variantId and livingArmor is set.
            AddonTransformationClientCache.setArmor(packet.playerId,
                    AddonSymbioteRegistry.find(packet.variantId) != null && packet.livingArmor);
            VharaxisTransformationClientCache.setArmor(packet.playerId,
                    "vharaxis".equals(packet.variantId) && packet.livingArmor);
            BiohazardTransformationClientCache.setArmor(packet.playerId,
                    "biohazard".equals(packet.variantId) && packet.livingArmor);
            // The weapon mode is stored as sent, but the active flag is forced false whenever
            // livingArmor is false.
            PredatorWeaponClientState.set(packet.playerId, packet.predatorWeaponMode,
                    packet.livingArmor && packet.predatorWeaponActive);
            VirelleTransformationClientCache.setArmor(packet.playerId,
                    "virelle".equals(packet.variantId) && packet.livingArmor);
            PraetyrTransformationClientCache.setArmor(packet.playerId,
                    "praetyr".equals(packet.variantId) && packet.livingArmor);
            EclipseTransformationClientCache.setArmor(packet.playerId,
                    "eclipse".equals(packet.variantId) && packet.livingArmor);
            RoseTransformationClientCache.setArmor(packet.playerId,
                    "rose".equals(packet.variantId) && packet.livingArmor);
            NetherackTransformationClientCache.setArmor(packet.playerId,
                    "netherrack".equals(packet.variantId) && packet.livingArmor);
            ViridianTransformationClientCache.setArmor(packet.playerId,
                    "viridian".equals(packet.variantId) && packet.livingArmor);
            AgentTransformationClientCache.setArmor(packet.playerId,
                    "agent".equals(packet.variantId) && packet.livingArmor);
            VaelthornTransformationClientCache.setArmor(packet.playerId,
                    "vaelthorn".equals(packet.variantId) && packet.livingArmor);
            RavokTransformationClientCache.setArmor(packet.playerId,
                    "ravok".equals(packet.variantId) && packet.livingArmor);
            NegativeTransformationClientCache.setArmor(packet.playerId,
                    "negative".equals(packet.variantId) && packet.livingArmor);
            VoidbornTransformationClientCache.setArmor(packet.playerId,
                    "voidborn".equals(packet.variantId) && packet.livingArmor);
            GoldenKnightTransformationClientCache.setArmor(packet.playerId,
                    "golden_knight".equals(packet.variantId) && packet.livingArmor);
            JuggernautTransformationClientCache.setArmor(packet.playerId,
                    "juggernaut".equals(packet.variantId) && packet.livingArmor);
            NyctusTransformationClientCache.setArmor(packet.playerId,
                    "nyctus".equals(packet.variantId) && packet.livingArmor);
            ReaperTransformationClientCache.setArmor(packet.playerId,
                    "reaper".equals(packet.variantId) && packet.livingArmor);
            // The render cache receives the raw variantId, livingArmor and tentaclePatternId
            // without any gating.
            SymbioteRenderClientCache.set(packet.playerId, packet.variantId,
                    packet.livingArmor, packet.tentaclePatternId);
            // The beast form needs all three conditions at once: the "faesaral" variant, living
            // armor, and faesaralBeast.
            FaesaralFormClientCache.set(packet.playerId,
                    "faesaral".equals(packet.variantId)
                            && packet.livingArmor && packet.faesaralBeast);
        }));
        ctx.setPacketHandled(true);
    }
}
