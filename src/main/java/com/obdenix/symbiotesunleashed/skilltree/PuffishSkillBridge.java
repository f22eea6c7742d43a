/*
 * Connects the mod to the Pufferfish Skills mod purely through reflection, so no call is bound to
 * that API until it is found on the classpath. init builds dynamic-proxy listeners for skill
 * unlock and lock events and registers them; their callbacks check or record each change against
 * the player's SymbioteProfile and persist it. sync rebuilds the Codex category for a player from
 * the profile by resetting it, setting the point budget and unlocking skills again. It returns
 * early when a fingerprint of the profile matches the last one pushed. The static maps are shared
 * by all players and keyed by UUID, and sync and open do nothing unless init succeeded first.
 */
package com.obdenix.symbiotesunleashed.skilltree;

import com.obdenix.symbiotesunleashed.SymbiotesUnleashed;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Reflective bridge to the Pufferfish Skills API. Registers proxy listeners for skill
 * unlock and lock events and keeps the Symbiote Codex category in step with the profile.
 */
public final class PuffishSkillBridge {

    /**
     * Used both to filter incoming unlock and lock events and to look the category up through
     * getSkill's parent in getCategory.
     */
    public static final ResourceLocation CATEGORY = new ResourceLocation("symbiotesunleashed", "symbiote_codex");
    /**
     * Points source id handed to setPoints; the budget written under it is the player's earned
     * points.
     */
    private static final ResourceLocation BOND_POINTS = new ResourceLocation("symbiotesunleashed", "bond");

    /** Suppresses listener callbacks caused by the bridge's own unlock, lock and reset calls. */
    private static final Set<UUID> SYNC_GUARD = new HashSet<>();
    /**
     * Per-player string describing the state last pushed into the category; removing an entry
     * forces the next sync to rebuild instead of returning early.
     */
    private static final Map<UUID, String> LAST_FINGERPRINT = new HashMap<>();

    /**
     * Kept in static fields so the registered proxy objects stay referenced for the life of the
     * class.
     */
    private static Object unlockListener;
    private static Object lockListener;
    private static Class<?> apiClass;
    /**
     * True only when both listener registrations in init completed without throwing.
     */
    private static boolean available;

    private PuffishSkillBridge() {
    }

    public static void init() {
        try {
            // Class.forName throws when the skills mod is absent; the Throwable catch below then
            // leaves available false.
            apiClass = Class.forName("net.puffish.skillsmod.api.SkillsAPI");
            Class<?> unlockIface = Class.forName("net.puffish.skillsmod.api.Events$SkillUnlock");
            Class<?> lockIface = Class.forName("net.puffish.skillsmod.api.Events$SkillLock");

            // The handler returns null for every call on the proxy and forwards only onSkillUnlock
            // with exactly three arguments.
            unlockListener = Proxy.newProxyInstance(unlockIface.getClassLoader(), new Class<?>[]{unlockIface},
                    (proxy, method, args) -> {
                        if ("onSkillUnlock".equals(method.getName()) && args != null && args.length == 3) {
                            // The casts assume the argument order player, category id, skill id.
                            onUnlock((ServerPlayer) args[0], (ResourceLocation) args[1], (String) args[2]);
                        }
                        return null;
                    });
            lockListener = Proxy.newProxyInstance(lockIface.getClassLoader(), new Class<?>[]{lockIface},
                    (proxy, method, args) -> {
                        if ("onSkillLock".equals(method.getName()) && args != null && args.length == 3) {
                            onLock((ServerPlayer) args[0], (ResourceLocation) args[1], (String) args[2]);
                        }
                        return null;
                    });

            // Both registration methods are static, so they are invoked with a null target.
            apiClass.getMethod("registerSkillUnlockEvent", unlockIface).invoke(null, unlockListener);
            apiClass.getMethod("registerSkillLockEvent", lockIface).invoke(null, lockListener);
            available = true;
            SymbiotesUnleashed.LOGGER.info("Pufferfish Skills bridge enabled for the Symbiote Codex.");
        } catch (Throwable t) {
            available = false;
            SymbiotesUnleashed.LOGGER.error("Pufferfish Skills dependency was not available; Symbiote Codex cannot initialize.", t);
        }
    }

    private static void onUnlock(ServerPlayer player, ResourceLocation categoryId, String skillId) {
        // Events from other categories, and those caused by this class's own calls while the
        // player's UUID is in SYNC_GUARD, are ignored.
        if (!CATEGORY.equals(categoryId) || player == null || SYNC_GUARD.contains(player.m_20148_())) {
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        // validateUnlock returns null when the unlock is allowed, otherwise the message to show
        // the player.
        String refusal = SymbioteSkillTree.validateUnlock(player, profile, skillId);
        if (refusal != null) {
            // A refused unlock is reverted in the skills mod right away; lockSkill holds the guard
            // so this lock does not re-enter onLock.
            lockSkill(player, skillId);
            ModNetwork.sendGuiMessageRaw(player, refusal);
            return;
        }
        // Free and derived skills are never stored in skillUnlocks; add returns false for a skill
        // already recorded, so each manual unlock is announced once.
        if (!SymbioteSkillTree.FREE_SKILLS.contains(skillId)
                && !SymbioteSkillTree.DERIVED_SKILLS.contains(skillId)
                && profile.skillUnlocks.add(skillId)) {
            SymbioteSkillAnnouncements.enqueue(player, List.of(skillId));
        }
        SymbioteTracker.get(player.m_284548_()).persist(player);
        // Dropping the fingerprint makes the next sync rebuild the category from the updated
        // profile.
        LAST_FINGERPRINT.remove(player.m_20148_());
    }

    private static void onLock(ServerPlayer player, ResourceLocation categoryId, String skillId) {
        if (!CATEGORY.equals(categoryId) || player == null) {
            return;
        }
        if (SYNC_GUARD.contains(player.m_20148_())) {
            return;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        // For the agent variant a lock is not recorded; the full resync unlocks the skill again.
        if ("agent".equals(profile.variantId)) {
            LAST_FINGERPRINT.remove(player.m_20148_());
            sync(player, profile);
            return;
        }
        // Free and derived skills cannot be locked by the player; the resync restores them.
        if (SymbioteSkillTree.FREE_SKILLS.contains(skillId) || SymbioteSkillTree.DERIVED_SKILLS.contains(skillId)) {
            LAST_FINGERPRINT.remove(player.m_20148_());
            sync(player, profile);
            return;
        }
        // Only a manually bought skill is actually removed from the profile.
        profile.skillUnlocks.remove(skillId);
        SymbioteTracker.get(player.m_284548_()).persist(player);
        LAST_FINGERPRINT.remove(player.m_20148_());
    }

    /** Applies automatic progression and synchronizes manual unlocks with the exact budget. */
    public static void sync(ServerPlayer player, SymbioteProfile profile) {
        if (!available || player == null || profile == null) {
            return;
        }
        try {
            // An unbonded profile leaves the category untouched.
            if (!profile.stage.isBonded()) {
                return;
            }
            SymbioteSkillTree.ensureGenetics(profile);

            List<String> automatic = new ArrayList<>();
            // autoUnlockProgression appends the newly granted ids to automatic and returns how
            // many there were.
            int autoUnlocked = SymbioteSkillTree.autoUnlockProgression(player, profile, automatic);
            if (autoUnlocked > 0) {
                SymbioteSkillAnnouncements.enqueue(player, automatic);
                SymbioteTracker.get(player.m_284548_()).persist(player);
                LAST_FINGERPRINT.remove(player.m_20148_());
            }

            int level = SymbioteSkillTree.earnedPoints(profile);
            // Sorting copies makes the fingerprint independent of set iteration order, e.g.
            // unlocks {b, a} always give "a,b".
            List<String> unlocksCopy = new ArrayList<>(profile.skillUnlocks);
            unlocksCopy.sort(String::compareTo);
            List<String> effectiveCopy = new ArrayList<>(SymbioteSkillTree.effectiveUnlocks(profile));
            effectiveCopy.sort(String::compareTo);

            // The fingerprint covers id, variant, point level, the three potentials and manual
            // unlocks; any change to one of them forces a rebuild.
            String fingerprint = profile.symbioteId + "|" + profile.variantId + "|" + level + "|"
                    + profile.damagePotential + "|" + profile.speedPotential + "|" + profile.defensePotential
                    + "|" + String.join(",", unlocksCopy);
            if (fingerprint.equals(LAST_FINGERPRINT.get(player.m_20148_()))) {
                return;
            }

            Optional<?> optionalCategory = getCategory();
            if (optionalCategory.isEmpty()) {
                return;
            }
            Object category = optionalCategory.get();
            // The guard must be set before the calls below, because they fire the lock and unlock
            // events handled above.
            SYNC_GUARD.add(player.m_20148_());
            try {
                // Order matters: the category is unlocked, every skill reset, then the budget set
                // to the earned level before skills are unlocked again.
                invoke(category, "unlock", new Class<?>[]{ServerPlayer.class}, player);
                invoke(category, "resetSkills", new Class<?>[]{ServerPlayer.class}, player);
                invoke(category, "setPoints", new Class<?>[]{ServerPlayer.class, ResourceLocation.class, int.class},
                        player, BOND_POINTS, level);

                Set<String> effectiveSet = new HashSet<>(effectiveCopy);
                // SYNC_ORDER fixes the unlock sequence; an effective skill is unlocked only if
                // free, derived, manually bought, or currently passing validateUnlock.
                for (String id : SymbioteSkillTree.SYNC_ORDER) {
                    if (effectiveSet.contains(id)
                            && (SymbioteSkillTree.FREE_SKILLS.contains(id)
                            || SymbioteSkillTree.DERIVED_SKILLS.contains(id)
                            || profile.skillUnlocks.contains(id)
                            || SymbioteSkillTree.validateUnlock(player, profile, id) == null)) {
                        unlockSkill(category, player, id);
                    }
                }

                // With every implemented skill unlocked, raise the point budget to match what was spent.
                if (SymbioteSkillTree.hasEveryImplementedSkill(profile)) {
                    Object spent = invoke(category, "getSpentPoints", new Class<?>[]{ServerPlayer.class}, player);
                    // A non-numeric result falls back to level, so no raise happens; e.g. level 10
                    // with 12 spent sets the budget to 12.
                    int spentPoints = spent instanceof Number number ? number.intValue() : level;
                    if (spentPoints > level) {
                        invoke(category, "setPoints", new Class<?>[]{ServerPlayer.class, ResourceLocation.class, int.class},
                                player, BOND_POINTS, spentPoints);
                    }
                }
            } finally {
                // Runs even if a reflective call throws, so the player's events are not left
                // suppressed.
                SYNC_GUARD.remove(player.m_20148_());
            }
            // Stored only after a complete rebuild; when something throws, no fingerprint is saved
            // and the next sync retries.
            LAST_FINGERPRINT.put(player.m_20148_(), fingerprint);
            SymbioteTracker.get(player.m_284548_()).persist(player);
        } catch (Throwable t) {
            // Failures are logged and not rethrown, so callers never see reflection errors.
            SymbiotesUnleashed.LOGGER.warn("Could not synchronize Symbiote Codex for {}", player.m_36316_().getName(), t);
        }
    }

    public static void invalidate(ServerPlayer player) {
        if (player != null) {
            LAST_FINGERPRINT.remove(player.m_20148_());
        }
    }

    public static void open(ServerPlayer player) {
        if (!available || player == null) {
            return;
        }
        try {
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
            if (!profile.stage.isBonded()) {
                ModNetwork.sendGuiMessageRaw(player, "A bonded symbiote is required to open the Symbiote Codex.");
                return;
            }
            SymbioteSkillTree.ensureGenetics(profile);
            invalidate(player);
            sync(player, profile); // forces a full resync
            // The genetics summary shows each potential against fixed maxima of 3, 2 and 2.
            ModNetwork.sendGuiMessageRaw(player, "Genetics: " + SymbioteSkillTree.birthEffectDisplay(profile)
                    + " | Damage " + profile.damagePotential + "/3"
                    + " | Speed " + profile.speedPotential + "/2"
                    + " | Defense " + profile.defensePotential + "/2"
                    + " | Bond Points " + SymbioteSkillTree.earnedPoints(profile));
            Optional<?> category = getCategory();
            if (category.isPresent()) {
                invoke(category.get(), "openScreen", new Class<?>[]{ServerPlayer.class}, player);
            } else {
                // Without the Codex category the API's general openScreen is used instead.
                apiClass.getMethod("openScreen", ServerPlayer.class).invoke(null, player);
            }
        } catch (Throwable t) {
            SymbiotesUnleashed.LOGGER.warn("Could not open Symbiote Codex", t);
        }
    }

    private static Optional<?> getCategory() throws Exception {
        Object optional = apiClass.getMethod("getCategory", ResourceLocation.class).invoke(null, CATEGORY);
        // Any result that is not an Optional is treated as a missing category.
        return optional instanceof Optional<?> value ? value : Optional.empty();
    }

    private static void lockSkill(ServerPlayer player, String skillId) {
        // Any failure while relocking is swallowed, so a refused unlock stays refused only in the
        // profile.
        try {
            Optional<?> optional = getCategory();
            if (optional.isEmpty()) {
                return;
            }
            UUID playerId = player.m_20148_();
            SYNC_GUARD.add(playerId);
            try {
                Object skill = getSkill(optional.get(), skillId);
                if (skill != null) {
                    invoke(skill, "lock", new Class<?>[]{ServerPlayer.class}, player);
                }
            } finally {
                SYNC_GUARD.remove(playerId);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Skill ids the category does not know are skipped without error.
     */
    private static void unlockSkill(Object category, ServerPlayer player, String skillId) throws Exception {
        Object skill = getSkill(category, skillId);
        if (skill != null) {
            invoke(skill, "unlock", new Class<?>[]{ServerPlayer.class}, player);
        }
    }

    private static Object getSkill(Object category, String skillId) throws Exception {
        Object optional = invoke(category, "getSkill", new Class<?>[]{String.class}, skillId);
        return optional instanceof Optional<?> value ? value.orElse(null) : null;
    }

    private static Object invoke(Object target, String name, Class<?>[] signature, Object... args) throws Exception {
        // getMethod finds public methods on the runtime class; setAccessible lets the call succeed
        // when that implementing class is not itself public.
        Method method = target.getClass().getMethod(name, signature);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}
