/*
 * Carries a list of item stacks to the client and stores them in ApexInventoryClientCache. encode
 * writes the count and then every stack, and decode reads them back in that order. handle passes
 * the decoded list to the client cache.
 */
package com.obdenix.symbiotesunleashed.network;

import com.obdenix.symbiotesunleashed.client.ApexInventoryClientCache;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ApexInventorySyncPacket(List<ItemStack> items) {
    public static void encode(ApexInventorySyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.items.size());
        for (ItemStack stack : msg.items) buf.m_130055_(stack);
    }

    public static ApexInventorySyncPacket decode(FriendlyByteBuf buf) {
        // A negative count becomes 0, and at most 109 entries are kept; for example, 120 declared
        // gives 109 kept and 11 read but discarded.
        int declared = Math.max(0, buf.m_130242_());
        int size = Math.min(109, declared);
        NonNullList<ItemStack> items = NonNullList.m_122780_(size, ItemStack.f_41583_);
        // Every declared stack is read so the buffer stays aligned; only the first entries are kept.
        for (int i = 0; i < declared; i++) {
            ItemStack stack = buf.m_130267_();
            if (i < size) {
            	items.set(i, stack);
            }
        }
        return new ApexInventorySyncPacket(items);
    }

    public static void handle(ApexInventorySyncPacket msg, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The cache update is queued onto the main thread and runs only on the client side.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ApexInventoryClientCache.set(msg.items)));
        ctx.setPacketHandled(true);
    }
}
