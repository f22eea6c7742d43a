// Stand-in for the host class net.minecraft.world.level.levelgen.carver.CarvingContext: only what the mod calls.
package net.minecraft.world.level.levelgen.carver;

/** What a carver works within. */
public class CarvingContext {
}
