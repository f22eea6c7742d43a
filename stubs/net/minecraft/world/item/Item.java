// Stand-in for the host class net.minecraft.world.item.Item: only what the mod calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class Item implements ItemLike {
    /** Every item made in this process, so a saved id can be resolved back to its item. */
    static final List<Item> ALL = new ArrayList<>();
    final int maxStackSize;
    final int maxDamage;
    final Rarity rarity;
    final boolean fireResistant;
    final FoodProperties food;
    final Set<TagKey<Item>> tags = new HashSet<>();

    public Item(Properties p) {
        maxDamage = p.maxDamage;
        maxStackSize = p.maxDamage > 0 ? 1 : p.maxStackSize;
        rarity = p.rarity;
        fireResistant = p.fireResistant;
        food = p.food;
        synchronized (ALL) { ALL.add(this); }
    }

    @Override public Item m_5456_() { return this; }
    public ItemStack m_7968_() { return new ItemStack(this); }
    public FoodProperties m_41473_() { return food; }
    public Component m_41466_() { return Component.m_237115_(descriptionId()); }

    // ---- overridable behaviour ----
    public Component m_7626_(ItemStack stack) { return Component.m_237115_(descriptionId()); }
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {}
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // The game's use starts eating when the item is food and the player can eat; this stub
        // always passes, so food cannot be eaten through use here.
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) { return false; }
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {}
    public boolean m_5812_(ItemStack stack) { return stack.isEnchanted(); }
    public boolean m_142522_(ItemStack stack) { return stack.m_41773_() > 0; }
    public int m_142158_(ItemStack stack) {
        return stack.m_41776_() <= 0 ? 13 : Math.round(13.0F - stack.m_41773_() * 13.0F / stack.m_41776_());
    }
    public int m_142159_(ItemStack stack) {
        float left = stack.m_41776_() <= 0 ? 1.0F : Math.max(0.0F, (stack.m_41776_() - (float) stack.m_41773_()) / stack.m_41776_());
        return Mth.m_14169_(left / 3.0F, 1.0F, 1.0F);
    }
    /** Mining a block with the stack; true when the use counts. Plain items do nothing. */
    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) { return false; }
    /** Eating: a food item feeds a player and is used up by one. */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // The game eats through the entity, which also plays sounds, applies the food's effects
        // and keeps the stack for creative players; this stub only feeds a player and always takes
        // one.
        if (food != null) {
            if (entity instanceof Player player) player.m_36324_().m_38707_(food.m_38744_(), food.m_38745_());
            stack.m_41774_(1);
        }
        return stack;
    }

    // ---- Forge item extensions ----
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) { return ImmutableMultimap.of(); }
    /**
     * Forge's default allows the slot the game picks for the item, such as chest for an elytra;
     * this stub allows only the main hand for every item that does not override it.
     */
    public boolean canEquip(ItemStack stack, EquipmentSlot armorType, Entity entity) { return armorType == EquipmentSlot.MAINHAND; }
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) { return null; }
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) { return false; }
    /** Hands the item's client look (e.g. a custom renderer) to the consumer; plain items have none. */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {}

    // ---- stand-in internals ----
    float destroySpeed(ItemStack stack, BlockState state) { return 1.0F; }
    boolean correctToolFor(BlockState state) { return false; }

    /** The item's registry id: vanilla items carry their own, mod items come from the item registry. */
    String id() {
        String own = Items.idOf(this);
        if (own != null) return own;
        try {
            ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(this);
            if (key != null) return key.toString();
        } catch (RuntimeException ignored) {
        }
        return "minecraft:unregistered_" + Integer.toHexString(System.identityHashCode(this));
    }

    static Item byId(String id) {
        Item own = Items.byId(id);
        if (own != null) return own;
        synchronized (ALL) {
            for (Item item : ALL) if (item.id().equals(id)) return item;
        }
        return Items.f_41852_;
    }

    String descriptionId() { String id = id(); int c = id.indexOf(':'); return "item." + id.substring(0, c) + "." + id.substring(c + 1); }

    @Override public String toString() { String id = id(); return id.substring(id.indexOf(':') + 1); }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        FoodProperties food;

        public Properties m_41487_(int size) { maxStackSize = size; return this; }
        public Properties m_41503_(int durability) { maxDamage = durability; return this; }
        public Properties m_41497_(Rarity r) { rarity = r; return this; }
        public Properties m_41486_() { fireResistant = true; return this; }
        public Properties m_41489_(FoodProperties f) { food = f; return this; }
    }
}
