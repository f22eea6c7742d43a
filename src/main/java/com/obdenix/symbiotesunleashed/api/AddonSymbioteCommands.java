/*
 * Builds the addon branch of the symbiote command: a list of registered addon species, give, spawn
 * and bond subcommands, and any extra literals that addons register. Addons must call register
 * before attach runs, because attach copies the extension map into the tree once. The give, spawn
 * and bond handlers parse the species argument, check it against AddonSymbioteRegistry and act on
 * the command's player. They return 1 on success or 0 through fail.
 */
package com.obdenix.symbiotesunleashed.api;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.tree.CommandNode;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class AddonSymbioteCommands {
    /**
     * Keyed by literal name in registration order, so attach adds extensions in the order addons
     * registered them. Access is guarded by the class lock.
     */
    private static final Map<String, LiteralArgumentBuilder<CommandSourceStack>> EXTENSIONS = new LinkedHashMap<>();
    private AddonSymbioteCommands() {}

    public static synchronized void register(String child, LiteralArgumentBuilder<CommandSourceStack> node) {
        // The literal must be 2 to 32 lowercase letters, digits or underscores and must equal the
        // node's own literal, so the map key and the command name always match.
        if (child == null || !child.matches("[a-z0-9_]{2,32}") || node == null || !node.getLiteral().equals(child)) {
            throw new IllegalArgumentException("Invalid addon command child");
        }
        // These names are taken by the built-in children that attach adds.
        if ("list".equals(child) || "give".equals(child) || "spawn".equals(child) || "bond".equals(child)) {
            throw new IllegalArgumentException("Reserved addon command: " + child);
        }
        if (EXTENSIONS.putIfAbsent(child, node) != null) throw new IllegalArgumentException("Duplicate addon command: " + child);
    }

    /**
     * Suggests the IDs of every addon species registered at completion time, read from a fresh
     * copy of the registry.
     */
    private static final SuggestionProvider<CommandSourceStack> SPECIES = (ctx, builder) ->
            SharedSuggestionProvider.m_82981_(AddonSymbioteRegistry.all().stream().map(v -> v.id().toString()), builder);

    /** Attach one optional {@code addon} child to the symbiote command root. */
    public static void attach(CommandNode<CommandSourceStack> symbioteRoot) {
        // Makes attach idempotent: a second call leaves the existing addon node alone, and
        // extensions registered after the first call never reach the tree.
        if (symbioteRoot.getChild("addon") != null) return;
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("addon");
        root.then(Commands.m_82127_("list").executes(ctx -> {
            var all = AddonSymbioteRegistry.all();
            ctx.getSource().m_288197_(() -> Component.m_237113_("Addon symbiotes: "
                    + (all.isEmpty() ? "none" : String.join(", ", all.stream().map(x -> x.id().toString()).toList()))), false);
            // The command result is the number of addon species, or 0 when none exist.
            return all.size();
        }));
        // give, spawn and bond each carry a requirement check called with 2 on the source, while
        // list has none. The optional reinforced literal after the species calls give with
        // reinforced set to true.
        root.then(Commands.m_82127_("give").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("species", ResourceLocationArgument.m_106984_()).suggests(SPECIES)
                        .executes(ctx -> give(ctx.getSource(), ResourceLocationArgument.m_107011_(ctx, "species").toString(), false))
                        .then(Commands.m_82127_("reinforced").executes(ctx -> give(ctx.getSource(), ResourceLocationArgument.m_107011_(ctx, "species").toString(), true)))));
        root.then(Commands.m_82127_("spawn").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("species", ResourceLocationArgument.m_106984_()).suggests(SPECIES)
                        .executes(ctx -> spawn(ctx.getSource(), ResourceLocationArgument.m_107011_(ctx, "species").toString()))));
        root.then(Commands.m_82127_("bond").requires(s -> s.m_6761_(2))
                .then(Commands.m_82129_("species", ResourceLocationArgument.m_106984_()).suggests(SPECIES)
                        .executes(ctx -> bond(ctx.getSource(), ResourceLocationArgument.m_107011_(ctx, "species").toString()))));
        // Add the addon-registered literals while holding the registration lock.
        synchronized (AddonSymbioteCommands.class) {
            for (var node : EXTENSIONS.values()) root.then(node);
        }
        symbioteRoot.addChild(root.build());
    }

    private static ResourceLocation id(String raw) { return ResourceLocation.m_135820_(raw); }

    private static int give(CommandSourceStack source, String raw, boolean reinforced) throws CommandSyntaxException {
        ResourceLocation id = id(raw);
        // A well-formed ID for an unregistered species fails the same way as an unparsable one.
        if (id == null || AddonSymbioteRegistry.find(id) == null) return fail(source, "Unknown addon species: " + raw);
        ItemStack stack = AddonSymbioteVialRegistry.stack(id, reinforced);
        if (stack.m_41619_()) return fail(source, "The addon has not registered a vial for: " + raw);
        ServerPlayer player = source.m_81375_();
        if (!player.m_36356_(stack)) player.m_36176_(stack, false);
        source.m_288197_(() -> Component.m_237113_("Gave " + (reinforced ? "reinforced " : "") + id + " vial"), true);
        return 1;
    }

    private static int spawn(CommandSourceStack source, String raw) throws CommandSyntaxException {
        ResourceLocation id = id(raw);
        if (id == null || AddonSymbioteRegistry.find(id) == null) return fail(source, "Unknown addon species: " + raw);
        ServerPlayer player = source.m_81375_();
        var mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(player.m_284548_());
        if (mass == null) return fail(source, "Could not create native symbiote mass");
        mass.setAddonSpeciesId(id);
        BlockPos at = player.m_20183_();
        // The mass is centred on the player's block horizontally and raised by 0.15. A player at
        // block (10, 64, -3) places it at (10.5, 64.15, -2.5).
        mass.m_7678_(at.m_123341_() + .5, at.m_123342_() + .15, at.m_123343_() + .5, 0f, 0f);
        // If either check returns false, the command aborts with the no-space message, and the
        // second call runs only after the first succeeds.
        if (!player.m_284548_().m_45786_(mass) || !player.m_284548_().m_7967_(mass)) return fail(source, "No space to spawn mass");
        source.m_288197_(() -> Component.m_237113_("Spawned native mass for " + id), true);
        return 1;
    }

    private static int bond(CommandSourceStack source, String raw) throws CommandSyntaxException {
        ResourceLocation id = id(raw);
        if (id == null || AddonSymbioteRegistry.find(id) == null) return fail(source, "Unknown addon species: " + raw);
        // Success depends entirely on AddonSymbioteService.bond returning true; this method adds
        // only the species existence check.
        if (!AddonSymbioteService.bond(source.m_81375_(), id)) return fail(source, "Bond rejected; remove existing bond or check eligibility");
        source.m_288197_(() -> Component.m_237113_("Bonded addon species: " + id), true);
        return 1;
    }

    private static int fail(CommandSourceStack source, String reason) {
        source.m_81352_(Component.m_237113_(reason));
        // The 0 result is what give, spawn and bond return on every failure path.
        return 0;
    }
}
