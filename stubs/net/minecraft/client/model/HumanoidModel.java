// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.model.HumanoidModel: only what the mod calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;
public class HumanoidModel<T extends LivingEntity> {
}
