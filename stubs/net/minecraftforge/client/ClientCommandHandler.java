// Stand-in for the host class net.minecraftforge.client.ClientCommandHandler: the client-side command tree.
package net.minecraftforge.client;

import java.util.function.Supplier;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

public class ClientCommandHandler {
    private static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    /** The source client commands run as (the launcher sets it when a client player exists). */
    private static Supplier<CommandSourceStack> source = () -> null;

    public static void setSource(Supplier<CommandSourceStack> clientSource) { source = clientSource; }

    public static CommandDispatcher<CommandSourceStack> getDispatcher() { return DISPATCHER; }

    /** Runs a client command (without the slash); false when there is no client or it fails to parse or run. */
    public static boolean runCommand(String command) {
        CommandSourceStack s = source.get();
        if (s == null) return false;
        try {
            DISPATCHER.execute(command, s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
