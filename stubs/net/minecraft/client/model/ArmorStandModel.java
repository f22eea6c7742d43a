// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.model.ArmorStandModel: only what the mod calls.
package net.minecraft.client.model;

public class ArmorStandModel extends ArmorStandArmorModel {
}
