// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.model.ArmorStandModel: only what the mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/** The armor stand's own body (the humanoid parts; its sticks and base plate are not modelled). */
public class ArmorStandModel extends ArmorStandArmorModel {
    public ArmorStandModel(ModelPart root) { super(root); }
}
