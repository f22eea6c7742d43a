// Stand-in for the host (Minecraft/Forge) class com.mojang.brigadier.CommandDispatcher: only what the mod calls.
package com.mojang.brigadier;

public class CommandDispatcher<S> {
}
