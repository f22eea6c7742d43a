package com.obdenix.symbiotesunleashed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import standin.Launcher;

/**
 * Test helper: the mod started once per test JVM through the stand-in launcher (as a client, as
 * single player does), with console output captured per command.
 */
public final class Game {
    private static boolean started;

    private Game() {
    }

    static {
        // Each test run starts from a fresh world: the launcher keeps it in a new temporary folder.
        try {
            java.io.File world = Files.createTempDirectory("standin-world").toFile();
            world.deleteOnExit();
            System.setProperty("standin.world", world.getPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static Launcher game() {
        Launcher game = Launcher.start(Dist.CLIENT);
        if (!started) {
            // No natural wild masses wander into other tests; the natural spawn test turns them on.
            started = true;
            try {
                java.lang.reflect.Field doubles = ApexConfig.class.getDeclaredField("ADV_DOUBLE");
                doubles.setAccessible(true);
                ((java.util.Map<String, net.minecraftforge.common.ForgeConfigSpec.DoubleValue>) doubles.get(null)).get("wildMass.naturalSpawnChance").set(0.0D);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return game;
    }

    public static ServerPlayer player() {
        return game().player;
    }

    /** Runs "/command" as the player and returns what it printed (feedback, failures, chat). */
    public static String run(String command) {
        return capture(() -> game().command(command.startsWith("/") ? command.substring(1) : command));
    }

    public static String tick(int n) {
        return capture(() -> game().tick(n));
    }

    public static String capture(Runnable action) {
        game();
        PrintStream old = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(old);
        }
        String text = buffer.toString(StandardCharsets.UTF_8);
        old.print(text);
        return text;
    }
}
