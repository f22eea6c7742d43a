/*
 * Connects through reflection to the vectorhud mod on the client, registers nanoGate as its gate,
 * and switches its HUD on whenever the nano scanner becomes ready. attach runs once, on the first
 * END-phase client tick; if it fails, every later tick returns early. While attached, each tick
 * tracks the current level and the gate result in static fields, so the HUD is toggled or its boot
 * replayed only when the gate turns from false to true. The nano theme command is retried until it
 * succeeds, and key mappings matched by VectorHudKeyScope are unbound on the first tick and every
 * 40 ticks after.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.obdenix.symbiotesunleashed.SymbiotesUnleashed;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.settings.KeyModifier;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class NanoVectorHudBridge {

    /**
     * attempted makes attach run at most once, even after a failure; attached gates all tick work
     * and is cleared if a later reflective call throws.
     */
    private static boolean attempted;
    private static boolean attached;
    /**
     * previousNanoActive holds the previous tick's gate result so activation happens only on a
     * rising edge; nanoThemeApplied stops theme retries after one success.
     */
    private static boolean previousNanoActive;
    private static boolean nanoThemeApplied;
    /**
     * Each warn flag limits its warning to one log entry until the condition clears.
     */
    private static boolean keybindScanWarned;
    private static boolean commandWarned;
    private static int clientTicks;
    /**
     * Compared by reference against the current level to detect a level change.
     */
    private static Object lastLevel;
    /**
     * Resolved once in attach and always invoked as static methods with a null receiver.
     */
    private static Method onlineMethod;
    private static Method toggleMethod;
    private static Method bootMethod;

    private NanoVectorHudBridge() {}

    /**
     * True only when the Minecraft instance, f_91074_ and f_91073_ all exist and
     * SymbioteHunterContent reports the nano scanner ready for f_91074_; the same method is handed
     * to the HUD as its gate.
     */
    public static boolean nanoGate() {
        Minecraft mc = Minecraft.m_91087_();
        return mc != null
                && mc.f_91074_ != null
                && mc.f_91073_ != null
                && SymbioteHunterContent.isNanoScannerReady(mc.f_91074_);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Skipping the START phase keeps all work to once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!attempted) attach();
        if (!attached) return;

        Minecraft mc = Minecraft.m_91087_();
        clientTicks++;
        // Rescans on ticks 1, 40, 80 and so on, so mappings that are rebound later get unbound
        // again.
        if (clientTicks == 1 || clientTicks % 40 == 0) unbindVectorKeys(mc);
        // Resetting here makes the next tick with a player and level count as a fresh activation.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            previousNanoActive = false;
            nanoThemeApplied = false;
            lastLevel = null;
            return;
        }
        // A new level clears both flags so the HUD is activated and themed again there.
        if (mc.f_91073_ != lastLevel) {
            lastLevel = mc.f_91073_;
            previousNanoActive = false;
            nanoThemeApplied = false;
        }

        boolean active = nanoGate();
        if (!active) {
            previousNanoActive = false;
            nanoThemeApplied = false;
            return;
        }

        // The theme is tried on the tick the gate opens, then every 40 ticks while it stays open,
        // until a run succeeds.
        if (!nanoThemeApplied && (!previousNanoActive || clientTicks % 40 == 0)) {
            nanoThemeApplied = selectNanoThemeLocally();
        }
        // On a rising edge the HUD is toggled on with mc if it reports offline, or its boot is
        // replayed if already online.
        if (!previousNanoActive) {
            try {
                if (!(Boolean) onlineMethod.invoke(null)) {
                    toggleMethod.invoke(null, mc);
                } else {
                    bootMethod.invoke(null);
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                // attempted stays true, so after this failure the bridge stays inactive for the
                // rest of the session.
                attached = false;
                SymbiotesUnleashed.LOGGER.error("Nano Tech could not activate VECTOR HUD", e);
            }
        }
        // active is always true at this point.
        previousNanoActive = active;
    }

    /**
     * Returns true only when the dispatcher has a vectorhud root node and runCommand reports
     * success; success clears commandWarned so a later failure logs again.
     */
    private static boolean selectNanoThemeLocally() {
        try {
            CommandDispatcher<CommandSourceStack> dispatcher = ClientCommandHandler.getDispatcher();
            if (dispatcher != null && dispatcher.getRoot().getChild("vectorhud") != null) {
                if (ClientCommandHandler.runCommand("vectorhud theme nano")) {
                    commandWarned = false;
                    return true;
                }
            }
        } catch (RuntimeException | LinkageError exception) {
            if (!commandWarned) {
                SymbiotesUnleashed.LOGGER.warn("Nano Tech could not select VECTOR HUD's NANO client theme", exception);
                commandWarned = true;
            }
            return false;
        }
        // Reached when the dispatcher is null, the vectorhud node is absent, or runCommand returns
        // false.
        if (!commandWarned) {
            SymbiotesUnleashed.LOGGER.warn("VECTOR HUD NANO theme command is unavailable on the client; existing theme was left unchanged. This build expects '/vectorhud theme nano'.");
            commandWarned = true;
        }
        return false;
    }

    /**
     * bound counts mappings matched by VectorHudKeyScope; changed counts those not already on
     * InputConstants.f_84822_, which are rebound to it with no modifier.
     */
    private static void unbindVectorKeys(Minecraft mc) {
        if (mc == null || mc.f_91066_ == null) return;
        int bound = 0;
        int changed = 0;
        for (KeyMapping mapping : mc.f_91066_.f_92059_) {
            String category = mapping.m_90858_();
            String name = mapping.m_90860_();
            String categoryName = Component.m_237115_(category).getString();
            if (!VectorHudKeyScope.isVectorHudKey(name, category, categoryName)) continue;
            bound++;
            if (!InputConstants.f_84822_.equals(mapping.getKey())) {
                mapping.setKeyModifierAndCode(KeyModifier.NONE, InputConstants.f_84822_);
                changed++;
            }
        }
        // The two refresh calls run only when at least one mapping actually changed, not on every
        // scan.
        if (changed > 0) {
            KeyMapping.m_90854_();
            mc.f_91066_.m_92169_();
            SymbiotesUnleashed.LOGGER.info("Unbound {} VECTOR HUD key mappings; other mods' bindings unchanged.", changed);
        }
        // An empty scan warns only from the 40th tick on, so the first-tick scan alone never
        // warns; any later match re-arms the warning.
        if (bound == 0 && !keybindScanWarned && clientTicks >= 40) {
            SymbiotesUnleashed.LOGGER.warn("VECTOR HUD key mappings were not identifiable by name or category; no other mod's bindings have been modified.");
            keybindScanWarned = true;
        } else if (bound > 0) {
            keybindScanWarned = false;
        }
    }

    /**
     * Sets attempted first so a failed attach is not retried; all four methods are looked up
     * before setGate is invoked, so attached becomes true only when every lookup and the gate
     * registration succeed.
     */
    private static void attach() {
        attempted = true;
        if (!ModList.get().isLoaded("vectorhud")) {
            SymbiotesUnleashed.LOGGER.warn("Nano Tech requires VECTOR HUD 2.4.x on the client");
            return;
        }
        try {
            Class<?> hud = Class.forName("technologies.next.client.SuperiorHud");
            Method setGate = hud.getMethod("setGate", BooleanSupplier.class);
            onlineMethod = hud.getMethod("isOnline");
            toggleMethod = hud.getMethod("toggle", Minecraft.class);
            bootMethod = hud.getMethod("replayBoot");
            setGate.invoke(null, (BooleanSupplier) NanoVectorHudBridge::nanoGate);
            attached = true;
            SymbiotesUnleashed.LOGGER.info("Nano Tech connected to VECTOR HUD (NANO theme, scoped key unbinding)");
        } catch (ReflectiveOperationException | LinkageError e) {
            SymbiotesUnleashed.LOGGER.error("VECTOR HUD 2.4.x integration API was unavailable", e);
        }
    }
}
