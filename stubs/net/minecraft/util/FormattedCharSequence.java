// Stand-in for the host class net.minecraft.util.FormattedCharSequence: only what the mod calls.
package net.minecraft.util;

/** A wrapped line of text; the stand-in keeps its plain characters (text() is for the stand-in's Font). */
@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
