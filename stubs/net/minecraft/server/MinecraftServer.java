// Stand-in for the host class net.minecraft.server.MinecraftServer: only what the mod calls.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/** The server: its levels by key, players, tick counter, rules and command dispatcher. */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final GameRules gameRules = new GameRules();
    /** The command tree the launcher registers into and runs lines through. */
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    /** The natural spawner; the launcher hands it the registered placement rules. */
    public final NaturalSpawns naturalSpawns = new NaturalSpawns();
    private Difficulty difficulty = Difficulty.NORMAL;
    private boolean pvp = true;
    private int tickCount;
    private final java.util.Queue<Runnable> tasks = new java.util.concurrent.ConcurrentLinkedQueue<>();

    public void addLevel(ServerLevel level) { levels.put(level.m_46472_(), level); }
    @Nullable public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); }
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public Iterable<ServerLevel> m_129785_() { return new ArrayList<>(levels.values()); }
    public PlayerList m_6846_() { return playerList; }
    public int m_129921_() { return tickCount; }
    public boolean m_129799_() { return pvp; }
    public void setPvpAllowed(boolean pvp) { this.pvp = pvp; }
    public GameRules gameRules() { return gameRules; }
    public Difficulty difficulty() { return difficulty; }
    public void setDifficulty(Difficulty d) { difficulty = d; }

    /** Runs the task on the server thread: queued, then run at the start of the next tick (or by runTasks). */
    public void execute(Runnable task) { tasks.add(task); }
    public void runTasks() { Runnable r; while ((r = tasks.poll()) != null) r.run(); }

    /** One server tick: queued tasks, the counter, then each level's tick, bracketed by Forge's tick events. */
    public void tick() {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ServerTickEvent(net.minecraftforge.event.TickEvent.Phase.START, this));
        runTasks();
        tickCount++;
        for (ServerLevel level : m_129785_()) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.LevelTickEvent(net.minecraftforge.fml.LogicalSide.SERVER, net.minecraftforge.event.TickEvent.Phase.START, level));
            level.tick();
            naturalSpawns.tick(level, tickCount);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.LevelTickEvent(net.minecraftforge.fml.LogicalSide.SERVER, net.minecraftforge.event.TickEvent.Phase.END, level));
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.TickEvent.ServerTickEvent(net.minecraftforge.event.TickEvent.Phase.END, this));
    }
    /** Writes every level's changed saved data. */
    public void saveAll() { for (ServerLevel level : m_129785_()) level.m_8895_().save(); }
}
