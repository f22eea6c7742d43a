/*
 * Builds the "symbiote" command tree on the server's dispatcher and implements each subcommand as
 * a static handler that acts on the caller or a named player. register adds to an existing
 * "symbiote" node if one is already there, and adds each branch only when no child of that name
 * exists, so repeated or shared registrations never duplicate a branch. Most handlers follow the
 * same steps: load the player's SymbioteProfile from the per-level SymbioteTracker, change it or
 * call a subsystem, then persist and sync to the client before replying with a text message. A
 * per-player awareness mode is stored in a shared map that other code reads through getMode and
 * empties through clear. Handlers return 1 on success and 0 on failure, and many catch every
 * exception and return 0 without any message.
 */
package com.obdenix.symbiotesunleashed.symbiote.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.obdenix.symbiotesunleashed.BiohazardWaterInfection;
import com.obdenix.symbiotesunleashed.VaelthornAdaptiveCore;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteCommands;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.item.SymbioteGrantUtil;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.skilltree.PuffishSkillBridge;
import com.obdenix.symbiotesunleashed.skilltree.SymbioteSkillTree;
import com.obdenix.symbiotesunleashed.symbiote.ability.ControlArmsEvents;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.XenophageHuntManager;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.personality.LivingSymbioteMind;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class PlayerCommandDispatcher {
    /**
     * The two awareness modes that the hide and show subcommands switch between. NORMAL is what
     * getMode reports for any player who has no entry.
     */
    public enum CommandMode { NORMAL, HIDE }
    /**
     * Keyed by player UUID. Entries exist only after hide or show has run, and are removed by
     * clear or release. Because this is a ConcurrentHashMap, null keys are rejected, so callers of
     * getMode must pass a non-null id.
     */
    private static final Map<UUID,CommandMode> MODES = new ConcurrentHashMap<>();

    private PlayerCommandDispatcher() {}

    public static CommandMode getMode(UUID id) {
        // Never returns null. A player who has never run hide or show, or whose entry was cleared,
        // reads as NORMAL.
        return MODES.getOrDefault(id, CommandMode.NORMAL);
    }

    public static void clear(UUID id) {
        // The null guard is required because ConcurrentHashMap.remove throws NullPointerException
        // for a null key.
        if (id != null) MODES.remove(id);
    }

    /**
     * HIGHEST priority makes this run before lower-priority subscribers to the same event on this
     * bus. Every block below checks getChild first, so a name that already exists is left
     * untouched rather than overwritten.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void register(RegisterCommandsEvent event) {
        // Reuses a "symbiote" node that another registration may already have created, so this
        // method only adds to it.
        CommandNode<CommandSourceStack> root = event.getDispatcher().getRoot().getChild("symbiote");
        if (root == null) {
            // With no existing root, this builds the plain player subcommands (status, hide, show,
            // release) and a "debug" node with no executor. The debug node is gated by m_6761_(2)
            // and receives the living_armor children further down.
            root = Commands.m_82127_("symbiote")
                .then(Commands.m_82127_("status")
                    .executes(ctx -> status(ctx.getSource())))
                .then(Commands.m_82127_("hide")
                    .executes(ctx -> mode(ctx.getSource(), CommandMode.HIDE)))
                .then(Commands.m_82127_("show")
                    .executes(ctx -> mode(ctx.getSource(), CommandMode.NORMAL)))
                .then(Commands.m_82127_("release")
                    .executes(ctx -> release(ctx.getSource())))
                .then(Commands.m_82127_("debug")
                    .requires(s -> s.m_6761_(2)))
                .build();
            // After this line, every addChild call below attaches to this same node.
            event.getDispatcher().getRoot().addChild(root);
        } else if (root.getChild("debug") == null) {
            root.addChild(Commands.m_82127_("debug")
                .requires(s -> s.m_6761_(2))
                .build());
        }

        // attach runs after the debug node exists and before the built-in branches below. Any
        // child it adds under one of the names below causes that built-in branch to be skipped.
        AddonSymbioteCommands.attach(root);

        // Operator test for the control arms. Requires an active bonded
        // Living Armor transformation and raises both arms.
        if (root.getChild("controlarms") == null) {
            root.addChild(Commands.m_82127_("controlarms")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("test")
                    .executes(ctx -> {
                        // m_81375_ throws when the source is not a player. This lambda has no
                        // catch, so that exception goes to the dispatcher instead of producing the
                        // message below.
                        ServerPlayer player = ctx.getSource().m_81375_();
                        boolean started = ControlArmsEvents.test(player);
                        ctx.getSource().m_288197_(() -> Component.m_237113_(
                            started
                                ? "Control arms test: raising both Living Armor arms and extending forearm tendrils."
                                : "Control arms test requires an active, bonded full Living Armor transformation."
                        ), false);
                        // The command result mirrors whether ControlArmsEvents.test reported that
                        // the raise started.
                        return started ? 1 : 0;
                    })
                )
                .build());
        }

        // Operator commands to test, inspect and clear the Xenophage hunt.
        if (root.getChild("xenophage") == null) {
            // These three handlers declare CommandSyntaxException and have no catch. A non-player
            // source is therefore rejected by the dispatcher, not silently turned into 0.
            root.addChild(Commands.m_82127_("xenophage")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("test").executes(ctx -> xenophageTest(ctx.getSource())))
                .then(Commands.m_82127_("status").executes(ctx -> xenophageStatus(ctx.getSource())))
                .then(Commands.m_82127_("clear").executes(ctx -> xenophageClear(ctx.getSource())))
                .build());
        }
        // Living Armor test commands are registered at the top level and under debug.
        if (root.getChild("living_armor") == null) {
            // The top-level copy carries its own m_6761_(2) requirement. Each of the five words is
            // passed as a string to livingArmorTest, where the switch interprets it.
            root.addChild(Commands.m_82127_("living_armor")
                .requires(src -> src.m_6761_(2))
                .then(Commands.m_82127_("unlock").executes(ctx -> livingArmorTest(ctx.getSource(), "unlock")))
                .then(Commands.m_82127_("lock").executes(ctx -> livingArmorTest(ctx.getSource(), "lock")))
                .then(Commands.m_82127_("on").executes(ctx -> livingArmorTest(ctx.getSource(), "on")))
                .then(Commands.m_82127_("off").executes(ctx -> livingArmorTest(ctx.getSource(), "off")))
                .then(Commands.m_82127_("toggle").executes(ctx -> livingArmorTest(ctx.getSource(), "toggle")))
                .build());
        }
        // The debug node may have been built above or may have come from another registration that
        // had already created it.
        CommandNode<CommandSourceStack> debug = root.getChild("debug");
        if (debug != null && debug.getChild("living_armor") == null) {
            // This copy has no requires of its own. When the debug node was built above, that
            // node's m_6761_(2) requirement is what restricts it.
            debug.addChild(Commands.m_82127_("living_armor")
                .then(Commands.m_82127_("unlock").executes(ctx -> livingArmorTest(ctx.getSource(), "unlock")))
                .then(Commands.m_82127_("lock").executes(ctx -> livingArmorTest(ctx.getSource(), "lock")))
                .then(Commands.m_82127_("on").executes(ctx -> livingArmorTest(ctx.getSource(), "on")))
                .then(Commands.m_82127_("off").executes(ctx -> livingArmorTest(ctx.getSource(), "off")))
                .then(Commands.m_82127_("toggle").executes(ctx -> livingArmorTest(ctx.getSource(), "toggle")))
                .build());
        }

        if (root.getChild("bond") == null) {
            // The syntax is bond set <value> <player>, with the value taken first. The parser
            // enforces the 0 to 100 range, so setBond never receives values outside it.
            root.addChild(Commands.m_82127_("bond")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("set")
                    .then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 100))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(ctx -> setBond(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "value"), EntityArgument.m_91474_(ctx, "player"))))))
                .build());
        }

        if (root.getChild("compatibility") == null) {
            // The argument order is the reverse of bond set: compatibility set <player> <value>.
            // The range is 1 to 100, so zero is rejected by the parser before setCompatibility
            // runs.
            root.addChild(Commands.m_82127_("compatibility")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("set")
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("value", IntegerArgumentType.integer(1, 100))
                            .executes(ctx -> setCompatibility(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"), IntegerArgumentType.getInteger(ctx, "value"))))))
                .build());
        }

        if (root.getChild("skill") == null) {
            // There is only one path, skill unlock all <player>. No single-skill form is
            // registered here.
            root.addChild(Commands.m_82127_("skill")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("unlock")
                    .then(Commands.m_82127_("all")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(ctx -> unlockAllSkills(ctx.getSource(), EntityArgument.m_91474_(ctx, "player"))))))
                .build());
        }

        if (root.getChild("mass") == null) {
            // Completion for the variant argument comes from variantIds, but any word is accepted
            // and later checked by parseVariant. Running clear with no argument uses a radius of
            // 32. An explicit radius must be between 1 and 128.
            root.addChild(Commands.m_82127_("mass")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("spawn")
                    .then(Commands.m_82129_("variant", StringArgumentType.word())
                        .suggests((context, suggestions) -> SharedSuggestionProvider.m_82970_(variantIds(), suggestions))
                        .executes(ctx -> spawnMass(ctx.getSource(), StringArgumentType.getString(ctx, "variant")))))
                .then(Commands.m_82127_("clear")
                    .executes(ctx -> clearMasses(ctx.getSource(), 32))
                    .then(Commands.m_82129_("radius", IntegerArgumentType.integer(1, 128))
                        .executes(ctx -> clearMasses(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "radius")))))
                .build());
        }

        if (root.getChild("tendrils") == null) {
            // Running reset with no player passes null, which resetTendrils treats as the
            // command's own caller.
            root.addChild(Commands.m_82127_("tendrils")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("reset")
                    .executes(ctx -> resetTendrils(ctx.getSource(), null))
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                        .executes(ctx -> resetTendrils(ctx.getSource(), EntityArgument.m_91474_(ctx, "player")))))
                .build());
        }

        if (root.getChild("nano") == null) {
            // The syntax is nano durability set <percent> <player>, with percent limited to 0 to
            // 100 by the parser.
            root.addChild(Commands.m_82127_("nano")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("durability")
                    .then(Commands.m_82127_("set")
                        .then(Commands.m_82129_("percent", IntegerArgumentType.integer(0, 100))
                            .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> setNanoDurability(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "percent"), EntityArgument.m_91474_(ctx, "player")))))))
                .build());
        }

        if (root.getChild("adaptation") == null) {
            root.addChild(Commands.m_82127_("adaptation")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("test")
                    .executes(ctx -> adaptationTest(ctx.getSource())))
                .build());
        }

        if (root.getChild("biohazard") == null) {
            root.addChild(Commands.m_82127_("biohazard")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("infect")
                    .executes(ctx -> infectWater(ctx.getSource())))
                .build());
        }

        if (root.getChild("variant") == null) {
            // Uses the same suggestion list as mass spawn and acts only on the caller.
            root.addChild(Commands.m_82127_("variant")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("set")
                    .then(Commands.m_82129_("variant", StringArgumentType.word())
                        .suggests((context, suggestions) -> SharedSuggestionProvider.m_82970_(variantIds(), suggestions))
                        .executes(ctx -> setVariant(ctx.getSource(), StringArgumentType.getString(ctx, "variant")))))
                .build());
        }

        if (root.getChild("respond") == null) {
            // Unlike its siblings, this node has no requires, so any player can send one of the
            // four fixed replies.
            root.addChild(Commands.m_82127_("respond")
                .then(Commands.m_82127_("agree").executes(ctx -> respond(ctx.getSource(), "agree")))
                .then(Commands.m_82127_("disagree").executes(ctx -> respond(ctx.getSource(), "disagree")))
                .then(Commands.m_82127_("reassure").executes(ctx -> respond(ctx.getSource(), "reassure")))
                .then(Commands.m_82127_("challenge").executes(ctx -> respond(ctx.getSource(), "challenge")))
                .build());
        }

        if (root.getChild("dialogue") == null) {
            root.addChild(Commands.m_82127_("dialogue")
                .requires(s -> s.m_6761_(2))
                .then(Commands.m_82127_("test")
                    .executes(ctx -> testDialogue(ctx.getSource())))
                .build());
        }
    }


    /**
     * Only runs for a player whose profile stage is bonded. Otherwise it replies with an error and
     * returns 0 without changing anything.
     */
    private static int unlockAllSkills(CommandSourceStack source, ServerPlayer player) {
        SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
        SymbioteProfile profile = tracker.getOrLoad(player);
        if (!profile.stage.isBonded()) {
            source.m_81352_(Component.m_237113_(player.m_36316_().getName() + " does not currently have a bonded symbiote."));
            return 0;
        }
        // ensureGenetics is called before skills are added, so the profile's genetics are prepared
        // even though the gates below are bypassed.
        SymbioteSkillTree.ensureGenetics(profile);
        int added = 0;
        // Walks SYNC_ORDER and adds every skill that is not in the free, derived or future sets.
        for (String id : SymbioteSkillTree.SYNC_ORDER) {
            // Free, derived and future skills are not granted here.
            if (SymbioteSkillTree.FREE_SKILLS.contains(id)
                    || SymbioteSkillTree.DERIVED_SKILLS.contains(id)
                    || SymbioteSkillTree.FUTURE_SKILLS.contains(id)) {
                continue;
            }
            // This is an operator grant, so deliberately bypass caste, genetic
            // potential, Bond Point, and prerequisite gates.
            if (profile.skillUnlocks.add(id)) added++;
        }
        // The order here is: persist the profile, invalidate the bridge, re-sync it from the
        // updated profile, then send the profile to the client.
        tracker.persist(player);
        PuffishSkillBridge.invalidate(player);
        PuffishSkillBridge.sync(player, profile);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        // Copied into a local that is never reassigned, because the lambda below cannot capture
        // added, which changes inside the loop.
        int newlyAdded = added;
        source.m_288197_(() -> Component.m_237113_("Unlocked every implemented Symbiote Codex skill for "
                + player.m_36316_().getName() + "'s bonded symbiote ("
                + newlyAdded + " newly unlocked). Caste, genetic-potential, prerequisite, and Bond Point limits were bypassed."), true);
        return 1;
    }

    /**
     * Supplies tab-completion ids for every variant except those flagged as removed placeholders.
     * parseVariant does not consult this list.
     */
    private static List<String> variantIds() {
        return Arrays.stream(SymbioteVariant.values())
            .filter(v -> !v.isRemovedPlaceholder())
            .map(SymbioteVariant::id)
            .toList();
    }

    /**
     * Returns null in three cases. A null or blank request returns null with no message. An
     * unknown id returns null after sending an error reply. Every caller treats null as failure
     * and returns 0.
     */
    private static SymbioteVariant parseVariant(
        CommandSourceStack source, String requested) {
        if (requested == null || requested.isBlank()) return null;
        var variant = SymbioteVariant.byId(requested);
        if (variant == null) {
            source.m_81352_(Component.m_237113_("Unknown symbiote variant '" + requested + "'."));
        }
        return variant;
    }

    /**
     * Spawns a free mass of the requested variant four blocks in front of the caller at the
     * caller's height. It returns 0 for an unknown variant, a failed entity creation, a rejected
     * placement or any exception.
     */
    private static int spawnMass(CommandSourceStack source, String variantName) {
        try {
            ServerPlayer player = source.m_81375_();
            var variant = parseVariant(source, variantName);
            if (variant == null) return 0;
            ServerLevel level = player.m_284548_();
            SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
            if (mass == null) return 0;
            Vec3 look = player.m_20154_();
            // The vertical part of the look vector is dropped so that the spawn point does not
            // move up or down with the camera pitch.
            Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
            // When looking straight up or down, both horizontal parts are 0, so m_82556_ is 0.
            // That is below 0.0001, so the direction falls back to (0, 0, 1).
            if (horizontal.m_82556_() < 0.0001) horizontal = new Vec3(0.0, 0.0, 1.0);
            // The flattened direction goes through m_82541_ and m_82490_(4.0), is added to the
            // caller's position, and the result is then raised by 0.2.
            Vec3 spawn = player.m_20182_()
                .m_82549_(horizontal.m_82541_().m_82490_(4.0))
                .m_82520_(0.0, 0.2, 0.0);
            mass.setVariant(variant);
            // Adding 180 to the caller's m_146908_ turns the mass to face back toward the caller.
            mass.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, player.m_146908_() + 180f, 0f);
            mass.m_21153_(mass.m_21233_());
            // Both checks must pass. Because of short-circuiting, m_7967_ is only called when
            // m_45786_ returned true.
            if (!level.m_45786_(mass) || !level.m_7967_(mass)) {
                source.m_81352_(Component.m_237113_("Could not spawn the symbiote at that location."));
                return 0;
            }
            source.m_288197_(() -> Component.m_237113_("Spawned free " + variant.fullDisplayName() + " symbiote."), true);
            return 1;
        } catch (Exception ex) {
            return 0;
        }
    }

    private static int clearMasses(CommandSourceStack source, int radius) {
        try {
            ServerPlayer player = source.m_81375_();
            // Searches a box around the caller that is grown by radius. Only masses that pass
            // m_6084_ are collected.
            List<SymbioteMassEntity> masses = player.m_284548_().m_6443_(
                SymbioteMassEntity.class,
                player.m_20191_().m_82400_(radius),
                LivingEntity::m_6084_);
            masses.forEach(Entity::m_146870_);
            source.m_288197_(() -> Component.m_237113_("Removed " + masses.size() + " free symbiote mass(es) within " + radius + " blocks."), true);
            // The command result is the number removed. Clearing an area with no masses reports 0
            // removed and returns 0.
            return masses.size();
        } catch (Exception ex) {
            return 0;
        }
    }

    private static int resetTendrils(CommandSourceStack source, ServerPlayer selected) {
        try {
            // A null selected argument, which comes from the bare reset form, targets the caller.
            ServerPlayer player = selected == null ? source.m_81375_() : selected;
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
            // hardReset receives the player's own level and profile and reports how many tendril
            // entities it removed. That count is used only in the reply.
            int removed = TendrilMantle.hardReset(player, player.m_284548_(), profile);
            source.m_288197_(() -> Component.m_237113_("Reset " + removed + " tendril entity/entities for "
                + player.m_36316_().getName() + "."), true);
            return 1;
        } catch (Exception ex) {
            return 0;
        }
    }

    // Checks the player's block and its neighbours first, then samples along the look direction.
    private static BlockPos findWater(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos base = player.m_20183_();
        // Checks seven positions in a fixed order: the feet block, above, below, then four
        // horizontal neighbours. The first match is returned.
        for (BlockPos p : new BlockPos[]{
            base, base.m_7494_(), base.m_7495_(), base.m_122012_(), base.m_122019_(),
            base.m_122029_(), base.m_122024_()}) {
            if (level.m_8055_(p).m_60713_(Blocks.f_49990_)) return p.m_7949_();
        }
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        // Takes 24 samples at half-block steps from the eye, reaching 24 × 0.5 = 12 blocks. That
        // is the 12-block reach quoted in infectWater's error message.
        for (int i = 1; i <= 24; i++) {
            // Neighbouring samples often round to the same block, so a block may be tested twice
            // with no effect on the result.
            BlockPos p = BlockPos.m_274446_(eye.m_82549_(look.m_82490_(i * 0.5)));
            if (level.m_8055_(p).m_60713_(Blocks.f_49990_)) return p.m_7949_();
        }
        // Null means no water was found at either stage, and infectWater reports that as an error.
        return null;
    }

    private static int adaptationTest(CommandSourceStack source) {
        ServerPlayer player;
        // The caller lookup is wrapped on its own so that a non-player source gets an explicit
        // error reply instead of a silent 0.
        try {
            player = source.m_81375_();
        } catch (Exception ex) {
            source.m_81352_(Component.m_237113_("This command must be run by a player."));
            return 0;
        }
        SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
        SymbioteProfile profile = tracker.getOrLoad(player);
        // Both conditions are required: a bonded stage and VaelthornAdaptiveCore.isNature for this
        // player.
        if (!profile.stage.isBonded() || !VaelthornAdaptiveCore.isNature(player)) {
            source.m_81352_(Component.m_237113_("You need a bonded Nature sub-class symbiote to test adaptation."));
            return 0;
        }
        if (profile.fullHiding) {
            source.m_81352_(Component.m_237113_("Disable Full Hiding before testing adaptation."));
            return 0;
        }
        int type = VaelthornAdaptiveCore.beginAdaptationTest(player, profile);
        // A type of 0 means no adaptation environment was found. Any other value is a type that
        // adaptationTypeName turns into the text shown in the reply.
        if (type == 0) {
            source.m_81352_(Component.m_237113_("No adaptation environment was detected here. Try the Nether, End, underwater, a dark cave, a frozen biome, or a hot arid biome."));
            return 0;
        }
        // The profile is persisted only after a test has actually begun. Every refusal above
        // returns before this point.
        tracker.persist(player);
        String name = VaelthornAdaptiveCore.adaptationTypeName(type);
        source.m_288197_(() -> Component.m_237113_("Adaptation test started: " + name + ". It will reach 100% in about 30 seconds."), false);
        return 1;
    }

    private static int infectWater(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
            BlockPos water = findWater(player);
            if (water == null) {
                source.m_81352_(Component.m_237113_("No ordinary water found at your feet or within 12 blocks of your crosshair."));
                return 0;
            }
            // The infection starts at the position findWater returned: either the first of the
            // seven nearby blocks that holds water, or the first water block along the look line.
            BiohazardWaterInfection.start(player.m_284548_(), water);
            source.m_288197_(() -> Component.m_237113_(
                "Started Biohazard water infection at " + water.m_123341_() + ", "
                    + water.m_123342_() + ", " + water.m_123343_() + "."), true);
            return 1;
        } catch (Exception ex) {
            return 0;
        }
    }

    private static int setVariant(CommandSourceStack source, String variantName) {
        try {
            ServerPlayer player = source.m_81375_();
            var variant = parseVariant(source, variantName);
            if (variant == null) return 0;
            // applyTo acts on the caller directly. Unlike the skill and bond commands, this
            // handler does not check the bonded stage first.
            variant.applyTo(player);
            source.m_288197_(() -> Component.m_237113_("Set bonded symbiote to " + variant.fullDisplayName() + "."), true);
            return 1;
        } catch (Exception ex) {
            return 0;
        }
    }

    private static int testDialogue(CommandSourceStack source) {
        try {
            ServerPlayer player = source.m_81375_();
            // The line is sent through ModNetwork to the caller's screen. The reply to the command
            // source only confirms that it was sent.
            ModNetwork.sendGuiMessage(player,
                "I am watching what you do. The more we bond, the more clearly I can speak with you.");
            source.m_288197_(() -> Component.m_237113_("Sent a bond-scaled symbiote dialogue test line."), false);
            return 1;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Requires a bonded profile. The switch then sets the test-unlock flag and turns the armor on
     * or off.
     */
    private static int livingArmorTest(CommandSourceStack source, String mode) {
        try {
            ServerPlayer player = source.m_81375_();
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
            if (!profile.stage.isBonded()) {
                source.m_81352_(Component.m_237113_("You need a bonded symbiote to test Living Armor."));
                return 0;
            }
            switch (mode) {
                // unlock and on have identical effects: set the test-unlock flag, then force the
                // armor on.
                case "unlock" -> {
                    LivingArmor.setTestUnlocked(player, true);
                    LivingArmor.forceOn(player, player.m_284548_(), profile);
                }
                case "on" -> {
                    LivingArmor.setTestUnlocked(player, true);
                    LivingArmor.forceOn(player, player.m_284548_(), profile);
                }
                case "off" -> {
                    // off also sets the flag to unlocked, so after off the reply reports unlocked
                    // with the armor off.
                    LivingArmor.setTestUnlocked(player, true);
                    LivingArmor.forceOff(player, player.m_284548_(), profile);
                }
                case "toggle" -> {
                    LivingArmor.setTestUnlocked(player, true);
                    // toggle chooses its direction from profile.livingArmorActive as it stood
                    // before this call.
                    if (profile.livingArmorActive) LivingArmor.forceOff(player, player.m_284548_(), profile);
                    else LivingArmor.forceOn(player, player.m_284548_(), profile);
                }
                case "lock" -> {
                    // The armor is forced off before the flag is cleared, so lock always leaves
                    // the armor off as well as locked.
                    LivingArmor.forceOff(player, player.m_284548_(), profile);
                    LivingArmor.setTestUnlocked(player, false);
                }
                default -> {
                    // An unrecognised mode returns 0 before the persist and sync below, so nothing
                    // is saved.
                    return 0;
                }
            }
            // Every recognised mode reaches this point, so the profile is saved and sent to the
            // client.
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ModNetwork.syncToPlayer(player.m_284548_(), player);
            // Both the unlock flag and the armor state are read after the change, so the reply
            // shows the resulting state.
            source.m_288197_(() -> Component.m_237113_("Living Armor test mode: "
                + (LivingArmor.isTestUnlocked(player) ? "unlocked" : "locked")
                + " | armor " + (profile.livingArmorActive ? "on" : "off")), false);
            return 1;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Looks for a CHESTPLATE stack in three places, in order: the player's controller stack, the
     * inventory's f_35974_ list, then its f_35976_ list. It sets that stack's durability to the
     * given percent.
     */
    private static int setNanoDurability(CommandSourceStack source, int percent, ServerPlayer player) {
        ItemStack chest = SymbioteHunterContent.getControllerStack(player);
        if (!chest.m_150930_(SymbioteHunterContent.CHESTPLATE.get())) {
            // The search starts from ItemStack.f_41583_, which the m_41619_ checks below treat as
            // nothing found.
            chest = ItemStack.f_41583_;
            for (ItemStack stack : player.m_150109_().f_35974_) {
                if (stack.m_150930_(SymbioteHunterContent.CHESTPLATE.get())) {
                    chest = stack;
                    break;
                }
            }
            if (chest.m_41619_()) {
                for (ItemStack stack : player.m_150109_().f_35976_) {
                    if (stack.m_150930_(SymbioteHunterContent.CHESTPLATE.get())) {
                        chest = stack;
                        break;
                    }
                }
            }
        }
        if (chest.m_41619_()) {
            source.m_81352_(Component.m_237113_(player.m_36316_().getName()
                + " does not have a Nano Suit chestplate."));
            return 0;
        }
        // The level's m_46467_ value is passed along with the percent and the chosen stack.
        SymbioteHunterContent.setDurabilityPercent(chest, percent, player.m_284548_().m_46467_());
        // The stack is written back as the controller stack only when hasHunterChestplate reports
        // true. A stack found in the inventory lists is changed in place.
        if (SymbioteHunterContent.hasHunterChestplate(player)) {
            SymbioteHunterContent.setControllerStack(player, chest);
        }
        // Reads the durability back from the stack, so the reply shows the value actually stored
        // against a maximum of 1000.
        int appliedDurability = SymbioteHunterContent.durability(chest);
        source.m_288197_(() -> Component.m_237113_("Set " + player.m_36316_().getName()
            + "'s Nano Suit durability to " + percent + "% (" + appliedDurability
            + "/1000)."), true);
        return 1;
    }

    private static int setCompatibility(CommandSourceStack source, ServerPlayer player, int value) {
        SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
        SymbioteProfile profile = tracker.getOrLoad(player);
        if (!profile.stage.isBonded()) {
            source.m_81352_(Component.m_237113_(
                player.m_36316_().getName() + " does not have a bonded symbiote."));
            return 0;
        }
        // A profile whose variantId is "agent" is refused before any change, so its compatibility
        // is never written here.
        if ("agent".equals(profile.variantId)) {
            source.m_81352_(Component.m_237113_(
                "Agent always has 100% compatibility and cannot be overridden."));
            return 0;
        }
        // setCompatibility returns the value it actually stored. That value is what the reply
        // shows, and it may differ from the requested value.
        int applied = SymbioteCompatibility
            .setCompatibility(player, profile, value);
        tracker.persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        // The reply reads maxBondPercent and the bond after the change, so it shows any cap that
        // the new compatibility now imposes.
        source.m_288197_(() -> Component.m_237113_("Set "
            + player.m_36316_().getName() + "'s bonded symbiote compatibility to "
            + applied + "% (bond cap "
            + SymbioteCompatibility.maxBondPercent(profile)
            + "%, current bond " + BondScale.toPercent(profile.bond) + "%)."), true);
        return 1;
    }

    /**
     * Unlike setCompatibility, this handler does not check for a bonded stage. It writes the bond
     * for any profile.
     */
    private static int setBond(CommandSourceStack source, int value, ServerPlayer player) {
        SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
        SymbioteProfile profile = tracker.getOrLoad(player);
        // The 0 to 100 percent is converted with BondScale.fromPercent, then clampBond limits it
        // against compatibility. The reply converts profile.bond back, so it can show a lower
        // percent than the one requested.
        profile.bond = BondScale.fromPercent(value);
        SymbioteCompatibility.clampBond(profile);
        tracker.persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        source.m_288197_(() -> Component.m_237113_("Set " + player.m_36316_().getName()
            + "'s symbiote bond to " + BondScale.toPercent(profile.bond)
            + "% (compatibility cap "
            + SymbioteCompatibility.maxBondPercent(profile)
            + "%, " + profile.stage.name().toLowerCase() + ")."), true);
        return 1;
    }

    private static int status(CommandSourceStack source) {
        try {
            // m_81375_ throws for a non-player source, and the catch turns that into a silent 0.
            ServerPlayer p = source.m_81375_();
            SymbioteProfile profile = SymbioteTracker.get(p.m_284548_()).getOrLoad(p);
            // Combines profile fields (strain, stage, compatibility, bond, trust, stress) with
            // values that LivingSymbioteMind computes for the player (respect, mood, combat style)
            // into a single line.
            source.m_288197_(() -> Component.m_237113_(
                    "Symbiote: " + profile.strain.m_7912_()
                            + " | " + profile.stage.name().toLowerCase()
                            + " | compatibility " + profile.compatibility + "%"
                            + " | bond " + BondScale.toPercent(profile.bond) + "%"
                            + " | trust " + profile.trust
                            + " | respect " + LivingSymbioteMind.respect(p)
                            + " | mood " + LivingSymbioteMind.currentMood(p).name().toLowerCase()
                            + " | style " + LivingSymbioteMind.dominantCombatStyle(p)
                            + " | stress " + profile.stress
            ), false);
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    private static int respond(CommandSourceStack source, String response) {
        try {
            ServerPlayer p = source.m_81375_();
            // The reply text comes entirely from LivingSymbioteMind.respond for the chosen word.
            String result = LivingSymbioteMind.respond(p, response);
            source.m_288197_(() -> Component.m_237113_(result), false);
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    private static int mode(CommandSourceStack source, CommandMode mode) {
        try {
            ServerPlayer p = source.m_81375_();
            // Stores the mode under the caller's m_20148_ id, replacing any earlier entry. Other
            // code reads the value back through getMode.
            MODES.put(p.m_20148_(), mode);
            source.m_288197_(() -> Component.m_237113_("Symbiote awareness mode: " + mode.name().toLowerCase()), false);
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Clears the caller's symbiote state in a fixed order, then saves a freshly loaded profile and
     * syncs it to the client.
     */
    private static int release(CommandSourceStack source) {
        try {
            ServerPlayer p = source.m_81375_();
            SymbioteTracker tracker = SymbioteTracker.get(p.m_284548_());
            // The result of this first getOrLoad is discarded. The profile is loaded before
            // tendrils and grants are cleared.
            tracker.getOrLoad(p);
            TendrilMantle.dismiss(p, p.m_284548_());
            SymbioteGrantUtil.clearAll(p);
            // The stored profile tag is removed before the tracker entry is dropped. This means
            // the getOrLoad two lines later runs with the tag already gone.
            p.getPersistentData().m_128473_("symbiotesunleashed_profile");
            tracker.remove(p.m_20148_());
            // The awareness mode is cleared as well, so getMode reports NORMAL after a release.
            MODES.remove(p.m_20148_());
            tracker.getOrLoad(p);
            // Persists whatever the reload produced and then sends it, so the client's view
            // matches the released state.
            tracker.persist(p);
            ModNetwork.syncToPlayer(p.m_284548_(), p);
            source.m_288197_(() -> Component.m_237113_("Symbiote bond data released."), false);
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * There is no catch here. A non-player source's CommandSyntaxException is handled by the
     * dispatcher.
     */
    private static int xenophageTest(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        boolean spawned = XenophageHuntManager.test(p);
        source.m_288197_(() -> Component.m_237113_(spawned
            ? "Xenophage test hunter deployed nearby (armor/bond/cooldown bypassed)."
            : "Xenophage test could not find safe ground in loaded chunks."), false);
        // Returns 0 when XenophageHuntManager.test reports that no hunter was spawned, and the
        // reply explains why.
        return spawned ? 1 : 0;
    }

    private static int xenophageStatus(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        final String message = XenophageHuntManager.status(p);
        source.m_288197_(() -> Component.m_237113_(message), false);
        return 1;
    }

    private static int xenophageClear(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        // The reply shows the count returned by clear. The command returns 1 even when that count
        // is 0.
        final int count = XenophageHuntManager.clear(p);
        source.m_288197_(() -> Component.m_237113_("Cleared your Xenophage hunt (" + count + " active entity)."), false);
        return 1;
    }
}
