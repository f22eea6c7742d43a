/*
 * Turns raw key, jump and attack input into symbiote and nano-suit actions once per client tick,
 * and spawns a short particle effect when an arsenal tool is equipped. The END phase of clientTick
 * advances a private tick counter. Every tap, hold and double-press window is measured against
 * that counter. Press and hold state lives in static fields shared across ticks, so each handler
 * compares the live key state with its WasDown flag from the previous tick. The START phase only
 * keeps a requested Vharaxis glide going. hideHunterNameTag suppresses name tags, and logout wipes
 * the many client caches and resets the input state between worlds.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.compat.NanoDragonflySystem;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.client.AutonomyClientState;
import com.obdenix.symbiotesunleashed.symbiote.client.BondOverrideClientState;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteMessageState;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteStatusScreen;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client-side event handlers.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class ClientEvents {
    /**
     * Previous-tick jump key state, used to detect a rising edge so one held press counts once.
     */
    private static boolean jumpWasDown;
    /** True while the grab key was held on the previous tick. */
    private static boolean grabWasDown;
    /** Tick the current grab key-hold started (key-down); -1 when up. */
    private static long grabPressTick = -1L;
    /** Hold duration in ticks over which the Mass Grasp charge progress runs. */
    private static final int MASS_GRASP_HOLD_TICKS = 40;
    /** A release after at most this many ticks of holding counts as a tap. */
    private static final int TAP_GRAB_TICKS = 6;
    /**
     * Previous-tick attack key state; it is reset to false whenever there is no player or a screen
     * is open.
     */
    private static boolean attackWasDown;

    /** Charge progress of the held grab key in [0, 1); 0 when not charging. */
    public static float massGraspChargeProgress() {
        // Progress is reported only while the key is held and a press tick was recorded; otherwise
        // it is 0.
        if (grabWasDown && grabPressTick >= 0L) {
            long elapsed = clientTickCounter - grabPressTick;
            // Example: with the press at tick 100 and the counter at 110, elapsed is 10, giving
            // 0.25; from tick 140 onward, elapsed is 40 or more and 0 is returned.
            return elapsed >= 0L && elapsed < MASS_GRASP_HOLD_TICKS ? elapsed / (float) MASS_GRASP_HOLD_TICKS : 0.0F;
        }
        return 0.0F;
    }

    /**
     * The W/A/S/D previous-tick states feed rising-edge detection for bond override keys.
     */
    private static boolean wWasDown;
    private static boolean aWasDown;
    private static boolean sWasDown;
    private static boolean dWasDown;
    private static boolean formWasDown;
    private static boolean abilityWasDown;
    /**
     * Set once the form key's hold action has fired, so that the hold fires only once and the
     * release is not also treated as a tap.
     */
    private static boolean formHoldTriggered;
    /**
     * True while the ability wheel was opened by a hold of the ability key, so that the release
     * confirms the wheel instead of using the ability.
     */
    private static boolean abilityWheelOpened;
    /**
     * Long.MIN_VALUE / 4 is the "no press" sentinel: subtracting it from the counter gives a huge
     * positive number that cannot overflow and never falls inside any hold or double-press window.
     */
    private static long formPressTick = Long.MIN_VALUE / 4L;
    private static long abilityPressTick = Long.MIN_VALUE / 4L;
    /**
     * Counts END-phase ticks only; it is reset to 0 on logout together with the press-tick
     * sentinels.
     */
    private static long clientTickCounter;
    // Client-side double-jump detector.
    // Detects rising-edge jump presses and, when two land within
    // DOUBLE_JUMP_WINDOW ticks while airborne, opens the arsenal wings or
    // fires ApexNetwork.toggleClimbingFlight().
    private static long lastJumpPressTick = Long.MIN_VALUE / 4L;
    /**
     * Second jump press must come at most this many ticks after the first, while airborne.
     */
    private static final long DOUBLE_JUMP_WINDOW = 10L;
    /**
     * Ticks the form key must be held before the hold action replaces the tap action.
     */
    private static final long FORM_HOLD_TICKS = 12L;
    /**
     * Ticks the ability key must be held before the ability wheel opens.
     */
    private static final long ABILITY_HOLD_TICKS = 8L;
    // Whether a Living Arsenal tool was in the main hand on the previous tick.
    private static boolean arsenalWasEquipped;
    // Tick of the last arsenal inventory sync request.
    private static long arsenalLastSync = -1_000_000L;
    /**
     * Ticks since the arsenal tool was equipped; the particle effect runs while it is 0 to 12
     * before incrementing.
     */
    private static int arsenalBuildTick;
    /**
     * Set when a jump press mid-fall requested a Vharaxis glide; cleared on
     * landing, when flying, or when the variant is no longer Vharaxis.
     */
    private static boolean vharaxisGlideRequested;

    /**
     * Only static handlers are used, so no instances are made.
     */
    private ClientEvents() {}

    /**
     * Runs twice per client tick. The START phase only maintains or cancels a pending Vharaxis
     * glide and then returns. The END phase counts the tick, drains or polls every key binding,
     * sends network actions, and updates the previous-tick edge flags. Keys whose handlers need
     * hold timing have their click queue drained in an empty loop and are then read through
     * m_90857_, so queued clicks cannot trigger a second time.
     */
    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();

        if (event.phase == TickEvent.Phase.START) {
            if (mc.f_91074_ != null
                    && vharaxisGlideRequested
                    && "vharaxis".equals(SymbioteClientState.getVariantId())
                    && !mc.f_91074_.m_20096_()
                    && !mc.f_91074_.m_20159_()
                    && !mc.f_91074_.m_20072_()
                    && !mc.f_91074_.m_150110_().f_35935_) {
                // The glide call is repeated every START tick while not already in a glide and
                // moving downward (negative vertical velocity), so the glide is re-applied if it
                // was dropped.
                if (!mc.f_91074_.m_21255_() && mc.f_91074_.m_20184_().f_82480_ < 0.0D) {
                    mc.f_91074_.m_36320_();
                }
            } else if (mc.f_91074_ == null || mc.f_91074_.m_20096_() || mc.f_91074_.m_150110_().f_35935_
                    || !"vharaxis".equals(SymbioteClientState.getVariantId())) {
                vharaxisGlideRequested = false;
            }
            // Returning here keeps START from advancing clientTickCounter, so the counter moves
            // exactly once per tick.
            return;
        }
        if (event.phase != TickEvent.Phase.END) return;
        clientTickCounter++;

        AutonomyClientState.tick(mc);
        // Each queued click is consumed, but an action is sent only when a player exists and
        // f_91080_ is null.
        while (com.obdenix.symbiotesunleashed.client.AddonKeybinds.AUTONOMY_TOGGLE.m_90859_()) {
            if (mc.f_91074_ != null && mc.f_91080_ == null) {
                ModNetwork.sendAutonomyAction(190);
            }
        }
        while (com.obdenix.symbiotesunleashed.client.AddonKeybinds.AUTONOMY_EMERGENCY.m_90859_()) {
            if (mc.f_91074_ != null) {
                ModNetwork.sendAutonomyAction(192);
            }
        }
        while (com.obdenix.symbiotesunleashed.client.AddonKeybinds.AUTONOMY_TALK.m_90859_()) {
            if (mc.f_91074_ != null && mc.f_91080_ == null && SymbioteClientState.getStage().isBonded()) {
                mc.m_91152_(new AutonomyDialogueScreen());
            }
        }
        while (com.obdenix.symbiotesunleashed.client.AddonKeybinds.AUTONOMY_RESIST.m_90859_()) {
            // Hold detection below uses the live binding state; consuming here prevents stale clicks.
        }
        // While autonomy is active and the resist key is held, action 191 is sent on every fourth
        // tick (counter 4, 8, 12, ...), not every tick.
        if (mc.f_91074_ != null && mc.f_91080_ == null && AutonomyClientState.isActive()
                && com.obdenix.symbiotesunleashed.client.AddonKeybinds.AUTONOMY_RESIST.m_90857_()
                && clientTickCounter % 4L == 0L) {
            ModNetwork.sendAutonomyAction(191);
        }
        SymbioteClientState.tickSeparation();

        // Adaptive textures are pruned every 200 ticks.
        if (clientTickCounter % 200L == 0L) {
            VaelthornAdaptiveTextures.prune();
        }

        // Inventory is re-requested while bonded whenever more than 600 ticks have passed since
        // the last request; the initial -1,000,000 makes the first bonded tick request at once.
        if (mc.f_91074_ != null && SymbioteClientState.getStage().isBonded()
                && clientTickCounter - arsenalLastSync > 600L) {
            ApexNetwork.requestInventory();
            arsenalLastSync = clientTickCounter;
        }
        if (mc.f_91074_ != null) {
            livingArsenalPixels(mc);
            NanoDragonflySystem.clientTick(mc.f_91074_);
        }

        // During a Virelle or Rose transformation, movement input is zeroed every tick and
        // horizontal motion is removed. Vertical velocity is kept, so the player still falls.
        if (mc.f_91074_ != null && transformationMovementLocked(mc.f_91074_.m_20148_())) {
            if (mc.f_91074_.f_108618_ != null) {
                mc.f_91074_.f_108618_.f_108566_ = 0.0F;
                mc.f_91074_.f_108618_.f_108567_ = 0.0F;
                mc.f_91074_.f_108618_.f_108572_ = false;
                mc.f_91074_.f_108618_.f_108573_ = false;
            }
            mc.f_91074_.f_20900_ = 0.0F;
            mc.f_91074_.f_20902_ = 0.0F;
            mc.f_91074_.m_6858_(false);
            net.minecraft.world.phys.Vec3 motion = mc.f_91074_.m_20184_();
            mc.f_91074_.m_20334_(0.0D, motion.f_82480_, 0.0D);
        }

        while (AddonKeybinds.TENTACLE_MODE.m_90859_()) {
            ModNetwork.cycleTentacleMode();
        }
        while (AddonKeybinds.SYMBIOTE_ATTACK.m_90859_()) {
            ModNetwork.symbioteAttack();
        }
        // A tap on the grab key grabs; holding it charges Mass Grasp.
        while (AddonKeybinds.SYMBIOTE_GRAB.m_90859_()) { }
        // Grab counts as held only when a player exists and f_91080_ is null, so opening a screen
        // acts like releasing the key.
        boolean grabDown = mc.f_91074_ != null && mc.f_91080_ == null
                && AddonKeybinds.SYMBIOTE_GRAB.m_90857_();
        // A rising edge records the press tick and starts the server-side Mass Grasp charge at
        // once; a tap is only told apart on release.
        if (grabDown && !grabWasDown) {
            grabPressTick = clientTickCounter;
            ModNetwork.beginMassGraspCharge();
        }
        // Every release cancels the charge. A grab follows only when the hold lasted at most
        // TAP_GRAB_TICKS: pressed at tick 100, releasing at 105 gives 5 and grabs, while releasing
        // at 107 gives 7 and does not.
        if (!grabDown && grabWasDown) {
            long held = Math.max(0L, clientTickCounter - grabPressTick);
            ModNetwork.cancelMassGraspCharge();
            if (held <= TAP_GRAB_TICKS && mc.f_91074_ != null && mc.f_91080_ == null) {
                ModNetwork.symbioteGrab();
            }
            grabPressTick = -1L;
        }
        grabWasDown = grabDown;
        while (AddonKeybinds.SYMBIOTE_EAT.m_90859_()) {
            ModNetwork.symbioteEat();
        }
        // A pending tentacle-launch tap is dropped when the arsenal is unavailable,
        // and falls back to a plain tentacle launch if no second tap follows in time.
        if (pendingArsenalRTick >= 0 && (mc.f_91074_ == null || mc.f_91080_ != null
                || !SymbioteClientState.isHelperEnabled())) {
            pendingArsenalRTick = -1L;
        }
        // Example: first press at tick 50 with no second press; at tick 59, 59 - 50 = 9 > 8, so
        // the plain tentacle launch is sent late.
        if (pendingArsenalRTick >= 0 && clientTickCounter - pendingArsenalRTick > BUILD_DOUBLE_R_WINDOW_TICKS) {
            pendingArsenalRTick = -1L;
            ModNetwork.tentacleLaunch();
        }

        while (AddonKeybinds.TENTACLE_LAUNCH.m_90859_()) {
            if (mc.f_91074_ == null || mc.f_91080_ != null) {
                continue;
            }
            // The chest slot tag su_arsenal_elytra_active, with helper enabled and m_21255_ true,
            // routes the press straight to arsenal action 4 and drops any pending tap.
            ItemStack arsenalChest = mc.f_91074_.m_6844_(EquipmentSlot.CHEST);
            boolean arsenalElytraFlying = SymbioteClientState.isHelperEnabled()
                    && mc.f_91074_.m_21255_()
                    && arsenalChest.m_150930_(Items.f_42741_)
                    && arsenalChest.m_41782_()
                    && arsenalChest.m_41783_().m_128471_("su_arsenal_elytra_active");
            if (arsenalElytraFlying) {
                pendingArsenalRTick = -1L;
                ApexNetwork.arsenalAction(4);
                continue;
            }
            // The stack two slots from the end of ApexInventoryClientCache decides the arsenal
            // path; Math.max(0, ...) keeps the index valid when the cache has fewer than two
            // slots.
            boolean arsenalBlocks = SymbioteClientState.isHelperEnabled()
                    && !ApexInventoryClientCache.get(Math.max(0,
                            ApexInventoryClientCache.slotCount() - 2)).m_41619_();
            if (!arsenalBlocks) {
                // Plain tentacle launch when Arsenal/blocks aren't available.
                pendingArsenalRTick = -1L;
                ModNetwork.tentacleLaunch();
                continue;
            }
            // Sneaking while pressing fires arsenal action 2; a second press
            // inside the window fires action 3; otherwise the press is held
            // pending until the window runs out.
            if (mc.f_91066_.f_92090_.m_90857_()) {
                pendingArsenalRTick = -1L;
                ApexNetwork.arsenalAction(2);
                continue;
            }
            // Example: first press at tick 50, second at 58: 58 - 50 = 8 <= 8, so action 3 fires
            // and nothing stays pending; the timeout check would only have fired at tick 59.
            if (pendingArsenalRTick >= 0 && clientTickCounter - pendingArsenalRTick
                    <= BUILD_DOUBLE_R_WINDOW_TICKS) {
                pendingArsenalRTick = -1L;
                ApexNetwork.arsenalAction(3);
            } else {
                pendingArsenalRTick = clientTickCounter;
            }
        }

        while (AddonKeybinds.TOGGLE_CLIMBING.m_90859_()) {
            ApexNetwork.toggleClimbingMode();
        }

        while (AddonKeybinds.OPEN_STATUS.m_90859_()) {
            if (mc.f_91074_ == null) continue;
            // A blank or null variant id counts as no symbiote even when the stage reports bonded.
            boolean hasSymbiote = SymbioteClientState.getStage().isBonded()
                    && SymbioteClientState.getVariantId() != null
                    && !SymbioteClientState.getVariantId().isBlank();
            if (hasSymbiote) {
                mc.m_91152_(new SymbioteStatusScreen());
            } else if (SymbioteHunterContent.hasHunterChestplate(mc.f_91074_)) {
                mc.m_91152_(new NanoSuitControlScreen());
            } else {
                mc.f_91074_.m_5661_(Component.m_237113_("No symbiote or Nano Tech suit equipped"), false);
            }
        }

        // Clicks are always consumed; the predator weapon toggles only for a bonded predator
        // variant.
        while (AddonKeybinds.SKILL_INVISIBILITY.m_90859_()) {
            if (SymbioteClientState.getStage().isBonded()
                    && PredatorWeaponClientState.isPredatorVariant(SymbioteClientState.getVariantId())) {
                ModNetwork.togglePredatorWeapon();
            }
        }
        while (AddonKeybinds.SKILL_BERSERK.m_90859_()) {
            ModNetwork.activateSkillBerserk();
        }
        while (AddonKeybinds.CYCLE_BIO_WEAPON.m_90859_()) {
            ModNetwork.cycleBiologicalWeapon();
        }
        // The queue is drained so that only the live hold timing below drives the form key.
        while (AddonKeybinds.TOGGLE_LIVING_ARMOR.m_90859_()) {
        }

        // --- Form key: a tap toggles living armor / activates the nano module,
        // a hold of FORM_HOLD_TICKS triggers the alternate form action ---
        boolean formDown = AddonKeybinds.TOGGLE_LIVING_ARMOR.m_90857_();
        boolean hunterChest = mc.f_91074_ != null && SymbioteHunterContent.hasHunterChestplate(mc.f_91074_);
        boolean symbioteBonded = mc.f_91074_ != null && SymbioteClientState.getStage().isBonded();
        if (formDown && !formWasDown) {
            formPressTick = clientTickCounter;
            formHoldTriggered = false;
        }
        // The hold fires once FORM_HOLD_TICKS have elapsed since the rising edge: pressed at 100,
        // it fires at 112. A bonded Faesaral switches to beast mode when living armor is active
        // and toggles armor otherwise. An unbonded hunter suit cycles the nano module. Every other
        // case toggles full hiding.
        if (formDown && !formHoldTriggered && clientTickCounter - formPressTick >= FORM_HOLD_TICKS) {
            if (symbioteBonded && "faesaral".equals(SymbioteClientState.getVariantId())) {
                if (SymbioteClientState.isLivingArmorActive()) {
                    ModNetwork.toggleFaesaralBeastMode();
                } else {
                    ModNetwork.toggleLivingArmor();
                }
            } else if (!symbioteBonded && hunterChest) {
                ModNetwork.cycleNanoModule();
            } else {
                ModNetwork.toggleFullHiding();
            }
            formHoldTriggered = true;
        }
        // On release, the tap action runs only if no hold action fired. Bonded players toggle
        // living armor, hunter suits activate the nano module, and everyone else toggles living
        // armor as well.
        if (!formDown && formWasDown) {
            if (!formHoldTriggered) {
                if (symbioteBonded) {
                    ModNetwork.toggleLivingArmor();
                } else if (hunterChest) {
                    ModNetwork.activateNanoModule();
                } else {
                    ModNetwork.toggleLivingArmor();
                }
            }
            formPressTick = Long.MIN_VALUE / 4L;
            formHoldTriggered = false;
        }
        formWasDown = formDown;
        // --- Universal ability key: a tap uses the ability, a hold of
        // ABILITY_HOLD_TICKS opens the ability wheel, release confirms it ---
        while (AddonKeybinds.UNIVERSAL_ABILITY.m_90859_()) {
        }
        // While a wheel opened by this key is the current screen, abilityDown stays true whatever
        // the key reads, so the wheel is not treated as released.
        boolean abilityDown = abilityWheelOpened
                && mc.f_91080_ instanceof SymbioteAbilityWheelScreen
                || AddonKeybinds.UNIVERSAL_ABILITY.m_90857_();
        if (abilityDown && !abilityWasDown) {
            abilityPressTick = clientTickCounter;
            abilityWheelOpened = false;
        }
        // The wheel opens only when no screen is shown and it has abilities; without abilities
        // abilityWheelOpened stays false, so a long hold still ends as a tap on release.
        if (abilityDown && !abilityWheelOpened
                && clientTickCounter - abilityPressTick >= ABILITY_HOLD_TICKS
                && mc.f_91080_ == null) {
            SymbioteAbilityWheelScreen wheel = new SymbioteAbilityWheelScreen();
            if (wheel.hasAbilities()) {
                mc.m_91152_(wheel);
                abilityWheelOpened = true;
                abilityDown = true;
            }
        }
        // The falling edge either confirms the wheel's selection or runs the tap action. For an
        // unbonded hunter suit, the tap toggles auto-targeting only when the controller has the
        // eye module; otherwise the universal ability is used.
        if (!abilityDown && abilityWasDown) {
            if (abilityWheelOpened) {
                if (mc.f_91080_ instanceof SymbioteAbilityWheelScreen wheel) {
                    wheel.confirmSelection();
                }
                abilityWheelOpened = false;
            } else if (mc.f_91074_ != null) {
                if (!SymbioteClientState.getStage().isBonded()
                        && SymbioteHunterContent.hasHunterChestplate(mc.f_91074_)) {
                    if (SymbioteHunterContent.hasEyeModule(SymbioteHunterContent.getControllerStack(mc.f_91074_))) {
                        NanoSuitDisplaySettings.toggleAutoTargeting();
                    }
                } else {
                    ModNetwork.useUniversalAbility();
                }
            }
            // The press tick returns to the sentinel, so a stale tick cannot satisfy
            // ABILITY_HOLD_TICKS on a later press.
            abilityPressTick = Long.MIN_VALUE / 4L;
        }
        abilityWasDown = abilityDown;

        BondOverrideClientState.tick();
        VharaxisClientCache.tickClient();
        if (mc.f_91074_ != null && mc.f_91080_ == null) {
            boolean wDown = mc.f_91066_.f_92085_.m_90857_();
            boolean aDown = mc.f_91066_.f_92086_.m_90857_();
            boolean sDown = mc.f_91066_.f_92087_.m_90857_();
            boolean dDown = mc.f_91066_.f_92088_.m_90857_();
            // At most one override key is sent per tick, in W, A, S, D priority. Edge flags are
            // updated even when override is inactive, so keys already held when it activates do
            // not fire.
            if (BondOverrideClientState.isActive()) {
                if (wDown && !wWasDown) {
                    ModNetwork.bondOverrideKey('W');
                } else if (aDown && !aWasDown) {
                    ModNetwork.bondOverrideKey('A');
                } else if (sDown && !sWasDown) {
                    ModNetwork.bondOverrideKey('S');
                } else if (dDown && !dWasDown) {
                    ModNetwork.bondOverrideKey('D');
                }
            }
            wWasDown = wDown;
            aWasDown = aDown;
            sWasDown = sDown;
            dWasDown = dDown;
        }

        if (mc.f_91074_ != null && mc.f_91080_ == null) {
            boolean attackDown = mc.f_91066_.f_92096_.m_90857_();
            // A bonded attack press always sends a grab throw, and also arsenal action 0 when the
            // helper is enabled.
            if (attackDown && !attackWasDown && SymbioteClientState.getStage().isBonded()) {
                // An attack press also fires the arsenal attack (when enabled)
                // and a grab throw.
                if (SymbioteClientState.isHelperEnabled()) {
                    ApexNetwork.arsenalAction(0);
                }
                ModNetwork.grabThrow();
            }
            attackWasDown = attackDown;

            boolean jumpDown = mc.f_91066_.f_92089_.m_90857_();
            if (jumpDown && !jumpWasDown) {
                // With lastJumpPressTick at its sentinel, sinceLast is huge, so the first press
                // never counts as a double press; sinceLast > 0 rules out a same-tick match.
                long sinceLast = clientTickCounter - lastJumpPressTick;
                boolean airborne = !mc.f_91074_.m_20096_();
                ItemStack nanoController = SymbioteHunterContent.getControllerStack(mc.f_91074_);
                boolean nanoDragonfly = !SymbioteClientState.getStage().isBonded()
                        && SymbioteHunterContent.isDeployed(mc.f_91074_)
                        && SymbioteHunterContent.hasDragonflyModule(nanoController);
                // The nano dragonfly uses a wider 32-tick window and needs an unbonded deployed
                // suit with the dragonfly module. Because it returns early, jumpWasDown must be
                // stored before returning.
                if (nanoDragonfly && airborne && sinceLast > 0 && sinceLast <= 32L
                        && !mc.f_91074_.m_150110_().f_35935_ && !mc.f_91074_.m_20159_()) {
                    ModNetwork.deployNanoDragonfly();
                    lastJumpPressTick = Long.MIN_VALUE / 4L;
                    jumpWasDown = jumpDown;
                    return;
                }
                boolean vharaxis = "vharaxis".equals(SymbioteClientState.getVariantId());
                // Example: presses at ticks 200 and 206 while airborne give 6 <= 10, a double
                // jump. Afterwards the sentinel is restored, so a third press does not chain into
                // another.
                if (airborne && sinceLast > 0 && sinceLast <= DOUBLE_JUMP_WINDOW) {
                    if (vharaxis) {
                        vharaxisGlideRequested = false;
                        if (mc.f_91074_.m_21255_()) {
                            // A second jump during a glide stops it.
                            mc.f_91074_.m_36321_();
                        }
                    }
                    // The stack four slots from the end of the cache decides whether the wings
                    // action applies, clamped to index 0 like the arsenal check.
                    boolean hasWings = ApexInventoryClientCache.get(Math.max(0,
                            ApexInventoryClientCache.slotCount() - 4)).m_150930_(Items.f_42741_);
                    if (SymbioteClientState.isHelperEnabled() && hasWings
                            && mc.f_91074_.m_20184_().f_82480_ < 0) {
                        ApexNetwork.arsenalAction(1); // jump mid-fall: open wings
                    } else {
                        ApexNetwork.toggleClimbingFlight();
                    }
                    lastJumpPressTick = Long.MIN_VALUE / 4L;
                } else {
                    // A single airborne Vharaxis press starts a glide locally only when falling
                    // faster than 0.02 per tick and not already gliding or requested. The request
                    // flag then lets the START phase keep the glide applied.
                    if (vharaxis && airborne && !vharaxisGlideRequested
                            && !mc.f_91074_.m_21255_()
                            && mc.f_91074_.m_20184_().f_82480_ < -0.02D) {
                        vharaxisGlideRequested = true;
                        mc.f_91074_.m_36320_();
                        // Ask the server to start the glide as well.
                        ApexNetwork.requestVharaxisGlide();
                    }
                    lastJumpPressTick = clientTickCounter;
                }
            }
            jumpWasDown = jumpDown;
        } else {
            jumpWasDown = false;
            attackWasDown = false;
            wWasDown = false;
            aWasDown = false;
            sWasDown = false;
            dWasDown = false;
        }
    }

    // --- Living Arsenal optical pixel ------------------------------------

    /** Tick of the pending first tentacle-launch press; -1 when none. */
    private static long pendingArsenalRTick = -1;
    /** A second press inside this many ticks fires arsenal action 3. */
    private static final long BUILD_DOUBLE_R_WINDOW_TICKS = 8;

    /**
     * Spawns three rising coloured dust particles per tick for the first 13 ticks after a Living
     * Arsenal tool appears in the main hand. The effect restarts each time the tool is newly
     * equipped. Disabling the helper or losing the player clears the equipped flag.
     */
    private static void livingArsenalPixels(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null || !SymbioteClientState.isHelperEnabled()) {
            arsenalWasEquipped = false;
            return;
        }
        ItemStack held = player.m_21205_();
        boolean equipped = held.m_41782_() && held.m_41783_().m_128471_("su_living_arsenal_tool");
        if (equipped && !arsenalWasEquipped) {
            arsenalBuildTick = 0;
        }
        arsenalWasEquipped = equipped;
        // The post-increment means ticks with arsenalBuildTick 0..12 spawn particles, while the
        // loop sees values 1..13.
        if (!equipped || arsenalBuildTick++ > 12) {
            return;
        }
        int color = ApexClientUtil.localAddonColor();
        // Unpacks 0xRRGGBB into 0..1 floats: 0xFF8000 gives r 1.0, g about 0.502 and b 0.0.
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(r, g, b), 0.58f);
        Vec3 start = player.m_20182_().m_82520_(0.0D, player.m_20192_() * 0.77D, 0.0D);
        Vec3 forward = player.m_20154_();
        start = start.m_82549_(forward.m_82490_(0.45D));
        // (-z, 0, x) is horizontal and perpendicular to the look vector, since its dot product
        // with (x, y, z) is zero; this offsets the origin sideways.
        Vec3 side = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82541_();
        start = start.m_82549_(side.m_82490_(0.19D));
        for (int i = 0; i < 3; i++) {
            // Progress lifts each particle up to 0.55 times progress: at build tick 13 with i = 2,
            // (13 + 0.7) / 12 is about 1.14, a lift of about 0.63.
            double progress = (arsenalBuildTick + i * 0.35D) / 12.0D;
            // Subtracting 0.5 before scaling by 0.15 centres the horizontal jitter on the start
            // point.
            double x = start.f_82479_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5D) * 0.15D;
            double y = start.f_82480_ + progress * 0.55D;
            double z = start.f_82481_ + (mc.f_91073_.f_46441_.m_188500_() - 0.5D) * 0.15D;
            mc.f_91073_.m_7106_(dust, x, y, z, 0.0D, 0.005D, 0.0D);
        }
    }

    /**
     * Locks movement only for the Virelle and Rose variants, and only while that variant's cache
     * reports both armor active and transforming for the given UUID. The variant comes from the
     * local symbiote state, not from the UUID.
     */
    private static boolean transformationMovementLocked(java.util.UUID playerUuid) {
        if (playerUuid == null) {
            return false;
        }
        String variantId = SymbioteClientState.getVariantId();
        if ("virelle".equals(variantId)) {
            return VirelleTransformationClientCache.isArmorActive(playerUuid)
                    && VirelleTransformationClientCache.isTransforming(playerUuid);
        }
        if ("rose".equals(variantId)) {
            return RoseTransformationClientCache.isArmorActive(playerUuid)
                    && RoseTransformationClientCache.isTransforming(playerUuid);
        }
        return false;
    }

    @net.minecraftforge.eventbus.api.SubscribeEvent
    public static void hideHunterNameTag(net.minecraftforge.client.event.RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        // A deployed hunter suit always hides the tag. Vharaxis needs its camouflage effect with
        // m_19564_ of at least 2, so a value of 1 still shows the tag.
        boolean hunterInvisible = SymbioteHunterContent.isDeployed(player);
        net.minecraft.world.effect.MobEffectInstance stealth =
                player.m_21124_(com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects.VHARAXIS_CAMOUFLAGE.get());
        boolean vharaxisInvisible = VharaxisClientCache.isVharaxis(player.m_20148_())
                && stealth != null && stealth.m_19564_() >= 2;
        if (hunterInvisible || vharaxisInvisible) {
            event.setResult(net.minecraftforge.eventbus.api.Event.Result.DENY);
        }
    }

    /** Clears cached client state on logout so nothing bleeds between worlds. */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ApexClientCache.clear();
        PlasmaClientCache.clear();
        KikoClientCache.clear();
        ViridianClientCache.clear();
        MaeveClientCache.clear();
        VexrenClientCache.clear();
        TenacityClientCache.clear();
        RayquazaClientCache.clear();
        ReaperClientCache.clear();
        RookClientCache.clear();
        NexusClientCache.clear();
        JuggernautClientCache.clear();
        BiohazardClientCache.clear();
        NoctyraClientCache.clear();
        NyctusClientCache.clear();
        VharaxisClientCache.clear();
        RavokClientCache.clear();
        MirraClientCache.clear();
        VesperaClientCache.clear();
        AllBlackClientCache.clear();
        GuardianTransformationClientCache.clear();
        PredatorTransformationClientCache.clear();
        CyanideTransformationClientCache.clear();
        MaulTransformationClientCache.clear();
        VesperaTransformationClientCache.clear();
        OrryxTransformationClientCache.clear();
        MaeveTransformationClientCache.clear();
        VeylTransformationClientCache.clear();
        NexusTransformationClientCache.clear();
        NegativeTransformationClientCache.clear();
        HybridTransformationClientCache.clear();
        AddonTransformationClientCache.clear();
        VoidbornTransformationClientCache.clear();
        VharaxisTransformationClientCache.clear();
        PredatorWeaponClientState.clear();
        PrinceTransformationClientCache.clear();
        BiohazardTransformationClientCache.clear();
        VirelleTransformationClientCache.clear();
        PraetyrTransformationClientCache.clear();
        EclipseTransformationClientCache.clear();
        RoseTransformationClientCache.clear();
        NetherackTransformationClientCache.clear();
        ViridianTransformationClientCache.clear();
        GoldenKnightTransformationClientCache.clear();
        JuggernautTransformationClientCache.clear();
        NyctusTransformationClientCache.clear();
        ReaperTransformationClientCache.clear();
        SymbioteRenderClientCache.clear();
        FaesaralFormClientCache.clear();
        VaelthornAdaptationClientCache.clear();
        VaelthornAdaptiveTextures.clear();
        GuardianAnimationClientState.clear();
        ApexInventoryClientCache.clear();
            SymbioteClientState.clear();
        SymbioteMessageState.clear();
        BondOverrideClientState.clear();
        VirelleSensoryClient.clear();
        // Edge flags and sentinels are reset together with clientTickCounter, so tick differences
        // measured in the next world start from the "no press" state.
        jumpWasDown = false;
        attackWasDown = false;
        dWasDown = false;
        sWasDown = false;
        aWasDown = false;
        wWasDown = false;
        abilityWheelOpened = false;
        formHoldTriggered = false;
        abilityWasDown = false;
        formWasDown = false;
          abilityPressTick = Long.MIN_VALUE / 4L;
          formPressTick = Long.MIN_VALUE / 4L;
          clientTickCounter = 0L;
          arsenalLastSync = -1_000_000L;
          lastJumpPressTick = Long.MIN_VALUE / 4L;
          vharaxisGlideRequested = false;
    }
}
