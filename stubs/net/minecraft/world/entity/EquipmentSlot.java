// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.entity.EquipmentSlot: only what the mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlot { ;
}
