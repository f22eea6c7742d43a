/*
 * Declares the expansion's blocks, block entity type and items on three Forge deferred registers
 * under the "symbiotesunleashed" namespace, along with a few small item and block classes and
 * shared helpers. Every registration is a lazy supplier: the machine block entity type and each
 * block item call get() on block RegistryObjects inside their suppliers, so they resolve only
 * after the blocks have been created. A static initializer registers one reinforced vial per
 * containable variant into an EnumMap that reinforcedVial reads. VialData carries a vial's
 * symbiote contents and resolves names either from a built-in variant or from the addon species
 * registry.
 */
package com.obdenix.symbiotesunleashed.expansion;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteDefinition;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.joml.Vector3f;

public final class ExpansionContent {
    /**
     * Chooses the machine role a MachineBlock is built with; INCUBATION is supplied by
     * IncubationTankBlock, and each other constant by one plain MachineBlock registration below.
     */
    public enum MachineKind {OBSERVATION, INJECTOR, TRANSFER, INCUBATION, CONTAINMENT, RESEARCH, DNA_SEQUENCER}

    /**
     * Item whose tooltip names the dormant biology it holds, taken either from a namespaced addon
     * id stored on the stack or from the built-in variant that sampleVariant returns.
     */
    public static class DormantSampleItem extends Item {
        public DormantSampleItem(Properties props) { super(props); }
        @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            SymbioteVariant v = sampleVariant(stack);
            // The tag is read only behind the guard in the condition, so a stack without one
            // starts from an empty id instead of dereferencing a missing tag.
            String addonId = stack.m_41782_() ? stack.m_41783_().m_128461_("Variant") : "";
            // Only namespaced values may take the addon path; any other stored string is cleared,
            // so the tooltip falls back to the built-in variant.
            if (!AddonSymbioteRegistry.isNamespacedId(addonId)) addonId = "";
            // May return null when no addon with that id is registered, and the lines below handle
            // that case.
            AddonSymbioteDefinition addon = AddonSymbioteRegistry.find(addonId);
            // Three outcomes: no addon id shows the variant's full name; an addon id that is not
            // registered shows the raw id plus "(addon unavailable)"; a registered addon shows its
            // own display name.
            tooltip.add(Component.m_237113_("Dormant biology: " + (addonId.isBlank() ? v.fullDisplayName()
                : addon == null ? addonId + " (addon unavailable)" : addon.displayName())));
            // Phenotype follows the addon definition only when one was found; an unregistered
            // addon id therefore shows the phenotype of the variant from sampleVariant, while the
            // line above shows the addon id.
            tooltip.add(Component.m_237113_("Phenotype: " + (addon == null ? v.phenotypeDisplayName() : addon.phenotype().name())));
        }
    }

    /**
     * Tooltip-only item; it adds three fixed lines and has no behaviour of its own.
     */
    public static final class EmptyInjectorItem extends Item {
        public EmptyInjectorItem(Properties props) { super(props); }
        @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            tooltip.add(Component.m_237113_("Craftable empty injector.").m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_("Use in a Vial Injector Station after loading a filled symbiote vial.").m_130940_(ChatFormatting.AQUA));
            // The two-minute duration is tooltip text only; nothing in this class times the
            // transfer.
            tooltip.add(Component.m_237113_("The station transfers that exact symbiote into this injector over 2 minutes.").m_130940_(ChatFormatting.GRAY));
        }
    }

    /**
     * Pillar block that is oriented by the player's facing rather than by the clicked face.
     */
    public static final class HorizontalTransferTunnelBlock extends RotatedPillarBlock {
        public HorizontalTransferTunnelBlock(BlockBehaviour.Properties properties) {
            super(properties);
            // Sets the default state's axis to X, so a state that is not produced by placement is
            // horizontal.
            m_49959_(m_49966_().m_61124_(f_55923_, Direction.Axis.X));
        }
        @Override public BlockState m_5573_(BlockPlaceContext context) {
            // Takes the axis of the placement context's horizontal direction, so facing north or
            // south gives Z and facing east or west gives X; the clicked face plays no part.
            Direction.Axis horizontalAxis = context.m_8125_().m_122434_();
            return m_49966_().m_61124_(f_55923_, horizontalAxis);
        }
    }

    public static final class IncubationTankBlock extends MachineBlock {
        /**
         * Block.box works in sixteenths of a block: the shape covers the full width on X, stops
         * half a pixel short of the top at 15.5, and runs from -1 to 17 on Z, so it reaches one
         * pixel past the block on both Z sides.
         */
        private static final VoxelShape INCUBATOR_SHAPE =
            Block.m_49796_(0.0D, 0.0D, -1.0D, 16.0D, 15.5D, 17.0D);

        public IncubationTankBlock(BlockBehaviour.Properties properties) {
            super(MachineKind.INCUBATION, properties);
        }

        /**
         * This override and the next one return the same constant box for every state, position
         * and context, so the two shapes always match.
         */
        @Override
        public VoxelShape m_5940_(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
        ) {
            return INCUBATOR_SHAPE;
        }

        @Override
        public VoxelShape m_5939_(
            BlockState state,
            BlockGetter level,
            BlockPos pos,
            CollisionContext context
        ) {
            return INCUBATOR_SHAPE;
        }
    }

    /**
     * Nothing is created until these registers fire, so calling get() on any RegistryObject below
     * before then fails.
     */
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "symbiotesunleashed");
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "symbiotesunleashed");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
        DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "symbiotesunleashed");

    /**
     * Same settings as the vial injector apart from the extra m_60955_ call and its machine kind.
     */
    public static final RegistryObject<Block> OBSERVATION_CHAMBER = BLOCKS.register("observation_chamber",
        () -> new MachineBlock(MachineKind.OBSERVATION,
            BlockBehaviour.Properties.m_284310_().m_60978_(3.5F).m_60918_(SoundType.f_56743_).m_60955_()));
    public static final RegistryObject<Block> VIAL_INJECTOR = BLOCKS.register("vial_injector",
        () -> new MachineBlock(MachineKind.INJECTOR,
            BlockBehaviour.Properties.m_284310_().m_60978_(3.5F).m_60918_(SoundType.f_56743_)));
    public static final RegistryObject<Block> TRANSFER_CHAMBER = BLOCKS.register("symbiote_transfer_chamber",
        () -> new MachineBlock(MachineKind.TRANSFER,
            BlockBehaviour.Properties.m_284310_().m_60978_(4.0F).m_60918_(SoundType.f_56743_).m_60955_()));
    public static final RegistryObject<Block> INCUBATION_TANK = BLOCKS.register("incubation_tank",
        () -> new IncubationTankBlock(
            BlockBehaviour.Properties.m_284310_().m_60978_(4.0F).m_60918_(SoundType.f_56744_).m_60955_()));
    /**
     * The state lambda ignores its argument and always returns 7; the research terminal and DNA
     * sequencer use the same pattern with 4 and 5.
     */
    public static final RegistryObject<Block> CONTAINMENT_FIELD = BLOCKS.register("containment_field",
        () -> new MachineBlock(MachineKind.CONTAINMENT,
            BlockBehaviour.Properties.m_284310_().m_60978_(5.0F).m_60918_(SoundType.f_56743_).m_60953_(s -> 7)));
    public static final RegistryObject<Block> GLASS_CONTAINMENT_CENTER = BLOCKS.register("glass_containment_center",
        () -> new GlassContainmentCenterBlock(
            BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56744_).m_60955_()));
    public static final RegistryObject<Block> GLASS_TRANSFER_TUNNEL = BLOCKS.register("glass_transfer_tunnel",
        () -> new HorizontalTransferTunnelBlock(
            BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56744_).m_60955_()));
    public static final RegistryObject<Block> RESEARCH_TERMINAL = BLOCKS.register("symbiote_research_terminal",
        () -> new MachineBlock(MachineKind.RESEARCH,
            BlockBehaviour.Properties.m_284310_().m_60978_(3.0F).m_60918_(SoundType.f_56743_).m_60953_(s -> 4)));
    public static final RegistryObject<Block> DNA_SEQUENCER = BLOCKS.register("dna_sequencer",
        () -> new MachineBlock(MachineKind.DNA_SEQUENCER,
            BlockBehaviour.Properties.m_284310_().m_60978_(3.5F).m_60918_(SoundType.f_56743_).m_60953_(st -> 5)));

    /**
     * One block entity type is shared by every machine block, so each of them gets an
     * ExpansionBlockEntity; the glass transfer tunnel is the only block here left out, so it never
     * gets one.
     */
    public static final RegistryObject<BlockEntityType<ExpansionBlockEntity>> MACHINE_BE = BLOCK_ENTITIES.register("expansion_machine",
        () -> BlockEntityType.Builder.m_155273_(ExpansionBlockEntity::new,
            OBSERVATION_CHAMBER.get(), VIAL_INJECTOR.get(), TRANSFER_CHAMBER.get(), INCUBATION_TANK.get(),
            CONTAINMENT_FIELD.get(), GLASS_CONTAINMENT_CENTER.get(), RESEARCH_TERMINAL.get(),
            DNA_SEQUENCER.get()).m_58966_(null));

    /**
     * The supplier is the no-argument constructor reference, so KnullsBladeItem sets its own
     * properties.
     */
    public static final RegistryObject<Item> KNULLS_BLADE = ITEMS.register("knulls_blade", KnullsBladeItem::new);
    public static final RegistryObject<Item> BIOLOGICAL_SAMPLE = ITEMS.register("biological_sample",
        () -> new Item(new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> RESONANCE_CRYSTAL = ITEMS.register("resonance_crystal",
        () -> new Item(new Item.Properties().m_41487_(64).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> REINFORCED_ALLOY = ITEMS.register("reinforced_alloy",
        () -> new Item(new Item.Properties().m_41487_(64).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> DORMANT_SAMPLE = ITEMS.register("dormant_symbiote_sample",
        () -> new DormantSampleItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> REINFORCED_EMPTY_VIAL = ITEMS.register("reinforced_empty_symbiote_vial",
        () -> new ReinforcedEmptyVialItem(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> EMPTY_INJECTOR = ITEMS.register("empty_symbiote_injector",
        () -> new EmptyInjectorItem(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> SYMBIOTE_INJECTOR = ITEMS.register("symbiote_injector",
        () -> new FilledInjectorItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    /**
     * Declared before the static block because static initializers run in textual order; placed
     * after it, the map would still be null when the loop calls put.
     */
    private static final Map<SymbioteVariant, RegistryObject<Item>> REINFORCED_VIALS = new EnumMap<>(SymbioteVariant.class);
    public static final RegistryObject<Item> SYMBIOTE_SCANNER = ITEMS.register("symbiote_scanner",
        () -> new SymbioteScannerItem(new Item.Properties().m_41487_(1).m_41503_(512)));
    public static final RegistryObject<Item> ROYAL_SIGIL = ITEMS.register("royal_sigil",
        () -> new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> SONIC_DISRUPTOR = ITEMS.register("sonic_disruptor",
        () -> new SonicDisruptorItem(new Item.Properties().m_41487_(1).m_41503_(96).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> NUTRIENT_PACK = ITEMS.register("symbiote_nutrient_pack",
        () -> new NutrientPackItem(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> BOND_CATALYST = ITEMS.register("bond_catalyst",
        () -> new BondCatalystItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> GENETIC_CULTURE = ITEMS.register("symbiote_genetic_culture",
        () -> new GeneticCultureItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> GENETIC_STABILIZER = ITEMS.register("genetic_stabilizer",
        () -> new Item(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> BIOELECTRIC_POWER_CELL = ITEMS.register("bioelectric_power_cell",
        () -> new Item(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)));
    public static final RegistryObject<Item> EMERGENCY_REGROWTH_CAPSULE = ITEMS.register("emergency_regrowth_capsule",
        () -> new EmergencyRegrowthCapsuleItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> VILLAGER_MEAT = ITEMS.register("villager_meat",
        () -> new Item(new Item.Properties().m_41487_(16)
            .m_41489_(new FoodProperties.Builder().m_38760_(8).m_38758_(0.85F).m_38757_().m_38767_())));
    public static final RegistryObject<Item> ALL_BLACK_SPAWN_EGG = ITEMS.register("all_black_spawn_egg",
        () -> new AllBlackSpawnEggItem(new Item.Properties().m_41487_(64).m_41497_(Rarity.EPIC)));

    // One reinforced vial per variant that can be contained, then the block items for every machine block.
    static {
        // Each iteration captures its own variant in the supplier, so every registered vial is
        // bound to the variant it was registered for. The item id is "reinforced_symbiote_vial_"
        // followed by the variant id.
        for (SymbioteVariant variant : SymbioteVariant.values()) {
            // Variants without a containment vial get no map entry, and reinforcedVial rejects
            // them.
            if (variant.hasContainmentVial()) {
                REINFORCED_VIALS.put(variant, ITEMS.register("reinforced_symbiote_vial_" + variant.id(),
                    () -> new ReinforcedSymbioteVialItem(variant,
                        new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON))));
            }
        }
        // Each block item reuses its block's id, and every block declared above receives one, the
        // tunnel included.
        blockItem("observation_chamber", OBSERVATION_CHAMBER);
        blockItem("vial_injector", VIAL_INJECTOR);
        blockItem("symbiote_transfer_chamber", TRANSFER_CHAMBER);
        blockItem("incubation_tank", INCUBATION_TANK);
        blockItem("containment_field", CONTAINMENT_FIELD);
        blockItem("glass_containment_center", GLASS_CONTAINMENT_CENTER);
        blockItem("glass_transfer_tunnel", GLASS_TRANSFER_TUNNEL);
        blockItem("symbiote_research_terminal", RESEARCH_TERMINAL);
        blockItem("dna_sequencer", DNA_SEQUENCER);
    }

    /**
     * The returned RegistryObject is discarded, so these block items are reachable only through
     * the item registry, not through a field.
     */
    private static void blockItem(String id, RegistryObject<Block> block) {
        // block.get() runs inside the supplier, so it resolves during item registration, after the
        // blocks exist.
        ITEMS.register(id, () -> new BlockItem(block.get(), new Item.Properties()));
    }

    private ExpansionContent() {}

    /**
     * Builds the unit cube at the position in world coordinates; for example, a position of (2,
     * 64, -3) gives a box from (2, 64, -3) to (3, 65, -2).
     */
    private static AABB blockBox(BlockPos pos) {
        return new AABB(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
            pos.m_123341_() + 1.0, pos.m_123342_() + 1.0, pos.m_123343_() + 1.0);
    }

    /**
     * Throws IllegalArgumentException for any variant whose hasContainmentVial was false during
     * static setup. The returned item is valid only once item registration has run.
     */
    public static Item reinforcedVial(SymbioteVariant variant) {
        RegistryObject<Item> vial = REINFORCED_VIALS.get(variant);
        if (vial == null) throw new IllegalArgumentException("No reinforced symbiote vial exists for variant " + variant.id());
        return vial.get();
    }

    /**
     * Maps each phenotype to a fixed RGB dust colour with components in the 0 to 1 range, at the
     * caller's scale; for example, ROYAL is the gold tone (0.95, 0.68, 0.12). A phenotype not
     * listed throws an error instead of returning a colour.
     */
    public static DustParticleOptions colorParticle(SymbioteVariant.MobPhenotype phenotype, float scale) {
        switch (phenotype) {
            case GUARDIAN: return new DustParticleOptions(new Vector3f(0.04F, 0.12F, 0.08F), scale);
            case PREDATOR: return new DustParticleOptions(new Vector3f(0.42F, 0.02F, 0.03F), scale);
            case ROYAL: return new DustParticleOptions(new Vector3f(0.95F, 0.68F, 0.12F), scale);
            case ANOMALIES: return new DustParticleOptions(new Vector3f(0.55F, 0.08F, 0.95F), scale);
            case NEGATIVE: return new DustParticleOptions(new Vector3f(0.92F, 0.92F, 0.92F), scale);
            default: throw new IncompatibleClassChangeError();
        }
    }

    /**
     * A null addonSpeciesId means the contents are the built-in variant; when it is set, species
     * naming and availability come from the addon registry, while variant remains set alongside
     * it.
     */
    public record VialData(SymbioteVariant variant, int growth, boolean reinforced, @Nullable UUID refusedHost,
        @Nullable UUID symbioteIdentity, CompoundTag bondHistory, long removalWeakTicks, float geneticVisualScale,
        @Nullable ResourceLocation addonSpeciesId) {
        /**
         * Keeps every explicit field and leaves addonSpeciesId null, so the result always
         * describes a built-in species.
         */
        public VialData(SymbioteVariant variant, int growth, boolean reinforced, UUID refusedHost,
            UUID symbioteIdentity, CompoundTag bondHistory, long removalWeakTicks, float geneticVisualScale) {
            this(
                variant, growth, reinforced, refusedHost, symbioteIdentity, bondHistory,
                removalWeakTicks, geneticVisualScale, null
            );
        }

        /**
         * Fills the remaining fields with neutral defaults: an empty new bond-history tag, zero
         * removal-weak ticks, a visual scale of 1.0 and no addon species.
         */
        public VialData(SymbioteVariant variant, int growth, boolean reinforced,
            @Nullable UUID refusedHost, @Nullable UUID symbioteIdentity) {
            this(
                variant, growth, reinforced, refusedHost, symbioteIdentity,
                new CompoundTag(), 0L, 1.0F, null
            );
        }

        /**
         * Same defaults as the five-argument form, but keeps the caller's bond-history tag instead
         * of creating a new one.
         */
        public VialData(
            SymbioteVariant variant,
            int growth,
            boolean reinforced,
            @Nullable UUID refusedHost,
            @Nullable UUID symbioteIdentity,
            CompoundTag bondHistory
        ) {
            this(
                variant, growth, reinforced, refusedHost, symbioteIdentity, bondHistory,
                0L, 1.0F, null
            );
        }

        /**
         * The addon id's string form takes priority over the variant id, so two vials that share a
         * variant but carry different addon ids report different species.
         */
        public String speciesId() { return addonSpeciesId == null ? variant.id() : addonSpeciesId.toString(); }

        /**
         * The lookup runs every time, but its result is used only when an addon id is set. A
         * registered addon gives its display name, an unregistered one falls back to the raw id
         * from speciesId, and a built-in species uses the variant's full display name.
         */
        public String speciesName() {
            AddonSymbioteDefinition definition = AddonSymbioteRegistry.find(speciesId());
            return addonSpeciesId != null ? definition == null ? speciesId() : definition.displayName()
                : variant.fullDisplayName();
        }

        /**
         * Built-in species always report true; an addon species reports true only while the addon
         * registry can find its id.
         */
        public boolean available() {
            return addonSpeciesId == null || AddonSymbioteRegistry.find(addonSpeciesId) != null;
        }
    }
}
