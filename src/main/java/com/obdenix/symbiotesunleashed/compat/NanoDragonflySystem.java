/*
 * Drives the hunter suit's dragonfly wing glide as a small state machine kept as flags on the suit
 * stack. requestDeploy sets the deploying flag, and tick promotes it to active 10 game ticks
 * later. A failed precondition or a true m_20096_ starts a 10-tick retraction that ends by
 * clearing every key. While wings are active, tick applies glidePhysics on the server, and
 * clientTick applies the same motion from the active flag alone. An active jetpack both blocks
 * deployment and ends a glide.
 */
package com.obdenix.symbiotesunleashed.compat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Hunter suit wing glide; unavailable while {@link NanoSuitJetpackSystem} is active. */
public final class NanoDragonflySystem {
    private NanoDragonflySystem() {}

    public static void requestDeploy(ServerPlayer player) {
        // The suit must be deployed on a living, non-spectating wearer and every listed state
        // check must pass; any failure drops the request silently.
        if (player == null || !player.m_6084_() || player.m_5833_()
                || !SymbioteHunterContent.hasHunterChestplate(player)
                || !SymbioteHunterContent.isDeployed(player)
                || player.m_20096_() || player.m_20159_() || player.m_20072_()
                || player.m_150110_().f_35935_) return;

        ItemStack suit = SymbioteHunterContent.getControllerStack(player);
        if (!SymbioteHunterContent.hasDragonflyModule(suit)
                || NanoSuitJetpackSystem.isActive(suit)) return;
        CompoundTag tag = suit.m_41784_();
        // Requests while active or deploying are ignored, but a retracting suit may be redeployed,
        // which restarts the transition clock.
        if (tag.m_128471_("NanoDragonflyWingsActive")
                || tag.m_128471_("NanoDragonflyWingsDeploying")) {
            return;
        }
        tag.m_128379_("NanoDragonflyWingsDeploying", true);
        tag.m_128379_("NanoDragonflyWingsActive", false);
        tag.m_128379_("NanoDragonflyWingsRetracting", false);
        tag.m_128356_("NanoDragonflyTransitionStart", player.m_284548_().m_46467_());
        SymbioteHunterContent.setControllerStack(player, suit);
    }

    public static void tick(ServerPlayer player) {
        if (player == null || !SymbioteHunterContent.hasHunterChestplate(player)) return;
        ItemStack suit = SymbioteHunterContent.getControllerStack(player);
        if (!suit.m_41782_()) return;
        CompoundTag tag = suit.m_41783_();
        boolean wants = tag.m_128471_("NanoDragonflyWingsActive");
        boolean deploying = tag.m_128471_("NanoDragonflyWingsDeploying");
        boolean retracting = tag.m_128471_("NanoDragonflyWingsRetracting");
        // With no flag set there is no wing state, so the method ends before any validity work.
        if (!wants && !deploying && !retracting) return;

        long tick = player.m_284548_().m_46467_();
        boolean valid = SymbioteHunterContent.hasDragonflyModule(suit)
                && SymbioteHunterContent.isDeployed(player)
                && player.m_6084_() && !player.m_20159_() && !player.m_20072_()
                && !player.m_150110_().f_35935_
                && !NanoSuitJetpackSystem.isActive(suit);

        // A true m_20096_ starts retraction just as a failed precondition does, but only a failed
        // precondition clears the state at once.
        if (!valid || player.m_20096_()) {
            // The retract flag and start tick are written only once, so the 10-tick clock is not
            // reset on every tick of this branch.
            if (!retracting) {
                tag.m_128379_("NanoDragonflyWingsActive", false);
                tag.m_128379_("NanoDragonflyWingsDeploying", false);
                tag.m_128379_("NanoDragonflyWingsRetracting", true);
                tag.m_128356_("NanoDragonflyTransitionStart", tick);
                SymbioteHunterContent.setControllerStack(player, suit);
            }
            // Reads as !valid || (retracting && elapsed >= 10), so an invalid suit is cleared
            // immediately. retracting holds the value read before this tick's update, so a
            // retraction started on this tick is not cleared by the timer.
            if (!valid || retracting && tick - tag.m_128454_("NanoDragonflyTransitionStart") >= 10L) {
                clear(player, suit);
            }
            return;
        }

        if (retracting) {
            if (tick - tag.m_128454_("NanoDragonflyTransitionStart") >= 10L) {
                clear(player, suit);
            }
            return;
        }

        // Example: a deploy requested at tick 100 becomes active at tick 110, and the glide is
        // applied on that same tick.
        if (deploying && tick - tag.m_128454_("NanoDragonflyTransitionStart") >= 10L) {
            tag.m_128379_("NanoDragonflyWingsDeploying", false);
            tag.m_128379_("NanoDragonflyWingsActive", true);
            SymbioteHunterContent.setControllerStack(player, suit);
            wants = true;
        }
        if (!wants) return;
        glidePhysics(player);
    }

    private static void clear(ServerPlayer player, ItemStack suit) {
        CompoundTag tag = suit.m_41784_();
        tag.m_128473_("NanoDragonflyWingsActive");
        tag.m_128473_("NanoDragonflyWingsDeploying");
        tag.m_128473_("NanoDragonflyWingsRetracting");
        tag.m_128473_("NanoDragonflyTransitionStart");
        SymbioteHunterContent.setControllerStack(player, suit);
    }

    private static void glidePhysics(Player player) {
        Vec3 velocity = player.m_20184_();
        Vec3 look = player.m_20154_();
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
        if (horizontal.m_82556_() > 0.0001D) {
            horizontal = horizontal.m_82541_();
            // Looking downward adds thrust: a level look gives 0.023, and a look with y = -0.5
            // gives 0.023 + 0.5 * 0.014 = 0.030 per tick.
            double thrust = 0.023D + Math.max(0.0D, -look.f_82480_) * 0.014D;
            // Old horizontal velocity keeps 96% each tick before thrust is added; facing +x at 0.5
            // gives 0.5 * 0.96 + 0.023 = 0.503.
            double x = velocity.f_82479_ * 0.96D + horizontal.f_82479_ * thrust;
            double z = velocity.f_82481_ * 0.96D + horizontal.f_82481_ * thrust;
            double horizontalSpeed = Math.sqrt(x * x + z * z);
            // Horizontal speed is capped at 0.85 while keeping direction; x = 0.9, z = 0 is scaled
            // down to 0.85.
            if (horizontalSpeed > 0.85D) {
                x *= 0.85D / horizontalSpeed;
                z *= 0.85D / horizontalSpeed;
            }
            // Vertical speed is clamped into [-0.13, -0.025], so the player always sinks by at
            // least 0.025 per tick and any upward motion is removed.
            player.m_20334_(x, Mth.m_14008_(velocity.f_82480_, -0.13D, -0.025D), z);
        } else {
            // With the look nearly straight up or down there is no usable heading, so horizontal
            // velocity is kept as is and only the vertical part is clamped.
            player.m_20334_(velocity.f_82479_, Mth.m_14008_(velocity.f_82480_, -0.13D, -0.025D),
                    velocity.f_82481_);
        }
        // f_19789_ is zeroed on every glide tick, whichever branch ran.
        player.f_19789_ = 0.0F;
    }

    /**
     * Deploying and retracting flags are ignored here; only the active flag on the stack matters,
     * and unlike tick there is no jetpack or chestplate check.
     */
    public static void clientTick(Player player) {
        if (player == null || player.m_20096_() || player.m_20159_() || player.m_20072_()
                || player.m_150110_().f_35935_ || !SymbioteHunterContent.isDeployed(player)) {
            return;
        }
        ItemStack suit = SymbioteHunterContent.getControllerStack(player);
        if (!SymbioteHunterContent.hasDragonflyModule(suit) || !suit.m_41782_()
                || !suit.m_41783_().m_128471_("NanoDragonflyWingsActive")) {
            return;
        }
        glidePhysics(player);
    }
}
