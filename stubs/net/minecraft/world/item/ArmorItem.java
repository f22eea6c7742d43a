// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.item.ArmorItem: only what the mod calls.
package net.minecraft.world.item;

public class ArmorItem extends Item {
    public enum Type { ;
    }
}
