/*
 * Declares the mod's in-game key mappings as public constants and registers them with Forge during
 * RegisterKeyMappingsEvent. The mappings are built in static initialisation, so they already exist
 * when the event fires and when any other code reads them. Every mapping uses the IN_GAME conflict
 * context and shares one category key, which groups them together in the controls screen.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Dist.CLIENT limits this subscriber to the client, where KeyMapping exists, and the MOD bus is
 * the one RegisterKeyMappingsEvent is posted on.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class AddonKeybinds {
    /**
     * The first argument is the translation key for the mapping's name and the last is its
     * category key; with KEYSYM the code is a GLFW keyboard key.
     */
    public static final KeyMapping TENTACLE_MODE = new KeyMapping("key.symbiotesunleashed.tentacle_mode", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_G, "key.categories.symbiotesunleashed");
    public static final KeyMapping TOGGLE_LIVING_ARMOR = new KeyMapping("key.symbiotesunleashed.toggle_living_armor", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_H, "key.categories.symbiotesunleashed");
    /**
     * Attack and grab use InputConstants.Type.MOUSE, so their codes are GLFW mouse button indices
     * for the side buttons, not key codes.
     */
    public static final KeyMapping SYMBIOTE_ATTACK = new KeyMapping("key.symbiotesunleashed.symbiote_attack", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_5, "key.categories.symbiotesunleashed");
    public static final KeyMapping SYMBIOTE_GRAB = new KeyMapping("key.symbiotesunleashed.symbiote_grab", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_4, "key.categories.symbiotesunleashed");
    public static final KeyMapping SYMBIOTE_EAT = new KeyMapping("key.symbiotesunleashed.symbiote_eat", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.symbiotesunleashed");
    public static final KeyMapping TENTACLE_LAUNCH = new KeyMapping("key.symbiotesunleashed.tentacle_launch", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "key.categories.symbiotesunleashed");
    public static final KeyMapping TOGGLE_CLIMBING = new KeyMapping("key.symbiotesunleashed.toggle_climbing", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_P, "key.categories.symbiotesunleashed");
    public static final KeyMapping OPEN_STATUS = new KeyMapping("key.symbiotesunleashed.open_status", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U, "key.categories.symbiotesunleashed");
    public static final KeyMapping UNIVERSAL_ABILITY = new KeyMapping("key.symbiotesunleashed.universal_ability", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_X, "key.categories.symbiotesunleashed");
    public static final KeyMapping OPEN_CODEX = new KeyMapping("key.symbiotesunleashed.open_codex", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, "key.categories.symbiotesunleashed");
    public static final KeyMapping SKILL_INVISIBILITY = new KeyMapping("key.symbiotesunleashed.skill_invisibility", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_C, "key.categories.symbiotesunleashed");
    public static final KeyMapping SKILL_BERSERK = new KeyMapping("key.symbiotesunleashed.skill_berserk", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_Z, "key.categories.symbiotesunleashed");
    public static final KeyMapping CYCLE_BIO_WEAPON = new KeyMapping("key.symbiotesunleashed.cycle_bio_weapon", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_N, "key.categories.symbiotesunleashed");
    /**
     * The autonomy controls default to J, K, L and O; only these defaults are set here, and the
     * player's rebinding replaces them.
     */
    public static final KeyMapping AUTONOMY_TOGGLE = new KeyMapping("key.symbiotesunleashed.autonomy_toggle", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, "key.categories.symbiotesunleashed");
    public static final KeyMapping AUTONOMY_RESIST = new KeyMapping("key.symbiotesunleashed.autonomy_resist", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, "key.categories.symbiotesunleashed");
    public static final KeyMapping AUTONOMY_EMERGENCY = new KeyMapping("key.symbiotesunleashed.autonomy_emergency", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_L, "key.categories.symbiotesunleashed");
    public static final KeyMapping AUTONOMY_TALK = new KeyMapping("key.symbiotesunleashed.autonomy_talk", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_O, "key.categories.symbiotesunleashed");

    private AddonKeybinds() {}

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        // Each call hands one constant to the event, so a mapping declared above but left out of
        // this list is never registered.
        event.register(TENTACLE_MODE);
        event.register(TOGGLE_LIVING_ARMOR);
        event.register(SYMBIOTE_ATTACK);
        event.register(SYMBIOTE_GRAB);
        event.register(SYMBIOTE_EAT);
        event.register(TENTACLE_LAUNCH);
        event.register(TOGGLE_CLIMBING);
        event.register(OPEN_STATUS);
        event.register(UNIVERSAL_ABILITY);
        event.register(SKILL_INVISIBILITY);
        event.register(SKILL_BERSERK);
        event.register(CYCLE_BIO_WEAPON);
        event.register(AUTONOMY_TOGGLE);
        event.register(AUTONOMY_RESIST);
        event.register(AUTONOMY_EMERGENCY);
        event.register(AUTONOMY_TALK);
    }
}
