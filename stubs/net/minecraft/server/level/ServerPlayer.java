// Stand-in for the host class net.minecraft.server.level.ServerPlayer: only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * The server's player: its server, connection (packets are kept by the stand-in Connection),
 * game mode, respawn point, stats; chat and action-bar messages are recorded and printed.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;                 // server
    public ServerGamePacketListenerImpl f_8906_;          // connection
    public final ServerPlayerGameMode f_8941_;            // gameMode
    private final List<Component> messages = new ArrayList<>();
    private final Map<Stat<?>, Integer> stats = new HashMap<>();
    private String lastActionBar;
    @Nullable private SoundEvent lastSound;
    private boolean spectator;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    @Nullable private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.m_220360_(), 0.0F, profile);
        this.f_8924_ = server;
        this.f_8941_ = new ServerPlayerGameMode(this);
        this.f_8906_ = new ServerGamePacketListenerImpl(new Connection(), this);
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }
    @Override public MinecraftServer m_20194_() { return f_8924_; }

    // ---- messages ----
    /** A chat line for this player: kept in order and printed to standard output. */
    public void m_213846_(Component message) {
        messages.add(message);
        System.out.println("[to " + m_6302_() + "] " + message.getString());
    }
    /** Chat line, or action-bar text (printed only when it changes). */
    @Override public void m_5661_(Component message, boolean actionBar) {
        if (!actionBar) { m_213846_(message); return; }
        messages.add(message);
        String text = message.getString();
        if (!text.equals(lastActionBar)) System.out.println("[action bar " + m_6302_() + "] " + text);
        lastActionBar = text;
    }
    /** A sound only this player hears: recorded as the last sound sent. */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) { lastSound = sound; }
    @Nullable public SoundEvent lastSoundHeard() { return lastSound; }

    /** Everything sent to this player so far (stand-in's record). */
    public List<Component> receivedMessages() { return messages; }

    // ---- game mode ----
    @Override public boolean m_5833_() { return spectator; }
    @Override public boolean m_7500_() { return m_150110_().f_35937_; }
    /** Stand-in's game-mode switch: "survival", "creative", "adventure" or "spectator". */
    public void setGameModeName(String mode) {
        spectator = mode.equals("spectator");
        boolean creative = mode.equals("creative");
        m_150110_().f_35937_ = creative;
        m_150110_().f_35936_ = creative || spectator;
        m_150110_().f_35934_ = creative || spectator;
        m_150110_().f_35938_ = !mode.equals("adventure") && !spectator;
        if (!m_150110_().f_35936_) m_150110_().f_35935_ = false;
        m_6885_();
    }
    public boolean m_7099_(Player other) {
        if (!f_8924_.m_129799_()) return false;
        PlayerTeam mine = m_9236_().m_6188_().m_83500_(m_6302_());
        PlayerTeam theirs = m_9236_().m_6188_().m_83500_(other.m_6302_());
        return mine == null || mine != theirs || mine.m_6260_();
    }

    // ---- respawn and travel ----
    @Nullable public BlockPos m_8961_() { return respawnPosition; }
    public ResourceKey<Level> m_8963_() { return respawnDimension; }

    /** Moves the player to the spot; a different level takes the player over (with the dimension event). */
    public void m_8999_(ServerLevel target, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (target != from) {
            from.removeEntity(this);
            m_284535_(target);
            m_7678_(x, y, z, yRot, xRot);
            target.m_7967_(this);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), target.m_46472_()));
        } else {
            m_7678_(x, y, z, yRot, xRot);
        }
    }

    // ---- stats ----
    @Override public void m_6278_(Stat<?> stat, int amount) { stats.merge(stat, amount, Integer::sum); }
    public int statValue(Stat<?> stat) { return stats.getOrDefault(stat, 0); }

    @Override public boolean m_142265_(Level level, BlockPos pos) { return level.m_7966_(this, pos); }
}
