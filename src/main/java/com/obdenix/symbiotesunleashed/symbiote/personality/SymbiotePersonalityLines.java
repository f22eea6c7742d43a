/*
 * Holds fixed pools of first-person English lines spoken in the symbiote's voice, with one public
 * array per situation and a refusal pool kept apart from the rest. The only behaviour is
 * contextualLineCount, which adds up the lengths of the eighteen situational pools and leaves
 * REFUSALS out of the total. Nothing in this class picks a line or decides which situation
 * applies; the arrays are exposed for reading by name and index. Every entry is a complete
 * sentence with no format placeholders, so a line can be shown verbatim without substituting any
 * values.
 */
package com.obdenix.symbiotesunleashed.symbiote.personality;

/**
 * Final with a private constructor, so the class serves only as a holder for its static arrays and
 * cannot be subclassed or instantiated from outside.
 */
public final class SymbiotePersonalityLines {
	/**
	 * Private and empty: there is no instance state to set up, and hiding the constructor stops
	 * code outside the class from creating instances.
	 */
	private SymbiotePersonalityLines() {
	}

	/**
	 * Sixteen lines for declining a request. Each frames the refusal around danger, timing or
	 * disagreement rather than naming what was asked, so any entry fits any request. This is the
	 * only array not counted by contextualLineCount, so adding or removing refusals leaves that
	 * total unchanged.
	 */
	public static final String[] REFUSALS = {
			"No. I do not want to do that right now.",
			"I would rather not. Give me a moment.",
			"That is a bad idea, and I am not helping with it.",
			"Not yet. I am watching something else.",
			"I refuse. We can choose a safer approach.",
			"I do not trust that situation enough to cooperate.",
			"You can ask again later, but my answer is no for now.",
			"I am not comfortable doing that.",
			"There is too much danger nearby for that request.",
			"I would prefer to keep our attention on survival.",
			"No. I have a better use for our tendrils.",
			"I am ignoring that request until the area is secure.",
			"I understand what you want, but I disagree.",
			"Not this time. I am conserving our strength.",
			"I am not convinced that would help us.",
			"I will not do that while I believe it puts us at risk."
	};

	/**
	 * Sixteen remarks about wandering, the inventory and the bond itself, with no tie to place,
	 * weather or activity. None assumes a hazard or an event, so these read correctly in any
	 * situation; new entries should stay equally neutral so they never contradict the host's
	 * actual state.
	 */
	public static final String[] GENERIC = {
			"The world is quiet right now. I am still paying attention.",
			"I am beginning to understand why you wander so much.",
			"You notice the strangest things, and now I do too.",
			"I can feel every step you take through this place.",
			"There is always something moving just beyond our reach.",
			"I have learned that humans rarely travel in a straight line.",
			"Your inventory is becoming crowded again.",
			"I am watching our surroundings while you focus on the path.",
			"We have been moving for a while. A short rest would be reasonable.",
			"I like it when we have enough time to observe instead of fight.",
			"You keep collecting things with no immediate purpose. I am learning the habit.",
			"This area feels different from where we were a few minutes ago.",
			"I can tell when you are searching for something, even when you do not say it.",
			"Our bond makes your routines easier to predict every day.",
			"I wonder what we will find if we keep going.",
			"Nothing is threatening us at the moment. I intend to enjoy that."
	};


	/**
	 * Sixteen lines that assume the host is in the Nether: they mention lava, heat, fire-throwing
	 * creatures, red fog and the route back to a portal. An entry added here should stay specific
	 * to that dimension, since it would read wrongly anywhere else.
	 */
	public static final String[] NETHER = {
			"The air here is painfully hot, even for me.",
			"Everything in this dimension sounds angry.",
			"Watch the lava. I cannot protect us from every careless step.",
			"The creatures here seem determined to make themselves our problem.",
			"I can feel heat radiating through the stone.",
			"This place rewards caution more than courage.",
			"Do not stand still near the edge of that lava lake.",
			"The Nether has no patience for mistakes.",
			"I am keeping a closer watch on anything that can throw fire.",
			"There is almost nowhere here that feels truly safe.",
			"The red fog makes distant movement difficult to judge.",
			"We should remember the route back to the portal.",
			"The ground sounds hollow in places. Move carefully.",
			"Even the plants here look hostile.",
			"I understand why humans build enclosed paths through this dimension.",
			"If something screams nearby, assume it is about to become our problem."
	};

	/**
	 * Sixteen lines assuming the End dimension: the void, tall creatures that must not be looked
	 * at, scattered islands, chorus plants and the dragon's territory. Several warn about falling,
	 * so they only make sense where there is open void below.
	 */
	public static final String[] END = {
			"The silence here feels larger than the world around us.",
			"Do not look at the tall creatures unless you mean to fight them.",
			"The void is close enough that I can feel your fear of it.",
			"There is very little here to hide behind.",
			"Keep track of solid ground. One mistake can become a very long fall.",
			"The End feels unfinished, as if the world simply stopped.",
			"Those islands are farther apart than they first appear.",
			"I do not like how easily danger can approach from above here.",
			"The chorus plants move strangely when the wind is absent.",
			"We should not test whether I can catch you over the void unless necessary.",
			"This place makes every footstep sound important.",
			"The dragon's territory has left a mark on everything here.",
			"I can see why people come here for rare materials and leave quickly.",
			"There are too few familiar smells in this dimension.",
			"If we travel far, remember how we intend to return.",
			"The emptiness here makes me appreciate crowded forests."
	};

	/**
	 * Sixteen lines for being deep below the surface, in caves or tunnels, about darkness, sounds
	 * through rock, escape routes and torches. Some overlap in tone with MINING, but these
	 * describe the place rather than the act of digging.
	 */
	public static final String[] UNDERGROUND = {
			"We are deep enough that the surface feels very far away.",
			"Listen carefully. Caves reveal danger before we can always see it.",
			"The stone around us is holding more secrets than I expected.",
			"Keep an escape route behind us while you mine forward.",
			"I can hear water somewhere through the rock.",
			"Dark tunnels are easier to defend than open fields.",
			"Do not dig straight into a sound you cannot identify.",
			"The air changes near larger caverns.",
			"We have been underground long enough that I have stopped expecting sunlight.",
			"Ore is useful, but getting buried for it would be embarrassing.",
			"There are footsteps nearby that are not ours.",
			"This darkness feels comfortable, but it can hide things from you.",
			"The deeper we go, the more carefully I watch the floor.",
			"A torch marks the way back, even if I do not need the light.",
			"I can feel vibrations carrying through the stone.",
			"If the tunnel opens suddenly, give me a moment to check the space."
	};

	/**
	 * Sixteen lines for standing at a great height: drops, wind, clouds and the view. Several
	 * promise to catch the host if they fall, so they assume a real drop nearby.
	 */
	public static final String[] HIGH = {
			"We are high enough that a fall would become a serious conversation.",
			"The view is impressive. The drop is less impressive.",
			"Please leave enough room for me to catch us if you slip.",
			"The ground looks very small from here.",
			"Wind makes movement less predictable at this height.",
			"I can see farther than usual from up here.",
			"Do not let the view distract you from the edge.",
			"We should decide how we are getting down before going any higher.",
			"I understand why birds like this perspective.",
			"A tentacle anchor would be useful if we need to descend quickly.",
			"Clouds are less comforting when we are standing inside them.",
			"There are fewer places for an enemy to approach unnoticed up here.",
			"Your balance becomes my problem when you stand on one block over a cliff.",
			"The horizon is easier to read from this height.",
			"One careless step could turn into a very long recovery maneuver.",
			"I am ready to catch us if gravity wins."
	};

	/**
	 * Sixteen lines for rainy or stormy weather, covering scent, slippery ground, lightning and
	 * masked sound. One entry mentions the forest and another the trees, so those two read best
	 * outdoors near woodland.
	 */
	public static final String[] RAIN = {
			"Rain changes every scent in the area.",
			"The ground is getting slippery. Adjust your footing.",
			"I can hear movement less clearly through the rain.",
			"Water is collecting on everything we pass.",
			"The storm is making distant threats harder to notice.",
			"I do not mind the rain, but your visibility is worse.",
			"Lightning is a good reason not to stand on an exposed hill.",
			"The weather is masking our movement as well as everyone else's.",
			"Wet terrain will slow some creatures more than others.",
			"I can feel the temperature dropping with the rain.",
			"This would be peaceful if the world were less determined to attack us.",
			"Keep moving. Standing in a storm accomplishes very little.",
			"The rain makes the forest sound alive in a different way.",
			"I am watching the shadows between the trees more carefully now.",
			"We should use the weather to move quietly if we are hunting.",
			"I will tell you if the storm hides something important."
	};

	/**
	 * Sixteen lines for night time, built around darkness hiding the pair and hostile creatures
	 * appearing. One entry spells "Predator" with a capital, the same word as the PREDATOR
	 * phenotype in SymbioteSpeechProfile, yet it sits in this shared pool like the others.
	 */
	public static final String[] NIGHT = {
			"Night has made the world quieter and more dangerous.",
			"I can see movement in the darkness ahead.",
			"Stay alert. More hunters are active now.",
			"The dark makes it easier for us to approach without being noticed.",
			"I prefer this. Fewer bright distractions.",
			"There are hostile creatures forming beyond the edge of your vision.",
			"Do not mistake darkness for emptiness.",
			"The moon gives us enough light to move without announcing ourselves.",
			"This is a better time for a Predator to hunt.",
			"Your eyes miss details that I can still feel around us.",
			"Night makes every sound more useful.",
			"We can travel quietly if you stop sprinting for a moment.",
			"I am watching the spaces your eyes cannot resolve.",
			"The darkness feels natural around us.",
			"If something follows us, I will know before it gets close.",
			"Let the night hide us instead of fearing it."
	};

	/**
	 * Sixteen lines for being in or under water: currents, air supply, slowed tendrils and drowned
	 * creatures below. Several remind the host about running out of air, so they assume the host
	 * is submerged rather than standing in shallow water.
	 */
	public static final String[] WATER = {
			"Water changes how quickly I can move the tendrils.",
			"I can feel the current pulling against us.",
			"Remember that you still need air, even if I am comfortable here.",
			"Movement is slower underwater, so give me time to react.",
			"The water carries vibrations from nearby creatures.",
			"I can sense motion through the water before I can always see it.",
			"Do not let your air run low while exploring.",
			"Swimming makes your movements predictable, which can be useful.",
			"The surface is close enough if we need to retreat.",
			"Everything sounds distant underwater.",
			"I am adjusting our balance against the current.",
			"Watch for drowned creatures below us.",
			"The water is cold, but it is not unpleasant.",
			"If we dive deeper, keep track of the way back up.",
			"I can reach farther than you can swim in a second.",
			"We move differently here, but we are not helpless."
	};

	/**
	 * Sixteen lines for when the host is sprinting, about pace, stamina, jumping at speed and
	 * ravines. They refer to the host's legs and heartbeat, so they fit only while the host itself
	 * is moving fast.
	 */
	public static final String[] SPRINT = {
			"You are moving quickly. I am keeping the tendrils clear of your path.",
			"If you are running from something, tell me what it is.",
			"Your heartbeat is climbing with your speed.",
			"I can help stabilize you if the terrain changes suddenly.",
			"Keep your eyes ahead while sprinting.",
			"Fast movement makes small obstacles more dangerous.",
			"I am matching your pace.",
			"You run as if standing still is personally offensive.",
			"Save some stamina in case this becomes a fight.",
			"I can feel every impact through your legs when you sprint.",
			"We are covering ground quickly now.",
			"If you jump at full speed, give me space to catch you.",
			"Do not sprint directly into a ravine. I should not need to say that.",
			"Your movement is easier to read when you commit to a direction.",
			"We can move faster if you stop changing course every second.",
			"I am ready if this turns into a chase."
	};

	/**
	 * Sixteen lines for low health, urging retreat, healing, food or cover. The tone is protective
	 * and insistent, and one entry hints that the symbiote could take control; none states a
	 * number, so they stay valid whatever health level they are paired with.
	 */
	public static final String[] LOW_HEALTH = {
			"You are badly hurt. Survival is more important than pride.",
			"Your injuries are becoming dangerous. Move away from the fight.",
			"I can feel how much blood you have lost.",
			"We need healing before another strong hit lands.",
			"Your body cannot keep taking damage at this rate.",
			"Retreat for a moment. I will cover you.",
			"Your heartbeat is too fast and your strength is dropping.",
			"Do not force me to take control just to keep you alive.",
			"One more reckless attack could end badly.",
			"Find food, healing, or cover. Preferably all three.",
			"You are not invulnerable, no matter how confident you feel.",
			"I can compensate for some damage, but not endless damage.",
			"We fight better when the body is not falling apart.",
			"Step back. There is nothing cowardly about surviving.",
			"I am monitoring you more closely until your health recovers.",
			"You are staying alive. That is not a request."
	};

	/**
	 * Sixteen lines for low hunger, pressing the host to eat. Two entries assume food is already
	 * in the inventory, so they read oddly if the host carries none.
	 */
	public static final String[] LOW_HUNGER = {
			"We are hungry. Please eat before this becomes a larger problem.",
			"Your body needs fuel, and I can feel the shortage.",
			"You are carrying food while starving. That is difficult to understand.",
			"Eat something before you try to sprint again.",
			"Your stomach is becoming impossible to ignore.",
			"We need calories more than we need another item in the inventory.",
			"Find something edible soon.",
			"Hunger is reducing what this body can do.",
			"I would prefer ordinary food before I begin considering nearby creatures.",
			"You should eat now, while you still have a choice in the matter.",
			"Your energy is dropping faster than I like.",
			"We cannot recover efficiently on an empty stomach.",
			"A short meal would solve several problems at once.",
			"Please stop pretending hunger will disappear if you ignore it.",
			"I can smell food in your inventory. Use it.",
			"Feed the body before we continue."
	};

	/**
	 * Sixteen lines for active mining: ore veins, pickaxe rhythm, lava at foot level and keeping a
	 * retreat open. Several refer to a block just broken or ore just found, so they fit right
	 * after a mining action rather than as idle chatter.
	 */
	public static final String[] MINING = {
			"That vein continues behind the block you just broke.",
			"You have been mining for a while. Keep an ear open for caves.",
			"The stone changes here. There may be something useful nearby.",
			"I can feel the rhythm of your pickaxe through the body.",
			"Watch for lava before opening another block at foot level.",
			"You found ore. I assume that means we are staying longer.",
			"This tunnel is becoming easier to navigate.",
			"The rock ahead sounds thinner than the surrounding wall.",
			"You are surprisingly patient when valuable minerals are involved.",
			"Leave enough space behind us to retreat if the tunnel opens into danger.",
			"I can help collect anything that falls out of reach.",
			"The cave is carrying sounds from somewhere ahead.",
			"You keep turning solid stone into inventory problems.",
			"That material looks different. Take it before we forget where it was.",
			"We are deep enough that digging carelessly could become expensive.",
			"Keep mining. I will watch what approaches behind us."
	};

	/**
	 * Sixteen lines for active combat. Most talk about a single target or enemy, with one warning
	 * about multiple threats, so they assume at least one hostile creature is engaged.
	 */
	public static final String[] COMBAT = {
			"That target is committed to the fight now.",
			"Stay mobile. I will handle anything that gets too close.",
			"I can reach it from here if you give me a clear path.",
			"That enemy is watching your hands instead of the tendrils.",
			"Move left. Its next attack is already coming.",
			"I am tracking the strongest threat first.",
			"Do not chase it into terrain we have not checked.",
			"We have the advantage if we keep it in front of us.",
			"That creature made a poor choice by attacking us.",
			"I can hold it still if you need an opening.",
			"There are multiple threats. Do not focus on only one.",
			"Our timing is getting better with every fight.",
			"I felt that hit. I would prefer not to feel another one.",
			"Keep pressure on it. It is beginning to retreat.",
			"Protect the body and I will control the space around it.",
			"We are stronger when you let me react with you instead of after you."
	};

	/**
	 * Sixteen lines about dropped or collected items, inventory space and missed pickups; they
	 * assume an item is on the ground nearby or was just picked up.
	 */
	public static final String[] LOOT = {
			"There is an item on the ground that you missed.",
			"That looks useful enough to keep.",
			"Your inventory is filling again. We should organize it soon.",
			"I can collect that without making you turn around.",
			"Something valuable just dropped near us.",
			"Do not leave useful materials behind unless we truly have no room.",
			"That item belongs to no one now. I suggest we change that.",
			"I am learning which objects make you stop walking immediately.",
			"There is more loot behind you.",
			"This would be easier if humans carried larger inventories.",
			"I picked up something you nearly stepped past.",
			"Check the drop before we leave the area.",
			"You collect an impressive amount of material with no immediate plan for it.",
			"That item may be important later. Keep it.",
			"I can handle the nearby drops while you watch for threats.",
			"We should finish collecting before moving on."
	};

	/**
	 * Sixteen lines for farm work: ripe or unripe crops, sheep regrowing wool, breeding animals
	 * and bone meal. One entry refers to rain and another to seeds on the ground, so a few are
	 * narrower than the farm setting alone.
	 */
	public static final String[] FARM = {
			"Those crops are ready to harvest.",
			"The animals are calm enough for us to work around them.",
			"I can handle some of the farm tasks while you do something else.",
			"That plant still needs time before harvesting.",
			"The sheep have grown their wool back.",
			"Bone meal is strange, but I cannot argue with the result.",
			"These crops are healthier than the ones we saw earlier.",
			"The farm is quiet. I understand why you return here.",
			"There are seeds on the ground near the field.",
			"I can reach the mature plants without trampling the soil.",
			"Those animals are ready to breed if we have the right food.",
			"The field needs attention before we leave again.",
			"I am getting better at understanding which plants you consider valuable.",
			"Harvesting is simpler when the crop cannot run away.",
			"The farm smells different after rain.",
			"Let me handle the repetitive work while you watch the surroundings."
	};

	/**
	 * Reactions to the host crafting something. This is the only pool with eighteen entries
	 * instead of sixteen, which is why contextualLineCount is not simply sixteen times the number
	 * of pools. Every line comments on an item just made, so none fits before crafting happens.
	 */
	public static final String[] CRAFTING = {
			"That should be useful. You made it cleanly.",
			"I understand the pattern now. Those materials became something better.",
			"You build surprisingly precise things with such small hands.",
			"Keep that. We will probably need it sooner than you expect.",
			"That recipe was worth remembering.",
			"You turned scattered materials into a useful tool. Efficient.",
			"I like watching raw materials become something deliberate.",
			"That item gives us another option. I approve.",
			"You knew exactly what to make. Good.",
			"We should keep enough materials to make another one later.",
			"That construction is simple, but useful things do not need to be complicated.",
			"You are getting faster at making what we need.",
			"That was a good use of our supplies.",
			"I can feel your hands learning the pattern before you finish it.",
			"Another tool, another way to survive.",
			"That should make the next task easier.",
			"You made something useful instead of carrying the parts forever.",
			"I am beginning to understand why humans enjoy crafting things."
	};

	/**
	 * Sixteen lines reacting to the host earning an advancement; several mention the on-screen
	 * notification, so they belong right after one appears.
	 */
	public static final String[] ACHIEVEMENT = {
			"You earned another advancement. That one seemed important.",
			"I felt your excitement before the notification appeared.",
			"That achievement took longer than the last one.",
			"We reached another milestone together.",
			"You completed something the world considers noteworthy.",
			"I am beginning to understand why those advancement notifications matter to you.",
			"That was a good accomplishment. I will remember it.",
			"Another goal is complete. What are you planning next?",
			"You worked for that one. Enjoy it for a moment.",
			"I suppose I deserve some credit for that achievement too.",
			"The notification says you succeeded. I already knew.",
			"You just proved that your plan was not as unreasonable as it sounded.",
			"That advancement marks real progress.",
			"I like the way your mood changes when you accomplish something difficult.",
			"We have another victory to add to our history.",
			"Good work. Do not become overconfident just because the game congratulated you."
	};

	/**
	 * Sixteen lines for being near a village: villagers, iron golems, the bell, cats, beds and
	 * raids. The entries assume villagers or a golem are nearby, so they read wrongly in an empty
	 * settlement.
	 */
	public static final String[] VILLAGE = {
			"There are villagers nearby. Their routines are remarkably consistent.",
			"The iron golem is watching us. I suggest we avoid giving it a reason to act.",
			"Villagers communicate with very little actual language.",
			"This settlement has more useful supplies than it first appears.",
			"I can hear doors opening throughout the village.",
			"The bell is louder than necessary.",
			"These people trust walls and golems more than awareness.",
			"There are farms here that could use attention.",
			"The villagers keep staring at us. I cannot blame them.",
			"Cats seem much less concerned about me than the villagers are.",
			"The houses are small, but the streets give our tendrils enough room.",
			"We should remember which villager offered the useful trade.",
			"The golem is large enough that I respect its priorities.",
			"This place becomes much more dangerous during a raid.",
			"There are beds everywhere. Humans organize settlements around sleep more than I expected.",
			"Try not to start a fight here unless you are prepared to finish it."
	};

	/**
	 * Returns the number of situational lines by adding the lengths of GENERIC through VILLAGE,
	 * eighteen arrays in all, without REFUSALS. With seventeen arrays of sixteen lines plus
	 * CRAFTING's eighteen, the result is 17 × 16 + 18 = 290.
	 */
	public static int contextualLineCount() {
		// Each field is final and a Java array's length cannot change, so this sum is constant at
		// run time; a new pool must be added to this expression by hand or its lines will not be
		// counted.
		return GENERIC.length + NETHER.length + END.length + UNDERGROUND.length
				+ HIGH.length + RAIN.length + NIGHT.length + WATER.length
				+ SPRINT.length + LOW_HEALTH.length + LOW_HUNGER.length + MINING.length
				+ COMBAT.length + LOOT.length + FARM.length + CRAFTING.length
				+ ACHIEVEMENT.length + VILLAGE.length;
	}
}
