// Stand-in for the host class net.minecraftforge.event.entity.living.LivingKnockBackEvent: an entity is about to be knocked back.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class LivingKnockBackEvent extends LivingEvent {
    /**
     * Forge's class lets listeners change strength and both ratios through setters; this stub
     * keeps all three fixed.
     */
    private final float strength;
    private final double ratioX;
    private final double ratioZ;

    public LivingKnockBackEvent(LivingEntity entity, float strength, double ratioX, double ratioZ) {
        super(entity);
        this.strength = strength; this.ratioX = ratioX; this.ratioZ = ratioZ;
    }

    public float getStrength() { return strength; }

    public double getRatioX() { return ratioX; }

    public double getRatioZ() { return ratioZ; }
}
