// Stand-in for the host class net.minecraftforge.common.SoundAction: a named fluid sound slot.
package net.minecraftforge.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Interns actions by name, so one name always yields the same instance.
 */
public final class SoundAction {
    private static final Map<String, SoundAction> ACTIONS = new ConcurrentHashMap<>();
    private final String name;

    private SoundAction(String name) { this.name = name; }

    public static SoundAction get(String name) { return ACTIONS.computeIfAbsent(name, SoundAction::new); }

    public String name() { return name; }

    @Override
    public String toString() { return "SoundAction[" + name + "]"; }
}
