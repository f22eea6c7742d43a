/*
 * Computes the player's head yaw relative to the body and the head pitch at partialTick, and
 * writes both, converted to radians, into the head and hat parts of a player model. apply returns
 * a Snapshot of the previous rotations. The caller restores it once the cover layers have drawn,
 * so the model is left exactly as it was found.
 */
package com.obdenix.symbiotesunleashed.client;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

/** Applies the host head pose to a player model before cover layers copy from it. */
public final class LivingArmorHeadPose {

    private LivingArmorHeadPose() {
    }

    /**
     * @return head yaw relative to body in degrees.
     */
    public static float netHeadYawDegrees(AbstractClientPlayer player, float partialTick) {
        if (player == null) {
            return 0.0F;
        }
        // Both angles come from pairs of player fields blended at partialTick through m_14189_.
        // Their difference is passed through m_14177_, which gives the relative yaw in degrees.
        float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, player.f_20886_, player.f_20885_);
        return Mth.m_14177_(headYaw - bodyYaw);
    }

    public static float pitchDegrees(AbstractClientPlayer player, float partialTick) {
        if (player == null) {
            return 0.0F;
        }
        return Mth.m_14179_(partialTick, player.f_19860_, player.m_146909_());
    }

    /**
     * Sets {@code head} and {@code hat} model parts to the player's host-style pose.
     * Caller must restore via the returned snapshot.
     */
    public static Snapshot apply(PlayerModel<?> model, AbstractClientPlayer player, float partialTick) {
        if (model == null || player == null) {
            return Snapshot.EMPTY;
        }
        // The old rotations are captured before anything is written, so restore can undo this
        // call.
        Snapshot old = Snapshot.capture(model.f_102808_, model.f_102809_);
        // Multiplying by 0.017453292, which is π/180, converts degrees to radians. Example: 90°
        // becomes about 1.5708.
        float yawRel = netHeadYawDegrees(player, partialTick) * 0.017453292F;
        float pitchRad = pitchDegrees(player, partialTick) * 0.017453292F;
        model.f_102808_.f_104204_ = yawRel;
        model.f_102808_.f_104203_ = pitchRad;
        model.f_102809_.f_104204_ = yawRel;
        model.f_102809_.f_104203_ = pitchRad;
        return old;
    }

    public record Snapshot(
            ModelPart head,
            ModelPart hat,
            float headX,
            float headY,
            float headZ,
            float hatX,
            float hatY,
            float hatZ,
            boolean valid
    ) {
        /**
         * Returned when the model or the player is null. Its restore is a no-op, so callers can
         * call restore unconditionally in a finally block.
         */
        static final Snapshot EMPTY = new Snapshot(null, null, 0, 0, 0, 0, 0, 0, false);

        /**
         * Records all three rotation fields of each part, even though apply overwrites only two of
         * them. restore therefore writes back all six values.
         */
        static Snapshot capture(ModelPart head, ModelPart hat) {
            return new Snapshot(
                    head, hat,
                    head.f_104203_, head.f_104204_, head.f_104205_,
                    hat.f_104203_, hat.f_104204_, hat.f_104205_,
                    true);
        }

        public void restore() {
            if (!valid || head == null || hat == null) {
                return;
            }
            head.f_104203_ = headX;
            head.f_104204_ = headY;
            head.f_104205_ = headZ;
            hat.f_104203_ = hatX;
            hat.f_104204_ = hatY;
            hat.f_104205_ = hatZ;
        }
    }
}
