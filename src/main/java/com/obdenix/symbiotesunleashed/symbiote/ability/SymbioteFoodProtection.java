/*
 * Watches what bonded players eat on the server and steps in when a food leaves them with harmful
 * effects that are new or stronger. begin saves a one-count sample of the food and a snapshot of
 * the player's harmful effects. finish turns that into a short pending check, which tick runs on
 * the following ticks. When the check finds worsened effects, it removes them, throws away every
 * matching stack and schedules an offer of tagged villager meat. The offer's timers may later
 * force eating and set the profile's body-seized flag, which is cleared when that meat is eaten,
 * the offer ends, bonding ends or clear is called. All state lives in three static maps keyed by
 * player UUID.
 */
package com.obdenix.symbiotesunleashed.symbiote.ability;

import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side guardian for bonded symbiotes.
 *
 * Bonded players can still eat normally. But if food makes harmful status effects
 * worse, the symbiote throws the bad food away and removes the newly-dangerous
 * effects. It then offers villager flesh instead; if the player does not eat it in
 * time, the symbiote seizes the body and forces the feeding.
 */
public final class SymbioteFoodProtection {

    /**
     * Filled by begin and emptied by finish. begin also removes the entry whenever the player is
     * not bonded or the stack is not edible, so a stale snapshot is never paired with a later
     * meal.
     */
    private static final Map<UUID, UseStart> START = new HashMap<>();
    /**
     * Written only by finish and consumed by tickPendingFood, which removes the entry when bad
     * effects are found, when the window ends, or when the player is no longer bonded.
     */
    private static final Map<UUID, PendingCheck> PENDING = new HashMap<>();
    /**
     * Holds at most one live offer per player. A new bad-food hit replaces the old offer after
     * first releasing any seizure that offer holds.
     */
    private static final Map<UUID, MeatOffer> MEAT_OFFERS = new HashMap<>();

    /**
     * isOfferedMeatFor needs both keys and the villager meat item, so meat offered to one player
     * never counts as offered meat for another.
     */
    private static final String OFFER_TAG = "SymbioteVillagerMeatOffer";
    private static final String OWNER_TAG = "SymbioteVillagerMeatOwner";

    private static final String[] BAD_FOOD_LINES = {
            "Why did you eat poison? That flesh was bad.",
            "That food was harming you. I am getting rid of the rest.",
            "Do not eat that again. I can feel what it is doing to us.",
            "That was contaminated. I am removing the poison and throwing the rest away.",
            "Your food should not fight back from inside your body. I am fixing this."
    };

    /**
     * Amplifier and remaining duration in ticks of one harmful effect at snapshot time.
     */
    private record EffectState(int amplifier, int duration) {}
    private record UseStart(ItemStack food, Map<MobEffect, EffectState> before) {}
    /**
     * checkFrom and expireAt bound a short window of ticks in which the effect comparison is
     * repeated.
     */
    private record PendingCheck(ItemStack food, Map<MobEffect, EffectState> before, long checkFrom, long expireAt) {}

    /**
     * Mutable phase record for one offer: waiting until deliverAt, then presenting on the arm,
     * then delivered as a dropped item, then pickupPrompted once it is in the inventory, then
     * possibly forced. forceAt and expireAt stay 0 until their phase sets them.
     */
    private static final class MeatOffer {
        long deliverAt;
        long releaseAt;
        long forceAt;
        long expireAt;
        boolean presenting;
        boolean delivered;
        boolean pickupPrompted;
        boolean startedEating;
        boolean forced;
        boolean replaced;
        /**
         * True only when this offer set bodySeized itself, so releaseSeizure never clears a
         * seizure that something else set.
         */
        boolean seizureOwned;
        /**
         * Left at 0 when no profile existed at presentation, in which case no arm was spawned.
         */
        int armId;
        UUID itemId;
        Vec3 dropPos = Vec3.f_82478_;

        MeatOffer(long deliverAt) {
            this.deliverAt = deliverAt;
        }
    }

    private SymbioteFoodProtection() {}

    /**
     * Runs at use start. Offered meat is flagged as eaten by choice, and, being edible, it also
     * falls through and gets a START entry like any other food.
     */
    public static void begin(ServerPlayer player, ItemStack stack) {
        if (player == null) return;

        if (isOfferedMeatFor(player, stack)) {
            MeatOffer offer = MEAT_OFFERS.get(player.m_20148_());
            if (offer != null) offer.startedEating = true;
        }

        if (!bonded(player) || stack == null || stack.m_41619_() || !stack.m_41614_()) {
            START.remove(player.m_20148_());
            return;
        }

        // The sample is stored with a count of 1, so it stands for the food type rather than the
        // size of the held stack.
        ItemStack savedFood = stack.m_41777_();
        savedFood.m_41764_(1);
        START.put(player.m_20148_(), new UseStart(savedFood, harmfulSnapshot(player)));
    }

    /**
     * Offered meat ends the offer here and never gets a pending check. For other food, the sample
     * comes from the finish result if that is edible, otherwise from the food saved at begin; with
     * neither, nothing is checked.
     */
    public static void finish(ServerPlayer player, ItemStack finishResult) {
        if (player == null) return;

        UseStart start = START.remove(player.m_20148_());
        ItemStack consumedSample = start != null ? start.food() : finishResult;

        if (isOfferedMeatFor(player, consumedSample)) {
            MeatOffer offer = MEAT_OFFERS.remove(player.m_20148_());
            if (offer != null) {
                // The praise is sent only when the player ate the meat without being forced.
                if (!offer.forced) ModNetwork.sendGuiMessageRaw(player, "Good Flesh...");
                releaseSeizure(player, offer);
            }
            return;
        }

        if (!bonded(player)) return;

        ItemStack sample;
        if (finishResult != null && !finishResult.m_41619_() && finishResult.m_41614_()) {
            sample = finishResult.m_41777_();
            sample.m_41764_(1);

            // Prefer the stack saved at use start when it is the same food.
            if (start != null && ItemStack.m_150942_(start.food(), sample)) {
                sample = start.food();
            }
        } else if (start != null) {
            // Some edible items return empty on finish. Still check effects against the item that was eaten.
            sample = start.food();
        } else {
            return;
        }

        // With no begin snapshot the baseline is empty, so every harmful effect active during the
        // check counts as new.
        Map<MobEffect, EffectState> before = start != null ? start.before() : Map.of();
        long now = player.m_284548_().m_46467_();

        // Start checking one tick later so status effects have time to register after the use animation.
        PENDING.put(player.m_20148_(), new PendingCheck(sample, before, now + 1L, now + 4L));
    }

    public static void tick(ServerPlayer player) {
        if (player == null) return;
        // The pending check runs first, so an offer it creates is already in MEAT_OFFERS when
        // tickMeatOffer runs in the same call.
        tickPendingFood(player);
        tickMeatOffer(player);
    }

    /**
     * Each player has at most one pending check. The first tick that finds worsened effects acts
     * on them and removes the check, so a single meal triggers at most one offer.
     */
    private static void tickPendingFood(ServerPlayer player) {
        PendingCheck pending = PENDING.get(player.m_20148_());
        if (pending == null) return;

        long now = player.m_284548_().m_46467_();
        if (now < pending.checkFrom()) return;

        if (!bonded(player)) {
            PENDING.remove(player.m_20148_());
            return;
        }

        Set<MobEffect> badEffects = newlyWorsenedHarmfulEffects(player, pending.before());
        if (badEffects.isEmpty()) {
            // An empty result keeps the entry until expireAt, so an effect applied a tick or two
            // late is still caught.
            if (now >= pending.expireAt()) PENDING.remove(player.m_20148_());
            return;
        }

        for (MobEffect effect : badEffects) {
            player.m_21195_(effect);
        }

        throwMatchingFood(player, pending.food());
        ModNetwork.sendGuiMessage(player,
                BAD_FOOD_LINES[player.m_217043_().m_188503_(BAD_FOOD_LINES.length)]);

        // The old offer's seizure is released before its offer is replaced; otherwise bodySeized
        // would stay set with no offer left to clear it.
        MeatOffer old = MEAT_OFFERS.remove(player.m_20148_());
        if (old != null) {
            releaseSeizure(player, old);
        }

        // The offer itself is only scheduled here; presentMeat runs once tickMeatOffer sees now
        // reach deliverAt.
        MeatOffer offer = new MeatOffer(now + 60L); // 3 seconds.
        MEAT_OFFERS.put(player.m_20148_(), offer);
        PENDING.remove(player.m_20148_());
    }

    /**
     * Runs in a fixed order each tick: present, drop, reset an abandoned voluntary bite, prompt,
     * force, re-force, respawn and expire. Losing the bond releases the seizure and drops the
     * offer at once.
     */
    private static void tickMeatOffer(ServerPlayer player) {
        MeatOffer offer = MEAT_OFFERS.get(player.m_20148_());
        if (offer == null) return;

        if (!bonded(player)) {
            releaseSeizure(player, offer);
            MEAT_OFFERS.remove(player.m_20148_());
            return;
        }

        long now = player.m_284548_().m_46467_();

        // presentMeat sets releaseAt 14 ticks later, and the next branch then turns the arm's held
        // meat into a dropped item.
        if (!offer.presenting && !offer.delivered && now >= offer.deliverAt) {
            presentMeat(player, offer, now);
        }

        if (offer.presenting && now >= offer.releaseAt) {
            releasePresentedMeat(player, offer);
        }

        // Eating by choice that was stopped before finishing no longer counts as started.
        if (offer.startedEating && !offer.forced && !player.m_6117_()) {
            offer.startedEating = false;
        }

        // Searches the whole inventory and returns -1 when the offered meat is absent.
        int offeredSlot = findOfferedMeat(player);
        if (offeredSlot >= 0 && !offer.pickupPrompted) {
            offer.pickupPrompted = true;
            // Example: the meat first appears in the inventory at tick 500, so forcing starts at
            // tick 600 unless the player starts eating first.
            offer.forceAt = now + 100L; // 5 seconds to realize what this is.
            ModNetwork.sendGuiMessageRaw(player, "eat... eat... EAT!");
        }

        if (offeredSlot >= 0 && offer.pickupPrompted && !offer.startedEating && now >= offer.forceAt) {
            forceEat(player, offeredSlot, offer);
        }

        // Once forced, any interruption while the meat is still carried starts the forced eating
        // again on the next tick.
        if (offer.forced && findOfferedMeat(player) >= 0 && !player.m_6117_()) {
            forceEat(player, findOfferedMeat(player), offer);
        }

        // If the player still drops/deletes/loses the meat after the warning, spawn it again.
        // If the new one vanishes too, the symbiote gives up for this batch.
        if (offer.delivered && offeredSlot < 0 && offer.pickupPrompted && !offer.startedEating && now > offer.forceAt + 200L) {
            if (offer.replaced) {
                releaseSeizure(player, offer);
                MEAT_OFFERS.remove(player.m_20148_());
                return;
            }
            offer.replaced = true;
            offer.delivered = false;
            offer.presenting = false;
            offer.pickupPrompted = false;
            offer.deliverAt = now + 20L;
        }

        // expireAt is 6000 ticks (5 minutes) after the latest presentation, so a respawned offer
        // gets a fresh deadline.
        if (offer.expireAt > 0L && now >= offer.expireAt) {
            releaseSeizure(player, offer);
            MEAT_OFFERS.remove(player.m_20148_());
        }
    }

    private static void presentMeat(ServerPlayer player, MeatOffer offer, long now) {
        ServerLevel level = player.m_284548_();
        ItemStack meat = offeredMeat(player);
        Vec3 forward = flatForward(player);

        // The drop point is 2.2 blocks along the flattened look direction and 1.05 above the
        // player's position, where the arm brings the meat.
        offer.dropPos = player.m_20182_()
                .m_82549_(forward.m_82490_(2.2D))
                .m_82520_(0.0D, 1.05D, 0.0D);

        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile != null) {
            TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, player, offer.dropPos, 44, profile.strain, 0, 4, 0.74F, meat.m_41777_());
            arm.setUseBackOrigin(true);
            offer.armId = arm.m_19879_();
        }

        offer.presenting = true;
        offer.releaseAt = now + 14L;
        offer.expireAt = now + 20L * 60L * 5L;
        ModNetwork.sendGuiMessageRaw(player, "Here. Eat this.");
    }

    /**
     * If the item fails to spawn, presenting stays true and nothing else changes, so the next tick
     * tries again.
     */
    private static void releasePresentedMeat(ServerPlayer player, MeatOffer offer) {
        if (!offer.presenting || offer.delivered) return;
        ServerLevel level = player.m_284548_();

        ItemEntity item = new ItemEntity(level, offer.dropPos.f_82479_, offer.dropPos.f_82480_, offer.dropPos.f_82481_, offeredMeat(player));
        item.m_32010_(6);
        item.m_20256_(Vec3.f_82478_);
        if (!level.m_7967_(item)) return;

        offer.itemId = item.m_20148_();
        offer.presenting = false;
        offer.delivered = true;

        Entity e = level.m_6815_(offer.armId);
        if (e instanceof TendrilFxEntity arm) {
            arm.setHeldItem(ItemStack.f_41583_);
            arm.beginRetract(12);
        }
    }

    /**
     * Builds a new stack each time carrying the offer flag and the owner's UUID, which is what
     * findOfferedMeat and isOfferedMeatFor look for.
     */
    private static ItemStack offeredMeat(ServerPlayer player) {
        ItemStack stack = new ItemStack(ExpansionContent.VILLAGER_MEAT.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(OFFER_TAG, true);
        tag.m_128362_(OWNER_TAG, player.m_20148_());
        return stack;
    }

    /**
     * Slots above 8 lie outside the hotbar, so the meat is first swapped into the selected slot.
     * The client is then told the selection, so both sides use the same stack when main-hand use
     * begins.
     */
    private static void forceEat(ServerPlayer player, int offeredSlot, MeatOffer offer) {
        if (offeredSlot < 0) return;

        int handSlot = player.m_150109_().f_35977_;
        if (offeredSlot > 8) {
            ItemStack found = player.m_150109_().m_8020_(offeredSlot);
            ItemStack inHand = player.m_150109_().m_8020_(handSlot);
            player.m_150109_().m_6836_(handSlot, found);
            player.m_150109_().m_6836_(offeredSlot, inHand);
            offeredSlot = handSlot;
        }

        player.m_150109_().f_35977_ = offeredSlot;
        player.f_8906_.m_9829_(new ClientboundSetCarriedItemPacket(offeredSlot));
        player.m_150109_().m_6596_();
        player.f_36096_.m_38946_();

        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // The seizure is taken only when the body is not already seized, and seizureOwned records
        // that this offer must undo it.
        if (profile != null && !profile.bodySeized) {
            offer.seizureOwned = true;
            profile.bodySeized = true;
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ModNetwork.syncToPlayer(player.m_284548_(), player);
        }
        offer.forced = true;
        offer.startedEating = true;
        player.m_5810_();
        player.m_6672_(InteractionHand.MAIN_HAND);
    }

    private static int findOfferedMeat(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (isOfferedMeatFor(player, player.m_150109_().m_8020_(i))) return i;
        }
        return -1;
    }

    /**
     * True only for villager meat that carries the offer flag and this player's UUID as owner;
     * null, empty and other players' stacks all give false.
     */
    public static boolean isOfferedMeatFor(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.m_41619_()) return false;
        if (stack.m_41720_() != ExpansionContent.VILLAGER_MEAT.get()) return false;
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(OFFER_TAG) && tag.m_128403_(OWNER_TAG)
                && player.m_20148_().equals(tag.m_128342_(OWNER_TAG));
    }

    /**
     * Clears, persists and syncs the seizure only when this offer owns it, and resets ownership,
     * so calling it twice is harmless.
     */
    private static void releaseSeizure(ServerPlayer player, MeatOffer offer) {
        if (player == null || offer == null || !offer.seizureOwned) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile != null && profile.bodySeized) {
            profile.bodySeized = false;
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ModNetwork.syncToPlayer(player.m_284548_(), player);
        }
        offer.seizureOwned = false;
    }

    /**
     * With only a UUID there is no player to persist or sync, so unlike the overload below it
     * leaves the profile's seizure flag untouched.
     */
    public static void clear(UUID id) {
        if (id == null) return;
        START.remove(id);
        PENDING.remove(id);
        MEAT_OFFERS.remove(id);
    }

    public static void clear(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.m_20148_();
        START.remove(id);
        PENDING.remove(id);
        MeatOffer offer = MEAT_OFFERS.remove(id);
        releaseSeizure(player, offer);
    }

    private static boolean bonded(ServerPlayer player) {
        if (player == null) return false;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return profile != null && profile.stage.isBonded();
    }

    /**
     * Records only harmful effects, keyed by effect, with their current amplifier and duration.
     */
    private static Map<MobEffect, EffectState> harmfulSnapshot(ServerPlayer player) {
        Map<MobEffect, EffectState> out = new HashMap<>();
        for (MobEffectInstance inst : player.m_21220_()) {
            if (inst.m_19544_().m_19483_() == MobEffectCategory.HARMFUL) {
                out.put(inst.m_19544_(), new EffectState(inst.m_19564_(), inst.m_19557_()));
            }
        }
        return out;
    }

    /**
     * A bad food roll is any harmful effect that was not present before eating, jumped to a stronger level,
     * or gained meaningfully longer duration. A small duration tolerance avoids false positives from normal ticking.
     */
    private static Set<MobEffect> newlyWorsenedHarmfulEffects(ServerPlayer player, Map<MobEffect, EffectState> before) {
        Set<MobEffect> out = new HashSet<>();
        for (MobEffectInstance inst : player.m_21220_()) {
            MobEffect effect = inst.m_19544_();
            if (effect.m_19483_() != MobEffectCategory.HARMFUL) continue;

            EffectState old = before.get(effect);
            if (old == null) {
                out.add(effect);
                continue;
            }

            // Durations count down, so an unchanged effect always falls below its old value.
            // Example: an old duration of 200 is flagged only above 210.
            int allowedDurationJump = old.duration() + 10;
            boolean worseLevel = inst.m_19564_() > old.amplifier();
            boolean muchLonger = inst.m_19557_() > allowedDurationJump;
            if (worseLevel || muchLonger) out.add(effect);
        }
        return out;
    }

    /**
     * Clears and drops every stack matching the bad food in any slot, not just the one in hand.
     * Each drop is launched forward at 0.85 with a 0.28 upward push.
     */
    private static void throwMatchingFood(ServerPlayer player, ItemStack badFood) {
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        Vec3 forward = flatForward(player);
        Vec3 throwOrigin = player.m_146892_().m_82549_(forward.m_82490_(2.5D)).m_82520_(0.0D, 0.35D, 0.0D);

        int visuallyThrown = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41619_() || !ItemStack.m_150942_(stack, badFood)) continue;

            ItemStack thrownStack = stack.m_41777_();
            player.m_150109_().m_6836_(slot, ItemStack.f_41583_);

            ItemEntity entity = player.m_36176_(thrownStack, false);
            if (entity != null) {
                entity.m_20256_(forward.m_82490_(0.85D).m_82520_(0.0D, 0.28D, 0.0D));
                entity.f_19864_ = true;
            }

            // The counter only advances when a profile exists, because of the short-circuit, and
            // at most two arms are spawned per call however many stacks are thrown.
            if (profile != null && visuallyThrown++ < 2) {
                TendrilFxEntity arm = TendrilFxEntity.spawnArm(level, player, throwOrigin, 14,
                        profile.strain, 0, 3, 0.68F, thrownStack.m_41777_());
                arm.setUseBackOrigin(true);
            }
        }

        player.m_150109_().m_6596_();
    }

    /**
     * Keeps the look direction's horizontal part and scales the vertical by 0.15 with a floor of
     * -0.05, then normalises. Example: looking 45° down, about (0, -0.707, 0.707), becomes (0,
     * -0.05, 0.707), which normalises to about (0, -0.07, 0.997).
     */
    private static Vec3 flatForward(ServerPlayer player) {
        Vec3 f = player.m_20154_();
        Vec3 flat = new Vec3(f.f_82479_, Math.max(-0.05D, f.f_82480_ * 0.15D), f.f_82481_);
        // A near-zero vector cannot be normalised, so +Z is used instead.
        return flat.m_82556_() < 0.0001D ? new Vec3(0.0D, 0.0D, 1.0D) : flat.m_82541_();
    }
}
