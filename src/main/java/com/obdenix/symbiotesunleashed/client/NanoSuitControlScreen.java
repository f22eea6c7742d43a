/*
 * Draws a six-tab control panel for the local player's nano suit and keeps a few toggle buttons in
 * step with the selected tab. The layout method sizes the panel from the screen, stores the panel
 * and content rectangles in fields that every painter reads, and adds the navigation, close,
 * archive and settings buttons. Each frame paints the frame and the module slot strip, clips to
 * the content band, and hands off to one tab painter chosen by `tab`. `syncButtons` must run after
 * any tab or setting change so button flags and labels match. The tick hook closes the screen once
 * the player no longer wears the hunter chestplate.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.BlackExpanseEvents;
import com.obdenix.symbiotesunleashed.compat.NanoScannerData;
import com.obdenix.symbiotesunleashed.compat.NanoSuitJetpackSystem;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

public final class NanoSuitControlScreen extends Screen {
    private static final int CYAN = 0xFF62D4FF;
    private static final int BLUE = 0xFF3E8BC4;
    private static final int TEXT = 0xFFE4F5FF;
    private static final int MUTED = 0xFF8DAFC7;
    private static final int MINT = 0xFF8AF4D6;
    private static final int WARNING = 0xFFFF9F9F;
    /**
     * Order must match the `Tab` enum, because button index `i` selects `Tab.values()[i]` and the
     * header prints `NAMES[tab.ordinal()]`.
     */
    private static final String[] NAMES = {"OVERVIEW", "WEAPONS", "SCANNER", "FLIGHT", "MODULES", "SETTINGS"};
    /**
     * The layout method never resets this, so rebuilding the buttons keeps the chosen tab.
     */
    private Tab tab = Tab.OVERVIEW;
    /**
     * These geometry fields stay zero until the layout method runs, and every draw helper reads
     * them.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int contentTop;
    private int contentBottom;
    private int ticks;
    /**
     * These stay null until the layout method assigns them, which is why `syncButtons` checks for
     * null first.
     */
    private Button archive;
    private Button autoTargeting;
    private Button ores;

    public NanoSuitControlScreen() {
        super(Component.m_237113_("Nano Tech Control Center"));
    }

    @Override
    protected void m_7856_() {
        // The panel is capped at 560x356 and otherwise leaves a 9-pixel margin per side. For
        // example, a 400-wide screen gives `panelWidth` 382 and `left` 9.
        panelWidth = Math.min(560, f_96543_ - 18);
        panelHeight = Math.min(356, f_96544_ - 16);
        left = (f_96543_ - panelWidth) / 2;
        top = (f_96544_ - panelHeight) / 2;
        // The content band skips the 51-pixel header and the 57-pixel navigation area. With
        // `panelHeight` 356 the band is 248 pixels tall.
        contentTop = top + 51;
        contentBottom = top + panelHeight - 57;

        // The 34 pixels are 12-pixel outer margins plus two 5-pixel gaps, so three buttons fill a
        // row. For example, a 560-wide panel gives `navWidth` 175.
        int navWidth = (panelWidth - 34) / 3;
        int y = top + panelHeight - 50;
        // `i % 3` picks the column and `i / 3` the row, so six names make two rows of three, 23
        // pixels apart.
        for (int i = 0; i < NAMES.length; i++) {
            // The loop index is copied so the lambda captures an effectively final value.
            int target = i;
            m_142416_(Button.m_253074_(Component.m_237113_(NAMES[i]), button -> {
                        tab = Tab.values()[target];
                        syncButtons();
                    }).m_252987_(left + 12 + (i % 3) * (navWidth + 5), y + (i / 3) * 23, navWidth, 20)
                    .m_253136_());
        }
        m_142416_(Button.m_253074_(Component.m_237113_("X"), button -> m_7379_())
                .m_252987_(left + panelWidth - 27, top + 9, 17, 17).m_253136_());

        // The archive button is right-aligned 18 pixels from the edge. Its `max` keeps it at least
        // 44 below `contentTop`, under the scanner's header lines, even on short panels.
        int bw = Math.min(182, panelWidth - 42);
        int bx = left + panelWidth - bw - 18;
        int by = Math.max(contentTop + 44, contentBottom - 26);
        // The archive request is sent first, then the dossier screen opens with this screen passed
        // to it.
        archive = m_142416_(Button.m_253074_(Component.m_237113_("OPEN COMPLETE ARCHIVE"), button -> {
                    ModNetwork.requestNanoArchive();
                    f_96541_.m_91152_(new NanoScanDossierScreen(this));
                }).m_252987_(bx, by, bw, 20).m_253136_());
        int sx = left + 16;
        int sw = Math.min(192, panelWidth - 32);
        // Both toggles sit at fixed offsets under the settings tab's first text lines, at most 192
        // wide.
        autoTargeting = m_142416_(Button.m_253074_(Component.m_237113_("NANO AUTO TARGETING"), button -> {
                    NanoSuitDisplaySettings.toggleAutoTargeting();
                    syncButtons();
                }).m_252987_(sx, contentTop + 45, sw, 20).m_253136_());
        ores = m_142416_(Button.m_253074_(Component.m_237113_("MINERAL TRACKING"), button -> {
                    NanoSuitDisplaySettings.toggleOreTracking();
                    syncButtons();
                }).m_252987_(sx, contentTop + 72, sw, 20).m_253136_());
        // This first sync sets the button flags and labels for the starting tab before any click.
        syncButtons();
    }

    private void syncButtons() {
        // All three buttons are assigned together, so testing `archive` alone is enough.
        if (archive == null) return;
        // The archive flag is true only on SCANNER and both toggle flags only on SETTINGS. The
        // labels are rebuilt from the current settings so they read ON or OFF after each toggle.
        archive.f_93624_ = tab == Tab.SCANNER;
        autoTargeting.f_93624_ = ores.f_93624_ = tab == Tab.SETTINGS;
        autoTargeting.m_93666_(Component.m_237113_("NANO AUTO TARGETING: "
                + (NanoSuitDisplaySettings.autoTargetingEnabled() ? "ON" : "OFF")));
        ores.m_93666_(Component.m_237113_("MINERAL TRACKING: "
                + (NanoSuitDisplaySettings.oreTracking() ? "ON" : "OFF")));
    }

    @Override
    public void m_86600_() {
        ticks++;
        // While there is no client or player the screen stays open; it closes only for a present
        // player without the hunter chestplate.
        if (f_96541_ != null && f_96541_.f_91074_ != null
                && !SymbioteHunterContent.hasHunterChestplate(f_96541_.f_91074_)) {
            m_7379_();
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Fills are painted back to front, so each later rectangle covers the earlier ones.
        m_280273_(graphics);
        graphics.m_280509_(left, top, left + panelWidth, top + panelHeight, 0xF0071524);
        graphics.m_280509_(left, top, left + panelWidth, top + 3, CYAN);
        graphics.m_280509_(left, top, left + 2, top + panelHeight, BLUE);
        graphics.m_280509_(left + 8, top + 36, left + panelWidth - 8, top + 37, 0xFF29506C);
        draw(graphics, "NANO TECHNOLOGY // OPERATING SYSTEM", left + 13, top + 9, CYAN);
        draw(graphics, "SUIT CONTROL CENTER  /  " + NAMES[tab.ordinal()], left + 13, top + 22, TEXT);

        // The slot strip has four 27-pixel cells, 32 apart, starting 160 from the right edge. Slot
        // 1 is always available, 2 needs the jetpack module, 3 needs the eye module and 4 never
        // is. Unavailable letters are muted and the selected one is mint.
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            ItemStack nano = suit();
            int selected = SymbioteHunterContent.nanoSelectedSlot(nano);
            int baseX = left + panelWidth - 160;
            for (int slot = 1; slot <= 4; slot++) {
                int sx = baseX + (slot - 1) * 32;
                boolean available = switch (slot) {
                    case 1 -> true;
                    case 2 -> SymbioteHunterContent.hasJetpackModule(nano);
                    case 3 -> SymbioteHunterContent.hasEyeModule(nano);
                    default -> false;
                };
                graphics.m_280509_(sx, top + 11, sx + 27, top + 32, selected == slot ? 0xCC17628E : 0xCC0D2537);
                graphics.m_280509_(sx, top + 11, sx + 27, top + 12, selected == slot ? CYAN : 0xFF36536A);
                graphics.m_280137_(f_96547_, switch (slot) {
                    case 1 -> "S";
                    case 2 -> "J";
                    case 3 -> "E";
                    default -> "-";
                }, sx + 14, top + 16, available ? (selected == slot ? MINT : TEXT) : MUTED);
            }
        }

        graphics.m_280509_(left + 8, contentBottom + 4, left + panelWidth - 8, contentBottom + 5, 0xFF2C5A7A);
        // Tab content is clipped to the content band. The matching call after the switch ends
        // clipping before `super` draws the buttons, so navigation buttons outside the band still
        // show.
        graphics.m_280588_(left + 9, contentTop, left + panelWidth - 9, contentBottom + 1);
        switch (tab) {
            case OVERVIEW -> overview(graphics, mouseX, mouseY, partialTick);
            case WEAPONS -> weapons(graphics);
            case SCANNER -> scanner(graphics);
            case FLIGHT -> flight(graphics);
            case MODULES -> modules(graphics);
            case SETTINGS -> settings(graphics);
        }
        graphics.m_280618_();
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void overview(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // `overview` and the other tab painters use `f_96541_` unchecked, relying on the caller
        // having a client.
        if (f_96541_.f_91074_ == null) return;
        ItemStack suit = suit();
        // Integrity is measured against a fixed total of 1000. For example, 250 gives a fraction
        // of 0.25, which is not below 0.25, so the bar stays cyan.
        int integrity = SymbioteHunterContent.durability(suit);
        int total = 1000;
        // Below 460 pixels wide, bars narrow to 95, the environment column is skipped and the
        // preview centres exactly.
        boolean compact = panelWidth < 460;
        int cx = left + (compact ? panelWidth / 2 : panelWidth / 2 + 4);
        int previewBottom = contentBottom - 34;
        // Preview scale is two fifths of the available height, clamped to 27..55. A 248 band gives
        // 214 → 85 → 55. A 100 band gives max(72, 66) = 72 → 28.
        int previewHeight = Math.max(72, contentBottom - contentTop - 34);
        int previewScale = Math.min(55, Math.max(27, previewHeight * 2 / 5));
        int legendX = left + 15;
        section(graphics, "ARMOR DIAGNOSTICS", legendX, contentTop + 6);
        bar(graphics, legendX, contentTop + 26, compact ? 95 : 140,
                "INTEGRITY " + integrity + "/" + total, integrity / (float) total);
        // Status is checked in priority order: deployed, eye scanning, forming, then retracted.
        // Only the deployed state is drawn in mint.
        draw(graphics, SymbioteHunterContent.isDeployed(f_96541_.f_91074_)
                        ? "STATUS: DEPLOYED" : SymbioteHunterContent.isEyeScanning(f_96541_.f_91074_)
                        ? "STATUS: EYE SCANNER ACTIVE"
                        : SymbioteHunterContent.isDeploying(f_96541_.f_91074_)
                        ? "STATUS: FORMING" : "STATUS: RETRACTED",
                legendX, contentTop + 63,
                SymbioteHunterContent.isDeployed(f_96541_.f_91074_) ? MINT : WARNING);
        int partY = contentTop + 80;
        bar(graphics, legendX, partY, compact ? 95 : 140, "HEAD",
                SymbioteHunterContent.sectionDurabilityRatio(suit, SymbioteHunterContent.SuitSection.HEAD));
        bar(graphics, legendX, partY + 24, compact ? 95 : 140, "CHEST",
                SymbioteHunterContent.sectionDurabilityRatio(suit, SymbioteHunterContent.SuitSection.CHEST));
        bar(graphics, legendX, partY + 48, compact ? 95 : 140, "ARMS",
                SymbioteHunterContent.sectionDurabilityRatio(suit, SymbioteHunterContent.SuitSection.ARMS));
        bar(graphics, legendX, partY + 72, compact ? 95 : 140, "LEGS",
                SymbioteHunterContent.sectionDurabilityRatio(suit, SymbioteHunterContent.SuitSection.LEGS));
        if (SymbioteHunterContent.isRegrowing(suit)) {
            // Each line's y is capped against `contentBottom` so it stays inside the clip on short
            // panels.
            draw(graphics, "RECOVERING / SUIT LOCKED", legendX, Math.min(partY + 96, contentBottom - 28),
                    WARNING);
            // Remaining ticks are clamped at zero, and adding 19 before dividing by 20 rounds up
            // to whole seconds. For example, 21 ticks shows 2S and 0 ticks shows 0S.
            long remaining = Math.max(0L, SymbioteHunterContent.regrowthEnd(suit)
                    - f_96541_.f_91074_.m_9236_().m_46467_());
            draw(graphics, "READY IN: " + ((remaining + 19L) / 20L) + "S",
                    legendX, Math.min(partY + 111, contentBottom - 13), MUTED);
        } else if (integrity < total) {
            draw(graphics, "PASSIVE REPAIR: 1 PT / 1.5 SEC",
                    legendX, Math.min(partY + 96, contentBottom - 28), MINT);
        }
        if (!compact) {
            int dx = left + panelWidth - 148;
            section(graphics, "ENVIRONMENT", dx, contentTop + 6);
            boolean expanse = BlackExpanseEvents.isBlackExpanse(f_96541_.f_91074_.m_9236_());
            draw(graphics, expanse ? "BLACK EXPANSE" : "STANDARD REALM", dx, contentTop + 25, TEXT);
            draw(graphics, expanse ? "GRAVITY: 50%" : "GRAVITY: NORMAL", dx, contentTop + 42, MUTED);
            draw(graphics, expanse ? "FUEL USE: -75%" : "FUEL USE: NORMAL", dx, contentTop + 59, MINT);
            // A deployed suit in the expanse reads protected and an undeployed one reads exposed
            // in warning colour. Any other realm reads standard.
            draw(graphics, expanse && SymbioteHunterContent.isDeployed(f_96541_.f_91074_)
                            ? "HAZARDS: PROTECTED" : expanse ? "HAZARD: EXPOSED" : "HAZARDS: STANDARD",
                    dx, contentTop + 76, expanse && !SymbioteHunterContent.isDeployed(f_96541_.f_91074_)
                            ? WARNING : MINT);
            section(graphics, "FLIGHT SYSTEM", dx, contentTop + 108);
            draw(graphics, SymbioteHunterContent.hasJetpackModule(suit)
                            ? "CELL: " + NanoSuitJetpackSystem.fuelPercent(suit) + "%" : "NO MODULE",
                    dx, contentTop + 127, TEXT);
        }
        // This translucent backdrop, 96 wide, is centred on the preview column.
        graphics.m_280509_(cx - 48, contentTop + 5, cx + 48, contentBottom - 5, 0x3C174766);
        // The local player entity is rendered as the preview at `cx` and `previewBottom`. It uses
        // the computed scale, a Z rotation of pi, and an identity second rotation.
        InventoryScreen.m_280432_(graphics, cx, previewBottom, previewScale,
                new Quaternionf().rotateZ((float) Math.PI),
                new Quaternionf(), f_96541_.f_91074_);
        drawCentered(graphics, SymbioteHunterContent.isDeployed(f_96541_.f_91074_)
                ? "LIVE ARMOR MODEL" : "HOST / SUIT RETRACTED", cx,
                contentBottom - 17, CYAN);
        // The tooltip hit box is the backdrop inset 3 pixels per side, stopping above the caption
        // line.
        if (mouseX >= cx - 45 && mouseX <= cx + 45 && mouseY >= contentTop + 5
                && mouseY <= contentBottom - 22) {
            graphics.m_280618_();
            graphics.m_280557_(f_96547_, Component.m_237113_(
                    "Overall Nano Suit integrity: " + integrity + "/" + total), mouseX, mouseY);
            graphics.m_280588_(left + 9, contentTop, left + panelWidth - 9, contentBottom + 1);
        }
    }

    private void weapons(GuiGraphics graphics) {
        // Every weapon entry is fixed text 31 pixels apart, and no suit state is read.
        int x = left + 17;
        int y = contentTop + 10;
        section(graphics, "TACTICAL WEAPON SYSTEMS", x, y);
        y += 25;
        field(graphics, x, y, "ACTIVE DEFENSE", "NANO SHELL / ARMOR PROTECTION", MINT);
        y += 31;
        field(graphics, x, y, "REPULSOR SYSTEM", "RESERVED FOR FUTURE MODULE", MUTED);
        y += 31;
        field(graphics, x, y, "ARM CANNON", "DESIGN STAGE - NOT INSTALLED", MUTED);
        y += 31;
        field(graphics, x, y, "TARGET ACQUISITION", "BIOMETRIC SCANNER ONLINE", CYAN);
        y += 31;
        draw(graphics, "Weapon formation and combat tuning will be added separately.",
                x, y, MUTED);
    }

    private void scanner(GuiGraphics graphics) {
        int x = left + 17;
        int y = contentTop + 8;
        section(graphics, "BIOLOGICAL RESEARCH DATABASE", x, y);
        y += 21;
        List<NanoScannerData.Entry> entries = NanoScannerClient.entries();
        draw(graphics, "ARCHIVED SIGNATURES: " + entries.size(), x, y, TEXT);
        y += 19;
        draw(graphics, "AUTOMATIC GAZE SCAN: 4 SECONDS + FAST BIOMASS FOLLOW-UP",
                x, y, MINT);
        y += 18;
        draw(graphics, "SCAN RANGE: 24 BLOCKS", x, y, MUTED);
        y += 25;
        if (entries.isEmpty()) {
            draw(graphics, "No biological signatures recorded.", x, y, MUTED);
        } else {
            // The loop walks back from the last entry, at most three. With five entries it draws
            // indices 4, 3 and 2; with one entry it draws only index 0.
            for (int i = entries.size() - 1; i >= Math.max(0, entries.size() - 3); i--) {
                NanoScannerData.Entry e = entries.get(i);
                // This trims to `panelWidth - 40` and `draw` trims again to `panelWidth - 34`, so
                // the tighter first limit decides.
                draw(graphics, trim(e.name() + "  //  " + e.threat(), panelWidth - 40), x, y, TEXT);
                y += 17;
            }
        }
        // The footer is capped at `contentBottom - 38`, keeping it above the archive button's
        // lowest position at `contentBottom - 26`.
        draw(graphics, "All scans are silent. No symbiote voice lines.",
                x, Math.min(y + 9, contentBottom - 38), MUTED);
    }

    private void flight(GuiGraphics graphics) {
        ItemStack stack = suit();
        int x = left + 17;
        int y = contentTop + 8;
        section(graphics, "JETPACK MANAGEMENT", x, y);
        y += 22;
        boolean installed = SymbioteHunterContent.hasJetpackModule(stack);
        draw(graphics, installed ? "MODULE INSTALLED" : "JETPACK MODULE MISSING",
                x, y, installed ? MINT : WARNING);
        y += 20;
        if (installed) {
            draw(graphics, "H SLOT 2: HOLD TO TOGGLE THRUSTERS", x, y, CYAN);
            y += 18;
            draw(graphics, "FLIGHT CELL: " + NanoSuitJetpackSystem.fuel(stack) + " / "
                    + NanoSuitJetpackSystem.capacity(stack), x, y, TEXT);
            y += 18;
            // The tier is shown one-based, so a tier of 0 reads MK 1.
            draw(graphics, "FUEL TIER: MK " + (NanoSuitJetpackSystem.tier(stack) + 1), x, y, MUTED);
            y += 18;
            boolean black = f_96541_.f_91074_ != null
                    && BlackExpanseEvents.isBlackExpanse(f_96541_.f_91074_.m_9236_());
            draw(graphics, black ? "FUEL CONSUMPTION: -75%" : "FUEL CONSUMPTION: STANDARD", x, y, MINT);
            y += 18;
            draw(graphics, black ? "COOLDOWN: -50%" : "COOLDOWN: STANDARD", x, y, MINT);
            y += 18;
            draw(graphics, "THRUSTERS: " + (NanoSuitJetpackSystem.isActive(stack) ? "ACTIVE" : "STANDBY"), x, y, TEXT);
            y += 18;
            // The cooldown end is read straight from the stack tag, so a missing tag gives 0 and
            // reads READY. A missing level also makes `now` 0.
            long until = stack.m_41782_() ? stack.m_41783_().m_128454_("NanoJetpackCooldownUntil") : 0L;
            long now = f_96541_.f_91073_ == null ? 0L : f_96541_.f_91073_.m_46467_();
            // Seconds round up the same way as the regrowth timer, for example 40 ticks → 2S.
            draw(graphics, until > now ? "COOLDOWN: " + ((until - now + 19L) / 20L) + "S"
                    : "COOLDOWN: READY", x, y, until > now ? WARNING : MINT);
        } else {
            draw(graphics, "Install a Jetpack Module in the Nano Tech armor.", x, y, MUTED);
        }

        // The wings line is independent of the jetpack and is capped to stay inside the band.
        if (SymbioteHunterContent.hasDragonflyModule(stack)) {
            int wingY = Math.min(contentBottom - 18, contentTop + 174);
            draw(graphics, "DRAGONFLY WINGS: DOUBLE JUMP TO DEPLOY", x, wingY, CYAN);
        }

    }

    private void modules(GuiGraphics graphics) {
        ItemStack stack = suit();
        int x = left + 17;
        int y = contentTop + 8;
        section(graphics, "NANOTECH MODULE SLOTS", x, y);
        y += 24;
        // Rows 01, 04, 05 and 06 are fixed text; only the jetpack, eye scanner and wings rows read
        // the stack. Rows are 24 apart, except a 22 gap before row 07.
        draw(graphics, "01  FULL SUIT         INSTALLED", x, y, MINT);
        y += 24;
        draw(graphics, "02  JETPACK          " + (SymbioteHunterContent.hasJetpackModule(stack) ? "INSTALLED" : "EMPTY"),
                x, y, SymbioteHunterContent.hasJetpackModule(stack) ? MINT : WARNING);
        y += 24;
        draw(graphics, "03  EYE SCANNER      " + (SymbioteHunterContent.hasEyeModule(stack) ? "INSTALLED" : "EMPTY"),
                x, y, SymbioteHunterContent.hasEyeModule(stack) ? MINT : WARNING);
        y += 24;
        draw(graphics, "04  WEAPON ARRAY      FUTURE EXPANSION", x, y, MUTED);
        y += 24;
        draw(graphics, "05  REPAIR SYSTEM     LOCALIZED ARMOR ONLINE", x, y, MINT);
        y += 24;
        draw(graphics, "06  PASSIVE REPAIR     AUTO-NANITE REGENERATION", x, y, MINT);
        y += 22;
        draw(graphics, "07  DRAGONFLY WINGS   " + (SymbioteHunterContent.hasDragonflyModule(stack) ? "INSTALLED" : "EMPTY"),
                x, y, SymbioteHunterContent.hasDragonflyModule(stack) ? MINT : WARNING);
        if (SymbioteHunterContent.hasDragonflyModule(stack)) {
            draw(graphics, "DOUBLE JUMP: DEPLOY WINGS / GLIDE", x, Math.min(y + 19, contentBottom - 14), CYAN);
        }

    }

    private void settings(GuiGraphics graphics) {
        int x = left + 17;
        section(graphics, "NANO TECH / VECTOR HUD", x, contentTop + 10);
        draw(graphics, "VECTOR HUD 2.4.0 REQUIRED (CLIENT ONLY)", x, contentTop + 25, MINT);
        // The right-hand column starts at most 208 in, but at half the panel width on narrow
        // panels. This keeps it clear of the toggle buttons, which are at most 192 wide.
        draw(graphics, "HUD ENABLES WITH DEPLOYED NANO SUIT", x + Math.min(208, panelWidth / 2), contentTop + 48, CYAN);
        draw(graphics, "OR WITH THE ACTIVE NANO EYE SCANNER", x + Math.min(208, panelWidth / 2), contentTop + 66, TEXT);
        draw(graphics, "TARGET MARKERS / THEMES: VECTOR SETTINGS", x + Math.min(208, panelWidth / 2), contentTop + 83, MUTED);
        draw(graphics, "NANO ARCHIVE AND SCAN LOGIC REMAIN", x + Math.min(208, panelWidth / 2), contentTop + 101, MINT);
        draw(graphics, "X WHEEL: NANO AUTO TARGETING SOFTWARE",
                x, Math.min(contentTop + 140, contentBottom - 24), MUTED);

    }

    private void section(GuiGraphics graphics, String text, int x, int y) {
        draw(graphics, text, x, y, CYAN);
    }

    /**
     * Every string passing through here is trimmed to `panelWidth - 34`, with `false` passed as
     * the final flag.
     */
    private void draw(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.m_280056_(f_96547_, trim(text, panelWidth - 34), x, y, color, false);
    }

    /**
     * Unlike `draw`, centred text is not trimmed, so callers must keep it short.
     */
    private void drawCentered(GuiGraphics graphics, String text, int x, int y, int color) {
        graphics.m_280137_(f_96547_, text, x, y, color);
    }

    private String trim(String s, int maxWidth) {
        // Shrinking happens one character at a time until the text plus "..." fits. If nothing
        // fits, the result is just "...", which can still exceed `maxWidth`.
        if (f_96547_.m_92895_(s) <= maxWidth) return s;
        while (!s.isEmpty() && f_96547_.m_92895_(s + "...") > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "...";
    }

    private void field(GuiGraphics graphics, int x, int y, String label, String value, int color) {
        draw(graphics, label, x, y, CYAN);
        draw(graphics, value, x + 4, y + 12, color);
    }

    /**
     * The label is drawn first, then a 7-pixel track 14 pixels below it. The fill is `floor(w *
     * clamped fraction)`: w 140 at 0.5 fills 70, and a fraction above 1 fills the whole track.
     */
    private void bar(GuiGraphics graphics, int x, int y, int w, String label, float fraction) {
        draw(graphics, label, x, y, TEXT);
        int fy = y + 14;
        graphics.m_280509_(x, fy, x + w, fy + 7, 0xFF244359);
        graphics.m_280509_(x, fy, x + Mth.m_14143_(w * Mth.m_14036_(fraction, 0.0F, 1.0F)), fy + 7,
                fraction < .25f ? WARNING : CYAN);
    }

    private ItemStack suit() {
        // With no player an empty stack is returned, so the tab painters never receive null.
        return f_96541_.f_91074_ == null ? ItemStack.f_41583_ : SymbioteHunterContent.getControllerStack(f_96541_.f_91074_);
    }

    /**
     * Constant order must match `NAMES`, because navigation and header both index by position.
     */
    private enum Tab { OVERVIEW, WEAPONS, SCANNER, FLIGHT, MODULES, SETTINGS }
}
