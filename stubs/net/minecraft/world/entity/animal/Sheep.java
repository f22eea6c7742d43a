// Stand-in for the host class net.minecraft.world.entity.animal.Sheep: only what the mod calls.
package net.minecraft.world.entity.animal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;

/** A sheep: wool colour and shearing. */
public class Sheep extends Animal {
    private DyeColor color = DyeColor.WHITE;
    private boolean sheared;

    public Sheep(EntityType<? extends Sheep> type, Level level) { super(type, level); }

    public DyeColor m_29874_() { return color; }
    public void m_29855_(DyeColor color) { this.color = color; }
    public boolean m_6220_() { return m_6084_() && !sheared && !m_6162_(); }
    /**
     * Shearing here only sets the flag, unlike Minecraft, which also plays the shear sound and
     * drops wool.
     */
    public void m_5851_(SoundSource source) { sheared = true; }

    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("Sheared", sheared); tag.m_128405_("Color", color.ordinal()); }
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); sheared = tag.m_128471_("Sheared"); color = DyeColor.values()[tag.m_128451_("Color")]; }
}
