// Stand-in for the host class net.minecraft.world.entity.decoration.ArmorStand: only what the mod calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.Rotations;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** An armor stand: equipment slots and the pose of each limb. */
public class ArmorStand extends LivingEntity {
    private Rotations headPose = new Rotations(0, 0, 0), bodyPose = new Rotations(0, 0, 0);
    private Rotations leftArmPose = new Rotations(-10, 0, -10), rightArmPose = new Rotations(-15, 0, 10);
    private Rotations leftLegPose = new Rotations(-1, 0, -1), rightLegPose = new Rotations(1, 0, 1);

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    public ArmorStand(Level level, double x, double y, double z) { this(EntityType.f_20529_, level); m_6034_(x, y, z); }

    /**
     * The pose setters here only store the field, unlike Minecraft, which also writes each pose to
     * synced entity data for clients.
     */
    public void m_31597_(Rotations r) { headPose = r; }
    public void m_31616_(Rotations r) { bodyPose = r; }
    public void m_31623_(Rotations r) { leftArmPose = r; }
    public void m_31628_(Rotations r) { rightArmPose = r; }
    public void m_31639_(Rotations r) { leftLegPose = r; }
    public void m_31651_(Rotations r) { rightLegPose = r; }
    @Override protected void m_6140_() {}
}
