/*
 * While a player's tracked symbiote profile is bonded and fully hidden, each server tick end
 * strips symbiote-named modifiers from eight attributes, clears nature adaptation effects and
 * lowers health to the new maximum. A modifier counts as symbiote-granted when its name contains
 * any listed substring, ignoring case.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayList;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * While a bonded symbiote is fully hidden, strips symbiote-granted attribute modifiers every tick
 * and clamps health to the resulting maximum.
 */
public final class FullHidingPowerSuppression {
    private FullHidingPowerSuppression() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // No profile, an unbonded stage or fullHiding off skips everything; this handler never
        // restores modifiers it removed once hiding ends.
        if (profile == null || !profile.stage.isBonded() || !profile.fullHiding) return;

        // An attribute the player lacks comes back null and is skipped inside
        // stripSymbioteModifiers.
        stripSymbioteModifiers(player.m_21051_(Attributes.f_22281_));
        stripSymbioteModifiers(player.m_21051_(Attributes.f_22283_));
        stripSymbioteModifiers(player.m_21051_(Attributes.f_22276_));
        stripSymbioteModifiers(player.m_21051_(Attributes.f_22284_));
        stripSymbioteModifiers(player.m_21051_(Attributes.f_22285_));
        stripSymbioteModifiers(player.m_21051_(Attributes.f_22279_));
        stripSymbioteModifiers(player.m_21051_(Attributes.f_22278_));
        stripSymbioteModifiers(player.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get()));
        VaelthornAdaptiveCore.clearNatureAdaptationEffects(player);
        // Stripping max-health modifiers lowers the maximum but not current health, so e.g. 30
        // health over a new maximum of 20 is set to 20.
        if (player.m_21223_() > player.m_21233_()) {
            player.m_21153_(player.m_21233_());
        }
    }

    private static void stripSymbioteModifiers(AttributeInstance attribute) {
        if (attribute == null) return;
        // The loop walks a copy because removing from the attribute while iterating its own
        // modifier collection could throw a ConcurrentModificationException.
        for (AttributeModifier modifier : new ArrayList<>(attribute.m_22122_())) {
            if (isSymbioteModifier(modifier.m_22214_())) {
                attribute.m_22130_(modifier);
            }
        }
    }

    private static boolean isSymbioteModifier(String raw) {
        // A null name becomes empty, which contains none of the substrings. ROOT-locale
        // lowercasing keeps the match case-insensitive under any default locale.
        String name = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
        // Plain substring tests, so "Symbiote Speed" matches through "symbiote", as does any name
        // merely containing a word such as "reaper".
        return name.contains("symbiote")
                || name.contains("symbiotic")
                || name.contains("living armor")
                || name.contains("predator consumed biomass")
                || name.contains("all black")
                || name.contains("faesaral")
                || name.contains("biohazard")
                || name.contains("colossus")
                || name.contains("juggernaut")
                || name.contains("noctyra")
                || name.contains("orryx")
                || name.contains("praetyr")
                || name.contains("reaper")
                || name.contains("tenacity")
                || name.contains("vharaxis")
                || name.contains("vaelthorn")
                || name.contains("virelle")
                || name.contains("luxumbra")
                || name.contains("natural armor")
                || name.contains("natural toughness")
                || name.contains("adaptive pursuit")
                || name.contains("sharpened claws");
    }
}
