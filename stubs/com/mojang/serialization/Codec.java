// Stand-in for the host (Minecraft/Forge) class com.mojang.serialization.Codec: only what the mod calls.
package com.mojang.serialization;

public interface Codec<A> {
}
