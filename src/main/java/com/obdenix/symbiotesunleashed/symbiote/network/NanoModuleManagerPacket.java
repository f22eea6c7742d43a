/*
 * Handles a client request to remove one module from the chestplate in slot 0 of the sender's
 * anvil menu and return that module as an item. The packet carries a single varint, the module
 * index, and the switch below maps it to eye, jetpack, dragonfly or blade. On the server thread
 * the handler checks the menu, slot 1 and the chestplate, then edits the tag of a copy. It writes
 * that copy back into slot 0 and passes the removed module to the inventory's m_36054_.
 */
package com.obdenix.symbiotesunleashed.symbiote.network;

import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record NanoModuleManagerPacket(int module) {
  public static void encode(NanoModuleManagerPacket msg, FriendlyByteBuf buffer) {
    // The varint written with m_130130_ is read back with m_130242_, so the two must stay paired.
    buffer.m_130130_(msg.module);
  }

  public static NanoModuleManagerPacket decode(FriendlyByteBuf buffer) {
    return new NanoModuleManagerPacket(buffer.m_130242_());
  }

  public static void handle(NanoModuleManagerPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
    NetworkEvent.Context ctx = ctxSupplier.get();
    ctx.enqueueWork(() -> {
      ServerPlayer player = ctx.getSender();
      // Any index outside 0 to 3 is dropped here, which is why the switch can treat every
      // remaining value as the blade case.
      if (player == null || !(player.f_36096_ instanceof AnvilMenu menu) || !menu.m_6875_(player)
          || msg.module < 0 || msg.module > 3) {
        return;
      }
      // The request is also refused when the inventory's m_36062_ returns a negative value.
      if (!menu.m_142621_().m_41619_() || player.m_150109_().m_36062_() < 0) {
        return;
      }

      Slot sourceSlot = menu.m_38853_(0);
      ItemStack source = sourceSlot.m_7993_();
      // The chestplate must be a single item and not generated, and it must already have a tag,
      // since every case reads its module keys from it.
      if (!source.m_150930_(SymbioteHunterContent.CHESTPLATE.get())
          || source.m_41613_() != 1
          || SymbioteHunterContent.isGenerated(source)
          || !source.m_41782_()) {
        return;
      }
      if (!menu.m_38853_(1).m_7993_().m_41619_()) {
        return;
      }

      // Edits go to a copy, and each case returns before the slot is touched if the requested
      // module is absent. For example, module 1 on a chestplate without a jetpack changes nothing.
      ItemStack modified = source.m_41777_();
      CompoundTag tag = modified.m_41784_();
      ItemStack removed;
      // 0 = eye, 1 = jetpack, 2 = dragonfly, 3 = blade
      switch (msg.module) {
        case 0 -> {
          if (!SymbioteHunterContent.hasEyeModule(modified)) {
            return;
          }
          removed = new ItemStack(SymbioteHunterContent.NANO_EYE_MODULE.get());
          tag.m_128473_("NanoEyeModuleInstalled");
          tag.m_128473_("NanoEyeModuleActive");
          tag.m_128473_("NanoEyeModuleBuilding");
          tag.m_128473_("NanoEyeModuleRetracting");
          tag.m_128473_("NanoEyeModuleStart");
        }
        case 1 -> {
          if (!SymbioteHunterContent.hasJetpackModule(modified)) {
            return;
          }
          removed = new ItemStack(SymbioteHunterContent.JETPACK_MODULE.get());
          // Fuel tier, fuel ticks and cooldown are copied onto the returned module only when
          // present, so that state leaves with the module instead of being dropped.
          if (tag.m_128441_("NanoJetpackFuelTier")) {
            removed.m_41784_().m_128405_("NanoJetpackFuelTier", tag.m_128451_("NanoJetpackFuelTier"));
          }
          if (tag.m_128441_("NanoJetpackFuelTicks")) {
            removed.m_41784_().m_128405_("NanoJetpackFuelTicks", tag.m_128451_("NanoJetpackFuelTicks"));
          }
          if (tag.m_128441_("NanoJetpackCooldownUntil")) {
            removed.m_41784_().m_128356_("NanoJetpackCooldownUntil", tag.m_128454_("NanoJetpackCooldownUntil"));
          }
          // Along with the install flag, the active, deploying, retracting and start keys are
          // cleared so the chestplate keeps no leftover jetpack state.
          tag.m_128473_("NanoSuitJetpackModule");
          tag.m_128473_("NanoJetpackFuelTier");
          tag.m_128473_("NanoJetpackFuelTicks");
          tag.m_128473_("NanoJetpackCooldownUntil");
          tag.m_128473_("NanoSuitJetpackActive");
          tag.m_128473_("NanoSuitJetpackDeploying");
          tag.m_128473_("NanoSuitJetpackRetracting");
          tag.m_128473_("NanoSuitJetpackStart");
        }
        case 2 -> {
          if (!SymbioteHunterContent.hasDragonflyModule(modified)) {
            return;
          }
          removed = new ItemStack(SymbioteHunterContent.DRAGONFLY_MODULE.get());
          // The stored elytra compound moves to the returned module under the same key that
          // NanoDragonflyInstallPacket reads from a loaded module.
          removed.m_41784_().m_128365_("NanoDragonflyStoredElytra", tag.m_128469_("NanoDragonflyStoredElytra").m_6426_());
          tag.m_128473_("NanoDragonflyModuleInstalled");
          tag.m_128473_("NanoDragonflyStoredElytra");
          tag.m_128473_("NanoDragonflyWingsActive");
          tag.m_128473_("NanoDragonflyWingsDeploying");
          tag.m_128473_("NanoDragonflyWingsRetracting");
          tag.m_128473_("NanoDragonflyTransitionStart");
        }
        default -> {
          if (!SymbioteHunterContent.hasBladeModule(modified)) {
            return;
          }
          removed = new ItemStack(SymbioteHunterContent.BLADE_MODULE.get());
          tag.m_128473_("NanoBladeModuleInstalled");
          tag.m_128473_("NanoBladeLastSwing");
        }
      }

      // The slot and the menu are updated before the module is handed out, and m_38946_ runs last.
      sourceSlot.m_5852_(modified);
      sourceSlot.m_6654_();
      menu.m_6199_(sourceSlot.f_40218_);
      player.m_150109_().m_36054_(removed);
      menu.m_38946_();
    });
    ctx.setPacketHandled(true);
  }
}
