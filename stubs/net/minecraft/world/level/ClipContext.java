// Stand-in for the host (Minecraft/Forge) class net.minecraft.world.level.ClipContext: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.Fluid;
public class ClipContext {
    public enum Block { ;
    }
    public enum Fluid { ;
    }
}
