/*
 * Drives a client-side sensory mode while active() holds: it hides most entities and shows a small
 * radar overlay instead. A client tick loads or unloads a post-processing shader. Every fourth
 * tick it rebuilds a list of sensed living entities and picks the loudest noisy entity. Every tick
 * it scans one slice of the area for sculk shriekers. Two render-event handlers cancel drawing of
 * non-player entities beyond a short range and of most other players. renderOverlay then draws the
 * stored dots and the sound ping around the screen centre. All state lives in static fields that
 * the tick writes and the overlay reads.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.AbstractMinecart;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SculkShriekerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class VirelleSensoryClient {
    private static final ResourceLocation VIRELLE_POST_EFFECT =
            new ResourceLocation("symbiotesunleashed", "shaders/post/virelle.json");
    /**
     * Up to 15 dots are shown. Entities within 2 blocks are always sensed and also stay rendered.
     * Nothing beyond 50 blocks is sensed.
     */
    private static final int MAX_SENSE_DOTS = 15;
    private static final double ENTITY_SENSE_RANGE = 50.0D;
    private static final double ENTITY_VISIBLE_RANGE = 2.0D;
    private static final double MAX_TRACK_BELOW_Y = 5.0D;
    private static final int COLOR_HOSTILE = 0xFFFF3030;
    private static final int COLOR_PASSIVE = 0xFF39FF72;
    private static final int COLOR_NEUTRAL = 0xFFFFE55C;
    private static final int COLOR_PLAYER = 0xFFFF8A24;
    private static final int COLOR_SYMBIOTE = 0xFF173B8F;
    private static final List<SenseDot> SENSE_DOTS = new ArrayList<>();
    private static Vec3 soundPing;
    private static boolean shriekerPing;
    private static int shriekerMemory;
    private static Vec3 lastShrieker;
    private static long clientTicks;
    private static boolean postEffectLoaded;
    private static CameraType lastCameraType;

    private VirelleSensoryClient() {}

    /**
     * Because && binds tighter than ||, this is true when the variant is "virelle", or when the
     * variant is not "vaelthorn" and the player call with ModEffects.IVY_VIRUS returns true. A
     * missing local player always gives false.
     */
    public static boolean active() {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && ("virelle".equals(SymbioteClientState.getVariantId())
                || !"vaelthorn".equals(SymbioteClientState.getVariantId())
                && mc.f_91074_.m_21023_(ModEffects.IVY_VIRUS.get()));
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        clientTicks++;
        Minecraft mc = Minecraft.m_91087_();
        boolean shouldBeActive = active() && mc.f_91073_ != null && mc.f_91074_ != null;
        updatePostEffect(mc, shouldBeActive);
        if (!shouldBeActive) {
            clearTransient();
            return;
        }
        Player player = mc.f_91074_;
        // The mask keeps only the low two bits, so the sense list is rebuilt on ticks 4, 8, 12 and
        // so on.
        if ((clientTicks & 3L) == 0L) {
            updateSenseDots(mc, player);
        }
        updateSoundPing(mc, player);
    }

    /**
     * The shader is reloaded only when it is not yet loaded or the camera type has changed since
     * the last tick. If loading throws, postEffectLoaded stays false and the next tick tries
     * again. When inactive, lastCameraType is cleared so the next activation always loads.
     */
    private static void updatePostEffect(Minecraft mc, boolean shouldBeActive) {
        CameraType cameraType = mc.f_91066_.m_92176_();
        boolean cameraChanged = lastCameraType != cameraType;
        if (shouldBeActive) {
            if (!postEffectLoaded || cameraChanged) {
                try {
                    mc.f_91063_.m_109086_();
                    mc.f_91063_.m_109128_(VIRELLE_POST_EFFECT);
                    postEffectLoaded = true;
                } catch (Exception ignored) {
                    postEffectLoaded = false;
                }
            }
            lastCameraType = cameraType;
        } else {
            if (postEffectLoaded) mc.f_91063_.m_109086_();
            postEffectLoaded = false;
            lastCameraType = null;
        }
    }

    private static void updateSenseDots(Minecraft mc, Player player) {
        SENSE_DOTS.clear();
        AABB scan = player.m_20191_().m_82400_(ENTITY_SENSE_RANGE);
        List<SenseDot> candidates = new ArrayList<>();
        for (LivingEntity living : mc.f_91073_.m_6443_(LivingEntity.class, scan,
                e -> e != player && e.m_6084_())) {
            if (living instanceof Player armoredPlayer && isAlwaysVisibleSymbiotePlayer(armoredPlayer))
                continue;
            // Entities more than 5 blocks below the player's Y are skipped.
            if (living.m_20186_() < player.m_20186_() - MAX_TRACK_BELOW_Y) continue;
            double distance = player.m_20270_(living);
            // The scan box is a cube, so this drops its corners beyond the 50-block sphere.
            if (distance > ENTITY_SENSE_RANGE) continue;
            Vec3 velocity = living.m_20184_();
            double motion = velocity.m_82556_();
            boolean immediate = distance <= ENTITY_VISIBLE_RANGE;
            boolean moving = motion > 0.00018D;
            boolean loud = living.m_20142_() || living.f_20916_ > 0
                    || motion > 0.010D || living instanceof Enemy;
            if (living instanceof Player other && other.m_6144_()) {
                moving = motion > 0.0035D;
                loud = other.m_20142_() || other.f_20916_ > 0;
            }
            if (living instanceof SymbioteMassEntity) loud = true;
            // && binds tighter than ||. For example, a cow 20 blocks away with motion 0.001 counts
            // as moving within 28 and is sensed. The same cow at 30 blocks is not loud (0.001 is
            // below 0.010 and it is not an Enemy), so it is skipped.
            boolean sensed = immediate || distance <= 28.0D && moving || loud;
            if (!sensed) continue;
            // The dot is placed at mid-height. Players get a 3-pixel square and everything else a
            // 2-pixel one.
            candidates.add(new SenseDot(living.m_20182_().m_82520_(0, living.m_20206_() * 0.5D, 0),
                    classify(living), distance, living instanceof Player ? 3 : 2));
        }
        candidates.sort(Comparator.comparingDouble(SenseDot::distance));
        int count = Math.min(MAX_SENSE_DOTS, candidates.size());
        for (int i = 0; i < count; i++) SENSE_DOTS.add(candidates.get(i));
    }

    /**
     * The order of the checks decides overlaps: a SymbioteMassEntity that is also an Enemy gets
     * the symbiote colour, and players are never coloured hostile.
     */
    private static int classify(LivingEntity living) {
        if (living instanceof SymbioteMassEntity) return COLOR_SYMBIOTE;
        if (living instanceof Player) return COLOR_PLAYER;
        if (living instanceof Enemy) return COLOR_HOSTILE;
        if (living instanceof Animal || living instanceof WaterAnimal || living instanceof AmbientCreature
                || living instanceof AbstractVillager || living instanceof AbstractGolem) return COLOR_PASSIVE;
        return COLOR_NEUTRAL;
    }

    private static void updateSoundPing(Minecraft mc, Player player) {
        if ((clientTicks & 3L) == 0L) {
            soundPing = null;
            shriekerPing = false;
            AABB scan = player.m_20191_().m_82400_(ENTITY_SENSE_RANGE);
            Entity best = null;
            int bestStrength = 0;
            double bestDistance = Double.MAX_VALUE;
            for (Entity noisy : mc.f_91073_.m_6249_(player, scan, e -> e.m_6084_()
                    && (e instanceof PrimedTnt || e instanceof Projectile || e instanceof AbstractMinecart))) {
                double distance = player.m_20270_(noisy);
                if (distance > ENTITY_SENSE_RANGE) continue;
                // Primed TNT outranks projectiles and minecarts, and a tie goes to the nearer one.
                // For example, TNT at 40 blocks beats an arrow at 5.
                int strength = noisy instanceof PrimedTnt ? 4 : 3;
                if (strength > bestStrength || strength == bestStrength && distance < bestDistance) {
                    best = noisy; bestStrength = strength; bestDistance = distance;
                }
            }
            if (best != null) soundPing = best.m_20182_().m_82520_(0, best.m_20206_() * 0.5D, 0);
        }
        // A full shrieker sweep takes 32 ticks, and a find is remembered for 35. A shrieker that
        // is still present is therefore found again before the memory runs out. While memory lasts
        // it overrides the entity ping on every tick.
        scanShriekerSlice(mc);
        if (shriekerMemory > 0) {
            shriekerMemory--;
            if (lastShrieker != null) { soundPing = lastShrieker; shriekerPing = true; }
        }
    }

    private static final int SHRIEKER_HORIZONTAL = 32;
    private static final int SHRIEKER_VERTICAL = 16;
    private static final int SHRIEKER_SCAN_SLICES = 32;
    private static int shriekerScanSlice;
    private static double shriekerScanBest = Double.MAX_VALUE;
    private static Vec3 shriekerScanFound;
    private static BlockPos shriekerScanCenter;

    // Scans one slice of the columns around the player per call, spreading the search over several ticks.
    private static void scanShriekerSlice(Minecraft mc) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        BlockPos center = mc.f_91074_.m_20183_();
        // The centre is fixed at the start of each sweep, so a player who moves mid-sweep does not
        // shift the slices that remain.
        if (shriekerScanCenter == null || shriekerScanSlice == 0) {
            shriekerScanCenter = center.m_7949_();
            shriekerScanSlice = 0;
            shriekerScanBest = Double.MAX_VALUE;
            shriekerScanFound = null;
        }
        int xSpan = SHRIEKER_HORIZONTAL * 2 + 1;
        int zSpan = xSpan;
        int columns = xSpan * zSpan;
        // The area is 65 × 65 = 4225 columns. Slice 0 covers columns 0 to 131 and slice 1 covers
        // 132 to 263 (8450 / 32 rounds down to 264). Integer division makes slice 31 end exactly
        // at 4225.
        int startColumn = columns * shriekerScanSlice / SHRIEKER_SCAN_SLICES;
        int endColumn = columns * (shriekerScanSlice + 1) / SHRIEKER_SCAN_SLICES;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int column = startColumn; column < endColumn; column++) {
            int x = column / zSpan - SHRIEKER_HORIZONTAL;
            int z = column % zSpan - SHRIEKER_HORIZONTAL;
            for (int y = -SHRIEKER_VERTICAL; y <= SHRIEKER_VERTICAL; y++) {
                pos.m_122178_(shriekerScanCenter.m_123341_() + x, shriekerScanCenter.m_123342_() + y,
                        shriekerScanCenter.m_123343_() + z);
                BlockState state = mc.f_91073_.m_8055_(pos);
                // Only sculk shrieker blocks that have the SculkShriekerBlock.f_222152_ property
                // set to true are considered.
                if (!state.m_60713_(Blocks.f_220858_) || !state.m_61138_(SculkShriekerBlock.f_222152_)
                        || !state.m_61143_(SculkShriekerBlock.f_222152_)) continue;
                double d = mc.f_91074_.m_20238_(Vec3.m_82512_(pos));
                if (d < shriekerScanBest) {
                    shriekerScanBest = d;
                    shriekerScanFound = Vec3.m_82512_(pos);
                }
            }
        }
        // When the last slice is done, the nearest find becomes lastShrieker. A sweep that finds
        // nothing leaves lastShrieker and its remaining memory as they were.
        shriekerScanSlice++;
        if (shriekerScanSlice >= SHRIEKER_SCAN_SLICES) {
            if (shriekerScanFound != null) {
                lastShrieker = shriekerScanFound;
                shriekerMemory = 35;
            }
            shriekerScanSlice = 0;
            shriekerScanBest = Double.MAX_VALUE;
            shriekerScanFound = null;
        }
    }

    /**
     * The highest priority lets this cancel run before other listeners. Players are left to
     * hideOtherPlayers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideLivingBeyondTactileRange(RenderLivingEvent.Pre<?, ?> event) {
        if (!active()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || event.getEntity() == mc.f_91074_ || event.getEntity() instanceof Player) return;
        if (mc.f_91074_.m_20270_(event.getEntity()) > ENTITY_VISIBLE_RANGE) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hideOtherPlayers(RenderPlayerEvent.Pre event) {
        if (!active()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || event.getEntity() == mc.f_91074_) return;
        if (!isAlwaysVisibleSymbiotePlayer(event.getEntity())) event.setCanceled(true);
    }

    /**
     * A blank or missing cached variant always returns false, even if the living-armour flag is
     * set. Such players skip the radar and keep rendering.
     */
    private static boolean isAlwaysVisibleSymbiotePlayer(Player player) {
        if (player == null) return false;
        String variant = SymbioteRenderClientCache.getVariantId(player.m_20148_());
        if (variant == null || variant.isBlank()) return false;
        return "luxumbra".equals(variant) || "vaelthorn".equals(variant) || "praetyr".equals(variant) || SymbioteRenderClientCache.isLivingArmorActive(player.m_20148_());
    }

    public static void renderOverlay(ForgeGui forgeGui, GuiGraphics g,
                                     float partialTick, int width, int height) {
        if (!active()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) return;
        // For example, a 854 × 480 window gives 480 × 0.22 = 105.6, which is capped to 90. A 320 ×
        // 240 window gives 52.8.
        double radarRadius = Math.max(24.0D, Math.min(90.0D, Math.min(width, height) * 0.22D));
        int cx = width / 2;
        int cy = height / 2;
        for (SenseDot dot : SENSE_DOTS)
            drawDirectionalDot(g, mc.f_91074_, dot.position(), dot.distance(), ENTITY_SENSE_RANGE, cx, cy,
                    radarRadius, dot.color(), dot.size());
        if (soundPing != null) {
            double dx = soundPing.f_82479_ - mc.f_91074_.m_20185_();
            double dz = soundPing.f_82481_ - mc.f_91074_.m_20189_();
            // This follows Minecraft's yaw convention, where yaw 0 faces +Z. With sin for x and
            // minus cos for y, a target straight ahead lands above the centre.
            double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
            double relative = Math.toRadians(Mth.m_14177_((float) (targetYaw - mc.f_91074_.m_146908_())));
            // The ping sits 8 pixels outside the radar ring. It is magenta for a shrieker and
            // white otherwise.
            double radius = radarRadius + 8.0D;
            int px = cx + (int) Math.round(Math.sin(relative) * radius);
            int py = cy - (int) Math.round(Math.cos(relative) * radius);
            int color = shriekerPing ? 0xFFE15BFF : 0xFFFFFFFF;
            g.m_280509_(px, py, px + 1, py + 1, color);
        }
    }

    private static void drawDirectionalDot(GuiGraphics g, Player player, Vec3 target, double distance,
                                           double maxDistance, int cx, int cy, double radarRadius, int color, int size) {
        double dx = target.f_82479_ - player.m_20185_();
        double dz = target.f_82481_ - player.m_20189_();
        double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
        double relative = Math.toRadians(Mth.m_14177_((float) (targetYaw - player.m_146908_())));
        // Distances are mapped from 2..50 onto 0..1. For example, 26 blocks gives (26 - 2) / 48 =
        // 0.5, so the dot is drawn halfway out.
        double normalized = Mth.m_14008_((distance - ENTITY_VISIBLE_RANGE)
                / Math.max(0.001D, maxDistance - ENTITY_VISIBLE_RANGE), 0.0D, 1.0D);
        double radius = radarRadius * normalized;
        int px = cx + (int) Math.round(Math.sin(relative) * radius);
        int py = cy - (int) Math.round(Math.cos(relative) * radius);
        // Integer halving centres odd sizes exactly. A size-3 dot spans px - 1 to px + 2,
        // exclusive at the end.
        int half = size / 2;
        g.m_280509_(px - half, py - half, px - half + size, py - half + size, color);
    }

    private static void clearTransient() {
        SENSE_DOTS.clear();
        soundPing = null;
        shriekerPing = false;
        shriekerMemory = 0;
        lastShrieker = null;
        shriekerScanSlice = 0;
        shriekerScanBest = Double.MAX_VALUE;
        shriekerScanFound = null;
        shriekerScanCenter = null;
    }

    /**
     * Unlike clearTransient, this also resets the tick counter and unloads the shader if it was
     * loaded.
     */
    public static void clear() {
        clearTransient();
        clientTicks = 0L;
        Minecraft mc = Minecraft.m_91087_();
        if (postEffectLoaded) { mc.f_91063_.m_109086_(); postEffectLoaded = false; }
        lastCameraType = null;
    }

    private record SenseDot(Vec3 position, int color, double distance, int size) {}
}
