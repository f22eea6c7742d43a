/*
 * Supplies replacement textures for nature-subclass symbiote variants while they are in the level
 * whose dimension id equals BLACK_EXPANSE_ID. Callers check applies, by variant and level or by
 * entity, and then ask for armor, tendril or first-person textures. The lookups return null where
 * a variant has no replacement.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Nature visual overrides for SU's Black Expanse symbiote-void dimension. */
public final class NatureBlackExpanseVisuals {
    /**
     * Matched against the full string form of the level's dimension location, namespace and path
     * together.
     */
    public static final String BLACK_EXPANSE_ID = "symbiotesunleashed:symbiote_void";

    private static final ResourceLocation PRAETYR_ARMOR = id("textures/entity/praetyr_symbiote_black_expanse.png");
    private static final ResourceLocation PRAETYR_TENDRIL = id("textures/entity/tendril_fx_praetyr_black_expanse.png");
    private static final ResourceLocation VIRIDIAN_ARMOR = id("textures/entity/viridian_symbiote_black_expanse.png");
    private static final ResourceLocation VIRIDIAN_TENDRIL = id("textures/entity/tendril_fx_viridian_black_expanse.png");
    private static final ResourceLocation VIRIDIAN_FP = id("textures/entity/living_armor_viridian_black_expanse.png");
    private static final ResourceLocation VIRIDIAN_FP_EMISSIVE = id("textures/entity/living_armor_viridian_emissive_black_expanse.png");
    private static final ResourceLocation VIRELLE_ARMOR = id("textures/entity/virelle_symbiote_black_expanse.png");
    private static final ResourceLocation VIRELLE_TENDRIL = id("textures/entity/tendril_fx_virelle_black_expanse.png");
    private static final ResourceLocation VIRELLE_FP = id("textures/entity/living_armor_virelle_black_expanse.png");
    private static final ResourceLocation VIRELLE_FP_EMISSIVE = id("textures/entity/living_armor_virelle_emissive_black_expanse.png");
    private static final ResourceLocation VAELTHORN_TENDRIL = id("textures/entity/tendril_fx_vaelthorn_black_expanse.png");

    private NatureBlackExpanseVisuals() {
    }

    /** True only when the client's current level is the Black Expanse. */
    public static boolean activeClientDimension() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && isBlackExpanse(mc.f_91073_);
    }

    /**
     * Null-safe; the match depends on m_46472_().m_135782_().toString() producing exactly the
     * namespace:path text of BLACK_EXPANSE_ID.
     */
    public static boolean isBlackExpanse(Level level) {
        return level != null
                && BLACK_EXPANSE_ID.equals(level.m_46472_().m_135782_().toString());
    }

    /**
     * Both conditions must hold, and a null variant or level gives false.
     */
    public static boolean applies(SymbioteVariant variant, Level level) {
        return variant != null && variant.isNatureSubclass() && isBlackExpanse(level);
    }

    /**
     * Uses the entity's own m_9236_ level, and a null entity gives false.
     */
    public static boolean applies(Entity entity, SymbioteVariant variant) {
        return entity != null && applies(variant, entity.m_9236_());
    }

    /**
     * Only PRAETYR, VIRIDIAN and VIRELLE have armor textures; VAELTHORN and every other variant
     * get null here.
     */
    public static ResourceLocation armor(SymbioteVariant variant) {
        if (variant == null) return null;
        return switch (variant) {
            case PRAETYR -> PRAETYR_ARMOR;
            case VIRIDIAN -> VIRIDIAN_ARMOR;
            case VIRELLE -> VIRELLE_ARMOR;
            default -> null;
        };
    }

    /**
     * VAELTHORN has a tendril texture but no armor one, so it can pass applies yet still get null
     * from armor.
     */
    public static ResourceLocation tendril(SymbioteVariant variant) {
        if (variant == null) return null;
        return switch (variant) {
            case PRAETYR -> PRAETYR_TENDRIL;
            case VIRIDIAN -> VIRIDIAN_TENDRIL;
            case VIRELLE -> VIRELLE_TENDRIL;
            case VAELTHORN -> VAELTHORN_TENDRIL;
            default -> null;
        };
    }

    /**
     * The emissive flag picks between the base and emissive first-person layers, which exist only
     * for Viridian and Virelle.
     */
    public static ResourceLocation viridianFirstPerson(boolean emissive) {
        return emissive ? VIRIDIAN_FP_EMISSIVE : VIRIDIAN_FP;
    }

    public static ResourceLocation virelleFirstPerson(boolean emissive) {
        return emissive ? VIRELLE_FP_EMISSIVE : VIRELLE_FP;
    }

    /**
     * Every texture here lives under the symbiotesunleashed namespace.
     */
    private static ResourceLocation id(String path) {
        return new ResourceLocation("symbiotesunleashed", path);
    }
}
