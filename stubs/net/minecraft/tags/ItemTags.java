// Stand-in for the host class net.minecraft.tags.ItemTags: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Item tags (members are bound by the stand-in's item side). */
public final class ItemTags {
    private ItemTags() {}
    private static final ResourceKey<Registry<Item>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("minecraft", "item"));
    /** planks */
    public static final TagKey<Item> f_13168_ = tag("planks");
    /** logs */
    public static final TagKey<Item> f_13182_ = tag("logs");
    /** shovels */
    public static final TagKey<Item> f_271138_ = tag("shovels");
    /** axes */
    public static final TagKey<Item> f_271207_ = tag("axes");
    /** pickaxes */
    public static final TagKey<Item> f_271360_ = tag("pickaxes");
    /** swords */
    public static final TagKey<Item> f_271388_ = tag("swords");
    private static TagKey<Item> tag(String name) { return TagKey.m_203882_(REGISTRY, new ResourceLocation("minecraft", name)); }
}
