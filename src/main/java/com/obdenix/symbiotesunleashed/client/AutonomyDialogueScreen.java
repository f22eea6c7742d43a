/*
 * Client screen for a conversation with the symbiote. On the first init it sends an empty line to
 * request an opening, then waits until receiveReply delivers text and exactly three choices.
 * Picking a choice by click or keys 1-3, or typing a message, sends it through ModNetwork and
 * returns to waiting, which disables every input until the next reply. Emergency Regain sends an
 * autonomy action and closes the screen. Layout is recomputed on each init, while conversation
 * state lives in fields that persist across re-inits.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class AutonomyDialogueScreen extends Screen {
    private final Button[] choices = new Button[3];
    private EditBox customEntry;
    private Button speakButton;
    private String lastHostLine = "";
    private String reply = "Listening...";
    private List<String> options = List.of();
    /**
     * Starts true so that every input stays disabled until the first reply arrives.
     */
    private boolean waiting = true;
    /**
     * Ensures a repeated init, such as on resize, does not send a second opening request.
     */
    private boolean openingRequested;
    private int x;
    private int y;
    private int w;

    public AutonomyDialogueScreen() { super(Component.m_237113_("Talk to your Symbiote")); }

    @Override protected void m_7856_() {
        super.m_7856_();
        final int panelWidth = 432;
        final int panelHeight = 290;
        // Width follows the screen minus a 24-pixel margin, clamped to 205..432: a 300-wide screen
        // gives 276, centred at x 12.
        w = Math.min(panelWidth, Math.max(205, f_96543_ - 24));
        x = (f_96543_ - w) / 2;
        // The panel never starts closer than 8 pixels to the top.
        y = Math.max(8, (f_96544_ - panelHeight) / 2);
        int side = 14;
        int buttonW = w - side * 2;
        for (int i = 0; i < choices.length; i++) {
            // Copies the loop index into an effectively final local so each lambda keeps its own
            // index.
            int index = i;
            choices[i] = m_142416_(Button.m_253074_(Component.m_237113_("..."), button -> selectChoice(index))
                    .m_252987_(x + side, y + 135 + i * 26, buttonW, 22).m_253136_());
        }
        // The text field takes the width left beside the 100-wide Speak button and its 6-pixel
        // gap, with a minimum of 70.
        int entry = Math.max(70, buttonW - 106);
        customEntry = new EditBox(f_96547_, x + side, y + 222, entry, 20, Component.m_237113_("Your own message"));
        // Limits typed messages to 240 characters.
        customEntry.m_94199_(240);
        customEntry.m_257771_(Component.m_237113_("Or type your own response..."));
        m_142416_(customEntry);
        speakButton = m_142416_(Button.m_253074_(Component.m_237113_("Speak"), button -> sendCustom())
                .m_252987_(x + side + entry + 6, y + 222, 100, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Emergency Regain"), button -> emergencyRecovery())
                .m_252987_(x + side, y + 254, (buttonW - 6) / 2, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Close"), button -> m_7379_())
                .m_252987_(x + side + (buttonW - 6) / 2 + 6, y + 254, (buttonW - 6) / 2, 20).m_253136_());
        // Applies the disabled waiting state before any reply has arrived.
        refreshButtons();
        if (!openingRequested) {
            openingRequested = true;
            ModNetwork.sendHostDialogue("");
        }
    }

    private void selectChoice(int index) {
        // Ignores the input while waiting, or when the index has no option, such as key 3 while
        // the option list is empty.
        if (waiting || index < 0 || index >= options.size()) return;
        send(options.get(index));
    }

    private void sendCustom() {
        if (waiting || customEntry == null || customEntry.m_94155_().isBlank()) return;
        send(customEntry.m_94155_());
        // Clears the field only after sending; send sets waiting, so repeated Enter presses before
        // the reply are dropped.
        customEntry.m_94144_("");
    }

    private void send(String text) {
        // Re-checks waiting and blank text because selectChoice passes option strings straight
        // through.
        if (waiting || text == null || text.isBlank()) return;
        // The stripped text is both what the panel shows and what is sent.
        lastHostLine = text.strip();
        reply = "Considering your request...";
        waiting = true;
        refreshButtons();
        ModNetwork.sendHostDialogue(lastHostLine);
    }

    /**
     * Applies only while this screen is the one open, so replies arriving after it closes are
     * dropped. Any list not exactly three long is discarded, and the screen stays waiting, so
     * nothing can be sent until a later valid reply.
     */
    public static void receiveReply(String text, List<String> response) {
        if (Minecraft.m_91087_().f_91080_ instanceof AutonomyDialogueScreen screen) {
            screen.reply = text == null || text.isBlank() ? "..." : text;
            screen.options = response == null || response.size() != 3 ? List.of() : List.copyOf(response);
            screen.waiting = screen.options.size() != 3;
            screen.refreshButtons();
        }
    }

    /**
     * Buttons may still be null before init. Labels are numbered 1 to 3 to match the keys.
     */
    private void refreshButtons() {
        for (int i = 0; i < choices.length; i++) {
            if (choices[i] == null) continue;
            boolean present = i < options.size();
            choices[i].m_93666_(Component.m_237113_(present ? (i + 1) + ". " + options.get(i) : "..."));
            choices[i].f_93623_ = !waiting && present;
        }
        if (speakButton != null) speakButton.f_93623_ = !waiting;
        if (customEntry != null) customEntry.m_94186_(!waiting);
    }

    private void emergencyRecovery() {
        // Sends the fixed action code and closes immediately, without waiting for a reply.
        ModNetwork.sendAutonomyAction(192);
        m_7379_();
    }

    @Override public boolean m_7933_(int key, int scan, int mods) {
        // Checked first, so the emergency key works even while the text field has focus.
        if (AddonKeybinds.AUTONOMY_EMERGENCY.m_90832_(key, scan)) {
            emergencyRecovery();
            return true;
        }
        // While the field is focused, digits are typed into it rather than picking choices.
        if (customEntry != null && customEntry.m_93696_()) {
            // Enter or keypad Enter sends the typed message
            if (key == 257 || key == 335) {
                sendCustom();
                return true;
            }
            return super.m_7933_(key, scan, mods);
        }
        // keys 1-3 pick a reply
        if (key >= 49 && key <= 51) {
            // key - 49 turns key codes 49, 50 and 51 into indices 0, 1 and 2.
            selectChoice(key - 49);
            return true;
        }
        return super.m_7933_(key, scan, mods);
    }

    @Override public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        int height = 290;
        g.m_280509_(x - 2, y - 2, x + w + 2, y + height + 2, 0xFF755251);
        g.m_280509_(x, y, x + w, y + height, 0xEE171A22);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, y + 12, 0xFFE7D0C4);
        g.m_280137_(f_96547_, "Private conversation - choose one response", f_96543_ / 2, y + 27, 0xFFAAB6C7);
        g.m_280509_(x + 12, y + 42, x + w - 12, y + 43, 0xFF505566);
        if (!lastHostLine.isBlank()) g.m_280056_(f_96547_, "YOU: " + clipped(lastHostLine, 72), x + 14, y + 49, 0xFFB8D7ED, false);
        g.m_280056_(f_96547_, "SYMBIOTE:", x + 14, y + 66, 0xFFE0A6A0, false);
        // The reply wraps to the panel width minus padding, and only its first four lines are
        // drawn; the rest is cut.
        List<FormattedCharSequence> wrapped = f_96547_.m_92923_(Component.m_237113_(reply), w - 28);
        for (int i = 0; i < Math.min(wrapped.size(), 4); i++) {
            g.m_280649_(f_96547_, wrapped.get(i), x + 14, y + 80 + i * 11, 0xFFE9E4DD, false);
        }
        g.m_280056_(f_96547_, waiting ? "Waiting for a reply..." : "Your replies:", x + 14, y + 123, 0xFFAAB6C7, false);
        g.m_280056_(f_96547_, "Choose 1-3, click a response, or type below.", x + 14, y + 245, 0xFF9FA9B8, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    private static String clipped(String text, int max) {
        // Keeps the total at max characters: with 72, 69 characters plus "..." are shown.
        return text.length() > max ? text.substring(0, max - 3) + "..." : text;
    }

    @Override public boolean m_7043_() { return false; }
}
