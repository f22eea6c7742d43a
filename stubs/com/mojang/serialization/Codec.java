// Stand-in for the DataFixerUpper interface com.mojang.serialization.Codec: only what the mod calls (the mod only passes codecs on).
package com.mojang.serialization;

public interface Codec<A> {
}
