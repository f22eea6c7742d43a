// Stand-in for the host class net.minecraft.world.item.ItemDisplayContext: only what the mod calls.
package net.minecraft.world.item;

public enum ItemDisplayContext { FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND, THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND, GROUND, FIXED }
