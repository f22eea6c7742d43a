// Stand-in for the host (Minecraft/Forge) class com.mojang.brigadier.tree.CommandNode: only what the mod calls.
package com.mojang.brigadier.tree;

public class CommandNode<S> {
}
