// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.renderer.entity.ArmorStandRenderer: only what the mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.model.ArmorStandModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.decoration.ArmorStand;

public class ArmorStandRenderer extends LivingEntityRenderer<ArmorStand, ArmorStandArmorModel> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("minecraft", "textures/entity/armorstand/wood.png");

    /**
     * Unlike Minecraft's renderer, this stub adds no armor, held-item, elytra or head layers.
     */
    public ArmorStandRenderer(EntityRendererProvider.Context context) {
        super(context, new ArmorStandModel(context.m_174023_(
                new ModelLayerLocation(new ResourceLocation("minecraft", "armor_stand"), "main"))), 0.0F);
    }

    @Override public ResourceLocation m_5478_(ArmorStand stand) { return TEXTURE; }
}
