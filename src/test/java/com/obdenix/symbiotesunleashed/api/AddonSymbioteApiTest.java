/*
 * Exercises the addon API: the registries for species, vials, wild spawns, traits and visuals, the
 * command extensions under /symbiote addon, and the service that bonds a host to an addon species
 * and runs its abilities. Most checks run against the locked state the game starts in. They show
 * that registration is refused, that definitions and rules validate their data when built, and
 * that commands answer unknown species with result 0. Only the last test adds a species, by
 * clearing the private locked flags through reflection inside withOpenRegistries. That helper's
 * finally block releases the bond, removes vial items, empties the registries and locks all three
 * again, so later tests see the game's starting state.
 */
package com.obdenix.symbiotesunleashed.api;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * Job 5: the addon API and /symbiote addon. The registries lock on load complete, so a species can
 * only be put in by reopening them the way an addon's constructor would have found them (see
 * {@link #withOpenRegistries}); everything else runs on the locked state the game starts with.
 */
class AddonSymbioteApiTest {
    /**
     * The one species id used across the tests; withOpenRegistries also removes its traits entry
     * by this key.
     */
    private static final ResourceLocation ID = new ResourceLocation("t1addon", "venom_x");

    /**
     * Every definition shares name, phenotype, strain, colours and asset ids; only id, abilities
     * and behaviour vary, so each check isolates one argument.
     */
    private static AddonSymbioteDefinition species(ResourceLocation id, List<AddonSymbioteAbility> abilities, AddonSymbioteBehavior behavior) {
        ResourceLocation asset = new ResourceLocation("t1addon", "asset");
        return new AddonSymbioteDefinition(id, "Venom X", AddonSymbioteDefinition.Phenotype.PREDATOR, SymbioteStrain.PREDATOR,
                0x101010, 0xFFFFFF, asset, asset, asset, null, null, abilities, behavior);
    }

    /**
     * Builds n abilities named A0 to A(n-1) with actions that do nothing, used to probe the
     * ability-count limit.
     */
    private static List<AddonSymbioteAbility> abilities(int n) {
        List<AddonSymbioteAbility> list = new ArrayList<>();
        for (int i = 0; i < n; i++) list.add(new AddonSymbioteAbility("A" + i, (p, profile) -> { }));
        return list;
    }

    /**
     * Rules differ only in id, chance and limit; the entity type is always SYMBIOTE_MASS and the
     * other two arguments are null.
     */
    private static AddonSymbioteWildSpawns.Rule rule(ResourceLocation id, int chance, int limit) {
        return new AddonSymbioteWildSpawns.Rule(id, ModEntities.SYMBIOTE_MASS, null, chance, limit, null);
    }

    /**
     * Runs the command through the game's command method and returns its integer result;
     * substring(1) drops the leading slash, and the one-element array lets the lambda pass the
     * value out.
     */
    private static int result(String command) {
        int[] out = new int[1];
        Game.capture(() -> out[0] = Game.game().command(command.substring(1)));
        return out[0];
    }

    @Test
    void lockedRegistriesRefuseRegistrationAfterValidatingTheData() {
        // Calling Game.game() makes sure the game has loaded, so the registries are already
        // locked.
        Game.game();
        // Registration after load complete is refused.
        assertThrows(IllegalStateException.class, () -> AddonSymbioteRegistry.register(species(ID, null, null)));
        // A null argument still gives IllegalStateException, which shows the lock is checked
        // before the argument.
        assertThrows(IllegalStateException.class, () -> AddonSymbioteRegistry.register(null), "lock checked first");
        ResourceLocation tex = new ResourceLocation("t1addon", "vial");
        assertThrows(IllegalStateException.class, () -> AddonSymbioteVialRegistry.register(
                new AddonSymbioteVialRegistry.Vials(ID, () -> null, () -> null, tex, tex)));
        assertThrows(IllegalStateException.class, () -> AddonSymbioteWildSpawns.register(rule(ID, 25, 2)));
        assertThrows(IllegalStateException.class, () -> AddonSymbioteWildSpawns.registerNativeMass(rule(ID, 25, 2)));
        assertThrows(NullPointerException.class, () -> AddonSymbioteWildSpawns.register(null), "null rule checked before the lock");
        // Nothing was registered before load complete, so the species registry is empty and find
        // by the full string id returns null.
        assertTrue(AddonSymbioteRegistry.all().isEmpty());
        assertNull(AddonSymbioteRegistry.find(ID.toString()));

        // Bad ids and bad data are refused when the definition is built, before any registry sees it.
        assertThrows(IllegalArgumentException.class, () -> species(new ResourceLocation("minecraft", "venom"), null, null));
        assertThrows(IllegalArgumentException.class, () -> species(new ResourceLocation("symbiotesunleashed", "venom"), null, null));
        String path56 = "v".repeat(56); // "t1addon:" + 56 = 64 characters
        assertDoesNotThrow(() -> species(new ResourceLocation("t1addon", path56), null, null));
        // One more character makes the id 65 long and is refused, so 64 is the longest id
        // accepted.
        assertThrows(IllegalArgumentException.class, () -> species(new ResourceLocation("t1addon", path56 + "v"), null, null));
        assertThrows(NullPointerException.class, () -> species(null, null, null));
        ResourceLocation a = new ResourceLocation("t1addon", "asset");
        // A blank display name is refused.
        assertThrows(IllegalArgumentException.class, () -> new AddonSymbioteDefinition(ID, " ", AddonSymbioteDefinition.Phenotype.ROYAL,
                SymbioteStrain.ROYAL, 0, 0, a, a, a, null, null, null, null));
        // RESERVED_B is refused as a strain.
        assertThrows(IllegalArgumentException.class, () -> new AddonSymbioteDefinition(ID, "X", AddonSymbioteDefinition.Phenotype.ROYAL,
                SymbioteStrain.RESERVED_B, 0, 0, a, a, a, null, null, null, null));
        // A null in the second asset position throws NullPointerException rather than
        // IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> new AddonSymbioteDefinition(ID, "X", AddonSymbioteDefinition.Phenotype.ROYAL,
                SymbioteStrain.ROYAL, 0, 0, a, null, a, null, null, null, null));
        // Nineteen abilities are accepted and twenty are refused.
        assertEquals(19, species(ID, abilities(19), null).abilities().size());
        assertThrows(IllegalArgumentException.class, () -> species(ID, abilities(20), null));
        // Null abilities and behaviour fall back to defaults: gender Unspecified, behaviour NONE,
        // and a persistent id equal to the id's string form.
        AddonSymbioteDefinition defaults = species(ID, null, null);
        assertEquals("Unspecified", defaults.gender());
        assertEquals(AddonSymbioteBehavior.NONE, defaults.behavior());
        assertEquals("t1addon:venom_x", defaults.persistentId());

        // Wild-spawn rules: chance 0..1000 per mille, nearby limit 1..16.
        assertDoesNotThrow(() -> rule(ID, 0, 1));
        assertDoesNotThrow(() -> rule(ID, 1000, 16));
        assertThrows(IllegalArgumentException.class, () -> rule(ID, -1, 2));
        assertThrows(IllegalArgumentException.class, () -> rule(ID, 1001, 2));
        assertThrows(IllegalArgumentException.class, () -> rule(ID, 25, 0));
        assertThrows(IllegalArgumentException.class, () -> rule(ID, 25, 17));
        // Vials needs both item suppliers; a null reinforced supplier fails when the record is
        // built.
        assertThrows(NullPointerException.class, () -> new AddonSymbioteVialRegistry.Vials(ID, () -> null, null, tex, tex));
    }

    @Test
    void optionalRegistriesAndCommandExtensionsValidate() {
        Game.game();
        ResourceLocation tex = new ResourceLocation("t1addon", "textures/tendril.png");
        // Traits need a registered species and a control factor in 0..1.
        assertThrows(IllegalArgumentException.class, () -> AddonSymbioteTraitsRegistry.register(ID,
                new AddonSymbioteTraitsRegistry.Traits("c", "p", 0.5, null, null)));
        // Both 1.01 and NaN are refused, so the range check catches NaN as well as values above 1.
        assertThrows(IllegalArgumentException.class, () -> new AddonSymbioteTraitsRegistry.Traits("c", "p", 1.01, null, null));
        assertThrows(IllegalArgumentException.class, () -> new AddonSymbioteTraitsRegistry.Traits("c", "p", Double.NaN, null, null));
        // No traits entry exists: registering for an unregistered species failed, and a bare path
        // is not looked up anyway.
        assertNull(AddonSymbioteTraitsRegistry.find("venom_x"));

        // Tendril visuals: 1..32 finite sockets within 128; a bare path resolves only when unambiguous.
        var socket = new AddonTendrilVisualRegistry.Socket(4, 10, 2);
        // An empty socket list and a list of 33 are both refused; a socket coordinate of 128.5 or
        // NaN fails.
        assertThrows(IllegalArgumentException.class, () -> AddonTendrilVisualRegistry.register(ID, List.of(), tex));
        assertThrows(IllegalArgumentException.class, () -> AddonTendrilVisualRegistry.register(ID, Collections.nCopies(33, socket), tex));
        assertThrows(IllegalArgumentException.class, () -> new AddonTendrilVisualRegistry.Socket(0, 128.5, 0));
        assertThrows(IllegalArgumentException.class, () -> new AddonTendrilVisualRegistry.Socket(Double.NaN, 0, 0));
        // Tendril visuals register while the game runs: t1a:web and t1b:web share the path web,
        // and t1b:web has no texture.
        AddonTendrilVisualRegistry.register(new ResourceLocation("t1a", "web"), List.of(socket), tex);
        AddonTendrilVisualRegistry.register(new ResourceLocation("t1b", "web"), Collections.nCopies(32, socket), null);
        AddonTendrilVisualRegistry.register(new ResourceLocation("t1a", "claw"), List.of(socket), tex);
        assertEquals(tex, AddonTendrilVisualRegistry.textureFor("t1a:web"));
        // A bare path resolves only when exactly one species has it, so web, shared by two, gives
        // null while claw gives tex.
        assertNull(AddonTendrilVisualRegistry.textureFor("web"), "two species share the path");
        assertEquals(tex, AddonTendrilVisualRegistry.textureFor("claw"));
        // The visual registered with a null texture yields null.
        assertNull(AddonTendrilVisualRegistry.textureFor("t1b:web"));

        // Visual registries keep the first entry and refuse a second one or a null.
        var visuals = new AddonLivingArmorVisualRegistry.Visuals(tex, tex, tex);
        ResourceLocation armorId = new ResourceLocation("t1addon", "armor_probe");
        AddonLivingArmorVisualRegistry.register(armorId, visuals);
        // The same id is refused a second time, and a null id is refused as well.
        assertThrows(IllegalArgumentException.class, () -> AddonLivingArmorVisualRegistry.register(armorId, visuals));
        assertThrows(IllegalArgumentException.class, () -> AddonLivingArmorVisualRegistry.register(null, visuals));
        AddonNativeMassVisuals.register(armorId, tex);
        // Native mass visuals keep the first texture: the second register is refused and
        // textureFor still returns tex.
        assertThrows(IllegalArgumentException.class, () -> AddonNativeMassVisuals.register(armorId, new ResourceLocation("t1addon", "other")));
        assertEquals(tex, AddonNativeMassVisuals.textureFor(armorId));

        // Command extensions: lowercase 2..32 chars matching the node, no reserved or duplicate
        // names; one registered after the tree was built never reaches it.
        assertThrows(IllegalArgumentException.class, () -> AddonSymbioteCommands.register("Probe", Commands.m_82127_("Probe")));
        assertThrows(IllegalArgumentException.class, () -> AddonSymbioteCommands.register("t1probe", Commands.m_82127_("other")));
        assertThrows(IllegalArgumentException.class, () -> AddonSymbioteCommands.register("give", Commands.m_82127_("give")));
        LiteralArgumentBuilder<CommandSourceStack> late = Commands.m_82127_("t1probe");
        AddonSymbioteCommands.register("t1probe", late.executes(ctx -> 7));
        assertThrows(IllegalArgumentException.class, () -> AddonSymbioteCommands.register("t1probe", Commands.m_82127_("t1probe")));
        // t1probe was registered after the command tree was built, so the command returns 0 rather
        // than the 7 its executes would give.
        assertEquals(0, result("/symbiote addon t1probe"));
    }

    @Test
    void addonCommandsAndServiceRefuseUnknownSpecies() {
        ServerPlayer player = Game.player();
        // With no species registered, list prints none and returns 0.
        assertTrue(Game.run("/symbiote addon list").contains("Addon symbiotes: none"));
        assertEquals(0, result("/symbiote addon list"));
        // Each of give, spawn and bond reports the unknown species by its full id and returns 0.
        for (String sub : List.of("give", "spawn", "bond")) {
            assertTrue(Game.run("/symbiote addon " + sub + " t1addon:venom_x").contains("Unknown addon species: t1addon:venom_x"), sub);
            assertEquals(0, result("/symbiote addon " + sub + " t1addon:venom_x"));
        }
        // T1:Bad has capital letters, so it does not parse as a resource location and the command
        // returns 0.
        assertEquals(0, result("/symbiote addon give T1:Bad"), "not a resource location");
        assertFalse(AddonSymbioteService.bond(player, ID));
        assertFalse(AddonSymbioteService.isBondedTo(player, ID));
        // A null player is answered with false rather than an exception.
        assertFalse(AddonSymbioteService.isBondedTo(null, ID));
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        // With a bond that is not an addon variant, useSelectedAbility returns false.
        assertFalse(AddonSymbioteService.useSelectedAbility(player, profile), "not an addon variant");
    }

    @Test
    void registeredSpeciesIsListedGivenSpawnedBondedAndUsed() throws Exception {
        ServerPlayer player = Game.player();
        // Records behaviour callbacks and ability actions in the order they run, so the assertions
        // can check which ran and when.
        List<String> calls = new ArrayList<>();
        AddonSymbioteBehavior behavior = new AddonSymbioteBehavior() {
            @Override public void onBond(ServerPlayer p, SymbioteProfile profile) { calls.add("bond " + profile.variantId); }
            @Override public void onAbilityUsed(ServerPlayer p, SymbioteProfile profile, int index) { calls.add("used " + index); }
        };
        List<AddonSymbioteAbility> abilities = List.of(
                new AddonSymbioteAbility("Lash", (p, profile) -> calls.add("lash")),
                new AddonSymbioteAbility("Web", (p, profile) -> calls.add("web")));
        // A second species with no vials, used for the no-vial give and the already-bonded paths.
        ResourceLocation bare = new ResourceLocation("t1addon", "no_vials");
        // These vial items are built directly rather than taken from an item registry;
        // withOpenRegistries later removes them from the player.
        Item regular = new AddonSymbioteVialItem(ID, false, new Item.Properties());
        Item reinforced = new AddonSymbioteVialItem(ID, true, new Item.Properties());
        ResourceLocation tex = new ResourceLocation("t1addon", "vial");
        withOpenRegistries(() -> {
            // Released first so that the bond below starts from an unbonded host.
            Game.run("/symbiote release");
            AddonSymbioteRegistry.register(species(ID, abilities, behavior));
            AddonSymbioteRegistry.register(species(bare, null, null));
            assertThrows(IllegalArgumentException.class, () -> AddonSymbioteRegistry.register(species(ID, null, null)), "duplicate");
            AddonSymbioteVialRegistry.register(new AddonSymbioteVialRegistry.Vials(ID, () -> regular, () -> reinforced, tex, tex));
            AddonSymbioteWildSpawns.registerNativeMass(rule(ID, 1000, 1));
            // A second rule for the same species is refused even though the first one went in as a
            // native-mass rule.
            assertThrows(IllegalArgumentException.class, () -> AddonSymbioteWildSpawns.register(rule(ID, 5, 1)), "duplicate");
            // Lock checks every vial and spawn rule against the species; a stray one keeps it open.
            ResourceLocation ghost = new ResourceLocation("t1addon", "ghost");
            // A vial for an unregistered id makes lock throw; the ghost entry is then removed
            // through reflection so the lock in the finally block can succeed.
            AddonSymbioteVialRegistry.register(new AddonSymbioteVialRegistry.Vials(ghost, () -> regular, () -> reinforced, tex, tex));
            assertThrows(IllegalStateException.class, AddonSymbioteVialRegistry::lock);
            ((Map<?, ?>) field(AddonSymbioteVialRegistry.class, "VIALS")).remove(ghost);
            // Traits register here because ID is now a registered species, and find needs the full
            // id.
            AddonSymbioteTraitsRegistry.register(ID, new AddonSymbioteTraitsRegistry.Traits(null, "calm", 0.25, List.of("speed"), null));
            assertEquals(0.25, AddonSymbioteTraitsRegistry.find("t1addon:venom_x").controlFactor());
            assertNull(AddonSymbioteTraitsRegistry.find("venom_x"), "bare paths are not looked up");

            // Species are listed in the order they were registered, and the command result is
            // their count, 2.
            assertTrue(Game.run("/symbiote addon list").contains("t1addon:venom_x, t1addon:no_vials"));
            assertEquals(2, result("/symbiote addon list"));

            assertTrue(Game.run("/symbiote addon give t1addon:venom_x").contains("Gave t1addon:venom_x vial"));
            assertTrue(Game.run("/symbiote addon give t1addon:venom_x reinforced").contains("Gave reinforced t1addon:venom_x vial"));
            // count sums the stack sizes of this exact item instance over f_35974_, so each give
            // added one.
            assertEquals(1, count(player, regular));
            assertEquals(1, count(player, reinforced));
            // These vial items are in no item registry, so none may stay in hand where a mass checks for fire.
            player.m_150109_().f_35974_.replaceAll(s -> s.m_41720_() == regular || s.m_41720_() == reinforced ? ItemStack.f_41583_ : s);
            assertTrue(Game.run("/symbiote addon give t1addon:no_vials").contains("has not registered a vial"));

            assertTrue(Game.run("/symbiote addon spawn t1addon:venom_x").contains("Spawned native mass for t1addon:venom_x"));
            // Exactly one mass tagged with ID is found within 4 blocks; it is discarded so that
            // the wild-spawn count starts from zero.
            List<SymbioteMassEntity> masses = player.m_284548_().m_6443_(SymbioteMassEntity.class, player.m_20191_().m_82400_(4), Entity::m_6084_);
            assertEquals(1, masses.size());
            assertEquals(ID, masses.get(0).getAddonSpeciesId());
            masses.forEach(Entity::m_146870_);

            // Wild spawns: the player's check comes once per 1200 ticks; a per-mille chance of 1000
            // always passes, and the nearby limit of 1 stops a second mass of this species.
            var level = player.m_284548_();
            // The UUID hash masked with 1023 gives this player an offset from 0 to 1023 within the
            // 1200-tick cycle.
            long offset = player.m_20148_().hashCode() & 1023;
            // Ticks until (gameTime + 1 + offset) is a multiple of 1200, then one more; for
            // example, at gameTime 500 with offset 99 that is (1200 - 600) % 1200 = 600, plus 1,
            // which is 601 ticks.
            Game.tick((int) ((1200 - (level.m_46467_() + 1 + offset) % 1200) % 1200) + 1);
            List<SymbioteMassEntity> wild = level.m_6443_(SymbioteMassEntity.class, player.m_20191_().m_82400_(64),
                    m -> m.m_6084_() && ID.equals(m.getAddonSpeciesId()));
            assertEquals(1, wild.size());
            double dx = Math.abs(wild.get(0).m_20185_() - player.m_20185_()), dz = Math.abs(wild.get(0).m_20189_() - player.m_20189_());
            // The wild mass must land between 23 and 49 blocks from the player on both the x and z
            // axes.
            assertTrue(dx >= 23 && dx <= 49 && dz >= 23 && dz <= 49, dx + " " + dz);
            // A wild mass wandering within 24 blocks of a host it rolled 81%+ with comes to bond it;
            // a low stored score keeps the host free for the bond below.
            SymbioteCompatibility.restoreStoredCompatibility(player, wild.get(0).getSymbioteIdentity(), 1);
            // A full 1200 ticks covers another check, and the count stays at 1 because the nearby
            // limit is 1.
            Game.tick(1200);
            assertEquals(1, level.m_6443_(SymbioteMassEntity.class, player.m_20191_().m_82400_(64),
                    m -> m.m_6084_() && ID.equals(m.getAddonSpeciesId())).size(), "nearby limit");
            wild.forEach(Entity::m_146870_);
            Game.run("/symbiote release"); // another wild mass may have come to bond the host in those 1200 ticks

            // The bond calls the behaviour's onBond once, with the profile's variant id set to the
            // species id.
            assertTrue(Game.run("/symbiote addon bond t1addon:venom_x").contains("Bonded addon species: t1addon:venom_x"));
            assertTrue(AddonSymbioteService.isBondedTo(player, ID));
            assertFalse(AddonSymbioteService.isBondedTo(player, bare));
            assertEquals(List.of("bond t1addon:venom_x"), calls);
            // A second addon bond is rejected while the host is already bonded.
            assertTrue(Game.run("/symbiote addon bond t1addon:no_vials").contains("Bond rejected"));
            assertFalse(AddonSymbioteService.bond(player, bare), "already bonded");

            // The ability keys: select slot 1 (the addon's list is the wheel), then use it.
            ModNetwork.selectUniversalAbility(1);
            ModNetwork.useUniversalAbility();
            assertEquals(List.of("bond t1addon:venom_x", "web", "used 1"), calls);
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            // selectedAbility 2 is past the two abilities; the service still returns true but
            // records nothing, so calls stays at 3.
            profile.selectedAbility = 2;
            assertTrue(AddonSymbioteService.useSelectedAbility(player, profile), "out of range still answers true");
            assertEquals(3, calls.size());
        });
        // After the helper's cleanup the registry is empty and locked again, so a new registration
        // throws.
        assertTrue(AddonSymbioteRegistry.all().isEmpty());
        assertThrows(IllegalStateException.class, () -> AddonSymbioteRegistry.register(species(ID, null, null)), "locked again");
    }

    private static int count(ServerPlayer player, Item item) {
        // Adds up stack sizes where the item is this exact instance, across f_35974_.
        return (int) player.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() == item).mapToInt(ItemStack::m_41613_).sum();
    }

    /**
     * Like Runnable, but allowed to throw checked exceptions such as the reflection calls made
     * inside body.
     */
    interface Body {
        void run() throws Exception;
    }

    /**
     * Reopens the three locked registries as an addon's constructor finds them, runs body, then
     * empties what body registered, clears the player's items and bond and locks them again.
     */
    private static void withOpenRegistries(Body body) throws Exception {
        // Only these three have their locked flag cleared.
        Class<?>[] locked = {AddonSymbioteRegistry.class, AddonSymbioteVialRegistry.class, AddonSymbioteWildSpawns.class};
        for (Class<?> type : locked) setLocked(type, false);
        try {
            body.run();
        } finally {
            // The cleanup runs even if body fails: the bond is released and vial items are taken
            // from the player before the registry maps are emptied and locked again.
            Game.run("/symbiote release");
            ServerPlayer player = Game.player();
            player.m_150109_().f_35974_.replaceAll(s -> s.m_41720_() instanceof AddonSymbioteVialItem ? ItemStack.f_41583_ : s);
            ((Map<?, ?>) field(AddonSymbioteVialRegistry.class, "VIALS")).clear();
            ((Collection<?>) field(AddonSymbioteWildSpawns.class, "RULES")).clear();
            ((Collection<?>) field(AddonSymbioteWildSpawns.class, "NATIVE_MASS_RULES")).clear();
            ((Map<?, ?>) field(AddonSymbioteTraitsRegistry.class, "TRAITS")).remove(ID);
            ((Map<?, ?>) field(AddonSymbioteRegistry.class, "DEFINITIONS")).clear();
            // lock checks vials and rules against the species, so it is called only after all of
            // them are emptied; with the stray vial above it threw.
            AddonSymbioteRegistry.lock();
            AddonSymbioteVialRegistry.lock();
            AddonSymbioteWildSpawns.lock();
        }
    }

    /**
     * Reads a private static field by name; passing null as the target works because the field is
     * static.
     */
    private static Object field(Class<?> type, String name) throws ReflectiveOperationException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Writes the private static boolean named locked, so each class passed in must declare a field
     * with exactly that name.
     */
    private static void setLocked(Class<?> type, boolean value) throws ReflectiveOperationException {
        Field f = type.getDeclaredField("locked");
        f.setAccessible(true);
        f.setBoolean(null, value);
    }
}
