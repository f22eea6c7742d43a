/*
 * Handles a client request with no payload to fit a dragonfly module into the chestplate in slot 0
 * of the sender's open anvil menu. On the server thread it checks the menu and the chestplate,
 * then searches the main inventory for either a module that already holds a stored elytra tag, or
 * a raw module plus a loose Items.f_42741_ stack. It charges 12 or 20 from player.f_36078_ and
 * writes a changed copy of the chestplate back into slot 0. Every check runs before any stack
 * changes, so a rejected request leaves the inventory as it was.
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
import net.minecraft.world.item.Items;
import net.minecraftforge.network.NetworkEvent;

public record NanoDragonflyInstallPacket() {
  public static void encode(NanoDragonflyInstallPacket msg, FriendlyByteBuf buffer) {
  }

  public static NanoDragonflyInstallPacket decode(FriendlyByteBuf buffer) {
    return new NanoDragonflyInstallPacket();
  }

  public static void handle(NanoDragonflyInstallPacket msg, Supplier<NetworkEvent.Context> ctxSupplier) {
    NetworkEvent.Context ctx = ctxSupplier.get();
    ctx.enqueueWork(() -> {
      ServerPlayer player = ctx.getSender();
      if (player == null || !(player.f_36096_ instanceof AnvilMenu menu) || !menu.m_6875_(player)) {
        return;
      }
      // The request is refused while the m_142621_ stack or slot 1 holds anything, so the install
      // never lands on top of another item there.
      if (!menu.m_142621_().m_41619_() || !menu.m_38853_(1).m_7993_().m_41619_()) {
        return;
      }
      Slot source = menu.m_38853_(0);
      ItemStack chestplate = source.m_7993_();
      if (!chestplate.m_150930_(SymbioteHunterContent.CHESTPLATE.get())
          || chestplate.m_41613_() != 1
          || SymbioteHunterContent.isGenerated(chestplate)
          || SymbioteHunterContent.hasDragonflyModule(chestplate)) {
        return;
      }

      // A module that already carries an elytra is preferred over a raw module plus a loose elytra
      int loadedSlot = -1;
      int rawSlot = -1;
      int elytraSlot = -1;
      // Scans f_35974_ in index order and keeps only the first match of each kind. A loaded module
      // whose stored tag fails validStoredElytra falls to the else branch but is still not taken
      // as raw, because it counts as loaded. The elytra search runs on every stack regardless of
      // the module branches.
      for (int i = 0; i < player.m_150109_().f_35974_.size(); i++) {
        ItemStack stack = player.m_150109_().f_35974_.get(i);
        if (loadedSlot == -1
            && SymbioteHunterContent.hasLoadedDragonflyModule(stack)
            && validStoredElytra(stack.m_41783_().m_128469_("NanoDragonflyStoredElytra"))) {
          loadedSlot = i;
        } else if (rawSlot == -1
            && stack.m_150930_(SymbioteHunterContent.DRAGONFLY_MODULE.get())
            && !SymbioteHunterContent.hasLoadedDragonflyModule(stack)) {
          rawSlot = i;
        }
        if (elytraSlot == -1 && stack.m_150930_(Items.f_42741_)) {
          elytraSlot = i;
        }
      }

      boolean installStored = loadedSlot >= 0;
      if (!installStored && (rawSlot < 0 || elytraSlot < 0)) {
        return;
      }

      // A pre-loaded module costs 12 and a raw module plus loose elytra costs 20. When
      // m_150110_().f_35937_ is set, both this level check and the later deduction are skipped.
      int cost = installStored ? 12 : 20;
      if (!player.m_150110_().f_35937_ && player.f_36078_ < cost) {
        return;
      }

      CompoundTag storedElytra;
      if (installStored) {
        storedElytra = player.m_150109_().f_35974_.get(loadedSlot).m_41783_()
            .m_128469_("NanoDragonflyStoredElytra").m_6426_();
      } else {
        // The loose stack is copied and its count set to 1 before being saved, so a stack of
        // several saves as one, and the m_41774_(1) below takes exactly one from the source.
        ItemStack elytra = player.m_150109_().f_35974_.get(elytraSlot).m_41777_();
        elytra.m_41764_(1);
        storedElytra = elytra.m_41739_(new CompoundTag());
      }
      if (!validStoredElytra(storedElytra)) {
        return;
      }

      ItemStack transformed = chestplate.m_41777_();
      transformed.m_41784_().m_128379_("NanoDragonflyModuleInstalled", true);
      transformed.m_41784_().m_128365_("NanoDragonflyStoredElytra", storedElytra);
      // Takes one from whichever module slot was chosen, and on the raw path one from the elytra
      // slot as well.
      player.m_150109_().f_35974_.get(installStored ? loadedSlot : rawSlot).m_41774_(1);
      if (!installStored) {
        player.m_150109_().f_35974_.get(elytraSlot).m_41774_(1);
      }
      if (!player.m_150110_().f_35937_) {
        player.m_6749_(-cost);
      }

      source.m_5852_(transformed);
      source.m_6654_();
      player.m_150109_().m_6596_();
      menu.m_6199_(source.f_40218_);
      menu.m_38946_();
    });
    ctx.setPacketHandled(true);
  }

  /**
   * Accepts only a non-null, non-empty compound that m_41712_ turns into an Items.f_42741_ stack.
   */
  private static boolean validStoredElytra(CompoundTag tag) {
    return tag != null && !tag.m_128456_() && ItemStack.m_41712_(tag).m_150930_(Items.f_42741_);
  }
}
