// Stand-in for the host class net.minecraft.world.item.TieredItem: the common base of tools (no member is called by the mod).
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class TieredItem extends Item {
    /**
     * The ids are built from names here, whereas the game uses its own fixed UUIDs for the base
     * attack damage and attack speed modifiers.
     */
    static final UUID DAMAGE_ID = UUID.nameUUIDFromBytes("tool/damage".getBytes());
    static final UUID SPEED_ID = UUID.nameUUIDFromBytes("tool/speed".getBytes());
    final Tiers tier;
    final float attackDamage;
    final float attackSpeed;

    TieredItem(Tiers tier, float attackDamage, float attackSpeed, Properties properties) {
        super(properties.maxDamage > 0 ? properties : properties.m_41503_(tier.uses));
        this.tier = tier; this.attackDamage = attackDamage + tier.damage; this.attackSpeed = attackSpeed;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> getAttributeModifiers(EquipmentSlot slot, ItemStack stack) {
        if (slot != EquipmentSlot.MAINHAND) return ImmutableMultimap.of();
        return ImmutableMultimap.of(
                Attributes.f_22281_, new AttributeModifier(DAMAGE_ID, "Tool modifier", attackDamage, AttributeModifier.Operation.ADDITION),
                Attributes.f_22283_, new AttributeModifier(SPEED_ID, "Tool modifier", attackSpeed, AttributeModifier.Operation.ADDITION));
    }

    /** Diggers and swords wear by one for each block that takes any time to break. */
    @Override
    public boolean m_6813_(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity entity) {
        // Swords wear by one here for a block that takes time to break, whereas the game wears
        // swords by two.
        if (!level.f_46443_ && state.m_60800_(level, pos) != 0.0F) stack.m_41622_(1, entity, e -> {});
        return true;
    }

    @Override
    public boolean m_7579_(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        stack.m_41622_(this instanceof SwordItem ? 1 : 2, attacker, e -> {});
        return true;
    }
}
