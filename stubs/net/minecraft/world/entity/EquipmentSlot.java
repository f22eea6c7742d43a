// Stand-in for the host enum net.minecraft.world.entity.EquipmentSlot: only what the mod calls.
package net.minecraft.world.entity;

/**
 * Only the index is exposed; the game's enum also returns the type and name.
 */
public enum EquipmentSlot {
    MAINHAND(Type.HAND, 0, "mainhand"), OFFHAND(Type.HAND, 1, "offhand"), FEET(Type.ARMOR, 0, "feet"),
    LEGS(Type.ARMOR, 1, "legs"), CHEST(Type.ARMOR, 2, "chest"), HEAD(Type.ARMOR, 3, "head");

    private final Type type;
    private final int index;
    private final String name;
    EquipmentSlot(Type type, int index, String name) { this.type = type; this.index = index; this.name = name; }
    public int m_20749_() { return index; }

    public enum Type { HAND, ARMOR }
}
