// Stand-in for the host class net.minecraft.world.level.ServerLevelAccessor: only what the mod calls.
package net.minecraft.world.level;

/** A level as seen from the server side. */
public interface ServerLevelAccessor extends BlockGetter {
}
