/*
 * Ties a few in-game usernames to perks: a specific symbiote variant each, unlimited jetpack fuel,
 * and recognition of a profile whose variant matches its holder's name. Every name comparison
 * ignores case. isRecognized and hasUnlimitedJetpackFuel also need PLAYER_DATA_RECOGNITION
 * enabled, but variantFor and isServantVariantForOwner do not check it.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerDataPackage {
    private PlayerDataPackage() {}

    public static boolean isRecognized(ServerPlayer player, SymbioteProfile profile) {
        // A null player or profile, or the setting being off, returns false before the name is
        // read.
        if (player == null || profile == null || !ApexConfig.PLAYER_DATA_RECOGNITION.get()) return false;
        return matches(player.m_36316_().getName(), profile.variantId);
    }

    /** Unlimited jetpack fuel for two recognised usernames, when player data recognition is enabled. */
    public static boolean hasUnlimitedJetpackFuel(ServerPlayer player) {
        return player != null && ApexConfig.PLAYER_DATA_RECOGNITION.get()
                && isUnlimitedJetpackUsername(player.m_36316_().getName());
    }

    private static boolean isUnlimitedJetpackUsername(String username) {
        return "ExamplePlayerB".equalsIgnoreCase(username) || "ExamplePlayerA".equalsIgnoreCase(username);
    }

    public static boolean matches(String username, String variantId) {
        // A null argument or an unlisted variant id returns false. Ids are compared exactly, while
        // names ignore case.
        if (username == null || variantId == null) return false;
        return switch (variantId) {
            case "vaelthorn" -> "ExamplePlayerA".equalsIgnoreCase(username);
            case "praetyr" -> "ExamplePlayerC".equalsIgnoreCase(username);
            case "virelle" -> "ExamplePlayerD".equalsIgnoreCase(username);
            case "luxumbra" -> "ExamplePlayerE".equalsIgnoreCase(username);
            default -> false;
        };
    }

    /** Returns the symbiote assigned to this player's in-game name, if one is whitelisted. */
    public static SymbioteVariant variantFor(ServerPlayer player) {
        if (player == null) return null;
        // Uses the same name-to-variant pairs as matches but returns enum values. An unlisted name
        // gives null.
        String username = player.m_36316_().getName();
        if ("ExamplePlayerA".equalsIgnoreCase(username)) return SymbioteVariant.VAELTHORN;
        if ("ExamplePlayerC".equalsIgnoreCase(username)) return SymbioteVariant.PRAETYR;
        if ("ExamplePlayerD".equalsIgnoreCase(username)) return SymbioteVariant.VIRELLE;
        if ("ExamplePlayerE".equalsIgnoreCase(username)) return SymbioteVariant.LUXUMBRA;
        return null;
    }

    /** True when the variant is the royal-phenotype variant assigned to the owner. */
    public static boolean isServantVariantForOwner(ServerPlayer owner, SymbioteVariant variant) {
        // A null owner yields no expected variant and returns false. The expected variant must
        // also have the royal mob phenotype.
        SymbioteVariant expected = variantFor(owner);
        return expected != null && expected.mobPhenotype() == SymbioteVariant.MobPhenotype.ROYAL && expected == variant;
    }

    /** Display name of the profile's royal symbiote, or "Symbiote" for any other. */
    public static String symbioteName(SymbioteProfile profile) {
        // Ids are compared case-sensitively, so any other casing falls through to "Symbiote".
        if (profile == null || profile.variantId == null) return "Symbiote";
        return switch (profile.variantId) {
            case "vaelthorn" -> "Vaelthorn";
            case "praetyr" -> "Praetyr";
            case "virelle" -> "Virelle";
            case "luxumbra" -> "Luxumbra";
            default -> "Symbiote";
        };
    }
}
