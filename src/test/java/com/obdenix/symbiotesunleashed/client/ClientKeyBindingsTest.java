/*
 * Drives the client key mappings through real game ticks and checks the server-side profile and
 * the client state they change. bond() picks a variant by command and returns the player's tracked
 * profile. hold() presses a mapping for a number of ticks, then releases it and runs one more
 * tick. releaseAll() undoes the bond and the living-armor test flag after each test. The other
 * client test classes reuse these three helpers. The assertions read the profile object that
 * bond() returned after later key presses, so they rely on the server changing that same object.
 */
package com.obdenix.symbiotesunleashed.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Job 24: the registered key mappings, read on the client tick, send their actions to the server. */
class ClientKeyBindingsTest {
    /**
     * Starts with no screen open, runs the variant command and waits one tick so the server has
     * applied it. It then looks the player up in the symbiote tracker of the player's own level.
     */
    static SymbioteProfile bond(String variant) {
        Minecraft.m_91087_().m_91152_(null);
        Game.run("/symbiote variant set " + variant);
        Game.tick(1);
        return SymbioteTracker.get(Game.player().m_284548_()).getOrLoad(Game.player());
    }

    /**
     * A tick count of 1 is a tap. A count of 13 passes the 12-tick hold that the tests assert. The
     * extra tick after the release lets the release itself be processed.
     */
    static void hold(KeyMapping key, int ticks) {
        key.m_7249_(true);
        Game.tick(ticks);
        key.m_7249_(false);
        Game.tick(1);
    }

    @AfterEach
    void release() {
        releaseAll();
    }

    /** Leaves no bond, screen or living-armor test flag behind for other tests. */
    static void releaseAll() {
        Minecraft.m_91087_().m_91152_(null);
        Game.run("/symbiote release");
        // The unlock flag belongs to the player, so a test that set it would leak into later tests
        // without this reset.
        LivingArmor.setTestUnlocked(Game.player(), false);
        // The release command only takes effect once the game ticks.
        Game.tick(1);
    }

    @Test
    void formKeyTapTogglesArmorAndHoldTogglesFullHiding() {
        // The rest of the test reaches the server only through this registered mapping, so its
        // registration is checked first.
        assertTrue(Game.game().keyMappings.contains(AddonKeybinds.TOGGLE_LIVING_ARMOR));
        SymbioteProfile profile = bond("guardian");
        // Forcing the armor off gives the first tap a known state to toggle from.
        Game.run("/symbiote living_armor off");
        assertFalse(profile.livingArmorActive);

        hold(AddonKeybinds.TOGGLE_LIVING_ARMOR, 1);
        assertTrue(profile.livingArmorActive, "a tap toggles living armor on the server");
        assertTrue(SymbioteClientState.isLivingArmorActive(), "and the sync reaches the client");

        // Thirteen held ticks pass the 12-tick threshold. The release that follows must not also
        // count as a tap, which the next assertion checks.
        hold(AddonKeybinds.TOGGLE_LIVING_ARMOR, 13);
        assertTrue(profile.fullHiding, "a hold of 12 ticks toggles full hiding instead");
        assertFalse(profile.livingArmorActive, "hiding retracts the armor; the release adds no tap");

        hold(AddonKeybinds.TOGGLE_LIVING_ARMOR, 1);
        assertFalse(profile.livingArmorActive, "armor stays off while hiding");

        // A second long hold toggles full hiding back off.
        hold(AddonKeybinds.TOGGLE_LIVING_ARMOR, 13);
        assertFalse(profile.fullHiding);
    }

    @Test
    void abilityKeyHoldOpensWheelAndReleaseSendsTheAimedAbility() {
        SymbioteProfile profile = bond("viridian");
        // Starting from ability 0 means the wheel's pick of index 1 shows up as a change.
        profile.selectedAbility = 0;
        Minecraft mc = Minecraft.m_91087_();
        // The key is pressed by hand, not through hold(), because the wheel must be inspected
        // while the key is still down.
        AddonKeybinds.UNIVERSAL_ABILITY.m_7249_(true);
        Game.tick(4);
        assertNull(mc.f_91080_, "the wheel waits for an 8-tick hold");
        // 4 + 6 = 10 ticks held passes the 8-tick threshold, so the wheel screen is now open.
        Game.tick(6);
        SymbioteAbilityWheelScreen wheel = assertInstanceOf(SymbioteAbilityWheelScreen.class, mc.f_91080_);
        AddonKeybinds.UNIVERSAL_ABILITY.m_7249_(false);
        Game.tick(1);
        assertTrue(mc.f_91080_ == wheel, "the open wheel keeps the key held until the screen sees the release");

        // Three abilities: aiming lower right picks the second node, then the key release confirms.
        int cx = wheel.f_96543_ / 2, cy = wheel.f_96544_ / 2;
        wheel.m_88315_(new GuiGraphics(mc, new MultiBufferSource.BufferSource()), cx + 60, cy + 35, 0.0F);
        // The wheel handles this key event and closes. The aimed index reaches both the server
        // profile and the client state.
        assertTrue(wheel.m_7920_(GLFW.GLFW_KEY_X, 0, 0));
        assertNull(mc.f_91080_);
        assertEquals(1, profile.selectedAbility);
        assertEquals(1, SymbioteClientState.getSelectedAbility());
        Game.tick(2);
    }
}
