// Stand-in for the host program (Forge's mod loader and the Minecraft server): starts the mod and plays it from the console.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Does the host's part and no more: constructs the @Mod class, registers its bus subscribers for
 * the running side, fires the registry, setup and load-complete events, loads the config, creates
 * a server with its levels, registers commands and joins one player. main() then reads the console.
 */
public final class Launcher {
    private static final String MOD_CLASS = "com.obdenix.symbiotesunleashed.SymbiotesUnleashed";
    private static Launcher running;

    public final Dist dist;
    public final MinecraftServer server = new MinecraftServer();
    public ServerPlayer player;
    /** The server player's position when it was last handed to the client player. */
    private net.minecraft.world.phys.Vec3 handedPosition;
    /** The world folder: each level's saved data and the players' data (property standin.world, else ./world). */
    private final Path world = Path.of(System.getProperty("standin.world", "world"));
    /** What the client registration events collected (client only). */
    public final List<net.minecraft.client.KeyMapping> keyMappings = new ArrayList<>();
    public final Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRendererProvider<?>> entityRenderers = new HashMap<>();
    public final Map<net.minecraft.world.level.block.entity.BlockEntityType<?>, net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider<?>> blockEntityRenderers = new HashMap<>();
    public final List<net.minecraftforge.client.gui.overlay.NamedGuiOverlay> overlays = new ArrayList<>();
    public final Map<ResourceLocation, net.minecraft.client.renderer.DimensionSpecialEffects> skyEffects = new HashMap<>();
    /** The renderers built from those providers, and the two player renderers, as the client builds them. */
    public final Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.client.renderer.entity.EntityRenderer<?>> renderers = new HashMap<>();
    public final Map<String, net.minecraft.client.renderer.entity.EntityRenderer<? extends net.minecraft.world.entity.player.Player>> playerRenderers = new HashMap<>();

    private Launcher(Dist dist) {
        this.dist = dist;
    }

    public static void main(String[] args) throws IOException {
        boolean dedicated = List.of(args).contains("--server");
        Launcher game = start(dedicated ? Dist.DEDICATED_SERVER : Dist.CLIENT);
        System.out.println("[stand-in] " + game.player.m_7755_().getString() + " joined; type /commands, 'tick N', end input to stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) game.input(line.trim());
        game.stop();
    }

    /** Loads the mod once per process (the host's registries and buses are process-wide). */
    public static synchronized Launcher start(Dist dist) {
        if (running != null) return running;
        Launcher game = new Launcher(dist);
        running = game;
        game.load();
        game.startServer();
        return game;
    }

    private void load() {
        net.minecraftforge.fml.loading.FMLEnvironment.dist = dist;
        ModList.get().addLoaded(List.of("minecraft", "forge", "curios", "symbiotesunleashed"));
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        Class<?> modClass;
        try {
            modClass = Class.forName(MOD_CLASS);
            modClass.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + MOD_CLASS, e);
        }
        net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber.inject(modClass, "", dist);
        ForgeRegistries.fireRegisterEvents(modBus);
        modBus.post(new EntityAttributeCreationEvent());
        SpawnPlacementRegisterEvent spawnPlacements = new SpawnPlacementRegisterEvent();
        modBus.post(spawnPlacements);
        server.naturalSpawns.placements.putAll(spawnPlacements.getPlacements());
        // Every config, server configs included, loads here at mod load; Forge loads SERVER
        // configs only when a world's server starts, from that world's serverconfig folder.
        for (ModConfig config : ModLoadingContext.get().getConfigs()) config.load();
        modBus.post(new FMLCommonSetupEvent());
        if (dist == Dist.CLIENT) {
            modBus.post(new RegisterKeyMappingsEvent(keyMappings));
            modBus.post(new EntityRenderersEvent.RegisterRenderers(entityRenderers, blockEntityRenderers));
            Minecraft mc = Minecraft.m_91087_();
            net.minecraft.client.renderer.entity.EntityRendererProvider.Context context =
                    new net.minecraft.client.renderer.entity.EntityRendererProvider.Context(mc.m_91290_(), mc.m_91291_(), mc.m_167973_());
            entityRenderers.forEach((type, provider) -> renderers.put(type, provider.m_174009_(context)));
            playerRenderers.put("default", new net.minecraft.client.renderer.entity.player.PlayerRenderer(context, false));
            playerRenderers.put("slim", new net.minecraft.client.renderer.entity.player.PlayerRenderer(context, true));
            // Besides the mod's own types, only the armor stand gets a renderer here, while the
            // game builds one for every vanilla entity type.
            renderers.put(net.minecraft.world.entity.EntityType.f_20529_, new net.minecraft.client.renderer.entity.ArmorStandRenderer(context));
            modBus.post(new EntityRenderersEvent.AddLayers(renderers, playerRenderers, mc.m_167973_()));
            mc.m_91290_().renderers = renderers; mc.m_91290_().playerRenderers = playerRenderers; // the dispatcher answers with these
            modBus.post(new RegisterGuiOverlaysEvent("symbiotesunleashed", overlays));
            modBus.post(new RegisterDimensionSpecialEffectsEvent(skyEffects));
            modBus.post(new FMLClientSetupEvent());
        }
        modBus.post(new FMLLoadCompleteEvent());
    }

    private void startServer() {
        // The seed is fixed, so every run lays out the same biomes; the game takes its seed from
        // the world's settings or picks one at random.
        long seed = 20231L;
        addLevel(Level.f_46428_, DimensionType.OVERWORLD, seed, Blocks.f_50069_, 63);
        addLevel(Level.f_46429_, DimensionType.NETHER, seed, Blocks.f_50134_, 31);
        addLevel(Level.f_46430_, DimensionType.END, seed, Blocks.f_50259_, 48);
        for (ResourceLocation id : shippedDimensions()) {
            addLevel(ResourceKey.m_135785_(Registries.f_256858_, id), type(id), seed, ground(id), 63);
            multiNoise(server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id)), data(id, "dimension").getAsJsonObject("generator").getAsJsonObject("biome_source"), seed);
        }
        // The host's own command the console needs to reach the death screen: /kill (the player by default).
        server.dispatcher.register(net.minecraft.commands.Commands.m_82127_("kill").executes(ctx -> { ctx.getSource().m_81375_().m_6074_(); return 1; }));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.dispatcher));

        ServerLevel overworld = server.m_129783_();
        // The UUID comes from the bare name, unlike the game's offline UUID, which hashes
        // "OfflinePlayer:" followed by the name.
        player = new ServerPlayer(server, overworld, new GameProfile(UUID.nameUUIDFromBytes("Host".getBytes(StandardCharsets.UTF_8)), "Host"));
        BlockPos spawn = overworld.m_220360_();
        player.m_6034_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D);
        if (Files.isRegularFile(playerFile())) {
            // The same player joined this world before: it comes back where it left, with its data.
            try (DataInputStream in = new DataInputStream(Files.newInputStream(playerFile()))) {
                CompoundTag saved = CompoundTag.read(in);
                player.m_20258_(saved);
                player.m_284535_(server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(saved.m_128461_("Dimension")))));
            } catch (IOException e) { throw new UncheckedIOException("cannot read the player's data", e); }
        }
        server.m_6846_().add(player);
        player.m_284548_().m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        if (dist == Dist.CLIENT) {
            // Single player: the client's packets come from this player, its client commands run as it.
            net.minecraftforge.network.simple.SimpleChannel.setClientPlayer(() -> player);
            net.minecraftforge.client.ClientCommandHandler.setSource(() -> new CommandSourceStack(player, player.m_284548_(), server, 4));
            Minecraft client = Minecraft.m_91087_();
            client.f_91073_ = new ClientLevel(() -> player);
            client.f_91074_ = new LocalPlayer(client.f_91073_, new GameProfile(player.m_20148_(), "Host"));
            client.f_91074_.m_20234_(player.m_19879_());
            client.f_91072_ = new net.minecraft.client.multiplayer.MultiPlayerGameMode(() -> player);
            top.theillusivec4.curios.api.CuriosApi.shownAs = e -> e == client.f_91074_ ? player : e;
            client.f_91074_.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
            syncClient();
        }
    }

    private void addLevel(ResourceKey<Level> key, DimensionType type, long seed, Block ground, int top) {
        ServerLevel level = new ServerLevel(server, key, type, seed, world.resolve(key.m_135782_().m_135827_()).resolve(key.m_135782_().m_135815_()));
        // Terrain here is flat, with the ground block up to top and air above it, while the game
        // generates terrain through the dimension's chunk generator.
        level.setTerrain(pos -> pos.m_123342_() <= top ? ground.m_49966_() : Blocks.f_50016_.m_49966_());
        level.setSharedSpawn(new BlockPos(0, top + 1, 0));
        server.addLevel(level);
    }

    /** A shipped dimension's ground: the default block of the noise settings it names, when shipped, else stone. */
    private static Block ground(ResourceLocation dimension) {
        JsonObject settings = data(new ResourceLocation(data(dimension, "dimension").getAsJsonObject("generator").get("settings").getAsString()), "worldgen/noise_settings");
        Block block = settings == null ? null : ForgeRegistries.BLOCKS.getValue(new ResourceLocation(settings.getAsJsonObject("default_block").get("Name").getAsString()));
        return block == null ? Blocks.f_50069_ : block;
    }

    /** A shipped dimension's type: the dimension_type it names (sea level from its noise settings), else the overworld's. */
    private static DimensionType type(ResourceLocation dimension) {
        JsonObject dim = data(dimension, "dimension"), t = data(new ResourceLocation(dim.get("type").getAsString()), "dimension_type");
        JsonObject settings = data(new ResourceLocation(dim.getAsJsonObject("generator").get("settings").getAsString()), "worldgen/noise_settings");
        return t == null ? DimensionType.OVERWORLD : new DimensionType(t.has("fixed_time"), t.get("has_skylight").getAsBoolean(), t.get("ultrawarm").getAsBoolean(),
                t.get("bed_works").getAsBoolean(), t.get("min_y").getAsInt(), t.get("height").getAsInt(), settings == null ? 63 : settings.get("sea_level").getAsInt(),
                new ResourceLocation(t.get("effects").getAsString()));
    }

    /** A multi_noise biome source: each parameter it names is a smooth noise of x and z seeded from the world seed; the nearest point's biome wins. */
    private static void multiNoise(ServerLevel level, JsonObject source, long seed) {
        if (source == null || !source.get("type").getAsString().equals("minecraft:multi_noise")) return;
        List<Holder<Biome>> biomes = new ArrayList<>(); List<double[]> points = new ArrayList<>(); List<String> names = new ArrayList<>();
        for (JsonElement element : source.getAsJsonArray("biomes")) {
            JsonObject parameters = element.getAsJsonObject().getAsJsonObject("parameters");
            ResourceLocation id = new ResourceLocation(element.getAsJsonObject().get("biome").getAsString());
            biomes.add(Biome.holder(id, data(id, "worldgen/biome").get("temperature").getAsFloat()));
            if (names.isEmpty()) names.addAll(parameters.keySet());
            points.add(names.stream().mapToDouble(name -> parameters.get(name).getAsDouble()).toArray());
        }
        level.setBiomes(pos -> {
            double[] climate = names.stream().mapToDouble(name -> noise(seed ^ name.hashCode(), pos.m_123341_() / 96.0D, pos.m_123343_() / 96.0D)).toArray();
            int best = 0; double nearest = Double.MAX_VALUE;
            for (int i = 0; i < points.size(); i++) {
                double distance = 0.0D;
                for (int k = 0; k < climate.length; k++) distance += (points.get(i)[k] - climate[k]) * (points.get(i)[k] - climate[k]);
                if (distance < nearest) { nearest = distance; best = i; }
            }
            return biomes.get(best);
        });
    }

    /** Value noise in [-1, 1]: a seeded value at each whole point, blended smoothly between them. */
    private static double noise(long seed, double x, double z) {
        int x0 = Mth.m_14107_(x), z0 = Mth.m_14107_(z);
        double fx = x - x0, fz = z - z0, sx = fx * fx * (3.0D - 2.0D * fx), sz = fz * fz * (3.0D - 2.0D * fz);
        return Mth.m_14139_(sz, Mth.m_14139_(sx, corner(seed, x0, z0), corner(seed, x0 + 1, z0)), Mth.m_14139_(sx, corner(seed, x0, z0 + 1), corner(seed, x0 + 1, z0 + 1)));
    }

    private static double corner(long seed, int x, int z) { return RandomSource.m_216335_(seed ^ x * 341873128712L ^ z * 132897987541L).m_188500_() * 2.0D - 1.0D; }

    /** data/<namespace>/<folder>/<path>.json from the classpath, or null when absent. */
    private static JsonObject data(ResourceLocation id, String folder) {
        URL url = Launcher.class.getClassLoader().getResource("data/" + id.m_135827_() + "/" + folder + "/" + id.m_135815_() + ".json");
        if (url == null) return null;
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + url, e);
        }
    }

    /** Each data/<namespace>/dimension/<name>.json on the classpath names one more level. */
    private static List<ResourceLocation> shippedDimensions() {
        List<ResourceLocation> ids = new ArrayList<>();
        try {
            URL marker = Launcher.class.getClassLoader().getResource("pack.mcmeta");
            if (marker == null) return ids;
            URI uri = marker.toURI();
            Path data;
            if ("jar".equals(uri.getScheme())) {
                data = FileSystems.newFileSystem(uri, Map.of()).getPath("/data");
            } else {
                data = Path.of(uri).getParent().resolve("data");
            }
            if (!Files.isDirectory(data)) return ids;
            try (Stream<Path> files = Files.walk(data)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path rel = data.relativize(file);
                    if (rel.getNameCount() == 3 && rel.getName(1).toString().equals("dimension") && rel.toString().endsWith(".json")) {
                        try (Reader reader = Files.newBufferedReader(file)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            if (!json.has("type")) continue;
                        }
                        String name = rel.getName(2).toString();
                        ids.add(new ResourceLocation(rel.getName(0).toString(), name.substring(0, name.length() - 5)));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the shipped dimensions", e);
        }
        return ids;
    }

    /** One console line: "/command" runs as the player, "tick N" advances the server. */
    public void input(String line) {
        if (line.isEmpty()) return;
        if (line.startsWith("/")) {
            command(line.substring(1));
        } else if (line.startsWith("tick")) {
            String[] parts = line.split("\\s+");
            tick(parts.length > 1 ? Integer.parseInt(parts[1]) : 1);
        } else if (line.equals("respawn")) {
            respawn();
        } else {
            System.out.println("[stand-in] unknown input: " + line);
        }
    }

    /** Runs a command as the player; returns the command's result (0 when it failed). */
    public int command(String command) {
        CommandSourceStack source = new CommandSourceStack(player, player.m_284548_(), server, 4);
        try {
            return server.dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            System.out.println(e.getMessage());
            return 0;
        }
    }

    /** N server ticks (the server posts its own and its levels' tick events), then the client tick. */
    public void tick(int n) {
        // Ticks run only when asked for, and each client tick follows its server tick in lockstep;
        // the game ticks the server about twenty times a second and the client on its own clock.
        for (int i = 0; i < n; i++) {
            server.tick();
            if (dist == Dist.CLIENT) {
                syncClient();
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
                MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            }
        }
    }

    /**
     * What the host's packets bring the client on join, respawn and each tick: the server player's
     * items, experience, effects, max health (base and modifiers) and health, and its position with
     * its rotation whenever the server has moved it since the last hand-over (a turn made on the client alone stays).
     */
    private void syncClient() {
        net.minecraft.world.entity.player.Player local = Minecraft.m_91087_().f_91074_;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) local.m_150109_().m_6836_(i, player.m_150109_().m_8020_(i).m_41777_());
        local.f_36078_ = player.f_36078_; local.f_36079_ = player.f_36079_; local.f_36080_ = player.f_36080_;
        local.showEffectsOf(player);
        AttributeInstance max = local.m_21051_(Attributes.f_22276_), from = player.m_21051_(Attributes.f_22276_);
        max.m_22100_(from.m_22115_());
        for (AttributeModifier m : max.m_22122_()) max.m_22130_(m);
        for (AttributeModifier m : from.m_22122_()) max.m_22125_(m);
        local.m_21153_(player.m_21223_());
        if (!player.m_20182_().equals(handedPosition)) {
            local.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
            handedPosition = player.m_20182_();
        }
    }

    /**
     * The death screen's button: the server makes a new player for the same profile at the spawn
     * point, the old one leaves the level and the player list, and the console goes on with the new one.
     */
    public void respawn() {
        ServerPlayer old = player;
        if (!old.m_21224_()) {
            System.out.println("[stand-in] " + old.m_6302_() + " is alive: respawn is the death screen's button");
            return;
        }
        ServerLevel level = server.m_129880_(old.m_8963_());
        old.m_284548_().removeEntity(old);
        server.m_6846_().remove(old);
        old.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.KILLED);
        player = new ServerPlayer(server, level, old.m_36316_());
        player.m_20234_(old.m_19879_());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(player, old, true));
        server.m_6846_().add(player);
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player, false));
        if (dist == Dist.CLIENT) {
            Minecraft client = Minecraft.m_91087_();
            client.f_91074_ = new LocalPlayer(client.f_91073_, new GameProfile(player.m_20148_(), "Host"));
            client.f_91074_.m_20234_(player.m_19879_());
            client.f_91074_.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
            syncClient();
        }
        System.out.println("[stand-in] " + player.m_6302_() + " respawned at " + player.m_20183_().m_123344_());
    }

    private Path playerFile() { return world.resolve("playerdata").resolve(player.m_20148_() + ".dat"); }

    /** End of input: the player leaves (its data is written to the world folder), the server stops. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // The player's data is written only here, at the end of input, while the game also saves
        // it on each autosave and whenever the world is saved.
        CompoundTag saved = player.m_20240_(new CompoundTag());
        saved.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        try {
            Files.createDirectories(playerFile().getParent());
            try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(playerFile()))) { saved.write(out); }
        } catch (IOException e) { throw new UncheckedIOException("cannot write the player's data", e); }
        if (dist == Dist.CLIENT && Minecraft.m_91087_().f_91074_ != null) {
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(Minecraft.m_91087_().f_91074_));
        }
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        server.saveAll();
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        System.out.println("[stand-in] server stopped");
    }
}
