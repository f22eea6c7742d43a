// Stand-in for the host class net.minecraft.network.chat.MutableComponent: only what the mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static Map<String, String> language;
    private final String text;
    private final boolean translate;
    private final Set<ChatFormatting> style = EnumSet.noneOf(ChatFormatting.class);

    MutableComponent(String text, boolean translate) { this.text = text; this.translate = translate; }

    public MutableComponent m_130940_(ChatFormatting... formats) { for (ChatFormatting f : formats) style.add(f); return this; }

    @Override
    public String getString() {
        return translate ? lang().getOrDefault(text, text) : text;
    }

    /**
     * Minecraft's toString describes the component's structure rather than giving its plain text
     * as this does.
     */
    @Override public String toString() { return getString(); }

    private static synchronized Map<String, String> lang() {
        if (language != null) return language;
        language = new HashMap<>();
        for (String ns : new String[]{"minecraft", "symbiotesunleashed"}) {
            try {
                Enumeration<URL> urls = MutableComponent.class.getClassLoader().getResources("assets/" + ns + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (InputStreamReader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                        o.entrySet().forEach(e -> language.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return language;
    }
}
