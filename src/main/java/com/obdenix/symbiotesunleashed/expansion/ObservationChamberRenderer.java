/*
 * Draws animated contents for several expansion blocks that share one block-entity type, picking a
 * routine from the block the entity's state belongs to. Most routines build a throwaway symbiote
 * mass entity as a model or draw item stacks from the entity's accessors, each inside a matched
 * pose push and pop so transforms never leak between parts. Motion comes from level game time plus
 * partial tick, so animation stays smooth between ticks and the renderer keeps no state of its
 * own.
 */
package com.obdenix.symbiotesunleashed.expansion;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The constructor keeps nothing from the context, so one stateless instance can serve every entity
 * of this type.
 */
public final class ObservationChamberRenderer implements BlockEntityRenderer<ExpansionContent.ExpansionBlockEntity> {
    public ObservationChamberRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void m_6922_(
            ExpansionContent.ExpansionBlockEntity be,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay
    ) {
        // A state matching none of the five blocks draws nothing.
        if (be.m_58900_().m_60713_(ExpansionContent.OBSERVATION_CHAMBER.get())) {
            renderObservationChamber(be, partialTick, poseStack, buffers, packedLight);
        } else if (be.m_58900_().m_60713_(ExpansionContent.VIAL_INJECTOR.get())) {
            renderInjector(be, partialTick, poseStack, buffers, packedLight, packedOverlay);
        } else if (be.m_58900_().m_60713_(ExpansionContent.DNA_SEQUENCER.get())) {
            renderDnaSequencer(be, partialTick, poseStack, buffers, packedLight, packedOverlay);
        } else if (be.m_58900_().m_60713_(ExpansionContent.INCUBATION_TANK.get())) {
            renderIncubationTank(be, partialTick, poseStack, buffers, packedLight);
        } else if (be.m_58900_().m_60713_(ExpansionContent.GLASS_CONTAINMENT_CENTER.get())) {
            renderContainmentDoor(be, partialTick, poseStack, buffers, packedLight, packedOverlay);
        }
    }

    private void renderObservationChamber(
            ExpansionContent.ExpansionBlockEntity be,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight
    ) {
        Level level = be.m_58904_();
        if (level == null || be.isEmpty()) {
            return;
        }
        // A fresh entity is made every frame purely as a model; a null result skips drawing.
        SymbioteMassEntity fake = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        if (fake == null) {
            return;
        }
        fake.setVariant(be.variant());
        // Game time is a long, so the modulo keeps the int cast in range and age-driven animation
        // keeps advancing.
        fake.f_19797_ = (int) (level.m_46467_() % Integer.MAX_VALUE);
        poseStack.m_85836_();
        // Centres the mass 0.40 above the block floor at 0.40 scale; spinning at 1.4 degrees per
        // tick, one turn takes about 257 ticks.
        poseStack.m_85837_(0.5D, 0.40D, 0.5D);
        poseStack.m_85841_(0.40F, 0.40F, 0.40F);
        poseStack.m_252781_(Axis.f_252436_.m_252977_((level.m_46467_() + partialTick) * 1.4F));
        Minecraft.m_91087_().m_91290_().m_114384_(fake, 0.0D, 0.0D, 0.0D, 0.0F, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }

    private void renderInjector(
            ExpansionContent.ExpansionBlockEntity be,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay
    ) {
        Level level = be.m_58904_();
        if (level == null || be.isEmpty()) {
            return;
        }
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        ItemStack source = be.injectorSourceRenderStack();
        ItemStack target = be.injectorTargetRenderStack();

        // The source item sits at x 0.28 and the target at 0.72; both are laid flat by the 90
        // degree X and 180 degree Z turns, and the last render argument is a seed, 0 here and 1
        // for the target.
        poseStack.m_85836_();
        poseStack.m_85837_(0.28D, 0.78D, 0.5D);
        poseStack.m_85841_(0.33F, 0.33F, 0.33F);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        itemRenderer.m_269128_(source, ItemDisplayContext.FIXED, packedLight, packedOverlay, poseStack, buffers, level, 0);
        poseStack.m_85849_();

        // The source stack is drawn even if empty, but the target only when present.
        if (!target.m_41619_()) {
            poseStack.m_85836_();
            poseStack.m_85837_(0.72D, 0.78D, 0.5D);
            poseStack.m_85841_(0.33F, 0.33F, 0.33F);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0F));
            itemRenderer.m_269128_(target, ItemDisplayContext.FIXED, packedLight, packedOverlay, poseStack, buffers, level, 1);
            poseStack.m_85849_();
        }

        // The mass is built after the items, so a failed create still leaves both items drawn; it
        // hangs at y 0.68 under the source item at 0.12 scale, spinning twice as fast as the
        // chamber.
        SymbioteMassEntity fake = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        if (fake == null) {
            return;
        }
        fake.setVariant(be.variant());
        fake.f_19797_ = (int) (level.m_46467_() % Integer.MAX_VALUE);
        poseStack.m_85836_();
        poseStack.m_85837_(0.28D, 0.68D, 0.5D);
        poseStack.m_85841_(0.12F, 0.12F, 0.12F);
        poseStack.m_252781_(Axis.f_252436_.m_252977_((level.m_46467_() + partialTick) * 2.8F));
        Minecraft.m_91087_().m_91290_().m_114384_(fake, 0.0D, 0.0D, 0.0D, 0.0F, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();

        if (be.injectorLoaded()) {
            float progress = be.injectorProgress(partialTick);
            // Segment count grows with progress: 0 gives 2, 0.5 gives 5, 1.0 gives 8; the floor of
            // two keeps the divisor segments minus one above zero.
            int segments = Math.max(2, (int) (2.0F + progress * 6.0F));
            for (int i = 0; i < segments; i++) {
                float t = segments == 1 ? 1.0F : (float) i / (float) (segments - 1);
                // As t runs 0 to 1, x bridges 0.33 to 0.67 between the two items while y arches to
                // a peak of 0.74 at the middle and scale shrinks from 0.055 to 0.045.
                double x = 0.33D + 0.34D * t;
                double y = 0.69D + Math.sin(t * Math.PI) * 0.05D;
                poseStack.m_85836_();
                poseStack.m_85837_(x, y, 0.5D);
                float scale = 0.055F - (t * 0.01F);
                poseStack.m_85841_(scale, scale, scale);
                // Offsetting each blob by 7 ticks of phase keeps the chain from spinning in
                // lockstep.
                poseStack.m_252781_(Axis.f_252436_.m_252977_((level.m_46467_() + partialTick + i * 7.0F) * 4.2F));
                Minecraft.m_91087_().m_91290_().m_114384_(fake, 0.0D, 0.0D, 0.0D, 0.0F, partialTick, poseStack, buffers, packedLight);
                poseStack.m_85849_();
            }
        }
    }

    private void renderDnaSequencer(
            ExpansionContent.ExpansionBlockEntity be,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay
    ) {
        Level level = be.m_58904_();
        // Both a DNA payload and a non-empty render stack are required before anything is drawn.
        if (level == null || !be.hasDnaPayload()) {
            return;
        }
        ItemStack dna = be.dnaSequencerRenderStack();
        if (dna.m_41619_()) {
            return;
        }
        ItemRenderer itemRenderer = Minecraft.m_91087_().m_91291_();
        float progress = be.dnaSequencerProgress(partialTick);
        float time = level.m_46467_() + partialTick;

        poseStack.m_85836_();
        // Bobs the helix by plus or minus 0.025 around y 0.95.
        poseStack.m_85837_(0.5D, 0.95D + Math.sin(time * 0.10F) * 0.025D, 0.5D);
        // Once ready the helix holds at 0.48 and slows to 2 degrees per tick; before that it grows
        // from 0.40 to 0.46 with progress and spins at 5.
        float scale = be.dnaSequencerReady() ? 0.48F : 0.40F + progress * 0.06F;
        poseStack.m_85841_(scale, scale, scale);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(time * (be.dnaSequencerReady() ? 2.0F : 5.0F)));
        itemRenderer.m_269128_(dna, ItemDisplayContext.FIXED, packedLight, packedOverlay, poseStack, buffers, level, 31);
        poseStack.m_85849_();

        if (!be.dnaSequencerReady()) {
            // Satellite count: progress 0 gives 2, 0.5 gives 4, 0.75 or more is capped at 5.
            int satellites = 2 + Math.min(3, (int) (progress * 4.0F));
            for (int i = 0; i < satellites; i++) {
                // Satellites are spaced evenly by a full circle over their count and orbit at a
                // radius growing from 0.16 to 0.21.
                double angle = time * 0.09D + (Math.PI * 2.0D * i / satellites);
                double radius = 0.16D + progress * 0.05D;
                poseStack.m_85836_();
                poseStack.m_85837_(0.5D + Math.cos(angle) * radius, 0.93D + Math.sin(angle * 2.0D) * 0.025D, 0.5D + Math.sin(angle) * radius);
                poseStack.m_85841_(0.12F, 0.12F, 0.12F);
                // The factor converts radians to degrees, and the negation turns each satellite
                // against its orbit direction; seeds 32 upward keep them distinct from the central
                // helix seed 31.
                poseStack.m_252781_(Axis.f_252436_.m_252977_((float) (-angle * 57.2957795D)));
                itemRenderer.m_269128_(dna, ItemDisplayContext.FIXED, packedLight, packedOverlay, poseStack, buffers, level, 32 + i);
                poseStack.m_85849_();
            }
        }
    }

    private void renderIncubationTank(
            ExpansionContent.ExpansionBlockEntity be,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight
    ) {
        Level level = be.m_58904_();
        if (level == null || be.isEmpty()) {
            return;
        }
        SymbioteMassEntity fake = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        if (fake == null) {
            return;
        }
        fake.setVariant(be.variant());
        // Zeroing age, motion and both yaws freezes the model's own pose, so the only movement is
        // the slow spin and bob applied here; partial tick 0 is passed to the render call for the
        // same reason.
        fake.f_19797_ = 0;
        fake.m_20256_(Vec3.f_82478_);
        fake.m_146922_(0.0F);
        fake.m_5618_(0.0F);

        float progress = be.incubationRenderProgress(partialTick);
        // The embryo grows from 0.10 scale at no progress to 0.36 when complete.
        float scale = 0.10F + progress * 0.26F;
        float time = level.m_46467_() + partialTick;
        // Shift the model down so its scaled core sits at the tank's glass centre.
        double glassCenterY = 0.40625D;
        // Example: with a height of 1.0 the core sits 0.74 up the model, so at scale 0.36 the
        // origin lands at 0.40625 minus 0.2664, about 0.140.
        double renderedCoreLocalY = fake.m_20206_() * 0.66D + 0.08D;
        double incubationY = glassCenterY - (renderedCoreLocalY * scale);

        poseStack.m_85836_();
        // The bob is only plus or minus 0.008, and the spin is 0.45 degrees per tick.
        poseStack.m_85837_(0.5D, incubationY + Math.sin(time * 0.035F) * 0.008D, 0.5D);
        poseStack.m_85841_(scale, scale, scale);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(time * 0.45F));
        Minecraft.m_91087_().m_91290_().m_114384_(fake, 0.0D, 0.0D, 0.0D, 0.0F, 0.0F, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }

    private void renderContainmentDoor(
            ExpansionContent.ExpansionBlockEntity be,
            float partialTick,
            PoseStack poseStack,
            MultiBufferSource buffers,
            int packedLight,
            int packedOverlay
    ) {
        // A thin, stretched glass pane that drops below the frame while the door is open.
        double doorY = be.containmentDoorOpen() ? -3.05D : 0.0D;
        // Scaling a plain glass block state by 2 by 3 by 0.035 turns it into a pane two blocks
        // wide and three tall, nudged 0.015 toward negative z; when open, its top edge ends at
        // minus 0.05, fully below the entity origin.
        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, doorY, -0.015D);
        poseStack.m_85841_(2.0F, 3.0F, 0.035F);
        BlockState glass = Blocks.f_50058_.m_49966_();
        Minecraft.m_91087_().m_91289_().m_110912_(glass, poseStack, buffers, packedLight, packedOverlay);
        poseStack.m_85849_();
    }
}
