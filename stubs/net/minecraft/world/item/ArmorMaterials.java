// Stand-in for the host class net.minecraft.world.item.ArmorMaterials: only what the mod calls.
package net.minecraft.world.item;

/** Armor materials: durability factor, defense per piece (boots, leggings, chestplate, helmet), toughness, knockback resistance. */
public enum ArmorMaterials {
    NETHERITE(37, new int[]{3, 6, 8, 3}, 3.0F, 0.1F);

    final int durabilityFactor;
    final int[] defense;
    final float toughness;
    final float knockbackResistance;

    ArmorMaterials(int durabilityFactor, int[] defense, float toughness, float knockbackResistance) {
        this.durabilityFactor = durabilityFactor; this.defense = defense; this.toughness = toughness; this.knockbackResistance = knockbackResistance;
    }
}
