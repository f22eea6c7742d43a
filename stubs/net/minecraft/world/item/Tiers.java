// Stand-in for the host class net.minecraft.world.item.Tiers: only what the mod calls.
package net.minecraft.world.item;

/** Tool tiers: uses, mining speed and attack bonus. */
public enum Tiers {
    IRON(250, 6.0F, 2.0F), DIAMOND(1561, 8.0F, 3.0F), NETHERITE(2031, 9.0F, 4.0F);

    final int uses;
    final float speed;
    final float damage;

    Tiers(int uses, float speed, float damage) { this.uses = uses; this.speed = speed; this.damage = damage; }
}
