/*
 * Defines a green-tinted water fluid: a FluidType with water-like physics and sounds, a source
 * Fluid and a flowing Fluid, and the LiquidBlock that places the fluid in the world, all under the
 * symbiotesunleashed namespace. Each entry is a DeferredRegister supplier, which runs only when
 * its registry fires. Because of this, the source, the flowing fluid and the block can point at
 * each other through RegistryObjects in properties() without needing each other to exist first.
 */
package com.obdenix.symbiotesunleashed;

import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.common.SoundActions;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class BiohazardWaterContent {
    public static final DeferredRegister<FluidType> FLUID_TYPES =
            DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES, "symbiotesunleashed");
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(ForgeRegistries.FLUIDS, "symbiotesunleashed");
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "symbiotesunleashed");

    /**
     * The vanilla water textures are reused, and getTintColor supplies the green colour on top of
     * them.
     */
    private static final ResourceLocation WATER_STILL = new ResourceLocation("minecraft", "block/water_still");
    private static final ResourceLocation WATER_FLOW = new ResourceLocation("minecraft", "block/water_flow");
    private static final ResourceLocation WATER_OVERLAY = new ResourceLocation("minecraft", "block/water_overlay");
    /**
     * Packed ARGB: the high byte 0xFF makes it fully opaque, and the low 24 bits 0x39B54A give the
     * RGB colour.
     */
    private static final int BIOHAZARD_GREEN = 0xFF39B54A;

    /**
     * A fall distance modifier of 0 cancels accumulated fall distance for entities in the fluid.
     * canConvertToSource lets flowing blocks between sources turn into new sources. The canDrown,
     * canSwim and canExtinguish flags make entities treat the fluid like ordinary water.
     */
    public static final RegistryObject<FluidType> GREEN_WATER_TYPE =
            FLUID_TYPES.register("green_water", () -> new FluidType(FluidType.Properties.create()
                    .descriptionId("block.symbiotesunleashed.green_water")
                    .fallDistanceModifier(0.0F)
                    .density(1000)
                    .viscosity(1000)
                    .temperature(300)
                    .motionScale(0.014)
                    .canPushEntity(true)
                    .canSwim(true)
                    .canDrown(true)
                    .canExtinguish(true)
                    .canConvertToSource(true)
                    .supportsBoating(true)
                    .canHydrate(true)
                    .sound(SoundActions.BUCKET_FILL, SoundEvents.f_11781_)
                    .sound(SoundActions.BUCKET_EMPTY, SoundEvents.f_11778_)
                    .sound(SoundActions.FLUID_VAPORIZE, SoundEvents.f_11937_)) {
                // Client-only rendering hook. Forge calls it with a consumer, and the anonymous
                // extension passed in supplies the textures and the tint.
                @Override
                public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
                    consumer.accept(new IClientFluidTypeExtensions() {
                        @Override
                        public ResourceLocation getStillTexture() {
                            return WATER_STILL;
                        }

                        @Override
                        public ResourceLocation getFlowingTexture() {
                            return WATER_FLOW;
                        }

                        @Override
                        public ResourceLocation getOverlayTexture() {
                            return WATER_OVERLAY;
                        }

                        @Override
                        public int getTintColor() {
                            return BIOHAZARD_GREEN;
                        }
                    });
                }
            });

    /**
     * The source and the flowing fluid each build their own properties() object, but both point at
     * the same type, fluids and block, so they behave as one fluid.
     */
    public static final RegistryObject<ForgeFlowingFluid.Source> GREEN_WATER =
            FLUIDS.register("green_water", () -> new ForgeFlowingFluid.Source(properties()));
    public static final RegistryObject<ForgeFlowingFluid.Flowing> FLOWING_GREEN_WATER =
            FLUIDS.register("flowing_green_water", () -> new ForgeFlowingFluid.Flowing(properties()));
    /**
     * LiquidBlock receives the GREEN_WATER RegistryObject rather than the fluid itself, so the
     * fluid is resolved only after registration.
     */
    public static final RegistryObject<LiquidBlock> GREEN_WATER_BLOCK =
            BLOCKS.register("green_water", () -> new LiquidBlock(
                    GREEN_WATER,
                    BlockBehaviour.Properties.m_60926_(Blocks.f_49990_).m_222994_()));

    private BiohazardWaterContent() {}

    /**
     * Fluid spreading: slopeFindDistance 4 lets flow search up to 4 blocks for a way down, and
     * levelDecreasePerBlock 1 lowers the level by one per block, so on flat ground the fluid
     * spreads 7 blocks from a source. tickRate 5 spaces out flow updates by 5 ticks.
     */
    private static ForgeFlowingFluid.Properties properties() {
        return new ForgeFlowingFluid.Properties(GREEN_WATER_TYPE, GREEN_WATER, FLOWING_GREEN_WATER)
                .block(GREEN_WATER_BLOCK)
                .slopeFindDistance(4)
                .levelDecreasePerBlock(1)
                .tickRate(5)
                .explosionResistance(100.0F);
    }
}
