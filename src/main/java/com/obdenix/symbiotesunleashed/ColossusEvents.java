/*
 * Runs the biomass mechanic for players bonded to the colossus variant: onConsumed gains biomass,
 * convertBiomass spends it, and toggleState releases it into a transformation. While transformed,
 * the per-player tick drains biomass at a fixed interval, keeps colossusState consistent with the
 * stored amount, and applies or removes attribute modifiers to match. damage scales incoming and
 * outgoing damage by state. All state lives on the SymbioteProfile from SymbioteTracker. The
 * command paths and the drain step persist the profile and sync it through ModNetwork.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ColossusEvents {
    /**
     * BIOMASS_MAX is both the threshold to transform and the boundary between state 1 and overflow
     * state 2. BIOMASS_HARD_CAP bounds what onConsumed can store.
     */
    public static final int BIOMASS_MAX = 100;
    public static final int BIOMASS_HARD_CAP = 300;

    /**
     * Fixed modifier ids are shared by both states, so set replaces a modifier rather than
     * stacking it, and rem can find it again.
     */
    private static final UUID HP = UUID.fromString("59cb6249-e6f6-49c4-9d1a-28100edac001");
    private static final UUID ARMOR = UUID.fromString("59cb6249-e6f6-49c4-9d1a-28100edac002");
    private static final UUID KB = UUID.fromString("59cb6249-e6f6-49c4-9d1a-28100edac003");
    private static final UUID SPEED = UUID.fromString("59cb6249-e6f6-49c4-9d1a-28100edac004");
    /**
     * Persistent-data key holding the game time of the last drain step.
     */
    private static final String LAST_DRAIN = "su_colossus_last_drain";

    private ColossusEvents() {}

    /**
     * Returns the profile only for a bonded colossus; every handler below treats null as not
     * applicable.
     */
    private static SymbioteProfile profile(ServerPlayer player) {
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded() && "colossus".equals(profile.variantId) ? profile : null;
    }

    public static void onConsumed(ServerPlayer player, LivingEntity target) {
        SymbioteProfile profile = profile(player); if (profile == null || target == null) return;
        // The gain is clamped to 8..35: a value of 20 gives 15, 4 rounds to 3 and is raised to 8,
        // and 60 gives 45 and is capped at 35.
        int gain = Math.max(8, Math.min(35, Math.round(target.m_21233_() * 0.75f))); // larger prey yields more biomass
        // Biomass may rise past BIOMASS_MAX up to BIOMASS_HARD_CAP; the excess is the overflow
        // that selects state 2.
        profile.colossusBiomass = Math.min(BIOMASS_HARD_CAP, profile.colossusBiomass + gain);
        SymbioteTracker.get(player.m_284548_()).persist(player); ModNetwork.syncToPlayer(player.m_284548_(), player);
        ModNetwork.sendGuiMessageRaw(player, "Biomass stored: " + profile.colossusBiomass + (profile.colossusBiomass > BIOMASS_MAX ? " (overflow)" : "") + " / 100.");
    }

    public static void toggleState(ServerPlayer player) {
        SymbioteProfile profile = profile(player); if (profile == null) return;
        // Turning off keeps the stored biomass and only clears the state and modifiers. Turning on
        // needs at least BIOMASS_MAX and picks state 2 when there is overflow, that is 101 or
        // more.
        if (profile.colossusState > 0) {
            profile.colossusState = 0; cleanup(player); ModNetwork.sendGuiMessageRaw(player, "Stored biomass compressed. Returning to normal.");
        } else {
            if (profile.colossusBiomass < BIOMASS_MAX) { ModNetwork.sendGuiMessageRaw(player, "Biomass reserve must reach 100 before transformation."); return; }
            profile.colossusState = profile.colossusBiomass > BIOMASS_MAX ? 2 : 1;
            ModNetwork.sendGuiMessageRaw(player, profile.colossusState == 2 ? "Overflow released. Overloaded Colossus State." : "Biomass released. Colossus State.");
        }
        SymbioteTracker.get(player.m_284548_()).persist(player); ModNetwork.syncToPlayer(player.m_284548_(), player);
    }

    public static void convertBiomass(ServerPlayer player) {
        SymbioteProfile profile = profile(player); if (profile == null) return;
        if (profile.colossusBiomass < 10) { ModNetwork.sendGuiMessageRaw(player, "Not enough stored biomass."); return; }
        // At most 25 is spent per call. With 40 stored, 25 is spent leaving 15, food rises by
        // max(2, 25/5) = 5 capped at 20, and addHunger gets 25. With 12 stored, all 12 are spent,
        // food rises by 2, addHunger gets 12, and the empty reserve ends the transformation.
        int spend = Math.min(25, profile.colossusBiomass); profile.colossusBiomass -= spend;
        FoodData food = player.m_36324_(); food.m_38705_(Math.min(20, food.m_38702_() + Math.max(2, spend / 5)));
        profile.addHunger(Math.max(8, spend));
        if (profile.colossusBiomass <= 0) { profile.colossusBiomass = 0; profile.colossusState = 0; cleanup(player); }
        SymbioteTracker.get(player.m_284548_()).persist(player); ModNetwork.syncToPlayer(player.m_284548_(), player);
        ModNetwork.sendGuiMessageRaw(player, "Biomass converted into nourishment.");
    }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Players without a colossus profile have any leftover modifiers removed each tick, so
        // losing the bond or variant also undoes the transformation.
        SymbioteProfile profile = profile(player); if (profile == null) { cleanup(player); return; }
        long now = player.m_284548_().m_46467_();
        // While positive, hunger drops by one every 80 game ticks, in any state.
        if (now % 80L == 0L && profile.hunger > 0) profile.addHunger(-1);
        if (profile.colossusState <= 0) { cleanup(player); return; }
        // State is recomputed from biomass so it follows changes made elsewhere, such as gains
        // from onConsumed while in state 1 or losses in damage.
        int desired = profile.colossusBiomass > BIOMASS_MAX ? 2 : 1;
        if (profile.colossusState != desired) profile.colossusState = desired;
        // Draining takes one biomass every 20 game ticks in state 1 and every 10 in state 2. In
        // state 2 with 101 stored, the next drain leaves 100 and drops the player to state 1.
        long last = player.getPersistentData().m_128454_(LAST_DRAIN); int gap = profile.colossusState == 2 ? 10 : 20;
        if (now - last >= gap) {
            player.getPersistentData().m_128356_(LAST_DRAIN, now); profile.colossusBiomass = Math.max(0, profile.colossusBiomass - 1);
            if (profile.colossusBiomass == 0) { profile.colossusState = 0; cleanup(player); ModNetwork.sendGuiMessageRaw(player, "Biomass depleted. Returning to normal."); }
            else if (profile.colossusState == 2 && profile.colossusBiomass <= BIOMASS_MAX) { profile.colossusState = 1; ModNetwork.sendGuiMessageRaw(player, "Overflow depleted. Colossus State stabilized."); }
            SymbioteTracker.get(player.m_284548_()).persist(player); ModNetwork.syncToPlayer(player.m_284548_(), player);
        }
        // Called every tick; set skips modifiers whose value is already current, so attributes
        // only change on a state switch.
        applyState(player, profile.colossusState);
    }

    /**
     * HIGH priority runs this before normal-priority listeners, which then see the scaled amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH) public static void damage(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && profile(player) != null) { SymbioteProfile profile = profile(player);
            // For the four listed damage types, the amount is multiplied by 1.75 and, while
            // transformed, three biomass are lost. The state reduction then applies, so 10 such
            // damage in state 2 becomes 10 × 1.75 × 0.52 = 9.1.
            if (event.getSource().m_276093_(DamageTypes.f_268631_) || event.getSource().m_276093_(DamageTypes.f_268468_) || event.getSource().m_276093_(DamageTypes.f_268546_) || event.getSource().m_276093_(DamageTypes.f_268434_)) {
                event.setAmount(event.getAmount() * 1.75f); if (profile.colossusState > 0 && profile.colossusBiomass > 0) profile.colossusBiomass = Math.max(0, profile.colossusBiomass - 3);
            }
            if (profile.colossusState == 1) event.setAmount(event.getAmount() * 0.72f); else if (profile.colossusState == 2) event.setAmount(event.getAmount() * 0.52f);
        }
        // This also runs when the victim above is a player, so both sides scale: a state 1
        // attacker hitting a state 1 victim for 10 deals 10 × 0.72 × 2.0 = 14.4.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker) { SymbioteProfile profile = profile(attacker); if (profile == null) return;
            if (profile.colossusState == 1) event.setAmount(event.getAmount() * 2.0f); else if (profile.colossusState == 2) event.setAmount(event.getAmount() * 3.0f);
        }
    }

    /**
     * Only states 1 and 2 add modifiers; any other value changes nothing except through the health
     * clamp.
     */
    private static void applyState(ServerPlayer player, int state) {
        if (state == 1) {
            set(player.m_21051_(Attributes.f_22276_), HP, "Colossus mass", 20.0D, AttributeModifier.Operation.ADDITION);
            set(player.m_21051_(Attributes.f_22284_), ARMOR, "Colossus density", 8.0D, AttributeModifier.Operation.ADDITION);
            set(player.m_21051_(Attributes.f_22278_), KB, "Colossus stability", 0.65D, AttributeModifier.Operation.ADDITION);
            set(player.m_21051_(Attributes.f_22279_), SPEED, "Colossus weight", -0.28D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        } else if (state == 2) {
            set(player.m_21051_(Attributes.f_22276_), HP, "Overloaded Colossus mass", 40.0D, AttributeModifier.Operation.ADDITION);
            set(player.m_21051_(Attributes.f_22284_), ARMOR, "Overloaded Colossus density", 14.0D, AttributeModifier.Operation.ADDITION);
            set(player.m_21051_(Attributes.f_22278_), KB, "Overloaded Colossus stability", 0.90D, AttributeModifier.Operation.ADDITION);
            set(player.m_21051_(Attributes.f_22279_), SPEED, "Overloaded Colossus weight", -0.48D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        }
        // Current health is clamped down to the m_21233_ value after the modifiers change.
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    private static void cleanup(ServerPlayer player) {
        rem(player.m_21051_(Attributes.f_22276_), HP); rem(player.m_21051_(Attributes.f_22284_), ARMOR); rem(player.m_21051_(Attributes.f_22278_), KB); rem(player.m_21051_(Attributes.f_22279_), SPEED);
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }
    /**
     * Returns early when a modifier with this id already has the same amount. Otherwise the old
     * one is removed first, so the new modifier does not collide with the existing id.
     */
    private static void set(AttributeInstance attribute, UUID id, String name, double value, AttributeModifier.Operation op) {
        if (attribute == null) return; AttributeModifier old = attribute.m_22111_(id); if (old != null && old.m_22218_() == value) return; if (old != null) attribute.m_22130_(old); attribute.m_22118_(new AttributeModifier(id, name, value, op));
    }
    /**
     * Removes the modifier by id and does nothing when none is present, so it can be called every
     * tick.
     */
    private static void rem(AttributeInstance attribute, UUID id) { if (attribute != null) { AttributeModifier old = attribute.m_22111_(id); if (old != null) attribute.m_22130_(old); } }
}
