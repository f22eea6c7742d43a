/*
 * Bridges the optional TACZ gun mod and, when present, Daffa's Arsenal into the symbiote system,
 * touching TACZ types only by reflection. init registers two TACZ event listeners. Each gun shot
 * by a bonded host adds stress, costs trust, lashes a tendril, and after enough shots inside a
 * rolling window ejects the symbiote for good. Gun damage against symbiote bodies is reduced by
 * config, except SSG69S hits, which are raised instead. Two LivingHurtEvent subscriber classes
 * then share SSG69S_RAW_DAMAGE to pin that hit's amount: the HIGHEST-priority one stores it and
 * the LOWEST-priority one writes it back.
 */
package com.obdenix.symbiotesunleashed.compat;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.SymbiotesUnleashed;
import com.obdenix.symbiotesunleashed.item.SymbioteGrantUtil;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;

/** Optional runtime integration with TACZ. TACZ types are only accessed through reflection. */
public final class TaczCompatibility {
    private static final String TACZ_MOD_ID = "tacz";
    private static final String DAFFAS_ARSENAL_MOD_ID = "daffas_arsenal";
    private static final String DAFFAS_SSG69S_ID = "daffas_arsenal:ssg69s";
    /**
     * SSG69S base damage is multiplied by this on every target, before the symbiote check.
     */
    private static final float SSG69S_DAMAGE_MULTIPLIER = 1.20f;
    private static final String GUN_FIRE_EVENT = "com.tacz.guns.api.event.common.GunFireEvent";
    private static final String GUN_HURT_PRE_EVENT = "com.tacz.guns.api.event.common.EntityHurtByGunEvent$Pre";
    /**
     * Persistent-data keys on the player: the running shot count and the game time after which
     * that count expires.
     */
    private static final String SHOT_COUNT = "symbiotesunleashed_tacz_shot_count";
    private static final String SHOT_WINDOW_UNTIL = "symbiotesunleashed_tacz_shot_window_until";
    private static final String SSG69S_FULL_DAMAGE_MARKER =
            "symbiotesunleashed_daffas_ssg69s_full_damage";
    // Raw SSG69S damage captured at the start of LivingHurtEvent, restored at the end.
    private static final Map<LivingHurtEvent, Float> SSG69S_RAW_DAMAGE =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Set before registration is tried, so a failed registration is logged once and not retried on
     * later calls.
     */
    private static boolean initialized;

    private TaczCompatibility() { }

    public static void init() {
        // Does nothing on repeat calls or when TACZ is absent, so no TACZ class is ever loaded
        // without the mod.
        if (initialized || !ModList.get().isLoaded(TACZ_MOD_ID)) return;
        initialized = true;
        try {
            register(GUN_FIRE_EVENT, EventPriority.NORMAL, TaczCompatibility::onGunFire);
            register(GUN_HURT_PRE_EVENT, EventPriority.HIGHEST, TaczCompatibility::onGunDamagePre);
            SymbiotesUnleashed.LOGGER.info("Enabled optional TACZ compatibility.");
        } catch (Throwable throwable) {
            SymbiotesUnleashed.LOGGER.error("TACZ was detected, but optional compatibility could not be registered.", throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static void register(String className, EventPriority priority, Consumer<Event> listener) throws ReflectiveOperationException {
        // Resolves the TACZ event class by name and refuses it unless it is a Forge Event, since
        // the bus only accepts those.
        Class<?> raw = Class.forName(className);
        if (!Event.class.isAssignableFrom(raw)) throw new IllegalStateException(className + " is not a Forge Event");
        Class<? extends Event> eventClass = (Class<? extends Event>) raw;
        Method addListener = null;
        // Finds the bus's addListener overload whose third parameter is a Class, i.e. (priority,
        // receiveCancelled, eventClass, consumer), because the event type is known only at
        // runtime.
        for (Method method : MinecraftForge.EVENT_BUS.getClass().getMethods()) {
            if (method.getName().equals("addListener") && method.getParameterCount() == 4 && method.getParameterTypes()[2] == Class.class) {
                addListener = method;
                break;
            }
        }
        if (addListener == null) throw new NoSuchMethodException("IEventBus.addListener(priority,receiveCancelled,eventClass,consumer)");
        // Passing false for receiveCancelled means events cancelled by earlier listeners are not
        // delivered to this one.
        addListener.invoke(MinecraftForge.EVENT_BUS, priority, false, eventClass, listener);
    }

    private static void onGunFire(Event event) {
        Object shooter = invoke(event, "getShooter");
        // Only server players count; any other shooter, or a missing getShooter, ends the handler.
        if (!(shooter instanceof ServerPlayer player) || player.m_9236_().f_46443_) return;
        ServerLevel level = player.m_284548_();
        SymbioteTracker tracker = SymbioteTracker.get(level);
        SymbioteProfile profile = tracker.getOrLoad(player);
        if (profile == null || !profile.stage.isBonded()) return;

        long now = level.m_46467_();
        long until = player.getPersistentData().m_128454_(SHOT_WINDOW_UNTIL);
        // The count survives only while shots stay inside the window; with a 40-tick window, shots
        // at ticks 100 and 130 give count 2, but a shot at tick 150 restarts at 1.
        int count = now <= until ? player.getPersistentData().m_128451_(SHOT_COUNT) : 0;
        count++;
        player.getPersistentData().m_128405_(SHOT_COUNT, count);
        // Each shot pushes the window forward; the floor of 1 keeps a zero or negative config from
        // expiring it instantly.
        player.getPersistentData().m_128356_(SHOT_WINDOW_UNTIL, now + Math.max(1, ApexConfig.i("tacz.shotWindowTicks")));

        float retaliation = (float) Math.max(0.0d, ApexConfig.d("tacz.hostRetaliationDamage"));
        if (retaliation > 0.0f) {
            player.m_6469_(level.m_269111_().m_269264_(), retaliation);
        }
        profile.addStress(ApexConfig.i("tacz.stressPerShot"));
        // Trust is clamped to 0..100 after the config loss is subtracted.
        profile.trust = Mth.m_14045_(profile.trust - ApexConfig.i("tacz.trustLossPerShot"), 0, 100);

        Vec3 look = player.m_20154_();
        // A horizontal vector at right angles to the look direction.
        Vec3 sideways = new Vec3(-look.f_82481_, 0.0d, look.f_82479_);
        // Falls back to the x axis when the look vector has almost no horizontal part, which would
        // otherwise leave nothing to normalize.
        if (sideways.m_82556_() < 1.0E-5d) sideways = new Vec3(1.0d, 0.0d, 0.0d);
        Vec3 lashPoint = player.m_20182_().m_82520_(0.0d, player.m_20206_() * 0.72d, 0.0d)
                .m_82549_(sideways.m_82541_().m_82490_((count & 1) == 0 ? 0.8d : -0.8d));
        TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile, lashPoint, 1, 12);

        // Reaching this many shots inside one window triggers ejection; the floor of 1 means a
        // config of 0 still needs one shot.
        int leaveAfter = Math.max(1, ApexConfig.i("tacz.shotsBeforeAbandoningHost"));
        if (count >= leaveAfter) {
            ejectAndRefuse(player, profile);
            // Persisting and syncing are skipped when ejectAndRefuse has cleared the counters,
            // because it has then already replaced the profile and synced it.
            if (!player.getPersistentData().m_128441_(SHOT_COUNT)) return;
        }

        tracker.persist(player);
        ModNetwork.syncToPlayer(level, player);
        // The warning is sent only on the first shot of a window.
        if (count == 1) ModNetwork.sendGuiMessage(player, "Stop making that sound.");
    }

    private static void ejectAndRefuse(ServerPlayer player, SymbioteProfile profile) {
        ServerLevel level = player.m_284548_();
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        // Returning here leaves the bond and counters untouched, so the caller goes on to persist
        // and sync normally.
        if (mass == null) return;
        mass.markPreviouslyBonded(player, profile);
        mass.setVariant(variant);
        mass.setSymbioteIdentity(profile.symbioteId);
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) {
            mass.setConsumedSymbiotesForContainment(profile.predatorConsumedSymbiotes);
        }
        mass.initializeGunRejectedHost(player.m_20148_());

        // The mass is placed 1.15 behind the player, facing the opposite way.
        Vec3 back = player.m_20154_().m_82490_(-1.15d);
        mass.m_7678_(player.m_20185_() + back.f_82479_, player.m_20186_() + 0.15d, player.m_20189_() + back.f_82481_,
                player.m_146908_() + 180.0f, 0.0f);
        mass.m_21153_(mass.m_21233_());
        // The bond is torn down only after the mass has actually spawned, so a failed spawn never
        // leaves the player without a symbiote anywhere.
        if (!level.m_7967_(mass)) {
            ModNetwork.sendGuiMessage(player, "I cannot separate safely here.");
            return;
        }

        TendrilMantle.clearHelperPrimaries(player, level);
        TendrilMantle.clearPassiveDefensePrimaries(player, level);
        TendrilMantle.dismiss(player, level);
        SymbioteGrantUtil.clearAll(player);
        // The fresh profile replaces the bonded one, and removing the counters afterwards signals
        // onGunFire that ejection succeeded.
        SymbioteTracker.get(level).replace(player, new SymbioteProfile());
        player.getPersistentData().m_128473_(SHOT_COUNT);
        player.getPersistentData().m_128473_(SHOT_WINDOW_UNTIL);
        ApexNetwork.syncAround(player);
        ApexNetwork.syncInventory(player);
        ModNetwork.sendGuiMessage(player, "Enough. I will not bond with you again.");
    }

    private static void onGunDamagePre(Event event) {
        Object hurt = invoke(event, "getHurtEntity");
        if (!(hurt instanceof Entity target) || target.m_9236_().f_46443_) return;

        // Known before the symbiote check because the SSG69S boost applies to every target.
        boolean ssg69s = isDaffasSsg69sEvent(event);
        if (ssg69s) {
            scaleGunBaseAmount(event, SSG69S_DAMAGE_MULTIPLIER,
                    "Unable to raise Daffa's Arsenal SSG69S damage to 30.");
        }

        if (!isSymbioteBody(target)) return;
        if (ssg69s) {
            // Mark the bullet so the later LivingHurtEvent handlers recognise the SSG69S hit.
            Object bullet = invoke(event, "getBullet");
            if (bullet instanceof Entity bulletEntity) {
                bulletEntity.getPersistentData().m_128379_(SSG69S_FULL_DAMAGE_MARKER, true);
            }
            // SSG69S hits on symbiote bodies skip the config reduction below, keeping the boosted
            // amount.
            return;
        }

        // Clamped to 0..1 so config can only lower gun damage here; 0.25 turns a base of 20 into
        // 5.
        float multiplier = (float) Mth.m_14008_(
                ApexConfig.d("tacz.gunDamageMultiplier"), 0.0d, 1.0d);
        scaleGunBaseAmount(event, multiplier,
                "Unable to scale TACZ gun damage for a symbiote target.");
    }

    private static void scaleGunBaseAmount(Event event, float multiplier, String errorMessage) {
        Object amountValue = invoke(event, "getBaseAmount");
        // Events without a numeric getBaseAmount are left unchanged.
        if (!(amountValue instanceof Number amount)) return;
        try {
            Method setter = event.getClass().getMethod("setBaseAmount", float.class);
            // The result is kept non-negative.
            setter.invoke(event, Math.max(0.0f, amount.floatValue() * multiplier));
        } catch (ReflectiveOperationException error) {
            // Failures are logged at debug level only, leaving the original damage in place.
            SymbiotesUnleashed.LOGGER.debug(errorMessage, error);
        }
    }

    private static boolean isDaffasSsg69sEvent(Event event) {
        // Without Daffa's Arsenal the gun id is never read.
        if (!ModList.get().isLoaded(DAFFAS_ARSENAL_MOD_ID)) return false;
        Object gunId = invoke(event, "getGunId");
        return gunId != null && DAFFAS_SSG69S_ID.equals(gunId.toString());
    }

    /**
     * Used from LivingHurtEvent handlers, where the TACZ event is no longer available, so both
     * mods are rechecked here.
     */
    public static boolean isDaffasSsg69sDamage(DamageSource source) {
        if (source == null || !ModList.get().isLoaded(TACZ_MOD_ID)
                || !ModList.get().isLoaded(DAFFAS_ARSENAL_MOD_ID)) return false;

        // Check the direct projectile: first the marker set on the bullet, then its gun id.
        Entity direct = source.m_7640_();
        if (direct == null) return false;
        // The marker set in onGunDamagePre is checked first; the gun id read from the projectile
        // is the fallback.
        if (direct.getPersistentData().m_128471_(SSG69S_FULL_DAMAGE_MARKER)) return true;

        Object gunId = invoke(direct, "getGunId");
        return gunId != null && DAFFAS_SSG69S_ID.equals(gunId.toString());
    }

    /** Captures the raw SSG69S damage against a symbiote body before other handlers modify it. */
    public static final class Ssg69sEarlyDamageEvents {
        private Ssg69sEarlyDamageEvents() { }

        @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
        public static void captureFullDamage(LivingHurtEvent event) {
            if (!isDaffasSsg69sDamage(event.getSource())
                    || !isSymbioteBody(event.getEntity())) return;
            // Stored before lower-priority handlers can lower or cancel the hit; receiveCanceled
            // lets it capture even an already cancelled event.
            SSG69S_RAW_DAMAGE.put(event, Math.max(0.0f, event.getAmount()));
        }
    }

    /** Restores the captured raw damage after all other handlers, undoing any cancellation. */
    public static final class Ssg69sLateDamageEvents {
        private Ssg69sLateDamageEvents() { }

        @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
        public static void restoreFullDamage(LivingHurtEvent event) {
            // Removing the entry keeps the map from holding events after they finish; weak keys
            // also let unreached entries be collected.
            Float raw = SSG69S_RAW_DAMAGE.remove(event);
            if (raw == null) return;
            // Un-cancels the hit so the stored amount is actually applied.
            if (event.isCancelable() && event.isCanceled()) event.setCanceled(false);
            event.setAmount(raw);
        }
    }

    public static boolean isSymbioteBody(Entity target) {
        // The mass entity itself always counts, on either side.
        if (target instanceof SymbioteMassEntity) return true;
        if (!(target instanceof LivingEntity living) || !(target.m_9236_() instanceof ServerLevel level)) return false;
        if (living instanceof ServerPlayer player) {
            SymbioteProfile profile = SymbioteTracker.get(level).getOrLoad(player);
            // A bonded player counts; an unbonded one may still count through the nearby-mass
            // check below.
            if (profile != null && profile.stage.isBonded()) return true;
        }
        // Otherwise a living entity counts when a living mass that is hosting it lies within a box
        // grown by 2.0 around the entity.
        return !level.m_6443_(SymbioteMassEntity.class, living.m_20191_().m_82400_(2.0d),
                mass -> mass.m_6084_() && mass.isHosting() && mass.getHostedEntity() == living).isEmpty();
    }

    private static Object invoke(Object owner, String name) {
        if (owner == null) return null;
        try {
            // getMethod only finds public methods; a missing method or a thrown exception yields
            // null, so callers treat null as unsupported.
            return owner.getClass().getMethod(name).invoke(owner);
        } catch (ReflectiveOperationException error) {
            return null;
        }
    }
}
