// Stand-in for the host class net.minecraft.world.scores.PlayerTeam: only what the mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;

/** A named team: its members, colour and friendly-fire rule. */
public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private ChatFormatting color;
    private boolean allowFriendlyFire = true;

    public PlayerTeam(Scoreboard scoreboard, String name) { this.scoreboard = scoreboard; this.name = name; }

    public String m_5758_() { return name; }
    public Collection<String> m_6809_() { return players; }
    public void m_83351_(ChatFormatting color) { this.color = color; }
    public boolean m_6260_() { return allowFriendlyFire; }
    @Override public String toString() { return "PlayerTeam{" + name + "}"; }
}
