/*
 * Tracks, at the end of each client tick, whether the f_91074_ box overlaps a SYMBIOTE_PORTAL
 * block and whether the dimension just changed, and turns both into a screen overlay. onClientTick
 * updates the shared static fields and plays a repeating sound once progress passes 0.30. render
 * reads those fields, blends the last two progress values by partialTick, and draws dark borders,
 * vein marks, a center fade and a final flash. All state is static, so it is shared by every
 * caller and is cleared whenever f_91074_ or f_91073_ is null.
 */
package com.obdenix.symbiotesunleashed.portal.client;

import com.obdenix.symbiotesunleashed.portal.SymbiotePortalContent;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class SymbiotePortalClientEffects {
    /**
     * Rises by 0.03125 per tick inside the portal (32 ticks from 0 to 1) and falls by 0.075 per
     * tick outside (14 ticks back to 0). It is always clamped to 0..1.
     */
    private static float progress;
    private static float previousProgress;
    /**
     * Set to 1 on a dimension change and lowered by 1/22 per tick, so it fades out over 22 ticks.
     */
    private static float arrivalCurtain;
    private static ResourceLocation lastDimension;
    private static int heartbeatCooldown;

    private SymbiotePortalClientEffects() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Without both, all effect state is cleared so a later world starts from zero. Because
        // lastDimension is then null, the first dimension seen never triggers the curtain.
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            arrivalCurtain = 0.0F;
            previousProgress = 0.0F;
            progress = 0.0F;
            lastDimension = null;
            return;
        }
        ResourceLocation dimension = mc.f_91073_.m_46472_().m_135782_();
        // A dimension change starts the arrival curtain at full strength
        if (lastDimension != null && !lastDimension.equals(dimension)) {
            arrivalCurtain = 1.0F;
            // Resetting progress here, before previousProgress copies it, keeps render from
            // blending from the old dimension's value.
            progress = 0.0F;
        }
        lastDimension = dimension;

        previousProgress = progress;
        if (isInsidePortal(mc)) {
            progress = Math.min(1.0F, progress + 0.03125F);
        } else {
            progress = Math.max(0.0F, progress - 0.075F);
        }
        arrivalCurtain = Math.max(0.0F, arrivalCurtain - (1.0F / 22.0F));
        if (heartbeatCooldown > 0) {
            heartbeatCooldown--;
        }
        if (progress > 0.30F && heartbeatCooldown <= 0) {
            mc.f_91073_.m_7785_(
                    mc.f_91074_.m_20185_(),
                    mc.f_91074_.m_20186_(),
                    mc.f_91074_.m_20189_(),
                    SoundEvents.f_215762_,
                    SoundSource.PLAYERS,
                    0.23F + progress * 0.32F,
                    0.62F + progress * 0.13F,
                    false);
            // Gaps shorten as progress grows: progress 0.35 gives 19 - 3 = 16 ticks, and progress
            // 1 gives 9.
            heartbeatCooldown = Math.max(7, 19 - (int) (progress * 10.0F));
        }
    }

    public static void render(ForgeGui forgeGui, GuiGraphics g, float partialTick, int width, int height) {
        float p = Mth.m_14179_(partialTick, previousProgress, progress);
        float curtain = Math.max(p, arrivalCurtain);
        if (curtain <= 0.001F) {
            return;
        }

        // Border thickness grows from 4% to 51% of the shorter side. At 1920x1080 with curtain 0.5
        // it is round(1080 * 0.275) = 297 pixels.
        int edge = Math.min(Math.max(width, height), Math.round(Math.min(width, height) * (0.04F + curtain * 0.47F)));
        // Alpha goes from 38 to 240 as curtain goes from 0 to 1, and is shifted into the top byte
        // with no color bits.
        int blackA = Math.min(245, Math.round(38.0F + curtain * 202.0F));
        int black = (blackA << 24);
        // Top and bottom strips span the full width, while the side strips run only between them,
        // so corners are not drawn twice.
        g.m_280509_(0, 0, width, edge, black);
        g.m_280509_(0, height - edge, width, height, black);
        g.m_280509_(0, edge, edge, height - edge, black);
        g.m_280509_(width - edge, edge, width, height - edge, black);

        // Veins reach full length once curtain hits 0.8. The second set is shorter and
        // phase-shifted.
        float veinReach = Math.min(1.0F, curtain * 1.25F);
        drawVeins(g, width, height, veinReach, 0xD8A40018, false);
        drawVeins(g, width, height, veinReach * 0.86F, 0xB86719A6, true);

        if (curtain > 0.78F) {
            // Center darkening starts above 0.78 and scales up to 225 at 1. For example, curtain
            // 0.89 gives round(112.5) = 113.
            int centerA = Math.min(225, Math.round((curtain - 0.78F) / 0.22F * 225.0F));
            g.m_280509_(0, 0, width, height, centerA << 24);
        }

        // Uses only portal progress, not the arrival curtain, so the flash appears just before
        // progress tops out. For example, p 0.9825 gives alpha 55.
        if (p > 0.965F) {
            int flash = Math.round((p - 0.965F) / 0.035F * 110.0F);
            g.m_280509_(0, 0, width, height, (Math.min(110, flash) << 24) | 0x6A0014);
        }
    }

    private static void drawVeins(GuiGraphics g, int width, int height, float reach, int color, boolean mirrored) {
        if (reach <= 0.0F) {
            return;
        }
        // Even i run horizontally and odd i vertically. side switches every two branches between
        // the near and far edge, and i % 5 picks one of five lanes across the screen.
        int branches = 10;
        for (int i = 0; i < branches; i++) {
            boolean horizontal = (i & 1) == 0;
            int side = (i / 2) & 1;
            float phase = i * 1.713F + (mirrored ? 0.9F : 0.0F);
            int steps = 28;
            for (int s = 0; s < steps; s++) {
                float t = s / (float) (steps - 1);
                // t runs from 0 to 1 over 28 steps, ending at the screen's middle. reach cuts the
                // line short, so reach 0.5 draws only the first 14 steps.
                if (t > reach) {
                    break;
                }
                // The offset amplitude grows from 5 to 16 pixels along the line.
                float wobble = Mth.m_14031_(t * 10.0F + phase) * (5.0F + t * 11.0F);
                int x;
                int y;
                if (horizontal) {
                    x = side == 0 ? Math.round(t * width * 0.5F) : width - 1 - Math.round(t * width * 0.5F);
                    y = Math.round(height * (0.14F + (i % 5) * 0.17F) + wobble);
                } else {
                    y = side == 0 ? Math.round(t * height * 0.5F) : height - 1 - Math.round(t * height * 0.5F);
                    x = Math.round(width * (0.13F + (i % 5) * 0.18F) + wobble);
                }
                // Marks are 5 pixels square near the edge and 3 pixels square past t 0.6.
                int radius = t > 0.60F ? 1 : 2;
                g.m_280509_(x - radius, y - radius, x + radius + 1, y + radius + 1, color);
            }
        }
    }

    // Checks every block touched by the slightly inflated player box for the portal block
    private static boolean isInsidePortal(Minecraft mc) {
        // Inflating the box by 0.02 counts blocks it only touches. The loops include the max
        // coordinates and stop at the first match.
        AABB box = mc.f_91074_.m_20191_().m_82400_(0.02D);
        int minX = Mth.m_14107_(box.f_82288_);
        int minY = Mth.m_14107_(box.f_82289_);
        int minZ = Mth.m_14107_(box.f_82290_);
        int maxX = Mth.m_14107_(box.f_82291_);
        int maxY = Mth.m_14107_(box.f_82292_);
        int maxZ = Mth.m_14107_(box.f_82293_);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (mc.f_91073_.m_8055_(new BlockPos(x, y, z)).m_60713_(SymbiotePortalContent.SYMBIOTE_PORTAL.get())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
