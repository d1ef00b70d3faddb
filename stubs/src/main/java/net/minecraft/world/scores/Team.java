// Stand-in for Minecraft's Team (host): a scoreboard team.
package net.minecraft.world.scores;

public abstract class Team {
    /** isAlliedTo: a team is allied to itself. */
    public boolean m_83536_(Team other) {
        return other != null && this == other;
    }
}
