// Stand-in for the brigadier class com.mojang.brigadier.arguments.IntegerArgumentType: only what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int min, max;

    private IntegerArgumentType(int min, int max) { this.min = min; this.max = max; }

    /**
     * Only the two-bound factory exists here, while brigadier also offers integer() and
     * integer(min).
     */
    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }
    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, Integer.class); }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int value = reader.readInt();
        if (value < min) { reader.setCursor(start); throw new CommandSyntaxException("Integer must not be less than " + min + ", found " + value, reader); }
        if (value > max) { reader.setCursor(start); throw new CommandSyntaxException("Integer must not be more than " + max + ", found " + value, reader); }
        return value;
    }
}
