/*
 * Forge event handlers that apply the Virelle rules to any player who passes
 * VirelleState.isVirelle. Two highest-priority sound handlers cancel sounds from Virelle players
 * and from live Virelle symbiote masses. The end-of-tick handler keeps the player silent,
 * refreshes speed, runs VirelleUtility, strips armor and banned weapons, and regenerates stamina,
 * each on its own config interval. Two lowest-priority hurt handlers change damage: incoming hits
 * are filtered by type and may start a walk seizure away from the attacker, while outgoing hits
 * are cut or zeroed by toxin focus and weapon rules. Warning and control cooldowns are kept as
 * game ticks in the player's persistent data.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.inventory.ApexInventory;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class VirelleEvents {
    /**
     * Set only when this class made the player silent. The tick handler therefore turns silence
     * off only in that case and leaves silence from any other source as it is.
     */
    private static final String FORCED_SILENT_TAG = "SU_VirelleForcedSilent";

    private VirelleEvents() {
    }

    /**
     * Highest priority lets the cancel happen before normal-priority listeners handle the sound.
     * It covers both the Virelle player and any Virelle mass that emits a sound.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void silenceVirelleEntitySounds(PlayLevelSoundEvent.AtEntity event) {
        if (event.getEntity() instanceof ServerPlayer player && VirelleState.isVirelle(player)) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof SymbioteMassEntity mass && mass.getVariant() == SymbioteVariant.VIRELLE) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void silenceVirellePositionSounds(PlayLevelSoundEvent.AtPosition event) {
        // Position sounds carry no emitting entity, so nearby emitters are found by searching a
        // cube that reaches 1.35 blocks in every direction from the sound's point.
        if (!(event.getLevel() instanceof ServerLevel level) || event.getPosition() == null) {
            return;
        }
        Vec3 pos = event.getPosition();
        AABB box = new AABB(pos, pos).m_82400_(1.35D);
        // A live Virelle mass in range silences every sound category. A Virelle player in range
        // silences only PLAYERS and BLOCKS sounds, so hostile or ambient sounds at the same spot
        // still play.
        if (!level.m_6443_(SymbioteMassEntity.class, box, mass -> mass.m_6084_() && mass.getVariant() == SymbioteVariant.VIRELLE).isEmpty()) {
            event.setCanceled(true);
            return;
        }
        if ((event.getSource() == SoundSource.PLAYERS || event.getSource() == SoundSource.BLOCKS)
                && !level.m_6443_(ServerPlayer.class, box, VirelleState::isVirelle).isEmpty()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts only on the server and only in the END phase, so each player is handled once per
        // tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // While the mode is off, it undoes only the silence this handler applied and then stops.
        if (!VirelleState.isVirelle(player)) {
            if (player.getPersistentData().m_128471_(FORCED_SILENT_TAG)) {
                player.m_20225_(false);
                player.getPersistentData().m_128473_(FORCED_SILENT_TAG);
            }
            return;
        }
        // The tag is written only when the player was not already silent, so silence from another
        // source is never undone later.
        if (!player.m_20067_()) {
            player.m_20225_(true);
            player.getPersistentData().m_128379_(FORCED_SILENT_TAG, true);
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) {
            return;
        }
        if (player.m_21023_(MobEffects.f_19615_)) {
            player.m_21195_(MobEffects.f_19615_);
        }
        long tick = level.m_46467_();
        // Each periodic step uses tick % interval, with the interval clamped to at least 1, so a
        // config value of 0 means every tick rather than a division by zero. For example, a
        // refresh of 40 fires at game ticks 0, 40 and 80.
        int refresh = Math.max(1, ApexConfig.i("virelle.passiveRefreshTicks"));
        if (tick % refresh == 0L) {
            // Ambient, with no particles and no icon. Duration is floored at 1 tick and the
            // amplifier at level 0.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, Math.max(1, ApexConfig.i("virelle.movementSpeedDurationTicks")), Math.max(0, ApexConfig.i("virelle.movementSpeedAmplifier")), true, false, false));
        }
        VirelleUtility.tick(player, level, profile);
        if (tick % Math.max(1, ApexConfig.i("virelle.equipmentCheckTicks")) == 0L) {
            enforceEquipmentRules(player, tick);
        }
        if (tick % Math.max(1, ApexConfig.i("virelle.staminaRecoveryTicks")) == 0L) {
            // Adds the recovery amount but caps it at staminaMax. For example, max 100, stamina 95
            // and an amount of 10 give 100. The profile is persisted on every recovery step, even
            // when stamina is already full.
            profile.stamina = Math.min(profile.staminaMax(), profile.stamina + Math.max(0, ApexConfig.i("virelle.staminaRecoveryAmount")));
            SymbioteTracker.get(level).persist(player);
        }
    }

    /**
     * Each stack is copied before its slot is emptied, so the copy survives the slot clear and is
     * then stored or dropped. One armor warning covers all pieces removed in a pass, and it is
     * throttled by its own timestamp key, separate from the weapon warning key.
     */
    private static void enforceEquipmentRules(ServerPlayer player, long tick) {
        boolean removedArmor = false;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack armor = player.m_6844_(slot);
            if (!armor.m_41619_()) {
                ItemStack copy = armor.m_41777_();
                player.m_8061_(slot, ItemStack.f_41583_);
                storeOrDrop(player, copy);
                removedArmor = true;
            }
        }
        if (removedArmor) {
            long last = player.getPersistentData().m_128454_("virelle_last_armor_warning");
            if (tick - last >= Math.max(1, ApexConfig.i("virelle.warningCooldownTicks"))) {
                player.getPersistentData().m_128356_("virelle_last_armor_warning", tick);
                ModNetwork.sendGuiMessage(player, "No armor. We move more efficiently without it.");
            }
        }
        // Both hands are checked. Each removal calls warnWeapon, whose cooldown keeps two removals
        // in one pass down to a single message.
        ItemStack main = player.m_21205_();
        if (isDisallowedWeapon(main)) {
            ItemStack copy = main.m_41777_();
            player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
            storeOrDrop(player, copy);
            warnWeapon(player, tick);
        }
        ItemStack off = player.m_21206_();
        if (isDisallowedWeapon(off)) {
            ItemStack copy = off.m_41777_();
            player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
            storeOrDrop(player, copy);
            warnWeapon(player, tick);
        }
    }

    /**
     * BowItem is a ProjectileWeaponItem, so bows must be let through before the projectile check.
     * Crossbows and other projectile weapons, swords, axes and tridents are banned. Null or empty
     * stacks are allowed.
     */
    private static boolean isDisallowedWeapon(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        if (stack.m_41720_() instanceof BowItem) {
            return false;
        }
        return stack.m_41720_() instanceof SwordItem
                || stack.m_41720_() instanceof AxeItem
                || stack.m_41720_() instanceof TridentItem
                || stack.m_41720_() instanceof ProjectileWeaponItem;
    }

    /**
     * Returns quietly while inside the cooldown window. Otherwise it records the current tick and
     * then sends the message.
     */
    private static void warnWeapon(ServerPlayer player, long tick) {
        long last = player.getPersistentData().m_128454_("virelle_last_weapon_warning");
        if (tick - last < Math.max(1, ApexConfig.i("virelle.warningCooldownTicks"))) {
            return;
        }
        player.getPersistentData().m_128356_("virelle_last_weapon_warning", tick);
        ModNetwork.sendGuiMessage(player, "Use the bow, your fists, or me. Nothing else.");
    }

    /**
     * Tries ApexInventory first and resyncs only when the count changed, meaning at least part of
     * the stack fit. Whatever is left over is dropped from the player.
     */
    private static void storeOrDrop(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        ItemStack remaining = ApexInventory.insert(player, stack);
        if (remaining.m_41613_() != stack.m_41613_()) {
            ApexNetwork.syncInventory(player);
        }
        if (!remaining.m_41619_()) {
            player.m_36176_(remaining, false);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !VirelleState.isVirelle(player)) {
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) {
            return;
        }
        DamageSource source = event.getSource();
        // Each hit from another living attacker has a 25% chance to apply stacking Ivy virus to
        // that attacker, passing the player and 300.
        if (source.m_7639_() instanceof LivingEntity attacker && attacker != player && attacker.m_6084_() && player.m_217043_().m_188501_() < 0.25F) {
            IvyVirusEvents.applyStacking(attacker, player, 300);
        }
        // Damage kind is judged by substrings of the source's lower-cased id, so any id containing
        // sonic, sound, shriek or wail counts as sonic. A null id becomes empty and matches
        // nothing.
        String id = source.m_19385_() == null ? "" : source.m_19385_().toLowerCase();
        boolean sonic = id.contains("sonic") || id.contains("sound") || id.contains("shriek") || id.contains("wail");
        boolean fire = source.m_269533_(DamageTypeTags.f_268745_);
        boolean wither = id.contains("wither");
        // The order sets precedence. Wither zeroes the amount and clears the effect but leaves the
        // event alive, while sonic cancels the hit outright. Both return before the attacker
        // check, so neither can start protective control.
        if (wither) {
            event.setAmount(0.0F);
            player.m_21195_(MobEffects.f_19615_);
            return;
        }
        if (sonic) {
            event.setCanceled(true);
            return;
        }
        // Fire hits keep their full damage but add stress. Hits outside the excluded tag are
        // scaled by physicalResistanceMultiplier; for example, 0.6 turns 10 damage into 6.
        if (fire) {
            profile.addStress(Math.max(0, ApexConfig.i("virelle.fireStress")));
        } else if (!source.m_269533_(DamageTypeTags.f_268490_)) {
            event.setAmount(event.getAmount() * (float) ApexConfig.d("virelle.physicalResistanceMultiplier"));
        }
        LivingEntity attacker = source.m_7639_() instanceof LivingEntity living ? living : null;
        // Only hits that still deal damage after scaling can start a retreat.
        if (attacker != null && attacker.m_6084_() && event.getAmount() > 0.0F) {
            tryProtectiveControl(player, player.m_284548_(), profile, attacker);
        }
    }

    /**
     * The cooldown is checked before the roll, and the timestamp is written only when a seizure
     * actually starts, so failed rolls and refused starts do not spend the cooldown. No retreat
     * starts while a walk seizure is already running.
     */
    private static void tryProtectiveControl(ServerPlayer player, ServerLevel level, SymbioteProfile profile, LivingEntity attacker) {
        long now = level.m_46467_();
        long last = player.getPersistentData().m_128454_("virelle_last_protective_control");
        if (now - last < Math.max(1, ApexConfig.i("virelle.protectiveControlCooldownTicks"))) {
            return;
        }
        if (WalkSeizure.isActive(player.m_20148_())) {
            return;
        }
        // chance = max(min, base - bond*bondReduction - trust*trustReduction), using the bond
        // percent / 100 and trust / 100. For example, base 0.6, bond 50%, bondReduction 0.4, trust
        // 50 and trustReduction 0.2 give 0.6 - 0.2 - 0.1 = 0.3, before the floor is applied.
        double bond = BondScale.toPercent(profile.bond) / 100.0D;
        double trust = profile.trust / 100.0D;
        double chance = Math.max(
                ApexConfig.d("virelle.protectiveMinChance"),
                ApexConfig.d("virelle.protectiveBaseChance")
                        - bond * ApexConfig.d("virelle.protectiveBondReduction")
                        - trust * ApexConfig.d("virelle.protectiveTrustReduction")
        );
        // Scales the chance when health minus one point is above the threshold fraction of max
        // health. For example, a threshold of 0.5 and a max of 20 need more than 11 health.
        if (player.m_21223_() - 1.0F > player.m_21233_() * ApexConfig.d("virelle.protectiveHealthyThreshold")) {
            chance *= ApexConfig.d("virelle.protectiveHealthyChanceMultiplier");
        }
        // Draws a uniform double in [0,1) and goes on only when it falls below chance.
        if (player.m_217043_().m_188500_() >= chance) {
            return;
        }
        // Points from the attacker toward the player. When the two positions nearly coincide
        // (squared length under 0.01), it falls back to +X so normalizing never meets a zero
        // vector.
        Vec3 away = player.m_20182_().m_82546_(attacker.m_20182_());
        if (away.m_82556_() < 0.01D) {
            away = new Vec3(1.0D, 0.0D, 0.0D);
        }
        // Moves the retreat distance, at least 0.5 blocks, along the unit direction. The result is
        // turned into a block position as the walk seizure's target.
        Vec3 destination = player.m_20182_().m_82549_(away.m_82541_().m_82490_(Math.max(0.5D, ApexConfig.d("virelle.protectiveRetreatDistance"))));
        BlockPos target = BlockPos.m_274561_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        if (WalkSeizure.start(player, level, profile, target, true)) {
            player.getPersistentData().m_128356_("virelle_last_protective_control", now);
            ModNetwork.sendGuiMessage(player, "Danger. Move now.");
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        // Handles only hits whose responsible entity is a Virelle player.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || !VirelleState.isVirelle(player)) {
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Toxin focus applies only when the direct entity is the player itself, not a projectile.
        // Damage is quartered and stacking Ivy virus goes onto the target.
        if (profile != null && profile.stage.isBonded() && profile.vaelToxinFocusEnabled
                && event.getSource().m_7640_() == player) {
            event.setAmount(event.getAmount() * 0.25F);
            IvyVirusEvents.applyStacking(event.getEntity(), player, 300);
        }
        // Self-inflicted damage is exempt from the weapon rule below.
        if (event.getEntity() == player) {
            return;
        }
        // Equipment is stripped only every equipmentCheckTicks, so a banned weapon picked up in
        // between still deals no damage here and triggers the throttled warning.
        if (isDisallowedWeapon(player.m_21205_())) {
            event.setAmount(0.0F);
            warnWeapon(player, player.m_284548_().m_46467_());
        }
    }
}
