// Stand-in for the host class net.minecraft.world.scores.Scoreboard: only what the mod calls.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;

/** The teams by name, and which team each scoreboard name (player or entity) stands in. */
public class Scoreboard {
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    @Nullable public PlayerTeam m_83489_(String name) { return teams.get(name); }
    public PlayerTeam m_83492_(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }
    @Nullable public PlayerTeam m_83500_(String member) { return teamsByPlayer.get(member); }

    public boolean m_6546_(String member, PlayerTeam team) {
        PlayerTeam old = m_83500_(member);
        if (old != null) m_6519_(member, old);
        teamsByPlayer.put(member, team);
        team.m_6809_().add(member);
        return true;
    }
    public void m_6519_(String member, PlayerTeam team) {
        if (m_83500_(member) != team) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.m_5758_() + "'.");
        teamsByPlayer.remove(member);
        team.m_6809_().remove(member);
    }
}
