/*
 * Handles a scan request on the server. A target id of -1 returns the stored archive. Any other id
 * must name a living entity within range and near the scanner's view line, and that entity is
 * analysed, stored and sent back as one entry. Requests are throttled by a tick stamp kept in the
 * player's persistent data.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.compat.NanoScannerData;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

public record NanoScanRequestPacket(int targetId) {
  public static void encode(NanoScanRequestPacket packet, FriendlyByteBuf buffer) {
    buffer.m_130130_(packet.targetId);
  }

  public static NanoScanRequestPacket decode(FriendlyByteBuf buffer) {
    return new NanoScanRequestPacket(buffer.m_130242_());
  }

  public static void handle(NanoScanRequestPacket packet, Supplier<NetworkEvent.Context> context) {
    NetworkEvent.Context ctx = context.get();
    ctx.enqueueWork(() -> {
      ServerPlayer scanner = ctx.getSender();
      if (scanner == null || !SymbioteHunterContent.isNanoScannerReady(scanner)) {
        return;
      }
      // Rate limit: at most one request every 8 ticks
      long now = scanner.m_284548_().m_46467_();
      long next = scanner.getPersistentData().m_128454_("suNanoScanNextPacket");
      // Example: a request accepted at tick 100 stores 108, so one at 105 is dropped and one at
      // 108 passes.
      if (now < next) {
        return;
      }
      scanner.getPersistentData().m_128356_("suNanoScanNextPacket", now + 8L);

      // -1 requests the whole archive instead of a new scan
      if (packet.targetId() == -1) {
        ModNetwork.sendNanoArchive(scanner, NanoScannerData.load(scanner));
        return;
      }

      Entity raw = scanner.m_284548_().m_6815_(packet.targetId());
      // Only another LivingEntity that passes m_6084_ can be scanned.
      if (!(raw instanceof LivingEntity target) || target == scanner || !target.m_6084_()) {
        return;
      }
      // The bound is 24 squared, which is 576.
      if (scanner.m_20280_(target) > 24.0D * 24.0D) {
        return;
      }

      // The target's center must lie close to the scanner's view ray
      Vec3 origin = scanner.m_146892_();
      Vec3 look = scanner.m_20154_().m_82541_();
      Vec3 center = target.m_20191_().m_82399_();
      Vec3 toTarget = center.m_82546_(origin);
      if (toTarget.m_82556_() < 1.0E-6D) {
        return;
      }
      // along is how far the target's center lies along the normalised look vector. Targets behind
      // the eye or more than 25.5 along it are ignored.
      double along = toTarget.m_82526_(look);
      if (along < 0.0D || along > 25.5D) {
        return;
      }
      Vec3 closest = origin.m_82549_(look.m_82490_(along));
      // The tolerances grow with target size but have floors. A width of 0.6 gives 0.54, so
      // horizontal stays at 1.55. A height of 3.0 gives 2.25, which is above the 1.8 floor.
      double horizontal = Math.max(1.55D, target.m_20205_() * 0.9D);
      double vertical = Math.max(1.8D, target.m_20206_() * 0.75D);
      Vec3 delta = center.m_82546_(closest);
      // Side error uses only x and z and is compared squared, while vertical error is checked on
      // its own.
      double sideError = delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_;
      if (Math.abs(delta.f_82480_) > vertical || sideError > horizontal * horizontal) {
        return;
      }
      // m_142582_ runs only after the cheaper geometric checks have passed.
      if (!scanner.m_142582_(target)) {
        return;
      }

      NanoScannerData.Entry entry = NanoScannerData.analyze(scanner, target);
      NanoScannerData.store(scanner, entry);
      ModNetwork.sendNanoEntry(scanner, entry);
    });
    ctx.setPacketHandled(true);
  }
}
