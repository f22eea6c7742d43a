// Stand-in for the host interface net.minecraftforge.fml.IExtensionPoint: marks a value a mod hands to the loader.
package net.minecraftforge.fml;

public interface IExtensionPoint<T extends Record> {
}
