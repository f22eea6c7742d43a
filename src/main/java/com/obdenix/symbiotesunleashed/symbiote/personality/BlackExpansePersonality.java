/*
 * Drives a bonded symbiote's spoken reactions to the Black Expanse dimension from a per-player
 * tick. tick runs only on one tick in twenty, loads a per-symbiote compound from the supplied mind
 * memory, updates counters for visits, time spent, stage flags and biomes seen, and queues lines
 * through LivingSymbioteMind as the host enters, lingers, crosses biomes, leaves, and later stands
 * in the Level.f_46428_ dimension. Every line table has one row per Group, picked by Group
 * ordinal, so the Group constants and the table rows must stay in the same order. The compound is
 * written back at the end of every pass that gets past the early exit.
 */
package com.obdenix.symbiotesunleashed.symbiote.personality;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.portal.SymbiotePortalEvents;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * Environmental personality: the Symbiote reacts to the Black Expanse
 * dimension — entry, staying, biome shifts, and exit. Variants are grouped by
 * their mob phenotype, with the agent as its own group.
 */
public final class BlackExpansePersonality {
    /**
     * Key under which this personality's compound is stored inside the mind memory. Changing it
     * makes every existing host start over with no visits.
     */
    private static final String MEMORY = "BlackExpanseMemoryV1";
    /**
     * Full id string of the dimension, used only by isDimensionId. inDimension compares against
     * SymbiotePortalEvents.SYMBIOTE_VOID instead, so the two must name the same dimension.
     */
    private static final String DIMENSION_ID = "symbiotesunleashed:symbiote_void";
    /**
     * Time in ticks at 20 ticks per second: 6000 / 20 = 300 seconds. Compared against VisitTicks,
     * which grows by 20 on each processed pass.
     */
    private static final long FIVE_MINUTES = 6000L;
    /**
     * 24000 ticks / 20 = 1200 seconds, the second stay threshold.
     */
    private static final long TWENTY_MINUTES = 24000L;

    /**
     * Ordinals index the first dimension of ENTRY, REVISIT, AFTER_FIVE, AFTER_TWENTY, EXIT,
     * AFTERMATH, AMBIENT and BIOME_LINES. Adding, removing or reordering a constant requires the
     * same change to every table row.
     */
    public enum Group {
        NEGATIVE, AGENT, PREDATOR, ANOMALIES, GUARDIAN, ROYAL
    }

    /**
     * Holds only static members, so no instance is ever created.
     */
    private BlackExpansePersonality() {
    }

    /**
     * A null level counts as outside, which is what sends tick into its exit branch.
     */
    public static boolean inDimension(Level level) {
        return level != null && level.m_46472_().equals(SymbiotePortalEvents.SYMBIOTE_VOID);
    }

    /**
     * String form of the dimension check. A null argument gives false because equals is called on
     * the constant.
     */
    public static boolean isDimensionId(String dimension) {
        return DIMENSION_ID.equals(dimension);
    }

    /**
     * AGENT is checked first, so it gets its own group whatever its phenotype. A null variant
     * falls back to GUARDIAN. Any other variant maps its mob phenotype to the group of the same
     * name, e.g. a ROYAL phenotype gives Group.ROYAL and row 5 of every table.
     */
    public static Group group(SymbioteVariant variant) {
        return variant == SymbioteVariant.AGENT ? Group.AGENT : variant == null ? Group.GUARDIAN
                : switch (variant.mobPhenotype()) {
            case NEGATIVE -> Group.NEGATIVE;
            case PREDATOR -> Group.PREDATOR;
            case ANOMALIES -> Group.ANOMALIES;
            case GUARDIAN -> Group.GUARDIAN;
            case ROYAL -> Group.ROYAL;
        };
    }

    /**
     * Call once per game tick with the current game time in now. Most calls return at once because
     * of the 20-tick gate. Passes that get through advance the counters by 20 ticks each. Only the
     * one-time entry and exit events and timed thoughts queue lines, so each event speaks once
     * rather than on every pass.
     */
    public static void tick(ServerPlayer player, ServerLevel level, SymbioteProfile profile,
                            SymbioteVariant variant, CompoundTag mindMemory, long now) {
        // Unbonded or missing data skips the pass entirely. Adding the player's id to now before
        // the modulo staggers players onto different ticks. For example, id 7 runs when now is 13,
        // 33, 53 and so on. Every counter below assumes exactly 20 ticks pass between runs.
        if (player == null || profile == null || !profile.stage.isBonded() || mindMemory == null
                || Math.floorMod(now + player.m_19879_(), 20L) != 0L) {
            return;
        }

        // A missing key reads back as a fresh empty compound that is not yet stored in mindMemory,
        // which is why the put at the end of the method is required.
        CompoundTag memory = mindMemory.m_128469_(MEMORY);
        // Identity of the bonded symbiote. Without a symbiote id, all symbiotes of the same
        // variant id share one memory.
        String individual = profile.symbioteId != null ? profile.symbioteId.toString() : "variant:" + profile.variantId;
        // A different symbiote replaces the whole memory with one holding only its identity. Its
        // visit count, totals and flags all start from zero, so its first entry again draws from
        // ENTRY or its named line.
        if (!individual.equals(memory.m_128461_("Individual"))) {
            memory = new CompoundTag();
            memory.m_128359_("Individual", individual);
        }
        Group group = group(variant);
        boolean inside = inDimension(level);

        // Exactly one branch runs per pass: inside the dimension, just left it (Inside still
        // true), or outside after at least one visit.
        if (inside) {
            // Inside is false on the first inside pass after being outside, so this block runs
            // once per visit and resets the per-visit state.
            if (!memory.m_128471_("Inside")) {
                // The cap keeps the stored int from overflowing after many visits. A missing count
                // reads as 0, so the first visit gives 1.
                int visits = Math.min(100_000, memory.m_128451_("Visits") + 1);
                memory.m_128379_("Inside", true);
                memory.m_128405_("Visits", visits);
                // The per-visit values are reset here: stay time, stage flags, biome mask and last
                // biome. Without this, the stage and biome lines would fire only once across all
                // visits.
                memory.m_128356_("VisitTicks", 0L);
                memory.m_128405_("StageMask", 0);
                memory.m_128405_("BiomesThisVisit", 0);
                memory.m_128359_("LastBiome", "");
                // The first ambient thought falls between 80 and 159 seconds after entry. Example:
                // a draw of 40 gives now + 20 × 120 = now + 2400 ticks.
                memory.m_128356_("NextThought", now + 20L * (80L + player.m_217043_().m_188503_(80)));
                // A named line is used only on the very first visit and only for variants that
                // have one. Everyone else gets a random ENTRY line on the first visit and a
                // REVISIT line after that.
                String named = visits == 1 ? namedFirstEntry(variant) : null;
                String line = named != null ? named
                        : visits == 1 ? pick(ENTRY[group.ordinal()], player) : pick(REVISIT[group.ordinal()], player);
                // NEGATIVE symbiotes queue their entry line at priority 3, every other group at 2,
                // with a 12-second delay.
                thought(player, 12, group == Group.NEGATIVE ? 3 : 2, line);
            } else {
                // Later passes in the same visit add the 20 elapsed ticks. Capping at
                // Long.MAX_VALUE - 20 keeps the next addition from overflowing.
                memory.m_128356_("VisitTicks", Math.min(Long.MAX_VALUE - 20L, memory.m_128454_("VisitTicks") + 20L));
            }
            // Lifetime time inside across all visits. It is never reset, not even at entry.
            memory.m_128356_("TotalTicks", Math.min(Long.MAX_VALUE - 20L, memory.m_128454_("TotalTicks") + 20L));
            // This code runs only when (now + id) is a multiple of 20, so mod 100 it can only be
            // 0, 20, 40, 60 or 80. The test passes only for 0, which gives one small particle
            // every 100 ticks for NEGATIVE symbiotes.
            if (group == Group.NEGATIVE && Math.floorMod(now + player.m_19879_(), 100L) < 20L) {
                level.m_8767_(ParticleTypes.f_123762_, player.m_20185_(), player.m_20186_() + 0.9D,
                        player.m_20189_(), 1, 0.12D, 0.08D, 0.12D, 0.002D);
            }

            // Stay thresholds are bit flags so each stage speaks once per visit: bit 1 for five
            // minutes, bit 2 for twenty.
            long stay = memory.m_128454_("VisitTicks");
            int stage = memory.m_128451_("StageMask");
            // The else-if allows at most one stage line per pass. Because stay grows by 20, the
            // five-minute flag is always set long before twenty minutes. The twenty-minute line is
            // therefore never skipped, only held back until bit 1 is set.
            if (stay >= FIVE_MINUTES && (stage & 1) == 0) {
                memory.m_128405_("StageMask", stage | 1);
                thought(player, 14, 2, pick(AFTER_FIVE[group.ordinal()], player));
            } else if (stay >= TWENTY_MINUTES && (stage & 2) == 0) {
                memory.m_128405_("StageMask", stage | 2);
                thought(player, 14, 2, pick(AFTER_TWENTY[group.ordinal()], player));
            }

            // Only the path of the biome's registry id at the player's position is matched; the
            // namespace is dropped. An unkeyed or unlisted biome gives -1.
            int biome = biomeIndex(level.m_204166_(player.m_20183_()).m_203543_()
                    .map(key -> key.m_135782_().m_135815_()).orElse(""));
            // Unlisted biomes are stored as an empty name, so leaving and coming back to a listed
            // biome still counts as a change below.
            String currentBiome = biome >= 0 ? BIOME_NAMES[biome] : "";
            // Compared with the last pass's biome so the check reacts only at a border crossing.
            if (!currentBiome.equals(memory.m_128461_("LastBiome"))) {
                memory.m_128359_("LastBiome", currentBiome);
                // Bit (1 << index) marks the biome as already commented on this visit. Example:
                // bone_wastes is index 1, bit 2. A second crossing into it in the same visit
                // updates LastBiome but queues nothing.
                if (biome >= 0 && (memory.m_128451_("BiomesThisVisit") & (1 << biome)) == 0) {
                    memory.m_128405_("BiomesThisVisit", memory.m_128451_("BiomesThisVisit") | (1 << biome));
                    // BIOME_LINES is indexed by group, then biome index, then a random choice, so
                    // its middle rows must follow the BIOME_NAMES order. Queued with a 90-second
                    // delay at priority 1.
                    thought(player, 90, 1, pick(BIOME_LINES[group.ordinal()][biome], player));
                }
            }

            // Ambient thoughts cycle through the group's AMBIENT row rather than drawing at
            // random, so lines are not repeated before the row is used up.
            if (now >= memory.m_128454_("NextThought")) {
                int next = memory.m_128451_("LineIndex");
                String[] lines = AMBIENT[group.ordinal()];
                // Visits shift the starting point so each visit begins elsewhere in the row. For
                // NEGATIVE's 36 lines, Visits 3 and LineIndex 5 give index (5 + 3) mod 36 = 8.
                int offset = memory.m_128451_("Visits") % lines.length;
                thought(player, 20, 1, lines[Math.floorMod(next + offset, lines.length)]);
                // LineIndex persists across visits and wraps to 0 at Integer.MAX_VALUE instead of
                // overflowing. floorMod above keeps the index non-negative regardless.
                memory.m_128405_("LineIndex", next == Integer.MAX_VALUE ? 0 : next + 1);
                // Later ambient thoughts come every 150 to 299 seconds, i.e. now + 3000 to 5980
                // ticks.
                memory.m_128356_("NextThought", now + 20L * (150L + player.m_217043_().m_188503_(150)));
            }
        } else if (memory.m_128471_("Inside")) {
            // Runs on the first pass outside after a visit, because Inside is still true from that
            // visit. Clearing it makes this a one-time exit event.
            memory.m_128379_("Inside", false);
            // The first aftermath line is held off for 420 to 719 seconds after leaving.
            memory.m_128356_("OutsideThought", now + 20L * (420L + player.m_217043_().m_188503_(300)));
            thought(player, 30, group == Group.NEGATIVE ? 2 : 1, pick(EXIT[group.ordinal()], player));
        } else if (memory.m_128451_("Visits") > 0 && level.m_46472_().equals(Level.f_46428_)
                && now >= memory.m_128454_("OutsideThought")) {
            // Runs only after at least one visit, and only while the level's key equals
            // Level.f_46428_ and the OutsideThought time has passed. Each line reschedules the
            // next one 720 to 1439 seconds later, so these thoughts stay sparse.
            thought(player, 20, 1, pick(AFTERMATH[group.ordinal()], player));
            memory.m_128356_("OutsideThought", now + 20L * (720L + player.m_217043_().m_188503_(720)));
        }

        // Stores the working compound under MEMORY. This persists a freshly created or replaced
        // compound, which would otherwise be lost.
        mindMemory.m_128365_(MEMORY, memory);
    }

    /**
     * Every line from this class goes to LivingSymbioteMind under the ENVIRONMENT topic. The delay
     * and priority are passed through unchanged.
     */
    private static void thought(ServerPlayer player, long delaySeconds, int priority, String line) {
        LivingSymbioteMind.queue(player, delaySeconds, LivingSymbioteMind.Topic.ENVIRONMENT,
                line, priority);
    }

    /**
     * Uses the player's random source for a uniform choice. Given an empty array it would throw,
     * so every table row must hold at least one line.
     */
    private static String pick(String[] lines, ServerPlayer player) {
        return lines[player.m_217043_().m_188503_(lines.length)];
    }

    /**
     * Maps a biome id path to its position in BIOME_NAMES and in the middle dimension of
     * BIOME_LINES, and to its bit in BiomesThisVisit. The two lists must agree in order, and with
     * only five biomes the int bit mask has ample room.
     */
    private static int biomeIndex(String id) {
        return switch (id) {
            case "living_forest" -> 0;
            case "bone_wastes" -> 1;
            case "abyssal_depths" -> 2;
            case "sovereigns_domain" -> 3;
            case "dead_expanse" -> 4;
            default -> -1;
        };
    }

    /**
     * First-visit lines for specific variants, checked before the group ENTRY row. A null variant
     * or any unlisted variant returns null, which makes tick fall back to the group row.
     */
    private static String namedFirstEntry(SymbioteVariant variant) {
        if (variant == null) {
            return null;
        }
        return switch (variant) {
            case VAELTHORN -> "At last. My host, welcome to the kingdom of our ancestors.";
            case VEYL -> "The shadows here know royalty when they see it. Welcome to our domain.";
            case MAEVE -> "Such a long absence. And yet this place still remembers me.";
            case MIRRA -> "Our domain, my fighter. Let them remember who returned.";
            case DESICORIAN -> "We have come home to our domain. Try not to look intimidated.";
            case PRAETYR -> "These roots... I know them. Something here remembers us.";
            case VIRELLE -> "Home? No... it is not quite how I remember.";
            case VIRIDIAN -> "I can almost feel the forests that once grew here.";
            case RAVOK -> "TURN BACK. NOW. I WILL NOT STAY HERE.";
            case MAUL -> "Something wants us gone. For once, I agree.";
            case VHARAXIS -> "The perfect hunting ground. You and I will enjoy this.";
            case AGENT -> "I will not let this place corrupt either of us.";
            default -> null;
        };
    }

    /**
     * Names stored in LastBiome, indexed by the value from biomeIndex.
     */
    private static final String[] BIOME_NAMES = {
            "living_forest", "bone_wastes", "abyssal_depths", "sovereigns_domain", "dead_expanse"};
    /**
     * Lines for the first visit, one row per Group in ordinal order.
     */
    private static final String[][] ENTRY = {{
            "No. No, no, no. Not here.",
            "Please. Turn us around before it notices.",
            "This place remembers what we are. I cannot be here."
    }, {
            "Disgusting. Every inch of this place.",
            "This realm is a disease. Stay alert.",
            "I don't belong here, and neither do you."
    }, {
            "Ohhh... now THIS is more like it.",
            "Can you smell them? So many things to hunt.",
            "Stay close, little host. The fun begins now."
    }, {
            "Do you hear that? The world is speaking.",
            "Everything here is alive. Even the silence.",
            "Beautiful. Wrong in every direction, and beautiful."
    }, {
            "I... remember this place.",
            "We used to belong here, before everything changed.",
            "It is different now. But it is still home."
    }, {
            "Welcome, my host... to our domain.",
            "Look around you. This is where our kind once ruled.",
            "Walk proudly. You stand beside royalty."
    }};

    /**
     * Lines for every entry after the first, one row per Group.
     */
    private static final String[][] REVISIT = {{
            "You brought us back? Please, not again.",
            "I thought we escaped this place for good.",
            "You promised we would not return here."
    }, {
            "Back in this rot. I have not changed my opinion.",
            "Again? I can almost taste the corruption.",
            "Keep moving. I want this mission finished."
    }, {
            "Back to the best hunting grounds we know.",
            "Yes. I remember the scent of this place.",
            "You listened. There is more prey waiting for us."
    }, {
            "We return. The world has another question.",
            "Do you remember its voice? I do.",
            "Ah, the old impossible geometry again."
    }, {
            "We are back. I knew we would return.",
            "I remember the path, even if it has changed.",
            "Home again. Be gentle with this place."
    }, {
            "We return to our domain, host.",
            "Our realm still waits for us.",
            "Welcome back to the seat of our ancestry."
    }};

    /**
     * Spoken once per visit when the stay reaches FIVE_MINUTES.
     */
    private static final String[][] AFTER_FIVE = {{
            "Five minutes too long. Do not make me stay.",
            "The silence keeps reaching for us. Please leave.",
            "My tendrils will not stop shaking here."
    }, {
            "I have seen enough corruption to hate it twice.",
            "Nothing living here deserves your trust.",
            "I will remain vigilant until we leave."
    }, {
            "We are wasting this hunting ground by standing still.",
            "Let us find something strong enough to fight.",
            "I can track prey better here. Let me try."
    }, {
            "The ground hums in patterns I almost recognize.",
            "I wonder what answers live under these stones.",
            "The shadows have started repeating our footsteps."
    }, {
            "Some of these paths feel familiar.",
            "I remember trees here. Taller. Gentler.",
            "I want to know what happened to our old home."
    }, {
            "I could remain here for ages.",
            "You stand in a realm shaped by ancient bloodlines.",
            "Take your time, host. A domain deserves to be witnessed."
    }};

    /**
     * Spoken once per visit when the stay reaches TWENTY_MINUTES.
     */
    private static final String[][] AFTER_TWENTY = {{
            "Please. If you care about us, take us away.",
            "I am not growing used to this. I never will.",
            "Something here knows our oldest fear. Leave."
    }, {
            "I hate this place more with every breath.",
            "We should be destroying this corruption, not admiring it.",
            "Enough sightseeing. The portal is the only good thing here."
    }, {
            "Twenty minutes and we have barely begun hunting.",
            "I could live here. We do not need to leave.",
            "My instincts have never been louder. This place is perfect."
    }, {
            "If we stayed forever, would the realm learn our names?",
            "I can feel it thinking back at us.",
            "Twenty minutes. Or have we been here for centuries?"
    }, {
            "I remember more than I wanted to.",
            "There was a different sky once. I am sure of it.",
            "Home hurts to remember, but I will not forget."
    }, {
            "The throne of our ancestors still casts a shadow.",
            "We should walk every border of our domain.",
            "You have earned the right to see the oldest halls, host."
    }};

    /**
     * Spoken on the first pass after leaving the dimension.
     */
    private static final String[][] EXIT = {{
            "We are out. Thank you. Please never make me return.",
            "I can breathe again. I thought it would never end.",
            "We survived. Do not ask me to go back."
    }, {
            "Good riddance. Nothing worth saving in that place.",
            "The air is finally clean again.",
            "We are done there. I intend to keep it that way."
    }, {
            "Leaving already? There was so much more to hunt.",
            "You cut our hunt short. I will remember that.",
            "The ordinary world feels small after that paradise."
    }, {
            "It has stopped whispering. I miss it already.",
            "Out here the world is almost too logical.",
            "There were questions we did not ask."
    }, {
            "The sunlight feels different now... I had forgotten what home looked like.",
            "Part of me stayed behind among those roots.",
            "Our old home is far away again."
    }, {
            "One day, my host, we will return to our kingdom.",
            "The domain is ours whether we stand there or not.",
            "Remember what you saw. You walked with royalty."
    }};

    /**
     * Spoken occasionally in the Level.f_46428_ dimension after at least one visit. Timing comes
     * from OutsideThought.
     */
    private static final String[][] AFTERMATH = {{
            "There are no voices in the ground here. Good.",
            "You are not taking us back soon... are you?",
            "I still dream about that dark water.",
            "The portal is far away. Keep it that way.",
            "Please tell me we are staying here."
    }, {
            "The Expanse was a stain on everything it touched.",
            "Good. Ordinary air, ordinary ground.",
            "I have not forgiven that realm for existing.",
            "If we return, let it be to end the corruption.",
            "I am still watching for what followed us."
    }, {
            "Do you remember those hunting grounds? I do.",
            "There was prey in the dark we never tracked.",
            "The Overworld smells tame after the Expanse.",
            "We should return when you are ready to hunt.",
            "That place understood what we are."
    }, {
            "Sometimes I still hear the Expanse answering.",
            "I miss the way its shadows moved.",
            "I have been thinking about those impossible roots.",
            "We left a mystery unfinished there.",
            "Perhaps the dimension dreamed us instead."
    }, {
            "The old forest keeps returning to my thoughts.",
            "Our home was not always so wounded.",
            "Those broken roots still remember us.",
            "I think the light there used to be different.",
            "Someday I hope to see the forest heal."
    }, {
            "Our domain endures beyond this sky.",
            "You carry the dignity of our realm wherever we walk.",
            "I know the way back to the ancestral kingdom.",
            "The Sovereign's Domain still calls to us.",
            "Do not forget: you have seen our birthplace."
    }};

    /**
     * Ambient lines read in sequence by LineIndex plus a per-visit offset. Rows may differ in
     * length, since the index is taken modulo each row's own length.
     */
    private static final String[][] AMBIENT = {{
            "This place knows our scent.",
            "Don't let the shadows touch us.",
            "I am trying not to tremble.",
            "Please watch the portal. Keep it close.",
            "Every step sounds like a warning.",
            "That darkness is not empty.",
            "I felt something moving under the floor.",
            "Not the water. Please, not the water.",
            "We should never have crossed over.",
            "I don't want to know what made those bones.",
            "Everything inside me says flee.",
            "Can we turn around now?",
            "Even my hunger has gone quiet.",
            "I hate that I recognize this smell.",
            "Do not leave me alone here.",
            "I would rather face fire than stay.",
            "The air is pressing against us.",
            "Did you hear my name? I did.",
            "No hunting. No exploring. Just leave.",
            "I cannot hide from what lives here.",

            "It feels as though the stone is watching.",
            "My instincts have never screamed this loudly.",
            "The ground feels like a trap.",
            "Please keep moving toward safety.",
            "Every direction feels like the wrong direction.",
            "There is something worse than predators here.",
            "I cannot make myself feel safe.",
            "Don't call this place home.",
            "It knows how we were made.",
            "My tendrils won't settle.",
            "Even silence hurts here.",
            "Please don't make us sleep here.",
            "The portal. I keep thinking about the portal.",
            "I don't care how strong we are. Leave.",
            "It remembers. It remembers everything.",
            "I will never be comfortable here."
    }, {
            "This place is rotten to its foundations.",
            "I can smell corruption in the stone.",
            "Keep your guard up, host.",
            "I am not impressed by this darkness.",
            "Nothing here gets my trust.",
            "Stay clear of those roots.",
            "The realm is an insult to living things.",
            "I want to tear this place apart.",
            "Every surface is contaminated.",
            "Do not confuse vigilance with fear.",
            "Something here should have been destroyed long ago.",
            "Keep your eyes on the horizon.",
            "I won't bow to this place.",
            "An ancient kingdom? An ancient mistake.",
            "The air feels poisonous even when it isn't.",
            "Its creatures are not our allies.",
            "If something moves, I want to know why.",
            "I refuse to let it change us.",
            "Stay close. I will watch the blind spots.",
            "The dark is hiding filth, not mystery.",
            "That growth should not exist.",
            "I will not celebrate a place like this.",
            "Listen carefully. The realm is not quiet.",
            "My patience is wearing thin.",
            "Even the floor looks diseased.",
            "Keep your hands away from that water.",
            "This is no place for a host.",
            "I would rather fight than linger.",
            "Do you see what this realm has become?",
            "We are leaving when the work is done.",
            "I distrust everything growing here.",
            "Do not let curiosity make you reckless.",
            "I will guard you, even in this filth.",
            "The portal is our exit, not our salvation.",
            "Whatever ruled here deserved to fall.",
            "Enough. We have stayed long enough."
    }, {
            "The hunt smells richer here.",
            "Something powerful passed this way.",
            "Keep moving. I want to see what stalks us.",
            "These shadows are excellent cover.",
            "There is prey somewhere ahead.",
            "Do you hear those claws? Wonderful.",
            "I could hunt here for days.",
            "Every corner promises a fight.",
            "Let us find the strongest creature here.",
            "The dark makes everything more interesting.",
            "We should stalk it, not rush it.",
            "Your heartbeat is speeding up. Mine too.",
            "This place rewards the patient hunter.",
            "I like the sound of our footsteps here.",
            "Don't waste this hunt on weak prey.",
            "Those bones belonged to something formidable.",
            "We could make a lair here.",
            "The night never ends. Perfect.",
            "I can taste fear in the air.",
            "Let the prey think it is safe.",
            "A beautiful place to be dangerous.",
            "I hope something tries to ambush us.",
            "Every scent trail is a promise.",
            "The realm makes my instincts sing.",
            "Do not rush for the portal yet.",
            "We haven't even tested our strength here.",
            "The darkness belongs to hunters.",
            "I want to remember every trail.",
            "Something large is nearby. Good.",
            "We should mark this as hunting territory.",
            "This place understands hunger.",
            "Let me hear a worthy heartbeat.",
            "The air itself smells like pursuit.",
            "Even the silence is hunting.",
            "There is always another trail.",
            "Why would anyone want to leave?"
    }, {
            "The silence has a texture here.",
            "I wonder who taught the shadows to move.",
            "Something in the floor answered us.",
            "This place is impossible. I love it.",
            "The geometry is dreaming again.",
            "What if the trees are listening?",
            "I can feel a thought beneath our feet.",
            "Every path seems to remember our steps.",
            "What a beautiful contradiction.",
            "I think the sky blinked.",
            "Do not interrupt. I am listening.",
            "The ground speaks in pulses.",
            "I wonder what the black water thinks.",
            "Perhaps we are walking inside a memory.",
            "There are patterns in the wrongness.",
            "Did the darkness move before we did?",
            "I want to understand the bone fields.",
            "The realm is trying to tell us something.",
            "What if this place has a heartbeat?",
            "Everything feels almost familiar.",
            "I can hear questions without words.",
            "The shadows keep changing the answer.",
            "Stay. I want to test a theory.",
            "I am delighted by how little makes sense.",
            "That root was not there a moment ago.",
            "The air hums in colors.",
            "Is that an echo, or a reply?",
            "I think this world is curious about us.",
            "What if time bends here?",
            "Every stone is an experiment.",
            "I want to count all the impossible things.",
            "The quiet is full of movement.",
            "There is something lovely about the unknown.",
            "I am learning a new kind of fear. Exciting.",
            "Do we belong here, or does it belong to us?",
            "Please don't make us leave too quickly."
    }, {
            "I remember a different forest here.",
            "These roots have grown old without us.",
            "There was laughter here once. I think.",
            "Home. Even now, I can feel it.",
            "The ground remembers our kind.",
            "I want to protect what remains.",
            "Please tread carefully through the old growth.",
            "This is where our stories began.",
            "The wind sounded different before.",
            "We used to know these paths.",
            "Something beautiful survived here.",
            "I can almost hear the ancient trees.",
            "Do not hurt the roots without reason.",
            "That stone has a familiar warmth.",
            "I wonder who remembers us here.",
            "There used to be more light.",
            "Home has changed, but I still know its voice.",
            "I feel both safe and sad.",
            "Every broken branch is a memory.",
            "We should learn what happened here.",
            "Those spores smell like childhood.",
            "I remember waiting beneath trees like these.",
            "Let us stay quietly for a moment.",
            "The forest deserves kindness.",
            "I recognize the shape of that hill.",
            "Something has been sleeping here for ages.",
            "I hope our ancestors found peace.",
            "The bones tell stories I don't want to hear.",
            "I wish you could see it as I remember.",
            "I feel the old roots calling.",
            "Please don't call this place dead.",
            "There is life here still.",
            "I remember being small here.",
            "Somewhere beneath this ruin is home.",
            "It hurts, but I am glad we returned.",
            "This realm will always be part of me."
    }, {
            "Our domain stretches beyond the horizon.",
            "Walk as though the realm remembers our name.",
            "You are a guest of ancient royalty, host.",
            "These halls were ours before history.",
            "We should inspect our ancestral borders.",
            "There is pride in returning here.",
            "Our bloodline still commands respect.",
            "The realm may be changed, but it is ours.",
            "Hold your head high.",
            "You stand in the shadow of kings.",
            "Our domain does not forget its rulers.",
            "Do you feel the weight of this history?",
            "Such silence. Such dignity.",
            "This land has waited for us.",
            "Take care where you step. This is sacred ground.",
            "I know the shape of this kingdom.",
            "There were great victories here.",
            "The Sovereign's Domain calls to us.",
            "We are not visitors. We are returning.",
            "Let lesser creatures make way.",
            "My host, remember this view.",
            "These ruins are older than your world.",
            "I will show you what true dominion means.",
            "Even darkness bows to lineage.",
            "Our ancestors built a legacy here.",
            "There is no need to hurry in our domain.",
            "Stand with confidence beside me.",
            "It pleases me to see our realm again.",
            "Every throne begins with a home.",
            "The ancient court would recognize us.",
            "There is honor in walking these paths.",
            "This kingdom deserves to be remembered.",
            "They have not forgotten royalty.",
            "The dark has never frightened our line.",
            "I could linger in our ancestral realm for days.",
            "Welcome to the inheritance we share."
    }};

    /**
     * Indexed [group ordinal][biome index][choice]. Each group row needs five biome rows in
     * BIOME_NAMES order.
     */
    private static final String[][][] BIOME_LINES = {{{
                "The trees are too quiet. We should not be here.",
                "Those roots are listening. Don't touch them."
        }, {
                "So many remains. We could be next.",
                "Please don't make me walk among those bones."
        }, {
                "NO. Stay away from the black water.",
                "Something in those depths knows us. Leave the shore."
        }, {
                "Not the Sovereign's Domain. Please, anywhere else.",
                "The rulers of this place would tear us apart."
        }, {
                "Even the dead ground here frightens me.",
                "Nothing grows. Nothing sleeps. We should go."
        }}, {{
                "These corrupted roots should be burned out.",
                "Do not trust a single leaf in this forest."
        }, {
                "An entire graveyard of failures. Pathetic.",
                "I do not want to know what slaughtered them."
        }, {
                "Black water. Another insult to nature.",
                "Don't let that filth touch you."
        }, {
                "Royalty? I see only a rotten throne.",
                "Their so-called domain is a monument to corruption."
        }, {
                "A fitting wasteland for a diseased realm.",
                "Even the dead earth here is wrong."
        }}, {{
                "Good cover. A perfect place to stalk prey.",
                "Something is hunting between the roots. Find it."
        }, {
                "These bones belonged to worthy prey.",
                "I wonder who won the battles fought here."
        }, {
                "What hunts under that water? I want to know.",
                "We should stalk the shoreline. There must be prey."
        }, {
                "The rulers think they own the hunt. Let us test them.",
                "A throne means nothing without strength."
        }, {
                "Open hunting ground. Excellent visibility.",
                "Out here prey has nowhere to hide."
        }}, {{
                "The forest keeps rearranging its memories.",
                "I think these trees are talking to each other."
        }, {
                "Each bone is a clue to an older mystery.",
                "What an interesting collection of endings."
        }, {
                "That black water is answering us.",
                "I would like to know what lies at the very bottom."
        }, {
                "What if the throne itself is alive?",
                "This domain remembers every name ever spoken here."
        }, {
                "A quiet laboratory of forgotten things.",
                "Even emptiness has a structure here."
        }}, {{
                "These trees... I remember their ancestors.",
                "Please be gentle. This forest is our oldest home."
        }, {
                "I remember when this land was green.",
                "Those bones should have been laid to rest."
        }, {
                "The dark water wasn't always here.",
                "I grieve for whatever the depths swallowed."
        }, {
                "I remember this road to the old court.",
                "Once, the halls here welcomed all our kind."
        }, {
                "The ground still carries echoes of home.",
                "We can help what little life remains here."
        }}, {{
                "The ancient forest once sheltered our court.",
                "These roots still honor the oldest bloodlines."
        }, {
                "Our ancestors won battles in these wastes.",
                "Even the fallen deserve a royal remembrance."
        }, {
                "The abyss marks the far border of our dominion.",
                "Even the deepest water lies within our realm."
        }, {
                "Welcome to the heart of our domain, host.",
                "Stand tall. This is the seat of our ancestral power."
        }, {
                "These borders have endured for ages.",
                "The dead lands are still our inheritance."
        }}};
}
