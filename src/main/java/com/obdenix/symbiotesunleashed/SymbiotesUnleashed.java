/*
 * Wires the mod into Forge at load time. The constructor runs once when Forge builds the mod. It
 * first calls the config preflight, then attaches every deferred register to the mod event bus,
 * registers the common config spec and both network channels, and starts the skill and TaCZ
 * bridges. It then subscribes the handler classes to the Forge game bus, adds the Mermaids
 * Unleashed handler only when that mod is loaded, and places the late TaCZ damage handlers after
 * all others. A mod-bus listener locks the three addon registries when loading completes, so addon
 * entries must be added before that point.
 */
package com.obdenix.symbiotesunleashed;

import com.mojang.logging.LogUtils;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRuntimeEvents;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteVialRegistry;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteWildSpawns;
import com.obdenix.symbiotesunleashed.compat.MermaidTridentSuppression;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterEvents;
import com.obdenix.symbiotesunleashed.compat.TaczCompatibility;
import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.expansion.ExpansionEvents;
import com.obdenix.symbiotesunleashed.item.SymbioteCreativeTabs;
import com.obdenix.symbiotesunleashed.item.VialItems;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.portal.SymbiotePortalContent;
import com.obdenix.symbiotesunleashed.portal.SymbiotePortalEvents;
import com.obdenix.symbiotesunleashed.skilltree.PuffishSkillBridge;
import com.obdenix.symbiotesunleashed.skilltree.SymbioteSkillEvents;
import com.obdenix.symbiotesunleashed.sound.SymbioteSounds;
import com.obdenix.symbiotesunleashed.sound.SymbioteVocalEvents;
import com.obdenix.symbiotesunleashed.symbiote.BondingTasks;
import com.obdenix.symbiotesunleashed.symbiote.CoreSymbioteEvents;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmorStateEvents;
import com.obdenix.symbiotesunleashed.symbiote.autonomy.AutonomousHostControl;
import com.obdenix.symbiotesunleashed.symbiote.command.PlayerCommandDispatcher;
import com.obdenix.symbiotesunleashed.symbiote.entity.NegativeVillageSpawns;
import com.obdenix.symbiotesunleashed.symbiote.entity.XenophageHuntManager;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Symbiotes Unleashed entry point.
 */
@Mod(SymbiotesUnleashed.MOD_ID)
public final class SymbiotesUnleashed {
    public static final String MOD_ID = "symbiotesunleashed";
    /**
     * Shared across the mod; LogUtils.getLogger names the logger after the calling class, so every
     * line logged through it carries this class's name.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Runs during mod construction, before any registry event fires, so every step here only
     * attaches listeners or registers specs and channels; no blocks, items or entities exist yet.
     */
    public SymbiotesUnleashed() {
        // Called ahead of everything else, including the registerConfig call below, so whatever it
        // does to the common config is finished before Forge is handed the spec for
        // symbiotesunleashed-common.toml.
        ConfigPreflight.repairCommonConfig();

        // The mod bus carries lifecycle and registry events for this mod only; gameplay events are
        // subscribed on MinecraftForge.EVENT_BUS further down.
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        // Addon registries are closed once loading has finished.
        modBus.addListener((FMLLoadCompleteEvent event) -> {
            // The three locks run together in one listener, so by the end of load completion all
            // three addon registries are in the same state.
            AddonSymbioteRegistry.lock();
            AddonSymbioteVialRegistry.lock();
            AddonSymbioteWildSpawns.lock();
        });

        // Each DeferredRegister hooks itself onto the mod bus and creates its entries only when
        // Forge fires the matching registry event. The order of these calls does not decide which
        // registry fills first, because Forge fires registry events in its own fixed sequence.
        ModEntities.ENTITIES.register(modBus);
        ModEffects.EFFECTS.register(modBus);
        SymbioteSounds.SOUND_EVENTS.register(modBus);
        SymbiotePortalContent.BLOCKS.register(modBus);
        SymbiotePortalContent.BLOCK_ENTITIES.register(modBus);
        BlackExpanseContent.BLOCKS.register(modBus);
        BlackExpanseContent.ITEMS.register(modBus);
        BlackExpanseWorldgen.FEATURES.register(modBus);
        BlackExpanseCliffCarvers.CARVERS.register(modBus);
        // Fluid types, fluids and their blocks come from one content class and are attached
        // together.
        BiohazardWaterContent.FLUID_TYPES.register(modBus);
        BiohazardWaterContent.FLUIDS.register(modBus);
        BiohazardWaterContent.BLOCKS.register(modBus);
        VialItems.ITEMS.register(modBus);

        // Same pattern as above for the meteor, expansion, hunter, enchantment and creative tab
        // registers; each register must be attached here or its entries are never created.
        AnomaliesMeteorContent.BLOCKS.register(modBus);
        AnomaliesMeteorContent.ITEMS.register(modBus);
        LuxumbraContent.BLOCKS.register(modBus);
        LuxumbraContent.ITEMS.register(modBus);
        ExpansionContent.BLOCKS.register(modBus);
        ExpansionContent.ITEMS.register(modBus);
        ExpansionContent.BLOCK_ENTITIES.register(modBus);
        SymbioteHunterContent.ITEMS.register(modBus);
        VaelsBaneContent.ENCHANTMENTS.register(modBus);
        SymbioteCreativeTabs.TABS.register(modBus);

        // A COMMON config is read on both client and server from the named file in the config
        // folder, and Forge writes it from the defaults in ApexConfig.SPEC when the file is
        // missing.
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ApexConfig.SPEC, "symbiotesunleashed-common.toml");

        // Both channels are set up during construction, before any world or connection exists.
        ModNetwork.register();
        ApexNetwork.register();

        // Bridge and compatibility setup run before any game-bus handler is subscribed.
        PuffishSkillBridge.init();
        TaczCompatibility.init();
        // Subscribed before every other game-bus handler, so at equal priority its damage
        // listeners run ahead of theirs. The late counterpart at the end of the constructor
        // completes the bracket.
        MinecraftForge.EVENT_BUS.register(TaczCompatibility.Ssg69sEarlyDamageEvents.class);

        // Passing a Class subscribes only its static @SubscribeEvent methods; instance methods in
        // these classes are not picked up.
        MinecraftForge.EVENT_BUS.register(CoreSymbioteEvents.class);
        MinecraftForge.EVENT_BUS.register(AddonSymbioteRuntimeEvents.class);
        MinecraftForge.EVENT_BUS.register(AddonSymbioteWildSpawns.class);
        MinecraftForge.EVENT_BUS.register(VaelthornVenomAbilities.class);
        MinecraftForge.EVENT_BUS.register(TendrilOreMining.class);
        MinecraftForge.EVENT_BUS.register(LivingArsenal.class);
        MinecraftForge.EVENT_BUS.register(BondingTasks.class);
        MinecraftForge.EVENT_BUS.register(SymbioteSkillEvents.class);
        MinecraftForge.EVENT_BUS.register(SymbioteVocalEvents.class);
        MinecraftForge.EVENT_BUS.register(PlayerCommandDispatcher.class);
        MinecraftForge.EVENT_BUS.register(XenophageHuntManager.class);
        MinecraftForge.EVENT_BUS.register(SymbiotePortalEvents.class);
        MinecraftForge.EVENT_BUS.register(ApexEvents.class);

        // These registrations only subscribe handler classes. Their relative order matters only
        // where two of them listen to the same event at the same priority, in which case the one
        // registered first runs first.
        MinecraftForge.EVENT_BUS.register(PlasmaEvents.class);
        MinecraftForge.EVENT_BUS.register(ViridianEvents.class);
        MinecraftForge.EVENT_BUS.register(MaeveEvents.class);
        MinecraftForge.EVENT_BUS.register(VexrenEvents.class);
        MinecraftForge.EVENT_BUS.register(TenacityEvents.class);
        MinecraftForge.EVENT_BUS.register(RayquazaEvents.class);
        MinecraftForge.EVENT_BUS.register(ReaperEvents.class);
        MinecraftForge.EVENT_BUS.register(RookEvents.class);
        MinecraftForge.EVENT_BUS.register(NexusEvents.class);
        MinecraftForge.EVENT_BUS.register(JuggernautEvents.class);

        MinecraftForge.EVENT_BUS.register(BiohazardEvents.class);
        MinecraftForge.EVENT_BUS.register(BiohazardWaterInfection.class);
        MinecraftForge.EVENT_BUS.register(NoctyraEvents.class);
        MinecraftForge.EVENT_BUS.register(NyctusEvents.class);
        MinecraftForge.EVENT_BUS.register(VharaxisEvents.class);
        MinecraftForge.EVENT_BUS.register(VaelthornEvents.class);
        MinecraftForge.EVENT_BUS.register(ToxinInstability.class);

        MinecraftForge.EVENT_BUS.register(RavokEvents.class);
        MinecraftForge.EVENT_BUS.register(MirraEvents.class);
        MinecraftForge.EVENT_BUS.register(MaulEvents.class);
        MinecraftForge.EVENT_BUS.register(AgentEvents.class);
        MinecraftForge.EVENT_BUS.register(NegativeVillageSpawns.class);
        MinecraftForge.EVENT_BUS.register(NewVariantEvents.class);

        MinecraftForge.EVENT_BUS.register(ThalaselEvents.class);

        MinecraftForge.EVENT_BUS.register(RoseEvents.class);
        MinecraftForge.EVENT_BUS.register(GoldenKnightEvents.class);

        MinecraftForge.EVENT_BUS.register(CyanideEvents.class);
        MinecraftForge.EVENT_BUS.register(ColossusEvents.class);

        MinecraftForge.EVENT_BUS.register(OrryxEvents.class);
        MinecraftForge.EVENT_BUS.register(VesperaEvents.class);
        MinecraftForge.EVENT_BUS.register(VeylEvents.class);
        MinecraftForge.EVENT_BUS.register(VirelleEvents.class);
        MinecraftForge.EVENT_BUS.register(VirelleWardenPeace.class);
        MinecraftForge.EVENT_BUS.register(TrioAffinityDialogue.class);
        MinecraftForge.EVENT_BUS.register(PraetyrEvents.class);
        MinecraftForge.EVENT_BUS.register(LuxumbraEvents.class);
        MinecraftForge.EVENT_BUS.register(KikoEvents.class);
        MinecraftForge.EVENT_BUS.register(SymbioteAffinityEvents.class);
        MinecraftForge.EVENT_BUS.register(PlayerDataPackageEvents.class);
        MinecraftForge.EVENT_BUS.register(IvyVirusEvents.class);
        MinecraftForge.EVENT_BUS.register(AllBlackEvents.class);
        MinecraftForge.EVENT_BUS.register(AllBlackEvolution.class);
        MinecraftForge.EVENT_BUS.register(AllBlackVoidImmunity.class);
        MinecraftForge.EVENT_BUS.register(BlackExpanseEvents.class);
        MinecraftForge.EVENT_BUS.register(BlackExpanseBiomeInteractions.class);
        MinecraftForge.EVENT_BUS.register(AnomaliesMeteorEvent.class);
        MinecraftForge.EVENT_BUS.register(AnomaliesMeteorRecovery.class);
        MinecraftForge.EVENT_BUS.register(SymbioteBalanceEvents.class);
        MinecraftForge.EVENT_BUS.register(SeparationAbility.class);
        MinecraftForge.EVENT_BUS.register(SymbioteLivingBehaviorEvents.class);
        MinecraftForge.EVENT_BUS.register(SymbiotePetVitalityEvents.class);
        MinecraftForge.EVENT_BUS.register(SymbioteCompanionshipEvents.class);
        MinecraftForge.EVENT_BUS.register(ClimbingEvents.class);
        MinecraftForge.EVENT_BUS.register(ControlGrantEvents.class);
        MinecraftForge.EVENT_BUS.register(AutonomousHostControl.class);
        MinecraftForge.EVENT_BUS.register(MantleCombatEvents.class);
        MinecraftForge.EVENT_BUS.register(ExpansionEvents.class);
        MinecraftForge.EVENT_BUS.register(SymbioteHunterEvents.class);
        MinecraftForge.EVENT_BUS.register(JamarkusSheepEvents.class);
        MinecraftForge.EVENT_BUS.register(MysterySheepEvents.class);
        MinecraftForge.EVENT_BUS.register(ApexCommands.class);
        MinecraftForge.EVENT_BUS.register(SymbioteFearEvents.class);
        MinecraftForge.EVENT_BUS.register(VaelthornDreadEvents.class);
        MinecraftForge.EVENT_BUS.register(AllBlackSovereigntyEvents.class);
        MinecraftForge.EVENT_BUS.register(ApexPhenotypeEncounterEvents.class);
        MinecraftForge.EVENT_BUS.register(FullHidingPowerSuppression.class);
        MinecraftForge.EVENT_BUS.register(LivingArmorStateEvents.class);

        // ModList is checked by mod id, so the suppression handler is subscribed, and the message
        // logged, only when a mod with that id is present.
        if (ModList.get().isLoaded("mermaidsunleashed")) {
            MinecraftForge.EVENT_BUS.register(MermaidTridentSuppression.class);
            // Logged once, at info level, during construction.
            LOGGER.info("Mermaids Unleashed detected: Mermaid Trident suppression integration enabled for event handling");
        }

        // Registered last, after every other listener.
        MinecraftForge.EVENT_BUS.register(TaczCompatibility.Ssg69sLateDamageEvents.class);
    }
}
