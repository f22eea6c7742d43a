/*
 * Draws a fixed 320 by 340 dossier panel, at a caller-chosen corner, describing the local player's
 * symbiote, and only while the client state reports a bonded stage. Rows are stacked by a running
 * y cursor: meter and section return the next y, and plain rows add 10 or 12 by hand. Values are
 * read fresh on each call from SymbioteClientState, ApexClientUtil, the client caches and
 * ApexConfig, so the panel holds no state of its own. Every string passes through fit, which
 * truncates to a pixel width so text stays inside its column.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.SymbioteBalance;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondStage;
import com.obdenix.symbiotesunleashed.symbiote.tracker.StrainTraits;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Opaque phenotype dossier panel for the bonded local player.
 */
public final class SymbioteDossierPanel {
    /**
     * Panel size in pixels; every helper positions against x and W, so changing W moves all
     * right-aligned values and bar extents.
     */
    public static final int W = 320;
    public static final int H = 340;

    private static final int WHITE = 0xFFF0F8FA;
    private static final int MUTED = 0xFF98A9AE;
    private static final int DARK = 0xF20A1014;
    private static final int DARK_2 = 0xF2162026;

    private SymbioteDossierPanel() {}

    public static void renderAt(GuiGraphics g, int x, int y) {
        // Nothing is drawn unless bonded and a local player exists, so later reads of mc.f_91074_
        // in this method cannot see null.
        if (!SymbioteClientState.getStage().isBonded()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;

        Font font = mc.f_91062_;
        // localAccent yields a 24-bit colour with zero alpha; OR-ing in 0xFF000000 makes it
        // opaque, and dim keeps that alpha.
        int accent = 0xFF000000 | localAccent();
        int accentDim = dim(accent, 0.48f);

        // A darker frame 2 pixels outside the panel, the body, then accent strips on the top and
        // left and 30%-dimmed strips on the right and bottom.
        g.m_280509_(x - 2, y - 2, x + W + 2, y + H + 2, 0xB0000000);
        g.m_280509_(x, y, x + W, y + H, DARK);
        g.m_280509_(x, y, x + W, y + 2, accent);
        g.m_280509_(x, y, x + 2, y + H, accent);
        g.m_280509_(x + W - 2, y, x + W, y + H, dim(accent, .30f));
        g.m_280509_(x, y + H - 2, x + W, y + H, dim(accent, .30f));

        int yy = y + 8;
        g.m_280056_(font, fit(font, identity().toUpperCase(Locale.ROOT), W - 18), x + 9, yy, accent, false);
        yy += 11;
        g.m_280056_(font, fit(font, "Symbiote Phenotype Dossier", W - 18), x + 9, yy, MUTED, false);
        yy += 12;
        divider(g, x, yy, accentDim);
        yy += 7;

        int compat = SymbioteClientState.getCompatibility();
        int bond = SymbioteClientState.getBond();
        int trust = SymbioteClientState.getTrust();
        int stress = SymbioteClientState.getStress();
        int stamina = SymbioteClientState.getStamina();
        // Clamped to at least 1 so the stamina meter never divides by zero and shows at least
        // "/1".
        int staminaMax = Math.max(1, SymbioteClientState.getStaminaMax());
        int hunger = SymbioteClientState.getHunger();
        // Thresholds are checked in order: 45 gives the second colour, 85 gives the accent, and
        // 100 or more gives plain white.
        int compatColor = compat < 30 ? 0xFFFF4A4A
                : compat < 60 ? 0xFFFF9D45
                : compat < 80 ? 0xFFFFD85A
                : compat < 100 ? accent
                : 0xFFFFFFFF;

        yy = meter(g, font, x, yy, "COMPAT", compat, 100, compatColor, true);
        // Bond is shown as a percentage of 100 after BondScale conversion, unlike the other
        // meters, which use the raw value.
        yy = meter(g, font, x, yy, "BOND", BondScale.toPercent(bond), 100, accent, true);
        yy = meter(g, font, x, yy, "TRUST", trust, 100, 0xFF70E6A7, false);
        yy = meter(g, font, x, yy, "STRESS", stress, 100, 0xFFE96A72, false);
        yy = meter(g, font, x, yy, "STAMINA", stamina, staminaMax, 0xFF8FD9FF, false);
        yy = meter(g, font, x, yy, "HUNGER", hunger, 100, 0xFFE0B35C, false);

        yy += 2;
        ApexConfig.StrainSettings s = settingsForLocal();
        yy = section(g, font, x, yy, "COMBAT PROFILE", accent, accentDim);
        SymbioteBalance.Stats stats = SymbioteBalance.stats(ApexClientUtil.localVariant());
        // While separation is active the attack figure is halved; for example attribute 4,
        // multiplier 1.5 and flat bonus 2 give (6 + 2) * 0.5 = 4, shown as "4 dmg".
        double split = SymbioteClientState.isSeparationActive() ? 0.5D : 1.0D;
        double baseAttack = (mc.f_91074_.m_21133_(Attributes.f_22281_) * stats.damageMultiplier() + SymbioteBalance.flatDamageBonus(ApexClientUtil.localVariant())) * split;
        // The all-black variant always shows 30, overriding both the multiplier and the separation
        // halving.
        if (ApexClientUtil.isLocalAllBlack()) baseAttack = 30.0D;
        line(g, font, x, yy, "Attack / Max Health", fmt(baseAttack) + " dmg / " + fmt(mc.f_91074_.m_21233_()) + " HP");
        yy += 10;
        line(g, font, x, yy, "Autonomous Tendrils", fmt(passiveTendrilDamage()) + " dmg / " + fmt(ApexConfig.d("mantle.autonomyRange")) + " blocks");
        yy += 10;
        // Furled is checked before variant, so a retracted mantle reads RETRACTED even for Apex or
        // Vharaxis.
        line(g, font, x, yy, "Tentacle Primary's", SymbioteClientState.isMantleFurled() ? "RETRACTED" : ApexClientUtil.isLocalApex() ? "10 TENTACLES" : ApexClientUtil.isLocalVharaxis() ? "6 TENTACLES" : "DEPLOYED");
        yy += 10;
        line(g, font, x, yy, "Ability Range", fmt(s.abilityRangeMultiplier().get()) + "x");
        yy += 10;
        // Order matters: separation wins over god-form, which wins over the bond check, so a
        // separated all-black host still reads as a fragment.
        line(g, font, x, yy, "Form State", SymbioteClientState.isSeparationActive() ? "LIVING FRAGMENT (HALF MASS)" : ApexClientUtil.isLocalAllBlack() ? "GOD-FORM" : BondScale.toPercent(bond) >= 100 ? "UNLOCKED" : "LOCKED AT 100% BOND");
        yy += 10;
        line(g, font, x, yy, "Control", SymbioteClientState.isBodySeized() ? localPhenotype().toUpperCase(Locale.ROOT) : "HOST");
        yy += 12;

        yy = section(g, font, x, yy, "UTILITY", accent, accentDim);
        // The bond argument does not affect the result, and the int cast truncates, so 4.7 shows
        // as 4.
        line(g, font, x, yy, "Climbing Reach", (int) climbReach(bond) + " blocks");
        yy += 10;
        line(g, font, x, yy, "Symbiote Storage", ApexInventoryClientCache.usedSlots() + " / " + ApexInventoryClientCache.slotCount() + " slots");
        yy += 10;
        line(g, font, x, yy, "Tendril Cooldown", fmt(s.tendrilCooldownMultiplier().get()) + "x");
        yy += 10;
        line(g, font, x, yy, "Phenotype / Gender", localPhenotype() + " / " + ApexClientUtil.localVariant().genderDisplayName());
        yy += 10;
        // Adaptation progress is only queried for nature subclasses; others show "N/A" beside the
        // sub-class name.
        int adaptPct = ApexClientUtil.localVariant().isNatureSubclass()
                ? VaelthornAdaptationClientCache.bioProgress(mc.f_91074_.m_20148_()) : 0;
        dualLine(g, font, x, yy,
                "Adaptation Progress",
                ApexClientUtil.localVariant().isNatureSubclass() ? adaptPct + "%" : "N/A",
                "Sub-Class",
                ApexClientUtil.localVariant().subClassDisplayName());
        yy += 10;
        // Nature subclasses add four rows, or five for Vaelthorn, and all-black adds two more, all
        // within the same fixed height.
        if (ApexClientUtil.localVariant().isNatureSubclass()) {
            if (ApexClientUtil.localVariant() == SymbioteVariant.VAELTHORN) {
                line(g, font, x, yy, "Light Adaptation", VaelthornAdaptationClientCache.status(mc.f_91074_.m_20148_()));
                yy += 10;
            }
            line(g, font, x, yy, "Environment Sensed", VaelthornAdaptationClientCache.environmentStatus(mc.f_91074_.m_20148_()));
            yy += 10;
            line(g, font, x, yy, "Nature Adaptation", VaelthornAdaptationClientCache.bioStatus(mc.f_91074_.m_20148_()));
            yy += 10;
            line(g, font, x, yy, "Hybrid Response", VaelthornAdaptationClientCache.hybridStatus(mc.f_91074_.m_20148_()));
            yy += 10;
            line(g, font, x, yy, "Adaptation Memory", VaelthornAdaptationClientCache.memoryStatus(mc.f_91074_.m_20148_()));
            yy += 10;
        }
        if (ApexClientUtil.isLocalAllBlack()) {
            line(g, font, x, yy, "Dominion", SymbioteClientState.getAllBlackDominion() + "%");
            yy += 10;
            line(g, font, x, yy, "Stored Followers", SymbioteClientState.getAllBlackStoredFollowers() + " / 6");
            yy += 10;
        }

        yy += 2;
        yy = section(g, font, x, yy, "PHENOTYPE PROFILE", accent, accentDim);
        line(g, font, x, yy, "Bond Stage", prettyStage(SymbioteClientState.getStage()));
        yy += 10;
        line(g, font, x, yy, "Interaction Rate", fmt(s.interactionFrequencyMultiplier().get()) + "x");
        yy += 10;
        line(g, font, x, yy, "Hunger Drain", fmt(s.hungerDrainMultiplier().get()) + "x");
        yy += 11;
        // The footer is clamped to 13 pixels above the bottom edge, so it stays inside the panel
        // however many optional rows were added above.
        g.m_280056_(font, fit(font, "Mantle attacks only threats or prompted targets.", W - 18), x + 9, Math.min(y + H - 13, yy), MUTED, false);
    }

    /**
     * Draws one labelled bar row and returns y + 10; the fill fraction is val / max clamped to
     * 0..1, so 30 of 120 gives 0.25 and a fill of round(154 * 0.25) = 39 pixels.
     */
    private static int meter(GuiGraphics g, Font f, int x, int y, String label, int val, int max, int color, boolean showPercent) {
        int barX = x + 82;
        int barW = 156;
        float p = Math.max(0f, Math.min(1f, (float) val / Math.max(1, max)));
        g.m_280056_(f, label, x + 9, y, MUTED, false);
        g.m_280509_(barX, y + 1, barX + barW, y + 7, 0xFF17242A);
        g.m_280509_(barX + 1, y + 2, barX + 1 + Math.round((barW - 2) * p), y + 6, color);
        // Percent meters print "val%", while the others print "val/max"; the text is right-aligned
        // to 9 pixels from the panel edge.
        String value = showPercent ? val + "%" : val + "/" + max;
        String fitted = fit(f, value, 70);
        g.m_280056_(f, fitted, x + W - 9 - f.m_92895_(fitted), y, WHITE, false);
        return y + 10;
    }

    /**
     * Draws a header band from y - 1 to y + 9 with a dim accent tab at its left and returns y + 12
     * for the first row below it.
     */
    private static int section(GuiGraphics g, Font f, int x, int y, String text, int accent, int accentDim) {
        g.m_280509_(x + 7, y - 1, x + W - 7, y + 9, DARK_2);
        g.m_280509_(x + 7, y - 1, x + 9, y + 9, accentDim);
        g.m_280056_(f, text, x + 13, y, accent, false);
        return y + 12;
    }

    /**
     * The label is capped at 148 pixels; the value gets the remaining width but never under 54, so
     * a 100-pixel label leaves 192 pixels for the value.
     */
    private static void line(GuiGraphics g, Font f, int x, int y, String label, String value) {
        String leftText = fit(f, label, 148);
        int valueW = Math.max(54, W - 28 - f.m_92895_(leftText));
        String rightText = fit(f, value, valueW);
        g.m_280056_(f, leftText, x + 9, y, MUTED, false);
        g.m_280056_(f, rightText, x + W - 9 - f.m_92895_(rightText), y, WHITE, false);
    }

    /**
     * Two label/value pairs split at x + 188: the left value is right-aligned 8 pixels before that
     * point and the right label starts 4 pixels after it.
     */
    private static void dualLine(GuiGraphics g, Font f, int x, int y,
                                 String leftLabel, String leftValue,
                                 String rightLabel, String rightValue) {
        int mid = x + 188;
        String ll = fit(f, leftLabel, 124);
        String lv = fit(f, leftValue, 36);
        String rl = fit(f, rightLabel, 56);
        String rv = fit(f, rightValue, 50);
        g.m_280056_(f, ll, x + 9, y, MUTED, false);
        g.m_280056_(f, lv, mid - 8 - f.m_92895_(lv), y, WHITE, false);
        g.m_280056_(f, rl, mid + 4, y, MUTED, false);
        g.m_280056_(f, rv, x + W - 9 - f.m_92895_(rv), y, WHITE, false);
    }

    /** Truncates text to fit maxWidth, appending ... if needed. */
    private static String fit(Font f, String s, int maxWidth) {
        // Null or blank input returns an empty string, so callers never pass null to the width
        // measurement.
        if (s == null || s.isBlank()) return "";
        if (f.m_92895_(s) <= maxWidth) return s;
        String e = "...";
        int n = s.length();
        while (n > 0 && f.m_92895_(s.substring(0, n) + e) > maxWidth) n--;
        // Characters are dropped one at a time until prefix plus "..." fits; if nothing fits,
        // "..." is returned alone even if wider than maxWidth.
        return n <= 0 ? e : s.substring(0, n) + e;
    }

    /**
     * A full-width rule with its leftmost 50 pixels overdrawn in the dim accent.
     */
    private static void divider(GuiGraphics g, int x, int y, int accentDim) {
        g.m_280509_(x + 8, y, x + W - 8, y + 1, 0xFF24444C);
        g.m_280509_(x + 8, y, x + 58, y + 1, accentDim);
    }

    /**
     * The switch expression names every variant and has no default, so if the variant type is an
     * enum, adding a constant without a case here fails to compile; many variants share the
     * Guardian, Royal or Predator settings.
     */
    private static ApexConfig.StrainSettings settingsForLocal() {
        return switch (ApexClientUtil.localVariant()) {
            case GUARDIAN, NEGATIVE, VIRELLE -> ApexConfig.GUARDIAN;
            case ROYAL, ALL_BLACK, VEYL -> ApexConfig.ROYAL;
            case MAUL, NETHERRACK, ECLIPSE, ROSE, GOLDEN_KNIGHT, ORRYX -> ApexConfig.GUARDIAN;
            case REAPER -> ApexConfig.REAPER;
            case BLIGHT -> ApexConfig.ROOK;
            case NEXUS -> ApexConfig.NEXUS;
            case JUGGERNAUT -> ApexConfig.JUGGERNAUT;
            case BIOHAZARD -> ApexConfig.BIOHAZARD;
            case NOCTYRA -> ApexConfig.NOCTYRA;
            case NYCTUS -> ApexConfig.NYCTUS;
            case VHARAXIS -> ApexConfig.VHARAXIS;
            case VESPERA -> ApexConfig.VESPERA;
            case RAVOK -> ApexConfig.RAVOK;
            case MIRRA -> ApexConfig.MIRRA;
            case FAESARAL -> ApexConfig.CYAN_APEX;
            case VIRIDIAN -> ApexConfig.VIRIDIAN;
            case VEXREN -> ApexConfig.VEXREN;
            case TENACITY -> ApexConfig.TENACITY;
            case PLASMA -> ApexConfig.PLASMA;
            case MAEVE -> ApexConfig.MAEVE;
            case HYPERION -> ApexConfig.RAYQUAZA;
            case PREDATOR, LUXUMBRA, ANOMALY, PRAETYR, VOIDBORN, HYBRID, RESERVED_A, RESERVED_B, CYANIDE, COLOSSUS -> ApexConfig.PREDATOR;
            case AGENT, THALASEL, VAELTHORN, DESICORIAN -> ApexConfig.ROYAL;
        };
    }

    private static String identity() {
        return ApexClientUtil.localVariant().fullDisplayName();
    }

    private static String localPhenotype() {
        return ApexClientUtil.localPhenotypeName();
    }

    private static int localAccent() {
        // Addon symbiotes take their colour from ApexClientUtil first; only otherwise does the
        // strain pick the colour.
        if (ApexClientUtil.isLocalAddonSymbiote()) return ApexClientUtil.localAddonColor();
        return switch (SymbioteClientState.getStrain()) {
            case GUARDIAN -> 0x00D7F5EB;
            case PREDATOR -> 0x00BE1C2A;
            case ROYAL -> 0x00E2B136;
            case RESERVED_A, RESERVED_B -> 0x00707070;
        };
    }

    /**
     * Stages other than ATTACHED, INTEGRATED or COOPERATIVE all use the dominant damage value, and
     * a strain-intensity term scaled by its own config value is added on top.
     */
    private static double passiveTendrilDamage() {
        BondStage stage = SymbioteClientState.getStage();
        double base = stage == BondStage.ATTACHED ? ApexConfig.d("mantle.attachedDamage")
                : stage == BondStage.INTEGRATED ? ApexConfig.d("mantle.integratedDamage")
                : stage == BondStage.COOPERATIVE ? ApexConfig.d("mantle.cooperativeDamage") : ApexConfig.d("mantle.dominantDamage");
        return base + ApexConfig.d("mantle.strainIntensityDamage") * StrainTraits.intensityBonus(SymbioteClientState.getStrain(), SymbioteClientState.getVariantId());
    }

    private static double climbReach(int bond) {
        return ApexConfig.d("climbing.reach");
    }

    /**
     * Scales each colour channel by f and forces full alpha; for example a channel of 200 at 0.48
     * becomes 96.
     */
    private static int dim(int rgb, float f) {
        int r = Math.round(((rgb >> 16) & 0xFF) * f);
        int gr = Math.round(((rgb >> 8) & 0xFF) * f);
        int b = Math.round((rgb & 0xFF) * f);
        return 0xFF000000 | (r << 16) | (gr << 8) | b;
    }

    /**
     * Turns the enum name into words; for example ATTACHED becomes "Attached", and underscores
     * become spaces.
     */
    private static String prettyStage(BondStage stage) {
        return pretty(stage.name().toLowerCase(Locale.ROOT).replace('_', ' '));
    }

    private static String pretty(String s) {
        if (s == null || s.isBlank()) return "Symbiote";
        return Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase(Locale.ROOT);
    }

    private static String fmt(double v) {
        // Values within 0.001 of a whole number print as integers; others use two decimals with
        // trailing zeros and a trailing point removed, so 1.5 prints "1.5" and 0.75 prints "0.75".
        if (Math.abs(v - Math.rint(v)) < .001) return Integer.toString((int) Math.rint(v));
        return String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
