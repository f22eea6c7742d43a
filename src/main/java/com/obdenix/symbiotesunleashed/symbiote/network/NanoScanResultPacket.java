/*
 * Carries scan results from the server to the client. A message is either a clear-archive signal
 * with no entry, or one NanoScannerData.Entry whose optional nested symbiote entry is written
 * recursively. writeEntry and readEntry must use the same field order and the same string length
 * limits, or every field after a mismatch is misread. Handling calls NanoScannerClient.receive
 * only on the client dist.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.client.NanoScannerClient;
import com.obdenix.symbiotesunleashed.compat.NanoScannerData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record NanoScanResultPacket(boolean clearArchive, NanoScannerData.Entry entry) {
  public static void encode(NanoScanResultPacket message, FriendlyByteBuf buffer) {
    buffer.writeBoolean(message.clearArchive());
    // A clear message writes only the flag, so decode returns a null entry for it.
    if (message.clearArchive()) {
      return;
    }
    writeEntry(buffer, message.entry());
  }

  private static void writeEntry(FriendlyByteBuf buffer, NanoScannerData.Entry entry) {
    buffer.m_130072_(entry.key(), 128);
    buffer.m_130072_(entry.name(), 128);
    buffer.m_130072_(entry.species(), 128);
    buffer.m_130072_(entry.phenotype(), 96);
    buffer.m_130072_(entry.threat(), 24);
    buffer.m_130072_(entry.weakness(), 192);
    buffer.m_130072_(entry.abilities(), 192);
    buffer.m_130072_(entry.behavior(), 192);
    buffer.m_130072_(entry.containment(), 240);
    buffer.m_130072_(entry.host(), 80);
    buffer.writeFloat(entry.health());
    buffer.writeFloat(entry.maxHealth());
    buffer.m_130072_(entry.purpose(), 240);
    // A presence flag comes before the nested entry. That entry can carry its own symbiote, and
    // the recursion ends at the first false flag.
    buffer.writeBoolean(entry.symbiote() != null);
    if (entry.symbiote() != null) {
      writeEntry(buffer, entry.symbiote());
    }
  }

  public static NanoScanResultPacket decode(FriendlyByteBuf buffer) {
    boolean clear = buffer.readBoolean();
    if (clear) {
      return new NanoScanResultPacket(true, null);
    }
    return new NanoScanResultPacket(false, readEntry(buffer));
  }

  private static NanoScannerData.Entry readEntry(FriendlyByteBuf buffer) {
    String key = buffer.m_130136_(128);
    String name = buffer.m_130136_(128);
    String species = buffer.m_130136_(128);
    String phenotype = buffer.m_130136_(96);
    String threat = buffer.m_130136_(24);
    String weakness = buffer.m_130136_(192);
    String abilities = buffer.m_130136_(192);
    String behavior = buffer.m_130136_(192);
    String containment = buffer.m_130136_(240);
    String host = buffer.m_130136_(80);
    float health = buffer.readFloat();
    float maxHealth = buffer.readFloat();
    String purpose = buffer.m_130136_(240);
    NanoScannerData.Entry symbiote = buffer.readBoolean() ? readEntry(buffer) : null;
    // The constructor order differs from the wire order: symbiote comes before purpose here, even
    // though purpose is read first.
    return new NanoScannerData.Entry(key, name, species, phenotype, threat, weakness,
        abilities, behavior, containment, host, health, maxHealth, symbiote, purpose);
  }

  public static void handle(NanoScanResultPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
    NetworkEvent.Context context = contextSupplier.get();
    // Thanks to the nested lambda, NanoScannerClient is referenced only when running on
    // Dist.CLIENT.
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
        Dist.CLIENT, () -> () -> NanoScannerClient.receive(message)));
    context.setPacketHandled(true);
  }
}
