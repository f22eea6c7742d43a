// Stand-in for the host class net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: a mod-bus lifecycle event.
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
}
