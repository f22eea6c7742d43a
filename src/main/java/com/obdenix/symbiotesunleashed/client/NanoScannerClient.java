/*
 * Client-side nano scanner: each client tick it finds the living entity the player is looking at,
 * counts how long the gaze stays on it, and once the required dwell is reached asks the server for
 * a scan. Replies arrive through receive, which files every entry in a local archive and promotes
 * it to the shown result only if it answers the current finished scan. render reads this shared
 * static state every frame to draw a progress ring at the crosshair and an animated panel showing
 * progress, the result or a waiting message. Logging out wipes all state so the next session
 * requests the archive again.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.compat.NanoScannerData;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.network.NanoScanResultPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class NanoScannerClient {
    /**
     * Dwell for targets not yet in the archive; at 20 ticks per second, 80 ticks matches the 4S
     * shown on the HUD, and 30 ticks matches 1.5S.
     */
    private static final int SCAN_TICKS = 80;
    private static final int KNOWN_SCAN_TICKS = 30;
    private static final int ACCENT = 0xFF57BEFF;
    /**
     * Insertion-ordered; receive removes before putting, so an updated entry moves to the end and
     * entries() lists it last.
     */
    private static final Map<String, NanoScannerData.Entry> ARCHIVE = new LinkedHashMap<>();
    /**
     * watchedId -1 means no target; requestId is the entity last asked for, and receive only
     * accepts a result while it equals watchedId.
     */
    private static int watchedId = -1, watchedTicks = 0, requiredTicks = SCAN_TICKS, requestId = -1;
    private static boolean archiveLoaded, wasActivated;
    /** Ticks until the scan request for the watched target may be sent again. */
    private static int responseTimeout;
    /**
     * latestTicks is how many more ticks the accepted result stays visible, and latestTargetId is
     * the entity it belongs to.
     */
    private static NanoScannerData.Entry latest;

    private static int latestTargetId = -1, latestTicks, animationTick;
    private static String watchedName = "";
    /** Animation tick at which the current scan result first became available. */
    private static int latestArrivalTick;
    /** Identity of the currently built HUD panel; a change restarts the build animation. */
    private static String panelIdentity = "";
    private static int panelBuildStartTick;
    private static final int PANEL_BUILD_TICKS = 11;

    private NanoScannerClient() {}

    /**
     * Runs once per tick in the END phase; any missing world, open screen, hidden HUD, pause or
     * lost gaze drops the current watch so dwell must start over.
     */
    @SubscribeEvent public static void clientTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) { clearTracking(); return; }
        boolean active = SymbioteHunterContent.isNanoScannerReady(mc.f_91074_);
        // Resetting wasActivated here makes the next activation request the archive again.
        if (!active) { clearTracking(); wasActivated = false; panelIdentity = ""; return; }
        // Request the archive on activation or when it has not been loaded yet.
        if (!wasActivated || !archiveLoaded) { archiveLoaded = true; ModNetwork.requestNanoArchive(); }
        wasActivated = true;
        // These counters advance before the screen and pause check below, so result display time
        // and the resend timeout still run out while a menu is open.
        animationTick++;
        if (responseTimeout > 0) responseTimeout--;
        if (latestTicks > 0) latestTicks--;
        if (mc.f_91080_ != null || mc.f_91066_.f_92062_ || mc.m_91104_()) { clearTracking(); return; }

        LivingEntity selected = gazeTarget(mc);
        if (selected == null) { clearTracking(); return; }

        int id = selected.m_19879_();
        // Switching targets resets progress and picks the dwell once, so an archive entry arriving
        // mid-scan does not shorten it; staying on the same target caps watchedTicks at
        // requiredTicks.
        if (id != watchedId) {
            watchedId = id; watchedTicks = 0;
            requiredTicks = isKnownSpecies(selected) ? KNOWN_SCAN_TICKS : SCAN_TICKS;
            requestId = -1; responseTimeout = 0; watchedName = selected.m_7755_().getString();
        } else watchedTicks = Math.min(requiredTicks, watchedTicks + 1);

        // Sends once when dwell completes, then resends every 80 ticks while no reply is accepted;
        // an accepted reply pushes the next rescan out until its display time runs out.
        if (watchedTicks >= requiredTicks && (requestId != id || responseTimeout == 0)) {
            requestId = id; responseTimeout = 80; ModNetwork.requestNanoScan(id);
        }
    }

    private static boolean isKnownSpecies(LivingEntity entity) {
        // && binds tighter than ||: a mob is known by its registry key, and a player counts as
        // known once any symbiote entry is archived.
        if (entity instanceof SymbioteMassEntity mass) return ARCHIVE.containsKey("symbiote:" + mass.getVariant().id());
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return typeId != null && ARCHIVE.containsKey("mob:" + typeId)
                || entity instanceof Player
                && ARCHIVE.keySet().stream().anyMatch(k -> k.startsWith("symbiote:"));
    }

    /** Uses the gaze direction, stopping the search at the first solid block. */
    private static LivingEntity gazeTarget(Minecraft mc) {
        // A 24-block ray from the eye is cut short at the first colliding block, with fluids
        // ignored, so targets behind walls are not picked.
        if (mc.f_91074_ == null || mc.f_91073_ == null) return null;
        Vec3 eye = mc.f_91074_.m_20299_(1.0F);
        Vec3 direction = mc.f_91074_.m_20252_(1.0F).m_82541_();
        double range = 24.0;
        Vec3 end = eye.m_82549_(direction.m_82490_(range));
        BlockHitResult block = mc.f_91073_.m_45547_(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
        if (block.m_6662_() != HitResult.Type.MISS) end = block.m_82450_();

        // The box spans the player's box stretched along the clipped ray and grown by 1.6 on every
        // side; it bounds both the exact ray test and the fallback search.
        AABB sweep = mc.f_91074_.m_20191_().m_82369_(end.m_82546_(eye)).m_82400_(1.6);
        EntityHitResult exact = ProjectileUtil.m_37304_(mc.f_91073_, mc.f_91074_, eye, end, sweep,
                entity -> entity instanceof LivingEntity && entity != mc.f_91074_
                        && entity.m_6087_() && entity.m_6084_());
        // A precise ray hit on a living, pickable, alive entity other than the player wins
        // outright; only a miss falls through to the tolerance search.
        if (exact != null && exact.m_82443_() instanceof LivingEntity living) return living;

        // Fallback: the living entity closest to the gaze line, with tolerance scaled by its size.
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity candidate : mc.f_91073_.m_6443_(LivingEntity.class, sweep,
                entity -> entity != mc.f_91074_ && entity.m_6087_() && entity.m_6084_())) {
            Vec3 point = candidate.m_20191_().m_82399_();
            Vec3 offset = point.m_82546_(eye);
            // Distance of the candidate's centre along the gaze; anything behind the eye or more
            // than half a block past range is skipped.
            double ahead = offset.m_82526_(direction);
            if (ahead < 0.0 || ahead > range + 0.5) continue;
            Vec3 lineCenter = eye.m_82549_(direction.m_82490_(ahead));
            Vec3 miss = point.m_82546_(lineCenter);
            // Horizontal and vertical misses are measured separately so tall and wide mobs get
            // their own tolerances.
            double horizontalMiss = Math.sqrt(miss.f_82479_ * miss.f_82479_ + miss.f_82481_ * miss.f_82481_);
            double verticalMiss = Math.abs(miss.f_82480_);
            // Tolerance grows with size but never drops below the floors: width 0.6 gives 0.39,
            // raised to 0.9, while width 3 gives 1.95; height 1.8 gives 0.99, raised to 1.1.
            double allowance = Math.max(0.9, candidate.m_20205_() * 0.65);
            double allowanceY = Math.max(1.1, candidate.m_20206_() * 0.55);
            if (horizontalMiss > allowance || verticalMiss > allowanceY) continue;
            // Vertical miss counts less and distance only breaks near ties: horizontal 0.5,
            // vertical 1.0, ahead 10 scores 0.5 + 0.45 + 0.2 = 1.15.
            double score = horizontalMiss + verticalMiss * 0.45 + ahead * 0.02;
            if (score < bestScore) { bestScore = score; best = candidate; }
        }
        return best;
    }

    /**
     * Only the current watch is reset; the accepted result and its timers survive, so a finished
     * readout keeps showing until latestTicks runs out.
     */
    private static void clearTracking() {
        watchedId = -1; watchedTicks = 0; requiredTicks = SCAN_TICKS; requestId = -1; responseTimeout = 0; watchedName = "";
    }

    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut e) {
        ARCHIVE.clear(); archiveLoaded = false; latest = null; latestTargetId = -1; latestTicks = 0; latestArrivalTick = 0;
        wasActivated = false; animationTick = 0; panelIdentity = ""; clearTracking();
    }

    /**
     * A clear packet wipes the archive and marks it loaded; otherwise the entry is always
     * archived, even when it is not shown.
     */
    public static void receive(NanoScanResultPacket packet) {
        if (packet.clearArchive()) { ARCHIVE.clear(); archiveLoaded = true; return; }
        NanoScannerData.Entry entry = packet.entry();
        if (entry == null) return;
        ARCHIVE.remove(entry.key()); ARCHIVE.put(entry.key(), entry);

        // Shown only when the reply matches the target still being watched and its dwell is
        // complete, so replies for abandoned targets only update the archive.
        if (requestId != watchedId || requestId < 0 || watchedTicks < requiredTicks) return;
        latest = entry;
        latestTargetId = requestId;
        // The result is displayed for 240 ticks, and the same target is rescanned when it
        // expires.
        responseTimeout = 240;
        latestTicks = 240;
        // The arrival tick delays the secondary biomass section in render.
        latestArrivalTick = animationTick;
    }

    /**
     * A fresh list, so callers cannot alter the archive through it.
     */
    public static List<NanoScannerData.Entry> entries() { return new ArrayList<>(ARCHIVE.values()); }

    /**
     * Opens only while the scanner is ready and no other screen is up, then asks the server for an
     * up-to-date archive.
     */
    public static void openDossier() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || !SymbioteHunterContent.isNanoScannerReady(mc.f_91074_) || mc.f_91080_ != null) return;
        mc.m_91152_(new NanoScanDossierScreen());
        ModNetwork.requestNanoArchive();
    }

    public static void render(ForgeGui gui, GuiGraphics g, float pt, int sw, int sh) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) return;
        boolean active = SymbioteHunterContent.isNanoScannerReady(mc.f_91074_);
        if (!active || mc.f_91080_ != null) return;

        // The tactical targeting HUD is only active in first person.
        boolean tacticalHud = mc.f_91066_.m_92176_().m_90612_()
                && SymbioteHunterContent.isTacticalTargetingActive(mc.f_91074_)
                && NanoSuitDisplaySettings.tacticalHud()
                && NanoSuitDisplaySettings.autoTargetingEnabled();

        // True for any tracked target, including one whose dwell is complete and awaiting a reply.
        boolean scanning = watchedId >= 0;
        if (scanning && NanoSuitDisplaySettings.scanRing())
            renderCrosshairCircle(g, sw / 2 - 1, sh / 2 - 1, (float) watchedTicks / requiredTicks, pt);
        // With nothing to show, panelIdentity is cleared so the next panel plays its build
        // animation from the start.
        if (!NanoSuitDisplaySettings.scannerHud() || !scanning && latestTicks <= 0) {
            if (!scanning && latestTicks <= 0) panelIdentity = "";
            return;
        }

        int x = 8, y = 9;
        // Moves below the tactical threat panels when those are drawn.
        if (tacticalHud && NanoTacticalTargetingClient.showThreatPanels(mc)) y = 126;
        // A quarter of the screen clamped to 174..224, then to the screen minus margins: width 800
        // gives 200, 400 gives 174, 1200 gives 224.
        int w = Math.min(224, Math.max(174, sw / 4));

        w = Math.min(w, sw - 16);
        // Looking at a different entity hides the old result, while looking away entirely keeps it
        // visible.
        boolean resultReady = latest != null && latestTicks > 0 && (!scanning || watchedId == latestTargetId);
        boolean hasBioscan = resultReady && latest.symbiote() != null;
        // 24 ticks is the 1.2S secondary scan the panel announces.
        boolean symbiotePhaseUnlocked = hasBioscan && animationTick - latestArrivalTick >= 24;
        // Squared distance under 64 means within 8 blocks; the warning fires if the target or its
        // symbiote rates HIGH or EXTREME.
        boolean nearbyDanger = resultReady && mc.f_91073_ != null && latestTargetId >= 0
                && mc.f_91073_.m_6815_(latestTargetId) != null
                && mc.f_91074_.m_20280_(mc.f_91073_.m_6815_(latestTargetId)) < 64.0
                && ("HIGH".equals(latest.threat()) || "EXTREME".equals(latest.threat())
                    || hasBioscan && ("HIGH".equals(latest.symbiote().threat())
                        || "EXTREME".equals(latest.symbiote().threat())));

        List<HudLine> lines = new ArrayList<>();

        // Scan in progress.
        if (scanning && watchedTicks < requiredTicks) {
            addHudLine(mc, lines, watchedName, w, 0xFFE1EDF9, false);
            addHudLine(mc, lines, requiredTicks == KNOWN_SCAN_TICKS
                    ? "KNOWN SPECIES // EXPRESS SCAN: 1.5S"
                    : "NEW SPECIES // FULL SCAN: 4S", w, ACCENT, false);
            // Example: 15 of 30 ticks gives 50%; the label reads IDENTIFYING below 30%, which is
            // under 24 ticks for a full scan.
            int percent = Math.round(watchedTicks * 100f / requiredTicks);
            String phase = watchedTicks < requiredTicks * 0.30f ? "IDENTIFYING" : "ANALYZING";
            addHudLine(mc, lines, phase + "... " + percent + "%", w, 0xFF78C5FE, false);

        // Cached data is shown while an asynchronous rescan runs.
        } else if (resultReady) {
            addHudLine(mc, lines, latest.name() + " // " + latest.phenotype(), w, 0xFFF2F7FF, false);
            addHudLine(mc, lines, "THREAT: " + latest.threat() + "  //  " + latest.host(), w, 0xFF8DC6FF, false);
            addHudLine(mc, lines, "HEALTH: " + Math.round(latest.health()) + "/"
                    + Math.round(latest.maxHealth()), w, 0xFFB9DFFF, false);
            // Biomass counts as found from a bioscan, a symbiote archive key or a species label
            // starting with SYMBIOTE.
            boolean biomassFound = hasBioscan || latest.key().startsWith("symbiote:") || latest.species().startsWith("SYMBIOTE");
            addHudLine(mc, lines, "BIOMASS: " + (biomassFound ? "DETECTED" : "NONE"), w,
                    biomassFound ? 0xFF8AF4D6 : 0xFFB9DFFF, false);
            addHudLine(mc, lines, "PURPOSES: " + latest.purpose(), w, 0xFFE2EBFD, false);
            addHudLine(mc, lines, "WEAKNESS: " + latest.weakness(), w, 0xFFF5D2B2, false);
            addHudLine(mc, lines, "TACTICS: " + latest.abilities(), w, 0xFFADE0F9, false);
            addHudLine(mc, lines, "CONTAINMENT: " + latest.containment(), w, 0xFF98CCE9, false);
            if (hasBioscan && !symbiotePhaseUnlocked)
                addHudLine(mc, lines, "BIOMASS DETECTED // SECONDARY SCAN 1.2S", w, 0xFF8AF4D6, true);
            if (symbiotePhaseUnlocked) {
                NanoScannerData.Entry symbiote = latest.symbiote();
                addHudLine(mc, lines, "SECONDARY BIOMASS PROFILE", w, 0xFF8AF4D6, true);
                addHudLine(mc, lines, symbiote.name() + " // " + symbiote.phenotype(), w, 0xFFF2F7FF, true);
                addHudLine(mc, lines, "THREAT: " + symbiote.threat() + " / " + symbiote.host(), w, 0xFF8DC6FF, true);
                addHudLine(mc, lines, "WEAKNESS: " + symbiote.weakness(), w, 0xFFF5D2B2, true);
                addHudLine(mc, lines, "POWERS: " + symbiote.abilities(), w, 0xFFADE0F9, true);
                addHudLine(mc, lines, "CONTAINMENT: " + symbiote.containment(), w, 0xFF98CCE9, true);
            }
            if (nearbyDanger) addHudLine(mc, lines, "CAUTION: HIGH-RISK TARGET NEARBY", w, 0xFFFFC18D, false);
            addHudLine(mc, lines, "ARCHIVE: U > SCANNER TAB", w, ACCENT, false);
        } else {
            // Reached when the dwell is complete but no matching reply has been accepted yet.
            addHudLine(mc, lines, "VALIDATING BIOLOGICAL SIGNATURE", w, 0xFF74EBC9, false);
            addHudLine(mc, lines, "Maintaining target lock...", w, 0xFFB9DFFF, false);
        }

        int textBottomPadding = 14;
        // Header 26 px plus 12 per line, plus 14 for the progress bar while scanning: three
        // scanning lines give 26 + 36 + 14 = 76; h then fits the room left on screen, never below
        // 36.
        int desiredHeight = 26 + lines.size() * 12 + (scanning && watchedTicks < requiredTicks ? textBottomPadding : 0);
        int h = Math.min(desiredHeight, Math.max(36, sh - y - 5));

        // Any change in this key, such as target:42:scanning becoming target:42:result, restarts
        // the build animation.
        String identity = (scanning ? "target:" + watchedId : "result:" + latestTargetId)
                + (resultReady ? symbiotePhaseUnlocked ? ":symbiote" : ":result" : ":scanning");
        if (!identity.equals(panelIdentity)) { panelIdentity = identity; panelBuildStartTick = animationTick; }
        // Reveal fraction from 0 to 1 over 11 ticks, smoothed by the partial tick.
        float reveal = Mth.m_14036_((animationTick + pt - panelBuildStartTick) / (float) PANEL_BUILD_TICKS, 0f, 1f);
        drawCenterOutPanel(g, x, y, w, h, reveal);
        int center = x + w / 2;
        // The first scissor grows from the panel centre with reveal so the title and text appear
        // with the background.
        int visibleHalf = Math.max(1, (int) Math.ceil((w / 2f) * reveal));
        int visibleVerticalHalf = Math.max(1, (int) Math.ceil((h / 2f) * reveal));
        g.m_280588_(Math.max(x, center - visibleHalf), Math.max(y, y + h / 2 - visibleVerticalHalf),
                Math.min(x + w, center + visibleHalf + 1), Math.min(y + h, y + h / 2 + visibleVerticalHalf + 1));
        g.m_280056_(mc.f_91062_, "BIOMETRIC SCANNER", x + 7, y + 7, ACCENT, false);

        // Long dossiers scroll slowly; short scans remain perfectly still.
        int overflow = Math.max(0, desiredHeight - h);
        // Scrolls one pixel every two ticks down to the overflow, holds there for 46 steps, then
        // jumps back: overflow 20 gives a 66-step cycle.
        int scroll = overflow == 0 ? 0 : Math.min(overflow, (animationTick / 2) % (overflow + 46));
        int textY = y + 23 - scroll;
        // Second scissor keeps scrolled text inside the body below the title.
        g.m_280588_(x + 3, y + 20, x + w - 3, y + h - 3);
        for (HudLine line : lines) {
            // Secondary-profile lines get a shaded band with an accent bar and a deeper indent.
            if (line.secondary()) { g.m_280509_(x + 5, textY - 2, x + w - 5, textY + 11, 0xBB0C2A42);
                g.m_280509_(x + 5, textY - 2, x + 7, textY + 11, ACCENT); }
            g.m_280649_(mc.f_91062_, line.text(), x + (line.secondary() ? 11 : 7), textY, line.color(), false);
            textY += 12;
        }
        if (scanning && watchedTicks < requiredTicks) {
            g.m_280509_(x + 7, textY + 1, x + w - 7, textY + 6, 0xFF0D2E48);
            // Bar fill grows with dwell progress across the inner width.
            g.m_280509_(x + 7, textY + 1, x + 7 + Math.round((w - 14f) * watchedTicks / requiredTicks), textY + 6, ACCENT);
        }
        // Two pops match the two scissor regions pushed above.
        g.m_280618_();
        g.m_280618_();
    }

    /** Draws the panel background, revealing it outward from the center as progress goes from 0 to 1. */
    private static void drawCenterOutPanel(GuiGraphics g, int x, int y, int w, int h, float reveal) {
        // Once fully revealed, the plain background, top accent and left edge are drawn directly.
        if (reveal >= 0.999f) {
            g.m_280509_(x, y, x + w, y + h, 0xE405121F);
            g.m_280509_(x, y, x + w, y + 2, ACCENT);
            g.m_280509_(x, y, x + 2, y + h, 0xFF24689B);
            return;
        }
        int center = x + w / 2;
        // Rows of 4 px open later the farther they are from the vertical centre: at reveal 0.5 an
        // edge row shows (0.5 - 0.2) / 0.8 = 0.375 of its half width.
        for (int row = 0; row < h; row += 4) {
            float distance = Math.abs(row + 2f - h / 2f) / Math.max(1f, h / 2f);
            float rowReveal = Mth.m_14036_((reveal - distance * 0.20f) / 0.80f, 0f, 1f);
            int rowHalf = Math.round((w / 2f) * rowReveal);
            if (rowHalf < 1) continue;
            int left = Math.max(x, center - rowHalf), right = Math.min(x + w, center + rowHalf + 1);
            g.m_280509_(left, y + row, right, Math.min(y + h, y + row + 4), 0xE405121F);
            if (row == 0) g.m_280509_(left, y, right, y + 2, ACCENT);
        }
        // A one-pixel top seam tracks the raw reveal so the opening edge is always visible.
        int seam = Math.round((w / 2f) * reveal);
        if (seam > 0) g.m_280509_(Math.max(x, center - seam), y, Math.min(x + w, center + seam), y + 1, ACCENT);
    }

    /**
     * One wrapped line of HUD text; secondary marks lines of the symbiote profile.
     */
    private record HudLine(FormattedCharSequence text, int color, boolean secondary) {}

    private static void addHudLine(Minecraft mc, List<HudLine> lines, String value, int panelWidth, int color, boolean secondary) {
        // Secondary lines wrap narrower to fit their indent, with at least 32 px of width.
        int textWidth = Math.max(32, panelWidth - (secondary ? 25 : 18));
        for (FormattedCharSequence part : mc.f_91062_.m_92923_(Component.m_237113_(value), textWidth)) lines.add(new HudLine(part, color, secondary));
    }

    /** Draws a ring of 48 dots filled by scan progress, with a spinning marker. */
    private static void renderCrosshairCircle(GuiGraphics g, int cx, int cy, float progress, float pt) {
        // Dot i lights when i <= progress * 48, so dot 0 is lit even at zero progress.
        int radius = 14, segments = 48;
        for (int i = 0; i < segments; i++) {
            double angle = Math.PI * 2.0 * i / segments;
            int px = cx + (int) Math.round(Math.cos(angle) * radius), py = cy + (int) Math.round(Math.sin(angle) * radius);
            g.m_280509_(px, py, px + 1, py + 1, i <= progress * segments ? 0xFF4BC8FF : 0xA71B4669);
        }
        // Advances 0.13 radians per tick, circling about every 48 ticks.
        double sweep = (animationTick + pt) * 0.13;               // A compact moving readout point.
        int dx = cx + (int) Math.round(Math.cos(sweep) * radius), dy = cy + (int) Math.round(Math.sin(sweep) * radius);
        g.m_280509_(dx - 1, dy - 1, dx + 2, dy + 2, 0xFF98F3FF);
        // A finished dwell adds markers at the ring's left and right edges.
        if (progress >= 1f) { g.m_280509_(cx - radius - 1, cy - 1, cx - radius + 2, cy + 1, 0xFF93FFED);
        g.m_280509_(cx + radius - 1, cy - 1, cx + radius + 2, cy + 1, 0xFF93FFED); }
    }
}
