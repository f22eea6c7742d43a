/*
 * Holds three fixed pools of symbiote speech: one about bells, one about fire and heat, and one
 * protesting repeated bell ringing. Each pool has a method that returns one entry chosen with the
 * given RandomSource. Each picker passes its own array's length as the bound, so a pool can change
 * size without any change to its method. The class keeps no state beyond the arrays, so only the
 * RandomSource decides which line comes back.
 */
package com.obdenix.symbiotesunleashed.symbiote.personality;

import net.minecraft.util.RandomSource;

public final class SymbioteFearLines {
    /**
     * The private constructor stops instances from being created; all access goes through the
     * static arrays and pickers.
     */
    private SymbioteFearLines() {}
    /**
     * Lines in a singular "I" voice about the ringing, its vibration, and wanting the bell broken
     * or left behind; bell reads only from this array.
     */
    public static final String[] BELL = {
            "Make that bell stop.","I hate that sound.","Too loud. Move away.","That ringing hurts.","Get us away from the bell.",
            "Break it.","Why do they keep those things?","Do not stand beside that bell.","The metal scream again.","I can feel that ringing in us.",
            "Silence it.","That sound cuts through me.","Away. Now.","I despise bells.","Do not ring it.",
            "That vibration is unbearable.","The bell is too close.","Destroy the bell.","I want it quiet.","The ringing is inside my head.",
            "Move. I cannot stand this.","That sound is wrong.","Keep your hands off that bell.","If it rings again, I will break it.","Why are we still near it?",
            "It is shaking my skin.","That bell needs to die.","Stop the ringing.","Metal. Noise. Pain.","I can hear it before it moves.",
            "Do not make me listen to that.","Get farther away.","That bell is a threat.","I hate villages for this reason.","The bell again. Of course.",
            "I will tear it down.","That ringing makes me angry.","It is too sharp.","Silence. I need silence.","Why would anyone build that?",
            "The sound pierces everything.","I can feel every strike.","Make them stop.","That bell is not harmless.","I do not trust that sound.",
            "The vibration weakens me.","Keep moving away from it.","Do not let them ring it.","I am warning you about that bell.","That noise makes hunting impossible.",
            "It is calling attention to us.","Every ring is worse.","I want that bell broken.","Enough ringing.","That sound makes me want to bite something.",
            "Why are you standing there? Move.","The bell is screaming again.","I can taste the vibration.","Do not test me with that bell.","Quiet it before I do.",
            "That thing is an insult.","Bells are pain made of metal.","One more ring and I am tearing it apart.","Stay away from the village bell.","I hear it. I hate it."
    };
    /**
     * Covers flames, lava, the Nether, torches, campfires and Fire Aspect weapons; fire reads only
     * from this array.
     */
    public static final String[] FIRE = {
            "Fire. Get away from it.","Too hot.","Move away from the flames.","I hate fire.","Do not bring that flame closer.",
            "The heat is wrong.","Put it out.","Lava. No.","Back away from the fire.","I can feel it burning already.",
            "Do not touch the flames.","Why are we carrying that?","Drop the burning thing.","Keep that fire away from us.","The heat makes me nervous.",
            "I do not want to be here.","This place reeks of fire.","The Nether is a furnace.","Everything here burns.","Find somewhere colder.",
            "I hate this dimension.","Too much heat. Too much flame.","Do not step in the lava.","Watch the fire.","That weapon smells like flame.",
            "Fire Aspect. Stay away from them.","That blade can burn us.","Do not let that weapon touch us.","The flames are too close.","We need distance.",
            "Move now.","That heat is dangerous.","Put the torch away.","Why are you holding fire?","The campfire is too close.",
            "Do not trust the flames.","Magma below us.","I can feel the lava moving.","This heat weakens me.","The fire is watching every exit.",
            "Get us somewhere dark and cold.","Not the flames again.","Stop standing near fire.","I can smell smoke.","The heat is crawling over me.",
            "Fire tears us apart.","Do not make me cross that lava.","Keep away from the blaze.","The Nether never stops burning.","I want out of here.",
            "That flame is too close to our skin.","Extinguish it.","Do not ignite anything.","I do not care if you need light.","Find another way.",
            "Every flame is a threat.","I hate the crackle.","The heat is getting closer.","Turn away from the lava.","We should not be here.",
            "That fire can hurt us badly.","Do not let them strike us with that burning weapon.","I can feel the enchantment from here.","Flames first. Everything else later.","Get away from the heat."
    };
    /**
     * A shorter set than BELL, addressed to the host as the one doing the ringing, with the most
     * forceful lines placed last. removal takes no account of that order, so the lines are not
     * played back as an escalating sequence.
     */
    public static final String[] REMOVAL = {
            "Stop ringing them!","You are doing this on purpose.","Enough!","Do not ring that again.",
            "I said stop!","You are hurting me.","Put the bell down!","Why are you doing this to us?",
            "Stop before I make you stop.","I cannot endure much more of this.","No more bells!","You want me gone that badly?",
            "Stop ringing them, host!","I am warning you!","ENOUGH!"
    };
    /**
     * All three pickers follow the same pattern: r.m_188503_ is called with the array length, and
     * its result is used directly as the index. Each returned line takes one draw from r.
     */
    public static String bell(RandomSource r) { return BELL[r.m_188503_(BELL.length)]; }
    /**
     * Draws from FIRE with FIRE.length as the bound; nothing links the result to lines picked
     * earlier from any pool.
     */
    public static String fire(RandomSource r) { return FIRE[r.m_188503_(FIRE.length)]; }
    /**
     * For example, REMOVAL holds fifteen entries, so 15 is the value passed to r.m_188503_ here.
     */
    public static String removal(RandomSource r) { return REMOVAL[r.m_188503_(REMOVAL.length)]; }
}
