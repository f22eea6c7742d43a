/*
 * Holds a fixed pool of lines in which the symbiote presses its host to hunt and kill a nearby
 * creature. The class has no picker method, so whatever reads it chooses its own index between 0
 * and KILL.length - 1.
 */
package com.obdenix.symbiotesunleashed.symbiote.personality;

public final class PredatorDemandLines {
    /**
     * The private constructor stops instances from being created, leaving the class only as a
     * holder for its static array.
     */
    private PredatorDemandLines() {}
    /**
     * Each entry is a short demand or complaint aimed at the host, spoken in the plural "we".
     * Entries can be added or removed without breaking a reader, provided that reader bounds its
     * index by KILL.length rather than by a fixed number.
     */
    public static final String[] KILL = {
            "There. Kill it.","We want that one dead.","Hunt it. Now.","Stop watching. Kill.","That creature should not be breathing.",
            "We smell prey. End it.","Go on. Tear it apart.","Kill something for us.","That one. Make it stop moving.","We need violence. Choose that one.",
            "Do not let it walk away.","Chase it. Kill it.","We want to feel it die.","Make a hunt of this.","That prey belongs to us.",
            "Show us you can finish it.","No mercy. Kill it.","We are bored. Hunt.","Feed the ground with that one.","It is close enough. End it.",
            "Why is that still alive?","Strike first. Keep striking.","We picked our prey. Move.","Bring it down.","Do not ignore fresh prey.",
            "We demand a kill.","That heartbeat annoys us.","Hunt it before it leaves.","Prove the bond. Kill it.","We want blood. That one.",
            "Make it run, then catch it.","Let us hunt through you.","You see prey. We see a corpse.","Attack. We will help.","That creature is testing us.",
            "Take it down for us.","Do not waste a good target.","We chose. You kill.","Hunt until it falls.","We can smell fear. Follow it.",
            "That one would make a fine kill.","Move closer. Finish it.","No hiding. No waiting. Kill.","We need a fight.","Make that one regret coming close.",
            "It is prey. Act like a predator.","Do not disappoint us. Hunt.","Let the tentacles have it.","Break it before it escapes.","There is our next victim.",
            "We want that heartbeat gone.","Corner it and end it.","This is what we are made for. Kill.","Hunt with us.","One kill. Right now.",
            "That creature is ours if you take it.","Do not turn away from prey.","We will remember if you refuse this hunt.","Give us the kill we asked for.","Go. Hunt. Kill."
    };
}
