/*
 * Queues unlock announcements per player and sends them one at a time, spaced GAP_TICKS apart.
 * enqueue appends unique skill ids to the player's queue. tick, called for each player, sends the
 * head of the queue once its due time has passed and sets the next due time. Both static maps are
 * keyed by the player's UUID and their entries are removed once the queue is empty.
 */
package com.obdenix.symbiotesunleashed.skilltree;

import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class SymbioteSkillAnnouncements {

    /**
     * Ordered, duplicate-free queue of skill ids still waiting to be announced, per player.
     */
    private static final Map<UUID, ArrayDeque<String>> PENDING = new HashMap<>();
    /**
     * Earliest value of the player's now reading at which the next announcement may be sent.
     */
    private static final Map<UUID, Long> NEXT_TICK = new HashMap<>();
    private static final long GAP_TICKS = 72L;

    private SymbioteSkillAnnouncements() {
    }

    public static void enqueue(ServerPlayer player, List<String> skillIds) {
        if (player == null || skillIds == null || skillIds.isEmpty()) {
            return;
        }
        ArrayDeque<String> queue = PENDING.computeIfAbsent(player.m_20148_(), id -> new ArrayDeque<>());
        for (String skillId : skillIds) {
            // Null, blank and already-queued ids are dropped; an id that was already sent can be
            // queued again.
            if (skillId != null && !skillId.isBlank() && !queue.contains(skillId)) {
                queue.addLast(skillId);
            }
        }
    }

    public static void tick(ServerPlayer player) {
        if (player == null) {
            return;
        }
        UUID id = player.m_20148_();
        ArrayDeque<String> queue = PENDING.get(id);
        if (queue == null || queue.isEmpty()) {
            // Once a tick sees no queue, the due time is dropped too, so the next batch's first
            // message goes out at once; a batch queued before that tick still waits out the gap.
            PENDING.remove(id);
            NEXT_TICK.remove(id);
            return;
        }

        long now = player.m_284548_().m_46467_();
        // A missing entry defaults to 0, so the first message is sent immediately.
        if (now < NEXT_TICK.getOrDefault(id, 0L)) {
            return;
        }

        String skillId = queue.pollFirst();
        String line = lineFor(skillId);
        if (line != null && !line.isBlank()) {
            ModNetwork.sendSkillUnlockMessage(player, line);
        }
        // E.g. a message sent at 1000 makes the next one due at 1072.
        NEXT_TICK.put(id, now + GAP_TICKS);
        if (queue.isEmpty()) {
            PENDING.remove(id);
        }
    }

    /**
     * Unknown ids get the generic default line; enqueue's null filter matters here because a
     * switch on a null string throws.
     */
    private static String lineFor(String skillId) {
        return switch (skillId) {
            case "damage_1" -> "We hit harder now. Strike something.";
            case "damage_2" -> "Our strength grew again. Test your next hit.";
            case "damage_3" -> "This is our strongest muscle. Go hit something.";
            case "speed_1" -> "Your legs are stronger. Jump and feel it.";
            case "speed_2" -> "We can move much faster. Sprint now.";
            case "defense_1" -> "Our skin is tougher. Test it in combat.";
            case "defense_2" -> "We can carry more life now. Test our durability.";
            case "tentacular_suspension_1" -> "We can hang from above. Climb beneath a surface.";
            case "tentacular_suspension_2" -> "Our hanging reach is longer. Try suspension again.";
            case "invisibility_1" -> "We can disappear now. Use your Invisibility control.";
            case "invisibility_2" -> "We can stay unseen longer. Use Invisibility again.";
            case "wall_climbing_1" -> "Walls are ours now. Press P and climb.";
            case "wall_climbing_2" -> "Climbing costs us nothing now. Press P and keep climbing.";
            case "tendril_lash_1" -> "We can launch you now. Press R and jump.";
            case "tendril_lash_2" -> "Our launch is stronger now. Press R and use it.";
            case "tendril_mantle_2" -> "Our tendrils obey better now. Press G and use them.";
            case "berserk_1" -> "I can take the fight now. Press Z and let me loose.";
            case "berserk_2" -> "Our rage lasts longer now. Press Z and use it.";
            case "living_armor_1" -> "Living Armor is ready. Press H and use it.";
            case "living_armor_2" -> "Our full armor has matured. Press H and transform.";
            case "living_armor_3" -> "Our carapace is complete. Press H and test it.";
            case "biological_weapons_1" -> "We can grow weapons now. Press N and try one.";
            case "biological_weapons_2" -> "Better weapons are ready. Press N and cycle them.";
            case "spear_2" -> "The spear is perfected. Select it and strike.";
            case "symbiotic_claws_2" -> "Our claws sharpened. Select claws and attack.";
            case "biological_weapons_3" -> "Our deadliest weapons are ready. Press N and choose.";
            case "night_vision" -> "Darkness is clearer now. Look into the night.";
            case "not_going_to_die_2" -> "We learned to refuse death. Trust me when you are hurt.";
            default -> "A new skill has grown. Try it now.";
        };
    }
}
