// Stand-in for the Curios API class top.theillusivec4.curios.api.SlotResult: only what the mod calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

/** A found curio: its slot type, index and stack. */
public record SlotResult(String identifier, int index, ItemStack stack) {
}
