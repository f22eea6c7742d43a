/*
 * Draws the symbiote heads-up display each frame from client-side state, with no state of its own.
 * It reads everything through static getters on SymbioteClientState, SymbioteMessageState and
 * BondOverrideClientState. A lost-symbiote marker comes first, then the nano-suit rows whenever
 * the controller stack is the hunter chestplate, and only for a bonded stage the popup, the
 * separation banner and the stat panel. Bottom-left panels sit at fixed offsets above
 * screenHeight, and the helpers share the bar and text-fitting routines at the end.
 */
package com.obdenix.symbiotesunleashed.symbiote.client;

import com.obdenix.symbiotesunleashed.client.ApexClientUtil;
import com.obdenix.symbiotesunleashed.compat.NanoSuitJetpackSystem;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeGui;

public final class SymbioteHudOverlay {
    private SymbioteHudOverlay() {}

    public static void render(ForgeGui forgeGui, GuiGraphics g, float partialTick, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        // Nothing is drawn without a local player or when the f_92062_ flag is set.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_) {
            return;
        }

        // The marker is drawn before the bond check so it still shows while unbonded.
        renderLostSymbioteDot(g, screenWidth, screenHeight);

        ItemStack nanoChest = SymbioteHunterContent.getControllerStack(mc.f_91074_);
        // The nano rows depend only on the chestplate being worn, not on the bond, so an unbonded
        // wearer still sees them.
        boolean nano = nanoChest.m_150930_(SymbioteHunterContent.CHESTPLATE.get());
        if (nano) {
            int nanoAccent = 0xFF58DFF5;
            renderNanoModuleSlots(g, screenHeight, nanoChest, nanoAccent);
            renderNanoSuitDurability(g, screenWidth, screenHeight, nanoChest, nanoAccent);
            if (SymbioteHunterContent.hasJetpackModule(nanoChest)) {
                renderJetpackFuel(g, screenHeight, nanoChest);
            }
        }

        if (!SymbioteClientState.getStage().isBonded()) {
            return;
        }

        // The strain ordinal is clamped into STRAIN_COLORS so a strain beyond the table reuses the
        // last colour; e.g. ordinal 7 with 5 colours uses index 4.
        int idx = Math.max(0, Math.min(SymbioteStatusScreen.STRAIN_COLORS.length - 1, SymbioteClientState.getStrain().ordinal()));
        // Both colour sources are OR-ed with 0xFF000000 to force full alpha, since a value without
        // alpha bits would otherwise draw fully transparent.
        int accent = ApexClientUtil.isLocalAddonSymbiote() ? (0xFF000000 | ApexClientUtil.localAddonColor()) : (SymbioteStatusScreen.STRAIN_COLORS[idx] | 0xFF000000);

        // The message popup is skipped while the chestplate is worn, but an active bond-override
        // prompt is still drawn, because the same method draws both.
        if (!nano || BondOverrideClientState.isActive()) {
            renderSpeechPopup(g, screenWidth, accent);
        }
        renderSeparationBar(g, screenWidth, accent);

        // The stat panel starts 62 pixels above the bottom, or 108 above it to clear the nano rows;
        // the colossus variant lifts it 12 more and extends the backing from y+48 to y+60 so the
        // biomass row fits, and a biomass overflow adds 10 more to both.
        int x = 8;
        int y = screenHeight - (nano ? 108 : 62);
        int w = 116;
        boolean colossus = "colossus".equals(SymbioteClientState.getVariantId());
        boolean overflow = colossus && SymbioteClientState.getColossusBiomass() > 100;
        if (colossus) {
            y -= overflow ? 22 : 12;
        }
        g.m_280509_(x - 3, y - 3, x + w + 3, y + (colossus ? (overflow ? 70 : 60) : 48), 0x9A05080B);
        // This second call covers only y-3 to y-1, giving the panel a two-pixel accent edge along
        // its top.
        g.m_280509_(x - 3, y - 3, x + w + 3, y - 1, accent);

        g.m_280056_(mc.f_91062_, "SYMBIOTE  " + SymbioteClientState.getStage().name(), x, y, accent, false);
        // The maximum is floored at 1 so a zero maximum cannot reach the division inside bar;
        // hunger always uses a fixed 0 to 100 range.
        bar(g, x, y + 12, w, "STAM", SymbioteClientState.getStamina(), Math.max(1, SymbioteClientState.getStaminaMax()), accent);
        bar(g, x, y + 24, w, "HUNGER", SymbioteClientState.getHunger(), 100, 0xFFE0B35C);

        if (colossus) {
            int bio = SymbioteClientState.getColossusBiomass();
            // The fill is capped at 100 and any excess is printed below; e.g. biomass 130 shows a
            // full bar and "OVERFLOW +30".
            bar(g, x, y + 36, w, "BIOMASS", Math.min(100, bio), 100, 0xFF8D1836);
            if (bio > 100) {
                g.m_280056_(mc.f_91062_, "OVERFLOW +" + (bio - 100), x, y + 45, 0xFFC85AA4, false);
            }
        }

        // The count is fixed per form, 6 when isLocalVharaxis() is true and 4 otherwise; a furled
        // mantle replaces it with OFF.
        int visibleTendrils = ApexClientUtil.isLocalVharaxis() ? 6 : 4;
        String state = (SymbioteClientState.isMantleFurled() ? "Tendrils: OFF" : "Tendrils: " + visibleTendrils)
            + "  " + (SymbioteClientState.isLivingArmorActive() ? "Armor: ON" : "Armor: OFF");
        g.m_280056_(mc.f_91062_, state, x, y + (colossus ? (overflow ? 57 : 49) : 37), 0xFFDDE7EA, false);
    }

    /**
     * Four 23-pixel slots sit 30 pixels apart, slot 1 at x=8 through slot 4 at x=98, with the
     * selected slot tinted and running modules marked by a strip near the bottom.
     */
    private static void renderNanoModuleSlots(GuiGraphics g, int screenHeight, ItemStack chest, int accent) {
        int x = 8;
        int y = screenHeight - 56;
        int selected = SymbioteHunterContent.nanoSelectedSlot(chest);
        // Deploying and retracting count as active, so the strip stays lit for the whole
        // transition.
        boolean suitActive = SymbioteHunterContent.isStackActive(chest)
            || SymbioteHunterContent.isStackDeploying(chest)
            || SymbioteHunterContent.isStackRetracting(chest);
        // Each tag lookup sits behind the m_41782_ check, so a stack without it reads as inactive.
        boolean eyeActive = chest.m_41782_() && chest.m_41783_().m_128471_("NanoEyeTacticalTargeting");
        boolean jetpackActive = NanoSuitJetpackSystem.isActive(chest)
            || (chest.m_41782_() && (chest.m_41783_().m_128471_("NanoSuitJetpackDeploying") || chest.m_41783_().m_128471_("NanoSuitJetpackRetracting")));
        for (int slot = 1; slot <= 4; slot++) {
            int sx = x + (slot - 1) * 30;
            // Slot 1 is the suit itself and always counts as installed; slot 4 never does, so it
            // always gets the dimmed background and label colour.
            boolean installed = switch (slot) {
                case 1 -> true;
                case 2 -> SymbioteHunterContent.hasJetpackModule(chest);
                case 3 -> SymbioteHunterContent.hasEyeModule(chest);
                default -> false;
            };
            boolean active = switch (slot) {
                case 1 -> suitActive;
                case 2 -> jetpackActive;
                case 3 -> eyeActive;
                default -> false;
            };
            // The uninstalled background overrides the selection tint, though a selected empty
            // slot still gets the accent top strip.
            int bg = selected == slot ? 0xD0143040 : 0xA4081016;
            if (!installed && slot != 1) {
                bg = 0x7A0B0F12;
            }
            g.m_280509_(sx - 1, y - 1, sx + 24, y + 18, 0xD0000000);
            g.m_280509_(sx, y, sx + 23, y + 17, bg);
            g.m_280509_(sx, y, sx + 23, y + 1, selected == slot ? accent : 0xFF36536A);
            if (active) {
                g.m_280509_(sx + 1, y + 13, sx + 22, y + 16, 0xFF72F0C0);
            }
            String label = switch (slot) {
                case 1 -> "S";
                case 2 -> "J";
                case 3 -> "E";
                default -> "4";
            };
            int color = !installed && slot != 1 ? 0xFF607380 : (selected == slot ? 0xFFBFFFFF : 0xFFDCEFF5);
            g.m_280137_(Minecraft.m_91087_().f_91062_, label, sx + 12, y + 4, color);
        }
    }

    /**
     * The row spans screenHeight-40 to -25, between the module slots above and the durability row
     * below.
     */
    private static void renderJetpackFuel(GuiGraphics g, int screenHeight, ItemStack chest) {
        int x = 8;
        int y = screenHeight - 37;
        int w = 116;
        int percent = NanoSuitJetpackSystem.fuelPercent(chest);
        g.m_280509_(x - 3, y - 3, x + w + 3, y + 12, 0xA405080B);
        g.m_280509_(x - 3, y - 3, x + w + 3, y - 1, 0xFF5CA8FF);
        g.m_280056_(Minecraft.m_91087_().f_91062_, "JET FUEL " + percent + "%", x, y + 1, 0xFF91D6FF, false);
        // The gauge takes the last 31 pixels of the 116-pixel row with 29 pixels of fill; e.g. 50%
        // rounds 14.5 up to 15.
        int bx = x + 85;
        int bw = w - 85;
        g.m_280509_(bx, y + 1, bx + bw, y + 8, 0xFF152027);
        g.m_280509_(bx + 1, y + 2, bx + 1 + Math.round((bw - 2) * percent / 100.0F), y + 7, 0xFF50AFFF);
    }

    private static void renderNanoSuitDurability(GuiGraphics g, int screenWidth, int screenHeight, ItemStack chest, int accent) {
        Minecraft mc = Minecraft.m_91087_();
        int x = 8;
        int y = screenHeight - 22;
        int w = 116;
        // Durability is read on a 0 to 1000 scale and clamped before scaling.
        int value = SymbioteHunterContent.durability(chest);
        boolean regrowing = SymbioteHunterContent.isRegrowing(chest);
        g.m_280509_(x - 3, y - 3, x + w + 3, y + 13, 0xA405080B);
        g.m_280509_(x - 3, y - 3, x + w + 3, y - 1, accent);
        g.m_280056_(mc.f_91062_, regrowing ? "REGROWTH" : "NANO DUR", x, y + 1, accent, false);
        int labelW = 70;
        int bx = x + labelW;
        // The gauge is 46 pixels wide with 44 of fill, so a value of 500 fills 22 and anything
        // above 1000 fills all 44.
        int bw = w - labelW;
        g.m_280509_(bx, y + 1, bx + bw, y + 8, 0xFF152027);
        int fill = Math.round((bw - 2) * Math.max(0.0f, Math.min(1.0f, value / 1000.0f)));
        int color = regrowing ? 0xFF78D7FF : 0xFF72F0C0;
        g.m_280509_(bx + 1, y + 2, bx + 1 + fill, y + 7, color);
    }

    private static void renderSeparationBar(GuiGraphics g, int screenWidth, int accent) {
        if (!SymbioteClientState.isSeparationActive()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Width leaves a 16-pixel margin each side, clamped to 170..240; e.g. a 200-wide screen
        // gives 170 and a 400-wide one gives 240.
        int w = Math.max(170, Math.min(240, screenWidth - 32));
        int x = (screenWidth - w) / 2;
        int y = 28;
        g.m_280509_(x - 2, y - 2, x + w + 2, y + 17, 0xCE080D11);
        g.m_280509_(x - 2, y - 2, x + w + 2, y, accent);
        g.m_280137_(mc.f_91062_, "LIVING FRAGMENT  \u2022  HALF BIOMASS", x + w / 2, y + 2, 0xFFFFFFFF);
        g.m_280509_(x, y + 11, x + w, y + 15, 0xFF152027);
        // The fill is always exactly half the width, a fixed picture of the halved biomass rather
        // than a live value.
        g.m_280509_(x, y + 11, x + w / 2, y + 15, accent);
    }

    private static void renderLostSymbioteDot(GuiGraphics g, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || !SymbioteClientState.hasLostSymbiote()) {
            return;
        }
        // When the stored dimension id differs from the current level's key, no bearing can be
        // computed, so a grey dot is pinned at top centre instead.
        boolean sameDimension = mc.f_91073_.m_46472_().m_135782_().toString().equals(SymbioteClientState.getLostSymbioteDimension());
        int cx = screenWidth / 2;
        int cy = screenHeight / 2;
        int px;
        int py;
        if (sameDimension) {
            double dx = SymbioteClientState.getLostSymbioteX() - mc.f_91074_.m_20185_();
            double dz = SymbioteClientState.getLostSymbioteZ() - mc.f_91074_.m_20189_();
            double dy = SymbioteClientState.getLostSymbioteY() - mc.f_91074_.m_20186_();
            // Within 50 blocks, compared as squared distance to avoid a square root, the marker is
            // hidden.
            if (dx * dx + dy * dy + dz * dz <= 50.0d * 50.0d) {
                return;
            }
            // The bearing to the target minus the player's m_146908_ angle, wrapped by
            // Mth.m_14177_, is placed with sin and cos on a circle around screen centre, with 0 at
            // the top.
            double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
            double relative = Math.toRadians(Mth.m_14177_((float) (targetYaw - mc.f_91074_.m_146908_())));
            // The radius is 12% of the shorter screen side, clamped to 28..64; e.g. a 480-pixel
            // side gives 57.6.
            double radius = Math.max(28, Math.min(64, Math.min(screenWidth, screenHeight) * 0.12d));
            px = cx + (int) Math.round(Math.sin(relative) * radius);
            py = cy - (int) Math.round(Math.cos(relative) * radius);
        } else {
            px = cx;
            py = 18;
        }
        int outer = sameDimension ? 0xE8000000 : 0xC8000000;
        int inner = sameDimension ? 0xFFFF365C : 0xFF8C8C8C;
        // The outer square extends one pixel beyond the inner on every side, forming a border
        // around the dot.
        g.m_280509_(px - 3, py - 3, px + 4, py + 4, outer);
        g.m_280509_(px - 2, py - 2, px + 3, py + 3, inner);
    }

    private static void renderSpeechPopup(GuiGraphics g, int screenWidth, int accent) {
        Minecraft mc = Minecraft.m_91087_();
        // An active bond-override challenge replaces the message popup and returns early, so a
        // pending message shows only after it ends.
        if (BondOverrideClientState.isActive()) {
            String title = BondOverrideClientState.title();
            int boxW = Math.max(360, Math.min(screenWidth - 32, 620));
            int h = 136;
            int x = (screenWidth - boxW) / 2;
            int y = 12;
            int panel = BondOverrideClientState.isNegativeExorcism() ? 0xF2180A0A : 0xF2080D11;
            int edge = BondOverrideClientState.isNegativeExorcism() ? 0xFFFF3C3C : accent;
            g.m_280509_(x, y, x + boxW, y + h, panel);
            g.m_280509_(x, y, x + boxW, y + 4, edge);
            // The side strips reuse the edge RGB with alpha forced to 0xC0.
            g.m_280509_(x, y, x + 4, y + h, 0xC0000000 | (edge & 0x00FFFFFF));
            g.m_280509_(x + boxW - 4, y, x + boxW, y + h, 0xC0000000 | (edge & 0x00FFFFFF));
            g.m_280137_(mc.f_91062_, title, x + boxW / 2, y + 10, 0xFFFFFFFF);
            String subtitle = BondOverrideClientState.isNegativeExorcism() ? "FIGHT THE NEGATIVE - PRESS THE NEXT KEY" : "FORCE THE NEW BOND - PRESS THE NEXT KEY";
            g.m_280137_(mc.f_91062_, subtitle, x + boxW / 2, y + 24, 0xFFD8E3E6);
            String key = String.valueOf(BondOverrideClientState.expected());
            float scale = 4.0f;
            // keyW is the unscaled text width times the scale, so keyX centres the enlarged key
            // glyph in the box.
            float keyW = mc.f_91062_.m_92895_(key) * scale;
            float keyX = x + boxW / 2.0f - keyW / 2.0f;
            float keyY = y + 39.0f;
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(keyX, keyY, 0.0f);
            g.m_280168_().m_85841_(scale, scale, 1.0f);
            g.m_280056_(mc.f_91062_, key, 0, 0, 0xFFFFFFFF, true);
            g.m_280168_().m_85849_();
            String stepText = "STEP " + BondOverrideClientState.step() + " / " + BondOverrideClientState.total();
            g.m_280137_(mc.f_91062_, stepText, x + boxW / 2, y + 79, 0xFFFFFFFF);
            int mistakes = BondOverrideClientState.mistakes();
            int maxMistakes = BondOverrideClientState.maxMistakes();
            // The colour steps at zero, one, and two or more mistakes.
            int mistakeColor = mistakes <= 0 ? 0xFF8DFF9B : (mistakes == 1 ? 0xFFFFD85A : 0xFFFF6B55);
            String mistakeText = "MISTAKES: " + mistakes + " / " + maxMistakes + "  -  THIRD MISTAKE FAILS";
            g.m_280137_(mc.f_91062_, mistakeText, x + boxW / 2, y + 94, mistakeColor);
            int barX = x + 28;
            int barY = y + 114;
            int barW = boxW - 56;
            g.m_280509_(barX, barY, barX + barW, barY + 8, 0xFF171D20);
            // Steps are one-based, so completed work is step minus one, and total is floored at 1;
            // e.g. step 3 of 5 on a 304-pixel bar fills round(121.6) = 122.
            int completed = Math.max(0, BondOverrideClientState.step() - 1);
            int fill = (int) Math.round(barW * (completed / (double) Math.max(1, BondOverrideClientState.total())));
            g.m_280509_(barX, barY, barX + fill, barY + 8, edge);
            return;
        }
        if (!SymbioteMessageState.isPopupVisible()) {
            return;
        }
        String raw = SymbioteMessageState.get();
        if (raw == null || raw.isBlank()) {
            return;
        }
        // Text width is limited to 96..284 pixels, and fit trims longer messages to that width.
        int maxTextW = Math.max(96, Math.min(284, screenWidth - 36));
        String text = fit(mc, raw, maxTextW);
        // The box is the text width plus 20 pixels of padding, never narrower than 132.
        int boxW = Math.max(132, Math.min(maxTextW + 20, mc.f_91062_.m_92895_(text) + 20));
        int x = (screenWidth - boxW) / 2;
        int y = 8;
        int h = 25;
        float thoughtAlpha = SymbioteMessageState.opacity();
        // Each layer scales its own peak alpha, 216 for the background, 160 for the side strip and
        // 255 for the edge and text, into the top byte; e.g. opacity 0.5 gives a background alpha
        // of 108.
        int bgA = Math.max(0, Math.min(255, Math.round(216 * thoughtAlpha)));
        int edgeA = Math.max(0, Math.min(255, Math.round(255 * thoughtAlpha)));
        int sideA = Math.max(0, Math.min(255, Math.round(160 * thoughtAlpha)));
        int textA = Math.max(0, Math.min(255, Math.round(255 * thoughtAlpha)));
        g.m_280509_(x, y, x + boxW, y + h, (bgA << 24) | 0x080D11);
        g.m_280509_(x, y, x + boxW, y + 2, (edgeA << 24) | (accent & 0x00FFFFFF));
        g.m_280509_(x, y, x + 2, y + h, (sideA << 24) | (accent & 0x00FFFFFF));
        g.m_280137_(mc.f_91062_, text, x + boxW / 2, y + 9, (textA << 24) | 0x00EAF7FA);
    }

    /**
     * Characters are dropped from the end one at a time until the prefix plus "..." fits; if none
     * fit, only "..." is returned.
     */
    private static String fit(Minecraft mc, String value, int maxWidth) {
        if (mc.f_91062_.m_92895_(value) <= maxWidth) {
            return value;
        }
        String ellipsis = "...";
        int end = value.length();
        while (end > 0 && mc.f_91062_.m_92895_(value.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        return end <= 0 ? ellipsis : value.substring(0, end) + ellipsis;
    }

    /**
     * The label takes the first 34 pixels and the fill is value/max clamped to 0..1 times the
     * inner width; e.g. width 116 gives 80 inner pixels, and 30 of 60 fills 40.
     */
    private static void bar(GuiGraphics g, int x, int y, int width, String label, int value, int max, int color) {
        Minecraft mc = Minecraft.m_91087_();
        int labelW = 34;
        int bx = x + labelW;
        int bw = width - labelW;
        g.m_280056_(mc.f_91062_, label, x, y + 1, 0xFFB6C4C8, false);
        g.m_280509_(bx, y, bx + bw, y + 7, 0xFF152027);
        int fill = Math.round((bw - 2) * Math.max(0.0f, Math.min(1.0f, value / (float) Math.max(1, max))));
        g.m_280509_(bx + 1, y + 1, bx + 1 + fill, y + 6, color);
    }
}
