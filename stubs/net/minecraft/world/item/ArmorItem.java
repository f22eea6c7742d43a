// Stand-in for the host class net.minecraft.world.item.ArmorItem: only what the mod calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.UUID;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ArmorItem extends Item {
    private final ArmorMaterials material;
    private final Type type;

    public ArmorItem(ArmorMaterials material, Type type, Properties properties) {
        super(properties.maxDamage > 0 ? properties : properties.m_41503_(type.baseDurability * material.durabilityFactor));
        this.material = material; this.type = type;
    }

    public Type m_266204_() { return type; }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        if (slot != type.m_266308_()) return ImmutableMultimap.of();
        UUID id = type.modifierId;
        ImmutableMultimap.Builder<Attribute, AttributeModifier> b = ImmutableMultimap.builder();
        b.put(Attributes.f_22284_, new AttributeModifier(id, "Armor modifier", material.defense[3 - type.ordinal()], AttributeModifier.Operation.ADDITION));
        b.put(Attributes.f_22285_, new AttributeModifier(id, "Armor toughness", material.toughness, AttributeModifier.Operation.ADDITION));
        if (material.knockbackResistance > 0) b.put(Attributes.f_22278_, new AttributeModifier(id, "Armor knockback resistance", material.knockbackResistance, AttributeModifier.Operation.ADDITION));
        return b.build();
    }

    @Override
    public boolean canEquip(ItemStack stack, EquipmentSlot armorType, Entity entity) { return armorType == type.m_266308_(); }

    /** Using armor puts it on when that slot is free. */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // The game swaps the worn piece into the hand unless it has Curse of Binding; this stub
        // refuses whenever that slot is already taken.
        if (!player.m_6844_(type.m_266308_()).m_41619_()) return InteractionResultHolder.m_19100_(held);
        player.m_8061_(type.m_266308_(), held.m_41777_());
        held.m_41764_(0);
        return InteractionResultHolder.m_19092_(held, level.f_46443_);
    }

    public enum Type {
        HELMET(EquipmentSlot.HEAD, 11),
        CHESTPLATE(EquipmentSlot.CHEST, 16),
        LEGGINGS(EquipmentSlot.LEGS, 15),
        BOOTS(EquipmentSlot.FEET, 13);

        private final EquipmentSlot slot;
        final int baseDurability;
        final UUID modifierId;

        /**
         * The game uses a fixed modifier id for each slot; these ids are derived from the type
         * name instead, so they differ from the game's.
         */
        Type(EquipmentSlot slot, int baseDurability) { this.slot = slot; this.baseDurability = baseDurability; this.modifierId = UUID.nameUUIDFromBytes(("armor/" + name()).getBytes()); }

        public EquipmentSlot m_266308_() { return slot; }
    }
}
