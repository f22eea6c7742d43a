// Stand-in for the host class net.minecraft.sounds.SoundEvents: only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** Vanilla sounds the mod names; ids not evident from the mod's use keep the field name. */
public class SoundEvents {
    /**
     * Every sound but f_11699_ takes its field name as its path here, whereas in the game each
     * field holds its real sound id.
     */
    public static final SoundEvent f_11668_ = reg("f_11668_");
    public static final SoundEvent f_11699_ = reg("block.bell.use");
    public static final SoundEvent f_11705_ = reg("f_11705_");
    public static final SoundEvent f_11769_ = reg("f_11769_");
    public static final SoundEvent f_11770_ = reg("f_11770_");
    public static final SoundEvent f_11771_ = reg("f_11771_");
    public static final SoundEvent f_11777_ = reg("f_11777_");
    public static final SoundEvent f_11778_ = reg("f_11778_");
    public static final SoundEvent f_11781_ = reg("f_11781_");
    public static final SoundEvent f_11798_ = reg("f_11798_");
    public static final SoundEvent f_11852_ = reg("f_11852_");
    public static final SoundEvent f_11871_ = reg("f_11871_");
    public static final SoundEvent f_11874_ = reg("f_11874_");
    public static final SoundEvent f_11912_ = reg("f_11912_");
    public static final SoundEvent f_11913_ = reg("f_11913_");
    public static final SoundEvent f_11937_ = reg("f_11937_");
    public static final SoundEvent f_11970_ = reg("f_11970_");
    public static final SoundEvent f_11983_ = reg("f_11983_");
    public static final SoundEvent f_12287_ = reg("f_12287_");
    public static final SoundEvent f_12288_ = reg("f_12288_");
    public static final SoundEvent f_12346_ = reg("f_12346_");
    public static final SoundEvent f_12357_ = reg("f_12357_");
    public static final SoundEvent f_12376_ = reg("f_12376_");
    public static final SoundEvent f_12388_ = reg("f_12388_");
    public static final SoundEvent f_12393_ = reg("f_12393_");
    public static final SoundEvent f_12417_ = reg("f_12417_");
    public static final SoundEvent f_12470_ = reg("f_12470_");
    public static final SoundEvent f_12520_ = reg("f_12520_");
    public static final SoundEvent f_12563_ = reg("f_12563_");
    public static final SoundEvent f_144050_ = reg("f_144050_");
    public static final SoundEvent f_144243_ = reg("f_144243_");
    public static final SoundEvent f_215734_ = reg("f_215734_");
    public static final SoundEvent f_215750_ = reg("f_215750_");
    public static final SoundEvent f_215762_ = reg("f_215762_");
    public static final SoundEvent f_215769_ = reg("f_215769_");
    public static final SoundEvent f_215771_ = reg("f_215771_");
    public static final SoundEvent f_215779_ = reg("f_215779_");

    /**
     * Only builds the event; the game's version also registers it in the sound-event registry.
     */
    private static SoundEvent reg(String path) { return SoundEvent.m_262824_(new ResourceLocation("minecraft", path)); }
}
