// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.gui.Font: only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Measures text with fixed per-character advances (6 px, narrow glyphs less); draws nothing. */
public class Font {
    private static int advance(char c) {
        switch (c) {
            case 'i': case '!': case '.': case ',': case ':': case ';': case '|': case '\'': return 2;
            case 'l': case '`': return 3;
            case ' ': case 't': case 'I': case '[': case ']': return 4;
            case 'f': case 'k': case '(': case ')': case '{': case '}': case '<': case '>': case '"': case '*': return 5;
            default: return 6;
        }
    }

    public int m_92895_(String text) {
        if (text == null) return 0;
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) { i++; continue; } // formatting code
            w += advance(c);
        }
        return w;
    }

    /** The longest prefix of text that fits in maxWidth. */
    public String m_92834_(String text, int maxWidth) {
        int w = 0;
        for (int i = 0; i < text.length(); i++) {
            w += advance(text.charAt(i));
            if (w > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    /** Word-wraps the text into lines no wider than maxWidth (a single over-long word is cut). */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (m_92895_(candidate) <= maxWidth) { line.setLength(0); line.append(candidate); continue; }
                if (line.length() > 0) { String done = line.toString(); lines.add(() -> done); line.setLength(0); }
                while (m_92895_(word) > maxWidth && maxWidth > 0) {
                    String head = m_92834_(word, maxWidth);
                    if (head.isEmpty()) head = word.substring(0, 1);
                    String piece = head;
                    lines.add(() -> piece);
                    word = word.substring(head.length());
                }
                line.append(word);
            }
            String last = line.toString();
            lines.add(() -> last);
        }
        return lines;
    }
}
