/*
 * Computes one unit normal for a quad from its first three corners. It forms two edge vectors from
 * corner 0, passes them through the linear part of the pose matrix, takes their cross product and
 * normalizes it. The sign is chosen so the result agrees with the fallback normal's side of the
 * untransformed winding, and is flipped again when the pose reflects. Null, short, non-finite or
 * degenerate input goes to normalFallback instead, which transforms the given normal, or falls
 * back to +Y.
 */
package com.obdenix.symbiotesunleashed.client;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Computes one normal per Blockbench quad from its corner positions transformed by the pose. */
public final class BlockbenchRenderNormals {
    private BlockbenchRenderNormals() {}

    public static float[] faceNormal(PoseStack.Pose pose, float[][] transformedQuadCorners,
                                     float fallbackX, float fallbackY, float fallbackZ) {
        // Only the first three corners, and the first three values of each, are read; a fourth
        // corner is ignored.
        if (pose == null || transformedQuadCorners == null || transformedQuadCorners.length < 3
                || transformedQuadCorners[0] == null || transformedQuadCorners[1] == null
                || transformedQuadCorners[2] == null || transformedQuadCorners[0].length < 3
                || transformedQuadCorners[1].length < 3 || transformedQuadCorners[2].length < 3) {
            return normalFallback(pose, fallbackX, fallbackY, fallbackZ);
        }

        float[] a = transformedQuadCorners[0];
        float[] b = transformedQuadCorners[1];
        float[] c = transformedQuadCorners[2];
        // Both edges start at corner a, so any common offset in the corners cancels out.
        float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        float vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];

        Matrix4f forward = pose.m_252922_();
        // JOML's mCR accessors name column then row, so each line is a row of the upper-left 3x3
        // dotted with an edge. Translation is never applied.
        float ax = forward.m00() * ux + forward.m10() * uy + forward.m20() * uz;
        float ay = forward.m01() * ux + forward.m11() * uy + forward.m21() * uz;
        float az = forward.m02() * ux + forward.m12() * uy + forward.m22() * uz;
        float bx = forward.m00() * vx + forward.m10() * vy + forward.m20() * vz;
        float by = forward.m01() * vx + forward.m11() * vy + forward.m21() * vz;
        float bz = forward.m02() * vx + forward.m12() * vy + forward.m22() * vz;
        float rx = ay * bz - az * by;
        float ry = az * bx - ax * bz;
        float rz = ax * by - ay * bx;
        float renderNormalLengthSq = rx * rx + ry * ry + rz * rz;
        // Since |r|² = |a|²|b|²sin²θ, the later 1e-12 ratio test rejects edges whose angle has a
        // sine below about 1e-6, meaning nearly parallel edges.
        float transformedCornerProduct = (ax * ax + ay * ay + az * az) * (bx * bx + by * by + bz * bz);

        // Preserve the transformed corner triangle's orientation. Flip by the matrix determinant so
        // non-reflecting view transforms agree with a front-facing input and reflections do too.
        float localNx = uy * vz - uz * vy, localNy = uz * vx - ux * vz, localNz = ux * vy - uy * vx;
        // A negative value means the corners wind opposite to the fallback normal, so the result
        // is flipped. A value of exactly 0 counts as positive.
        float windingSign = localNx * fallbackX + localNy * fallbackY + localNz * fallbackZ;
        // For an affine pose this equals the determinant of the 3x3 part, and it is negative when
        // the transform mirrors.
        float determinant = forward.determinant();
        // Degenerate or nearly collinear corners fall back to the given normal.
        if (!Float.isFinite(renderNormalLengthSq)
                || !Float.isFinite(transformedCornerProduct)
                || renderNormalLengthSq <= 0f || transformedCornerProduct <= 0f
                || renderNormalLengthSq <= transformedCornerProduct * 1.0e-12f) {
            return normalFallback(pose, fallbackX, fallbackY, fallbackZ);
        }
        if (!Float.isFinite(windingSign) || !Float.isFinite(determinant) || determinant == 0f) {
            return normalFallback(pose, fallbackX, fallbackY, fallbackZ);
        }
        // Example with an identity pose, corners (0,0,0), (1,0,0) and (0,1,0), and fallback
        // (0,0,1): r = (0,0,1), both signs are +1, and the result is (0,0,1). With fallback
        // (0,0,-1), the result is (0,0,-1).
        float normalScale = (windingSign < 0f ? -1f : 1f)
                * (determinant < 0f ? -1f : 1f)
                / (float) Math.sqrt(renderNormalLengthSq);
        return new float[]{rx * normalScale, ry * normalScale, rz * normalScale};
    }

    private static float[] normalFallback(PoseStack.Pose pose, float x, float y, float z) {
        // A null pose uses an identity matrix, so the input normal passes through unchanged.
        Matrix3f normal = pose == null ? new Matrix3f() : pose.m_252943_();
        Vector3f transformed = normal.transform(new Vector3f(x, y, z));
        // Non-finite or near-zero results revert to the raw input vector. A zero input then
        // becomes +Y, so normalize never divides by zero.
        if (!Float.isFinite(transformed.x) || !Float.isFinite(transformed.y) || !Float.isFinite(transformed.z)
                || transformed.lengthSquared() < 1.0e-20f) {
            transformed.set(x, y, z);
        }
        if (transformed.lengthSquared() < 1.0e-20f) {
            transformed.set(0f, 1f, 0f);
        }
        transformed.normalize();
        return new float[]{transformed.x, transformed.y, transformed.z};
    }
}
