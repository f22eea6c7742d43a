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
import com.obdenix.symbiotesunleashed.ApexConfig;
import com.obdenix.symbiotesunleashed.HybridGenome;
import com.obdenix.symbiotesunleashed.SymbioteBalance;
import com.obdenix.symbiotesunleashed.VeylState;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteDefinition;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteRegistry;
import com.obdenix.symbiotesunleashed.api.AddonSymbioteVialRegistry;
import com.obdenix.symbiotesunleashed.item.SymbioteDnaItem;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.item.SymbioteVialItem;
import com.obdenix.symbiotesunleashed.item.VialBreakoutLogic;
import com.obdenix.symbiotesunleashed.item.VialItems;
import com.obdenix.symbiotesunleashed.item.VialStackExchange;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.BondScale;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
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

        /**
         * Only a namespaced Variant value is treated as an addon id; any other value falls back to
         * the built-in variant from sampleVariant. A namespaced id with no registered definition
         * shows as "<id> (addon unavailable)", and its phenotype line then uses the built-in
         * variant's phenotype.
         */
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

    /**
     * In pixel units the box runs from z = -1 to 17, so it reaches one pixel past both Z faces and
     * stops half a pixel below the top. The same shape is returned for both shape queries.
     */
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

    /**
     * Has the same hardness value and sound as the observation chamber but leaves out m_60955_.
     */
    public static final RegistryObject<Block> VIAL_INJECTOR = BLOCKS.register("vial_injector",
        () -> new MachineBlock(MachineKind.INJECTOR,
            BlockBehaviour.Properties.m_284310_().m_60978_(3.5F).m_60918_(SoundType.f_56743_)));
    public static final RegistryObject<Block> TRANSFER_CHAMBER = BLOCKS.register("symbiote_transfer_chamber",
        () -> new MachineBlock(MachineKind.TRANSFER,
            BlockBehaviour.Properties.m_284310_().m_60978_(4.0F).m_60918_(SoundType.f_56743_).m_60955_()));

    /**
     * Uses its own block class. The block entity checks for this exact block both in tick and in
     * incubationRenderProgress, which returns 0 on any other block.
     */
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
    /**
     * Every shell cell is this same registered block; neighbour and cleanup checks compare against
     * this object's get(), so a shell built from any other block would not be recognised as part
     * of the structure.
     */
    public static final RegistryObject<Block> GLASS_CONTAINMENT_CENTER = BLOCKS.register("glass_containment_center",
        () -> new GlassContainmentCenterBlock(
            BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56744_).m_60955_()));
    public static final RegistryObject<Block> GLASS_TRANSFER_TUNNEL = BLOCKS.register("glass_transfer_tunnel",
        () -> new HorizontalTransferTunnelBlock(
            BlockBehaviour.Properties.m_284310_().m_60913_(1.5F, 6.0F).m_60918_(SoundType.f_56744_).m_60955_()));
    public static final RegistryObject<Block> RESEARCH_TERMINAL = BLOCKS.register("symbiote_research_terminal",
        () -> new MachineBlock(MachineKind.RESEARCH,
            BlockBehaviour.Properties.m_284310_().m_60978_(3.0F).m_60918_(SoundType.f_56743_).m_60953_(s -> 4)));

    /**
     * As with the containment field, the lambda returns a constant, here 5, for every state.
     */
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
    /**
     * Dormant samples hold variants that have no containment vial, and they keep their species
     * under the "Variant" key.
     */
    public static final RegistryObject<Item> DORMANT_SAMPLE = ITEMS.register("dormant_symbiote_sample",
        () -> new DormantSampleItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON)));

    /**
     * Stack size argument is 16. tickInjector drops one of these instead of the ordinary empty
     * vial when the reinforced flag is set.
     */
    public static final RegistryObject<Item> REINFORCED_EMPTY_VIAL = ITEMS.register("reinforced_empty_symbiote_vial",
        () -> new ReinforcedEmptyVialItem(new Item.Properties().m_41487_(16)));

    /**
     * injectorTargetRenderStack shows a fresh stack of this item whenever an injector is loaded.
     */
    public static final RegistryObject<Item> EMPTY_INJECTOR = ITEMS.register("empty_symbiote_injector",
        () -> new EmptyInjectorItem(new Item.Properties().m_41487_(16)));
    /**
     * The injector stores its species as a "Variant" id string plus optional keys, written by the
     * four-argument filledInjector and read by readInjector.
     */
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
    /**
     * Fed into the chamber during hybrid growth, and counted up to a cap of 3.
     */
    public static final RegistryObject<Item> NUTRIENT_PACK = ITEMS.register("symbiote_nutrient_pack",
        () -> new NutrientPackItem(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> BOND_CATALYST = ITEMS.register("bond_catalyst",
        () -> new BondCatalystItem(new Item.Properties().m_41487_(16).m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> GENETIC_CULTURE = ITEMS.register("symbiote_genetic_culture",
        () -> new GeneticCultureItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    /**
     * Fed into the chamber during hybrid growth; each one adds 8 points to the stability used for
     * the hybrid-versus-anomaly roll.
     */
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

    /*
     * Converts symbiote containers between item stacks and one shared VialData record, so vials,
     * reinforced vials, dormant samples and injectors can carry the same species, growth, refused
     * host, identity, bond history, weakness ticks and visual scale. readVial and readInjector turn
     * stacks into VialData. filledVial and filledInjector turn it back into stacks through overload
     * chains, where each overload adds a few tag keys and then delegates. releaseContained uses
     * applySpecies to turn VialData into a spawned SymbioteMassEntity. The file also defines a spawn
     * egg item and a machine block whose kinds all share one block entity and ticker.
     */

    /**
     * Returns null for a null or empty stack, for removed placeholder variants and for any other
     * item type, so callers can treat null as "holds nothing". Every numeric value read here is
     * floored at zero, and a missing GeneticVisualScale reads as 1.0.
     */
    @Nullable
    public static VialData readVial(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return null;
        }
        if (stack.m_41720_() instanceof SymbioteVialItem vial) {
            // Only a plain vial with no addon id is rejected for a placeholder variant; addon
            // vials skip this test because their species comes from the addon registry.
            if (vial.addonSpeciesId() == null && vial.variant().isRemovedPlaceholder()) {
                return null;
            }
            if (vial.addonSpeciesId() != null) {
                ResourceLocation addon = vial.addonSpeciesId();
                AddonSymbioteDefinition definition = AddonSymbioteRegistry.find(addon);
                // VialData still needs a built-in variant for an addon vial, so the addon's parent
                // strain is looked up by id. An unknown addon, or a parent id that matches no
                // variant, falls back to PREDATOR.
                SymbioteVariant proxy = definition == null ? SymbioteVariant.PREDATOR : SymbioteVariant.byId(definition.parentStrain().m_7912_());
                if (proxy == null) {
                    proxy = SymbioteVariant.PREDATOR;
                }
                // This branch reads the tag once and treats a missing tag as all defaults; the
                // reinforced flag comes from the vial item, not from the tag.
                CompoundTag tag = stack.m_41783_();
                return new VialData(
                        proxy,
                        tag == null ? 0 : Math.max(0, tag.m_128451_("Growth")),
                        vial.isAddonReinforced(),
                        tag == null || !tag.m_128403_("RefusedHostPlayer") ? null : tag.m_128342_("RefusedHostPlayer"),
                        tag == null || !tag.m_128403_("SymbioteIdentity") ? null : tag.m_128342_("SymbioteIdentity"),
                        tag == null || !tag.m_128425_("BondHistory", 10) ? new CompoundTag() : tag.m_128469_("BondHistory").m_6426_(),
                        tag == null ? 0L : Math.max(0L, tag.m_128454_("RemovalWeakTicks")),
                        tag == null || !tag.m_128441_("GeneticVisualScale") ? 1.0F : tag.m_128457_("GeneticVisualScale"),
                        addon
                );
            }
            // Growth is floored at 0, so a stored value of -3 reads as 0; a stack with no tag gets
            // zero growth and no UUIDs.
            int growth = stack.m_41782_() ? Math.max(0, stack.m_41783_().m_128451_("Growth")) : 0;
            UUID refusedHost = stack.m_41782_() && stack.m_41783_().m_128403_("RefusedHostPlayer")
                    ? stack.m_41783_().m_128342_("RefusedHostPlayer") : null;
            UUID symbioteIdentity = stack.m_41782_() && stack.m_41783_().m_128403_("SymbioteIdentity")
                    ? stack.m_41783_().m_128342_("SymbioteIdentity") : null;
            // Plain vials are never marked reinforced here, because reinforced vials are a
            // separate item type handled in the next branch.
            return new VialData(
                    vial.variant(),
                    growth,
                    false,
                    refusedHost,
                    symbioteIdentity,
                    stack.m_41782_() && stack.m_41783_().m_128425_("BondHistory", 10)
                            ? stack.m_41783_().m_128469_("BondHistory").m_6426_() : new CompoundTag(),
                    stack.m_41782_() ? Math.max(0L, stack.m_41783_().m_128454_("RemovalWeakTicks")) : 0L,
                    stack.m_41782_() && stack.m_41783_().m_128441_("GeneticVisualScale")
                            ? stack.m_41783_().m_128457_("GeneticVisualScale") : 1.0F);
        }
        // Reinforced vials read the same keys as plain vials, but they set reinforced to true and
        // never carry an addon id.
        if (stack.m_41720_() instanceof ReinforcedSymbioteVialItem reinforced) {
            if (reinforced.variant().isRemovedPlaceholder()) {
                return null;
            }
            int growth = stack.m_41782_() ? Math.max(0, stack.m_41783_().m_128451_("Growth")) : 0;
            UUID refusedHost = stack.m_41782_() && stack.m_41783_().m_128403_("RefusedHostPlayer")
                    ? stack.m_41783_().m_128342_("RefusedHostPlayer") : null;
            UUID symbioteIdentity = stack.m_41782_() && stack.m_41783_().m_128403_("SymbioteIdentity")
                    ? stack.m_41783_().m_128342_("SymbioteIdentity") : null;
            return new VialData(
                    reinforced.variant(),
                    growth,
                    true,
                    refusedHost,
                    symbioteIdentity,
                    stack.m_41782_() && stack.m_41783_().m_128425_("BondHistory", 10)
                            ? stack.m_41783_().m_128469_("BondHistory").m_6426_() : new CompoundTag(),
                    stack.m_41782_() ? Math.max(0L, stack.m_41783_().m_128454_("RemovalWeakTicks")) : 0L,
                    stack.m_41782_() && stack.m_41783_().m_128441_("GeneticVisualScale")
                            ? stack.m_41783_().m_128457_("GeneticVisualScale") : 1.0F);
        }
        // Any other item, dormant samples included, yields null.
        return null;
    }

    /**
     * Reverses readVial. Built-in species go through the eight-argument overload. Addon species
     * take their base stack from AddonSymbioteVialRegistry, and then each key is written below.
     */
    public static ItemStack filledVial(VialData data) {
        if (data == null) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = data.addonSpeciesId() == null
                ? filledVial(data.variant(), data.growth(), data.reinforced(), data.refusedHost(),
                data.symbioteIdentity(), data.bondHistory(), data.removalWeakTicks(), data.geneticVisualScale())
                : AddonSymbioteVialRegistry.stack(data.addonSpeciesId(), data.reinforced());
        // An empty result is returned as is, so no tag is ever added to it.
        if (stack.m_41619_()) {
            return stack;
        }
        if (data.addonSpeciesId() != null) {
            CompoundTag tag = stack.m_41784_();
            tag.m_128359_("AddonSpecies", data.addonSpeciesId().toString());
            // Zero growth and zero weakness ticks are left out; readVial reads absent keys as 0,
            // so a round trip keeps the same values.
            if (data.growth() > 0) {
                tag.m_128405_("Growth", data.growth());
            }
            if (data.refusedHost() != null) {
                tag.m_128362_("RefusedHostPlayer", data.refusedHost());
            }
            if (data.symbioteIdentity() != null) {
                tag.m_128362_("SymbioteIdentity", data.symbioteIdentity());
            }
            if (data.bondHistory() != null && !data.bondHistory().m_128456_()) {
                tag.m_128365_("BondHistory", data.bondHistory().m_6426_());
            }
            if (data.removalWeakTicks() > 0L) {
                tag.m_128356_("RemovalWeakTicks", data.removalWeakTicks());
            }
            // The scale is always written and kept within 0.92 to 1.08; for example, 1.2 is stored
            // as 1.08 and 0.5 as 0.92.
            tag.m_128350_("GeneticVisualScale", net.minecraft.util.Mth.m_14036_(data.geneticVisualScale(), 0.92F, 1.08F));
        }
        return stack;
    }

    /**
     * Returns the empty stack when data is null or available() is false. An addon id is stored as
     * the AddonSpecies string, which readInjector parses back.
     */
    public static ItemStack filledInjector(VialData data) {
        if (data == null || !data.available()) {
            return ItemStack.f_41583_;
        }
        ItemStack out = filledInjector(data.variant(), data.growth(), data.refusedHost(), data.symbioteIdentity(),
                data.bondHistory(), data.removalWeakTicks(), data.geneticVisualScale());
        if (data.addonSpeciesId() != null) {
            out.m_41784_().m_128359_("AddonSpecies", data.addonSpeciesId().toString());
        }
        return out;
    }

    /**
     * An addon species takes priority over the built-in variant, so the proxy variant that
     * readVial derives for an addon vial is never applied to the mass.
     */
    public static boolean applySpecies(SymbioteMassEntity mass, VialData data) {
        if (mass == null || data == null || !data.available()) {
            return false;
        }
        if (data.addonSpeciesId() != null) {
            mass.setAddonSpeciesId(data.addonSpeciesId());
        } else {
            mass.setVariant(data.variant());
        }
        return true;
    }

    /**
     * The filledVial overloads form a chain. The three- and four-argument forms pass nulls to the
     * five-argument base, the six-argument form adds BondHistory, and the eight-argument form adds
     * RemovalWeakTicks and the visual scale.
     */
    public static ItemStack filledVial(SymbioteVariant variant, int growth, boolean reinforced) {
        return filledVial(variant, growth, reinforced, null, null);
    }

    public static ItemStack filledVial(SymbioteVariant variant, int growth, boolean reinforced,
                                       @Nullable UUID refusedHost) {
        return filledVial(variant, growth, reinforced, refusedHost, null);
    }

    public static ItemStack filledVial(SymbioteVariant variant, int growth, boolean reinforced,
                                       @Nullable UUID refusedHost, @Nullable UUID symbioteIdentity,
                                       @Nullable net.minecraft.nbt.CompoundTag bondHistory) {
        ItemStack result = filledVial(variant, growth, reinforced, refusedHost, symbioteIdentity);
        // An empty history is not written, so readVial later supplies a fresh empty tag in its
        // place.
        if (bondHistory != null && !bondHistory.m_128456_()) {
            result.m_41784_().m_128365_("BondHistory", bondHistory.m_6426_());
        }
        return result;
    }

    public static ItemStack filledVial(SymbioteVariant variant, int growth, boolean reinforced,
                                       @Nullable UUID refusedHost, @Nullable UUID symbioteIdentity,
                                       @Nullable net.minecraft.nbt.CompoundTag bondHistory,
                                       long removalWeakTicks, float geneticVisualScale) {
        ItemStack result = filledVial(variant, growth, reinforced, refusedHost, symbioteIdentity, bondHistory);
        if (removalWeakTicks > 0L) {
            result.m_41784_().m_128356_("RemovalWeakTicks", removalWeakTicks);
        }
        // The scale is written even when it equals the default, so every stack built through this
        // overload carries an explicit scale.
        result.m_41784_().m_128350_("GeneticVisualScale", net.minecraft.util.Mth.m_14036_(geneticVisualScale, 0.92F, 1.08F));
        return result;
    }

    public static ItemStack filledVial(SymbioteVariant variant, int growth, boolean reinforced,
                                       @Nullable UUID refusedHost, @Nullable UUID symbioteIdentity) {
        // A variant without a containment vial becomes a dormant sample instead. The sample keeps
        // growth, refused host and identity, but the reinforced flag is dropped.
        if (!variant.hasContainmentVial()) {
            ItemStack sample = sampleFor(variant);
            if (growth > 0) {
                sample.m_41784_().m_128405_("Growth", growth);
            }
            if (refusedHost != null) {
                sample.m_41784_().m_128362_("RefusedHostPlayer", refusedHost);
            }
            if (symbioteIdentity != null) {
                sample.m_41784_().m_128362_("SymbioteIdentity", symbioteIdentity);
            }
            return sample;
        }
        // A tag is created only when a value needs storing, so a vial with zero growth and no
        // UUIDs may have no tag at all.
        ItemStack result = new ItemStack(reinforced
                ? reinforcedVial(variant)
                : VialItems.symbioteVialItem(variant));
        if (growth > 0) {
            result.m_41784_().m_128405_("Growth", growth);
        }
        if (refusedHost != null) {
            result.m_41784_().m_128362_("RefusedHostPlayer", refusedHost);
        }
        if (symbioteIdentity != null) {
            result.m_41784_().m_128362_("SymbioteIdentity", symbioteIdentity);
        }
        return result;
    }

    /**
     * A new sample's only key is the variant id.
     */
    public static ItemStack sampleFor(SymbioteVariant variant) {
        ItemStack sample = new ItemStack(DORMANT_SAMPLE.get());
        sample.m_41784_().m_128359_("Variant", variant.id());
        return sample;
    }

    /**
     * Anything that is not a tagged dormant sample, or whose stored id matches no variant, reads
     * as GUARDIAN rather than null, so callers always get a variant.
     */
    public static SymbioteVariant sampleVariant(ItemStack stack) {
        if (stack == null || stack.m_41720_() != DORMANT_SAMPLE.get() || !stack.m_41782_()) {
            return SymbioteVariant.GUARDIAN;
        }
        SymbioteVariant value = SymbioteVariant.byId(stack.m_41783_().m_128461_("Variant"));
        return value == null ? SymbioteVariant.GUARDIAN : value;
    }

    /**
     * Requires a tagged injector with a known Variant id and returns null otherwise. The
     * reinforced flag is always false because injectors never record it.
     */
    @Nullable
    public static VialData readInjector(ItemStack stack) {
        if (stack == null || stack.m_41619_() || stack.m_41720_() != SYMBIOTE_INJECTOR.get() || !stack.m_41782_()) {
            return null;
        }
        SymbioteVariant variant = SymbioteVariant.byId(stack.m_41783_().m_128461_("Variant"));
        if (variant == null) {
            return null;
        }
        int growth = Math.max(0, stack.m_41783_().m_128451_("Growth"));
        UUID refused = stack.m_41783_().m_128403_("RefusedHostPlayer")
                ? stack.m_41783_().m_128342_("RefusedHostPlayer") : null;
        UUID symbioteIdentity = stack.m_41783_().m_128403_("SymbioteIdentity")
                ? stack.m_41783_().m_128342_("SymbioteIdentity") : null;
        // The string is parsed first and then discarded if blank, so a stack without the key ends
        // up with a null addon id.
        ResourceLocation addonId = ResourceLocation.m_135820_(stack.m_41783_().m_128461_("AddonSpecies"));
        if (stack.m_41783_().m_128461_("AddonSpecies").isBlank()) {
            addonId = null;
        }
        return new VialData(variant, growth, false, refused, symbioteIdentity,
                stack.m_41783_().m_128425_("BondHistory", 10)
                        ? stack.m_41783_().m_128469_("BondHistory").m_6426_() : new CompoundTag(),
                Math.max(0L, stack.m_41783_().m_128454_("RemovalWeakTicks")),
                stack.m_41783_().m_128441_("GeneticVisualScale") ? stack.m_41783_().m_128457_("GeneticVisualScale") : 1.0F,
                addonId);
    }

    /**
     * Injector overloads chain the same way as the vial ones: this form passes a null identity to
     * the four-argument base.
     */
    public static ItemStack filledInjector(SymbioteVariant variant, int growth, @Nullable UUID refusedHost) {
        return filledInjector(variant, growth, refusedHost, null);
    }

    public static ItemStack filledInjector(SymbioteVariant variant, int growth, @Nullable UUID refusedHost,
                                           @Nullable UUID symbioteIdentity, @Nullable net.minecraft.nbt.CompoundTag bondHistory) {
        ItemStack result = filledInjector(variant, growth, refusedHost, symbioteIdentity);
        if (bondHistory != null && !bondHistory.m_128456_()) {
            result.m_41784_().m_128365_("BondHistory", bondHistory.m_6426_());
        }
        return result;
    }

    /**
     * The four-argument base writes Variant, Growth and the UUIDs, and the five-argument form adds
     * BondHistory. This form then adds weakness ticks and the scale, kept within 0.92 to 1.08.
     */
    public static ItemStack filledInjector(SymbioteVariant variant, int growth, @Nullable UUID refusedHost,
                                           @Nullable UUID symbioteIdentity, @Nullable net.minecraft.nbt.CompoundTag bondHistory,
                                           long removalWeakTicks, float geneticVisualScale) {
        ItemStack result = filledInjector(variant, growth, refusedHost, symbioteIdentity, bondHistory);
        if (removalWeakTicks > 0L) {
            result.m_41784_().m_128356_("RemovalWeakTicks", removalWeakTicks);
        }
        result.m_41784_().m_128350_("GeneticVisualScale", net.minecraft.util.Mth.m_14036_(geneticVisualScale, 0.92F, 1.08F));
        return result;
    }

    public static ItemStack filledInjector(SymbioteVariant variant, int growth, @Nullable UUID refusedHost,
                                           @Nullable UUID symbioteIdentity) {
        // Unlike filledVial, the injector always records its variant under Variant, even for
        // variants without a containment vial.
        ItemStack result = new ItemStack(SYMBIOTE_INJECTOR.get());
        net.minecraft.nbt.CompoundTag tag = result.m_41784_();
        tag.m_128359_("Variant", variant.id());
        if (growth > 0) {
            tag.m_128405_("Growth", growth);
        }
        if (refusedHost != null) {
            tag.m_128362_("RefusedHostPlayer", refusedHost);
        }
        if (symbioteIdentity != null) {
            tag.m_128362_("SymbioteIdentity", symbioteIdentity);
        }
        return result;
    }

    /**
     * Spawns the contained symbiote beside the clicked face. The mass is created and given its
     * species, then its identity, growth, refused host, scale, weakness and bond history, and only
     * then positioned and added to the world. If creation or applySpecies fails, nothing is
     * spawned.
     */
    public static void releaseContained(ServerLevel level, BlockPos pos, Direction face, VialData data) {
        if (data == null) {
            return;
        }
        SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        if (mass == null) {
            return;
        }
        if (!applySpecies(mass, data)) {
            return;
        }
        mass.setSymbioteIdentity(data.symbioteIdentity());
        mass.setConsumedSymbiotesForContainment(data.growth());
        mass.setRefusedHostPlayerUuid(data.refusedHost());
        mass.setGeneticVisualScale(data.geneticVisualScale());
        if (data.removalWeakTicks() > 0L) {
            // The long tick count is capped at Integer.MAX_VALUE before narrowing, so a huge
            // stored value cannot wrap to a negative int.
            mass.setRemovalWeaknessTicks((int) Math.min(Integer.MAX_VALUE, data.removalWeakTicks()));
        }
        if (data.bondHistory() != null && !data.bondHistory().m_128456_()) {
            // readBondHistory takes an item stack, so a vial is rebuilt from the data just to
            // carry the history tag into the mass.
            net.minecraft.world.item.ItemStack historyCarrier = filledVial(data);
            mass.readBondHistory(historyCarrier);
        }
        // A downward face releases the mass above the block instead
        BlockPos out = pos.m_121945_(face == Direction.DOWN ? Direction.UP : face);
        // The mass is centred in the target cell, 0.15 above its floor; for example, releasing
        // from the north face of (10,64,10) places it at (10.5,64.15,9.5).
        mass.m_7678_(out.m_123341_() + 0.5, out.m_123342_() + 0.15, out.m_123343_() + 0.5, 0.0F, 0.0F);
        // A weakened mass starts at 20% of its maximum health, but never below 1; a maximum of 30
        // gives 6, and a maximum of 4 gives 1.
        mass.m_21153_(data.removalWeakTicks() > 0L ? Math.max(1.0F, mass.m_21233_() * 0.20F) : mass.m_21233_());
        if (level.m_45786_(mass) && level.m_7967_(mass)) {
            return;
        }
    }

    /**
     * Returns null for a missing level or position; otherwise it delegates to
     * SymbioteVariant.randomNaturalVariantAt, passing null as the last argument.
     */
    @Nullable
    public static SymbioteVariant randomVariant(ServerLevel level, BlockPos pos, SymbioteVariant.MobPhenotype phenotype) {
        if (level == null || pos == null) {
            return null;
        }
        return SymbioteVariant.randomNaturalVariantAt(level, pos, level.m_213780_(), phenotype, null);
    }

    /**
     * Spawns an ALL_BLACK symbiote mass against the clicked face. A player who lacks the checked
     * ability flag gets a status message and FAIL instead.
     */
    public static final class AllBlackSpawnEggItem extends Item {
        public AllBlackSpawnEggItem(Properties properties) {
            super(properties);
        }

        @Override
        public InteractionResult m_6225_(UseOnContext context) {
            Player player = context.m_43723_();
            if (player == null || !player.m_150110_().f_35937_) {
                // The refusal message is sent only when the level is not client side, so the
                // player sees it once.
                if (player != null && !context.m_43725_().f_46443_) {
                    player.m_5661_(Component.m_237113_("All Black's spawn egg is Creative-only."), true);
                }
                return InteractionResult.FAIL;
            }
            Level level = context.m_43725_();
            // Outside a ServerLevel the use reports SUCCESS without spawning; the spawn happens
            // only on the server.
            if (!(level instanceof ServerLevel server)) {
                return InteractionResult.SUCCESS;
            }
            SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(server);
            if (mass == null) {
                return InteractionResult.FAIL;
            }
            BlockPos spawn = context.m_8083_().m_121945_(context.m_43719_());
            mass.setVariant(SymbioteVariant.ALL_BLACK);
            // The mass sits 0.05 above the floor of the cell next to the clicked face and takes
            // its yaw from the use context.
            mass.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_() + 0.05, spawn.m_123343_() + 0.5, context.m_7074_(), 0.0F);
            mass.m_21153_(mass.m_21233_());
            if (server.m_45786_(mass) && server.m_7967_(mass)) {
                server.m_5594_(null, spawn, SoundEvents.f_12388_, SoundSource.NEUTRAL, 1.0F, 0.55F);
                if (!player.m_150110_().f_35937_) {
                    context.m_43722_().m_41774_(1);
                }
                return InteractionResult.CONSUME;
            }
            return InteractionResult.FAIL;
        }
    }

    /**
     * Every machine kind uses this one block class and ExpansionBlockEntity; only the stored kind
     * differs between machines.
     */
    public static class MachineBlock extends BaseEntityBlock {
        protected final MachineKind kind;

        public MachineBlock(MachineKind kind, BlockBehaviour.Properties properties) {
            super(properties);
            this.kind = kind;
        }

        @Override
        public RenderShape m_7514_(BlockState state) {
            return RenderShape.MODEL;
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return new ExpansionBlockEntity(pos, state);
        }

        @Nullable
        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                      BlockEntityType<T> type) {
            // A ticker is returned only when the requested type matches MACHINE_BE, and the cast
            // to ExpansionBlockEntity relies on that match.
            return m_152132_(type, MACHINE_BE.get(),
                    (tickLevel, tickPos, tickState, tickEntity) -> ExpansionBlockEntity.tick(
                            tickLevel, tickPos, tickState, (ExpansionBlockEntity) tickEntity));
        }

        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                         InteractionHand hand, BlockHitResult hit) {
            BlockEntity entity = level.m_7702_(pos);
            if (!(entity instanceof ExpansionBlockEntity be)) {
                return InteractionResult.PASS;
            }
            // The client returns SUCCESS without touching the entity; only the server calls
            // handleUse, which is where the ServerPlayer cast is made.
            if (level.f_46443_) {
                return InteractionResult.SUCCESS;
            }
            return be.handleUse(kind, (ServerPlayer) player, hand, hit.m_82434_());
        }

        @Override
        public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
                                           boolean willHarvest, FluidState fluid) {
            // Contents that could not be dropped keep the block and its entity in place.
            if (level instanceof ServerLevel server && level.m_7702_(pos) instanceof ExpansionBlockEntity be) {
                be.ejectContents(server, player);
                if (be.holdsContents()) {
                    return false;
                }
            }
            return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
        }

        @Override
        public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
            // Contents are ejected on the server before the normal break handling runs, while the
            // block entity still exists.
            if (!level.f_46443_ && level instanceof ServerLevel server) {
                BlockEntity entity = level.m_7702_(pos);
                if (entity instanceof ExpansionBlockEntity be) {
                    be.ejectContents(server, player);
                }
            }
            super.m_5707_(level, pos, state, player);
        }
    }

    /*
     * Defines the blocks and the shared block entity for the symbiote machines: an incubation tank
     * with a fixed enlarged shape, a tunnel block whose axis is set at placement, and a 2x3x2 glass
     * containment shell. The shell is placed as one controller cell. On the server it then fills the
     * other eleven cells, and each cell records its offset from the controller in DX, DY and DZ. Use
     * and break events on any cell are routed to the controller's block entity by subtracting those
     * offsets. That entity holds one contained symbiote plus machine, hybrid, lab, DNA and transfer
     * state, and persists all of it through the tag save/load pair.
     */

    /**
     * Hollow 2x3x2 glass containment shell. The controller part (all offsets 0) owns the
     * block entity; the other parts forward use and breaking to it.
     */
    public static final class GlassContainmentCenterBlock extends BaseEntityBlock {
        /**
         * DX, DY and DZ give this cell's offset from the controller. Their ranges match the loop
         * bounds used for placement and removal and the face tests in shellShape, so resizing the
         * shell means changing all of them together.
         */
        public static final IntegerProperty DX = IntegerProperty.m_61631_("dx", 0, 1);
        public static final IntegerProperty DY = IntegerProperty.m_61631_("dy", 0, 2);
        public static final IntegerProperty DZ = IntegerProperty.m_61631_("dz", 0, 1);
        /**
         * Slab thickness in pixels, out of 16, used for every outer face in shellShape.
         */
        private static final double WALL = 1.0;

        public GlassContainmentCenterBlock(BlockBehaviour.Properties properties) {
            super(properties);
            // All offsets default to 0, so the block placed from an item is always the controller;
            // part cells get nonzero offsets only when the controller fills them in.
            m_49959_(f_49792_.m_61090_().m_61124_(DX, 0).m_61124_(DY, 0).m_61124_(DZ, 0));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(DX, DY, DZ);
        }

        /**
         * Only the (0,0,0) cell counts, and only that cell gets a block entity and a ticker.
         */
        private static boolean isController(BlockState state) {
            return state.m_61143_(DX) == 0 && state.m_61143_(DY) == 0 && state.m_61143_(DZ) == 0;
        }

        private static BlockPos controllerPos(BlockPos partPos, BlockState state) {
            // Example: a part at (10,65,20) with dx=1, dy=2, dz=0 resolves to the controller at
            // (9,63,20).
            return partPos.m_7918_(-state.m_61143_(DX), -state.m_61143_(DY), -state.m_61143_(DZ));
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext context) {
            BlockPos origin = context.m_8083_();
            Level level = context.m_43725_();
            // Walks all twelve cells of the shell volume, starting from the clicked placement
            // position.
            for (int dx = 0; dx <= 1; dx++) {
                for (int dy = 0; dy <= 2; dy++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        BlockPos p = origin.m_7918_(dx, dy, dz);
                        // The origin is skipped because it is the cell being placed. If any other
                        // cell is not empty, the method returns null and the whole placement is
                        // refused.
                        if (!p.equals(origin) && !level.m_8055_(p).m_60795_()) {
                            return null;
                        }
                    }
                }
            }
            return m_49966_();
        }

        @Override
        public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
            super.m_6402_(level, pos, state, placer, stack);
            // Runs only when f_46443_ is false and only for the controller. This guard also stops
            // a part cell from spawning another shell around itself.
            if (level.f_46443_ || !isController(state)) {
                return;
            }
            for (int dx = 0; dx <= 1; dx++) {
                for (int dy = 0; dy <= 2; dy++) {
                    for (int dz = 0; dz <= 1; dz++) {
                        if (dx != 0 || dy != 0 || dz != 0) {
                            BlockPos part = pos.m_7918_(dx, dy, dz);
                            // Each part gets its own offsets and is written with flag 3. Cells are
                            // not rechecked here, because emptiness was only tested when the
                            // placement state was chosen.
                            level.m_7731_(part, m_49966_().m_61124_(DX, dx).m_61124_(DY, dy).m_61124_(DZ, dz), 3);
                        }
                    }
                }
            }
        }

        @Override public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            // Part cells have no block entity of their own; all of their state lives in the
            // controller.
            return isController(state) ? new ExpansionBlockEntity(pos, state) : null;
        }

        @Override
        public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
            // Only the controller ticks, through a ticker bound to MACHINE_BE that forwards to
            // ExpansionBlockEntity.tick.
            return isController(state) ? m_152132_(type, MACHINE_BE.get(),
                    (l, p, s, be) -> ExpansionBlockEntity.tick(l, p, s, (ExpansionBlockEntity) be)) : null;
        }

        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
            // When f_46443_ is set, the method returns SUCCESS without any logic; the real
            // handling happens on the other side.
            if (level.f_46443_) return InteractionResult.SUCCESS;
            BlockPos controller = controllerPos(pos, state);
            // Returns PASS when the controller position no longer holds this block entity, for
            // example a stray part whose controller is gone.
            if (!(level.m_7702_(controller) instanceof ExpansionBlockEntity be)) return InteractionResult.PASS;
            // The cast to ServerPlayer depends on the side check above. When m_6144_ is true the
            // door toggles; otherwise the held stack and hand go to glassContainmentUse.
            if (player.m_6144_()) {
                return be.toggleGlassContainmentDoor((ServerPlayer) player);
            }
            return be.glassContainmentUse((ServerPlayer) player, player.m_21120_(hand), hand);
        }

        @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shellShape(state);
        }
        @Override public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shellShape(state);
        }

        /**
         * Builds the shape as a union of slabs, adding one only for faces on the outside of the
         * 2x3x2 volume, so the inside stays hollow. Example: cell (1,2,0) gets the +X wall, the
         * ceiling and the -Z wall. Cell (0,1,1) gets only the -X and +Z walls, because the middle
         * layer has neither floor nor ceiling.
         */
        private static VoxelShape shellShape(BlockState state) {
            // Starts from the empty shape; a cell that matched no face would end with no shape at
            // all.
            VoxelShape shape = Shapes.m_83040_();
            int dx = state.m_61143_(DX);
            int dy = state.m_61143_(DY);
            int dz = state.m_61143_(DZ);
            // -X and +X side walls
            if (dx == 0) shape = Shapes.m_83110_(shape, Block.m_49796_(0, 0, 0, WALL, 16, 16));
            if (dx == 1) shape = Shapes.m_83110_(shape, Block.m_49796_(16 - WALL, 0, 0, 16, 16, 16));
            // floor and ceiling
            if (dy == 0) shape = Shapes.m_83110_(shape, Block.m_49796_(0, 0, 0, 16, WALL, 16));
            if (dy == 2) shape = Shapes.m_83110_(shape, Block.m_49796_(0, 16 - WALL, 0, 16, 16, 16));
            // -Z and +Z walls
            if (dz == 0) shape = Shapes.m_83110_(shape, Block.m_49796_(0, 0, 0, 16, 16, WALL));
            if (dz == 1) shape = Shapes.m_83110_(shape, Block.m_49796_(0, 0, 16 - WALL, 16, 16, 16));
            return shape;
        }

        @Override
        public boolean m_6104_(BlockState state, BlockState adjacentState, Direction side) {
            // Returns true whenever the neighbour is another shell cell, whatever the side; for
            // any other neighbour it defers to the parent.
            return adjacentState.m_60713_(GLASS_CONTAINMENT_CENTER.get()) || super.m_6104_(state, adjacentState, side);
        }

        @Override
        public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
            return true;
        }

        /**
         * Breaking any cell takes down the whole shell. The controller's contents are ejected
         * first, while its block entity still exists, and only then are the cells cleared.
         */
        @Override
        public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {
            if (!level.f_46443_ && level instanceof ServerLevel server) {
                BlockPos origin = controllerPos(pos, state);
                // The entity is found from the broken cell's offsets, so breaking a part or the
                // controller ejects the same contents.
                if (server.m_7702_(origin) instanceof ExpansionBlockEntity be) {
                    be.ejectGlassContainment(server);
                }
                for (int dx = 0; dx <= 1; dx++) {
                    for (int dy = 0; dy <= 2; dy++) {
                        for (int dz = 0; dz <= 1; dz++) {
                            BlockPos part = origin.m_7918_(dx, dy, dz);
                            // Only cells still holding this block are cleared, so a foreign block
                            // sitting inside the volume is left alone.
                            if (server.m_8055_(part).m_60713_(GLASS_CONTAINMENT_CENTER.get())) {
                                // 35: update clients and neighbours without dropping items
                                server.m_7731_(part, Blocks.f_50016_.m_49966_(), 35);
                            }
                        }
                    }
                }
                // The shell item is dropped once, at the controller position, whichever cell was
                // broken. No drop happens when the player's m_150110_().f_35937_ flag is set.
                if (!player.m_150110_().f_35937_) {
                    Block.m_49840_(server, origin, new ItemStack(GLASS_CONTAINMENT_CENTER.get()));
                }
            }
            // The parent handler still runs on both sides, after the server-side cleanup.
            super.m_5707_(level, pos, state, player);
        }
    }

    /** Block entity of the machines and the glass containment. Holds one symbiote's data plus machine timers. */
    public static final class ExpansionBlockEntity extends BlockEntity {
        /**
         * 20 * 60 * 2 = 2400 ticks.
         */
        private static final long INJECTOR_TRANSFER_TICKS = 20 * 60 * 2;

        /**
         * An empty or blank id means nothing is contained (see isEmpty). A namespaced id marks an
         * addon species, which variant() cannot resolve by itself.
         */
        private String variantId = "";
        private int growth;
        /**
         * Selects which empty vial giveEmptyForStored hands back. clearStored resets it to false,
         * so read it before clearing.
         */
        private boolean reinforced;
        /**
         * This field, symbioteIdentity, growth, the vial bond history, the weakness ticks and the
         * visual scale are all copied onto the spawned mass during a transfer.
         */
        @Nullable private UUID refusedHostPlayerUuid;
        @Nullable private UUID symbioteIdentity;
        /**
         * Replaced with a copy on acceptance, so the sending and receiving machines never share
         * one tag.
         */
        private CompoundTag vialBondHistory = new CompoundTag();
        /**
         * Held as a long, but narrowed to an int when handed to the mass, with values above
         * Integer.MAX_VALUE clamped.
         */
        private long vialRemovalWeakTicks;
        /**
         * Kept within 0.92 to 1.08 by every setter and by load.
         */
        private float vialGeneticVisualScale = 1.0F;
        /**
         * Shared tick counter. The injector finishes at 2400, the DNA sequencer's render progress
         * scales by 300, and incubation scales by the configured incubationTicks.
         */
        private long progress;
        /**
         * When true, ejecting a Vial Injector also drops an EMPTY_INJECTOR above the vial.
         */
        private boolean injectorLoaded;
        @Nullable private UUID containedMassUuid;
        /**
         * Second parent of a hybrid pairing. While this is null, hybridParentSlot reports no slot
         * for any mass.
         */
        @Nullable private UUID hybridSecondMassUuid;
        private String hybridSecondVariantId = "";
        private long hybridGrowthProgress;
        private int hybridNutrients;
        private int hybridStabilizers;
        /**
         * Clamped to 0–100 when loaded.
         */
        private int hybridStability;
        /**
         * Zero means no seed was chosen, and finishHybridGrowth then draws a random one.
         */
        private long hybridSeed;
        private boolean sampleReady;
        /**
         * An empty compound means no DNA is held. The sequencer and the tank then take different
         * branches when ejecting.
         */
        private CompoundTag dnaPayload = new CompoundTag();
        private boolean dnaReady;
        /**
         * The tank's regrowth counters are capped at 3 nutrients, 2 power cells and 1 or 2
         * stabilizers depending on DNA integrity, plus one phenotype nutrient flag; loading a
         * culture resets them to zero.
         */
        private int labNutrients;
        private int labPower;
        private int labStabilizers;
        private boolean labPhenotypeNutrient;
        private boolean containmentDoorOpen;
        /**
         * transferTicks of 0 means no transfer is pending; tickIncubation sets it to 1 to start
         * one, and tickIncubationTransfer counts it up to 30.
         */
        @Nullable private BlockPos transferTargetPos;
        private int transferLength;
        /**
         * While positive, the incubation tank runs its transfer routine instead of normal
         * incubation. incubationTransferProgress divides it by 30.
         */
        private int transferTicks;
        private static final long HYBRID_GROWTH_TICKS = 12000L;

        public ExpansionBlockEntity(BlockPos pos, BlockState state) { super(MACHINE_BE.get(), pos, state); }

        /**
         * Unknown ids, including addon ids, fall back to GUARDIAN, so this never returns null.
         * Code that needs the exact addon species must read it through storedAddonId.
         */
        public SymbioteVariant variant() { SymbioteVariant v = SymbioteVariant.byId(variantId); return v == null ? SymbioteVariant.GUARDIAN : v; }
        public boolean isEmpty() { return variantId == null || variantId.isBlank(); }

        private boolean holdsContents() { return !isEmpty() || hasDnaPayload(); }

        @Nullable
        private ResourceLocation storedAddonId() {
            // Only namespaced ids are parsed into a ResourceLocation; built-in variant ids give
            // null.
            return AddonSymbioteRegistry.isNamespacedId(variantId) ? ResourceLocation.m_135820_(variantId) : null;
        }

        private VialData storedData() {
            // Builds the vial snapshot from the current fields. A null bond history is replaced
            // with a fresh tag, and the addon id rides along so addon species survive the
            // conversion to a vial or injector.
            return new VialData(variant(), growth, reinforced, refusedHostPlayerUuid, symbioteIdentity,
                    vialBondHistory == null ? new CompoundTag() : vialBondHistory.m_6426_(),
                    vialRemovalWeakTicks, vialGeneticVisualScale, storedAddonId());
        }

        private ItemStack storedVial() {
            return filledVial(storedData());
        }

        private ItemStack storedInjector() {
            return filledInjector(storedData());
        }

        private boolean applyStoredSpecies(SymbioteMassEntity mass) {
            return ExpansionContent.applySpecies(mass, storedData());
        }

        private String storedSpeciesName() {
            return storedData().speciesName();
        }

        private void setContained(VialData vial) {
            // Routes through the full overload first, which writes variant().id(). The species id
            // is then written over variantId afterwards, so an addon species keeps its namespaced
            // id even though its variant() is GUARDIAN. Reversing these two steps would lose the
            // addon id.
            setContained(vial.variant(), vial.growth(), vial.reinforced(), vial.refusedHost(), vial.symbioteIdentity(),
                    vial.bondHistory(), vial.removalWeakTicks(), vial.geneticVisualScale());
            this.variantId = vial.speciesId();
            // A second sync is needed because variantId changed after the inner overload had
            // already synced.
            sync();
        }

        /**
         * These overloads fill in defaults step by step: no refused host, no identity, an empty
         * bond history, 0 weak ticks and a scale of 1.0.
         */
        public void setContained(SymbioteVariant variant, int growth, boolean reinforced) { setContained(variant, growth, reinforced, null, null); }
        public void setContained(SymbioteVariant variant, int growth, boolean reinforced, @Nullable UUID refusedHost) { setContained(variant, growth, reinforced, refusedHost, null); }
        public void setContained(SymbioteVariant variant, int growth, boolean reinforced, @Nullable UUID refusedHost, @Nullable UUID identity) { setContained(variant, growth, reinforced, refusedHost, identity, new CompoundTag()); }
        public void setContained(SymbioteVariant variant, int growth, boolean reinforced, @Nullable UUID refusedHost, @Nullable UUID identity, @Nullable CompoundTag bondHistory) { setContained(variant, growth, reinforced, refusedHost, identity, bondHistory, 0L, 1.0F); }
        /**
         * Every new occupant resets progress and sampleReady, clamps growth and weak ticks to at
         * least 0 and the scale to 0.92–1.08, and ends with sync.
         */
        public void setContained(SymbioteVariant variant, int growth, boolean reinforced, @Nullable UUID refusedHost, @Nullable UUID identity, @Nullable CompoundTag bondHistory, long removalWeakTicks, float geneticVisualScale) { this.variantId = variant.id(); this.growth = Math.max(0, growth); this.reinforced = reinforced; this.refusedHostPlayerUuid = refusedHost; this.symbioteIdentity = identity; this.vialBondHistory = bondHistory == null ? new CompoundTag() : bondHistory.m_6426_(); this.vialRemovalWeakTicks = Math.max(0L, removalWeakTicks); this.vialGeneticVisualScale = Mth.m_14036_(geneticVisualScale, 0.92F, 1.08F); this.progress = 0; this.sampleReady = false; sync(); }

        /**
         * Always marks the entity changed. The block update with flag 3, reusing the same state as
         * both old and new, is sent only when f_58857_ is set, so a call before the entity joins a
         * level only marks it.
         */
        private void sync() { m_6596_(); if (f_58857_ != null) f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3); }

        @Override
        protected void m_183515_(CompoundTag tag) {
            super.m_183515_(tag);
            // Optional values (the UUIDs, a non-empty bond history or DNA payload, positive weak
            // ticks and the transfer target) are written only when present. Load then restores its
            // default for each one that is absent.
            tag.m_128359_("Variant", variantId); tag.m_128405_("Growth", growth); tag.m_128379_("Reinforced", reinforced);
            if (refusedHostPlayerUuid != null) tag.m_128362_("RefusedHostPlayer", refusedHostPlayerUuid);
            if (symbioteIdentity != null) tag.m_128362_("SymbioteIdentity", symbioteIdentity);
            if (vialBondHistory != null && !vialBondHistory.m_128456_()) tag.m_128365_("VialBondHistory", vialBondHistory.m_6426_());
            if (vialRemovalWeakTicks > 0L) tag.m_128356_("VialRemovalWeakTicks", vialRemovalWeakTicks);
            tag.m_128350_("VialGeneticVisualScale", vialGeneticVisualScale);
            tag.m_128356_("Progress", progress); tag.m_128379_("InjectorLoaded", injectorLoaded);
            if (containedMassUuid != null) tag.m_128362_("ContainedMass", containedMassUuid);
            if (hybridSecondMassUuid != null) tag.m_128362_("HybridSecondMass", hybridSecondMassUuid);
            // A null second variant is saved as an empty string, so load never sees a missing
            // string here.
            tag.m_128359_("HybridSecondVariant", hybridSecondVariantId == null ? "" : hybridSecondVariantId);
            tag.m_128356_("HybridGrowthProgress", hybridGrowthProgress);
            tag.m_128405_("HybridNutrients", hybridNutrients);
            tag.m_128405_("HybridStabilizers", hybridStabilizers);
            tag.m_128405_("HybridStability", hybridStability);
            tag.m_128356_("HybridSeed", hybridSeed);
            tag.m_128379_("SampleReady", sampleReady);
            if (dnaPayload != null && !dnaPayload.m_128456_()) tag.m_128365_("DnaPayload", dnaPayload.m_6426_());
            tag.m_128379_("DnaReady", dnaReady);
            tag.m_128405_("LabNutrients", labNutrients);
            tag.m_128405_("LabPower", labPower);
            tag.m_128405_("LabStabilizers", labStabilizers);
            tag.m_128379_("LabPhenotypeNutrient", labPhenotypeNutrient);
            tag.m_128379_("ContainmentDoorOpen", containmentDoorOpen);
            // The position is packed into one long with m_121878_ and unpacked with m_122022_ on
            // load.
            if (transferTargetPos != null) tag.m_128356_("TransferTarget", transferTargetPos.m_121878_());
            tag.m_128405_("TransferLength", transferLength);
            tag.m_128405_("TransferTicks", transferTicks);
        }

        @Override
        public void m_142466_(CompoundTag tag) {
            super.m_142466_(tag);
            // An absent key reads back as the getter's default (an empty string, 0 or false), so
            // older or partial tags load as an empty, idle block. Counters are clamped to at least
            // 0 again here.
            variantId = tag.m_128461_("Variant"); growth = Math.max(0, tag.m_128451_("Growth")); reinforced = tag.m_128471_("Reinforced");
            refusedHostPlayerUuid = tag.m_128403_("RefusedHostPlayer") ? tag.m_128342_("RefusedHostPlayer") : null;
            symbioteIdentity = tag.m_128403_("SymbioteIdentity") ? tag.m_128342_("SymbioteIdentity") : null;
            // 10: compound tag type
            vialBondHistory = tag.m_128425_("VialBondHistory", 10) ? tag.m_128469_("VialBondHistory").m_6426_() : new CompoundTag();
            vialRemovalWeakTicks = Math.max(0L, tag.m_128454_("VialRemovalWeakTicks"));
            // When the key is missing the scale falls back to 1.0; when present it is clamped to
            // the same 0.92–1.08 range the setters use.
            vialGeneticVisualScale = tag.m_128441_("VialGeneticVisualScale") ? Mth.m_14036_(tag.m_128457_("VialGeneticVisualScale"), 0.92F, 1.08F) : 1.0F;
            progress = tag.m_128454_("Progress"); injectorLoaded = tag.m_128471_("InjectorLoaded");
            containedMassUuid = tag.m_128403_("ContainedMass") ? tag.m_128342_("ContainedMass") : null;
            hybridSecondMassUuid = tag.m_128403_("HybridSecondMass") ? tag.m_128342_("HybridSecondMass") : null;
            hybridSecondVariantId = tag.m_128461_("HybridSecondVariant");
            hybridGrowthProgress = Math.max(0L, tag.m_128454_("HybridGrowthProgress"));
            hybridNutrients = Math.max(0, tag.m_128451_("HybridNutrients"));
            hybridStabilizers = Math.max(0, tag.m_128451_("HybridStabilizers"));
            // Stability is clamped to 0–100 rather than only to non-negative like the other hybrid
            // counters.
            hybridStability = Mth.m_14045_(tag.m_128451_("HybridStability"), 0, 100);
            hybridSeed = tag.m_128454_("HybridSeed");
            sampleReady = tag.m_128471_("SampleReady");
            // The payload is taken only when the tag is a compound (type 10), as with the bond
            // history; otherwise a fresh tag is used, so dnaPayload is never null after load.
            dnaPayload = tag.m_128425_("DnaPayload", 10) ? tag.m_128469_("DnaPayload").m_6426_() : new CompoundTag();
            dnaReady = tag.m_128471_("DnaReady");
            labNutrients = Math.max(0, tag.m_128451_("LabNutrients"));
            labPower = Math.max(0, tag.m_128451_("LabPower"));
            labStabilizers = Math.max(0, tag.m_128451_("LabStabilizers"));
            labPhenotypeNutrient = tag.m_128471_("LabPhenotypeNutrient");
            containmentDoorOpen = tag.m_128471_("ContainmentDoorOpen");
            // The position is restored only when the key exists; otherwise it becomes null,
            // meaning no transfer target.
            transferTargetPos = tag.m_128441_("TransferTarget") ? BlockPos.m_122022_(tag.m_128454_("TransferTarget")) : null;
            transferLength = Math.max(0, tag.m_128451_("TransferLength"));
            transferTicks = Math.max(0, tag.m_128451_("TransferTicks"));
        }

        /*
         * Registers the mod's machine blocks and two item entries, and defines one block entity that every
         * machine shares. A static tick method runs only on the server and picks a routine for each
         * machine from the block the entity sits in, so the same fields (variant id, progress counter,
         * stored UUIDs) mean different things on different machines. Getters for the client turn those
         * fields into render values such as clamped progress fractions and item stacks. The injector
         * counts to 2400 ticks and then ejects items, while the glass containment centre tracks a
         * contained mass by UUID and can grow a hybrid from two masses.
         */

        public CompoundTag m_5995_() {
            return this.m_187482_();
        }

        public ClientboundBlockEntityDataPacket getUpdatePacket() {
            return ClientboundBlockEntityDataPacket.m_195640_(this);
        }

        public boolean injectorLoaded() { return injectorLoaded; }
        /**
         * Fraction of the 2400-tick injection, smoothed between server ticks by partialTick; for
         * example, progress 1200 gives 0.5. The clamp keeps it at 1 while progress is held at
         * 2400.
         */
        public float injectorProgress(float partialTick) {
            if (variantId == null || variantId.isBlank() || !injectorLoaded) return 0f;
            return Mth.m_14036_((progress + partialTick) / 2400f, 0f, 1f);
        }

        public ItemStack injectorSourceRenderStack() {
            if (variantId == null || variantId.isBlank()) return ItemStack.f_41583_;
            return storedVial();
        }

        public ItemStack injectorTargetRenderStack() {
            return injectorLoaded ? new ItemStack(EMPTY_INJECTOR.get()) : ItemStack.f_41583_;
        }

        /**
         * A null tag and an empty tag both count as no payload.
         */
        public boolean hasDnaPayload() { return dnaPayload != null && !dnaPayload.m_128456_(); }

        public boolean dnaSequencerReady() { return hasDnaPayload() && dnaReady; }

        /**
         * Returns 0 without a payload and 1 once ready; otherwise it is progress over 300 ticks,
         * so progress 150 gives 0.5.
         */
        public float dnaSequencerProgress(float partialTick) {
            if (!hasDnaPayload()) return 0f;
            if (dnaReady) return 1f;
            return Mth.m_14036_((progress + partialTick) / 300.0F, 0f, 1f);
        }

        /**
         * Builds a fresh DNA stack carrying the payload tag, and a ready payload also gets a
         * Sequenced flag in the stack's tag.
         */
        public ItemStack dnaSequencerRenderStack() {
            if (!hasDnaPayload()) return ItemStack.f_41583_;
            ItemStack out = new ItemStack(VialItems.SYMBIOTE_DNA.get());
            out.m_41751_(dnaPayload.m_6426_());
            if (dnaReady) out.m_41784_().m_128379_("Sequenced", true);
            return out;
        }

        public float incubationRenderProgress(float partialTick) {
            if (!m_58900_().m_60713_(INCUBATION_TANK.get())) return 0f;
            if (variantId == null || variantId.isBlank()) return 0f;
            // During a transfer the tank renders as full.
            if (transferTicks > 0) return 1f;
            // Math.max keeps the divisor at least 1, so a zero or negative configured value cannot
            // divide by zero. With 6000 configured ticks, progress 3000 gives 0.5.
            return Mth.m_14036_((progress + partialTick) / Math.max(1f, ApexConfig.i("machines.incubationTicks")), 0f, 1f);
        }

        public boolean containmentDoorOpen() { return containmentDoorOpen; }
        public boolean incubationTransferActive() { return transferTicks > 0 && transferTargetPos != null; }
        @Nullable public BlockPos incubationTransferTarget() { return transferTargetPos; }
        /**
         * Scaled by 30, so transferTicks 15 gives 0.5. Returns 0 whenever the counter is not
         * positive.
         */
        public float incubationTransferProgress(float partialTick) {
            return transferTicks <= 0 ? 0f : Mth.m_14036_((transferTicks + partialTick) / 30f, 0f, 1f);
        }
        public int incubationTransferLength() { return transferLength; }

        /**
         * Returns at once on the client, so all machine state changes happen on the server. The
         * branch is chosen from the block state, and a state matching none of the six blocks does
         * nothing.
         */
        public static void tick(Level level, BlockPos pos, BlockState state, ExpansionBlockEntity be) {
            if (!(level instanceof ServerLevel server)) return;
            if (state.m_60713_(OBSERVATION_CHAMBER.get())) {
                be.tickObservation(server);
            } else if (state.m_60713_(VIAL_INJECTOR.get())) {
                be.tickInjector(server);
            } else if (state.m_60713_(INCUBATION_TANK.get())) {
                // A pending transfer takes priority and suspends normal incubation for that tick.
                if (be.transferTicks > 0) {
                    be.tickIncubationTransfer(server);
                } else {
                    be.tickIncubation(server);
                }
            } else if (state.m_60713_(DNA_SEQUENCER.get())) {
                be.tickDnaSequencer(server);
            } else if (state.m_60713_(CONTAINMENT_FIELD.get())) {
                be.tickContainment(server);
            } else if (state.m_60713_(GLASS_CONTAINMENT_CENTER.get())) {
                be.tickGlassContainment(server);
            }
        }

        /**
         * Does nothing until a variant is stored and an injector is loaded; after that, progress
         * advances once per server tick.
         */
        private void tickInjector(ServerLevel level) {
            if (variantId == null || variantId.isBlank() || !injectorLoaded) return;
            progress++;
            // Every 20 ticks this emits two particles near the source and one at a bridge point
            // whose x offset slides from 0.28 to 0.72 with progress. Halfway, 0.28 + 0.44 × 0.5 =
            // 0.50.
            if (progress % 20 == 0L) {
                level.m_8767_(colorParticle(variant().mobPhenotype(), 0.55F), m_58899_().m_123341_() + 0.32D, m_58899_().m_123342_() + 0.82D, m_58899_().m_123343_() + 0.5D, 2, 0.02D, 0.05D, 0.08D, 0.0D);
                double bridge = 0.28D + (0.44D * injectorProgress(0.0F));
                level.m_8767_(colorParticle(variant().mobPhenotype(), 0.42F), m_58899_().m_123341_() + bridge, m_58899_().m_123342_() + 0.84D, m_58899_().m_123343_() + 0.5D, 1, 0.01D, 0.02D, 0.02D, 0.0D);
            }
            // Sound plays every 40 ticks with its pitch randomised between 0.55 and 0.70.
            if (progress % 40 == 0L) {
                level.m_5594_(null, m_58899_(), SoundEvents.f_12393_, SoundSource.BLOCKS, 0.35F, 0.55F + level.m_213780_().m_188501_() * 0.15F);
            }
            // Completion starts once 2400 ticks are reached.
            if (progress < 2400L) return;

            ItemStack injector = storedInjector();
            // With no injector stack, progress is pinned at 2400, so this check repeats every tick
            // and nothing is cleared.
            if (injector.m_41619_()) {
                progress = 2400L;
                sync();
                return;
            }

            // Eject the injector first; if it cannot be spawned, hold at full progress and retry next tick.
            ItemStack emptyVial = new ItemStack(reinforced ? REINFORCED_EMPTY_VIAL.get() : VialItems.EMPTY_VIAL.get());
            if (!spitItem(level, injector, 0.14D)) {
                progress = 2400L;
                sync();
                return;
            }
            // The empty vial gets a smaller upward push than the injector.
            spitItem(level, emptyVial, 0.08D);
            level.m_5594_(null, m_58899_(), SoundEvents.f_11798_, SoundSource.BLOCKS, 0.8F, 1.1F);
            // Stored state is cleared only after the injector has spawned, so a failed spawn keeps
            // both inputs.
            clearStored();
        }

        /**
         * Spawns the stack just above the block's top centre with a random horizontal velocity in
         * [-0.04, 0.04) on x and z and the given upward speed. Returns whether the level accepted
         * the entity.
         */
        private boolean spitItem(ServerLevel level, ItemStack stack, double yBoost) {
            ItemEntity entity = new ItemEntity(level, m_58899_().m_123341_() + 0.5D, m_58899_().m_123342_() + 1.02D, m_58899_().m_123343_() + 0.5D, stack);
            entity.m_20334_((level.m_213780_().m_188500_() - 0.5D) * 0.08D, yBoost, (level.m_213780_().m_188500_() - 0.5D) * 0.08D);
            return level.m_7967_(entity);
        }

        /**
         * Any recorded second mass is released first. Its containment origin is cleared, it is
         * moved beside the chamber at x+2.5, z+1.5, and all hybrid fields are reset and synced.
         */
        private void tickGlassContainment(ServerLevel level) {
            if (hybridSecondMassUuid != null) {
                Entity oldSecond = level.m_8791_(hybridSecondMassUuid);
                if (oldSecond instanceof SymbioteMassEntity secondMass) {
                    secondMass.setGlassContainmentOrigin(null);
                    secondMass.m_7678_(m_58899_().m_123341_() + 2.5D, m_58899_().m_123342_() + 0.1D, m_58899_().m_123343_() + 1.5D, 0.0F, 0.0F);
                }
                hybridSecondMassUuid = null;
                hybridSecondVariantId = "";
                hybridGrowthProgress = 0L;
                hybridStability = 0;
                hybridStabilizers = 0;
                hybridNutrients = 0;
                hybridSeed = 0L;
                sync();
            }
            // Nothing is tracked without a recorded mass UUID.
            if (containedMassUuid == null) return;
            Entity entity = level.m_8791_(containedMassUuid);
            // A live mass is bound to this block's position again on every tick.
            if (entity instanceof SymbioteMassEntity mass && mass.m_6084_()) {
                mass.setGlassContainmentOrigin(m_58899_());
                mass.m_21530_();
                if (hybridSecondMassUuid != null) {
                    Entity second = level.m_8791_(hybridSecondMassUuid);
                    if (second instanceof SymbioteMassEntity secondMass && secondMass.m_6084_()) {
                        secondMass.setGlassContainmentOrigin(m_58899_());
                        secondMass.m_21530_();
                        if (level.m_46467_() % 38L == 0L) {
                            for (int i = 0; i < 2; i++) {
                                TendrilFxEntity lower = TendrilFxEntity.spawnArm(level, mass, secondMass.m_20182_().m_82520_(i == 0 ? -0.14D : 0.14D, 0.16D, 0.0D), 48, mass.getVariant().parentStrain(), 0, 10, 0.78F);
                                lower.setVisualVariantOrdinal(mass.getVariant().ordinal());
                                lower.setArc(0.23F, i == 0 ? 0.0F : (float) Math.PI);
                                TendrilFxEntity upper = TendrilFxEntity.spawnArm(level, secondMass, mass.m_20182_().m_82520_(i == 0 ? -0.14D : 0.14D, 0.20D, 0.0D), 48, secondMass.getVariant().parentStrain(), 0, 10, 0.78F);
                                upper.setVisualVariantOrdinal(secondMass.getVariant().ordinal());
                                upper.setArc(0.23F, i == 0 ? (float) Math.PI : 0.0F);
                            }
                        }
                        tickHybridGrowth(level, mass, secondMass);
                    }
                }
                return;
            }
            // When the recorded mass is missing or dead, a scan every 20 game ticks searches the
            // 2×3×2 chamber, grown by 0.15, for a live mass whose origin equals this position and
            // adopts the first one found. If none is found, the old UUID is kept.
            if (level.m_46467_() % 20L != 0L) return;
            AABB chamber = new AABB(
                m_58899_().m_123341_(),
                m_58899_().m_123342_(),
                m_58899_().m_123343_(),
                m_58899_().m_123341_() + 2.0D,
                m_58899_().m_123342_() + 3.0D,
                m_58899_().m_123343_() + 2.0D);
            List<SymbioteMassEntity> found = level.m_6443_(
                SymbioteMassEntity.class,
                chamber.m_82400_(0.15D),
                m -> m.m_6084_() && m_58899_().equals(m.getGlassContainmentOrigin()));
            if (!found.isEmpty()) {
                containedMassUuid = found.get(0).m_20148_();
                sync();
            }
        }

        /**
         * Scores a pairing. A null parent scores 50, any HYBRID or VOIDBORN parent 0, the same
         * phenotype 84 and either ANOMALIES 44; specific phenotype pairs then get fixed values,
         * and any other pair gets 64.
         */
        private static int hybridCompatibility(SymbioteVariant a, SymbioteVariant b) {
            if (a == null || b == null) return 50;
            if (a == SymbioteVariant.HYBRID || b == SymbioteVariant.HYBRID || a == SymbioteVariant.VOIDBORN || b == SymbioteVariant.VOIDBORN) return 0;
            SymbioteVariant.MobPhenotype pa = a.mobPhenotype();
            SymbioteVariant.MobPhenotype pb = b.mobPhenotype();
            if (pa == pb) return 84;
            if (pa == SymbioteVariant.MobPhenotype.ANOMALIES || pb == SymbioteVariant.MobPhenotype.ANOMALIES) return 44;
            // EnumSet makes the pair checks independent of order, so GUARDIAN with PREDATOR scores
            // 82 whichever parent is a.
            Set<SymbioteVariant.MobPhenotype> set = EnumSet.of(pa, pb);
            if (set.contains(SymbioteVariant.MobPhenotype.GUARDIAN) && set.contains(SymbioteVariant.MobPhenotype.PREDATOR)) return 82;
            if (set.contains(SymbioteVariant.MobPhenotype.GUARDIAN) && set.contains(SymbioteVariant.MobPhenotype.NEGATIVE)) return 80;
            if (set.contains(SymbioteVariant.MobPhenotype.GUARDIAN) && set.contains(SymbioteVariant.MobPhenotype.ROYAL)) return 68;
            if (set.contains(SymbioteVariant.MobPhenotype.PREDATOR) && set.contains(SymbioteVariant.MobPhenotype.ROYAL)) return 72;
            if (set.contains(SymbioteVariant.MobPhenotype.PREDATOR) && set.contains(SymbioteVariant.MobPhenotype.NEGATIVE)) return 58;
            if (set.contains(SymbioteVariant.MobPhenotype.ROYAL) && set.contains(SymbioteVariant.MobPhenotype.NEGATIVE)) return 60;
            return 64;
        }

        /**
         * Returns -1 unless a second parent is recorded. In that case it returns 0 for the
         * contained mass, 1 for the second and -1 for any other mass.
         */
        public int hybridParentSlot(UUID massId) {
            if (massId == null || hybridSecondMassUuid == null) return -1;
            if (massId.equals(containedMassUuid)) return 0;
            if (massId.equals(hybridSecondMassUuid)) return 1;
            return -1;
        }

        /**
         * Stability below 60 needs two stabilizers, and 60 or more needs one.
         */
        private int requiredHybridStabilizers() {
            return hybridStability < 60 ? 2 : 1;
        }

        /**
         * Growth needs positive stability, at least 3 nutrients and enough stabilizers, and these
         * counts are only read here. Each qualifying call adds one growth tick, and 12000 ticks
         * finish the hybrid.
         */
        private void tickHybridGrowth(ServerLevel level, SymbioteMassEntity parentA, SymbioteMassEntity parentB) {
            if (hybridStability <= 0) return;
            if (hybridNutrients < 3 || hybridStabilizers < requiredHybridStabilizers()) {
                // Starved growth makes no progress and only shows particles every 80 game ticks.
                if (level.m_46467_() % 80L == 0L) level.m_8767_(ParticleTypes.f_175833_, m_58899_().m_123341_() + 1.0D, m_58899_().m_123342_() + 1.5D, m_58899_().m_123343_() + 1.0D, 3, 0.35D, 0.55D, 0.35D, 0.005D);
                return;
            }
            hybridGrowthProgress++;
            // Every 10 growth ticks, t = progress/12000 drives both the particle count and the
            // dust colour. The count is 2 + (int)(t×4): 2 at the start, 4 at t = 0.5 and 6 at the
            // end.
            if (hybridGrowthProgress % 10L == 0L) {
                double t = Mth.m_14008_(hybridGrowthProgress / 12000.0D, 0.0D, 1.0D);
                Vec3 mid = new Vec3(m_58899_().m_123341_() + 1.0D, m_58899_().m_123342_() + 1.45D, m_58899_().m_123343_() + 1.0D);
                level.m_8767_(ParticleTypes.f_123789_, mid.f_82479_, mid.f_82480_, mid.f_82481_, 2 + (int) (t * 4), 0.30D, 0.42D, 0.30D, 0.01D);
                int ca = parentA.getVariant().primaryColor();
                int cb = parentB.getVariant().primaryColor();
                // Each channel blends linearly from parent A's primary colour to parent B's. For
                // example, red values 255 and 0 at t = 0.5 give 127.5/255 = 0.5.
                float rr = (((ca >> 16) & 0xff) * (float) (1.0D - t) + ((cb >> 16) & 0xff) * (float) t) / 255.0F;
                float gg = (((ca >> 8) & 0xff) * (float) (1.0D - t) + ((cb >> 8) & 0xff) * (float) t) / 255.0F;
                float bb = ((ca & 0xff) * (float) (1.0D - t) + (cb & 0xff) * (float) t) / 255.0F;
                level.m_8767_(new DustParticleOptions(new Vector3f(rr, gg, bb), 0.9F), mid.f_82479_, mid.f_82480_, mid.f_82481_, 2, 0.18D, 0.24D, 0.18D, 0.0D);
            }
            // The >= check hands off to finishHybridGrowth on every call from 12000 onward.
            if (hybridGrowthProgress >= 12000L) {
                finishHybridGrowth(level, parentA, parentB);
            }
        }

        /*
         * Manages a glass containment chamber that holds one symbiote mass, tracked by its entity UUID.
         * Alongside the UUID it keeps a mirror of the vial that filled it (variant, growth, tier, refused
         * host, identity, bond history, weakness ticks, visual scale), so the contents can be turned back
         * into a vial or dropped as one. A second mass UUID marks a sealed hybrid-growth phase: nutrient
         * packs and genetic stabilizers feed counters that finishHybridGrowth turns into a hybrid or
         * anomaly child, which then becomes the contained mass. Separate tick routines advance an
         * observation sample and a DNA sequencing run, and both count on the same progress field. Every
         * change that alters stored state ends with sync().
         */
        /**
         * Holds the expansion's registrations and the chamber block entity that uses its consumable items.
         */

        /**
         * Ends hybrid growth: rolls stability, builds the child, lets both parents go and makes
         * the child the chamber's contained mass while clearing every hybrid counter.
         */
        private void finishHybridGrowth(ServerLevel level, SymbioteMassEntity parentA, SymbioteMassEntity parentB) {
            SymbioteVariant va = parentA.getVariant();
            SymbioteVariant vb = parentB.getVariant();
            // Each stabilizer adds 8 points of stability; a roll at or above it yields an anomaly.
            int effective = Mth.m_14045_(hybridStability + hybridStabilizers * 8, 0, 100);
            // Example: stability 50 with 3 stabilizers gives 74, so rolls 74 to 99 give an
            // anomaly, a 26% chance; a clamped 100 never fails and 0 always does.
            boolean unstable = level.m_213780_().m_188503_(100) >= effective;
            SymbioteVariant childVariant = unstable ? SymbioteVariant.ANOMALY : SymbioteVariant.HYBRID;
            SymbioteMassEntity child = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
            // Returning here leaves both parents and all hybrid counters untouched.
            if (child == null) return;
            child.setVariant(childVariant);
            // The genome is built even for an anomaly, since its effective stability feeds the
            // data, but only a stable child receives it.
            net.minecraft.nbt.CompoundTag genome = HybridGenome.create(va, vb, hybridSeed == 0L ? level.m_213780_().m_188505_() : hybridSeed, effective);
            if (!unstable) child.setHybridGenome(genome);
            child.setSymbioteIdentity(UUID.randomUUID());

            // Both parents lose their containment origin, drop to 60% of their m_21233_ value
            // (never below 1) and get a 600-tick host decision cooldown.
            parentA.setGlassContainmentOrigin(null);
            parentB.setGlassContainmentOrigin(null);
            parentA.m_7678_(f_58858_.m_123341_() - 0.65D, f_58858_.m_123342_() + 0.10D, f_58858_.m_123343_() + 0.5D, 90.0F, 0.0F);
            parentB.m_7678_(f_58858_.m_123341_() + 2.65D, f_58858_.m_123342_() + 0.10D, f_58858_.m_123343_() + 1.5D, -90.0F, 0.0F);
            parentA.m_21153_(Math.max(1.0F, parentA.m_21233_() * 0.60F));
            parentB.m_21153_(Math.max(1.0F, parentB.m_21233_() * 0.60F));
            parentA.setHostDecisionCooldownTicks(600);
            parentB.setHostDecisionCooldownTicks(600);

            // The child takes the chamber position as its own containment origin, so it stays held
            // where the parents were.
            child.setGlassContainmentOrigin(f_58858_);
            child.m_7678_(f_58858_.m_123341_() + 1.0D, f_58858_.m_123342_() + 1.55D, f_58858_.m_123343_() + 1.0D, 0F, 0F);
            // If the child is not added, the block fields below keep the old hybrid state.
            if (!level.m_7967_(child)) return;

            // From here the child is treated like a mass loaded from a vial: fresh growth,
            // standard tier, door sealed.
            containedMassUuid = child.m_20148_();
            variantId = childVariant.id();
            symbioteIdentity = child.getSymbioteIdentity();
            growth = 0;
            reinforced = false;
            containmentDoorOpen = false;
            vialBondHistory = new CompoundTag();
            // Storing the genome in the bond history lets it travel into a vial on extraction;
            // glassContainmentUse reads it back for HYBRID vials.
            if (!unstable) vialBondHistory.m_128365_("HybridGenome", genome.m_6426_());
            // Clearing the second mass UUID ends the sealed phase and unlocks the door.
            hybridSecondMassUuid = null;
            hybridSecondVariantId = "";
            hybridGrowthProgress = 0;
            hybridNutrients = 0;
            hybridStabilizers = 0;
            hybridStability = 0;
            hybridSeed = 0;
            // An anomaly plays its sound at a lower pitch, 0.65 against 1.15.
            level.m_5594_(null, f_58858_, unstable ? SoundEvents.f_215769_ : SoundEvents.f_144050_, SoundSource.BLOCKS, 1F, unstable ? 0.65F : 1.15F);
            sync();
        }

        /**
         * Maps progress on a 12000-tick scale to a label; for example, 6000 ticks gives 0.5, which
         * is "Embryo".
         */
        private String hybridStageName() {
            double stage = Mth.m_14008_(hybridGrowthProgress / 12000.0D, 0D, 1D);
            if (stage < 0.20D) return "Tendril Connection";
            if (stage < 0.45D) return "Biomass Exchange";
            if (stage < 0.75D) return "Embryo";
            if (stage < 1.0D) return "Cocoon";
            return "Mature";
        }

        public InteractionResult toggleGlassContainmentDoor(ServerPlayer player) {
            // The door cannot move while two masses share the chamber.
            if (hybridSecondMassUuid != null) {
                player.m_5661_(Component.m_237113_("The Shared Growth Chamber is sealed during hybrid growth."), true);
                return InteractionResult.CONSUME;
            }
            containmentDoorOpen = !containmentDoorOpen;
            // Opening frees the mass and wipes the stored vial data, so the chamber counts as
            // empty; sealing only flips the flag.
            if (containmentDoorOpen && containedMassUuid != null && f_58857_ instanceof ServerLevel server) {
                Entity entity = server.m_8791_(containedMassUuid);
                if (entity instanceof SymbioteMassEntity mass) {
                    mass.setGlassContainmentOrigin(null);
                    mass.m_7678_(f_58858_.m_123341_() + 1.0D, f_58858_.m_123342_() + 0.10D, f_58858_.m_123343_() - 0.25D, 180F, 0F);
                    mass.m_20334_(0D, 0.02D, -0.12D);
                }
                // Cleared even when the entity is not found by UUID, so an unloaded mass no longer
                // ties up the chamber.
                containedMassUuid = null;
                variantId = "";
                growth = 0;
                reinforced = false;
                refusedHostPlayerUuid = null;
                symbioteIdentity = null;
                vialBondHistory = new CompoundTag();
                vialRemovalWeakTicks = 0L;
                vialGeneticVisualScale = 1F;
                progress = 0;
            }
            sync();
            player.m_5661_(Component.m_237113_(containmentDoorOpen ? "Containment center opened." : "Containment center sealed."), true);
            return InteractionResult.CONSUME;
        }

        /**
         * Checks cases in a fixed order: placeholder vials, loading an empty chamber, hybrid
         * feeding, a second filled vial, extraction with an empty vial, a status line, and
         * otherwise PASS so other handlers can act.
         */
        public InteractionResult glassContainmentUse(ServerPlayer player, ItemStack held, InteractionHand hand) {
            VialData vial = readVial(held);
            if (vial != null && vial.variant().isRemovedPlaceholder()) {
                player.m_5661_(Component.m_237113_("Legacy Hybrid and Voidborn vials are awaiting the Hybrids addon."), true);
                return InteractionResult.CONSUME;
            }
            // Both the UUID and the variant must be empty; a stored variant with no live mass
            // still counts as occupied.
            if (containedMassUuid == null && variantId.isBlank()) {
                if (vial == null || !vial.available()) {
                    player.m_5661_(Component.m_237113_("The Glass Containment Center is empty. Use a filled symbiote vial on it."), true);
                    return InteractionResult.CONSUME;
                }
                SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(player.m_284548_());
                if (mass == null) return InteractionResult.FAIL;
                if (!applySpecies(mass, vial)) return InteractionResult.FAIL;
                // Tag type 10 is a compound tag, so only a genome stored as a compound is applied.
                if (vial.variant() == SymbioteVariant.HYBRID && vial.bondHistory() != null && vial.bondHistory().m_128425_("HybridGenome", 10)) {
                    mass.setHybridGenome(vial.bondHistory().m_128469_("HybridGenome"));
                }
                if (vial.bondHistory() != null && !vial.bondHistory().m_128456_()) {
                    // The mass reads bond history from an item stack, so a temporary vial carries it over.
                    ItemStack historyCarrier = new ItemStack(vial.reinforced() ? reinforcedVial(vial.variant()) : VialItems.symbioteVialItem(vial.variant()));
                    historyCarrier.m_41784_().m_128365_("BondHistory", vial.bondHistory().m_6426_());
                    mass.readBondHistory(historyCarrier);
                }
                // Growth from the vial is passed on as the mass's consumed-symbiote count, so the
                // level survives the round trip.
                mass.setSymbioteIdentity(vial.symbioteIdentity());
                mass.setConsumedSymbiotesForContainment(vial.growth());
                mass.setRefusedHostPlayerUuid(vial.refusedHost());
                mass.setGeneticVisualScale(vial.geneticVisualScale());
                // Clamps the long tick count into int range before handing it to the mass.
                if (vial.removalWeakTicks() > 0L) mass.setRemovalWeaknessTicks((int) Math.min(Integer.MAX_VALUE, vial.removalWeakTicks()));
                mass.setGlassContainmentOrigin(f_58858_);
                mass.m_21530_();
                mass.m_7678_(f_58858_.m_123341_() + 1.0D, f_58858_.m_123342_() + 1.92D, f_58858_.m_123343_() + 1.0D, player.m_146908_(), 0F);
                // A weakened mass starts at 20% of its m_21233_ value, floored at 1; for example,
                // 20 gives 4.
                mass.m_21153_(vial.removalWeakTicks() > 0L ? Math.max(1F, mass.m_21233_() * 0.2F) : mass.m_21233_());
                // A failure here returns before any field is set or the vial is swapped, so the
                // player keeps the filled vial.
                if (!player.m_284548_().m_45786_(mass) || !player.m_284548_().m_7967_(mass)) return InteractionResult.FAIL;
                variantId = vial.speciesId();
                growth = vial.growth();
                reinforced = vial.reinforced();
                refusedHostPlayerUuid = vial.refusedHost();
                symbioteIdentity = mass.getSymbioteIdentity();
                vialBondHistory = vial.bondHistory() == null ? new CompoundTag() : vial.bondHistory().m_6426_();
                vialRemovalWeakTicks = vial.removalWeakTicks();
                vialGeneticVisualScale = vial.geneticVisualScale();
                containedMassUuid = mass.m_20148_();
                progress = 0;
                containmentDoorOpen = false;
                // The empty vial handed back matches the tier of the vial that was used.
                ItemStack empty = new ItemStack(vial.reinforced() ? REINFORCED_EMPTY_VIAL.get() : VialItems.EMPTY_VIAL.get());
                VialStackExchange.replaceOne(player, hand, held, empty);
                player.m_284548_().m_5594_(null, f_58858_, SoundEvents.f_11769_, SoundSource.BLOCKS, 0.8F, 0.78F);
                sync();
                player.m_5661_(Component.m_237113_(vial.speciesName() + " is now contained."), true);
                return InteractionResult.CONSUME;
            }
            if (hybridSecondMassUuid != null) {
                // At 3 nutrients, or once the stabilizer cap is met, the item falls through to the
                // status message and is not consumed.
                if (held.m_41720_() == NUTRIENT_PACK.get() && hybridNutrients < 3) {
                    hybridNutrients++;
                    consumeOne(player, held);
                    sync();
                    player.m_5661_(Component.m_237113_("Hybrid nutrients: " + hybridNutrients + "/3"), true);
                    return InteractionResult.CONSUME;
                }
                if (held.m_41720_() == GENETIC_STABILIZER.get() && hybridStabilizers < requiredHybridStabilizers()) {
                    hybridStabilizers++;
                    consumeOne(player, held);
                    sync();
                    player.m_5661_(Component.m_237113_("Hybrid stabilizers: " + hybridStabilizers + "/" + requiredHybridStabilizers()), true);
                    return InteractionResult.CONSUME;
                }
                // Example: 3000 ticks gives 3000 * 100 / 12000 = 25%; the result is capped at 100.
                int pct = (int) Math.min(100L, hybridGrowthProgress * 100L / 12000L);
                player.m_5661_(Component.m_237113_("Hybrid growth: " + pct + "% \u2014 " + hybridStageName() + " | Stability " + hybridStability + "% | Nutrients " + hybridNutrients + "/3 | Stabilizers " + hybridStabilizers + "/" + requiredHybridStabilizers()), true);
                return InteractionResult.CONSUME;
            }
            // An occupied chamber refuses a second filled vial instead of starting shared growth.
            if (vial != null && containedMassUuid != null && !variantId.isBlank()) {
                player.m_5661_(Component.m_237113_("Shared Growth is now part of the separate Hybrids addon."), true);
                return InteractionResult.CONSUME;
            }
            boolean emptyStandard = held.m_41720_() == VialItems.EMPTY_VIAL.get();
            boolean emptyReinforced = held.m_41720_() == REINFORCED_EMPTY_VIAL.get();
            // The new vial's tier follows the empty vial used, not the stored reinforced flag.
            if ((emptyStandard || emptyReinforced) && !variantId.isBlank()) {
                // A null addon id means a base strain, which needs its variant to allow a
                // containment vial.
                if (storedAddonId() == null && !variant().hasContainmentVial()) {
                    player.m_5661_(Component.m_237113_("This symbiote strain cannot be stored in a vial."), true);
                    return InteractionResult.CONSUME;
                }
                // A trial build; an empty result means no vial item exists, and returning before
                // the mass is removed keeps everything in place.
                if (filledVial(new VialData(variant(), growth, emptyReinforced, refusedHostPlayerUuid, symbioteIdentity, vialBondHistory, vialRemovalWeakTicks, vialGeneticVisualScale, storedAddonId())).m_41619_()) {
                    player.m_5661_(Component.m_237113_("Addon vial is missing; contents preserved."), true);
                    return InteractionResult.CONSUME;
                }
                // The live mass is removed only after a vial is known to be buildable.
                if (containedMassUuid != null) {
                    Entity entity = player.m_284548_().m_8791_(containedMassUuid);
                    if (entity instanceof SymbioteMassEntity mass) mass.m_146870_();
                }
                ItemStack out = filledVial(new VialData(variant(), growth, emptyReinforced, refusedHostPlayerUuid, symbioteIdentity, vialBondHistory, vialRemovalWeakTicks, vialGeneticVisualScale, storedAddonId()));
                VialStackExchange.replaceOne(player, hand, held, out);
                player.m_284548_().m_5594_(null, f_58858_, SoundEvents.f_11770_, SoundSource.BLOCKS, 0.8F, 0.86F);
                containedMassUuid = null;
                // Stored vial data is cleared only after the filled vial has replaced the held
                // empty one.
                clearStored();
                player.m_5661_(Component.m_237113_("The contained symbiote was returned to the vial."), true);
                return InteractionResult.CONSUME;
            }
            // Any other item just reports the occupant and consumes the interaction.
            if (!variantId.isBlank()) {
                player.m_5661_(Component.m_237113_("Contained: " + storedSpeciesName() + ". Its tendrils cannot extend beyond the glass."), true);
                return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }

        /**
         * Drops the contents as a vial, then removes the contained mass, frees any second hybrid
         * mass and resets all state.
         */
        public void ejectGlassContainment(ServerLevel level) {
            if (!variantId.isBlank()) {
                ItemStack out = storedVial();
                // If no vial can be built or dropped, returning early keeps the mass and its data,
                // so nothing is lost.
                if (out.m_41619_()) return;
                ItemEntity item = new ItemEntity(level, f_58858_.m_123341_() + 1.0D, f_58858_.m_123342_() + 0.6D, f_58858_.m_123343_() + 1.0D, out);
                if (!level.m_7967_(item)) return;
            }
            if (containedMassUuid != null) {
                Entity entity = level.m_8791_(containedMassUuid);
                if (entity instanceof SymbioteMassEntity mass) mass.m_146870_();
            }
            if (hybridSecondMassUuid != null) {
                Entity second = level.m_8791_(hybridSecondMassUuid);
                // The second parent is freed and stays in the world; only the contained mass is
                // removed.
                if (second instanceof SymbioteMassEntity sm) sm.setGlassContainmentOrigin(null);
            }
            hybridSecondMassUuid = null;
            hybridSecondVariantId = "";
            hybridGrowthProgress = 0;
            hybridStability = 0;
            hybridStabilizers = 0;
            hybridNutrients = 0;
            hybridSeed = 0;
            containedMassUuid = null;
            variantId = "";
            growth = 0;
            reinforced = false;
            refusedHostPlayerUuid = null;
            symbioteIdentity = null;
            vialBondHistory = new CompoundTag();
            vialRemovalWeakTicks = 0L;
            vialGeneticVisualScale = 1F;
            progress = 0;
            sync();
        }

        /**
         * Counts ticks while a variant is stored and marks a sample ready once the configured tick
         * count (at least 1) is reached.
         */
        private void tickObservation(ServerLevel level) {
            if (variantId.isBlank()) return;
            progress++;
            if (progress >= Math.max(1, ApexConfig.i("machines.observationSampleTicks")) && !sampleReady) {
                sampleReady = true;
                sync();
            }
            // Particles are emitted every 10 ticks, tinted by the stored variant's mob phenotype.
            if (progress % 10 == 0) level.m_8767_(colorParticle(variant().mobPhenotype(), 0.70F), f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.7D, f_58858_.m_123343_() + 0.5D, 2, 0.18D, 0.20D, 0.18D, 0.005D);
        }

        /**
         * Runs only while a non-empty DNA payload is waiting and not yet done; sequencing takes
         * 300 ticks.
         */
        private void tickDnaSequencer(ServerLevel level) {
            if (dnaPayload == null || dnaPayload.m_128456_() || dnaReady) return;
            progress++;
            if (progress % 10 == 0) {
                level.m_8767_(ParticleTypes.f_175830_, f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.85D, f_58858_.m_123343_() + 0.5D, 2, 0.18D, 0.12D, 0.18D, 0.01D);
                level.m_8767_(new DustParticleOptions(new Vector3f(0.90F, 0.05F, 0.08F), 1.0F), f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.72D, f_58858_.m_123343_() + 0.5D, 2, 0.16D, 0.10D, 0.16D, 0.0D);
            }
            if (progress >= 300) {
                dnaReady = true;
                // Pinning progress at 300 holds the finished count steady, since later ticks
                // return early once dnaReady is set.
                progress = 300;
                // Lower payload integrity raises the chance of a random size mutation.
                int integrity = Math.max(1, Math.min(100, dnaPayload.m_128451_("Integrity")));
                // The chance is (100 - integrity) / 180: integrity 10 gives 0.5, integrity 1 gives
                // 0.55, and 100 never mutates. A payload that already has a scale keeps it.
                if (!dnaPayload.m_128441_("GeneticVisualScale") && integrity < 100 && level.m_213780_().m_188500_() < (100 - integrity) / 180.0D) {
                    // The drift falls in the range 0.95 up to (but not including) 1.05; values
                    // below 1 are labelled compact and the rest expanded.
                    float drift = 0.95F + level.m_213780_().m_188501_() * 0.10F;
                    dnaPayload.m_128350_("GeneticVisualScale", drift);
                    dnaPayload.m_128359_("GeneticDrift", drift < 1.0F ? "Compact biomass mutation" : "Expanded biomass mutation");
                }
                level.m_5594_(null, f_58858_, SoundEvents.f_11871_, SoundSource.BLOCKS, 0.8F, 1.25F);
                sync();
            }
        }

        /*
         * Registers the expansion's glass containment, transfer tunnel and DNA sequencer blocks and an
         * injector item, and implements one block entity shared by every machine kind. On incubation
         * ticks, progress climbs until the cycle completes. The finished mass then either travels through
         * a straight tunnel run to an empty containment controller or spawns above the incubator. A
         * transfer plays 30 ticks of particles and sound before the target accepts the mass; any failure
         * clears only the transfer fields, so the finished incubator tries again. Player use is routed by
         * machine kind to handlers that load, inspect or empty the stored contents, each calling sync
         * after changing state.
         */

        private record TunnelTransferPlan(BlockPos target, int length) {
        }

        /**
         * Does nothing while empty. A non-empty dnaPayload marks a revival, which has supply
         * requirements; plain incubation needs none.
         */
        private void tickIncubation(ServerLevel level) {
            if (variantId.isBlank()) return;
            boolean revival = dnaPayload != null && !dnaPayload.m_128456_();
            if (revival) {
                // Clamped to 1..100, so an absent Integrity (read as 0) becomes 1. For example,
                // integrity 79 needs 2 stabilizers and 80 needs 1.
                int integrity = Math.max(1, Math.min(100, dnaPayload.m_128451_("Integrity")));

                int neededStabilizers = integrity < 80 ? 2 : 1;

                // Returning here pauses the revival: progress does not advance and no supplies are
                // consumed until all four requirements are met.
                if (labNutrients < 3 || labPower < 2 || labStabilizers < neededStabilizers || !labPhenotypeNutrient) {
                    return;

                }
            }

            progress++;
            if (progress % 10 == 0) {
                // Stage is progress as quarters of incubationTicks, capped at 4. For example, with
                // 1200 ticks and progress 600, stage = 600*4/1200 = 2. Every 10 ticks it emits 2 +
                // stage particles, switching particle type from stage 2 on.
                int stage = Math.min(4, (int) (progress * 4 / Math.max(1L, ApexConfig.i("machines.incubationTicks"))));
                level.m_8767_(stage < 2 ? ParticleTypes.f_175833_ : ParticleTypes.f_123789_, f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.8D, f_58858_.m_123343_() + 0.5D, 2 + stage, 0.25D, 0.25D, 0.25D, 0.01D);

                // From stage 3 onward, red dust is added as well.
                if (stage >= 3) {
                    level.m_8767_(new DustParticleOptions(new Vector3f(0.82F, 0.02F, 0.04F), 1.0F), f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.72D, f_58858_.m_123343_() + 0.5D, 2, 0.15D, 0.18D, 0.15D, 0.0D);

                }

            }
            // The max(1) guards against a zero or negative config value. Past the threshold,
            // progress is never reset here, so every later tick retries the hand-off until one
            // succeeds.
            if (progress < Math.max(1, ApexConfig.i("machines.incubationTicks"))) return;
            SymbioteVariant chosen = variant();
            // A connected empty containment takes precedence over spawning the mass in place.
            TunnelTransferPlan plan = findTunnelTransfer(level);

            if (plan != null) {
                transferTargetPos = plan.target();
                transferLength = plan.length();
                // Starts the transfer animation. Progress and contents are kept until the target
                // accepts the mass.
                transferTicks = 1;
                sync();
                return;
            }

            SymbioteMassEntity mass = createIncubatedMass(level, chosen, revival);
            // A null mass (creation failed or the species was not applied) leaves everything as
            // is, so the attempt repeats next tick.
            if (mass == null) return;
            mass.m_7678_(f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 1.2D, f_58858_.m_123343_() + 0.5D, 0.0F, 0.0F);

            // The new mass always starts at full health.
            mass.m_21153_(mass.m_21233_());
            // The cycle is reset only when both level calls succeed; otherwise the contents stay
            // for another attempt.
            if (level.m_45786_(mass) && level.m_7967_(mass)) {
                finishIncubationCycle();

            }
        }

        /**
         * Runs only while a transfer is pending, counting transferTicks from 2 up to 30.
         */
        private void tickIncubationTransfer(ServerLevel level) {
            if (transferTicks <= 0 || transferTargetPos == null) return;
            transferTicks++;
            // Every 5 ticks, at least two particles are placed along the line from this block's
            // center to the target's. The offset transferTicks/30 makes them drift toward the
            // target. For example, with length 3 at tick 15, t = (i+0.5)/3, giving 0.17, 0.5 and
            // 0.83.
            if (transferTicks % 5 == 0) {
                double step = Math.max(1.0D, transferLength);
                for (int i = 0; i < Math.max(2, transferLength); i++) {
                    double t = (i + transferTicks / 30.0D) / step;
                    Vec3 p = Vec3.m_82512_(f_58858_).m_165921_(Vec3.m_82512_(transferTargetPos), Mth.m_14008_(t, 0.0D, 1.0D));

                    level.m_8767_(ExpansionContent.colorParticle(variant().mobPhenotype(), 0.45F), p.f_82479_, p.f_82480_ + 0.45D, p.f_82481_, 1, 0.02D, 0.02D, 0.02D, 0.0D);

                }
                level.m_5594_(null, f_58858_, net.minecraft.sounds.SoundEvents.f_12393_, net.minecraft.sounds.SoundSource.BLOCKS, 0.25F, 0.55F + level.m_213780_().m_188501_() * 0.15F);

            }
            // Delivery is attempted once transferTicks reaches 30.
            if (transferTicks < 30) return;
            // If the target no longer holds this block entity, only the transfer is cancelled.
            // Progress stays past the threshold, so the next incubation pass plans again.
            if (!(level.m_7702_(transferTargetPos) instanceof ExpansionBlockEntity target)) {
                transferTargetPos = null;
                transferLength = 0;
                transferTicks = 0;
                sync();
                return;

            }
            SymbioteVariant chosen = variant();
            // Revival is not stored anywhere, so it is recomputed from the payload, exactly as
            // tickIncubation does.
            boolean revival = dnaPayload != null && !dnaPayload.m_128456_();
            SymbioteMassEntity mass = createIncubatedMass(level, chosen, revival);
            // The target receives the growth, refused host, identity, bond history, weak ticks and
            // visual scale. This machine resets only after the target has spawned the mass.
            if (mass != null && target.acceptIncubatedMass(level, mass, chosen, growth, refusedHostPlayerUuid, symbioteIdentity, vialBondHistory, vialRemovalWeakTicks, vialGeneticVisualScale)) {
                finishIncubationCycle();
                return;

            }
            // On rejection or a failed creation, the same transfer-only reset as above applies.
            transferTicks = 0;
            transferTargetPos = null;
            transferLength = 0;
            sync();
        }

        /**
         * Builds and configures the entity but neither positions nor adds it; callers do both.
         * Returns null if the entity type yields nothing or applyStoredSpecies fails.
         */
        private @Nullable SymbioteMassEntity createIncubatedMass(ServerLevel level, SymbioteVariant chosen, boolean revival) {

            SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
            if (mass == null) return null;
            if (!applyStoredSpecies(mass)) return null;
            // The stored growth count becomes the mass's consumed-symbiote count.
            mass.setConsumedSymbiotesForContainment(growth);
            if (revival && dnaPayload.m_128441_("GeneticVisualScale")) {
                mass.setGeneticVisualScale(dnaPayload.m_128457_("GeneticVisualScale"));

            }

            if (revival) {
                if (dnaPayload.m_128403_("SymbioteIdentity")) {
                    mass.setSymbioteIdentity(dnaPayload.m_128342_("SymbioteIdentity"));

                }
                // The former-player drop is initialized only when the payload has both an
                // OriginalHost UUID and a non-empty BondProfile. The profile is copied so the
                // payload's tag is not shared.
                UUID owner = dnaPayload.m_128403_("OriginalHost") ? dnaPayload.m_128342_("OriginalHost") : null;
                CompoundTag profile = dnaPayload.m_128425_("BondProfile", 10) ? dnaPayload.m_128469_("BondProfile").m_6426_() : new CompoundTag();
                if (owner != null && !profile.m_128456_()) {
                    mass.initializeFormerPlayerDrop(owner, profile);
                }
                if (dnaPayload.m_128425_("MindMemory", 10)) {
                    mass.setRevivalMindSnapshot(dnaPayload.m_128469_("MindMemory"));
                }
            }
            return mass;
        }

        /**
         * Clears the incubation and transfer state. Identity, bond history, weak ticks, visual
         * scale, reinforcement and containedMassUuid are left untouched.
         */
        private void finishIncubationCycle() {
            variantId = "";
            growth = 0;
            refusedHostPlayerUuid = null;
            progress = 0L;
            dnaPayload = new net.minecraft.nbt.CompoundTag();
            dnaReady = false;
            labStabilizers = 0;
            labPower = 0;
            labNutrients = 0;
            labPhenotypeNutrient = false;
            transferTargetPos = null;
            transferLength = 0;
            transferTicks = 0;
            sync();

        }

        // Follows a straight run of transfer tunnel blocks (at most 32) to an empty glass containment controller.
        private @Nullable TunnelTransferPlan findTunnelTransfer(ServerLevel level) {

            // Directions are tried in enum order, and the first one that reaches an empty
            // controller wins.
            for (Direction dir : Direction.values()) {
                BlockPos cursor = f_58858_.m_121945_(dir);
                BlockState first = level.m_8055_(cursor);
                if (!first.m_60713_(GLASS_TRANSFER_TUNNEL.get())) continue;
                // Tunnels that have an axis property must run along the search direction; tunnels
                // without that property pass.
                if (first.m_61138_(RotatedPillarBlock.f_55923_) && first.m_61143_(RotatedPillarBlock.f_55923_) != dir.m_122434_()) continue;

                int length = 0;
                // Walks at most 32 aligned tunnels. For example, three tunnels followed by a
                // containment block give length 3, with cursor on the containment. A misaligned
                // tunnel stops the walk with cursor on that tunnel, so the terminal check below
                // fails.
                while (length < 32 && level.m_8055_(cursor).m_60713_(GLASS_TRANSFER_TUNNEL.get())) {
                    BlockState s = level.m_8055_(cursor);

                    if (s.m_61138_(RotatedPillarBlock.f_55923_) && s.m_61143_(RotatedPillarBlock.f_55923_) != dir.m_122434_()) break;

                    cursor = cursor.m_121945_(dir);
                    length++;
                }
                BlockState terminal = level.m_8055_(cursor);
                if (!terminal.m_60713_(GLASS_CONTAINMENT_CENTER.get())) continue;
                // DX, DY and DZ hold the block's offset from its controller; subtracting them
                // gives the controller position.
                BlockPos controller = cursor.m_7918_(-terminal.m_61143_(GlassContainmentCenterBlock.DX), -terminal.m_61143_(GlassContainmentCenterBlock.DY), -terminal.m_61143_(GlassContainmentCenterBlock.DZ));

                if (!(level.m_7702_(controller) instanceof ExpansionBlockEntity target)) continue;
                // Only a controller with no contained mass and no stored variant can receive.
                if (target.containedMassUuid != null || !target.variantId.isBlank()) continue;
                return new TunnelTransferPlan(controller, length);

            }
            return null;
        }

        /**
         * Re-checks emptiness on the receiving controller, because its state may have changed
         * during the 30-tick transfer.
         */
        private boolean acceptIncubatedMass(ServerLevel level, SymbioteMassEntity mass, SymbioteVariant incomingVariant, int incomingGrowth, @Nullable java.util.UUID incomingRefusedHost, @Nullable java.util.UUID incomingIdentity, @Nullable net.minecraft.nbt.CompoundTag incomingBondHistory, long incomingWeakTicks, float incomingVisualScale) {
            if (!m_58900_().m_60713_(GLASS_CONTAINMENT_CENTER.get()) || containedMassUuid != null || !variantId.isBlank()) {
                return false;
            }
            mass.setGlassContainmentOrigin(f_58858_);
            // Places the mass one block over on x and z and 1.92 up, at yaw 180, then heals it to
            // full.
            mass.m_7678_(f_58858_.m_123341_() + 1.0D, f_58858_.m_123342_() + 1.92D, f_58858_.m_123343_() + 1.0D, 180.0F, 0.0F);
            mass.m_21153_(mass.m_21233_());
            if (!level.m_45786_(mass) || !level.m_7967_(mass)) {
                return false;

            }
            // The species is taken from the spawned mass, not from incomingVariant.
            variantId = mass.getSpeciesId();
            growth = incomingGrowth;
            reinforced = false;
            refusedHostPlayerUuid = incomingRefusedHost;
            // The mass's own identity is preferred, falling back to the one passed in.
            symbioteIdentity = mass.getSymbioteIdentity() != null ? mass.getSymbioteIdentity() : incomingIdentity;
            vialBondHistory = incomingBondHistory == null ? new net.minecraft.nbt.CompoundTag() : incomingBondHistory.m_6426_();
            vialRemovalWeakTicks = incomingWeakTicks;
            vialGeneticVisualScale = incomingVisualScale;
            containedMassUuid = mass.m_20148_();
            progress = 0L;

            containmentDoorOpen = false;
            sync();
            return true;
        }

        /**
         * Runs once every containmentTickInterval game ticks; max(1) keeps the modulo from
         * dividing by zero.
         */
        private void tickContainment(ServerLevel level) {
            if (level.m_46467_() % Math.max(1, ApexConfig.i("machines.containmentTickInterval")) != 0L) return;
            Vec3 center = Vec3.m_82512_(f_58858_);

            // Finds live masses in this block's box, expanded by the search radius (at least 1).
            for (SymbioteMassEntity mass : level.m_6443_(SymbioteMassEntity.class, blockBox(f_58858_).m_82400_(Math.max(1.0D, ApexConfig.d("machines.containmentSearchRadius"))), LivingEntity::m_6084_)) {

                Vec3 delta = mass.m_20182_().m_82546_(center);
                double horizontal = Math.sqrt(delta.f_82479_ * delta.f_82479_ + delta.f_82481_ * delta.f_82481_);
                double fieldRadius = Math.max(1.0D, ApexConfig.d("machines.containmentRadius"));

                // Only horizontal distance counts; height is ignored. An escaped mass is pathed at
                // speed 1.35 to a point one block inside the field on the same bearing (at least
                // 0.5 from center), and its velocity is cut to 55%. For example, with radius 6 and
                // a mass 8 east, the target is 5 east.
                if (horizontal > fieldRadius) {
                    Vec3 dir = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_);
                    if (dir.m_82556_() > 0.001D) {
                        Vec3 target = center.m_82549_(dir.m_82541_().m_82490_(Math.max(0.5, fieldRadius - 1.0D)));
                        mass.m_21573_().m_26519_(target.f_82479_, mass.m_20186_(), target.f_82481_, 1.35D);

                        mass.m_20256_(mass.m_20184_().m_82490_(0.55D));

                    }
                }
            }
            // Nested inside the interval check, so the ring is drawn only when game time is
            // divisible by both. For example, interval 10 draws it every 20 ticks, while interval
            // 3 draws it every 60.
            if (level.m_46467_() % 20 == 0) {
                for (int i = 0; i < 24; i++) {

                    // 24 particles 15 degrees apart outline the field radius.
                    double a = 6.2831855F * i / 24.0D;

                    level.m_8767_(ParticleTypes.f_175830_, center.f_82479_ + Math.cos(a) * Math.max(1.0D, ApexConfig.d("machines.containmentRadius")), center.f_82480_ + 0.4D, center.f_82481_ + Math.sin(a) * Math.max(1.0D, ApexConfig.d("machines.containmentRadius")), 1, 0, 0, 0, 0.0D);

                }
            }
        }

        /**
         * Dispatches on machine kind with the held stack. Containment has no per-block state to
         * change here, so it only reports the configured radius.
         */
        public InteractionResult handleUse(MachineKind kind, ServerPlayer player, InteractionHand hand, Direction face) {

            ItemStack held = player.m_21120_(hand);
            return switch (kind) {
                case OBSERVATION -> observationUse(player, held, hand);
                case INJECTOR -> injectorUse(player, held, hand, face);
                case TRANSFER -> transferUse(player, held, hand, face);
                case INCUBATION -> incubationUse(player, held, hand);
                case CONTAINMENT -> {
                    // Locale.ROOT keeps a period as the decimal separator whatever the server
                    // locale is.
                    player.m_5661_(Component.m_237113_("Containment field radius: " + String.format(java.util.Locale.ROOT, "%.1f", ApexConfig.d("machines.containmentRadius")) + " blocks."), true);
                    yield InteractionResult.CONSUME;

                }
                case RESEARCH -> researchUse(player);
                case DNA_SEQUENCER -> dnaSequencerUse(player, held, hand);
            };
        }

        private InteractionResult observationUse(ServerPlayer player, ItemStack held, InteractionHand hand) {
            VialData vial = readVial(held);
            // Loading needs an empty machine and an available vial, and it consumes one item from
            // the held stack.
            if (variantId.isBlank() && vial != null && vial.available()) {
                setContained(vial);

                consumeOne(player, held);
                player.m_5661_(Component.m_237113_("Contained " + vial.speciesName() + " for observation."), true);
                return InteractionResult.CONSUME;

            }
            if (variantId.isBlank()) return InteractionResult.PASS;

            // If the stored addon species is not installed, any change is refused so its contents
            // survive.
            if (storedAddonId() != null && AddonSymbioteRegistry.find(storedAddonId()) == null) {
                player.m_5661_(Component.m_237113_("Addon species " + variantId + " is not currently installed. Machine contents are preserved."), true);
                return InteractionResult.CONSUME;

            }
            // Sneak-use returns the contents as a vial, dropping it if the inventory is full, and
            // then empties the machine.
            if (player.m_6144_()) {
                ItemStack out = storedVial();

                if (!player.m_150109_().m_36054_(out)) player.m_36176_(out, false);
                variantId = "";
                growth = 0;
                refusedHostPlayerUuid = null;
                symbioteIdentity = null;
                progress = 0L;
                sampleReady = false;
                sync();
                return InteractionResult.CONSUME;

            }
            // Extraction needs an empty hand; it keeps the symbiote and restarts sample growth
            // from zero.
            if (sampleReady && held.m_41619_()) {
                ItemStack sample = sampleFor(variant());
                if (storedAddonId() != null) sample.m_41784_().m_128359_("Variant", variantId);
                if (!player.m_150109_().m_36054_(sample)) player.m_36176_(sample, false);
                sampleReady = false;
                progress = 0L;
                sync();

                player.m_5661_(Component.m_237113_("Biological sample extracted without consuming the contained symbiote."), true);
                return InteractionResult.CONSUME;

            }
            showVariantInfo(player, variant(), growth, null, false);
            // The percentage is progress*100/observationSampleTicks, capped at 100. For example,
            // 300 of 1200 ticks shows 25%.
            player.m_5661_(Component.m_237113_(sampleReady ? "Sample ready. Empty-hand use to extract it." : "Sample growth: " + Math.min(100, (int) (progress * 100L / Math.max(1L, ApexConfig.i("machines.observationSampleTicks")))) + "%"), false);

            return InteractionResult.CONSUME;
        }

        /**
         * An empty station only accepts an available vial. Once it is loaded, checks run in order:
         * sneak to clear, transfer status, inserting an empty injector, then an info message.
         */
        private InteractionResult injectorUse(ServerPlayer player, ItemStack held, InteractionHand hand, Direction face) {
            VialData vial = readVial(held);
            if (variantId.isBlank()) {
                if (vial != null && vial.available()) {
                    setContained(vial);

                    consumeOne(player, held);
                    player.m_5661_(Component.m_237113_("Loaded " + vial.speciesName() + " into the injector station."), true);

                    return InteractionResult.CONSUME;
                }
                return InteractionResult.PASS;

            }
            // Returns the vial and, if one was loaded, the empty injector, before clearStored
            // resets the station.
            if (player.m_6144_()) {
                ItemStack out = storedVial();
                if (out.m_41619_()) {
                    player.m_5661_(Component.m_237113_("Addon species " + variantId + " is not currently installed. Machine contents are preserved."), true);
                    return InteractionResult.CONSUME;
                }
                if (!player.m_150109_().m_36054_(out)) player.m_36176_(out, false);
                if (injectorLoaded) {
                    ItemStack emptyInjector = new ItemStack(EMPTY_INJECTOR.get());
                    if (!player.m_150109_().m_36054_(emptyInjector)) player.m_36176_(emptyInjector, false);
                }
                clearStored();
                player.m_5661_(Component.m_237113_("Injector station cleared."), true);
                return InteractionResult.CONSUME;
            }
            if (injectorLoaded) {
                // Uses a fixed 2400 ticks, matching the "2 minutes" message at 20 ticks per
                // second. For example, progress 600 shows 25%.
                int percent = Math.min(100, (int) (progress * 100L / Math.max(1L, 2400L)));
                player.m_5661_(Component.m_237113_("Injector transfer in progress: " + percent + "%"), true);
                return InteractionResult.CONSUME;
            }
            // Only the empty injector item starts a transfer; it is consumed and progress restarts
            // at 0.
            if (held.m_41720_() == EMPTY_INJECTOR.get()) {
                injectorLoaded = true;
                progress = 0L;
                consumeOne(player, held);
                sync();
                player.m_5661_(Component.m_237113_("Injector loaded. Transfer will complete in 2 minutes."), true);
                return InteractionResult.CONSUME;

            }
            if (held.m_41619_()) {
                player.m_5661_(Component.m_237113_("Stored: " + storedSpeciesName() + ". Insert an empty injector to begin transfer."), true);
                return InteractionResult.CONSUME;

            }
            // A second vial is turned away while one is already stored.
            if (vial != null) {
                player.m_5661_(Component.m_237113_("This station already contains a symbiote vial."), true);
                return InteractionResult.CONSUME;

            }
            return InteractionResult.PASS;
        }

        /*
         * Registers the expansion's items and handles use on a block entity that acts as a transfer
         * chamber, an incubation tank and a DNA sequencer. All three handlers share one set of fields. A
         * blank variantId means the chamber or tank is empty, and dnaPayload holds a copied DNA tag. The
         * progress field counts either sequencing toward 300 or incubation toward the configured tick
         * count. DNA moves from the sequencer into a genetic culture item, and that culture seeds the
         * tank. Stored symbiote data leaves the transfer chamber as a spawned mass that is sent to attempt
         * a host. Every interaction the code handles returns CONSUME, even one that only prints status;
         * PASS comes only from an empty chamber or tank.
         */
        /**
         * Holds the item registrations as static fields; the machine handlers below match held stacks
         * against them by item identity, so each one must be registered before any handler runs.
         */

        private InteractionResult transferUse(ServerPlayer player, ItemStack held, InteractionHand hand, Direction face) {
            VialData incoming = readVial(held);
            // An empty chamber accepts a vial only if readVial gives usable data; otherwise an
            // empty chamber passes the use on.
            if (variantId.isBlank() && incoming != null && incoming.available()) {
                setContained(incoming);
                consumeOne(player, held);
                return InteractionResult.CONSUME;
            }
            if (variantId.isBlank()) return InteractionResult.PASS;
            // Candidates are living entities within the configured radius, never less than 1.0, of
            // the chamber. Players, armor stands and other symbiote masses are left out, so a
            // player cannot be the target of a forced transfer.
            List<LivingEntity> candidates = player.m_284548_().m_6443_(LivingEntity.class, blockBox(f_58858_).m_82400_(Math.max(1.0D, ApexConfig.d("machines.transferRadius"))),
                    entity -> entity.m_6084_() && !(entity instanceof Player) && !(entity instanceof ArmorStand) && !(entity instanceof SymbioteMassEntity));
            // Sorted in ascending order by a distance-like value measured from each entity to the
            // chamber position, so the target is the first candidate after sorting.
            candidates.sort(Comparator.comparingDouble(entity -> entity.m_20238_(Vec3.m_82512_(f_58858_))));
            if (candidates.isEmpty()) {
                player.m_5661_(Component.m_237113_("No living transfer host is inside the chamber radius."), true);
                return InteractionResult.CONSUME;
            }
            LivingEntity target = candidates.get(0);
            SymbioteMassEntity transferMass = ModEntities.SYMBIOTE_MASS.get().m_20615_(player.m_284548_());
            // The FAIL returns here and on the next line come before any stored field is touched,
            // so the chamber keeps its symbiote.
            if (transferMass == null) return InteractionResult.FAIL;
            if (!applyStoredSpecies(transferMass)) return InteractionResult.FAIL;
            // Bond history is read only when the stored tag has content, so an empty history never
            // overwrites the defaults on a new mass.
            if (vialBondHistory != null && !vialBondHistory.m_128456_()) {
                ItemStack historyCarrier = storedVial();
                transferMass.readBondHistory(historyCarrier);
            }
            transferMass.setSymbioteIdentity(symbioteIdentity);
            transferMass.setConsumedSymbiotesForContainment(growth);
            transferMass.setRefusedHostPlayerUuid(refusedHostPlayerUuid);
            transferMass.setGeneticVisualScale(vialGeneticVisualScale);
            if (vialRemovalWeakTicks > 0L) {
                transferMass.setRemovalWeaknessTicks((int)Math.min(Integer.MAX_VALUE, vialRemovalWeakTicks));
            }
            // The mass spawns beside the target, offset by the configured amount (at least 1.0) on
            // the first axis and 0.1 on the second, with no change on the third.
            Vec3 spawn = target.m_20182_().m_82520_(Math.max(1.0D, ApexConfig.d("machines.transferSpawnOffset")), 0.1D, 0.0D);
            transferMass.m_7678_(spawn.f_82479_, spawn.f_82480_, spawn.f_82481_, 0.0F, 0.0F);
            // A weakened symbiote starts at a fifth of its maximum health, but never below 1. For
            // example, a maximum of 40 gives 8, and a maximum of 3 gives 0.6, which is raised to
            // 1.
            transferMass.m_21153_(vialRemovalWeakTicks > 0L ? Math.max(1.0F, transferMass.m_21233_() * 0.2F) : transferMass.m_21233_());
            // The second call runs only if the first one succeeds. The stored data is cleared and
            // the empty vial given back only after both succeed; otherwise the chamber keeps its
            // contents and the player is told so.
            if (player.m_284548_().m_45786_(transferMass) && player.m_284548_().m_7967_(transferMass)) {
                transferMass.beginForcedHostAttempt(target);
                giveEmptyForStored(player);
                clearStored();
                player.m_5661_(Component.m_237113_("Transfer initiated using the symbiote's normal phenotype host-link tentacles."), true);
                return InteractionResult.CONSUME;
            }
            player.m_5661_(Component.m_237113_("The transfer chamber is obstructed; the stored symbiote was not consumed."), true);
            return InteractionResult.CONSUME;
        }

        private InteractionResult incubationUse(ServerPlayer player, ItemStack held, InteractionHand hand) {
            // A culture is accepted only when its tag has Sequenced set to true, which is the flag
            // the sequencer writes when it makes a culture from finished DNA.
            if (variantId.isBlank() && held.m_41720_() == GENETIC_CULTURE.get()) {
                if (!held.m_41782_() || !held.m_41783_().m_128471_("Sequenced")) {
                    player.m_5661_(Component.m_237113_("This culture is not viable. Create it from completed Symbiote DNA in a DNA Sequencer."), true);
                    return InteractionResult.CONSUME;
                }
                dnaPayload = held.m_41783_().m_6426_();
                String sourceId = dnaPayload.m_128461_("Variant");
                SymbioteVariant builtInSpecies = SymbioteVariant.byId(sourceId);
                AddonSymbioteDefinition addonSpecies = AddonSymbioteRegistry.find(sourceId);
                // When neither registry knows the id, the copied payload is thrown away, so the
                // tank stays empty with a blank variantId and the player keeps the culture.
                if (builtInSpecies == null && addonSpecies == null) {
                    player.m_5661_(Component.m_237113_("Genetic culture " + sourceId + " requires its original addon."), true);
                    dnaPayload = new CompoundTag();
                    return InteractionResult.CONSUME;
                }
                // If the id resolves in both registries, the addon's persistent id wins.
                variantId = addonSpecies == null ? builtInSpecies.id() : addonSpecies.persistentId();
                // Every counter resets here so that leftovers from an earlier culture cannot count
                // toward this one.
                growth = 0;
                progress = 0L;
                labStabilizers = 0;
                labPower = 0;
                labNutrients = 0;
                labPhenotypeNutrient = false;
                consumeOne(player, held);
                sync();
                String familyDescription = addonSpecies == null ? builtInSpecies.fullDisplayName() : addonSpecies.displayName();
                player.m_5661_(Component.m_237113_("Viable " + familyDescription + " culture loaded. Add 3 nutrient packs, 2 bioelectric power cells, genetic stabilizer, and the phenotype nutrient."), true);
                return InteractionResult.CONSUME;
            }
            if (variantId.isBlank() && held.m_41720_() == DORMANT_SAMPLE.get()) {
                SymbioteVariant loadedVariant = sampleVariant(held);
                String loadedVariantId = held.m_41782_() ? held.m_41783_().m_128461_("Variant") : "";
                AddonSymbioteDefinition addonVariant = AddonSymbioteRegistry.find(loadedVariantId);
                // A namespaced id with no matching addon refuses the sample before anything is
                // consumed. A plain id that resolves to no addon falls back to sampleVariant.
                if (AddonSymbioteRegistry.isNamespacedId(loadedVariantId) && addonVariant == null) {
                    player.m_5661_(Component.m_237113_("Sample requires addon: " + loadedVariantId), true);
                    return InteractionResult.CONSUME;
                }
                // Growth comes from the sample tag, with negatives clamped to 0; a sample without
                // a tag starts at 0.
                int sampleGrowth = held.m_41782_() ? Math.max(0, held.m_41783_().m_128451_("Growth")) : 0;
                setContained(loadedVariant, sampleGrowth, false);
                // Applied after setContained so that an addon species overwrites whatever id
                // setContained stored from the built-in lookup.
                if (addonVariant != null) variantId = addonVariant.persistentId();
                consumeOne(player, held);
                player.m_5661_(Component.m_237113_("Incubation started. Estimated growth time: " + Math.max(1, ApexConfig.i("machines.incubationTicks")) + " ticks."), true);
                return InteractionResult.CONSUME;
            }
            if (variantId.isBlank()) return InteractionResult.PASS;
            // A non-empty payload marks the tank as growing a sequenced culture, which needs lab
            // inputs. A tank seeded from a dormant sample only reports progress.
            boolean sequencedRegrowth = dnaPayload != null && !dnaPayload.m_128456_();
            if (sequencedRegrowth) {
                // Each input is taken only while under its cap; once a cap is reached, the same
                // item falls through to the later checks and ends at the needs message.
                if (held.m_41720_() == NUTRIENT_PACK.get() && labNutrients < 3) {
                    labNutrients++; consumeOne(player, held); sync(); return InteractionResult.CONSUME;
                }
                if (held.m_41720_() == BIOELECTRIC_POWER_CELL.get() && labPower < 2) {
                    labPower++; consumeOne(player, held); sync(); return InteractionResult.CONSUME;
                }
                // A missing Integrity key reads as 0 and is clamped to 1, so it needs two
                // stabilizers. For example, integrity 79 needs 2 and integrity 80 needs 1.
                int dnaIntegrity = Math.max(1, Math.min(100, dnaPayload.m_128451_("Integrity")));
                int requiredStabilizers = dnaIntegrity < 80 ? 2 : 1;
                if (held.m_41720_() == GENETIC_STABILIZER.get() && labStabilizers < requiredStabilizers) {
                    labStabilizers++; consumeOne(player, held); sync(); return InteractionResult.CONSUME;
                }
                if (!labPhenotypeNutrient && isPhenotypeNutrient(variant(), held)) {
                    labPhenotypeNutrient = true; consumeOne(player, held); sync(); return InteractionResult.CONSUME;
                }
                if (held.m_41619_()) {
                    // The configured tick count is kept at 1 or more to avoid dividing by zero.
                    // For example, progress 150 of 600 gives 25%, which is the biomass culture
                    // stage.
                    int percent = Math.min(100, (int)(progress * 100L / Math.max(1L, ApexConfig.i("machines.incubationTicks"))));
                    String stage = percent < 25 ? "cell division" : percent < 50 ? "biomass culture" : percent < 75 ? "tendril formation" : percent < 100 ? "juvenile mass" : "mature";
                    player.m_5661_(Component.m_237113_("Regrowth: " + percent + "% (" + stage + ") | Nutrients " + labNutrients + "/3 | Power " + labPower + "/2 | Stabilizer " + labStabilizers + "/" + requiredStabilizers + " | Phenotype nutrient " + (labPhenotypeNutrient ? "ready" : phenotypeNutrientName(variant()))), true);
                    return InteractionResult.CONSUME;
                }
                player.m_5661_(Component.m_237113_("This culture needs: " + phenotypeNutrientName(variant()) + "."), true);
                return InteractionResult.CONSUME;
            }
            player.m_5661_(Component.m_237113_("Incubation progress: " + Math.min(100, (int)(progress * 100L / Math.max(1L, ApexConfig.i("machines.incubationTicks")))) + "%"), true);
            return InteractionResult.CONSUME;
        }

        private InteractionResult dnaSequencerUse(ServerPlayer player, ItemStack held, InteractionHand hand) {
            // An empty sequencer accepts only Symbiote DNA that carries a tag and whose variant is
            // readable. Unreadable DNA is refused and left in the player's hand.
            if (dnaPayload == null || dnaPayload.m_128456_()) {
                if (held.m_41720_() == VialItems.SYMBIOTE_DNA.get() && held.m_41782_()) {
                    SymbioteVariant dnaVariant = SymbioteDnaItem.variant(held);
                    if (dnaVariant == null) {
                        player.m_5661_(Component.m_237113_("The DNA sample is unreadable and cannot be sequenced."), true);
                        return InteractionResult.CONSUME;
                    }
                    dnaPayload = held.m_41783_().m_6426_();
                    // Defaulting integrity to 100 here means DNA sent through the sequencer never
                    // reaches the tank without an Integrity key.
                    if (!dnaPayload.m_128441_("Integrity")) dnaPayload.m_128405_("Integrity", 100);
                    dnaReady = dnaPayload.m_128471_("Sequenced");
                    // Already sequenced DNA starts at 300, the full sequencing length, so it is
                    // ready at once; raw DNA starts at 0 and is read as progress out of 300.
                    progress = dnaReady ? 300L : 0L;
                    consumeOne(player, held);
                    sync();
                    player.m_5661_(Component.m_237113_(dnaReady ? "Sequenced DNA loaded. Add a Nutrient Pack to synthesize a viable culture, or use an empty hand to recover the DNA." : "Raw DNA loaded. Sequencing has begun."), true);
                    return InteractionResult.CONSUME;
                }
                player.m_5661_(Component.m_237113_("DNA Sequencer empty. Insert Symbiote DNA."), true);
                return InteractionResult.CONSUME;
            }
            if (!dnaReady) {
                // For example, progress 150 reports 50%, and values past 300 are capped at 100%.
                int percent = Math.min(100, (int)(progress * 100L / 300L));
                SymbioteVariant dnaVariant = SymbioteVariant.byId(dnaPayload.m_128461_("Variant"));
                player.m_5661_(Component.m_237113_("Sequencing " + (dnaVariant == null ? "symbiote DNA" : dnaVariant.fullDisplayName()) + ": " + percent + "%"), true);
                return InteractionResult.CONSUME;
            }
            // Each catalyst writes a fresh random identity and removes the relationship keys.
            // Applying another catalyst consumes it and replaces the identity again.
            if (held.m_41720_() == BOND_CATALYST.get()) {
                dnaPayload.m_128379_("CloneMode", true);
                dnaPayload.m_128362_("SymbioteIdentity", UUID.randomUUID());
                dnaPayload.m_128473_("OriginalHost");
                dnaPayload.m_128473_("BondProfile");
                dnaPayload.m_128473_("MindMemory");
                consumeOne(player, held);
                sync();
                player.m_5661_(Component.m_237113_("Clone mode enabled. Any culture synthesized from this DNA will grow a new individual without the original relationship memories."), true);
                return InteractionResult.CONSUME;
            }
            if (held.m_41720_() == GENETIC_STABILIZER.get()) {
                int dnaIntegrity = Math.max(1, Math.min(100, dnaPayload.m_128451_("Integrity")));
                if (dnaIntegrity < 100) {
                    // Each stabilizer adds 15 points, capped at 100. For example, 70 becomes 85
                    // and 90 becomes 100; a stabilizer offered at 100 is not consumed.
                    dnaPayload.m_128405_("Integrity", Math.min(100, dnaIntegrity + 15));
                    consumeOne(player, held);
                    sync();
                    player.m_5661_(Component.m_237113_("DNA integrity stabilized to " + dnaPayload.m_128451_("Integrity") + "%."), true);
                } else player.m_5661_(Component.m_237113_("DNA integrity is already at 100%."), true);
                return InteractionResult.CONSUME;
            }
            // Only a capsule with no tag is filled, which keeps an already loaded capsule from
            // being overwritten. The player's stack is exchanged for a loaded copy of the payload.
            if (held.m_41720_() == EMERGENCY_REGROWTH_CAPSULE.get() && !held.m_41782_()) {
                ItemStack capsule = new ItemStack(EMERGENCY_REGROWTH_CAPSULE.get());
                capsule.m_41751_(dnaPayload.m_6426_());
                capsule.m_41784_().m_128379_("Sequenced", true);
                capsule.m_41784_().m_128379_("Loaded", true);
                VialStackExchange.replaceOne(player, hand, held, capsule);
                clearDnaSequencer();
                player.m_5661_(Component.m_237113_("Emergency Regrowth Capsule loaded. It can reconstruct the original symbiote outside the lab, but the symbiote awakens weak."), true);
                return InteractionResult.CONSUME;
            }
            if (held.m_41720_() == NUTRIENT_PACK.get()) {
                ItemStack culture = new ItemStack(GENETIC_CULTURE.get());
                culture.m_41751_(dnaPayload.m_6426_());
                culture.m_41784_().m_128379_("Sequenced", true);
                consumeOne(player, held);
                // If the first inventory call reports failure, the second call is the fallback, so
                // the culture is never silently lost.
                if (!player.m_150109_().m_36054_(culture)) player.m_36176_(culture, false);
                // The summary is read before clearDnaSequencer replaces the payload, because
                // afterwards the Variant key is gone.
                SymbioteVariant summary = SymbioteVariant.byId(dnaPayload.m_128461_("Variant"));
                clearDnaSequencer();
                player.m_5661_(Component.m_237113_("Viable " + (summary == null ? "symbiote" : summary.fullDisplayName()) + " culture synthesized. Grow it in an Incubation Tank."), true);
                return InteractionResult.CONSUME;
            }
            if (held.m_41619_()) {
                ItemStack recovered = new ItemStack(VialItems.SYMBIOTE_DNA.get());
                recovered.m_41751_(dnaPayload.m_6426_());
                recovered.m_41784_().m_128379_("Sequenced", true);
                if (!player.m_150109_().m_36054_(recovered)) player.m_36176_(recovered, false);
                SymbioteVariant summary = SymbioteVariant.byId(dnaPayload.m_128461_("Variant"));
                // 10 is the compound tag type id
                SymbioteProfile profile = dnaPayload.m_128425_("BondProfile", 10) ? SymbioteProfile.load(dnaPayload.m_128469_("BondProfile")) : null;
                player.m_213846_(Component.m_237113_("=== DNA Sequence ==="));
                if (summary != null) player.m_213846_(Component.m_237113_("Phenotype: " + summary.phenotypeDisplayName() + (summary.isCustom() ? " | Variant: " + summary.displayName() : "")));
                player.m_213846_(Component.m_237113_("Integrity: " + dnaPayload.m_128451_("Integrity") + "%"));
                if (profile != null) player.m_213846_(Component.m_237113_("Stored bond: " + BondScale.toPercent(profile.bond) + "% | Compatibility: " + profile.compatibility + "%"));
                if (dnaPayload.m_128471_("CloneMode")) player.m_213846_(Component.m_237113_("Mode: genetic clone (new individual, no inherited relationship)"));
                player.m_213846_(Component.m_237113_("Sequenced DNA recovered. Reinsert it with a Nutrient Pack to synthesize culture."));
                // Clearing comes last because every line above reads dnaPayload.
                clearDnaSequencer();
                return InteractionResult.CONSUME;
            }
            player.m_5661_(Component.m_237113_("Sequence complete. Use empty hand to recover Sequenced DNA, add a Nutrient Pack to create Symbiote Culture, add a Genetic Stabilizer to improve integrity, or load an Emergency Regrowth Capsule."), true);
            return InteractionResult.CONSUME;
        }

        /**
         * Also resets progress and dnaReady and syncs, so the sequencer goes back to the empty
         * state the first branch of dnaSequencerUse checks for.
         */
        private void clearDnaSequencer() { dnaPayload = new CompoundTag(); dnaReady = false; progress = 0L; sync(); }

        /**
         * The family cases must stay in step with phenotypeNutrientName, which tells the player
         * which item this check expects; an unlisted family uses the same item as Predator.
         */
        private static boolean isPhenotypeNutrient(SymbioteVariant variant, ItemStack stack) {
            if (variant == null || stack == null || stack.m_41619_()) return false;
            switch (variant.familyName()) {
                case "Anomalies": return stack.m_150930_(Items.f_42730_);
                case "Royal": return stack.m_150930_(Items.f_42436_);
                case "Guardian": return stack.m_150930_(Items.f_42677_);
                case "God": return stack.m_150930_(Items.f_220224_);
                case "Negative": return stack.m_150930_(Items.f_42591_);
                case "Predator": return stack.m_150930_(Items.f_42579_);
                default: return stack.m_150930_(Items.f_42579_);
            }
        }

        /**
         * A null variant and any unlisted family both report the Predator item name, which matches
         * the default branch in isPhenotypeNutrient.
         */
        private static String phenotypeNutrientName(SymbioteVariant variant) {
            if (variant == null) return "raw beef";
            switch (variant.familyName()) {
                case "Anomalies": return "chorus fruit";
                case "Royal": return "golden apple";
                case "Guardian": return "golden carrot";
                case "God": return "echo shard";
                case "Negative": return "spider eye";
                case "Predator": return "raw beef";
                default: return "raw beef";
            }
        }

        /*
         * Turns symbiote machine and item state into item stacks and back into living masses. The shared
         * ExpansionBlockEntity keeps one set of fields for every machine. ejectContents chooses what to
         * drop from the block the entity sits on, and it clears that state only after the drop spawns.
         * ReinforcedEmptyVialItem captures a SymbioteMassEntity into a vial stack and writes its growth,
         * identity, refused host, weakness, scale and bond history into the stack's tag.
         * FilledInjectorItem reads such data back through readInjector and spawns a matching mass that
         * starts bonding with the user. The tooltip items only describe these stacks.
         */

        /**
         * available counts every non-placeholder built-in variant plus every registered addon.
         * documented counts only the discovered ids that still resolve to one of those. For
         * example, 9 usable variants and 3 addons give 12; discovering one valid variant, a
         * placeholder id and an unregistered addon id prints 1/12.
         */
        private InteractionResult researchUse(ServerPlayer player) {
            Set<String> found = SymbioteResearch.discovered(player);
            long available = Arrays.stream(SymbioteVariant.values()).filter(v -> !v.isRemovedPlaceholder()).count()
                    + AddonSymbioteRegistry.all().size();
            long documented = found.stream().filter(id -> {
                SymbioteVariant builtIn = SymbioteVariant.byId(id);
                // The built-in lookup wins. The addon registry is consulted only for ids that byId
                // does not recognise.
                return builtIn != null ? !builtIn.isRemovedPlaceholder() : AddonSymbioteRegistry.find(id) != null;
            }).count();
            player.m_213846_(Component.m_237113_("=== Symbiote Research Terminal: "
                    + documented + "/" + available + " identities documented ==="));
            // Built-in entries are listed in enum order first, then addons in registry order.
            // Discovered ids that resolve to neither are never printed.
            for (SymbioteVariant variant : SymbioteVariant.values()) {
                if (!variant.isRemovedPlaceholder() && found.contains(variant.id())) {
                    player.m_213846_(Component.m_237113_("• " + variant.fullDisplayName()
                            + " — " + variant.phenotypeDisplayName() + " — "
                            + personalityFor(variant)));
                }
            }
            for (AddonSymbioteDefinition addon : AddonSymbioteRegistry.all()) {
                if (found.contains(addon.persistentId())) {
                    player.m_213846_(Component.m_237113_("• " + addon.displayName()
                            + " (" + addon.persistentId() + ") — " + addon.phenotype()));
                }
            }
            // The hint depends on the raw set being empty. A player whose set holds only stale ids
            // sees the header and no entries, but no hint either.
            if (found.isEmpty()) {
                player.m_213846_(Component.m_237113_(
                        "Scan, encounter, host, or bond with symbiotes to fill the archive."));
            }
            return InteractionResult.CONSUME;
        }

        /**
         * Picks the empty vial from the reinforced flag. If m_36054_ returns false, the same stack
         * goes to m_36176_ instead, so the player always receives it.
         */
        private void giveEmptyForStored(ServerPlayer player) {
            ItemStack empty = new ItemStack(reinforced ? REINFORCED_EMPTY_VIAL.get() : VialItems.EMPTY_VIAL.get());
            if (!player.m_150109_().m_36054_(empty)) player.m_36176_(empty, false);
        }

        /**
         * Resets every machine's fields, including the DNA, hybrid and transfer state, to their
         * declared defaults. The tag fields get fresh compounds. sync() runs last so the update
         * carries the cleared values.
         */
        private void clearStored() {
            variantId = ""; growth = 0; reinforced = false; refusedHostPlayerUuid = null;
            symbioteIdentity = null; vialBondHistory = new CompoundTag();
            vialRemovalWeakTicks = 0; vialGeneticVisualScale = 1f; progress = 0; injectorLoaded = false;
            containedMassUuid = null; sampleReady = false; dnaPayload = new CompoundTag(); dnaReady = false;
            labNutrients = labPower = labStabilizers = 0;
            labPhenotypeNutrient = containmentDoorOpen = false;
            hybridSecondMassUuid = null; hybridSecondVariantId = "";
            hybridGrowthProgress = 0; hybridNutrients = hybridStabilizers = hybridStability = 0;
            hybridSeed = 0; transferTargetPos = null; transferLength = 0; transferTicks = 0;
            sync();
        }

        /**
         * Skips the decrement when the m_150110_ flag f_35937_ is set.
         */
        private static void consumeOne(Player player, ItemStack held) {
            if (!player.m_150110_().f_35937_) held.m_41774_(1);
        }

        /**
         * Every branch clears state only after m_7967_ accepts the dropped entity, so a refused
         * spawn leaves the contents stored. The sequencer is handled first because it keeps its
         * data in dnaPayload, not variantId.
         */
        public void ejectContents(ServerLevel level, Player player) {
            ItemStack out;
            if (m_58900_().m_60713_(DNA_SEQUENCER.get())) {
                // With no payload there is nothing to drop, so the sequencer is just reset.
                if (dnaPayload == null || dnaPayload.m_128456_()) {
                    clearDnaSequencer();
                    return;
                }
                out = new ItemStack(VialItems.SYMBIOTE_DNA.get()); out.m_41751_(dnaPayload.m_6426_());
                // The Sequenced flag is written only once dnaReady is set; an unfinished sample
                // drops without it.
                if (dnaReady) out.m_41784_().m_128379_("Sequenced", true);
                ItemEntity item = new ItemEntity(level, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.8,
                        f_58858_.m_123343_() + 0.5, out);
                if (level.m_7967_(item)) clearDnaSequencer();
                return;
            }
            if (variantId.isBlank()) return;
            // A stored addon id whose definition is not registered leaves the contents in place
            // instead of dropping anything.
            if (storedAddonId() != null && AddonSymbioteRegistry.find(storedAddonId()) == null) return;
            if (m_58900_().m_60713_(INCUBATION_TANK.get())) {
                // Without a DNA payload the tank returns a dormant sample, adding Growth only when
                // it is above 0. With a payload it returns a genetic culture carrying a copy of
                // the payload.
                if (dnaPayload == null || dnaPayload.m_128456_()) {
                    out = sampleFor(variant());
                    if (growth > 0) out.m_41784_().m_128405_("Growth", growth);
                } else {
                    out = new ItemStack(GENETIC_CULTURE.get()); out.m_41751_(dnaPayload.m_6426_());
                }
            } else if (m_58900_().m_60713_(OBSERVATION_CHAMBER.get())
                    || m_58900_().m_60713_(TRANSFER_CHAMBER.get())) out = storedVial();
            else if (m_58900_().m_60713_(VIAL_INJECTOR.get())) {
                // The vial spawns first. If the second spawn for the injector fails, the vial
                // entity is removed with m_146870_ and nothing is cleared, so the stored symbiote
                // is neither lost nor duplicated.
                ItemStack vial = storedVial();
                ItemEntity primary = new ItemEntity(level, f_58858_.m_123341_()+0.5,
                        f_58858_.m_123342_()+0.8, f_58858_.m_123343_()+0.5, vial);
                if (!level.m_7967_(primary)) return;
                if (injectorLoaded) {
                    ItemEntity injector = new ItemEntity(level, f_58858_.m_123341_()+0.5,
                            f_58858_.m_123342_()+0.95, f_58858_.m_123343_()+0.5,
                            new ItemStack(EMPTY_INJECTOR.get()));
                    if (!level.m_7967_(injector)) { primary.m_146870_(); return; }
                }
                // This branch clears here and returns because it skips the shared spawn at the
                // end.
                clearStored(); return;
            } else return;
            // The shared drop for the tank, observation chamber and transfer chamber appears at
            // the block's horizontal centre, 0.8 above its origin.
            ItemEntity item = new ItemEntity(level, f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.8,
                    f_58858_.m_123343_() + 0.5, out);
            if (level.m_7967_(item)) clearStored();
        }

        @Override
        public Packet m_58483_() {
            return getUpdatePacket();
        }

    }

    public static final class FilledInjectorItem extends Item {
        public FilledInjectorItem(Properties properties) { super(properties); }

        /**
         * The injector is kept on every early return. It is spent only after the mass has actually
         * spawned and bonding has begun.
         */
        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            ItemStack stack = player.m_21120_(hand);
            VialData data = readInjector(stack);
            // A stack that readInjector cannot parse returns m_19098_ before any side check.
            if (data == null) return InteractionResultHolder.m_19098_(stack);
            // When f_46443_ is set the method returns at once; all spawning and bonding happens in
            // the server branch below.
            if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);
            if (!(player instanceof ServerPlayer sp)) return InteractionResultHolder.m_19096_(stack);
            SymbioteProfile profile = SymbioteTracker.get(sp.m_284548_()).getOrLoad(sp);
            if (profile.stage.isBonded()) { sp.m_5661_(Component.m_237113_("You are already bonded to a symbiote."), true); return InteractionResultHolder.m_19096_(stack); }
            SymbioteMassEntity mass = (SymbioteMassEntity) ModEntities.SYMBIOTE_MASS.get().m_20615_(sp.m_284548_());
            if (mass == null) return InteractionResultHolder.m_19100_(stack);
            // applySpecies returning false means the species cannot be rebuilt, so nothing is
            // spawned.
            if (!applySpecies(mass, data)) {
                sp.m_5661_(Component.m_237113_("Addon species is unavailable; injector preserved."), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            mass.readBondHistory(stack);
            mass.setSymbioteIdentity(data.symbioteIdentity());
            mass.setConsumedSymbiotesForContainment(data.growth());
            mass.setRefusedHostPlayerUuid(data.refusedHost());
            // The stored weakness is a long, so it is capped at Integer.MAX_VALUE before the int
            // cast. For example, 3,000,000,000 becomes 2,147,483,647 instead of wrapping negative.
            mass.setGeneticVisualScale(data.geneticVisualScale()); if (data.removalWeakTicks()>0) mass.setRemovalWeaknessTicks((int)Math.min(Integer.MAX_VALUE,data.removalWeakTicks()));
            // The mass appears 0.2 above the player's position, uses the player's m_146908_ value
            // for yaw, and has pitch 0.
            mass.m_7678_(sp.m_20185_(), sp.m_20186_()+0.2, sp.m_20189_(), sp.m_146908_(), 0f);
            // A weakened mass starts at 20% of m_21233_, but never below 1. A value of 30 gives 6,
            // and 4 gives max(1, 0.8) = 1.
            mass.m_21153_(data.removalWeakTicks()>0 ? Math.max(1f,mass.m_21233_()*0.2f) : mass.m_21233_());
            // If m_45786_ is false, m_7967_ is never called; either failure keeps the injector and
            // discards the unspawned mass.
            if (!sp.m_284548_().m_45786_(mass) || !sp.m_284548_().m_7967_(mass)) {
                sp.m_5661_(Component.m_237113_("There is not enough room for the symbiote to emerge from the injector."), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            // Refusal is read before beginBondWithPlayer. Bonding starts either way, and only the
            // message differs.
            boolean refused = mass.refusesHost(sp.m_20148_());
            mass.beginBondWithPlayer(sp);
            sp.m_284548_().m_5594_(null, sp.m_20183_(), SoundEvents.f_11771_, SoundSource.PLAYERS, 0.8f, 1.1f);
            // When f_35937_ is set the stack is not decremented and no empty injector is returned.
            // Otherwise the empty injector goes to the inventory, or to m_36176_ when m_36054_
            // refuses it.
            if (!sp.m_150110_().f_35937_) {
                stack.m_41774_(1); ItemStack empty = new ItemStack(ExpansionContent.EMPTY_INJECTOR.get());
                if (!sp.m_150109_().m_36054_(empty)) sp.m_36176_(empty, false);
            }
            sp.m_5661_(Component.m_237113_(refused ? "The symbiote surged out of the injector, but it still refuses you because of the gunfire."
                    : "Injector initiated the 7-second bonding sequence."), true);
            return InteractionResultHolder.m_19096_(stack);
        }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level,
                List<Component> tooltip, TooltipFlag flag) {
            // The species and growth lines appear only when readInjector parses the stack; the
            // usage lines always show.
            VialData data = readInjector(stack);
            if (data != null) {
                tooltip.add(Component.m_237113_("Contained symbiote: "
                        + data.speciesName()));
                tooltip.add(Component.m_237113_("Growth: " + data.growth()));
            }
            tooltip.add(Component.m_237113_(
                    "Produced by a Vial Injector Station; not crafted directly.")
                    .m_130940_(ChatFormatting.GRAY));
            tooltip.add(Component.m_237113_(
                    "Right-click to release this exact symbiote onto yourself and begin bonding.")
                    .m_130940_(ChatFormatting.AQUA));
        }
    }

    public static final class ReinforcedEmptyVialItem extends Item {
        public ReinforcedEmptyVialItem(Properties properties) { super(properties); }
        /**
         * Only a SymbioteMassEntity that reports canBeCaptured is handled; every other target
         * returns PASS.
         */
        @Override public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
            if (target instanceof SymbioteMassEntity mass && mass.canBeCaptured()) {
                // The side with f_46443_ set returns SUCCESS at once, and the capture runs on the
                // other side.
                if (player.m_9236_().f_46443_) return InteractionResult.SUCCESS;
                ResourceLocation addonId = mass.getAddonSpeciesId();
                // An addon mass with no vial registration returns FAIL without any message, unlike
                // the built-in case below.
                if (addonId != null && AddonSymbioteVialRegistry.find(addonId) == null) return InteractionResult.FAIL;
                if (addonId == null && !mass.getVariant().hasContainmentVial()) {
                    if (player instanceof ServerPlayer sp) {
                        sp.m_5661_(Component.m_237113_("This symbiote strain can no longer be stored in a reinforced vial."), true);
                    }
                    return InteractionResult.FAIL;
                }
                // Addon vials come from their registry. Built-in vials get growth, refused host
                // and identity through filledVial, with true passed in both cases.
                ItemStack filled = addonId != null
                        ? AddonSymbioteVialRegistry.stack(addonId, true)
                        : filledVial(mass.getVariant(), mass.getConsumedSymbiotes(), true, mass.getRefusedHostPlayerUuid(), mass.getSymbioteIdentity());
                // An empty result stops the capture before the mass or the held stack is touched.
                if (filled.m_41619_()) return InteractionResult.FAIL;
                // Addon stacks receive these keys here because the registry call does not take
                // them as arguments. Growth is written only when above 0, while identity is always
                // written.
                if (addonId != null) {
                    if (mass.getConsumedSymbiotes() > 0) filled.m_41784_().m_128405_("Growth", mass.getConsumedSymbiotes());
                    filled.m_41784_().m_128362_("SymbioteIdentity", mass.getSymbioteIdentity());
                    if (mass.getRefusedHostPlayerUuid() != null) filled.m_41784_().m_128362_("RefusedHostPlayer", mass.getRefusedHostPlayerUuid());
                }
                // RemovalWeakTicks is written only while the mass is weakened; GeneticVisualScale
                // is always written.
                if (mass.isRemovalWeakened()) filled.m_41784_().m_128356_("RemovalWeakTicks",mass.removalWeakTicksRemaining());
                filled.m_41784_().m_128350_("GeneticVisualScale",mass.getGeneticVisualScale());
                mass.writeBondHistory(filled);
                // This must follow writeBondHistory so the genome is added to the existing
                // BondHistory compound. A fresh compound is used when no type-10 BondHistory is
                // present.
                if (mass.getVariant()==SymbioteVariant.HYBRID&&!mass.getHybridGenome().m_128456_()) {
                    CompoundTag history = filled.m_41784_().m_128425_("BondHistory",10)
                            ? filled.m_41784_().m_128469_("BondHistory") : new CompoundTag();
                    history.m_128365_("HybridGenome",mass.getHybridGenome()); filled.m_41784_().m_128365_("BondHistory",history);
                }
                player.m_9236_().m_5594_(null, mass.m_20183_(), SoundEvents.f_11770_, SoundSource.PLAYERS, 1f, 0.72f);
                // The mass is discarded only after the filled vial has been swapped in for one
                // held item.
                VialStackExchange.replaceOne(player, hand, stack, filled);
                mass.m_146870_(); return InteractionResult.CONSUME;
            }
            return InteractionResult.PASS;
        }
    }

    /*
     * Defines a reinforced symbiote vial item, a scanner item and the chat report they share for
     * symbiote mass entities. The vial names itself from its variant or from a stored hybrid genome,
     * and passes every inventory tick to VialBreakoutLogic. When used on a block on the server, it
     * builds a SymbioteMassEntity from the data in the stack's tag, places it, and swaps the stack for
     * an empty reinforced vial only after the level accepts the entity. The scanner, used on a living
     * target, finds either that mass, a mass hosting the target, or a bonded player's profile, then
     * records research and prints a report through showVariantInfo.
     */

    /**
     * Each instance carries one fixed SymbioteVariant that is set at construction, so naming,
     * breakout ticking and placement all branch on the same value for every stack of this item.
     */
    public static final class ReinforcedSymbioteVialItem extends Item {
        private final SymbioteVariant variant;
        public ReinforcedSymbioteVialItem(SymbioteVariant variant, Item.Properties props){ super(props); this.variant=variant; }
        public SymbioteVariant variant(){ return variant; }
        @Override
        public Component m_7626_(ItemStack stack) {
            // A hybrid-specific name needs the whole chain to exist: a tag on the stack, a
            // compound "BondHistory", and inside it a compound "HybridGenome". If any link is
            // missing, including for every non-hybrid variant, the code falls through to the
            // variant's own full display name plus the same suffix.
            if (variant == SymbioteVariant.HYBRID && stack.m_41782_()) {
                CompoundTag tag = stack.m_41783_();
                // 10 is the NBT type id of a compound tag
                if (tag.m_128425_("BondHistory", 10)) {
                    CompoundTag history = tag.m_128469_("BondHistory");
                    if (history.m_128425_("HybridGenome", 10)) {
                        String id = HybridGenome.profileId(history.m_128469_("HybridGenome"));
                        return Component.m_237113_(HybridGenome.phenotypeLabel(id) + " Reinforced Symbiote Vial");
                    }
                }
            }
            return Component.m_237113_(variant.fullDisplayName() + " Reinforced Symbiote Vial");
        }
        @Override
        public void m_6883_(ItemStack stack, Level level, Entity e, int slot, boolean selected) {
            super.m_6883_(stack, level, e, slot, selected);
            // The superclass tick runs first, then the shared breakout logic. It receives the
            // owning entity, this vial's variant and a literal true as its final argument on every
            // tick, selected or not.
            VialBreakoutLogic.inventoryTick(stack, level, e, variant, true);
        }
        @Override
        public InteractionResult m_6225_(UseOnContext context) {
            // Hybrid and Voidborn vials can never be emptied onto a block. They fail here on both
            // client and server, before any entity is created.
            if (variant == SymbioteVariant.HYBRID || variant == SymbioteVariant.VOIDBORN) {
                return InteractionResult.FAIL;
            }
            // Off the server nothing is spawned, and SUCCESS is returned. All entity creation, tag
            // reading and vial replacement happen only on the ServerLevel path.
            if (!(context.m_43725_() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
            BlockPos place = context.m_8083_().m_121945_(context.m_43719_());
            SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
            // If the entity type yields no entity, placement fails and the vial stays filled.
            if (mass == null) return InteractionResult.FAIL;
            mass.setVariant(variant);
            mass.readBondHistory(context.m_43722_());
            if (variant == SymbioteVariant.HYBRID && context.m_43722_().m_41782_()) {
                CompoundTag tag = context.m_43722_().m_41783_();
                if (tag.m_128425_("BondHistory", 10)) {
                    CompoundTag history = tag.m_128469_("BondHistory");
                    if (history.m_128425_("HybridGenome", 10)) {
                        mass.setHybridGenome(history.m_128469_("HybridGenome"));
                    }
                }
            }
            // Each optional field is copied only when the stack has a tag and the key is present,
            // so a missing key leaves the mass's own default in place instead of overwriting it.
            if (context.m_43722_().m_41782_() && context.m_43722_().m_41783_().m_128403_("SymbioteIdentity")) mass.setSymbioteIdentity(context.m_43722_().m_41783_().m_128342_("SymbioteIdentity"));
            // With no tag at all, growth is forced to 0 rather than read, and it becomes the
            // mass's consumed-symbiote count.
            int growth = context.m_43722_().m_41782_() ? context.m_43722_().m_41783_().m_128451_("Growth") : 0;
            mass.setConsumedSymbiotesForContainment(growth);
            if (context.m_43722_().m_41782_() && context.m_43722_().m_41783_().m_128403_("RefusedHostPlayer")) mass.setRefusedHostPlayerUuid(context.m_43722_().m_41783_().m_128342_("RefusedHostPlayer"));
            if (context.m_43722_().m_41782_() && context.m_43722_().m_41783_().m_128441_("GeneticVisualScale")) mass.setGeneticVisualScale(context.m_43722_().m_41783_().m_128457_("GeneticVisualScale"));
            boolean removalWeak = false;
            if (context.m_43722_().m_41782_() && context.m_43722_().m_41783_().m_128441_("RemovalWeakTicks")) {
                // Negative stored values are clamped to 0 and count as no weakness. Large values
                // are capped to fit an int, so 5,000,000,000 ticks becomes 2,147,483,647.
                long ticks = Math.max(0L, context.m_43722_().m_41783_().m_128454_("RemovalWeakTicks"));
                if (ticks > 0L) {
                    mass.setRemovalWeaknessTicks((int)Math.min(Integer.MAX_VALUE, ticks));
                    removalWeak = true;
                }
            }
            // The mass is centred on the chosen block in x and z and raised 0.05 above its floor,
            // with both angle arguments set to zero.
            mass.m_7678_(place.m_123341_()+0.5, place.m_123342_()+0.05, place.m_123343_()+0.5, 0F, 0F);
            // A weakened mass starts at 20% of m_21233_() but never below 1. For example, 50 gives
            // 10, and 4 gives 0.8, which is raised to 1. Otherwise it starts at the full
            // m_21233_() value.
            mass.m_21153_(removalWeak ? Math.max(1F, mass.m_21233_() * 0.20F) : mass.m_21233_());
            // Both level checks come before the vial is touched. If either fails, the method
            // returns FAIL with the filled stack intact, so no symbiote is lost.
            if (!level.m_45786_(mass)) return InteractionResult.FAIL;
            if (!level.m_7967_(mass)) return InteractionResult.FAIL;
            Player player = context.m_43723_();
            // The empty reinforced vial replaces exactly one filled vial in the used hand. When
            // the context carries no player, the stack is left as it was even though the mass was
            // spawned.
            if (player != null) VialStackExchange.replaceOne(player, context.m_43724_(), context.m_43722_(), new ItemStack(REINFORCED_EMPTY_VIAL.get()));
            return InteractionResult.CONSUME;
        }
    }

    /**
     * The scanner works only when used on a living entity. Every server-side outcome returns
     * CONSUME, including a failed scan, but the stack takes damage only on a successful one.
     */
    public static final class SymbioteScannerItem extends Item {
        public SymbioteScannerItem(Item.Properties props){ super(props); }
        @Override
        public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
            // Client calls return SUCCESS with no messages, research or damage. The report is
            // built only for a ServerPlayer.
            if (!(player instanceof ServerPlayer sp)) return InteractionResult.SUCCESS;
            // A direct hit on a mass takes priority. Otherwise the target is treated as a possible
            // host, and a nearby mass bound to it is looked up.
            SymbioteMassEntity mass = target instanceof SymbioteMassEntity m ? m : findHostedMass(sp.m_284548_(), target);
            if (mass != null) {
                SymbioteResearch.record(sp, mass.getSpeciesId());
                // The addon line appears only when the mass reports a non-null addon species id.
                // It shows the mass's display name next to its species id.
                if (mass.getAddonSpeciesId() != null) sp.m_213846_(Component.m_237113_("Addon species: " + mass.m_7755_().getString() + " (" + mass.getSpeciesId() + ")"));
                showVariantInfo(sp, mass.getVariant(), mass.getConsumedSymbiotes(), mass.getHostedEntity(), mass.isFormerPlayerDrop());
                sp.m_213846_(Component.m_237113_("Current health: " + String.format(Locale.ROOT, "%.1f", mass.m_21223_()) + "/" + String.format(Locale.ROOT, "%.1f", mass.m_21233_()) + " HP"));
                // m_41622_ is called with an amount of 1 only after a successful scan. Its
                // callback passes the hand used, so the effect lands on that hand's item.
                stack.m_41622_(1, sp, p -> p.m_21190_(hand));
                return InteractionResult.CONSUME;
            }
            if (target instanceof ServerPlayer other) {
                // Players are scanned through the tracker's stored profile rather than an entity.
                // A missing profile, or one whose stage is not bonded, falls through to the
                // no-biology message.
                SymbioteProfile prof = SymbioteTracker.get(other.m_284548_()).peek(other.m_20148_());
                if (prof != null && prof.stage.isBonded()) {
                    SymbioteVariant v = SymbioteVariant.forPlayer(other);
                    // The profile's own variant id is recorded when it is non-null and not blank.
                    // Otherwise the id of the variant resolved for that player is used instead.
                    SymbioteResearch.record(sp, prof.variantId != null && !prof.variantId.isBlank() ? prof.variantId : v.id());
                    // Bonded players are reported with zero growth and never flagged as a former
                    // player symbiote. Their hunger, bond percentage and trust come from the
                    // profile on the next line.
                    showVariantInfo(sp, v, 0, other, false);
                    sp.m_213846_(Component.m_237113_("Host hunger: " + prof.hunger + "% | Bond: " + BondScale.toPercent(prof.bond) + "% | Trust: " + prof.trust + "%"));
                    stack.m_41622_(1, sp, p -> p.m_21190_(hand));
                    return InteractionResult.CONSUME;
                }
            }
            // The failure message is sent with a true flag, unlike the report lines, which all go
            // through m_213846_.
            sp.m_5661_(Component.m_237113_("No symbiote biology detected."), true);
            return InteractionResult.CONSUME;
        }
    }

    /**
     * Searches masses inside the host's m_20191_() box grown by 2.0 in each direction, kept only
     * if they pass LivingEntity::m_6084_. It returns the first whose hosted entity is the very
     * same object as host (== identity), or null when none is in range.
     */
    @Nullable
    public static SymbioteMassEntity findHostedMass(ServerLevel level, LivingEntity host) {
        for (SymbioteMassEntity m : level.m_6443_(SymbioteMassEntity.class, host.m_20191_().m_82400_(2.0), LivingEntity::m_6084_)) {
            if (m.getHostedEntity() == host) return m;
        }
        return null;
    }

    /**
     * Prints a fixed sequence of chat lines to one player. Growth affects only the displayed scale
     * factor, and host and formerPlayer affect only the host line. Everything else comes from the
     * variant or its phenotype.
     */
    public static void showVariantInfo(ServerPlayer player, SymbioteVariant variant, int growth, @Nullable LivingEntity host, boolean formerPlayer) {
        SymbioteVariant.MobPhenotype phenotype = variant.mobPhenotype();
        // The health shown comes from the balance table, not a live entity. It is rounded half up,
        // so a max health of 37.5 prints as 38.
        int hp = (int)Math.round(SymbioteBalance.stats(variant).maxHealth());
        String aggression = switch (variant) {
            case MIRRA -> "Extremely aggressive toward living targets";
            case NETHERRACK -> "Aggressive hunter; actively seeks combat";
            case DESICORIAN -> "Extreme; violence and devouring are its only takeover goals";
            case ECLIPSE -> "Aggressive but defensive; prioritizes strong threats";
            case THALASEL -> "Primal survival hunter; increasingly aggressive as hunger falls";
            case ROSE -> "Low; kind and curious, irritable when overstimulated";
            case VOIDBORN -> "Controlled and selective; stalks threats and fiercely protects its domain, host, and chosen allies";
            case ORRYX -> "Usually restrained, but increasingly assertive in dangerous combat and completely dominant after resurrection";
            case GOLDEN_KNIGHT -> "Low aggression toward ordinary life; intense retaliation once it considers the host or allies worth protecting";
            case CYANIDE -> "Extremely offensive; hunts through poison pressure, corrosion, gas control and sustained Predator aggression";
            // Variants without a dedicated line fall back to their phenotype's generic text. These
            // inner switch expressions have no default branch, so adding a MobPhenotype constant
            // stops this from compiling until every switch covers it.
            default -> switch (phenotype) { case GUARDIAN -> "Defensive / curious"; case PREDATOR -> "Aggressive hunter"; case ROYAL -> "Selective dominance"; case ANOMALIES -> "Extremely aggressive"; case NEGATIVE -> "Protective / exorcist"; };
        };
        // The weakness and bond-potential switches list more variants than the aggression switch.
        // For example, VEYL gets custom weakness text but phenotype-based aggression text, and
        // VHARAXIS is special-cased only for bond potential.
        String weakness = switch (variant) {
            case MIRRA -> "Loud/high-frequency sound, lightning/electricity (2x), very fast hunger drain, low defenses";
            case NETHERRACK -> "Water exposure, reduced movement speed, very high food demand";
            case DESICORIAN -> "Fire (1.5x)";
            case ECLIPSE -> "Fire and sonic attacks (1.5x), reduced mobility under Living Armor, low-stamina control instability";
            case THALASEL -> "Fire (2x), land weakness, hot-biome stress, extremely fast hunger drain; loud sound has no effect";
            case ROSE -> "Loud noises: Warden sonic attacks/roars, sculk shriekers, explosions, bells, thunder and other major sound shocks";
            case VOIDBORN -> "Pride and territorial fixation; may resist a weak host and overcommit to defending its chosen domain";
            case ORRYX -> "Extreme heat, high-frequency sound, and severe cold; cold reduces movement, strength and regeneration";
            case GOLDEN_KNIGHT -> "Overwhelming curiosity, punitive demands below 50% Bond, and overprotective restraint after repeated near-death incidents";
            case CYANIDE -> "Fire and high-frequency sound remain Predator vulnerabilities; toxins are ineffective against Cyanide";
            case VEYL -> "Extreme heat, high-frequency sound, energy exhaustion";
            case VIRELLE -> "Fire only; immune to loud/sonic disruption";
            case LUXUMBRA -> "Cold, sonic/vibration/microwave disruption, deprivation of day/night/meat/sugar";
            case PRAETYR -> "Fire (2.0x damage), only 7 extra hearts, reduced defensive assistance, half stamina regeneration at night, camouflage disruption when struck";
            case RAVOK -> "Flame (1.5x), bells/high-pitch sound force it inside the host, accelerated hunger drain";
            case MAUL -> "Poison; slightly increased hunger";
            case AGENT -> "Fire, explosions, and sound";
            default -> switch (phenotype) { case GUARDIAN -> "Phenotype-dependent"; case PREDATOR -> "Phenotype-dependent"; case ROYAL -> "Heat/sound resistance varies"; case ANOMALIES -> "Unstable biology"; case NEGATIVE -> "Few ordinary metabolic weaknesses"; };
        };
        String bondPotential = switch (variant) {
            case MIRRA -> "Violent early bond with frequent control; respect rises through shared combat, but bloodlust/combat/boredom can still trigger seizures later";
            case NETHERRACK -> "High control pressure; frequently hunts through the host during aggressive encounters";
            case DESICORIAN -> "Extremely volatile; takeover is frequent at low/medium bond, calms sharply at high bond, but crowds can trigger slaughter control";
            case ECLIPSE -> "Rare control; mainly seizes the host in severe danger, with low stamina making control more difficult";
            case THALASEL -> "Rare while fed; below 70% hunger it increasingly seizes control to hunt, feed, or reach water; low host health prioritizes escape";
            case ROSE -> "Cooperative under normal conditions; only loud-noise stress can trigger involuntary control";
            case VOIDBORN -> "Demanding partnership; highly protective but may disobey or seize initiative if it judges the host weak or tactically reckless";
            case ORRYX -> "Host normally retains control; Orryx may briefly intervene in dangerous combat and fully controls the body after resurrection until the host is completely recovered";
            case GOLDEN_KNIGHT -> "Below 50% Bond it treats the host as a tool for exploration and can become dangerous if repeatedly ignored; above 50% Bond it becomes fiercely protective and may forcibly remove the host from danger";
            case CYANIDE -> "Predator-level control pressure; favors ruthless solutions and increasingly adapts when the same threat keeps hurting the host";
            case VEYL -> "High power; elevated rejection risk until respect is earned";
            case VIRELLE -> "Moderate control early; increasingly cooperative with Bond/Trust";
            case LUXUMBRA -> "Low reactive control; high Trust makes it defer, deprivation makes it possessive";
            case PRAETYR -> "Very low control; cooperative, quiet, ambush-focused, and strongly environment-aware";
            case RAVOK -> "Usually cooperative, but may seize movement in extreme danger to eliminate a threat";
            case MAUL -> "Absolute loyalty; only takes control to protect a critically wounded host";
            case AGENT -> "Always 100% compatible and fully bonded; no demands or involuntary control";
            case VHARAXIS -> "Very difficult; judges the host, hunts the greatest threat, and may seize control at very low Trust to finish weakened prey";
            default -> switch (phenotype) { case GUARDIAN -> "Usually cooperative and relatively easy to stabilize"; case PREDATOR -> "Slow Bond/Trust growth; strong hunting instincts"; case ROYAL -> "Strong-willed partnership; higher control pressure"; case ANOMALIES -> "Very high control pressure and volatile bonding"; case NEGATIVE -> "Permanent full trust/bond behavior once bonded"; };
        };
        player.m_213846_(Component.m_237113_("=== " + variant.fullDisplayName() + " ==="));
        player.m_213846_(Component.m_237113_("Phenotype: " + phenotype.name() + " | Gender: " + variant.genderDisplayName() + " | Estimated mass health: " + hp + " HP"));
        // Blank monikers and dossier summaries are skipped entirely, so the report can be two
        // lines shorter for some variants.
        if (!variant.moniker().isBlank()) player.m_213846_(Component.m_237113_("Moniker: " + variant.moniker()));
        // Each colour is printed as six uppercase hex digits with leading zeros, so 0x00FF0A
        // becomes #00FF0A.
        player.m_213846_(Component.m_237113_(String.format(Locale.ROOT, "Colors: #%06X / #%06X | Control: %s", variant.primaryColor(), variant.secondaryColor(), variant.controlRating())));
        if (!variant.dossierSummary().isBlank()) player.m_213846_(Component.m_237113_("Dossier: " + variant.dossierSummary()));
        player.m_213846_(Component.m_237113_("Personality: " + personalityFor(variant)));
        // The scale factor grows by 0.12 per growth point and is printed to two decimals. For
        // example, growth 5 shows x1.60, and growth 0 shows x1.00.
        player.m_213846_(Component.m_237113_("Aggression: " + aggression + " | Growth: " + growth + " (scale x" + String.format(Locale.ROOT, "%.2f", 1.0 + growth * 0.12) + ")"));
        player.m_213846_(Component.m_237113_("Hunger: N/A while wild/mob-hosted; tracked after player bonding"));
        // A null host prints "None". Otherwise the host's m_7755_() text is used.
        player.m_213846_(Component.m_237113_("Host: " + (host == null ? "None" : host.m_7755_().getString()) + " | Former player symbiote: " + (formerPlayer ? "YES" : "NO")));
        player.m_213846_(Component.m_237113_("Bond potential: " + bondPotential));
        player.m_213846_(Component.m_237113_("Weaknesses: " + weakness));
    }

    /*
     * Bundles the expansion's symbiote items and the personality text for each variant; every item
     * handler does its work only when the level is a ServerLevel and the player a ServerPlayer. The
     * Sonic Disruptor pulses nearby symbiote masses and marked players. The Nutrient Pack and Bond
     * Catalyst act only on a player whose SymbioteProfile is bonded, and the catalyst shares one
     * persistent-data key with catalystActive, which reads its deadline back. The Genetic Culture and
     * Regrowth Capsule read the same NBT layout (Variant, BondProfile, Integrity and others) on an
     * item stack, one for tooltips and one to spawn a SymbioteMassEntity.
     */
    /**
     * Only static nested item classes and static helpers live here, so the class is never meant to
     * hold per-instance state.
     */
    /**
     * The switch expression has no default branch, so it must name every SymbioteVariant constant;
     * adding a variant without a case here stops the code compiling. RESERVED_A and RESERVED_B
     * share one placeholder line.
     */
    private static String personalityFor(SymbioteVariant variant) {
        return switch (variant) {
            case MIRRA -> "Violent Royal that cannot stand nearby living pulses; hostile early in the bond but slowly learns respect through fighting beside its host";
            case NETHERRACK -> "The Nether Hound; a hunting-obsessed Guardian with a heavy living netherrack body and frequent aggressive control";
            case DESICORIAN -> "The Desecrator; an extremely volatile Royal driven by desecration that only takes control to kill or devour";
            case ECLIPSE -> "The Black Sun; aggressive and confident but cooperative, specializing in heavy defense and protection against dangerous enemies";
            case THALASEL -> "Primal, animalistic Royal focused on survival and hunger; respects a well-fed host, craves oceans and aquatic meat, and becomes apathetically predatory as food falls";
            case ROSE -> "Kind, irritable, and curious Guardian; gentle by default but easily overwhelmed by loud noise";
            case VOIDBORN -> "Quiet, calculating, fiercely territorial Guardian/Predator Hybrid; patient stalker, ruthless protector, proud adaptive hunter, and constantly curious about new forms";
            case ORRYX -> "Childlike curiosity toward plants, flowers, trees and unusual animals; proud, initially distrustful, protective, arrogant about its superior physical ability, and deeply uncomfortable in cold biomes";
            case GOLDEN_KNIGHT -> "Overly curious, demanding, and increasingly overprotective; rewards cooperation, assists with mining, and becomes controlling when it believes its host is seeking danger";
            case CYANIDE -> "Sadistic, volatile and predatory; enjoys poisoning threats, spreading corrosive pressure and learning how repeated attacks affect its biomass";
            case VEYL -> "Proud, intelligent, possessive; treats its host as sovereign";
            case VIRELLE -> "Extremely curious, observant, cautious, and defensive";
            case LUXUMBRA -> "Cold, dryly morbid archivist; possessive, curious about ruin and crisis, protective of what its host loves";
            case PRAETYR -> "The Bloom / The Hothead; plant-mimic ambusher with 400 stamina, six vine tendrils, 5 unarmed damage, 4-damage blinding passive jabs at 7 blocks, 12-block manual ability reach, Speed II, daytime Regeneration II, adaptation-based environmental respiration, living-armor silence, and seismic root-sense";
            case RAVOK -> "Aggressive, villager-protective, and curious Negative with powerful long-range tendrils";
            case MAUL -> "Absolutely submissive Negative devoted to protecting its host; unusually strong, mobile, regenerative, and immune to fire and sound";
            case AGENT -> "Calm, fully compatible Royal variant with no demanding personality; defensive and ranged-focused but physically weaker than most Royals";
            case VHARAXIS -> "Ruthless Mythic Predator built around marking, pursuing, adapting to, and executing the strongest prey";
            case GUARDIAN -> "Protective, cautious, and relatively docile";
            case PREDATOR -> "Restless, territorial, and prey-driven";
            case ROYAL -> "Proud, dominant, and selective";
            case ANOMALY -> "Erratic, invasive, and aggressively adaptive";
            case NEGATIVE -> "Calm toward hosts, feared by other symbiotes";
            case FAESARAL -> "Highly active, predatory, and intensely protective";
            case PLASMA -> "Fast, aggressive, energetic Royal";
            case VIRIDIAN -> "Protective Guardian with poisonous aggression";
            case MAEVE -> "Protective Royal focused on host survival";
            case VEXREN -> "Quiet, observant Predator that escalates under danger";
            case TENACITY -> "Persistent hunter that dislikes abandoning prey";
            case HYPERION -> "Patient Anomaly stalker that studies living targets";
            case REAPER -> "Extremely aggressive high-speed Predator";
            case BLIGHT -> "Curious exterior hiding an assassin instinct";
            case NEXUS -> "Playful, curious Royal with strong protective instincts";
            case JUGGERNAUT -> "Heroic Predator that prefers protecting others";
            case BIOHAZARD -> "Calm until crisis, then violently survival-driven";
            case NOCTYRA -> "Curious Anomaly with strong survival instincts";
            case NYCTUS -> "Playful, observant, dangerous assassin Predator";
            case VAELTHORN -> "Calm, proud and surgical Royal; the King Of Toxins currently uses a reworked Agent-style armor shell while its dedicated thorn-blade combat kit is being developed";
            case HYBRID -> "Artificially grown blend whose temperament and instincts are inherited from both living parents";
            case COLOSSUS -> "Hungry, proud, and protective; prefers overwhelming physical strength and carefully hoards stored biomass for moments when brute force is needed";
            case VESPERA -> "Gentle Negative devoted to protection and healing";
            case ALL_BLACK -> "Ancient, calm, absolute, and terrifying; speaks as a sovereign rather than a passenger";
            case RESERVED_A, RESERVED_B -> "Unavailable legacy identity slot";
        };
    }

    public static final class SonicDisruptorItem extends Item {
        public SonicDisruptorItem(Properties props) { super(props); }
        /**
         * The whole effect runs server-side; the stack is returned on both sides with the level's
         * f_46443_ flag passed through.
         */
        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            var used = player.m_21120_(hand);
            if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
                // Counts both the masses disrupted and the marked players hit, and that total is
                // what the action-bar message reports.
                int affected = 0;
                // The radius comes from config but is raised to at least 1.0, so a zero or
                // negative setting still gives a small pulse around the user.
                double radius = Math.max(1.0, ApexConfig.d("machines.sonicDisruptorRadius"));
                for (SymbioteMassEntity mass : server.m_6443_(SymbioteMassEntity.class, sp.m_20191_().m_82400_(radius), LivingEntity::m_6084_)) {
                    // VIRELLE and THALASEL masses are left untouched and not counted.
                    if (mass.getVariant() == SymbioteVariant.VIRELLE || mass.getVariant() == SymbioteVariant.THALASEL) continue;
                    // The tick count from config is likewise clamped to at least 1.
                    mass.applySonicDisruption(Math.max(1, ApexConfig.i("machines.sonicDisruptorTicks")));
                    affected++;
                }
                // Reaches marked players outside the box above: any other player whose m_20280_
                // value against the user is at most 144.0 and who passes VeylState.isMarked.
                for (ServerPlayer other : server.m_6907_()) {
                    if (other == sp || other.m_20280_(sp) > 144.0 || !VeylState.isMarked(other)) continue;
                    // A marked player with no profile is skipped and not counted, because there is
                    // nothing to set grieving on.
                    SymbioteProfile otherProfile = SymbioteTracker.get(server).peek(other.m_20148_());
                    if (otherProfile != null) {
                        // Takes the later of the existing deadline and now plus 160, so a pulse
                        // never shortens grieving already in progress; with grievingUntil 1000 at
                        // time 900 it stays max(1000, 1060) = 1060.
                        otherProfile.grievingUntil = Math.max(otherProfile.grievingUntil, server.m_46467_() + 160L);
                        TendrilMantle.dismiss(other, server);
                        affected++;
                    }
                }
                server.m_8767_(ParticleTypes.f_235902_, sp.m_20185_(), sp.m_20186_() + 1.0, sp.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
                server.m_5594_(null, sp.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 0.7F, 1.35F);
                used.m_41622_(1, sp, user -> user.m_21190_(hand));
                sp.m_5661_(Component.m_237113_("Sonic pulse disrupted " + affected + " symbiote target(s)."), true);
                // The 80 cooldown is set on this item only after a pulse has fired, whether or not
                // anything was hit.
                sp.m_36335_().m_41524_(this, 80);
            }
            return InteractionResultHolder.m_19092_(used, level.f_46443_);
        }
    }

    public static final class NutrientPackItem extends Item {
        public NutrientPackItem(Properties props) { super(props); }
        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            var used = player.m_21120_(hand);
            if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
                SymbioteProfile profile = SymbioteTracker.get(server).peek(sp.m_20148_());
                // Without a bonded profile the pack is refused with a fail result before any
                // hunger change or stack shrink, so the item is kept.
                if (profile == null || !profile.stage.isBonded()) {
                    sp.m_5661_(Component.m_237113_("No bonded symbiote can consume this."), true);
                    return InteractionResultHolder.m_19100_(used);
                }
                // Adds a fixed 35 hunger per pack; any cap is up to SymbioteProfile.addHunger.
                profile.addHunger(35);
                // Persisting right after the change writes the new hunger back for this player, so
                // it is not lost between the tracker and saved data.
                SymbioteTracker.get(server).persist(sp);
                // One item is used up unless the player's ability flag f_35937_ is set, in which
                // case the stack stays whole.
                if (!sp.m_150110_().f_35937_) used.m_41774_(1);
                server.m_5594_(null, sp.m_20183_(), SoundEvents.f_11970_, SoundSource.PLAYERS, 0.7F, 0.75F);
            }
            return InteractionResultHolder.m_19092_(used, level.f_46443_);
        }
    }

    public static final class BondCatalystItem extends Item {
        public BondCatalystItem(Properties props) { super(props); }
        @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
            var used = player.m_21120_(hand);
            if (level instanceof ServerLevel server && player instanceof ServerPlayer sp) {
                SymbioteProfile profile = SymbioteTracker.get(server).peek(sp.m_20148_());
                // A player with no bonded symbiote gets a plain fail with no message and keeps the
                // item.
                if (profile == null || !profile.stage.isBonded()) return InteractionResultHolder.m_19100_(used);
                // Stores an absolute deadline, not a duration, under the key catalystActive reads.
                // Using another catalyst overwrites it instead of adding: used at time 5000 it
                // stores 17000; used again at 10000 it stores 22000, not 29000.
                sp.getPersistentData().m_128356_("symbiotesunleashed_bond_catalyst_until", server.m_46467_() + 12000L);
                if (!sp.m_150110_().f_35937_) used.m_41774_(1);
                sp.m_5661_(Component.m_237113_("Bond Catalyst active for 10 minutes: relationship gains are amplified."), true);
            }
            return InteractionResultHolder.m_19092_(used, level.f_46443_);
        }
    }

    public static final class GeneticCultureItem extends Item {
        public GeneticCultureItem(Properties props) { super(props); }
        /**
         * Builds the tooltip purely from the stack's tag, so it works client-side with no world
         * access; a stack with no tag only gets the unprepared line.
         */
        @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            if (stack.m_41782_()) {
                SymbioteVariant variant = SymbioteVariant.byId(stack.m_41783_().m_128461_("Variant"));
                // An unknown or missing Variant id gives null from byId, and the two variant lines
                // are then left out instead of failing.
                if (variant != null) {
                    tooltip.add(Component.m_237113_("Viable culture: " + variant.fullDisplayName()));
                    tooltip.add(Component.m_237113_("Phenotype: " + variant.phenotypeDisplayName()));
                }
                // Type 10 is the NBT compound tag id, so the bond lines appear only when
                // BondProfile is stored as a compound.
                if (stack.m_41783_().m_128425_("BondProfile", 10)) {
                    SymbioteProfile profile = SymbioteProfile.load(stack.m_41783_().m_128469_("BondProfile"));
                    tooltip.add(Component.m_237113_("Bond preserved: " + BondScale.toPercent(profile.bond) + "%"));
                    tooltip.add(Component.m_237113_("Compatibility preserved: " + profile.compatibility + "%"));
                }
                tooltip.add(Component.m_237113_("DNA integrity: " + stack.m_41783_().m_128451_("Integrity") + "%"));
                if (stack.m_41783_().m_128471_("CloneMode")) tooltip.add(Component.m_237113_("Clone culture: new individual identity"));
                if (stack.m_41783_().m_128441_("GeneticDrift")) tooltip.add(Component.m_237113_("Genetic drift: " + stack.m_41783_().m_128461_("GeneticDrift")));
            }
            // The closing hint depends only on the Sequenced flag, so a tagged but unsequenced
            // stack can show variant and bond lines followed by the red unprepared line.
            if (stack.m_41782_() && stack.m_41783_().m_128471_("Sequenced")) {
                tooltip.add(Component.m_237113_("Synthesized from Sequenced DNA + Nutrient Pack.").m_130940_(ChatFormatting.GRAY));
                tooltip.add(Component.m_237113_("Grow in an Incubation Tank.").m_130940_(ChatFormatting.AQUA));
            } else {
                tooltip.add(Component.m_237113_("Unprepared culture. Synthesize a viable culture in a DNA Sequencer.").m_130940_(ChatFormatting.RED));
            }
        }
    }

    public static final class EmergencyRegrowthCapsuleItem extends Item {
        public EmergencyRegrowthCapsuleItem(Properties props) { super(props); }

        @Override
        public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
            // Only the Loaded flag decides which text appears; a loaded capsule with an unreadable
            // Variant still shows as loaded, naming "Unknown symbiote".
            if (stack.m_41782_() && stack.m_41783_().m_128471_("Loaded")) {
                SymbioteVariant variant = SymbioteVariant.byId(stack.m_41783_().m_128461_("Variant"));
                tooltip.add(Component.m_237113_("Loaded: " + (variant == null ? "Unknown symbiote" : variant.fullDisplayName())));
                tooltip.add(Component.m_237113_("Emergency regrowth preserves the original identity, bond, and compatibility."));
                tooltip.add(Component.m_237113_("The reconstructed mass emerges weak and stressed."));
            } else {
                tooltip.add(Component.m_237113_("Load a completed DNA sequence at a DNA Sequencer."));
            }
        }

        @Override
        public InteractionResult m_6225_(UseOnContext context) {
            // On the client, or with a non-server player, it returns early with the level's
            // f_46443_ flag and does nothing else.
            if (!(context.m_43725_() instanceof ServerLevel level) || !(context.m_43723_() instanceof ServerPlayer player)) {
                return InteractionResult.m_19078_(context.m_43725_().f_46443_);
            }
            ItemStack stack = context.m_43722_();
            // An empty capsule and an unreadable variant both return CONSUME without shrinking the
            // stack, so the click is taken but the capsule survives.
            if (!stack.m_41782_() || !stack.m_41783_().m_128471_("Loaded")) {
                player.m_5661_(Component.m_237113_("This Emergency Regrowth Capsule is empty."), true);
                return InteractionResult.CONSUME;
            }
            CompoundTag dna = stack.m_41783_();
            SymbioteVariant variant = SymbioteVariant.byId(dna.m_128461_("Variant"));
            if (variant == null) {
                player.m_5661_(Component.m_237113_("The capsule cannot read this genetic sequence."), true);
                return InteractionResult.CONSUME;
            }
            // The entity is created from the registered SYMBIOTE_MASS type and filled in fully
            // before it is added, so it joins the world already carrying its variant, scale and
            // identity.
            SymbioteMassEntity mass = (SymbioteMassEntity) ((EntityType) ModEntities.SYMBIOTE_MASS.get()).m_20615_(level);
            if (mass == null) return InteractionResult.FAIL;

            mass.setVariant(variant);
            if (dna.m_128441_("GeneticVisualScale")) mass.setGeneticVisualScale(dna.m_128457_("GeneticVisualScale"));
            // Keeping SymbioteIdentity when present makes the regrown mass the same individual,
            // unlike a clone culture.
            if (dna.m_128403_("SymbioteIdentity")) mass.setSymbioteIdentity(dna.m_128342_("SymbioteIdentity"));
            UUID owner = dna.m_128403_("OriginalHost") ? dna.m_128342_("OriginalHost") : player.m_20148_();
            CompoundTag profile = dna.m_128425_("BondProfile", 10) ? dna.m_128469_("BondProfile").m_6426_() : new CompoundTag();
            // Former-owner bond data is applied only when the stored profile is non-empty and
            // OriginalHost was recorded; otherwise the mass spawns with no prior bond.
            if (!profile.m_128456_() && dna.m_128403_("OriginalHost")) mass.initializeFormerPlayerDrop(owner, profile);
            // The mind snapshot is restored only at Integrity 60 or more, so a capsule at 59
            // regrows the body without the stored MindMemory.
            if (dna.m_128425_("MindMemory", 10) && dna.m_128451_("Integrity") >= 60) mass.setRevivalMindSnapshot(dna.m_128469_("MindMemory"));

            // The mass spawns in the block next to the clicked one, on the clicked face, centred
            // with +0.5 on x and z and lifted 0.05 on y.
            BlockPos pos = context.m_8083_().m_121945_(context.m_43719_());
            mass.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.05, pos.m_123343_() + 0.5, player.m_146908_(), 0.0F);
            // If the spot fails the level's check or the add fails, the method returns before
            // health, effects and stack use, so the capsule is kept, as the message says.
            if (!level.m_45786_(mass) || !level.m_7967_(mass)) {
                player.m_5661_(Component.m_237113_("The regrowth site is obstructed; the capsule was not consumed."), true);
                return InteractionResult.FAIL;
            }
            // Health is set after a successful add, to 35% of m_21233_ with a floor of 1; a value
            // of 40 gives 14, and 2 gives 0.7, which is raised to 1.
            mass.m_21153_(Math.max(1.0F, mass.m_21233_() * 0.35F));
            level.m_8767_(ParticleTypes.f_123789_, mass.m_20185_(), mass.m_20186_() + 0.5, mass.m_20189_(), 26, 0.4, 0.5, 0.4, 0.04);
            level.m_5594_(null, pos, SoundEvents.f_12388_, SoundSource.BLOCKS, 1.0F, 0.45F);
            // The capsule is spent only on this success path, and not when the player's f_35937_
            // flag is set.
            if (!player.m_150110_().f_35937_) stack.m_41774_(1);
            player.m_5661_(Component.m_237113_("Emergency regrowth complete. The reconstructed symbiote is weak but retains its original bond and compatibility."), true);
            return InteractionResult.CONSUME;
        }
    }

    /**
     * Gives false for a null player. Otherwise the catalyst is active while the stored deadline is
     * strictly later than the current time of the player's level, so at the exact deadline tick it
     * already reads as inactive.
     */
    public static boolean catalystActive(ServerPlayer player) {
        return player != null
            && player.getPersistentData().m_128454_("symbiotesunleashed_bond_catalyst_until") > player.m_284548_().m_46467_();
    }
}
