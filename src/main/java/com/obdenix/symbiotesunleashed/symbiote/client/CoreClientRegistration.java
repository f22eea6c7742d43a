/*
 * Wires the mod's client-only hooks onto the mod event bus. These are a config screen factory at
 * client setup, renderers for the mod's entities and block entities, and HUD overlays stacked on
 * vanilla layers. Forge invokes each static handler when its event fires. The class holds no
 * state, so handlers depend only on the registry objects and render methods they reference.
 */
package com.obdenix.symbiotesunleashed.symbiote.client;

import com.obdenix.symbiotesunleashed.client.AnomaliesMeteorRenderer;
import com.obdenix.symbiotesunleashed.client.DecayingToxinClient;
import com.obdenix.symbiotesunleashed.client.NanoScannerClient;
import com.obdenix.symbiotesunleashed.client.NanoTacticalTargetingClient;
import com.obdenix.symbiotesunleashed.client.VirelleSensoryClient;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.expansion.ObservationChamberRenderer;
import com.obdenix.symbiotesunleashed.expansion.SymbioteMeteorRenderer;
import com.obdenix.symbiotesunleashed.portal.SymbiotePortalContent;
import com.obdenix.symbiotesunleashed.portal.client.SymbiotePortalClientEffects;
import com.obdenix.symbiotesunleashed.portal.client.SymbiotePortalRenderer;
import com.obdenix.symbiotesunleashed.symbiote.client.entity.HostedSymbioteFxRenderer;
import com.obdenix.symbiotesunleashed.symbiote.client.entity.LuxumbraLanceProjectileRenderer;
import com.obdenix.symbiotesunleashed.symbiote.client.entity.SymbioteMassRenderer;
import com.obdenix.symbiotesunleashed.symbiote.client.entity.TendrilFxRenderer;
import com.obdenix.symbiotesunleashed.symbiote.client.entity.XenophageRenderer;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;

import dev.obdelor.blockytendrils.RendererConfigScreen;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * With Dist.CLIENT, Forge subscribes this class only on the physical client, so a dedicated server
 * never loads the renderer and GUI classes it refers to.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CoreClientRegistration {
    private CoreClientRegistration() { }

    /** The tendril renderer settings open from the mod list's config button. */
    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // The factory is supplied lazily and receives both the game instance and the parent
        // screen. Only the parent is passed on to the settings screen.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new RendererConfigScreen(parent)));
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each get() resolves a registered entity type. This event fires after registration, so
        // the registry objects are filled by the time these lines run.
        event.registerEntityRenderer(ModEntities.TENDRIL_FX.get(), TendrilFxRenderer::new);
        event.registerEntityRenderer(ModEntities.SYMBIOTE_MASS.get(), SymbioteMassRenderer::new);
        event.registerEntityRenderer(ModEntities.ANOMALIES_METEOR.get(), AnomaliesMeteorRenderer::new);
        event.registerEntityRenderer(ModEntities.HOSTED_SYMBIOTE_FX.get(), HostedSymbioteFxRenderer::new);
        event.registerEntityRenderer(ModEntities.SYMBIOTE_METEOR.get(), SymbioteMeteorRenderer::new);
        event.registerEntityRenderer(ModEntities.XENOPHAGE.get(), XenophageRenderer::new);
        // The hard-light entity has no custom renderer. It uses vanilla's thrown-item renderer at
        // scale 1.0, and the true flag draws it full-bright regardless of surrounding light.
        event.registerEntityRenderer(ModEntities.LUXUMBRA_HARD_LIGHT.get(), context -> new ThrownItemRenderer<>(context, 1.0F, true));
        event.registerEntityRenderer(ModEntities.LUXUMBRA_LANCE_SHOT.get(), LuxumbraLanceProjectileRenderer::new);
        // Block entity renderers go through the same event as the entity renderers, keyed by the
        // block entity types.
        event.registerBlockEntityRenderer(ExpansionContent.MACHINE_BE.get(), ObservationChamberRenderer::new);
        event.registerBlockEntityRenderer(SymbiotePortalContent.PORTAL_BE.get(), SymbiotePortalRenderer::new);
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        // Each overlay is placed above the named vanilla layer under the string id given. Those
        // ids live in this mod's namespace, so they must stay distinct from one another.
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "symbiote_hud", SymbioteHudOverlay::render);
        // The portal takeover effect sits above the vanilla portal layer, so it draws over the
        // portal screen effect.
        event.registerAbove(VanillaGuiOverlay.PORTAL.id(), "symbiote_portal_takeover", SymbiotePortalClientEffects::render);
        // The two vision overlays sit above the vignette layer, below the hotbar-anchored HUD,
        // scanner and targeting overlays.
        event.registerAbove(VanillaGuiOverlay.VIGNETTE.id(), "virelle_sensory_vision", VirelleSensoryClient::renderOverlay);
        event.registerAbove(VanillaGuiOverlay.VIGNETTE.id(), "decaying_toxin", DecayingToxinClient::renderOverlay);
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "nano_scanner", NanoScannerClient::render);
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "nano_tactical_targeting", NanoTacticalTargetingClient::render);
    }
}
