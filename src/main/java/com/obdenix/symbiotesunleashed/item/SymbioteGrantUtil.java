/*
 * Sets every symbiote grant and per-species state on a server player to false in one pass, so a
 * caller can wipe a player's symbiote standing without touching each state class. Each state class
 * keeps its own storage, and this class only sends the same false value to all of them in a fixed
 * order.
 */
package com.obdenix.symbiotesunleashed.item;

import com.obdenix.symbiotesunleashed.ApexState;
import com.obdenix.symbiotesunleashed.BiohazardState;
import com.obdenix.symbiotesunleashed.ControlGrantState;
import com.obdenix.symbiotesunleashed.JuggernautState;
import com.obdenix.symbiotesunleashed.KikoState;
import com.obdenix.symbiotesunleashed.MaeveState;
import com.obdenix.symbiotesunleashed.MirraState;
import com.obdenix.symbiotesunleashed.NexusState;
import com.obdenix.symbiotesunleashed.NoctyraState;
import com.obdenix.symbiotesunleashed.NyctusState;
import com.obdenix.symbiotesunleashed.PlasmaState;
import com.obdenix.symbiotesunleashed.PraetyrState;
import com.obdenix.symbiotesunleashed.RavokState;
import com.obdenix.symbiotesunleashed.RayquazaState;
import com.obdenix.symbiotesunleashed.ReaperState;
import com.obdenix.symbiotesunleashed.RookState;
import com.obdenix.symbiotesunleashed.TenacityState;
import com.obdenix.symbiotesunleashed.VesperaState;
import com.obdenix.symbiotesunleashed.VexrenState;
import com.obdenix.symbiotesunleashed.VeylState;
import com.obdenix.symbiotesunleashed.VharaxisState;
import com.obdenix.symbiotesunleashed.VirelleState;
import com.obdenix.symbiotesunleashed.ViridianState;

import net.minecraft.server.level.ServerPlayer;

public final class SymbioteGrantUtil {
    private SymbioteGrantUtil() {
    }

    /**
     * Turns off the control grant first and then each species flag. A species state that is not
     * listed here keeps its value through a reset.
     */
    public static void clearAll(ServerPlayer player) {
        // A null player is a no-op rather than an error, so callers may pass a player lookup
        // result straight in.
        if (player == null) {
            return;
        }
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
        VharaxisState.set(player, false);
        RavokState.set(player, false);
        MirraState.set(player, false);
        VesperaState.set(player, false);
        VeylState.set(player, false);
        VirelleState.set(player, false);
        PraetyrState.set(player, false);
    }
}
