// Stand-in for the host (Minecraft/Forge) class net.minecraft.core.Direction: only what the mod calls.
package net.minecraft.core;

import com.mojang.math.Axis;
public enum Direction { ;
    public enum Axis { ;
    }
    public enum Plane { ;
    }
}
