// Stand-in for the host enum net.minecraftforge.eventbus.api.EventPriority: listener order, first to last.
package net.minecraftforge.eventbus.api;

public enum EventPriority { HIGHEST, HIGH, NORMAL, LOW, LOWEST }
