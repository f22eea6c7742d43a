// Stand-in for the host class net.minecraft.commands.arguments.EntityArgument: only what the mod calls.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** One player: a name, or the selectors @s (the runner), @p (nearest), @r (random) and @a (the only one online). */
public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public record Selector(String text) {}

    /** player */
    public static EntityArgument m_91466_() { return new EntityArgument(); }

    /** getPlayer */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String text = context.getArgument(name, Selector.class).text();
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> online = new ArrayList<>(source.m_81377_().m_6846_().m_11314_());
        Entity self = source.m_81373_();
        ServerPlayer found = null;
        switch (text) {
            case "@s" -> found = self instanceof ServerPlayer p ? p : null;
            case "@p" -> {
                double best = Double.MAX_VALUE;
                for (ServerPlayer p : online) {
                    // With no running entity every distance is 0, so @p gives the first player
                    // online; the real selector measures from the source's position instead.
                    double d = self == null ? 0.0 : p.m_20182_().m_82557_(self.m_20182_());
                    if (d < best) { best = d; found = p; }
                }
            }
            case "@r" -> found = online.isEmpty() ? null : online.get((int) (Math.random() * online.size()));
            // Here @a passes whenever at most one player is online, but the real argument rejects
            // @a while parsing because it can match more than one.
            case "@a" -> {
                if (online.size() > 1) throw new CommandSyntaxException("Only one player is allowed, but the provided selector allows more than one");
                found = online.isEmpty() ? null : online.get(0);
            }
            default -> { for (ServerPlayer p : online) if (p.m_36316_().getName().equalsIgnoreCase(text)) found = p; }
        }
        if (found == null) throw new CommandSyntaxException("No player was found");
        return found;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') reader.skip();
        String word = reader.readUnquotedString();
        String text = reader.getString().substring(start, reader.getCursor());
        if (word.isEmpty() || (text.startsWith("@") && !List.of("@s", "@p", "@r", "@a").contains(text))) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid name or UUID", reader);
        }
        return new Selector(text);
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        List<String> names = new ArrayList<>(List.of("@s", "@p", "@r", "@a"));
        if (context.getSource() instanceof CommandSourceStack source && source.m_81377_() != null)
            for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) names.add(p.m_36316_().getName());
        return SharedSuggestionProvider.m_82970_(names, builder);
    }
}
