// Stand-in for the host class net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent: a mod-bus lifecycle event.
package net.minecraftforge.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
}
