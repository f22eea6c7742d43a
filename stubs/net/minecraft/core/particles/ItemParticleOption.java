// Stand-in for the host class net.minecraft.core.particles.ItemParticleOption: only what the mod calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

/** Bits of an item. */
public class ItemParticleOption implements ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack stack;
    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack stack) { this.type = type; this.stack = stack.m_41777_(); }
    public ItemStack stack() { return stack; }
    @Override public ParticleType<ItemParticleOption> getType() { return type; }
}
