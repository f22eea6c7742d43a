/*
 * Bonds the host to each symbiote variant through commands and checks what that variant's handlers
 * do: the effects it keeps up, its low-health emergency, how it treats fire damage, fire
 * resistance in lava, and an extra hit on attack. bondAs is the shared setup, also called by other
 * test classes. It releases, bonds again at full compatibility and bond, then strips skills,
 * effects and wounds so that only the variant's own behaviour shows. Effects are compared by
 * registry name in sorted order, and heal clears effects and refills health after each test.
 */
package com.obdenix.symbiotesunleashed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Job 9: bonded variant forms set through "/symbiote variant set", each acted on by its own handler. */
public class VariantFormsTest {
    /**
     * Only these seven effects are compared, so any other effect a variant adds does not change
     * the expected strings.
     */
    private static final List<MobEffect> WATCHED = List.of(MobEffects.f_19605_, MobEffects.f_19600_, MobEffects.f_19596_,
            MobEffects.f_19597_, MobEffects.f_19613_, MobEffects.f_19606_, MobEffects.f_19611_);

    /** Bonds the host to a variant at full compatibility and bond, with no skills, effects or wounds. */
    public static SymbioteProfile bondAs(String variant) {
        Game.run("/symbiote release");
        Game.tick(1); // the first unbonded tick clears an earlier bond's runtime state (helper, tendril autonomy, host mind ...)
        // The command's reply is checked so that a misspelled variant fails here rather than
        // later.
        assertTrue(Game.run("/symbiote variant set " + variant).contains("Set bonded symbiote to"));
        Game.run("/symbiote compatibility set Host 100");
        Game.run("/symbiote bond set 100 Host");
        ServerPlayer p = Game.player();
        SymbioteProfile profile = SymbioteTracker.get(p.m_284548_()).peek(p.m_20148_());
        assertTrue(profile.stage.isBonded());
        profile.skillUnlocks.clear();
        SymbioteBalance.applyHealth(p, profile); // the bond's max health now, not at the next 10-tick balance pass
        // The loop runs over a copy because removing effects changes the player's own effect
        // collection while it is being walked.
        for (MobEffectInstance e : new ArrayList<>(p.m_21220_())) p.m_21195_(e.m_19544_());
        p.m_21153_(p.m_21233_());
        p.getPersistentData().m_128473_("su_balance_guardian_fury_until"); // a heavy hit earlier keeps a guardian furious for 200 ticks
        // Confirms that the variant the host now has matches the requested id.
        assertEquals(SymbioteVariant.byId(variant), SymbioteVariant.forPlayer(p));
        return profile;
    }

    @AfterEach
    void heal() {
        ServerPlayer p = Game.player();
        for (MobEffectInstance e : new ArrayList<>(p.m_21220_())) p.m_21195_(e.m_19544_());
        p.m_21153_(p.m_21233_());
    }

    /**
     * A TreeSet joined with spaces gives alphabetical order, which is why each expected string
     * lists its effects alphabetically.
     */
    @ParameterizedTest
    @CsvSource({ // at full bond the Symbiote Codex grows night vision by itself within these ticks
        "maul, minecraft:night_vision minecraft:regeneration minecraft:speed minecraft:strength",
        "netherrack, minecraft:night_vision minecraft:slowness minecraft:strength",
        "thalasel, minecraft:night_vision minecraft:slowness minecraft:weakness",
        "tenacity, minecraft:night_vision minecraft:regeneration minecraft:resistance minecraft:speed minecraft:strength",
        "guardian, minecraft:night_vision"
    })
    void eachVariantsTickHandlerKeepsItsOwnEffects(String variant, String expected) {
        bondAs(variant);
        // 41 ticks cover two 20-tick passes plus one, so effects put on at that interval are in
        // place before they are read.
        Game.tick(41);
        Set<String> active = new TreeSet<>();
        for (MobEffect effect : WATCHED) if (Game.player().m_21023_(effect)) active.add(ForgeRegistries.MOB_EFFECTS.getKey(effect).toString());
        assertEquals(expected, String.join(" ", active));
    }

    @Test
    void lowHealthTriggersEachVariantsEmergency() {
        ServerPlayer p = Game.player();
        SymbioteProfile maul = bondAs("maul");
        // 20 percent of max health is below the quarter named in the message, so one tick makes
        // Maul seize the body, and one tick at full health releases it.
        p.m_21153_(p.m_21233_() * 0.2F);
        Game.tick(1);
        assertTrue(maul.bodySeized, "Maul seizes the body at a quarter of max health");
        p.m_21153_(p.m_21233_());
        Game.tick(1);
        assertFalse(maul.bodySeized, "and lets go once health is back");

        SymbioteProfile viridian = bondAs("viridian");
        // All skills are unlocked for Viridian; one tick at full health must leave the armor off,
        // and then health 4 forces it on.
        assertTrue(Game.run("/symbiote skill unlock all Host").length() > 0);
        Game.tick(1);
        assertFalse(viridian.livingArmorActive);
        p.m_21153_(4.0F);
        Game.tick(1);
        assertTrue(viridian.livingArmorActive, "Viridian forces the living armor on at low health");
    }

    @Test
    void vexrenEmergencyRegenerationHealsWhileHealthStaysLow() {
        ServerPlayer p = Game.player();
        bondAs("vexren");
        // Health starts at 4, and any gain above 4 within 20 ticks counts as the emergency
        // regeneration.
        p.m_21153_(4.0F);
        Game.tick(20);
        assertTrue(p.m_21223_() > 4.0F, "the emergency regeneration heals at low health");
    }

    @Test
    void fireDamageFollowsTheVariantsRule() {
        ServerPlayer p = Game.player();
        bondAs("netherrack");
        assertTrue(hurt(p, 4.0F).isCanceled(), "Netherrack ignores fire");
        bondAs("desicorian");
        LivingHurtEvent magic = hurt(p, p.m_269291_().m_269425_(), 4.0F);
        LivingHurtEvent fire = hurt(p, 4.0F);
        assertFalse(fire.isCanceled());
        // Both events start at 4, so the ratio of fire to magic cancels anything the two share; 6
        // against 4, for example, gives the expected 1.5.
        assertEquals(1.5F, fire.getAmount() / magic.getAmount(), 1.0E-4F, "Desicorian takes fire at 1.5x");
    }

    @Test
    void netherrackGetsFireResistanceInLava() {
        ServerPlayer p = Game.player();
        bondAs("netherrack");
        BlockPos at = p.m_20183_();
        // Lava is placed at the host's own position, and the 21 ticks span a 20-tick pass; the
        // finally block puts the block back.
        p.m_284548_().m_7731_(at, Blocks.f_49991_.m_49966_(), 3);
        try {
            Game.tick(21);
            assertTrue(p.m_20077_());
            assertTrue(p.m_21023_(MobEffects.f_19607_), "a Netherrack host in lava has fire resistance");
        } finally {
            p.m_284548_().m_7731_(at, Blocks.f_50016_.m_49966_(), 3);
            p.m_20095_();
        }
    }

    @Test
    void luxumbraEnderEchoAddsItsHitToThePlayersAttack() {
        ServerPlayer p = Game.player();
        SymbioteProfile profile = bondAs("luxumbra");
        Sheep sheep = EntityType.f_20520_.m_20615_(p.m_284548_());
        sheep.m_6034_(p.m_20185_() + 2.0D, p.m_20186_(), p.m_20189_());
        p.m_284548_().m_7967_(sheep);
        try {
            float full = sheep.m_21223_();
            // The first hit measures plain player-attack damage on a full-health sheep; health and
            // f_19802_ are then reset so the second hit starts from the same state.
            sheep.m_6469_(p.m_269291_().m_269075_(p), 2.0F);
            float plain = full - sheep.m_21223_();
            sheep.m_21153_(full);
            sheep.f_19802_ = 0;
            profile.stamina = 100;
            LuxumbraEvents.activateEnderEcho(p);
            sheep.m_6469_(p.m_269291_().m_269075_(p), 2.0F);
            assertTrue(full - sheep.m_21223_() > plain, "the echo lands on top of the hit");
        } finally {
            sheep.m_146870_();
        }
    }

    /**
     * The two-argument form uses the damage source the fire assertions rely on; the Desicorian
     * check compares it against m_269425_.
     */
    private static LivingHurtEvent hurt(ServerPlayer p, float amount) {
        return hurt(p, p.m_269291_().m_269549_(), amount);
    }

    /**
     * Posts the event and returns it, so callers can read whether a handler cancelled it or
     * changed its amount.
     */
    private static LivingHurtEvent hurt(ServerPlayer p, net.minecraft.world.damagesource.DamageSource source, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(p, source, amount);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }
}
