// Stand-in for the host enum net.minecraftforge.fml.LogicalSide: the logical side an event runs on.
package net.minecraftforge.fml;

public enum LogicalSide { CLIENT, SERVER }
