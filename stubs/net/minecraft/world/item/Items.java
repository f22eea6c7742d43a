// Stand-in for the host class net.minecraft.world.item.Items: only what the mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.world.food.FoodProperties;

/** Vanilla items the mod names; each is its own Item with its registry id. Ids not evident from the mod's use keep the field name. */
public class Items {
    private static final Map<String, Item> BY_ID = new HashMap<>();
    private static final Map<Item, String> IDS = new IdentityHashMap<>();

    public static final Item f_41852_ = reg("air", new Item(new Item.Properties()));
    public static final Item f_41837_ = reg("f_41837_", new Item(new Item.Properties()));
    public static final Item f_41863_ = reg("cobweb", new Item(new Item.Properties()));
    public static final Item f_41939_ = reg("f_41939_", new Item(new Item.Properties()));
    /**
     * Torches and cobweb are plain items here and cannot be placed, unlike the game's block items.
     */
    public static final Item f_42000_ = reg("torch", new Item(new Item.Properties()));
    public static final Item f_42053_ = reg("soul_torch", new Item(new Item.Properties()));
    public static final Item f_42146_ = reg("f_42146_", new Item(new Item.Properties()));
    public static final Item f_42329_ = reg("f_42329_", new Item(new Item.Properties()));
    public static final Item f_42402_ = reg("f_42402_", new Item(new Item.Properties()));
    public static final Item f_42409_ = reg("f_42409_", new Item(new Item.Properties()));
    public static final Item f_42413_ = reg("f_42413_", new Item(new Item.Properties()));
    public static final Item f_42415_ = reg("diamond", new Item(new Item.Properties()));
    public static final Item f_42419_ = reg("netherite_ingot", new Item(new Item.Properties()));
    public static final Item f_42436_ = reg("f_42436_", new Item(new Item.Properties()));
    /**
     * The game's bucket stacks to 16 and its water bucket to 1, and both pick up or pour water;
     * here they are plain 64-stacks with no use.
     */
    public static final Item f_42446_ = reg("bucket", new Item(new Item.Properties()));
    public static final Item f_42447_ = reg("water_bucket", new Item(new Item.Properties()));
    public static final Item f_42501_ = reg("f_42501_", new Item(new Item.Properties()));
    public static final Item f_42532_ = reg("f_42532_", new Item(new Item.Properties()));
    public static final Item f_42572_ = reg("sugar", new Item(new Item.Properties()));
    public static final Item f_42573_ = reg("f_42573_", new Item(new Item.Properties()));
    public static final Item f_42574_ = reg("shears", new ShearsItem(new Item.Properties().m_41503_(238)));
    public static final Item f_42591_ = reg("f_42591_", new Item(new Item.Properties()));
    public static final Item f_42594_ = reg("f_42594_", new Item(new Item.Properties()));
    public static final Item f_42613_ = reg("f_42613_", new Item(new Item.Properties()));
    public static final Item f_42616_ = reg("emerald", new Item(new Item.Properties()));
    public static final Item f_42677_ = reg("f_42677_", new Item(new Item.Properties()));
    public static final Item f_42715_ = reg("f_42715_", new Item(new Item.Properties()));
    public static final Item f_42730_ = reg("f_42730_", new Item(new Item.Properties()));
    public static final Item f_151049_ = reg("f_151049_", new Item(new Item.Properties()));
    public static final Item f_220224_ = reg("f_220224_", new Item(new Item.Properties()));
    /**
     * No food here carries the game's status effects, such as the hunger from raw chicken and
     * rotten flesh or the poison from pufferfish.
     */
    public static final Item f_42579_ = reg("beef", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(3).m_38758_(0.3F).m_38757_().m_38767_())));
    public static final Item f_42485_ = reg("porkchop", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(3).m_38758_(0.3F).m_38757_().m_38767_())));
    public static final Item f_42581_ = reg("chicken", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(2).m_38758_(0.3F).m_38757_().m_38767_())));
    public static final Item f_42658_ = reg("mutton", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(2).m_38758_(0.3F).m_38757_().m_38767_())));
    public static final Item f_42697_ = reg("rabbit", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(3).m_38758_(0.3F).m_38757_().m_38767_())));
    public static final Item f_42526_ = reg("cod", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(2).m_38758_(0.1F).m_38757_().m_38767_())));
    public static final Item f_42527_ = reg("salmon", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(2).m_38758_(0.1F).m_38757_().m_38767_())));
    public static final Item f_42528_ = reg("pufferfish", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(1).m_38758_(0.1F).m_38757_().m_38767_())));
    public static final Item f_42529_ = reg("tropical_fish", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(1).m_38758_(0.1F).m_38757_().m_38767_())));
    public static final Item f_42583_ = reg("rotten_flesh", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(4).m_38758_(0.1F).m_38757_().m_38767_())));
    public static final Item f_42687_ = reg("cookie", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(2).m_38758_(0.1F).m_38767_())));
    /**
     * The game's honey bottle stacks to 16, clears poison and hands back a glass bottle; here it
     * only feeds.
     */
    public static final Item f_42787_ = reg("honey_bottle", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(6).m_38758_(0.1F).m_38767_())));
    public static final Item f_42780_ = reg("sweet_berries", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(2).m_38758_(0.1F).m_38767_())));
    public static final Item f_151079_ = reg("glow_berries", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(2).m_38758_(0.1F).m_38767_())));
    public static final Item f_42388_ = reg("diamond_sword", new SwordItem(Tiers.DIAMOND, 3, -2.4F, new Item.Properties()));
    /**
     * The game's diamond shovel adds 1.5 attack damage, not 1.
     */
    public static final Item f_42389_ = reg("diamond_shovel", new ShovelItem(Tiers.DIAMOND, 1, -3.0F, new Item.Properties()));
    public static final Item f_42390_ = reg("diamond_pickaxe", new PickaxeItem(Tiers.DIAMOND, 1, -2.8F, new Item.Properties()));
    public static final Item f_42391_ = reg("diamond_axe", new AxeItem(Tiers.DIAMOND, 5, -3.0F, new Item.Properties()));
    /**
     * A plain digger stands in for the game's hoe, so it cannot till soil.
     */
    public static final Item f_42392_ = reg("diamond_hoe", new DiggerItem(-3, 0.0F, Tiers.DIAMOND, net.minecraft.tags.BlockTags.f_144281_, new Item.Properties()));
    public static final Item f_42395_ = reg("netherite_pickaxe", new PickaxeItem(Tiers.NETHERITE, 1, -2.8F, new Item.Properties().m_41486_()));
    public static final Item f_42741_ = reg("elytra", new ElytraItem(new Item.Properties().m_41503_(432).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42747_ = reg("totem_of_undying", new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42589_ = reg("potion", new PotionItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42590_ = reg("glass_bottle", new Item(new Item.Properties()));

    private static Item reg(String name, Item item) {
        BY_ID.put("minecraft:" + name, item);
        IDS.put(item, "minecraft:" + name);
        net.minecraftforge.registries.ForgeRegistries.ITEMS.register(new net.minecraft.resources.ResourceLocation("minecraft", name), item);
        return item;
    }

    static String idOf(Item item) { return IDS.get(item); }
    static Item byId(String id) { return BY_ID.get(id.indexOf(':') < 0 ? "minecraft:" + id : id); }
}
