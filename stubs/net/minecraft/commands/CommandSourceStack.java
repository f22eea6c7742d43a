// Stand-in for the host class net.minecraft.commands.CommandSourceStack: only what the mod calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command: the entity (if any), its level and server, and a permission level; feedback goes to the console. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final Entity entity;
    private final ServerLevel level;
    private final MinecraftServer server;
    private final int permission;

    public CommandSourceStack(Entity entity, ServerLevel level, MinecraftServer server, int permission) {
        this.entity = entity; this.level = level; this.server = server; this.permission = permission;
    }

    public boolean m_6761_(int level) { return permission >= level; }
    public Entity m_81373_() { return entity; }
    public ServerLevel m_81372_() { return level; }
    public MinecraftServer m_81377_() { return server; }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** sendSuccess: the supplier is only asked for its text when sent. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { System.out.println(message.get().getString()); }
    /** sendFailure */
    public void m_81352_(Component message) { System.out.println(message.getString()); }
}
