/*
 * Plays two symbiote vocal cues for bonded server-side players. The hunger cue comes from polling
 * player ticks; the distress cue comes from being hurt by one damage type. Some variants are left
 * out of each. Both cues go through play, which keeps one cooldown tick in the player's persistent
 * data. So once either sound starts, no other vocal can begin until that sound's length plus an
 * 80-tick silence has passed.
 */
package com.obdenix.symbiotesunleashed.sound;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class SymbioteVocalEvents {
    private static final String NEXT_VOCAL_TICK = "su_next_symbiote_vocal_tick";
    private static final int HUNGER_SOUND_TICKS = 160;
    /**
     * Length values reserve the cue's playback time before the silence window starts counting.
     */
    private static final int DISTRESS_SOUND_TICKS = 187;
    private static final int POST_SOUND_SILENCE_TICKS = 80;
    private static final int HUNGRY_THRESHOLD = 30;

    private SymbioteVocalEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        if ((player.f_19797_ & 7) != 0) return; // run hunger check every 8 ticks

        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;

        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        // The hunger cue is skipped for VIRELLE and for variants whose mob phenotype is NEGATIVE.
        if (variant == SymbioteVariant.VIRELLE || variant.mobPhenotype() == SymbioteVariant.MobPhenotype.NEGATIVE) return;
        // Hunger at exactly 30 still plays; only 31 and above are quiet.
        if (profile.hunger > HUNGRY_THRESHOLD) return;

        playHunger(player);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;

        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        // Distress leaves out a different set of variants than hunger: VIRELLE and THALASEL.
        if (variant == SymbioteVariant.VIRELLE || variant == SymbioteVariant.THALASEL) return;

        if (event.getSource().m_276093_(DamageTypes.f_268679_)) {
            playDistress(player);
        }
    }

    public static void playHunger(ServerPlayer player) {
        play(player, false);
    }

    public static void playDistress(ServerPlayer player) {
        play(player, true);
    }

    private static void play(ServerPlayer player, boolean distress) {
        if (player == null || player.m_213877_()) return;

        long now = player.m_284548_().m_46467_();
        // A player with no stored tick reads 0, so their first cue is not held back.
        long next = player.getPersistentData().m_128454_(NEXT_VOCAL_TICK);
        if (now < next) return;

        int soundTicks = distress ? DISTRESS_SOUND_TICKS : HUNGER_SOUND_TICKS;
        // Example: a distress cue at tick 1000 stores 1000 + 187 + 80 = 1267, and every cue is
        // refused until then.
        player.getPersistentData().m_128356_(NEXT_VOCAL_TICK, now + soundTicks + POST_SOUND_SILENCE_TICKS);
        // Played at the player's position raised 0.8 blocks with no excluded player. Distress is
        // louder at 1.25 volume.
        player.m_284548_().m_6263_(null, player.m_20185_(), player.m_20186_() + 0.8D, player.m_20189_(),
                distress ? SymbioteSounds.SYMBIOTE_DISTRESS.get() : SymbioteSounds.SYMBIOTE_HUNGRY.get(),
                SoundSource.NEUTRAL, distress ? 1.25F : 1.0F, 1.0F);
    }
}
