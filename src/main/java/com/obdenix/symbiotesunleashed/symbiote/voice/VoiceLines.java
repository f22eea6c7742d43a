package com.obdenix.symbiotesunleashed.symbiote.voice;

import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;

import net.minecraft.server.level.ServerPlayer;

/**
 * Sends symbiote voice lines to a player's GUI.
 */
public final class VoiceLines {

    /**
     * sendLiteral ignores the tone, so these values only matter to callers.
     */
    public static final int TONE_NEUTRAL    = 0;
    public static final int TONE_WARNING    = 1;
    public static final int TONE_AGGRESSIVE = 2;
    public static final int TONE_BOND_UP    = 3;
    public static final int TONE_BOND_DOWN  = 4;

    private VoiceLines() {}

    /**
     * Sends the line as a GUI message; the tone is currently not used.
     */
    public static void sendLiteral(ServerPlayer player, String literalLine, int tone) {
        // The line is sent exactly as given; no bond-based adaptation happens here.
        ModNetwork.sendGuiMessage(player, literalLine);
    }
}
