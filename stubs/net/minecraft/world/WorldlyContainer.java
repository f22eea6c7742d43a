// Stand-in for the host interface net.minecraft.world.WorldlyContainer: only what the mod calls.
package net.minecraft.world;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

/** A container whose slots take items only from some sides. */
public interface WorldlyContainer extends Container {
    boolean m_7155_(int slot, ItemStack stack, @Nullable Direction side);
}
