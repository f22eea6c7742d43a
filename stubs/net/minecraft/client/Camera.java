// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.Camera: only what the mod calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** The view: follows its entity's eyes and facing; the stand-in camera is never in a fluid. */
public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.f_82478_;
    private final Quaternionf rotation = new Quaternionf();

    /** Moves the camera to the entity's eye position and facing at the given partial tick. */
    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        if (entity == null) return;
        this.position = entity.m_20299_(partialTick);
        rotation.rotationYXZ((float) Math.toRadians(-entity.m_146908_()), (float) Math.toRadians(entity.m_146909_()), 0.0F);
    }

    public Vec3 m_90583_() { return position; }

    public Quaternionf m_253121_() { return rotation; }

    public Entity m_90592_() { return entity; }

    public FogType m_167685_() { return FogType.NONE; }
}
