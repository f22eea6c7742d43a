/*
 * Draws a symbiote status screen with a dossier panel on the left and a stack of message, status
 * and action panels on the right, all laid out in a fixed virtual coordinate space. updateScale
 * fits that space into the window and centres it. The render method draws in virtual units through
 * a transform built from originX, originY and uiScale, and the click handler undoes the same
 * transform to hit-test. Because of this, the two methods repeat the same layout arithmetic and
 * must stay in step. Every frame reads its values from static client state, and button clicks send
 * toggles through ModNetwork or ApexNetwork only while the stage is bonded.
 */
package com.obdenix.symbiotesunleashed.symbiote.client;

import com.obdenix.symbiotesunleashed.client.ApexClientUtil;
import com.obdenix.symbiotesunleashed.client.SymbioteDossierPanel;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class SymbioteStatusScreen extends Screen {

    /**
     * Indexed in render by the strain ordinal, clamped to 0..4, so any ordinal past the end reuses
     * the last colour; every entry is ARGB with full alpha.
     */
    public static int[] STRAIN_COLORS = {
            0xFFD7F5EB,
            0xFFBE1C2A,
            0xFF707070,
            0xFF707070,
            0xFFE2B136
    };

    /**
     * The virtual width is 320 + 8 + 560 = 888 units. VIRTUAL_H of 306 equals 36 + 4 + 142 + 4 +
     * 120, which is the stack with the message panel at MESSAGE_H; a taller message adds
     * messageHeight() - MESSAGE_H to it.
     */
    private static final int DOSSIER_W = 320, SIDE_GAP = 8;
    private static final int STACK_W = 560;
    private static final int VIRTUAL_W = DOSSIER_W + SIDE_GAP + STACK_W;
    private static final int VIRTUAL_H = 306;

    private static final int MESSAGE_H = 36;
    private static final int MAIN_H = 142;
    private static final int ACTION_H = 120;
    private static final int GAP = 4;

    private static final int BUTTON_COLS = 4;
    private static final int BUTTON_GAP = 4;
    private static final int BUTTON_H = 18;
    private static final int ACTION_COUNT = 10;

    /**
     * These are the action slots shown for VAELTHORN, leaving out slots 2, 3 and 4, so its seven
     * buttons fill one row of four and one of three.
     */
    private static final int[] VAEL_ACTIONS = {0, 1, 5, 6, 7, 8, 9};

    /**
     * Flipped by clicking the Bonding Tasks tab; when true, render draws the task overlay on top
     * of the main panel.
     */
    private boolean showingBondTasks;
    /**
     * Recomputed by updateScale before every render and every left click, so it is never stale
     * when mouse coordinates are converted.
     */
    private float uiScale = 1.0F;
    private float originX;
    private float originY;

    public SymbioteStatusScreen() {
        super(Component.m_237113_("Symbiote Status"));
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    protected void m_7856_() {
        updateScale();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        updateScale();
    }

    /**
     * While a bond override is active, the speech shows the expected input and its step/total
     * progress instead of the latest symbiote message.
     */
    private String currentSpeech() {
        return BondOverrideClientState.isActive()
                ? "Press [ " + BondOverrideClientState.expected() + " ]   "
                  + BondOverrideClientState.step() + "/" + BondOverrideClientState.total()
                : SymbioteMessageState.get();
    }

    /**
     * Wraps at STACK_W - 18 = 542 units, the same width render wraps at, so the height matches the
     * drawn lines. Each line adds 11 units to a 26-unit base: one line gives 37 and three lines
     * give 59.
     */
    private int messageHeight() {
        String speech = currentSpeech();
        if (speech == null || speech.isBlank()) speech = "Symbiote quiet now.";
        int lines = Math.max(1, this.f_96547_.m_92923_(Component.m_237113_(speech), STACK_W - 18).size());
        // 9 is the font line height
        return Math.max(MESSAGE_H, 26 + lines * (9 + 2));
    }

    /**
     * Subtracting 8 leaves a 4-unit margin on each side, and the 0.1 floor keeps the scale above
     * zero for the divisions in render and click. Example: a 600x400 window with a one-line
     * message gives sx = 592/888 ≈ 0.667 and sy = 392/307 ≈ 1.28. That makes uiScale 0.667 (capped
     * at 1), originX = (600 - 592)/2 = 4 and originY ≈ (400 - 204.7)/2 ≈ 97.7.
     */
    private void updateScale() {
        float sx = Math.max(0.1F, (this.f_96543_ - 8.0F) / VIRTUAL_W);
        float sy = Math.max(0.1F, (this.f_96544_ - 8.0F) / (VIRTUAL_H + messageHeight() - MESSAGE_H));
        uiScale = Math.min(1.0F, Math.min(sx, sy));
        originX = (this.f_96543_ - (VIRTUAL_W * uiScale)) * 0.5F;
        originY = (this.f_96544_ - ((VIRTUAL_H + messageHeight() - MESSAGE_H) * uiScale)) * 0.5F;
    }

    /**
     * Returns without sending anything unless the stage is bonded, which matches the dimmed
     * buttons. Slot numbers are the same ones used by actionLabel and VAEL_ACTIONS.
     */
    private void activateAction(int slot) {
        if (!SymbioteClientState.getStage().isBonded()) return;
        switch (slot) {
            case 0 -> ModNetwork.toggleCollection();
            case 1 -> ModNetwork.toggleInteraction();
            case 2 -> ModNetwork.toggleFarming();
            case 3 -> ModNetwork.toggleBreeding();
            case 4 -> ModNetwork.toggleCrops();
            case 5 -> ModNetwork.toggleHelper();
            case 6 -> ModNetwork.toggleJumpAutoCatch();
            case 7 -> ModNetwork.toggleFullHiding();
            case 8 -> ApexNetwork.toggleClimbingMode();
            case 9 -> ApexNetwork.toggleGivenControl();
            default -> { }
        }
    }

    /**
     * An action's position in the returned array sets its place in the button grid, and the value
     * at that position is the slot sent to activateAction.
     */
    private int[] visibleActions() {
        return ApexClientUtil.localVariant() == SymbioteVariant.VAELTHORN
                ? VAEL_ACTIONS
                : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    }

    /**
     * Slots 0 to 7 show the current client-side toggle state; slots 8 and 9 read no state, so
     * their labels are fixed.
     */
    private String actionLabel(int index) {
        return switch (index) {
            case 0 -> SymbioteClientState.isCollectionEnabled() ? "Collect ON" : "Collect OFF";
            case 1 -> SymbioteClientState.isInteractionEnabled() ? "Interact ON" : "Interact OFF";
            case 2 -> SymbioteClientState.isFarmingEnabled() ? "Farm ON" : "Farm OFF";
            case 3 -> SymbioteClientState.isBreedingEnabled() ? "Breed ON" : "Breed OFF";
            case 4 -> SymbioteClientState.isCropsEnabled() ? "Crops ON" : "Crops OFF";
            case 5 -> SymbioteClientState.isHelperEnabled() ? "Helper ON" : "Helper OFF";
            case 6 -> SymbioteClientState.isJumpAutoCatchEnabled() ? "Jump Catch ON" : "Jump Catch OFF";
            case 7 -> SymbioteClientState.isFullHiding() ? "Full Hiding ON" : "Full Hiding OFF";
            case 8 -> "Toggle Climbing";
            case 9 -> "Give / Revoke Control";
            default -> "Unused " + (index + 1);
        };
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // Scale is recomputed first so the layout follows the current window size and message
        // length. The mouse is then mapped into virtual units so hover tests line up with the
        // scaled buttons.
        updateScale();

        // An addon symbiote uses its own RGB colour, forced to full alpha by OR-ing with
        // 0xFF000000.
        int accent = ApexClientUtil.isLocalAddonSymbiote()
                ? (0xFF000000 | ApexClientUtil.localAddonColor())
                : STRAIN_COLORS[Math.max(0, Math.min(STRAIN_COLORS.length - 1, SymbioteClientState.getStrain().ordinal()))];
        float virtualMouseX = (mouseX - originX) / uiScale;
        float virtualMouseY = (mouseY - originY) / uiScale;

        // The transform takes originX, originY and uiScale; the matching call at the end comes
        // before super's render, so super draws outside this transform.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(originX, originY, 0.0F);
        g.m_280168_().m_85841_(uiScale, uiScale, 1.0F);

        SymbioteDossierPanel.renderAt(g, 0, 0);

        // The right stack starts at x = 328. With a one-line message, mainY = 41 and actionY = 41
        // + 142 + 4 = 187.
        int x = DOSSIER_W + SIDE_GAP;
        int messageY = 0;
        int mainY = messageHeight() + GAP;
        int actionY = mainY + MAIN_H + GAP;

        panel(g, x, messageY, STACK_W, messageHeight(), accent);

        // The tab spans x 777 to 883 and y 2 to 17, the same box the click handler tests.
        int tx = x + STACK_W - 111;
        g.m_280509_(tx, 2, tx + 106, 17, 0xFF263B3F);
        g.m_280137_(this.f_96547_, "Bonding Tasks", tx + 53, 5, 0xFFEAF7FA);

        g.m_280056_(this.f_96547_, BondOverrideClientState.isActive() ? BondOverrideClientState.title() : "SYMBIOTE SAYS",
                x + 9, messageY + 6, accent, false);
        String speech = currentSpeech();
        // Uses the same blank fallback as messageHeight, so the number of lines drawn equals the
        // number of lines measured.
        if (speech == null || speech.isBlank()) speech = "Symbiote quiet now.";
        int speechY = messageY + 20;
        for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(speech), STACK_W - 18)) {
            g.m_280649_(this.f_96547_, line, x + 9, speechY, 0xFFEAF7FA, false);
            speechY += 9 + 2;
        }

        // The main panel is 520 wide with a 20-unit inset on each side, so mainX = 348.
        int mainW = STACK_W - 40;
        int mainX = x + ((STACK_W - mainW) / 2);
        panel(g, mainX, mainY, mainW, MAIN_H, accent);
        g.m_280137_(this.f_96547_, "SYMBIOTES UNLEASHED", mainX + mainW / 2, mainY + 7, accent);
        int yy = mainY + 20;

        SymbioteVariant localVariant = ApexClientUtil.localVariant();
        drawStatus(g, mainX, mainW, "Symbiote: " + localVariant.fullDisplayName(), yy); yy += 11;
        drawStatus(g, mainX, mainW, "Stage: " + SymbioteClientState.getStage().name().toLowerCase(), yy); yy += 11;
        drawStatus(g, mainX, mainW, "Compatibility: " + SymbioteClientState.getCompatibility() + "%   Bond: " + BondScale.toPercent(SymbioteClientState.getBond()) + "%", yy); yy += 11;
        drawStatus(g, mainX, mainW, "Trust: " + SymbioteClientState.getTrust() + "   Stress: " + SymbioteClientState.getStress(), yy); yy += 11;
        drawStatus(g, mainX, mainW, "Stamina: " + SymbioteClientState.getStamina() + " / " + SymbioteClientState.getStaminaMax(), yy); yy += 11;
        drawStatus(g, mainX, mainW, "Hunger: " + SymbioteClientState.getHunger() + "%", yy); yy += 11;
        int bondPercent = BondScale.toPercent(SymbioteClientState.getBond());
        drawStatus(g, mainX, mainW, "Symbiote form: " + (bondPercent >= 100 ? "UNLOCKED" : "LOCKED - requires 100% bond"), yy); yy += 11;
        // ALL_BLACK gets an extra row. Even then, the last row sits at mainY + 108, above the
        // sub-class line at mainY + 129.
        if (localVariant == SymbioteVariant.ALL_BLACK) {
            drawStatus(g, mainX, mainW, "Dominion: " + SymbioteClientState.getAllBlackDominion() + "%   Abilities: Passive Only", yy); yy += 11;
        }
        int count = localVariant.primaryArmCount();
        drawStatus(g, mainX, mainW, "Tentacle Primary's: " + (SymbioteClientState.isMantleFurled() ? "retracted" : count + " deployed"), yy);
        g.m_280137_(this.f_96547_, "Sub-Class | " + localVariant.subClassDisplayName(), mainX + mainW / 2, mainY + MAIN_H - 13, 0xFF98A9AE);

        panel(g, x, actionY, STACK_W, ACTION_H, accent);
        g.m_280137_(this.f_96547_, "SYMBIOTE ACTIONS", x + STACK_W / 2, actionY + 7, accent);
        String actionHint = localVariant == SymbioteVariant.VAELTHORN
                ? "Collection / interaction / helper / jump catch / hiding / climbing / control"
                : "Collection / interaction / farming / breeding / crops / helper / jump catch / hiding / climbing / control";
        g.m_280137_(this.f_96547_, actionHint, x + STACK_W / 2, actionY + 21, 0xFF98A9AE);

        renderActionButtons(g, x, actionY, virtualMouseX, virtualMouseY, accent);

        // The overlay is 350 wide at x = 433, with the three task rows 23 units apart. A waiting
        // task's WAIT value is divided by 60 and rounded up, so 61 shows 2 and 60 shows 1.
        if (showingBondTasks) {
            int px = x + 105;
            int py = mainY + 10;
            int pw = STACK_W - 210;
            panel(g, px, py, pw, 112, accent);
            g.m_280137_(this.f_96547_, "BONDING TASKS  (+5% bond each)", px + pw / 2, py + 9, accent);
            for (int i = 0; i < 3; i++) {
                String line = BondingTasksClient.ACTIVE[i]
                        ? BondingTasksClient.LABELS[i] + "  " + BondingTasksClient.PROGRESS[i] + "/" + BondingTasksClient.TARGETS[i]
                        : "Task complete - new task in " + ((BondingTasksClient.WAIT[i] + 59L) / 60L) + " min";
                g.m_280056_(this.f_96547_, line, px + 15, py + 31 + i * 23, 0xFFEAF7FA, false);
            }
        }

        g.m_280168_().m_85849_();
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    /**
     * buttonW = (544 - 12) / 4 = 133, so columns step by 137 and rows by 22. Visible index 5 lands
     * at column 1, row 1: bx = 336 + 137 = 473 and by = actionY + 60. Ten actions take three rows,
     * which end at actionY + 100, inside ACTION_H.
     */
    private void renderActionButtons(GuiGraphics g, int actionX, int actionY, float mouseX, float mouseY, int accent) {
        int innerW = STACK_W - 16;
        int buttonW = (innerW - BUTTON_GAP * (BUTTON_COLS - 1)) / BUTTON_COLS;
        int startX = actionX + 8;
        int startY = actionY + 38;
        int[] actions = visibleActions();
        for (int visibleIndex = 0; visibleIndex < actions.length; visibleIndex++) {
            int action = actions[visibleIndex];
            int col = visibleIndex % BUTTON_COLS;
            int row = visibleIndex / BUTTON_COLS;
            int bx = startX + col * (buttonW + BUTTON_GAP);
            int by = startY + row * (BUTTON_H + 4);
            boolean active = SymbioteClientState.getStage().isBonded();
            boolean hover = mouseX >= bx && mouseX < bx + buttonW && mouseY >= by && mouseY < by + BUTTON_H;
            int bg = !active ? 0xA0181C1F : hover ? 0xE02A3A40 : 0xD01A252A;
            g.m_280509_(bx, by, bx + buttonW, by + BUTTON_H, bg);
            g.m_280509_(bx, by, bx + buttonW, by + 1, active ? accent : 0xFF4B5559);
            String label = trimToWidth(actionLabel(action), buttonW - 8);
            g.m_280137_(this.f_96547_, label, bx + buttonW / 2, by + 5, active ? 0xFFEAF7FA : 0xFF707A7E);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            updateScale();
            double vx = (mouseX - originX) / uiScale;
            double vy = (mouseY - originY) / uiScale;

            // The tab is tested before the buttons. Its box and the button grid below repeat
            // render's numbers, so any layout change in render must be mirrored here or clicks
            // will miss what is drawn.
            int taskX = DOSSIER_W + SIDE_GAP + STACK_W - 111;
            if (vx >= taskX && vx < taskX + 106 && vy >= 2 && vy < 17) {
                showingBondTasks = !showingBondTasks;
                return true;
            }

            int actionX = DOSSIER_W + SIDE_GAP;
            int actionY = messageHeight() + GAP + MAIN_H + GAP;
            int innerW = STACK_W - 16;
            int buttonW = (innerW - BUTTON_GAP * (BUTTON_COLS - 1)) / BUTTON_COLS;
            int startX = actionX + 8;
            int startY = actionY + 38;
            int[] actions = visibleActions();
            for (int visibleIndex = 0; visibleIndex < actions.length; visibleIndex++) {
                int col = visibleIndex % BUTTON_COLS;
                int row = visibleIndex / BUTTON_COLS;
                int bx = startX + col * (buttonW + BUTTON_GAP);
                int by = startY + row * (BUTTON_H + 4);
                if (vx >= bx && vx < bx + buttonW && vy >= by && vy < by + BUTTON_H) {
                    activateAction(actions[visibleIndex]);
                    return true;
                }
            }
        }
        // Clicks that hit nothing here, and all non-left buttons, go to super.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Trims to the panel width minus 20 to match the 10-unit left padding on both sides.
     */
    private void drawStatus(GuiGraphics g, int x, int w, String value, int y) {
        g.m_280056_(this.f_96547_, trimToWidth(value, w - 20), x + 10, y, 0xFFEAF7FA, false);
    }

    /**
     * Drops one character at a time from the end until the text plus "..." fits, returning "..."
     * alone if no prefix fits. Null or blank input returns the quiet placeholder rather than an
     * empty string.
     */
    private String trimToWidth(String value, int maxWidth) {
        if (value == null || value.isBlank()) return "Symbiote quiet now.";
        if (this.f_96547_.m_92895_(value) <= maxWidth) return value;
        String ellipsis = "...";
        int end = value.length();
        while (end > 0 && this.f_96547_.m_92895_(value.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        return end <= 0 ? ellipsis : value.substring(0, end) + ellipsis;
    }

    /**
     * Draws a translucent background, a 2-unit accent bar along the top, and a 2-unit left stripe
     * using the accent's RGB at alpha 0xA0.
     */
    private static void panel(GuiGraphics g, int x, int y, int w, int h, int accent) {
        g.m_280509_(x, y, x + w, y + h, 0xE80A1014);
        g.m_280509_(x, y, x + w, y + 2, accent);
        g.m_280509_(x, y, x + 2, y + h, 0xA0000000 | (accent & 0xFFFFFF));
    }
}
