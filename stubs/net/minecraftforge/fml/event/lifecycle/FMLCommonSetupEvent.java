// Stand-in for the host class net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent: a mod-bus lifecycle event.
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
}
