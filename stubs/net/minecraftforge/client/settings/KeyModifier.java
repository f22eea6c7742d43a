// Stand-in for the host enum net.minecraftforge.client.settings.KeyModifier: the modifier key of a binding.
package net.minecraftforge.client.settings;

public enum KeyModifier { CONTROL, SHIFT, ALT, NONE }
