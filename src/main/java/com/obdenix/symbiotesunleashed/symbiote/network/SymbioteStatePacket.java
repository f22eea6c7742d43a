/*
 * Carries a snapshot of a symbiote profile's stats, toggles, strain, stage and variant to the
 * client. from builds the record from a SymbioteProfile on the sending side. encode writes every
 * component to the buffer, and decode reads them back in the identical order. handle passes the
 * decoded values to SymbioteClientState.apply on the client's main thread. Enums travel as
 * ordinals and are turned back into constants only in handle, after clamping.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.SeparationAbility;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondStage;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The component order here, in from, in encode, in decode and in the apply call must all line up;
 * a field added in one place but not the others shifts every later value on read.
 */
public record SymbioteStatePacket(int bond, int compatibility, int trust, int stress, int stamina, int staminaMax, int hunger, boolean armor, boolean seized, boolean mantleFurled, boolean collectionEnabled, boolean interactionEnabled, boolean farmingEnabled, boolean breedingEnabled, boolean cropsEnabled, boolean helperEnabled, boolean jumpAutoCatchEnabled, boolean fullHiding, boolean separationActive, int separationTicksRemaining, int strain, int stage, String variantId, int allBlackDominion, int allBlackAbility, int allBlackStoredFollowers, int vaelStoredServants, boolean vaelExcavationEnabled, boolean vaelToxinFocusEnabled, int selectedAbility, int colossusBiomass, int colossusState) {
    /**
     * Both separation components come from SeparationAbility.isActive at gameTime. When it is true
     * the record carries true and Integer.MAX_VALUE ticks, otherwise false and 0, so from this
     * method the tick count is only ever one of those two values. Strain and stage are stored as
     * their ordinal() values.
     */
    public static SymbioteStatePacket from(SymbioteProfile p, long gameTime) {
        return new SymbioteStatePacket(p.bond, p.compatibility, p.trust, p.stress, p.stamina, p.staminaMax(), p.hunger, p.livingArmorActive, p.bodySeized, p.mantleFurled, p.collectionEnabled, p.interactionEnabled, p.farmingEnabled, p.breedingEnabled, p.cropsEnabled, p.helperEnabled, p.jumpAutoCatchEnabled, p.fullHiding, SeparationAbility.isActive(p, gameTime), SeparationAbility.isActive(p, gameTime) ? Integer.MAX_VALUE : 0, p.strain.ordinal(), p.stage.ordinal(), p.variantId, p.allBlackDominion, p.allBlackAbility, p.allBlackStoredFollowers, p.vaelStoredServants, p.vaelExcavationEnabled, p.vaelToxinFocusEnabled, p.selectedAbility, p.colossusBiomass, p.colossusState);
    }

    /**
     * Writes in exactly the sequence decode reads: seven ints, eleven booleans, the separation
     * flag and its tick count, the strain and stage ordinals, the variant string, four ints, two
     * booleans, then the last three ints.
     */
    public static void encode(SymbioteStatePacket p, FriendlyByteBuf buf) {
        buf.m_130130_(p.bond);
        buf.m_130130_(p.compatibility);
        buf.m_130130_(p.trust);
        buf.m_130130_(p.stress);
        buf.m_130130_(p.stamina);
        buf.m_130130_(p.staminaMax);
        buf.m_130130_(p.hunger);
        buf.writeBoolean(p.armor);
        buf.writeBoolean(p.seized);
        buf.writeBoolean(p.mantleFurled);
        buf.writeBoolean(p.collectionEnabled);
        buf.writeBoolean(p.interactionEnabled);
        buf.writeBoolean(p.farmingEnabled);
        buf.writeBoolean(p.breedingEnabled);
        buf.writeBoolean(p.cropsEnabled);
        buf.writeBoolean(p.helperEnabled);
        buf.writeBoolean(p.jumpAutoCatchEnabled);
        buf.writeBoolean(p.fullHiding);
        buf.writeBoolean(p.separationActive);
        buf.m_130130_(p.separationTicksRemaining);
        buf.m_130130_(p.strain);
        buf.m_130130_(p.stage);
        // A null variantId is written as the empty string, so the client receives "" rather than
        // null; the 64 here matches the m_130136_(64) call in decode.
        buf.m_130072_(p.variantId == null ? "" : p.variantId, 64);
        buf.m_130130_(p.allBlackDominion);
        buf.m_130130_(p.allBlackAbility);
        buf.m_130130_(p.allBlackStoredFollowers);
        buf.m_130130_(p.vaelStoredServants);
        buf.writeBoolean(p.vaelExcavationEnabled);
        buf.writeBoolean(p.vaelToxinFocusEnabled);
        buf.m_130130_(p.selectedAbility);
        buf.m_130130_(p.colossusBiomass);
        buf.m_130130_(p.colossusState);
    }

    /**
     * Java evaluates arguments left to right, so each read takes the next value in the order
     * encode wrote it, and the record's component order maps those values to fields.
     */
    public static SymbioteStatePacket decode(FriendlyByteBuf buf) {
        return new SymbioteStatePacket(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130136_(64), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(SymbioteStatePacket p, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        // enqueueWork moves the update onto the main thread instead of the network thread.
        // unsafeRunWhenOn with Dist.CLIENT runs the inner body only on the client distribution,
        // which keeps the SymbioteClientState call from running on a dedicated server.
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // Clamping example: if an enum had four constants, a received ordinal of 9 would map
            // to index 3 and -2 to index 0. An out-of-range value therefore picks the nearest end
            // constant instead of throwing an ArrayIndexOutOfBoundsException.
            SymbioteStrain[] ss = SymbioteStrain.values();
            BondStage[] bs = BondStage.values();
            // Ordinals from the wire are clamped into the enum ranges
            SymbioteClientState.apply(p.bond, p.compatibility, p.trust, p.stress, p.stamina, p.staminaMax, p.hunger, p.armor, p.seized, p.mantleFurled, p.collectionEnabled, p.interactionEnabled, p.farmingEnabled, p.breedingEnabled, p.cropsEnabled, p.helperEnabled, p.jumpAutoCatchEnabled, p.fullHiding, p.separationActive, p.separationTicksRemaining, ss[Math.max(0,Math.min(ss.length-1,p.strain))], bs[Math.max(0,Math.min(bs.length-1,p.stage))], p.variantId, p.allBlackDominion, p.allBlackAbility, p.allBlackStoredFollowers, p.vaelStoredServants, p.vaelExcavationEnabled, p.vaelToxinFocusEnabled, p.selectedAbility, p.colossusBiomass, p.colossusState);
        }));
        // Marked as handled right after queuing, before the queued work has run.
        c.setPacketHandled(true);
    }
}
