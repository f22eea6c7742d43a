// Stand-in for the host class net.minecraft.world.entity.ai.goal.GoalSelector: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a mob's goals by priority (lower first): each tick stops goals that may not go on, starts
 * goals that may start when no better goal holds one of their flags, then ticks the running ones.
 */
public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();
    private final Map<Goal.Flag, Entry> locks = new EnumMap<>(Goal.Flag.class);

    private static final class Entry {
        final int priority; final Goal goal; boolean running;
        Entry(int priority, Goal goal) { this.priority = priority; this.goal = goal; }
    }

    public void m_25352_(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(e -> e.priority));
    }


    public void m_25373_() {
        for (Entry e : goals) if (e.running && !e.goal.m_8045_()) stop(e);
        for (Entry e : goals) {
            if (e.running || !e.goal.m_8036_()) continue;
            boolean free = true;
            for (Goal.Flag f : e.goal.m_7684_()) {
                Entry holder = locks.get(f);
                if (holder != null && (holder.priority <= e.priority || !holder.goal.m_6767_())) { free = false; break; }
            }
            if (!free) continue;
            for (Goal.Flag f : e.goal.m_7684_()) { Entry holder = locks.get(f); if (holder != null && holder.running) stop(holder); locks.put(f, e); }
            e.running = true;
            e.goal.m_8056_();
        }
        for (Entry e : goals) if (e.running) e.goal.m_8037_();
    }

    private void stop(Entry e) {
        e.running = false;
        e.goal.m_8041_();
        locks.values().removeIf(h -> h == e);
    }

    public List<Goal> runningGoals() { return goals.stream().filter(e -> e.running).map(e -> e.goal).toList(); }
}
