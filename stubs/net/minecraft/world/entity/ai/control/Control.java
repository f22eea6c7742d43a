// Stand-in for the host interface net.minecraft.world.entity.ai.control.Control: only what the mod calls.
package net.minecraft.world.entity.ai.control;

public interface Control {}
