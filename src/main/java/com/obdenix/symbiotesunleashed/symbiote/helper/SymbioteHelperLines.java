/*
 * Holds fixed groups of first-person lines in which the symbiote describes how it is helping the
 * player, with one public string array for each kind of assistance or response. The class keeps no
 * state and cannot be created, so callers read the arrays through the class name. Each group has
 * four wordings of the same message.
 */
package com.obdenix.symbiotesunleashed.symbiote.helper;

public final class SymbioteHelperLines {
    /**
     * Private and empty, so this final class serves only as a namespace for the constants below.
     */
    private SymbioteHelperLines() { }

    /**
     * Acknowledgements that more active helping has been switched on; DISABLE below holds the
     * matching opposite.
     */
    public static final String[] ENABLE = {
        "I will help you more actively now.", "I will keep a helper tendril ready.", "Let me handle some of the repetitive work.", "I will stay close and help when I notice an opening."
    };
    public static final String[] DISABLE = {
        "All right. I will pull the helper tendrils back.", "I will let you handle things yourself for now.", "Helper behavior is disabled.", "I will stop interfering with your routine."
    };
    public static final String[] ATTACK = {
        "I will strike with you.", "That enemy threatened our body. I am responding.", "Keep fighting. I will control the space around you.", "I have your back."
    };
    /**
     * Lines about cushioning or slowing a fall; like every group here it has exactly four entries,
     * so valid indices run from 0 to 3.
     */
    public static final String[] FALL = {
        "I have you. You are not hitting the ground that hard.", "I caught us before the fall became dangerous.", "Gravity almost won that argument.", "I will slow the fall."
    };
    public static final String[] SWIM = {
        "I can push us through the water faster.", "Let me help with the current.", "The tendrils can propel us efficiently here.", "I am helping the body move through the water."
    };
    public static final String[] TORCH = {
        "Your eyes need more light here. I placed a torch.", "This area is too dark. A torch should help.", "I placed some light for you.", "There. The path is lit."
    };
    /**
     * Warnings about a hostile creature approaching from behind and being pushed away, unlike
     * ATTACK, whose lines are about joining a fight.
     */
    public static final String[] THREAT = {
        "There is a threat behind you. I am moving it away.", "You did not see that one approaching from behind.", "I am covering the direction you are not watching.", "Something hostile got too close to our back."
    };
    public static final String[] FEED = {
        "You are hungry. Eat before your strength drops further.", "You forgot to eat again. I did not.", "The body needs food now.", "Stop starving yourself and eat this."
    };
    public static final String[] DOOR_OPEN = {
        "The door is in our path. I will open it.", "Keep walking. I will handle the door.", "I opened the path ahead of us.", "I can manage doors while your hands are busy."
    };
    public static final String[] DOOR_CLOSE = {
        "You left the door open behind us. I closed it.", "I am closing the path behind us.", "The door was still open, so I fixed it.", "I will keep doors from being left open when we pass."
    };
    /**
     * CHEST_SELECT confirms that a container was marked for deposits and CHEST_DEPOSIT reports
     * items moved into it, so these lines describe the step that has to come first.
     */
    public static final String[] CHEST_SELECT = {
        "I will remember this chest as our deposit storage.", "This chest is now the selected storage location.", "I can bring extra items back here.", "I have marked this container for deposits."
    };
    public static final String[] CHEST_DEPOSIT = {
        "I moved our extra items into the selected chest.", "Our carried storage has more room now.", "I deposited the extra loot here.", "The selected chest is holding the items we did not need to carry."
    };
    public static final String[] XP = {
        "There is experience nearby. I will bring it to us.", "I collected the experience you left behind.", "Those experience orbs should not be wasted.", "I am pulling the nearby experience closer."
    };
    public static final String[] REGEN = {
        "You are critically hurt. I am forcing the body to regenerate.", "That was too close. I am repairing the damage.", "I am using our emergency regeneration now.", "You are not dying here if I can prevent it."
    };
    /**
     * BUILD_START is spoken once when repeated block placement turns build mode on; BUILD_FETCH
     * reports that the symbiote refilled the held building block from storage or the surroundings.
     */
    public static final String[] BUILD_START = {
        "You are building. I will keep your hands supplied.", "I see what you are making. Let me help.", "Keep placing. I will fetch more of that block.", "We are building something. I will handle the materials."
    };
    public static final String[] BUILD_FETCH = {
        "I brought more blocks for you.", "Your hand was running low. I refilled it.", "More material, ready to place.", "I gathered what you need to keep building."
    };
    /**
     * Refusals of a request for constant assistance, which say the bond is not yet strong enough;
     * the counterpart to ENABLE.
     */
    public static final String[] REFUSE = {
        "No. I am not enabling constant assistance yet.", "I do not trust you enough for that level of cooperation.", "Ask again when our bond is stronger.", "I heard the request, but I am refusing it for now."
    };
}
