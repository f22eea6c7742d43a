// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.model.PlayerModel: only what the mod calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;
public class PlayerModel<T extends LivingEntity> extends HumanoidModel<T> {
}
