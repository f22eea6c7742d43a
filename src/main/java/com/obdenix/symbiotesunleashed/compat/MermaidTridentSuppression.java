/*
 * Locks a bonded symbiote player's Living Armor for a time after a Mermaid Sunleashed trident
 * hurts them, but only while that mod is loaded and the config allows it. The hurt handler
 * classifies the hit and computes a deadline in wall-clock milliseconds through SuppressionExpiry.
 * It stores that deadline in the player's persistent data under EXPIRY and forces the armor off.
 * The tick and login handlers call enforce, which keeps switching the armor off while isLocked
 * holds, and the clone handler carries an unexpired deadline over to the new player entity. That
 * stored deadline is the only shared state, and an expired one is removed the next time isLocked
 * reads it.
 */
package com.obdenix.symbiotesunleashed.compat;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.registries.ForgeRegistries;

public final class MermaidTridentSuppression {
    /**
     * Key in the player's persistent data; its value is an absolute System.currentTimeMillis
     * deadline, so the lock keeps running out while the player is offline.
     */
    private static final String EXPIRY = "su_mermaid_trident_suppression_until_ms";

    private MermaidTridentSuppression() {}

    private static final String PROJECTILE_CLASS =
            "com.obdenix.mermaidsunleashed.trident.MermaidTridentProjectile";
    private static final String ITEM_CLASS =
            "com.obdenix.mermaidsunleashed.trident.MermaidTridentItem";
    private static final String MERMAID_MOD = "mermaidsunleashed";

    /**
     * Both conditions are checked on every call, so unloading the mod or turning the option off
     * lifts an existing lock at once without erasing the stored deadline.
     */
    private static boolean enabled() {
        return ModList.get().isLoaded(MERMAID_MOD)
                && ApexConfig.MERMAID_TRIDENT_SUPPRESSION_ENABLED.get();
    }

    public static boolean isLocked(ServerPlayer player) {
        if (player == null) return false;

        long expiresAt = player.getPersistentData().m_128454_(EXPIRY);
        // Zero means no deadline is stored, which is the path for a player who was never hit.
        if (expiresAt == 0L) return false;

        // An expired deadline is removed here, which also stops playerTick from calling enforce
        // for this player on later ticks.
        if (!SuppressionExpiry.active(expiresAt, System.currentTimeMillis())) {
            player.getPersistentData().m_128473_(EXPIRY);
            return false;
        }

        // The config gate comes last so an expired key is still cleaned up while the feature is
        // disabled.
        return enabled();
    }

    public static int remainingSeconds(ServerPlayer player) {
        // Returns 0 whenever isLocked is false, including when the feature is disabled but a
        // deadline is still stored.
        if (!isLocked(player)) return 0;
        return SuppressionExpiry.remainingSeconds(
                player.getPersistentData().m_128454_(EXPIRY),
                System.currentTimeMillis()
        );
    }

    /**
     * Classifies only Mermaid Sunleashed trident projectiles/melee trident hits.
     *
     * A projectile hit is matched by the direct entity's class or registry id.
     * A melee hit counts only when the attacker is also the direct entity and
     * holds the Mermaid trident item in the main hand.
     */
    private static boolean isMermaidTridentImpact(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        Entity direct = source.m_7640_();

        // Any projectile settles the result inside this branch; a non-matching projectile never
        // falls through to the melee test.
        if (direct instanceof Projectile projectile) {
            String className = projectile.getClass().getName();
            if (PROJECTILE_CLASS.equals(className)) return true;
            // Fallback for other classes in the trident package whose names mention either the
            // regular or the golden variant.
            if (className.startsWith("com.obdenix.mermaidsunleashed.trident.")
                    && (className.contains("MermaidTrident") || className.contains("GoldenTrident"))) {
                return true;
            }

            // Last resort: the entity type's registry id must be in the mermaid mod's namespace
            // and have one of these four paths.
            ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_());
            if (typeId != null && MERMAID_MOD.equals(typeId.m_135827_())) {
                String path = typeId.m_135815_();
                return path.equals("mermaid_trident")
                        || path.equals("mermaid_trident_projectile")
                        || path.equals("golden_mermaid_trident")
                        || path.equals("golden_mermaid_trident_projectile");
            }
            return false;
        }

        // Melee needs the direct and the causing entity to be the same living attacker, so a
        // trident thrown by someone else never matches here, and the damage must be of the checked
        // type.
        if (direct instanceof LivingEntity attacker
                && direct == source.m_7639_()
                && source.m_276093_(DamageTypes.f_268464_)) {
            ItemStack weapon = attacker.m_21205_();
            // The held item is matched by exact class name only, with none of the fallbacks used
            // for projectiles.
            return !weapon.m_41619_()
                    && ITEM_CLASS.equals(weapon.m_41720_().getClass().getName());
        }

        return false;
    }

    /**
     * Lowest priority means the amount seen is what higher-priority listeners left; a hit reduced
     * to zero or below starts no lock.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMermaidTridentDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getAmount() <= 0.0F || !enabled()) return;
        if (!isMermaidTridentImpact(event)) return;

        // getOrLoad is used here rather than peek as in enforce; a player with no profile or no
        // bonded stage is never locked.
        SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
        SymbioteProfile profile = tracker.getOrLoad(player);
        if (profile == null || !profile.stage.isBonded()) return;

        long now = System.currentTimeMillis();
        // The current deadline and the refresh option go to SuppressionExpiry, which decides
        // whether a hit during a lock moves the deadline.
        long current = player.getPersistentData().m_128454_(EXPIRY);
        long expiresAt = SuppressionExpiry.afterHit(
                current,
                now,
                ApexConfig.MERMAID_TRIDENT_SUPPRESSION_DURATION_SECONDS.get(),
                ApexConfig.MERMAID_TRIDENT_SUPPRESSION_REFRESH_ON_HIT.get()
        );

        // The deadline is written even when the armor is already off, so enforce keeps it off on
        // later ticks.
        player.getPersistentData().m_128356_(EXPIRY, expiresAt);
        if (profile.livingArmorActive) {
            LivingArmor.forceOff(player, player.m_284548_(), profile);
        }

        // Seconds come from the new deadline and the same now value, so the message matches what
        // was stored.
        int seconds = SuppressionExpiry.remainingSeconds(expiresAt, now);
        player.m_5661_(Component.m_237113_(
                "Mermaid Trident: Living Armor suppressed for " + seconds + " seconds."
        ), true);
    }

    public static void enforce(ServerPlayer player) {
        if (player == null) return;
        if (!isLocked(player)) return;

        // Uses peek instead of getOrLoad; when it returns null, nothing is forced off on this
        // call.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_())
                .peek(player.m_20148_());
        if (profile != null && profile.stage.isBonded() && profile.livingArmorActive) {
            LivingArmor.forceOff(player, player.m_284548_(), profile);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick in the end phase, and only for players carrying the key, so unlocked
        // players cost one lookup.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (!player.getPersistentData().m_128441_(EXPIRY)) return;
        enforce(player);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            enforce(player);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // An unexpired deadline from the old entity is copied to the replacement; otherwise any
        // key on the new entity is removed, so a stale lock cannot carry across.
        long old = event.getOriginal().getPersistentData().m_128454_(EXPIRY);
        if (SuppressionExpiry.active(old, System.currentTimeMillis())) {
            player.getPersistentData().m_128356_(EXPIRY, old);
        } else {
            player.getPersistentData().m_128473_(EXPIRY);
        }
    }
}
