// Stand-in for the host class net.minecraft.world.entity.ai.attributes.Attributes: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla attributes, registered under minecraft:<name>. */
public final class Attributes {
    public static final Attribute f_22276_ = reg("generic.max_health", 20.0D, 1.0D, 1024.0D);
    public static final Attribute f_22277_ = reg("generic.follow_range", 32.0D, 0.0D, 2048.0D);
    public static final Attribute f_22278_ = reg("generic.knockback_resistance", 0.0D, 0.0D, 1.0D);
    public static final Attribute f_22279_ = reg("generic.movement_speed", 0.7D, 0.0D, 1024.0D);
    public static final Attribute f_22281_ = reg("generic.attack_damage", 2.0D, 0.0D, 2048.0D);
    public static final Attribute f_22282_ = reg("generic.attack_knockback", 0.0D, 0.0D, 5.0D);
    public static final Attribute f_22283_ = reg("generic.attack_speed", 4.0D, 0.0D, 1024.0D);
    public static final Attribute f_22284_ = reg("generic.armor", 0.0D, 0.0D, 30.0D);
    public static final Attribute f_22285_ = reg("generic.armor_toughness", 0.0D, 0.0D, 20.0D);

    private static Attribute reg(String name, double defaultValue, double min, double max) {
        // The game also marks some of these, such as max health and movement speed, as synced to
        // clients; this stub never sets that flag.
        Attribute attribute = new Attribute("attribute.name." + name, defaultValue, min, max);
        ForgeRegistries.ATTRIBUTES.register(new ResourceLocation("minecraft", name), attribute);
        return attribute;
    }

    private Attributes() {}
}
