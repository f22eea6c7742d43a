/*
 * Runs a client-side targeting HUD that picks one on-screen living entity or exposed ore at a time
 * within RANGE and walks it through stages. tick advances the state each unpaused client tick:
 * every new target gets a quick scan, high-priority ones go on to deep focus and then a lock, and
 * then the target is released and the next candidate to its right on screen is chosen. All state
 * lives in static fields shared by tick, render and the query methods, which other HUD code reads.
 * render only reads the selection, apart from easing the marker position toward the target.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class NanoTacticalTargetingClient {
    /**
     * Shared distance limit in blocks: candidates and visibility are checked against its square
     * (1600), ore rays are cast this far, and project allows depth up to RANGE + 2.
     */
    public static final double RANGE = 40.0D;
    public static final int MAX_TARGETS = 1;
    /**
     * Ticks of continuous visibility needed in DEEP_FOCUS before LOCKED; it is also the
     * denominator of the deep-analysis percent and progress ring.
     */
    public static final int FOCUS_TICKS = 50;
    /**
     * Scale applied to the ore item in the inset, and printed in its "FOCUS VIEW / 3X" label.
     */
    public static final int INSET_ZOOM = 3;
    /**
     * Length of the SWEEP stage, after which the target either moves to deep focus or is released.
     */
    private static final int QUICK_SCAN_TICKS = 12;
    /**
     * Ticks a LOCKED target stays shown before it is released and the sweep moves on.
     */
    private static final int LOCK_DISPLAY_TICKS = 85;
    /**
     * Five idle ticks follow every search, so with nothing selected a search runs on every sixth
     * tick, and after a release the next search waits five ticks.
     */
    private static final int SEARCH_INTERVAL = 5;
    /**
     * Pixel inset from every screen edge; points closer to an edge count as off screen, both for
     * candidates and for drawing the marker.
     */
    private static final int SCREEN_MARGIN = 18;

    /**
     * Every selection starts in SWEEP; only targets that pass isHighPriority reach DEEP_FOCUS and
     * then LOCKED.
     */
    private enum Stage { SWEEP, DEEP_FOCUS, LOCKED }

    private static Stage stage = Stage.SWEEP;
    /**
     * Counts unfrozen ticks since the last reset; only the bracket pulse and ring rotation use it.
     */
    private static int ticks;
    /**
     * -1 means no entity is selected; at most one of activeId and activeOre is set, because
     * selectNextVisible copies both from a single Candidate.
     */
    private static int activeId = -1;
    @Nullable private static BlockPos activeOre;
    /**
     * Ticks spent visible in the current stage, zeroed on every stage change and every new
     * selection.
     */
    private static int stageTicks;
    private static int lockedTicks;
    private static int searchCooldown;
    /**
     * Screen x of the last released target; -1 before any release, so the first search accepts any
     * candidate, since all of them lie at x of at least 18.
     */
    private static float sweepCursor = -1.0F;
    /**
     * Identity of the last released target, used to continue from its position in the sorted
     * candidate list.
     */
    private static int lastInspectedId = -1;
    @Nullable private static BlockPos lastInspectedOre;
    /**
     * Eased marker position; NaN means the next render snaps to the target. clearSelection(false)
     * keeps it, so the marker glides from the old target to the new one.
     */
    private static float markerX = Float.NaN;
    private static float markerY = Float.NaN;
    /**
     * Set on the first active tick so that a switch from inactive to active starts from a full
     * reset.
     */
    private static boolean priorActive;

    private NanoTacticalTargetingClient() {}

    /**
     * Reports the entity only while LOCKED; ore locks and earlier stages give -1.
     */
    public static int focusedEntityId() { return stage == Stage.LOCKED ? activeId : -1; }
    @Nullable public static BlockPos focusedOrePosition() { return stage == Stage.LOCKED ? activeOre : null; }

    /**
     * Mineral readouts carry zero health and "N/A" biomass; dangerous is true for entities with a
     * threat score of at least 5.
     */
    public record TargetReadout(String name, String kind, String risk, String biomass, float range,
            float health, float maxHealth, int percent, String phase, boolean mineral, boolean dangerous) {}

    /**
     * Gives null when nothing is selected or the selection no longer resolves, such as a dead
     * entity or an ore that has been mined or replaced.
     */
    @Nullable public static TargetReadout currentReadout(Minecraft mc) {
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null || !hasSelectedTarget()) return null;
        String phase = switch (stage) {
            case SWEEP -> "QUICK SCAN";
            case DEEP_FOCUS -> "DEEP ANALYSIS";
            case LOCKED -> "TARGET LOCKED";
        };
        // Worked values: SWEEP with stageTicks 6 gives round(100*6/12) = 50; DEEP_FOCUS with
        // lockedTicks 25 gives round(100*25/50) = 50; LOCKED is always 100.
        int percent = stage == Stage.SWEEP ? Mth.m_14045_(Math.round(100.0F * stageTicks / QUICK_SCAN_TICKS), 0, 100)
                : stage == Stage.DEEP_FOCUS ? Mth.m_14045_(Math.round(100.0F * lockedTicks / FOCUS_TICKS), 0, 100) : 100;
        if (activeId >= 0 && mc.f_91073_.m_6815_(activeId) instanceof LivingEntity living && living.m_6084_()) {
            int score = threat(living);
            boolean wildSymbiote = living instanceof SymbioteMassEntity;
            String kind = wildSymbiote ? "SYMBIOTE" : living instanceof Monster ? "HOSTILE MOB" : "LIVING ENTITY";
            String biomass = wildSymbiote ? "CONFIRMED" : "UNVERIFIED";
            // From threat: symbiote NEGATIVE (7) and bosses (8) give CRITICAL, PREDATOR or ROYAL
            // (6) and plain monsters (5) give HIGH, GUARDIAN (3) gives ELEVATED, any other living
            // entity (1) gives LOW.
            String risk = score >= 7 ? "CRITICAL" : score >= 5 ? "HIGH" : score >= 3 ? "ELEVATED" : "LOW";
            // Both ranges are in blocks: the ore branch takes the square root of its squared
            // distance to the block centre.
            return new TargetReadout(living.m_7755_().getString(), kind, risk, biomass,
                    mc.f_91074_.m_20270_(living), living.m_21223_(), living.m_21233_(), percent, phase, false, score >= 5);
        }
        // The ore readout appears only while the block at activeOre still has a nonzero
        // orePriority.
        if (activeOre != null && !(orePriority(mc.f_91073_.m_8055_(activeOre)) <= 0)) {
            return new TargetReadout(oreName(mc.f_91073_.m_8055_(activeOre)), "MINERAL SIGNATURE", "RESOURCE",
                    "N/A", (float) Math.sqrt(mc.f_91074_.m_20238_(Vec3.m_82512_(activeOre))), 0.0F, 0.0F,
                    percent, phase, true, false);
        }
        return null;
    }

    /**
     * Only true while LOCKED. An entity qualifies with a threat of at least 5. An ore lock always
     * qualifies. A dead entity falls through to the ore check, which is null for entity
     * selections, so it gives false.
     */
    public static boolean showThreatPanels(Minecraft mc) {
        if (mc == null || mc.f_91074_ == null || mc.f_91073_ == null || stage != Stage.LOCKED) return false;
        if (activeId >= 0 && mc.f_91073_.m_6815_(activeId) instanceof LivingEntity living && living.m_6084_())
            return threat(living) >= 5;
        return activeOre != null;
    }

    /**
     * Checks only activation and the two display settings, not whether anything is selected.
     */
    public static boolean showSweepReticle(Minecraft mc) {
        return mc != null && mc.f_91074_ != null && mc.f_91073_ != null
                && SymbioteHunterContent.isTacticalTargetingActive(mc.f_91074_)
                && NanoSuitDisplaySettings.tacticalHud() && NanoSuitDisplaySettings.autoTargetingEnabled();
    }

    /**
     * Runs once per tick, at END. Any failing gate resets everything, so turning targeting back on
     * starts a clean sweep.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || !mc.f_91066_.m_92176_().m_90612_()
                || !SymbioteHunterContent.isTacticalTargetingActive(mc.f_91074_)
                || !NanoSuitDisplaySettings.autoTargetingEnabled()) { reset(); return; }
        if (!priorActive) { reset(); priorActive = true; }
        // Scanning is frozen while a screen is open, the HUD is hidden or the game is paused.
        if (mc.f_91080_ != null || mc.f_91066_.f_92062_ || mc.m_91104_()) return;
        ticks++;

        // A single tick in which the target is not visible drops it at the clearSelection below
        // without remembering it, so lastInspected still points at the earlier target.
        if (hasSelectedTarget() && stillVisible(mc)) {
            stageTicks++;
            // After 12 ticks a high-priority target starts deep focus; any other target is
            // remembered and dropped, which moves the sweep past it.
            if (stage == Stage.SWEEP && stageTicks >= QUICK_SCAN_TICKS) {
                if (isHighPriority(mc)) { stage = Stage.DEEP_FOCUS; stageTicks = 0; }
                else { rememberScreenPosition(mc); clearSelection(false); }
            } else if (stage == Stage.DEEP_FOCUS) {
                // Mirrors stageTicks up to 50, which the percent and ring read.
                lockedTicks = Math.min(FOCUS_TICKS, stageTicks);
                if (stageTicks >= FOCUS_TICKS) {
                    stage = Stage.LOCKED;
                    stageTicks = 0;
                    lockedTicks = FOCUS_TICKS;
                }
            } else if (stage == Stage.LOCKED && stageTicks >= LOCK_DISPLAY_TICKS) {
                rememberScreenPosition(mc);
                clearSelection(false);
            }
            // Returning here skips the search branch, so searchCooldown stays frozen while a
            // target is tracked.
            return;
        }

        // Reached with no selection or a lost target; the marker is kept for a glide to the next
        // target.
        clearSelection(false);
        // Example: after a search sets the cooldown to 5, ticks count it down 5→0 over five calls,
        // and the sixth call searches.
        if (searchCooldown > 0) { searchCooldown--; return; }
        selectNextVisible(mc);
        searchCooldown = SEARCH_INTERVAL;
    }

    /**
     * Clears entity ids and ore positions that would be stale in the next world.
     */
    @SubscribeEvent public static void disconnect(ClientPlayerNetworkEvent.LoggingOut event) { reset(); }

    /**
     * Unlike clearSelection, this also forgets the marker, the sweep cursor, the last inspected
     * target and the cooldown.
     */
    private static void reset() {
        ticks = 0;
        clearSelection(true);
        priorActive = false;
        sweepCursor = -1.0F;
        lastInspectedId = -1;
        lastInspectedOre = null;
        searchCooldown = 0;
    }

    private static void clearSelection(boolean resetMarker) {
        activeId = -1;
        activeOre = null;
        stage = Stage.SWEEP;
        stageTicks = 0;
        lockedTicks = 0;
        if (resetMarker) {
            markerX = Float.NaN;
            markerY = Float.NaN;
        }
    }

    private static boolean hasSelectedTarget() { return activeId >= 0 || activeOre != null; }

    /**
     * Entity candidates have a null ore, and ore candidates use -1 for the id; screenX is the sort
     * key.
     */
    private record Candidate(int entityId, @Nullable BlockPos ore, float screenX) {}

    /**
     * An entity must be alive, within 40 blocks and pass the player's m_142582_ check. An ore must
     * be within range of the eye, still a priority block, and be the first block hit by a ray from
     * the eye to its centre, so covering it with another block drops it. Fluids are ignored by the
     * ray. Either way the centre must then project inside the margins.
     */
    private static boolean stillVisible(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null) return false;
        Vec3 point;
        if (activeId >= 0) {
            if (!(mc.f_91073_.m_6815_(activeId) instanceof LivingEntity living) || !living.m_6084_()
                    || living.m_20280_(mc.f_91074_) > RANGE * RANGE
                    || !mc.f_91074_.m_142582_(living)) return false;
            point = living.m_20191_().m_82399_();
        } else if (activeOre != null) {
            if (mc.f_91074_.m_146892_().m_82557_(Vec3.m_82512_(activeOre)) > RANGE * RANGE
                    || orePriority(mc.f_91073_.m_8055_(activeOre)) <= 0) return false;
            point = Vec3.m_82512_(activeOre);
            BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(mc.f_91074_.m_146892_(), point,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
            if (hit.m_6662_() != HitResult.Type.BLOCK || !hit.m_82425_().equals(activeOre)) return false;
        } else return false;
        float[] xy = project(mc, point, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
        return insideScreen(xy, mc);
    }

    /**
     * A null projection, from a point behind the camera or past 42 blocks of depth, counts as
     * outside. Example: on a screen 427 wide, x must lie in 18..409.
     */
    private static boolean insideScreen(@Nullable float[] xy, Minecraft mc) {
        return xy != null && xy[0] >= SCREEN_MARGIN && xy[1] >= SCREEN_MARGIN
                && xy[0] <= mc.m_91268_().m_85445_() - SCREEN_MARGIN
                && xy[1] <= mc.m_91268_().m_85446_() - SCREEN_MARGIN;
    }

    /**
     * Threat 5 or more covers monsters, bosses and every symbiote phenotype except GUARDIAN. Every
     * ore priority is 4, 5 or 6, so any ore that is still present goes on to deep focus.
     */
    private static boolean isHighPriority(Minecraft mc) {
        if (activeId >= 0 && mc.f_91073_.m_6815_(activeId) instanceof LivingEntity living) return threat(living) >= 5;
        return activeOre != null && orePriority(mc.f_91073_.m_8055_(activeOre)) >= 4;
    }

    /**
     * sweepCursor changes only when the point projects, but the identity is stored either way.
     */
    private static void rememberScreenPosition(Minecraft mc) {
        if (mc.f_91073_ == null) return;
        Vec3 point = activeId >= 0 && mc.f_91073_.m_6815_(activeId) instanceof LivingEntity mob ? mob.m_20191_().m_82399_()
                : activeOre != null ? Vec3.m_82512_(activeOre) : null;
        if (point == null) return;
        float[] xy = project(mc, point, mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
        if (xy != null) sweepCursor = xy[0];
        lastInspectedId = activeId;
        lastInspectedOre = activeOre;
    }

    /**
     * Collects alive entities in a box around the player that also pass the range, m_6087_,
     * on-screen and m_142582_ checks, plus exposed ores when enabled. It sorts them by screen x,
     * then id. List.sort is stable, so ores, which all use id -1, keep their ray order. Example
     * with x at 40, 120 and 300: if the last target is at index 1, 300 is chosen; otherwise, with
     * cursor 120, the first x above 128 gives 300; with cursor 310 nothing qualifies, and the
     * leftmost, 40, is kept.
     */
    private static void selectNextVisible(Minecraft mc) {
        if (mc.f_91073_ == null || mc.f_91074_ == null) return;
        List<Candidate> candidates = new ArrayList<>();
        List<LivingEntity> mobs = mc.f_91073_.m_6443_(LivingEntity.class,
                mc.f_91074_.m_20191_().m_82400_(RANGE),
                        mob -> mob.m_6084_() && mob.m_6087_() && mob != mc.f_91074_
                                && mob.m_20280_(mc.f_91074_) <= RANGE * RANGE);
        for (LivingEntity mob : mobs) {
            float[] xy = project(mc, mob.m_20191_().m_82399_(),
                    mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
            if (insideScreen(xy, mc) && mc.f_91074_.m_142582_(mob))
                candidates.add(new Candidate(mob.m_19879_(), null, xy[0]));
        }
        if (NanoSuitDisplaySettings.oreTracking()) addExposedOres(mc, candidates);
        if (candidates.isEmpty()) return;
        candidates.sort(Comparator.comparingDouble(Candidate::screenX).thenComparingInt(Candidate::entityId));
        Candidate next = candidates.get(0);
        int previousIndex = -1;
        for (int i = 0; i < candidates.size(); i++) {
            Candidate candidate = candidates.get(i);
            // Both fields must match. After a reset, lastInspected is -1/null, which no candidate
            // has, so selection falls back to the cursor scan.
            if (candidate.entityId() == lastInspectedId && Objects.equals(candidate.ore(), lastInspectedOre)) {
                previousIndex = i;
                break;
            }
        }
        if (previousIndex >= 0) {
            // The modulo wraps from the rightmost candidate back to the leftmost.
            next = candidates.get((previousIndex + 1) % candidates.size());
        } else {
            for (Candidate candidate : candidates) {
                if (candidate.screenX() > sweepCursor + 8.0F) { next = candidate; break; }
            }
        }
        activeId = next.entityId();
        activeOre = next.ore();
        stage = Stage.SWEEP;
        stageTicks = 0;
        lockedTicks = 0;
    }

    /**
     * Casts nine rays in a small cone around the look direction; an offset of 0.18 turns a ray
     * about 10 degrees. Only the first block a ray hits counts, so ore behind anything else is
     * never found, and positions are deduplicated.
     */
    private static void addExposedOres(Minecraft mc, List<Candidate> candidates) {
        Vec3 eye = mc.f_91074_.m_146892_();
        Vec3 forward = mc.f_91074_.m_20154_().m_82541_();
        // A horizontal vector perpendicular to forward. Looking nearly straight up or down makes
        // it almost zero, so a fixed X axis replaces it before normalizing.
        Vec3 right = new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
        if (right.m_82556_() < 0.005D) right = new Vec3(1.0D, 0.0D, 0.0D);
        right = right.m_82541_();
        Vec3 up = forward.m_82537_(right).m_82541_();
        double[][] offsets = {{0,0},{-0.18,0},{0.18,0},{0,-0.18},{0,0.18},{-0.15,-0.15},{-0.15,0.15},{0.15,-0.15},{0.15,0.15}};
        for (double[] offset : offsets) {
            Vec3 ray = forward.m_82549_(right.m_82490_(offset[0])).m_82549_(up.m_82490_(offset[1])).m_82541_();
            BlockHitResult direct = mc.f_91073_.m_45547_(new ClipContext(eye, eye.m_82549_(ray.m_82490_(RANGE)),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.f_91074_));
            if (direct.m_6662_() != HitResult.Type.BLOCK) continue;
            BlockPos pos = direct.m_82425_();
            if (orePriority(mc.f_91073_.m_8055_(pos)) <= 0) continue;
            float[] xy = project(mc, Vec3.m_82512_(pos), mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
            if (!insideScreen(xy, mc)) continue;
            boolean already = false;
            for (Candidate candidate : candidates) if (pos.equals(candidate.ore())) { already = true; break; }
            if (!already) candidates.add(new Candidate(-1, pos.m_7949_(), xy[0]));
        }
    }

    /**
     * The symbiote check comes first, so its phenotype score wins even if the entity is also a
     * Monster. A score of 5 is the threshold used for danger, deep focus, panels and colouring.
     */
    private static int threat(LivingEntity mob) {
        if (mob instanceof SymbioteMassEntity mass) return switch (mass.getVariant().mobPhenotype()) {
            case NEGATIVE, ANOMALIES -> 7; case PREDATOR, ROYAL -> 6; case GUARDIAN -> 3;
        };
        if (mob instanceof Warden || mob instanceof WitherBoss || mob instanceof EnderDragon) return 8;
        return mob instanceof Monster ? 5 : 1;
    }

    /**
     * Zero means the block is not a target. The three nonzero groups are the same block fields
     * that oreName labels.
     */
    private static int orePriority(BlockState state) {
        Block b = state.m_60734_();
        if (b == Blocks.f_50722_) return 6;
        if (b == Blocks.f_50089_ || b == Blocks.f_152474_) return 5;
        if (b == Blocks.f_50264_ || b == Blocks.f_152479_) return 4;
        return 0;
    }
    /**
     * Every block not matched by the first two checks gets the last label, which matches the
     * fourth-priority group in orePriority.
     */
    private static String oreName(BlockState state) {
        if (state.m_60713_(Blocks.f_50722_)) return "ANCIENT DEBRIS";
        if (state.m_60713_(Blocks.f_50089_) || state.m_60713_(Blocks.f_152474_)) return "DIAMOND ORE";
        return "EMERALD ORE";
    }

    /**
     * Applies the same gates as tick plus the tacticalHud setting, and draws only an idle label
     * when nothing is selected. The marker eases 32% of the remaining gap each frame: from 100
     * toward 200 it goes to 132, then about 153.8. The marker is hidden near the edges, and with
     * it the ring and inset.
     */
    public static void render(ForgeGui gui, GuiGraphics g, float partial, int screenW, int screenH) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91080_ != null || mc.f_91066_.f_92062_
                || !mc.f_91066_.m_92176_().m_90612_()
                || !NanoSuitDisplaySettings.tacticalHud()
                || !SymbioteHunterContent.isTacticalTargetingActive(mc.f_91074_)
                || !NanoSuitDisplaySettings.autoTargetingEnabled()) return;
        if (!hasSelectedTarget()) {
            String idle = "TACTICAL AUTO-SWEEP  //  40M";
            g.m_280056_(mc.f_91062_, idle, screenW - mc.f_91062_.m_92895_(idle) - 9, 8, 0xFF68CFEF, true); return;
        }

        LivingEntity entity = null;
        Vec3 worldPoint = null;
        if (activeId >= 0 && mc.f_91073_.m_6815_(activeId) instanceof LivingEntity living && living.m_6084_()) {
            entity = living; worldPoint = living.m_20191_().m_82399_();
        } else if (activeOre != null) {
            worldPoint = Vec3.m_82512_(activeOre);
        }
        if (worldPoint == null) return;
        float[] projected = project(mc, worldPoint, screenW, screenH);
        if (projected == null) return;
        if (Float.isNaN(markerX)) { markerX = projected[0]; markerY = projected[1]; }
        // Smooth the marker toward the projected point.
        markerX += (projected[0] - markerX) * 0.32F;
        markerY += (projected[1] - markerY) * 0.32F;
        int cx = Math.round(markerX);
        int cy = Math.round(markerY);
        if (cx < SCREEN_MARGIN || cx > screenW - SCREEN_MARGIN || cy < SCREEN_MARGIN || cy > screenH - SCREEN_MARGIN) return;

        boolean highThreat = entity != null && threat(entity) >= 5;
        // Any ore selection counts as high priority, so in deep focus and lock it gets the same
        // colour as a dangerous entity.
        boolean highPriority = highThreat || activeOre != null;
        int color = stage == Stage.SWEEP ? 0xFF67C8F9 : highPriority ? 0xFFFF6678 : 0xFF58CBFF;
        int radius = stage == Stage.SWEEP ? 11 : 13;
        drawTriBracket(g, cx, cy, radius, color, highThreat, partial);

        if (stage == Stage.SWEEP) {
            // 24 dots fill over the quick scan; stageTicks 6 gives round(24*6/12) = 12 lit.
            int count = Mth.m_14045_(Math.round(24 * stageTicks / (float) QUICK_SCAN_TICKS), 0, 24);
            drawHexProgress(g, cx, cy, radius + 4, color, count, 24, partial); return;
        }
        if (stage == Stage.DEEP_FOCUS) {
            int count = Mth.m_14045_(Math.round(24 * lockedTicks / (float) FOCUS_TICKS), 0, 24);
            drawHexProgress(g, cx, cy, radius + 4, color, count, 24, partial); return;
        }
        // The inset needs a qualifying lock, the setting and a screen of at least 420x250.
        if (!showThreatPanels(mc)) return;
        if (NanoSuitDisplaySettings.targetInset() && screenW >= 420 && screenH >= 250)
            drawInset(mc, g, entity, activeOre, screenW, screenH, color);
    }

    private static void drawTriBracket(GuiGraphics g,int cx,int cy,int radius,int color,boolean highThreat,float partial){
        // The rounded sine is -1, 0 or 1, so high-threat brackets wobble by one pixel.
        int pulse = highThreat ? Math.round((float) Math.sin((ticks + partial) * 0.22F)) : 0;
        // Glow corners sit 4 pixels outside the solid corners; side ticks extend beyond the glow,
        // with a bottom bar and a centre dot.
        int r = radius + pulse, outer = r + 4;
        int glow = highThreat ? 0x55FF6678 : 0x4467C8F9;
        g.m_280509_(cx-outer,cy-outer,cx-outer+1,cy-outer+9,glow); g.m_280509_(cx-outer,cy-outer,cx-outer+9,cy-outer+1,glow);
        g.m_280509_(cx+outer-1,cy-outer,cx+outer,cy-outer+9,glow); g.m_280509_(cx+outer-9,cy-outer,cx+outer,cy-outer+1,glow);
        g.m_280509_(cx-8,cy+outer-1,cx+9,cy+outer,glow);
        g.m_280509_(cx-r,cy-r,cx-r+2,cy-r+10,color); g.m_280509_(cx-r,cy-r,cx-r+10,cy-r+2,color);
        g.m_280509_(cx+r-2,cy-r,cx+r,cy-r+10,color); g.m_280509_(cx+r-10,cy-r,cx+r,cy-r+2,color);
        g.m_280509_(cx-8,cy+r-2,cx+9,cy+r,color); g.m_280509_(cx-8,cy+r-8,cx-6,cy+r,color); g.m_280509_(cx+6,cy+r-8,cx+8,cy+r,color);
        g.m_280509_(cx-outer-6,cy-1,cx-outer+2,cy+1,glow); g.m_280509_(cx+outer-2,cy-1,cx+outer+6,cy+1,glow);
        g.m_280509_(cx-1,cy-1,cx+2,cy+2,color);
    }
    private static void drawHexProgress(GuiGraphics g,int cx,int cy,int radius,int color,int count,int total,float partial){
        for(int i=0;i<total;i++){
            // Starts at the top, at -π/2, and rotates 0.018 rad per tick, so a full turn takes
            // about 349 ticks.
            double a=Math.PI*2.0*i/total-Math.PI/2.0+(ticks+partial)*0.018;
            // Scaling sine by 0.9 squashes the circle vertically into an ellipse; dots with index
            // below count use the given colour, the rest a dim one.
            int x=cx+Mth.m_14107_(Math.cos(a)*radius), y=cy+Mth.m_14107_(Math.sin(a)*radius*0.9);
            g.m_280509_(x,y,x+2,y+2,i<count?color:0x70436685);
        }
    }

    // Perspective projection into the same GuiGraphics coordinate space used for actual drawing.
    @Nullable private static float[] project(Minecraft mc,Vec3 pos,int width,int height){
        if(mc.f_91074_ == null) return null;
        // The basis uses the camera position but the player's look vector, with the same
        // right-vector fallback as addExposedOres. The option value is bounded to 35..110 and used
        // in degrees, and focal = height / (2 tan(fov/2)). Example: height 240 and fov 70 give
        // focal about 171.4, so a point 10 blocks ahead and 2 to the right lands at width/2 +
        // 34.3.
        Vec3 eye=mc.f_91063_.m_109153_().m_90583_();
        Vec3 forward=mc.f_91074_.m_20154_().m_82541_();
        Vec3 right=new Vec3(-forward.f_82481_,0.0D,forward.f_82479_); if(right.m_82556_()<0.005D) right=new Vec3(1.0D,0.0D,0.0D); right=right.m_82541_();
        Vec3 up=right.m_82537_(forward).m_82541_(); Vec3 relative=pos.m_82546_(eye); double depth=relative.m_82526_(forward);
        // Rejects points at or behind the eye, which would divide by zero or mirror, and points
        // deeper than RANGE + 2.
        if(depth<=0.10D||depth>RANGE+2.0D) return null;
        double fov=Math.toRadians(Mth.m_14045_(mc.f_91066_.m_231837_().m_231551_(),35,110)); double focal=height/(2.0D*Math.tan(fov/2.0D));
        float x=(float)(width/2.0D+relative.m_82526_(right)*focal/depth), y=(float)(height/2.0D-relative.m_82526_(up)*focal/depth);
        return Float.isFinite(x)&&Float.isFinite(y)?new float[]{x,y}:null;
    }

    private static void drawInset(Minecraft mc,GuiGraphics g,@Nullable LivingEntity entity,@Nullable BlockPos ore,int screenW,int screenH,int accent){
        // The panel is a quarter of the width, kept between 128 and 174, and half the height, kept
        // between 130 and 172, placed 9 px from the right edge. Example at 480x270: w=128, h=135,
        // x=343, y=max(88, 67)=88.
        int w=Math.min(174,Math.max(128,screenW/4)), h=Math.min(172,Math.max(130,screenH/2)), x=screenW-w-9;
        int y=Math.max(88,Math.min(screenH/4,screenH-h-15));
        g.m_280509_(x,y,x+w,y+h,0xEA071521); g.m_280509_(x,y,x+w,y+2,accent); g.m_280509_(x,y,x+2,y+h,accent);
        g.m_280056_(mc.f_91062_,"FOCUS VIEW / "+INSET_ZOOM+"X",x+7,y+7,0xFF93DFFF,false);
        int top=y+20, bottom=y+h-28; g.m_280509_(x+8,top,x+w-8,bottom,0xFF0A2531); g.m_280588_(x+8,top,x+w-8,bottom);
        if(entity!=null){
            // Entity height is floored at 0.65 and the scale is kept in 22..108; height 1.95 gives
            // round(35.9) = 36. A rendering RuntimeException is replaced with a fallback line of
            // text.
            float height=Math.max(0.65F,entity.m_20206_()); int scale=Mth.m_14045_(Math.round(70.0F/height),22,108);
            try{InventoryScreen.m_280432_(g,x+w/2,bottom-2,scale,new Quaternionf().rotateZ((float)Math.PI),new Quaternionf(),entity);}
            catch(RuntimeException ignored){g.m_280056_(mc.f_91062_,"3D MODEL UNAVAILABLE",x+11,top+19,0xFFC3DAE7,false);}
        } else if(ore != null && mc.f_91073_ != null){
            // Push, move to the view centre, scale by INSET_ZOOM, then draw the item at -8,-8 so a
            // 16-pixel item is centred, and pop to restore the transform.
            g.m_280168_().m_85836_(); g.m_280168_().m_252880_(x+w/2.0F,top+(bottom-top)/2.0F,0.0F); g.m_280168_().m_85841_(INSET_ZOOM,INSET_ZOOM,1.0F);
            g.m_280480_(mc.f_91073_.m_8055_(ore).m_60734_().m_5456_().m_7968_(),-8,-8); g.m_280168_().m_85849_();
        }
        g.m_280618_();
        String title=entity!=null?entity.m_7755_().getString().toUpperCase(Locale.ROOT):(ore!=null&&mc.f_91073_!=null?oreName(mc.f_91073_.m_8055_(ore)):"UNKNOWN");
        while(!title.isEmpty()&&mc.f_91062_.m_92895_(title)>w-16) title=title.substring(0,title.length()-1);
        g.m_280056_(mc.f_91062_,title,x+8,y+h-24,0xFFE0F5FE,false);
        String risk=entity!=null?(threat(entity)>=5?"HIGH THREAT":"BIOLOGICAL TARGET"):"VALUABLE MINERAL";
        g.m_280056_(mc.f_91062_,risk,x+8,y+h-12,accent,false);
    }
}
