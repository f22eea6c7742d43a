// Stand-in for the host class net.minecraft.world.InteractionHand: only what the mod calls.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
