/*
 * Lets a bonded host with the predator phenotype pick one of three weapon modes, deploy the chosen
 * weapon while Living Armor is on, and have it raise melee damage. select clamps and stores the
 * mode, retracts the weapon and mirrors the mode into selectedBiologicalWeapon. toggle flips the
 * deployed state only when livingArmorActive is set. Both persist the profile and sync it to the
 * player and to nearby clients. onPredatorWeaponHit runs on each LivingHurtEvent caused by a
 * ServerPlayer and lifts the damage to a floor that depends on the mode.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Predator weapon system with three mutually exclusive biological weapon modes. */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed")
public final class PredatorWeaponSystem {
    /**
     * Mode ids. Every method clamps its input into CLAW..BLADE, so an out-of-range value falls to
     * the nearest end.
     */
    public static final int CLAW = 0, SPEAR = 1, BLADE = 2;

    private PredatorWeaponSystem() {}

    /**
     * Decides by the variant's mob phenotype rather than by strain, so a variantId that byId does
     * not resolve counts as not predator.
     */
    public static boolean isPredator(SymbioteProfile profile) {
        if (profile == null) return false;
        SymbioteVariant variant = SymbioteVariant.byId(profile.variantId);
        return variant != null && variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR;
    }

    public static void select(ServerPlayer player, int mode) {
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded() || !isPredator(profile)) return;
        // Changing mode also retracts the weapon, so the new choice takes effect only after the
        // next toggle.
        profile.predatorWeaponMode = Mth.m_14045_(mode, CLAW, BLADE);
        profile.predatorWeaponActive = false;
        mapLegacyWeapon(profile);
        SymbioteTracker.get(player.m_284548_()).persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        ApexNetwork.syncAround(player);
        ModNetwork.sendGuiMessageRaw(player, "Predator weapon selected: " + name(profile.predatorWeaponMode) + ". Press C with Living Armor on to deploy it.");
    }

    public static void toggle(ServerPlayer player) {
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded() || !isPredator(profile)) return;
        // Without Living Armor the weapon is forced off, and the state is still persisted and
        // synced below, so clients see it retracted.
        if (!profile.livingArmorActive) {
            profile.predatorWeaponActive = false;
            ModNetwork.sendGuiMessageRaw(player, "Predator weapons require Living Armor.");
        } else {
            profile.predatorWeaponActive = !profile.predatorWeaponActive;
            mapLegacyWeapon(profile);
            ModNetwork.sendGuiMessageRaw(player, profile.predatorWeaponActive
                ? name(profile.predatorWeaponMode) + " deployed."
                : name(profile.predatorWeaponMode) + " retracted.");
        }
        SymbioteTracker.get(player.m_284548_()).persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        ApexNetwork.syncAround(player);
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onPredatorWeaponHit(LivingHurtEvent event) {
        // Ignores damage with no player source and damage a player deals to themselves.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || event.getEntity() == player) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded() || !profile.livingArmorActive
            || !isPredator(profile) || !profile.predatorWeaponActive) return;
        float damage = event.getAmount();
        // Damage is only raised, never lowered: each case takes the larger of the incoming amount
        // and a floor, Claw 10 and Blade 8.
        switch (Mth.m_14045_(profile.predatorWeaponMode, CLAW, BLADE)) {
            case SPEAR -> {
                // The Spear floor grows with the speed of the player's motion: a speed of 0.3
                // gives 8 + 8.4 = 16.4, and from 0.5 upward the clamp caps it at 22.
                double speed = player.m_20184_().m_165924_();
                damage = Math.max(damage, (float) Mth.m_14008_(8.0 + speed * 28.0, 8.0, 22.0));
            }
            case BLADE -> damage = Math.max(damage, 8.0f);
            default -> damage = Math.max(damage, 10.0f);
        }
        event.setAmount(damage);
    }

    public static String name(int mode) {
        return switch (Mth.m_14045_(mode, CLAW, BLADE)) {
            case SPEAR -> "Spear";
            case BLADE -> "Blade";
            default -> "Claw";
        };
    }

    /**
     * Keeps the older selectedBiologicalWeapon index in step with the mode: Spear maps to 4, Blade
     * to 0 and Claw to 2.
     */
    private static void mapLegacyWeapon(SymbioteProfile profile) {
        profile.selectedBiologicalWeapon = switch (Mth.m_14045_(profile.predatorWeaponMode, CLAW, BLADE)) {
            case SPEAR -> 4;
            case BLADE -> 0;
            default -> 2;
        };
    }
}
