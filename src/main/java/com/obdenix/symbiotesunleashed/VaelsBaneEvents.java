/*
 * Makes the Vael's Bane enchantment punish symbiote carriers with fire. onWeaponHit, on a direct
 * hit from a holder of an enchanted main-hand item, sets the target burning and stamps an expiry
 * game time and the attacker's UUID into the target's persistent NBT. onFireDamage then scales
 * damage tagged DamageTypeTags.f_268745_ by whether that stamp is live and whether the symbiote is
 * a nature subclass. onLivingTick erases the stamp from players, and resolveSymbioteTarget decides
 * for both hurt handlers whether the victim carries a symbiote.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed")
public final class VaelsBaneEvents {
    private static final String BANE_FIRE_UNTIL = "su_vaels_bane_fire_until";
    private static final String BANE_FIRE_SOURCE = "su_vaels_bane_fire_source";

    private VaelsBaneEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onWeaponHit(LivingHurtEvent event) {
        // Skips hurts that are already cancelled and anything on the client side.
        if (event.isCanceled() || event.getEntity().m_9236_().f_46443_) return;
        Entity sourceEntity = event.getSource().m_7639_();
        // The responsible entity must also be the direct one, so projectile or other indirect hits
        // do not count.
        if (!(sourceEntity instanceof LivingEntity attacker)
                || event.getSource().m_7640_() != attacker) return;
        ItemStack weapon = attacker.m_21205_();
        int level = EnchantmentHelper.m_44843_(VaelsBaneContent.VAELS_BANE.get(), weapon);
        if (level <= 0) return;

        LivingEntity target = event.getEntity();
        SymbioteTarget info = resolveSymbioteTarget(target);
        if (!info.hasSymbiote) return;

        // Four seconds per level: level 2 sets 8 seconds of burning.
        int burnSeconds = level * 4;
        target.m_20254_(burnSeconds);
        // Expiry in game ticks with 2 ticks of slack; e.g. level 2 at game time 1000 gives 1000 +
        // 160 + 2 = 1162.
        long until = target.m_9236_().m_46467_() + burnSeconds * 20L + 2L;
        target.getPersistentData().m_128356_(BANE_FIRE_UNTIL, until);
        target.getPersistentData().m_128362_(BANE_FIRE_SOURCE, attacker.m_20148_());

        // profile is only set for bonded players, so this branch applies only to players hosting a
        // nature-subclass symbiote: it strips MobEffects.f_19607_ and starts the Vaelthorn
        // disruption.
        if (info.nature && target instanceof ServerPlayer player && info.profile != null) {
            player.m_21195_(MobEffects.f_19607_);
            VaelthornAdaptiveCore.startVaelsBaneDisruption(player, info.profile);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFireDamage(LivingHurtEvent event) {
        // LOWEST priority runs after onWeaponHit (LOW) and after other handlers have changed the
        // amount; only tagged damage, on the server, to symbiote carriers is scaled.
        if (event.isCanceled() || !event.getSource().m_269533_(DamageTypeTags.f_268745_)
                || event.getEntity().m_9236_().f_46443_) return;
        LivingEntity target = event.getEntity();
        SymbioteTarget info = resolveSymbioteTarget(target);
        if (!info.hasSymbiote) return;
        // A missing key reads as 0, so targets that were never struck stay outside the bane
        // window.
        boolean baneFire = target.getPersistentData().m_128454_(BANE_FIRE_UNTIL)
                >= target.m_9236_().m_46467_();
        // Under bane fire, nature carriers take x2.00 and others x1.50; without it, nature
        // carriers still take x1.95 and others are untouched. E.g. 4 damage to a nature host under
        // bane becomes 8.
        float multiplier = baneFire ? (info.nature ? 2.00F : 1.50F) : (info.nature ? 1.95F : 1.00F);
        if (multiplier != 1.0F) event.setAmount(event.getAmount() * multiplier);
    }

    @SubscribeEvent
    public static void onLivingTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_) return;
        long until = event.player.getPersistentData().m_128454_(BANE_FIRE_UNTIL);
        // Clears the stamp once game time passes the expiry or the player is in water; only
        // players are cleared here, while other entities simply fail the >= test in onFireDamage
        // once time moves past the expiry.
        if (until > 0L && (event.player.m_9236_().m_46467_() > until
                || event.player.m_20072_())) {
            event.player.getPersistentData().m_128473_(BANE_FIRE_UNTIL);
            event.player.getPersistentData().m_128473_(BANE_FIRE_SOURCE);
        }
    }

    /**
     * Returns the first case that matches: a bonded player (variant taken from the profile's id,
     * else from the player), the mass entity itself, or an entity hosted by a living mass within
     * 1.5 blocks of its bounding box; an unbonded player falls through to the hosting check.
     */
    private static SymbioteTarget resolveSymbioteTarget(LivingEntity target) {
        if (target instanceof ServerPlayer player) {
            SymbioteProfile profile =
                    SymbioteTracker
                            .get(player.m_284548_()).peek(player.m_20148_());
            if (profile != null && profile.stage.isBonded()) {
                // A null or unknown variantId falls back to the player's current variant.
                var variant = profile.variantId == null ? null : SymbioteVariant.byId(profile.variantId);
                if (variant == null) variant = SymbioteVariant.forPlayer(player);
                return new SymbioteTarget(true, variant != null && variant.isNatureSubclass(), profile);
            }
        }
        if (target instanceof SymbioteMassEntity mass) {
            return new SymbioteTarget(true, mass.getVariant().isNatureSubclass(), null);
        }
        if (target.m_9236_() instanceof ServerLevel level) {
            // Only the first matching mass is used, because the loop returns on it.
            for (SymbioteMassEntity mass : level.m_6443_(SymbioteMassEntity.class,
                    target.m_20191_().m_82400_(1.5D),
                    m -> m.m_6084_() && m.isHosting() && m.getHostedEntity() == target)) {
                return new SymbioteTarget(true, mass.getVariant().isNatureSubclass(), null);
            }
        }
        return SymbioteTarget.NONE;
    }

    /**
     * profile is non-null only for bonded players.
     */
    private record SymbioteTarget(boolean hasSymbiote, boolean nature,
                                  SymbioteProfile profile) {
        private static final SymbioteTarget NONE = new SymbioteTarget(false, false, null);
    }
}
