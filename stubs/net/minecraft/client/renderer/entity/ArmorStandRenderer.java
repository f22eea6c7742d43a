// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.entity.ArmorStandRenderer: only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.client.model.ArmorStandArmorModel;
public class ArmorStandRenderer extends LivingEntityRenderer<ArmorStand, ArmorStandArmorModel> {
}
