/*
 * Exposes the local player's symbiote transformation progress to entity_model_features as two
 * animation variables, with no compile-time dependency on it. On client setup the registration is
 * queued with enqueueWork. It runs only when both entity_model_features and
 * entity_texture_features are loaded; it then finds the API class and its two
 * registerSingletonAnimationVariable overloads by reflection and registers a boolean and a float
 * supplier. Both suppliers read the local player on every call and go through localProgress.
 */
package com.obdenix.symbiotesunleashed.client;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class OptionalEmfTransformationBridge {
    private OptionalEmfTransformationBridge() {
    }

    /**
     * Registers EMF animation variables for the transformation when EMF and ETF
     * are loaded. The API is looked up reflectively.
     */
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(OptionalEmfTransformationBridge::registerVariables);
    }

    private static void registerVariables() {
        if (!ModList.get().isLoaded("entity_model_features")
                || !ModList.get().isLoaded("entity_texture_features")) {
            return;
        }
        try {
            Class<?> api = Class.forName("traben.entity_model_features.EMFAnimationApi");
            // The two overloads differ only in their third parameter type, and that type is how
            // each one is chosen. A missing class or method throws, and the catch below then ends
            // registration.
            Method boolRegister = api.getMethod("registerSingletonAnimationVariable",
                    String.class, String.class, BooleanSupplier.class);
            Method floatRegister = api.getMethod("registerSingletonAnimationVariable",
                    String.class, String.class, Supplier.class);
            // True only strictly between 0.0001 and 0.9999, so both fully off and fully
            // transformed read false.
            BooleanSupplier transforming = () -> {
                AbstractClientPlayer player = Minecraft.m_91087_().f_91074_;
                return player != null && localProgress(player) > 0.0001F
                        && localProgress(player) < 0.9999F;
            };
            Supplier<Float> progress = () -> {
                AbstractClientPlayer player = Minecraft.m_91087_().f_91074_;
                // With no local player, such as before joining a world, the value is 0.
                return player == null ? 0.0F : localProgress(player);
            };
            // The null receiver invokes the method statically; both variables go under the
            // symbiotesunleashed namespace.
            boolRegister.invoke(null, "symbiote_transforming", "symbiotesunleashed", transforming);
            floatRegister.invoke(null, "symbiote_transform_progress", "symbiotesunleashed", progress);
        } catch (Throwable ignored) {
            // API unavailable; the variables are simply not registered.
        }
    }

    /**
     * Checks variants in a fixed order and returns the first match's value, so if two variants
     * report a transformation the earlier one wins; returns 0 when none match. Agent and Vaelthorn
     * are read through progress rather than armorRevealProgress.
     */
    private static float localProgress(AbstractClientPlayer player) {
        if (VirelleLivingArmorRenderLayer.isVirelleTransformation(player)) {
            return VirelleTransformationClientCache.armorRevealProgress(player.m_20148_());
        }
        if (EclipseLivingArmorRenderLayer.isEclipseTransformation(player)) {
            return EclipseTransformationClientCache.armorRevealProgress(player.m_20148_());
        }
        if (RoseLivingArmorRenderLayer.isRoseTransformation(player)) {
            return RoseTransformationClientCache.armorRevealProgress(player.m_20148_());
        }
        if (NetherackLivingArmorRenderLayer.isNetherackTransformation(player)) {
            return NetherackTransformationClientCache.armorRevealProgress(player.m_20148_());
        }
        if (ViridianLivingArmorRenderLayer.isViridianTransformation(player)) {
            return ViridianTransformationClientCache.armorRevealProgress(player.m_20148_());
        }
        if (VoidbornLivingArmorRenderLayer.isVoidbornTransformation(player)) {
            return VoidbornTransformationClientCache.armorRevealProgress(player.m_20148_());
        }
        if (AgentLivingArmorRenderLayer.isAgentTransformation(player)) {
            return AgentTransformationClientCache.progress(player.m_20148_());
        }
        if (VaelthornLivingArmorRenderLayer.isVaelthornTransformation(player)) {
            return VaelthornTransformationClientCache.progress(player.m_20148_());
        }
        return 0.0F;
    }
}
