/*
 * Emits mass tendril quads in white at full opacity through a per-thread reusable
 * BlockyShape.Emitter. It also offers the same square projection as BlockyShape.square for a
 * double angle.
 */
package dev.obdelor.blockytendrils;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

public final class MassTendrilSurface {
    private static final int[] WHITE = {255, 255, 255};
    /**
     * One emitter per thread, so concurrent callers never share its consumer and pose fields.
     */
    private static final ThreadLocal<BlockyShape.Emitter> WRITER = ThreadLocal.withInitial(BlockyShape.Emitter::new);
    private MassTendrilSurface() {}

    public static int sides(boolean guardian) { return guardian ? 16 : 8; }

    public static Vec3 square(Vec3 radial, double angle) {
        double divisor = Math.max(Math.abs(Math.cos(angle)), Math.abs(Math.sin(angle)));
        return !Double.isFinite(divisor) || divisor < 1e-8 ? radial
                : new Vec3(radial.f_82479_ / divisor, radial.f_82480_ / divisor, radial.f_82481_ / divisor);
    }

    public static void quad(VertexConsumer out, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
            float u0, float u1, float v0, float v1, int light, int overlay, Vec3 fallback) {
        BlockyShape.Emitter writer = WRITER.get();
        writer.begin(out, pose, 1f, light, overlay);
        // The finally block drops the emitter's references even when emission throws, so no
        // consumer is held between calls.
        try { writer.quad(a, b, c, d, u0, u1, v0, v1, fallback, WHITE); }
        finally { writer.clear(); }
    }
}
