/*
 * Keeps a process-wide set of player UUIDs: set(id, true) adds an id, set(id, false) removes it,
 * isMaeve checks membership, and clear empties the set.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MaeveClientCache
{
    private static final Set<UUID> MAEVE = ConcurrentHashMap.newKeySet();

    private MaeveClientCache()
    {
    }

    public static boolean isMaeve(final UUID playerId)
    {
        return MAEVE.contains(playerId);
    }

    public static void set(final UUID playerId, final boolean isMaeve)
    {
        if (isMaeve)
        {
            MAEVE.add(playerId);
        }
        else
        {
            MAEVE.remove(playerId);
        }
    }

    public static void clear()
    {
        MAEVE.clear();
    }
}
