/*
 * Adds a debug subcommand under the existing /symbiote debug node that sets which custom symbiote
 * type a chosen player has. The handler runs after other command registration and attaches itself
 * to that tree. When the command runs, the typed name is normalized and checked against a fixed
 * list. Every per-type state flag is then cleared and only the requested one is set. Finally,
 * mantle deployment is restored, state is synced to clients, and the result is reported back to
 * the command source.
 */
package com.obdenix.symbiotesunleashed;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.tree.CommandNode;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ApexCommands {
    /**
     * Serves as both the tab-completion list and the whitelist that setType checks. "none" passes
     * the check but matches no switch case, so it leaves every type flag cleared.
     */
    private static final List<String> TYPES = List.of(
            "faesaral",
            "plasma",
            "viridian",
            "maeve",
            "vexren",
            "tenacity",
            "hyperion",
            "reaper",
            "blight",
            "nexus",
            "juggernaut",
            "biohazard",
            "noctyra",
            "nyctus",
            "vespera",
            "none"
    );

    private ApexCommands() {
    }

    /**
     * Runs at the lowest priority so the base /symbiote tree built by other handlers is normally
     * already present. If a parent node is absent, the subcommand is not added and an error is
     * logged instead.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void register(RegisterCommandsEvent event) {
        CommandNode<CommandSourceStack> symbiote = event.getDispatcher().getRoot().getChild("symbiote");
        if (symbiote == null) {
            SymbiotesUnleashed.LOGGER.error("Could not add /symbiote debug Xtype: base /symbiote command was not registered yet");
            return;
        }

        CommandNode<CommandSourceStack> debug = symbiote.getChild("debug");
        if (debug == null) {
            SymbiotesUnleashed.LOGGER.error("Could not add /symbiote debug Xtype: base debug node was not found");
            return;
        }

        // The permission level comes from config on each check. The type argument is a greedy
        // string, so it takes the rest of the line, spaces included, and normalize later turns
        // those spaces into underscores.
        debug.addChild(Commands.m_82127_("Xtype")
                .requires(source -> source.m_6761_(ApexConfig.i("core.commandPermissionLevel")))
                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("addon_symbiote", StringArgumentType.greedyString())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(TYPES, builder))
                                .executes(ctx -> setType(
                                        ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "player"),
                                        StringArgumentType.getString(ctx, "addon_symbiote")
                                )))).build());
    }

    /**
     * Returns 1 when the type is applied and 0 when the name is unknown. On failure no player
     * state is touched.
     */
    private static int setType(CommandSourceStack source, ServerPlayer player, String requested) {
        String type = normalize(requested);
        if (!TYPES.contains(type)) {
            source.m_81352_(Component.m_237113_("Unknown custom symbiote '" + requested + "'. Use faesaral, plasma, viridian, maeve, vexren, tenacity, hyperion, reaper, blight, nexus, juggernaut, biohazard, noctyra, nyctus, vespera, or none."));
            return 0;
        }

        // Read before any flag is cleared, so afterCommandSwitch receives the mantle deployment
        // status from before the switch.
        boolean mantleWasDeployed = MantlePhenotypeRefresh.wasDeployed(player);

        // Every type flag and the control grant are reset first, which leaves at most one type set
        // after the switch below.
        ControlGrantState.setGranted(player, false);
        ApexState.set(player, false);
        PlasmaState.set(player, false);
        KikoState.set(player, false);
        ViridianState.set(player, false);
        MaeveState.set(player, false);
        VexrenState.set(player, false);
        TenacityState.set(player, false);
        RayquazaState.set(player, false);
        ReaperState.set(player, false);
        RookState.set(player, false);
        NexusState.set(player, false);
        JuggernautState.set(player, false);
        BiohazardState.set(player, false);
        NoctyraState.set(player, false);
        NyctusState.set(player, false);
        VesperaState.set(player, false);

        // Sets the single flag for the chosen type and yields the label used in the feedback
        // message. Some cases set a state class whose name differs from the command word.
        String display = switch (type) {
            case "faesaral" -> {
                ApexState.set(player, true);
                yield "Anomalies | Faesaral";
            }
            case "plasma" -> {
                PlasmaState.set(player, true);
                yield "Royal | Plasma";
            }
            case "viridian" -> {
                ViridianState.set(player, true);
                yield "Guardian | Viridian";
            }
            case "maeve" -> {
                MaeveState.set(player, true);
                yield "Royal | Maeve";
            }
            case "vexren" -> {
                VexrenState.set(player, true);
                yield "Predator | Vexren";
            }
            case "tenacity" -> {
                TenacityState.set(player, true);
                yield "Predator | Tenacity";
            }
            case "hyperion" -> {
                RayquazaState.set(player, true);
                yield "Anomalies | Hyperion";
            }
            case "reaper" -> {
                ReaperState.set(player, true);
                yield "Predator | Reaper";
            }
            case "blight" -> {
                RookState.set(player, true);
                yield "Predator | Blight";
            }
            case "nexus" -> {
                NexusState.set(player, true);
                yield "Royal | Nexus";
            }
            case "juggernaut" -> {
                JuggernautState.set(player, true);
                yield "Predator | Juggernaut";
            }
            case "biohazard" -> {
                BiohazardState.set(player, true);
                yield "Anomalies | Biohazard";
            }
            case "noctyra" -> {
                NoctyraState.set(player, true);
                yield "Anomalies | Noctyra";
            }
            case "nyctus" -> {
                NyctusState.set(player, true);
                yield "Predator | Nyctus";
            }
            case "vespera" -> {
                VesperaState.set(player, true);
                yield "Negative | Vespera";
            }
            default -> "none";
        };

        MantlePhenotypeRefresh.afterCommandSwitch(player, mantleWasDeployed);

        // The owner is synced first, then nearby clients. The inventory is synced only when the
        // player still holds an addon symbiote.
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        ApexNetwork.syncAround(player);
        if (AddonSymbioteUtil.hasAddonSymbiote(player)) {
            ApexNetwork.syncInventory(player);
        }
        source.m_288197_(() -> Component.m_237113_("Custom symbiote type for " + player.m_36316_().getName() + " set to " + display + "."), true);
        return 1;
    }

    /**
     * Lowercases with the root locale and maps '-' and ' ' to '_'. For example, "Cyan Apex"
     * becomes "cyan_apex" and then "faesaral". "Rook" becomes "blight", and any other value passes
     * through unchanged for the whitelist check.
     */
    private static String normalize(String requested) {
        String value = requested.toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        // Accept legacy aliases for the current type names
        return switch (value) {
            case "cyan_apex", "symbiotesunleashed", "apex", "faesaral" -> "faesaral";
            case "rook" -> "blight";
            case "rayquaza" -> "hyperion";
            default -> value;
        };
    }
}
