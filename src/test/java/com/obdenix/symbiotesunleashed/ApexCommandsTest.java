package com.obdenix.symbiotesunleashed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Job 4: /symbiote debug Xtype <player> <type>: names are normalised, legacy aliases map, unknown names change nothing. */
class ApexCommandsTest {
    private static boolean[] flags(ServerPlayer p) {
        return new boolean[] {ApexState.isMarked(p), RookState.isMarked(p), RayquazaState.isMarked(p), VesperaState.isMarked(p)};
    }

    private static void assertOnly(int index) {
        boolean[] flags = flags(Game.player());
        for (int i = 0; i < flags.length; i++) assertEquals(i == index, flags[i], "flag " + i);
    }

    @Test
    void typeNamesAndAliasesSetExactlyOneFlag() {
        try {
            // Case, '-' and ' ' (the argument is greedy) are normalised before the aliases apply.
            assertTrue(Game.run("/symbiote debug Xtype Host Cyan Apex").contains("set to Anomalies | Faesaral."));
            assertOnly(0);
            assertTrue(Game.run("/symbiote debug Xtype Host ROOK").contains("set to Predator | Blight."));
            assertOnly(1);
            assertTrue(Game.run("/symbiote debug Xtype Host Rayquaza").contains("set to Anomalies | Hyperion."));
            assertOnly(2);
            Game.run("/symbiote debug Xtype Host symbiotesunleashed");
            assertOnly(0);
            assertTrue(Game.run("/symbiote debug Xtype Host cyan-apex").contains("Faesaral"));
            Game.run("/symbiote debug Xtype Host Vespera");
            assertOnly(3);

            // An unknown name (kiko is a type, but not one this command offers) fails and keeps the state.
            String out = Game.run("/symbiote debug Xtype Host kiko");
            assertTrue(out.contains("Unknown custom symbiote 'kiko'."), out);
            assertEquals(0, Game.game().command("symbiote debug Xtype Host kiko"));
            assertOnly(3);

            assertTrue(Game.run("/symbiote debug Xtype Host none").contains("set to none."));
            assertOnly(-1);
            assertFalse(KikoState.isMarked(Game.player()));
        } finally {
            Game.run("/symbiote debug Xtype Host none");
        }
    }
}
