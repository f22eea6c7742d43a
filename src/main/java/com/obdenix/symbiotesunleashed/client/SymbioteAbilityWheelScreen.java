/*
 * Builds and draws a radial ability picker for the local player, plus a set of side toggle buttons
 * that depend on the player's variant and gear. The constructor fixes the ability list once, and
 * each frame's draw pass moves the selection to follow the cursor angle or the hovered node.
 * Side-button clicks send their own network toggles and set a flag, so that closing the wheel
 * afterwards sends no ability selection. Otherwise confirmSelection stores the chosen index
 * locally, sends it to the server and closes the screen. Most predicates share one rule: use the
 * server-sent variant id, falling back to the local variant when it is null or blank.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteAbilityCatalog;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.entity.HostedSymbioteFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.level.Level;

/**
 * Field initializers run in order, so abilities is filled before selected reads its length; the
 * list stays fixed for the life of this screen.
 */
public final class SymbioteAbilityWheelScreen extends Screen {
    private final String[] abilities = abilitiesForLocal();
    /**
     * Clamps the stored selection into the list, e.g. a stored 7 with 5 abilities becomes 4, and a
     * negative value becomes 0; an empty list gives -1, which later turns confirmSelection into a
     * plain close.
     */
    private int selected = abilities.length == 0 ? -1 : Math.max(0, Math.min(abilities.length - 1, SymbioteClientState.getSelectedAbility()));
    /**
     * Set by any side-button click that should stop confirmSelection from sending the wheel
     * selection.
     */
    private boolean weaponClicked;
    /**
     * Static, so the last known state carries over between wheel openings until a setter updates
     * it; true until then.
     */
    private static boolean vaelGrabDestabilizeClient = true;

    public static void setVaelGrabDestabilizeClient(boolean enabled) { vaelGrabDestabilizeClient = enabled; }

    @Override
    protected void m_7856_() {
        // The parent's version runs first, then each toggle whose button will be shown asks the
        // server for a fresh state.
        super.m_7856_();
        // The wheel only holds client state; ask the server for the current toggle states every time it opens.
        if (hasVaelGrabDestabilization()) ModNetwork.requestVaelGrabDestabilizationState();
        if (hasVaelAdaptationToggle()) ModNetwork.requestVaelAdaptationState();
    }

    /**
     * 0 means no lance mode is chosen; 1 to 3 match the L, R and S buttons of the lance bank.
     */
    private static int luxumbraLanceModeClient = 0;
    private static final int ABILITY_LABEL_MAX_WIDTH = 96;
    private static final int ABILITY_LABEL_MIN_WIDTH = 48;

    /**
     * Null and names without a case fall back to the generic prompt, so an ability added elsewhere
     * still gets a tooltip.
     */
    private static String abilityDescription(String name) {
        if (name == null) return "Select this ability, then tap X to use it.";
        // Checked before the switch because servant entries carry varying suffixes that no fixed
        // case could match.
        if (name.startsWith("Servants ")) return "Manage your bonded symbiote servants.";
        return switch (name) {
            case "D" -> "Destabilize: stack instability on targets; tier V locks Living Armor.";
            case "T" -> "Toxin Cleansing: remove nearby toxin and instability effects.";
            case "Adapt" -> "Activate Vael'Thorn's adaptive defensive response.";
            case "Black Venom" -> "Toggle venom that greatly reduces a poisoned target's healing.";
            case "Venom Leech" -> "Toggle healing from strikes against toxin-infected enemies.";
            case "Toxic Dominion" -> "Unleash a timed toxin surge that spreads infection to nearby enemies.";
            case "Paralytic Grip" -> "Paralyze grabbed enemies and destabilize bonded hosts.";
            case "Camouflage" -> "Blend with the environment to conceal your presence.";
            case "Recall Memory" -> "Recall previously learned nature adaptations.";
            case "Nature Shaping" -> "Manipulate the nearby environment through nature powers.";
            case "Natural Dominion" -> "Exercise advanced control over the surrounding environment.";
            case "Tendril Cultivation" -> "Grow and manipulate living tendrils.";
            case "Tendril Fishing" -> "Use a tendril to catch things from the water.";
            case "Tendril Lance Volley" -> "Launch a volley of Luxumbra's tendril lances.";
            case "Void Swarm" -> "Unleash a swarm of void-powered attacks.";
            case "Crown of the Dark Sun" -> "Call upon Luxumbra's dark-sun power.";
            case "Icarrion Hymn" -> "Activate Luxumbra's Icarrion Hymn ability.";
            case "Dual Flare" -> "Release a paired burst of solar energy.";
            case "Will-o'-Wisp" -> "Create a guiding or attacking wisp of energy.";
            case "Coronal Cocoon" -> "Enclose yourself in a protective energy cocoon.";
            case "Ender Pursuit" -> "Pursue your target with Ender movement.";
            case "Void Step" -> "Make a short void-powered repositioning move.";
            case "Ender Echo" -> "Activate Luxumbra's Ender Echo ability.";
            case "Rift Lance" -> "Attack with a lance of rift energy.";
            case "Blink Counter" -> "Respond to an attack with a quick blink maneuver.";
            case "Blackout / Sear" -> "Use Luxumbra's darkness or searing attack mode.";
            case "Hard-Light / Uru Flame" -> "Fire a hard-light bolt, or crouch to manifest a blade.";
            case "Apex Pursuit" -> "Accelerate movement and chase marked prey.";
            case "Rending Pounce" -> "Leap at prey with a tearing attack.";
            case "Execution Tendril" -> "Strike prey with a powerful execution tendril.";
            case "The Hunt Begins" -> "Start Vharaxis's empowered ultimate hunt.";
            case "Colossus State" -> "Enter Colossus's enhanced combat state.";
            case "Convert Biomass" -> "Convert biomass into resources for Colossus.";
            case "Kiko Tracking" -> "Track the target using Kiko's senses.";
            case "Living Fragment" -> "Separate a fragment of your bonded symbiote.";
            case "Auto Targeting" -> "Toggle autonomous Nano Eye target tracking. Hold X to select, tap X to enable or disable.";
            default -> "Select this ability, then tap X to use it.";
        };
    }

    /**
     * Only the short ids "D" and "T" get longer titles; every other name, including null, is
     * returned unchanged.
     */
    private static String abilityTitle(String name) {
        return "D".equals(name) ? "Destabilize" : "T".equals(name) ? "Toxin Cleansing" : name;
    }

    /**
     * A height of 18 marks a one-line label and 28 a two-line one; twoLines is decided by whether
     * bottom holds any non-blank text.
     */
    private record AbilityLabel(String top, String bottom, int width, int height) {
        boolean twoLines() {
            return bottom != null && !bottom.isBlank();
        }
    }

    /**
     * Widths come from the screen font, and cap is maxLabelWidth clamped to 48..96, e.g. 200
     * becomes 96, so text up to 84 wide stays on one line and a 40-wide label gets width 54.
     */
    private AbilityLabel layoutAbilityLabel(String label, int maxLabelWidth) {
        String clean = label == null ? "" : label.trim();
        int natural = f_96547_.m_92895_(clean);
        int cap = Math.max(48, Math.min(96, maxLabelWidth));

        // Short labels stay on one line and grow only as wide as they need.
        if (natural <= cap - 12) {
            int width = Math.max(48, Math.min(cap, natural + 14));
            return new AbilityLabel(clean, null, width, 18);
        }

        // Longer names are split over two lines at the most balanced word break.
        String[] words = clean.split("\\s+");
        // A single word that is too long cannot be split, so it keeps one line at the full cap
        // width.
        if (words.length <= 1) return new AbilityLabel(clean, null, cap, 18);
        int bestSplit = 1;
        int bestScore = Integer.MAX_VALUE;
        String bestTop = clean;
        String bestBottom = "";
        // Every word boundary is tried, and the first split with the lowest score wins ties.
        for (int split = 1; split < words.length; split++) {
            String top = String.join(" ", Arrays.copyOfRange(words, 0, split));
            String bottom = String.join(" ", Arrays.copyOfRange(words, split, words.length));
            int tw = f_96547_.m_92895_(top);
            int bw = f_96547_.m_92895_(bottom);
            // Each line counts only the width it goes past cap - 12, so a split where both lines
            // fit has zero overflow.
            int overflow = Math.max(0, tw - (cap - 12)) + Math.max(0, bw - (cap - 12));
            int score = overflow * 8 + Math.abs(tw - bw);
            if (score < bestScore) {
                bestScore = score;
                bestSplit = split;
                bestTop = top;
                bestBottom = bottom;
            }
        }
        // The box is sized from the wider chosen line plus 14 of padding, then clamped into
        // 48..cap.
        int widest = Math.max(f_96547_.m_92895_(bestTop), f_96547_.m_92895_(bestBottom));
        return new AbilityLabel(bestTop, bestBottom, Math.max(48, Math.min(cap, widest + 14)), 28);
    }

    /**
     * Draws text centred on centerX and shrinks it when it is wider than maxWidth.
     */
    private void drawFittedCenteredString(GuiGraphics g, String text, int centerX, int y, int color, int maxWidth) {
        int textWidth = Math.max(1, f_96547_.m_92895_(text));
        // The scale is maxWidth over the text width, clamped to 0.62..1; e.g. 190 over 250 gives
        // 0.76, while 190 over 400 stops at 0.62 and the text stays wider than maxWidth. The
        // max(1, ...) guard prevents division by zero for empty text.
        float scale = Math.min(1.0F, Math.max(0.62F, maxWidth / (float) textWidth));
        // At full scale the plain centred draw is used, with no transform changes.
        if (scale >= 0.999F) {
            g.m_280137_(f_96547_, text, centerX, y, color);
            return;
        }
        // The scaled text is drawn at 0,0 between matched stack calls that offset to (centerX, y)
        // and scale by scale, so the change does not leak into later drawing.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(centerX, y, 0.0F);
        g.m_280168_().m_85841_(scale, scale, 1.0F);
        g.m_280137_(f_96547_, text, 0, 0, color);
        g.m_280168_().m_85849_();
    }

    /**
     * Returns the ring radius in pixels, never below 64.
     */
    private int abilityRadius(int count) {
        // Scale the ring with the ability count, clamped so the nodes stay on screen.
        int desired = count <= 2 ? 66
                : count <= 4 ? 76
                : count <= 6 ? 88
                : count <= 8 ? 102 : 116;
        // With a 320 by 240 screen the limit is min(102, 70) = 70, so a five-ability ring asking
        // for 88 is drawn at radius 70.
        int screenLimit = Math.max(64, Math.min(this.f_96543_ / 2 - 58, this.f_96544_ / 2 - 50));
        return Math.max(64, Math.min(desired, screenLimit));
    }

    public SymbioteAbilityWheelScreen() { super(Component.m_237113_("Symbiote Ability Wheel")); }
    /**
     * True only with a player present who is not bonded and who has the hunter chestplate; this
     * mode replaces every symbiote control.
     */
    private static boolean isNanoWheel() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && !SymbioteClientState.getStage().isBonded() && SymbioteHunterContent.hasHunterChestplate(mc.f_91074_);
    }
    /**
     * Builds the list shown on the wheel, whose indices are what confirmSelection sends.
     */
    public static String[] abilitiesForLocal() {
        Minecraft mc = Minecraft.m_91087_();
        // The nano wheel offers one entry, and only when the controller stack holds an eye module;
        // otherwise it has no abilities.
        if (isNanoWheel()) return SymbioteHunterContent.hasEyeModule(SymbioteHunterContent.getControllerStack(mc.f_91074_))
                ? new String[] {"Auto Targeting"} : new String[0];
        boolean kiko = mc.f_91074_ != null && KikoClientCache.isKiko(mc.f_91074_.m_20148_());
        // Kiko users keep the server-sent variant id; everyone else falls back to the local variant.
        String variantId = SymbioteClientState.getVariantId();
        // Kiko users keep a blank id and skip the local fallback.
        if ((variantId == null || variantId.isBlank()) && !kiko) variantId = ApexClientUtil.localVariant().id();
        boolean playerDataServants = false;
        if (mc.f_91074_ != null) {
            // True only when the profile name matches, ignoring case, the one name paired with
            // each of four variants; without a player it stays false.
            String name = mc.f_91074_.m_36316_().getName();
            playerDataServants = ("vaelthorn".equals(variantId) && "ExamplePlayerA".equalsIgnoreCase(name))
                    || ("praetyr".equals(variantId) && "ExamplePlayerB".equalsIgnoreCase(name))
                    || ("virelle".equals(variantId) && "ExamplePlayerC".equalsIgnoreCase(name))
                    || ("luxumbra".equals(variantId) && "ExamplePlayerD".equalsIgnoreCase(name));
        }
        // The third flag is true only when both compatibility and the bond converted by BondScale
        // reach 100.
        return SymbioteAbilityCatalog.names(variantId, kiko,
                SymbioteClientState.getCompatibility() >= 100
                        && BondScale.toPercent(SymbioteClientState.getBond()) >= 100,
                playerDataServants, SymbioteClientState.getVaelStoredServants());
    }
    /**
     * Uses the same variant and name pairs as the servant flag in abilitiesForLocal but never
     * checks Kiko, and it is false on the nano wheel or with no player.
     */
    private static boolean hasAiroVaelExcavation() {
        if (isNanoWheel()) return false;
        // Excavation is only offered to specific players on their own phenotype.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return false;
        String variantId = SymbioteClientState.getVariantId();
        if (variantId == null || variantId.isBlank()) variantId = ApexClientUtil.localVariant().id();
        String name = mc.f_91074_.m_36316_().getName();
        return ("vaelthorn".equals(variantId) && "ExamplePlayerA".equalsIgnoreCase(name))
                || ("praetyr".equals(variantId) && "ExamplePlayerB".equalsIgnoreCase(name))
                || ("virelle".equals(variantId) && "ExamplePlayerC".equalsIgnoreCase(name))
                || ("luxumbra".equals(variantId) && "ExamplePlayerD".equalsIgnoreCase(name));
    }
    /**
     * True only for the "all_black" variant, and never on the nano wheel.
     */
    private static boolean isAllBlackLocal() {
        if (isNanoWheel()) return false;
        String id = SymbioteClientState.getVariantId();
        if (id == null || id.isBlank()) id = ApexClientUtil.localVariant().id();
        return "all_black".equals(id);
    }
    /**
     * The toxin focus button appears for four variant ids.
     */
    private static boolean hasVaelToxinFocus() {
        if (isNanoWheel()) return false;
        String variantId = SymbioteClientState.getVariantId();
        if (variantId == null || variantId.isBlank()) variantId = ApexClientUtil.localVariant().id();
        return "vaelthorn".equals(variantId)
                || "praetyr".equals(variantId)
                || "virelle".equals(variantId)
                || "luxumbra".equals(variantId);
    }
    /**
     * Only "vaelthorn" gets the grab destabilization button.
     */
    private static boolean hasVaelGrabDestabilization() {
        if (isNanoWheel()) return false;
        String id = SymbioteClientState.getVariantId();
        if (id == null || id.isBlank()) id = ApexClientUtil.localVariant().id();
        return "vaelthorn".equals(id);
    }
    /**
     * The left column stacks downward: excavation at 18 when present, toxin focus at 18 or 42, and
     * grab destabilize 24 below toxin focus.
     */
    private static int grabDestabilizeButtonY() {
        return toxinButtonY() + 24;
    }
    /**
     * Moves toxin focus below the excavation button when both are shown.
     */
    private static int toxinButtonY() {
        return hasAiroVaelExcavation() ? 42 : 18;
    }
    /**
     * Unknown ids make SymbioteVariant.byId return null here, which hides the button.
     */
    private static boolean hasNatureReturnButton() {
        if (isNanoWheel()) return false;
        String variantId = SymbioteClientState.getVariantId();
        if (variantId == null || variantId.isBlank()) variantId = ApexClientUtil.localVariant().id();
        SymbioteVariant variant = SymbioteVariant.byId(variantId);
        return variant != null && variant.isNatureSubclass();
    }
    /**
     * Compares a key of the client level with a fixed Level constant; without a level it is false,
     * and the button then shows its unavailable state.
     */
    private static boolean natureReturnAvailableHere() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && mc.f_91073_.m_46472_().equals(Level.f_46428_);
    }
    // Nature subclasses expose the adaptation toggle.
    private static boolean hasVaelAdaptationToggle() {
        if (isNanoWheel()) return false;
        String variantId = SymbioteClientState.getVariantId();
        if (variantId == null || variantId.isBlank()) variantId = ApexClientUtil.localVariant().id();
        SymbioteVariant variant = SymbioteVariant.byId(variantId);
        return variant != null && variant.isNatureSubclass();
    }
    /**
     * Shares the nature return button's x so the two stack in one right-hand column, at y 18 and
     * 52.
     */
    private static int vaelAdaptationButtonX(int width) { return natureReturnButtonX(width); }
    /**
     * Static like the grab flag, true by default, and updated only through its setter.
     */
    private static boolean vaelAdaptationEnabledClient = true;
    public static void setVaelAdaptationEnabledClient(boolean enabled) { vaelAdaptationEnabledClient = enabled; }
    /**
     * Puts a 124-wide button 12 pixels from the right edge, but never further left than 12; e.g.
     * width 400 gives 264.
     */
    private static int natureReturnButtonX(int width) {
        return Math.max(12, width - 136);
    }
    /**
     * True only for "luxumbra", which enables the lance bank and its reset in confirmSelection.
     */
    private static boolean isLuxumbraLocal() {
        if (isNanoWheel()) return false;
        String variantId = SymbioteClientState.getVariantId();
        if (variantId == null || variantId.isBlank()) variantId = ApexClientUtil.localVariant().id();
        return "luxumbra".equals(variantId);
    }
    /**
     * Returns null unless there is a player, a level and an active separation; otherwise it
     * searches a box built from the player's box with 160.0 for living-fragment entities.
     */
    private static HostedSymbioteFxEntity fragmentDogFx() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || !SymbioteClientState.isSeparationActive()) return null;
        for (HostedSymbioteFxEntity fx : mc.f_91073_.m_6443_(HostedSymbioteFxEntity.class,
                mc.f_91074_.m_20191_().m_82400_(160.0), f -> f.isLivingFragment())) {
            Entity host = mc.f_91073_.m_6815_(fx.hostId());
            // Returns the first fragment whose host is a Wolf that passes both checks, the second
            // taking the local player.
            if (host instanceof Wolf wolf && wolf.m_6084_() && wolf.m_21830_(mc.f_91074_)) return fx;
        }
        return null;
    }
    /**
     * Runs the entity search on every call, and both the click handler and the draw pass call it.
     */
    private static boolean hasFragmentDogModeButton() { return !isNanoWheel() && fragmentDogFx() != null; }
    /**
     * 0 when no fragment is found; mode 1 is drawn as the deployed-armor state.
     */
    private static int fragmentDogMode() { HostedSymbioteFxEntity fx = fragmentDogFx(); return fx == null ? 0 : fx.fragmentDogMode(); }
    /**
     * On the nano wheel only the list counts; otherwise any side button alone is enough, even with
     * no abilities.
     */
    public boolean hasAbilities() { return isNanoWheel() ? abilities.length > 0 : (abilities.length > 0 || hasPredatorWeaponSelector() || hasAiroVaelExcavation() || hasVaelToxinFocus() || hasNatureReturnButton() || hasVaelAdaptationToggle() || hasFragmentDogModeButton() || isAllBlackLocal()); }
    /**
     * Unlike the other predicates, this checks the bonded stage rather than the nano wheel, and
     * defers the variant test to PredatorWeaponClientState.
     */
    private static boolean hasPredatorWeaponSelector() {
        if (!SymbioteClientState.getStage().isBonded()) return false;
        String variantId = SymbioteClientState.getVariantId();
        if (variantId == null || variantId.isBlank()) variantId = ApexClientUtil.localVariant().id();
        return PredatorWeaponClientState.isPredatorVariant(variantId);
    }
    /**
     * Every path closes the screen; only the last one also stores and sends the index.
     */
    public void confirmSelection() {
        if (isNanoWheel()) {
            Minecraft.m_91087_().m_91152_(null);
            return;
        }
        // A side-button click, an empty list or a stale index closes without sending, so the
        // button's own toggle is not followed by an ability change.
        if (weaponClicked || selected < 0 || selected >= abilities.length) {
            Minecraft.m_91087_().m_91152_(null);
            return;
        }
        // Choosing ability 0 from the wheel on Luxumbra clears any lance mode picked from the
        // bank.
        if (isLuxumbraLocal() && selected == 0) luxumbraLanceModeClient = 0;
        SymbioteClientState.setSelectedAbilityClient(selected);
        ModNetwork.selectUniversalAbility(selected);
        Minecraft.m_91087_().m_91152_(null);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // Pressing the universal ability key confirms and consumes the event; other keys go to the
        // parent.
        if (AddonKeybinds.UNIVERSAL_ABILITY.m_90832_(keyCode, scanCode)) {
            confirmSelection();
            return true;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // The same confirmation is triggered when the universal ability binding is a mouse button.
        if (AddonKeybinds.UNIVERSAL_ABILITY.m_90830_(button)) {
            confirmSelection();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Buttons are tested in a fixed order and the first hit consumes the click; only the left
        // button (0) is handled here.
        if (button == 0 && isAllBlackLocal()) {
            int bx = 12, by = 18, bw = 124, bh = 20;
            if (mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh) {
                weaponClicked = true;
                ModNetwork.toggleAllBlackFaceCover();
                return true;
            }
        }
        // The fragment mode button sits at x 142 so that it does not overlap the left column.
        if (button == 0 && hasFragmentDogModeButton()) {
            int bx = 142, by = 18, bw = 106, bh = 20;
            if (mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh) {
                weaponClicked = true;
                ModNetwork.toggleFragmentDogMode();
                return true;
            }
        }
        // The hit box must match the draw pass: same x, y 52, 124 by 20.
        if (button == 0 && hasVaelAdaptationToggle()) {
            int bx = vaelAdaptationButtonX(this.f_96543_), by = 52, bw = 124, bh = 20;
            if (mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh) {
                weaponClicked = true;
                ModNetwork.toggleVaelAdaptation();
                return true;
            }
        }
        // Inside this box the click is always consumed, but the request is sent, and weaponClicked
        // set, only where return is available.
        if (button == 0 && hasNatureReturnButton()) {
            int bx = natureReturnButtonX(this.f_96543_), by = 18, bw = 124, bh = 20;
            if (mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh) {
                if (natureReturnAvailableHere()) {
                    weaponClicked = true;
                    ModNetwork.startNatureReturnToNormal();
                }
                return true;
            }
        }
        // The lance bank is a strip of three 24-wide buttons with gaps of 5, 82 wide in all,
        // centred on cx and placed 132 above the centre.
        if (button == 0 && isLuxumbraLocal() && abilities.length > 0) {
            int cx = this.f_96543_ / 2;
            int cy = this.f_96544_ / 2;
            int bw = 24, bh = 18, gap = 5;
            int total = bw * 3 + gap * 2;
            int startX = cx - total / 2;
            int by = cy - 132;
            if (mouseY >= by && mouseY < by + bh) {
                for (int i = 0; i < 3; i++) {
                    int bx = startX + i * (bw + gap);
                    if (mouseX >= bx && mouseX < bx + bw) {
                        int mode = i + 1;
                        luxumbraLanceModeClient = mode;
                        // Picking a lance mode also moves the wheel and the stored selection to
                        // ability 0.
                        selected = 0;
                        SymbioteClientState.setSelectedAbilityClient(0);
                        weaponClicked = true;
                        ModNetwork.selectLuxumbraLanceMode(mode);
                        return true;
                    }
                }
            }
        }
        // Excavation and toxin focus clicks set weaponClicked, so a later confirm does not send
        // the wheel selection.
        if (button == 0 && hasAiroVaelExcavation()) {
            int bx = 12, by = 18, bw = 124, bh = 20;
            if (mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh) {
                weaponClicked = true;
                ModNetwork.toggleVaelExcavation();
                return true;
            }
        }
        if (button == 0 && hasVaelToxinFocus()) {
            int bx = 12, by = toxinButtonY(), bw = 124, bh = 20;
            if (mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh) {
                weaponClicked = true;
                ModNetwork.toggleVaelToxinFocus();
                return true;
            }
        }
        if (button == 0 && hasVaelGrabDestabilization()) {
            int bx = 12, by = grabDestabilizeButtonY(), bw = 124, bh = 20;
            if (mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh) {
                weaponClicked = true;
                ModNetwork.toggleVaelGrabDestabilization();
                return true;
            }
        }
        // Three 72-wide buttons with gaps of 8 make 232 pixels, centred across the screen at y 18
        // to 38.
        if (button == 0 && hasPredatorWeaponSelector()) {
            int topY = 18;
            int buttonW = 72, gap = 8;
            int total = buttonW * 3 + gap * 2;
            int startX = (this.f_96543_ - total) / 2;
            if (mouseY >= topY && mouseY < topY + 20) {
                for (int i = 0; i < 3; i++) {
                    int x = startX + i * (buttonW + gap);
                    if (mouseX >= x && mouseX < x + buttonW) {
                        var mc0 = Minecraft.m_91087_();
                        // The local mode is updated before the server reply, so the highlight
                        // moves at once; the false argument is passed as given.
                        if (mc0.f_91074_ != null) PredatorWeaponClientState.set(
                                mc0.f_91074_.m_20148_(), i, false);
                        weaponClicked = true;
                        ModNetwork.selectPredatorWeapon(i);
                        return true;
                    }
                }
            }
        }
        // Clicks on the wheel itself fall through, because the selection follows the cursor in the
        // draw pass.
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7043_() {
        // This override always answers false.
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Side controls are drawn first, then the headers, the predator strip and the wheel, and
        // the tooltip last so it sits on top.
        m_280273_(g);
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        // Its colors depend on the cached face cover state for the player's UUID, with null passed
        // when there is no player.
        if (isAllBlackLocal()) {
            UUID id = Minecraft.m_91087_().f_91074_ == null ? null : Minecraft.m_91087_().f_91074_.m_20148_();
            boolean enabled = AllBlackClientCache.faceCoverEnabled(id);
            int bx = 12, by = 18, bw = 124, bh = 20;
            boolean hover = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
            g.m_280509_(bx, by, bx + bw, by + bh, enabled ? (hover ? 0xE0343434 : 0xD0202020) : (hover ? 0xE04A4545 : 0xD0322929));
            g.m_280509_(bx, by, bx + bw, by + 1, enabled ? 0xFFBABABA : 0xFF9A8989);
            g.m_280137_(this.f_96547_, "FACE COVER: " + (enabled ? "ON" : "OFF"), bx + bw / 2, by + 6, 0xFFFFFFFF);
            if (hover) g.m_280557_(this.f_96547_, Component.m_237113_("Pixel-grow All Black's head covering. Your face is visible when OFF."), mouseX, mouseY);
        }
        // Label and tooltip are chosen by whether mode equals 1.
        if (hasFragmentDogModeButton()) {
            int bx = 142, by = 18, bw = 106, bh = 20;
            int mode = fragmentDogMode();
            boolean hovered = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
            int fill = mode == 1 ? (hovered ? 0xE047365F : 0xD035294A) : (hovered ? 0xE03C4A51 : 0xD02C373C);
            g.m_280509_(bx, by, bx + bw, by + bh, fill);
            g.m_280509_(bx, by, bx + bw, by + 1, mode == 1 ? 0xFF9B78D0 : 0xFF778990);
            g.m_280137_(this.f_96547_, mode == 1 ? "SYMB DOGE" : "NORMAL", bx + bw / 2, by + 6, 0xFFFFFFFF);
            if (hovered) g.m_280557_(this.f_96547_, Component.m_237113_(mode == 1 ? "Symb Doge: armor stays deployed" : "Normal: armor deploys only in combat"), mouseX, mouseY);
        }
        // Shows the static client flag, which may lag the server until the request sent on opening
        // is answered.
        if (hasVaelAdaptationToggle()) {
            int bx = vaelAdaptationButtonX(this.f_96543_), by = 52, bw = 124, bh = 20;
            g.m_280509_(bx, by, bx + bw, by + bh, vaelAdaptationEnabledClient ? 0xD035482D : 0xD04A3030);
            g.m_280137_(this.f_96547_, "ADAPTATION: " + (vaelAdaptationEnabledClient ? "ON" : "OFF"), bx + bw / 2, by + 6, 0xFFFFFFFF);
        }
        // Unavailable keeps the button visible but greyed, with a second line drawn under the box
        // at by + 23.
        if (hasNatureReturnButton()) {
            int bx = natureReturnButtonX(this.f_96543_), by = 18, bw = 124, bh = 20;
            boolean available = natureReturnAvailableHere();
            boolean hovered = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
            int fill = available ? (hovered ? 0xE03D5360 : 0xD02D414B) : (hovered ? 0xD03A3434 : 0xC0262424);
            g.m_280509_(bx, by, bx + bw, by + bh, fill);
            g.m_280509_(bx, by, bx + bw, by + 1, available ? 0xFF91C6D8 : 0xFF746767);
            g.m_280137_(this.f_96547_, available ? "RETURN TO NORMAL" : "OVERWORLD ONLY", bx + bw / 2, by + 6, available ? 0xFFFFFFFF : 0xFFB9ADAD);
            g.m_280137_(this.f_96547_, available ? "60 second reversion" : "Return unavailable here", bx + bw / 2, by + 23, 0xFF87979E);
        }
        // The enabled state comes from SymbioteClientState, not from a field of this screen.
        if (hasAiroVaelExcavation()) {
            int bx = 12, by = 18, bw = 124, bh = 20;
            boolean enabled = SymbioteClientState.isVaelExcavationEnabled();
            boolean hovered = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
            int fill = enabled ? (hovered ? 0xE0445A38 : 0xD035482D) : (hovered ? 0xE04A3C3C : 0xD02E2828);
            g.m_280509_(bx, by, bx + bw, by + bh, fill);
            g.m_280509_(bx, by, bx + bw, by + 1, enabled ? 0xFF8ED26E : 0xFF8D7777);
            g.m_280137_(this.f_96547_, "EXCAVATION: " + (enabled ? "ON" : "OFF"), bx + bw / 2, by + 6, 0xFFFFFFFF);
        }
        if (hasVaelToxinFocus()) {
            int bx = 12, by = toxinButtonY(), bw = 124, bh = 20;
            boolean enabled = SymbioteClientState.isVaelToxinFocusEnabled();
            boolean hovered = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
            int fill = enabled ? (hovered ? 0xE05D4920 : 0xD04A3919) : (hovered ? 0xE04A3C3C : 0xD02E2828);
            g.m_280509_(bx, by, bx + bw, by + bh, fill);
            g.m_280509_(bx, by, bx + bw, by + 1, enabled ? 0xFFE7B84D : 0xFF8D7777);
            g.m_280137_(this.f_96547_, "TOXIN FOCUS: " + (enabled ? "ON" : "OFF"), bx + bw / 2, by + 6, 0xFFFFFFFF);
        }
        // Uses the same colors as toxin focus, driven by the static grab flag.
        if (hasVaelGrabDestabilization()) {
            int bx = 12, by = grabDestabilizeButtonY(), bw = 124, bh = 20;
            boolean hovered = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
            int fill = vaelGrabDestabilizeClient ? (hovered ? 0xE05D4920 : 0xD04A3919) : (hovered ? 0xE04A3C3C : 0xD02E2828);
            g.m_280509_(bx, by, bx + bw, by + bh, fill);
            g.m_280509_(bx, by, bx + bw, by + 1, vaelGrabDestabilizeClient ? 0xFFE7B84D : 0xFF8D7777);
            g.m_280137_(this.f_96547_, "GRAB DESTABILIZE: " + (vaelGrabDestabilizeClient ? "ON" : "OFF"), bx + bw / 2, by + 6, 0xFFFFFFFF);
        }
        // Must use the same geometry as the click handler; the chosen button is the one whose
        // 1-based index equals the stored mode.
        if (isLuxumbraLocal() && abilities.length > 0) {
            int bw = 24, bh = 18, gap = 5;
            int total = bw * 3 + gap * 2;
            int startX = cx - total / 2;
            int by = cy - 132;
            String[] labels = {"L", "R", "S"};
            for (int i = 0; i < 3; i++) {
                int bx = startX + i * (bw + gap);
                boolean chosen = luxumbraLanceModeClient == i + 1;
                boolean hovered = mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
                int fill = chosen ? (hovered ? 0xE057356F : 0xD0442959) : (hovered ? 0xE02F2638 : 0xD01D1825);
                g.m_280509_(bx, by, bx + bw, by + bh, fill);
                g.m_280509_(bx, by, bx + bw, by + 1, chosen ? 0xFF9A6AC1 : 0xFF665274);
                g.m_280137_(this.f_96547_, labels[i], bx + bw / 2, by + 5, chosen ? 0xFFFFFFFF : 0xFFD3C8DE);
            }
            g.m_280137_(this.f_96547_, "LANCE BANK", cx, by - 10, 0xFFAA93BC);
        }
        boolean predatorSelector = hasPredatorWeaponSelector();
        // The title is dropped when the predator strip is shown, and the hint line below is always
        // drawn.
        if (!predatorSelector) g.m_280137_(this.f_96547_, isNanoWheel() ? "NANO TECH ABILITIES" : (isAllBlackLocal() ? "ALL BLACK CONTROLS" : "SYMBIOTE ABILITIES"), cx, cy - 92, 0xFFF0F5F7);
        g.m_280137_(this.f_96547_, isNanoWheel() ? "Release X to select • Tap X to toggle" : "Release X to select • Tap X to use", cx, cy + 94, 0xFF9EADB3);
        if (predatorSelector) {
            int topY = 18, buttonW = 72, gap = 8;
            int total = buttonW * 3 + gap * 2;
            int startX = (this.f_96543_ - total) / 2;
            // Without a player, mode 0 highlights CLAW and the hint shows DEPLOY.
            int mode = Minecraft.m_91087_().f_91074_ == null ? 0 : PredatorWeaponClientState.mode(
                    Minecraft.m_91087_().f_91074_.m_20148_());
            boolean deployed = Minecraft.m_91087_().f_91074_ != null && PredatorWeaponClientState.isActive(
                    Minecraft.m_91087_().f_91074_.m_20148_());
            String[] names = {"CLAW", "SPEAR", "BLADE"};
            g.m_280137_(this.f_96547_, "PREDATOR WEAPON  •  C TO " + (deployed ? "RETRACT" : "DEPLOY"), cx, topY - 11, 0xFFD6DEE2);
            for (int i = 0; i < 3; i++) {
                int x = startX + i * (buttonW + gap);
                boolean chosen = i == mode;
                g.m_280509_(x, topY, x + buttonW, topY + 20, chosen ? 0xE04A171A : 0xD0192025);
                g.m_280509_(x, topY, x + buttonW, topY + 1, chosen ? 0xFFFF5961 : 0xFF65737A);
                g.m_280137_(this.f_96547_, names[i], x + buttonW / 2, topY + 6, chosen ? 0xFFFFFFFF : 0xFFC7D0D4);
            }
        }
        // With no abilities only a message is drawn, so the selection logic never indexes an empty
        // array.
        if (abilities.length == 0) {
            g.m_280137_(this.f_96547_, hasPredatorWeaponSelector() ? "Choose a Predator weapon above" : "No active phenotype abilities", cx, cy - 4, 0xFFB0B8BC);
            return;
        }

        // Selection is recomputed every frame, so the index confirmSelection sends is whatever was
        // last drawn.
        double dx = mouseX - cx;
        double dy = mouseY - cy;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // Within 18 pixels of the centre the previous selection is kept, so a cursor resting in
        // the middle does not jitter.
        if (distance >= 18.0) {
            // Adding a quarter turn makes 0 point straight up, with the angle growing clockwise
            // because screen y grows downward.
            double angle = Math.atan2(dy, dx) + Math.PI / 2.0;
            if (angle < 0.0) angle += Math.PI * 2.0;
            // Adding half a sector centres each slot on its node; e.g. with 4 abilities, a cursor
            // to the right gives angle π/2, (π/2 + π/4)/2π × 4 = 1.5, floor 1, the node drawn on
            // the right.
            selected = Math.floorMod((int) Math.floor((angle + Math.PI / abilities.length) / (Math.PI * 2.0) * abilities.length), abilities.length);
        }

        int baseRadius = abilityRadius(abilities.length);
        // From seven abilities on, even nodes move out by 10 and odd ones in by 10 so neighbouring
        // nodes and letters do not collide.
        boolean staggerRings = abilities.length >= 7;
        int hoveredAbility = -1;
        int slotW = 28;
        int slotH = 24;
        for (int i = 0; i < abilities.length; i++) {
            // Node 0 sits at the top, matching the angle rule used for selection above.
            double angle = -Math.PI / 2.0 + (Math.PI * 2.0 * i / abilities.length);
            int radius = staggerRings ? baseRadius + ((i & 1) == 0 ? 10 : -10) : baseRadius;
            int x = cx + (int) Math.round(Math.cos(angle) * radius);
            int y = cy + (int) Math.round(Math.sin(angle) * radius);
            // The hover box is 28 by 24 around the node centre, the same rectangle that is filled.
            boolean hovered = mouseX >= x - 14 && mouseX < x + 14 && mouseY >= y - 12 && mouseY < y + 12;
            // Hovering a node overrides the angle-based pick; with staggered rings these can
            // differ.
            if (hovered) { hoveredAbility = i; selected = i; }
            boolean active = i == selected;
            int fill = active ? 0xE03A4650 : (hovered ? 0xD02A343C : 0xC0182026);
            g.m_280509_(x - 14, y - 12, x + 14, y + 12, fill);
            g.m_280509_(x - 14, y - 12, x + 14, y - 12 + 1, active ? 0xFFF0F5F7 : 0xFF65737A);
            String ability = abilities[i] == null ? "" : abilities[i].trim();
            // Nodes show only the first letter in upper case, and a blank or null entry shows "?".
            String letter = ability.isEmpty() ? "?" : ability.substring(0, 1).toUpperCase(Locale.ROOT);
            g.m_280137_(this.f_96547_, letter, x, y - 4, active ? 0xFFFFFFFF : 0xFFC7D0D4);
        }

        // Maps the short ids the same way abilityTitle does; the nano wheel lifts the name to make
        // room for its sweep status line.
        if (selected >= 0) {
            String selectedName = "D".equals(abilities[selected]) ? "Destabilize" : "T".equals(abilities[selected]) ? "Toxin Cleansing" : abilities[selected];
            // The name may shrink to fit a width of 100 to 190, based on the screen width less 40.
            drawFittedCenteredString(g, selectedName, cx, cy - (isNanoWheel() ? 10 : 4), 0xFFFFFFFF, Math.max(100, Math.min(190, this.f_96543_ - 40)));
            if (isNanoWheel()) g.m_280137_(this.f_96547_,
                    NanoSuitDisplaySettings.autoTargetingEnabled() ? "AUTOMATIC SWEEP: ON" : "AUTOMATIC SWEEP: OFF",
                    cx, cy + 8, NanoSuitDisplaySettings.autoTargetingEnabled() ? 0xFF7EEDC6 : 0xFFAB1CD1);
        }
        // The tooltip appears only while a node is actually hovered, not for a selection made by
        // angle alone.
        if (hoveredAbility >= 0) {
            String name = abilities[hoveredAbility];
            g.m_280666_(this.f_96547_, List.of(
                    Component.m_237113_(abilityTitle(name)),
                    Component.m_237113_(abilityDescription(name)).m_130940_(ChatFormatting.GRAY)), mouseX, mouseY);
        }
    }
}
