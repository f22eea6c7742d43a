/*
 * Recognises the VECTOR HUD mod's own key mappings, so that NanoVectorHudBridge unbinds those and
 * no other mod's. A mapping belongs to VECTOR HUD when its name or category key lies in the
 * vectorhud namespace, or when its translated category reads "Vector HUD" in any spacing or case.
 */
package com.obdenix.symbiotesunleashed.client;

import java.util.Locale;

public final class VectorHudKeyScope {
    private static final String ID = "vectorhud";

    private VectorHudKeyScope() {
    }

    public static boolean isVectorHudKey(String name, String category, String categoryName) {
        return inNamespace(name) || inNamespace(category) || ID.equals(compact(categoryName));
    }

    /** True for keys such as key.vectorhud.toggle or key.categories.vectorhud. */
    private static boolean inNamespace(String translationKey) {
        if (translationKey == null) return false;
        for (String part : translationKey.toLowerCase(Locale.ROOT).split("[.:]")) {
            if (ID.equals(part) || ID.equals(compact(part))) return true;
        }
        return false;
    }

    private static String compact(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }
}
