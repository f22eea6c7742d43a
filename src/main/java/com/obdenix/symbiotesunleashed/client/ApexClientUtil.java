/*
 * Works out which symbiote variant the local player has on the client and turns it into flags,
 * names and a display color. localVariant is the single resolver: it weighs the variant id synced
 * into SymbioteClientState against per-variant UUID caches for the local player, then falls back
 * to the synced strain. Nearly every other method calls it anew, so answers follow the latest
 * synced and cached state rather than a stored copy. Ids beginning with "hybrid|" skip variant
 * resolution for the phenotype name and color and go to HybridGenome instead.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.HybridGenome;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public final class ApexClientUtil {
    /**
     * Colors returned by localAddonColor, one per case there; names follow the cache names, so
     * HYPERION uses RAYQUAZA_COLOR, BLIGHT uses ROOK_COLOR and FAESARAL uses CYAN_COLOR.
     */
    public static final int CYAN_COLOR = 0x7C8A;
    public static final int PLASMA_COLOR = 0x5A167A;
    public static final int VIRIDIAN_COLOR = 0x40826D;
    public static final int MAEVE_COLOR = 0x3A165C;
    public static final int VEXREN_COLOR = 0x8B1525;
    public static final int TENACITY_COLOR = 0xC62832;
    public static final int RAYQUAZA_COLOR = 0xD4AF37;
    public static final int REAPER_COLOR = 0xB3131B;
    public static final int ROOK_COLOR = 0xB30E1E;
    public static final int NEXUS_COLOR = 0x54227E;
    public static final int JUGGERNAUT_COLOR = 0xB30003;
    public static final int BIOHAZARD_COLOR = 0x39FF14;
    public static final int NOCTYRA_COLOR = 0x4DCCBD;
    public static final int NYCTUS_COLOR = 0x8A0303;
    public static final int VHARAXIS_COLOR = 0x701426;
    public static final int VESPERA_COLOR = 0xFFFFFF;
    public static final int RAVOK_COLOR = 0xDCEEFF;
    public static final int MIRRA_COLOR = 0xC02A67;
    public static final int MAUL_COLOR = 0xEDEDED;
    public static final int AGENT_COLOR = 0xFFFFFF;
    public static final int NETHERRACK_COLOR = 0x8F2D24;
    public static final int DESICORIAN_COLOR = 0xFF203B;
    public static final int ECLIPSE_COLOR = 0xF2A31B;
    public static final int THALASEL_COLOR = 0x4A1763;
    public static final int ROSE_COLOR = 0xF26C9B;
    public static final int ALL_BLACK_COLOR = 0xE8F2FF;

    private ApexClientUtil() {}

    /**
     * Resolves in a fixed precedence: a synced custom variant, then any cache hit, then any other
     * synced variant, then the strain, and a removed placeholder never wins a step. For example,
     * if the synced id names a non-custom variant while the player's UUID sits in
     * MirraClientCache, the result is MIRRA; if the synced variant is itself custom, it wins over
     * the cache.
     */
    public static SymbioteVariant localVariant() {
        SymbioteVariant synced = SymbioteVariant.byId(SymbioteClientState.getVariantId());
        SymbioteVariant cached = cachedLocalCustomVariant();
        if (synced != null && !synced.isRemovedPlaceholder() && synced.isCustom()) return synced;
        if (cached != null) return cached;
        if (synced != null && !synced.isRemovedPlaceholder()) return synced;
        // Reached only when neither the synced id nor a cache gives a usable variant; having no
        // default, the switch must cover every strain constant, so an unmapped strain fails to
        // compile.
        return switch (SymbioteClientState.getStrain()) {
            case PREDATOR, RESERVED_A, RESERVED_B -> SymbioteVariant.PREDATOR;
            case GUARDIAN -> SymbioteVariant.GUARDIAN;
            case ROYAL -> SymbioteVariant.ROYAL;
        };
    }

    /**
     * Returns the first cache hit in this order, so a UUID held by several caches gets the
     * earliest one; a player in both AllBlackClientCache and MirraClientCache resolves to
     * ALL_BLACK. Rook maps to BLIGHT, Rayquaza to HYPERION and Apex to FAESARAL.
     */
    private static SymbioteVariant cachedLocalCustomVariant() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no local player there is no id to look up, so null sends localVariant on to the
        // synced id and strain.
        if (player == null) return null;
        UUID id = player.m_20148_();
        if (AllBlackClientCache.isAllBlack(id)) return SymbioteVariant.ALL_BLACK;
        if (MirraClientCache.isMirra(id)) return SymbioteVariant.MIRRA;
        if (RavokClientCache.isRavok(id)) return SymbioteVariant.RAVOK;
        if (VharaxisClientCache.isVharaxis(id)) return SymbioteVariant.VHARAXIS;
        if (VesperaClientCache.isVespera(id)) return SymbioteVariant.VESPERA;
        if (NyctusClientCache.isNyctus(id)) return SymbioteVariant.NYCTUS;
        if (NoctyraClientCache.isNoctyra(id)) return SymbioteVariant.NOCTYRA;
        if (BiohazardClientCache.isBiohazard(id)) return SymbioteVariant.BIOHAZARD;
        if (JuggernautClientCache.isJuggernaut(id)) return SymbioteVariant.JUGGERNAUT;
        if (NexusClientCache.isNexus(id)) return SymbioteVariant.NEXUS;
        if (RookClientCache.isRook(id)) return SymbioteVariant.BLIGHT;
        if (ReaperClientCache.isReaper(id)) return SymbioteVariant.REAPER;
        if (RayquazaClientCache.isRayquaza(id)) return SymbioteVariant.HYPERION;
        if (TenacityClientCache.isTenacity(id)) return SymbioteVariant.TENACITY;
        if (VexrenClientCache.isVexren(id)) return SymbioteVariant.VEXREN;
        if (ViridianClientCache.isViridian(id)) return SymbioteVariant.VIRIDIAN;
        if (ApexClientCache.isApex(id)) return SymbioteVariant.FAESARAL;
        if (MaeveClientCache.isMaeve(id)) return SymbioteVariant.MAEVE;
        if (PlasmaClientCache.isPlasma(id)) return SymbioteVariant.PLASMA;
        return null;
    }

    /**
     * Each check below except isLocalKiko resolves the variant again and compares by identity,
     * which holds because enum constants are singletons.
     */
    public static boolean isLocalApex() { return localVariant() == SymbioteVariant.FAESARAL; }
    public static boolean isLocalPlasma() { return localVariant() == SymbioteVariant.PLASMA; }
    public static boolean isLocalKiko() { return false; }
    public static boolean isLocalViridian() { return localVariant() == SymbioteVariant.VIRIDIAN; }
    public static boolean isLocalMaeve() { return localVariant() == SymbioteVariant.MAEVE; }
    public static boolean isLocalVexren() { return localVariant() == SymbioteVariant.VEXREN; }
    public static boolean isLocalTenacity() { return localVariant() == SymbioteVariant.TENACITY; }
    public static boolean isLocalRayquaza() { return localVariant() == SymbioteVariant.HYPERION; }
    public static boolean isLocalReaper() { return localVariant() == SymbioteVariant.REAPER; }
    public static boolean isLocalRook() { return localVariant() == SymbioteVariant.BLIGHT; }
    public static boolean isLocalNexus() { return localVariant() == SymbioteVariant.NEXUS; }
    public static boolean isLocalJuggernaut() { return localVariant() == SymbioteVariant.JUGGERNAUT; }
    public static boolean isLocalBiohazard() { return localVariant() == SymbioteVariant.BIOHAZARD; }
    public static boolean isLocalNoctyra() { return localVariant() == SymbioteVariant.NOCTYRA; }
    public static boolean isLocalNyctus() { return localVariant() == SymbioteVariant.NYCTUS; }
    public static boolean isLocalVharaxis() { return localVariant() == SymbioteVariant.VHARAXIS; }
    public static boolean isLocalVespera() { return localVariant() == SymbioteVariant.VESPERA; }
    public static boolean isLocalRavok() { return localVariant() == SymbioteVariant.RAVOK; }
    public static boolean isLocalMirra() { return localVariant() == SymbioteVariant.MIRRA; }
    public static boolean isLocalAllBlack() { return localVariant() == SymbioteVariant.ALL_BLACK; }

    /**
     * localVariant never yields null, since every path ends in a non-null variant or the strain
     * switch, so no guard is needed here.
     */
    public static boolean isLocalAddonSymbiote() {
        return localVariant().isCustom();
    }

    /**
     * The hybrid test reads the raw synced id, so a hybrid id takes its label from HybridGenome
     * even when localVariant would have picked a cached variant; any other id, null included, uses
     * the resolved variant's phenotype name.
     */
    public static String localPhenotypeName() {
        String id = SymbioteClientState.getVariantId();
        if (id != null && id.startsWith("hybrid|")) {
            return HybridGenome.phenotypeLabel(id);
        }
        return localVariant().phenotypeDisplayName();
    }

    public static String localParentName() {
        return localVariant().familyName();
    }

    public static String localAddonName() {
        return localVariant().fullDisplayName();
    }

    /**
     * Same hybrid-first rule as localPhenotypeName, passing the full id, prefix included, to
     * HybridGenome.
     */
    public static int localAddonColor() {
        String vid = SymbioteClientState.getVariantId();
        if (vid != null && vid.startsWith("hybrid|")) {
            return HybridGenome.profilePrimaryColor(vid);
        }
        return switch (localVariant()) {
            case ALL_BLACK -> ALL_BLACK_COLOR;
            case FAESARAL -> CYAN_COLOR;
            case PLASMA -> PLASMA_COLOR;
            case VIRIDIAN -> VIRIDIAN_COLOR;
            case MAEVE -> MAEVE_COLOR;
            case VEXREN -> VEXREN_COLOR;
            case TENACITY -> TENACITY_COLOR;
            case HYPERION -> RAYQUAZA_COLOR;
            case REAPER -> REAPER_COLOR;
            case BLIGHT -> ROOK_COLOR;
            case NEXUS -> NEXUS_COLOR;
            case JUGGERNAUT -> JUGGERNAUT_COLOR;
            case BIOHAZARD -> BIOHAZARD_COLOR;
            case NOCTYRA -> NOCTYRA_COLOR;
            case NYCTUS -> NYCTUS_COLOR;
            case VHARAXIS -> VHARAXIS_COLOR;
            case VESPERA -> VESPERA_COLOR;
            case RAVOK -> RAVOK_COLOR;
            case MIRRA -> MIRRA_COLOR;
            case MAUL -> MAUL_COLOR;
            case AGENT -> AGENT_COLOR;
            case NETHERRACK -> NETHERRACK_COLOR;
            case DESICORIAN -> DESICORIAN_COLOR;
            case ECLIPSE -> ECLIPSE_COLOR;
            case THALASEL -> THALASEL_COLOR;
            case ROSE -> ROSE_COLOR;
            // Variants with no case above, including the strain fallbacks, take their parent
            // strain's display color.
            default -> localVariant().parentStrain().getDisplayColor();
        };
    }
}
