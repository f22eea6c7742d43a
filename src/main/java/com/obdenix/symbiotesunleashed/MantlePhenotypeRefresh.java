/*
 * Rebuilds a player's tendril mantle after a command switches their form. The caller reads
 * wasDeployed before the switch and passes it in, because afterCommandSwitch removes the mantle
 * itself. It deletes the player's live back-origin tendril effect entities that have a positive
 * hover start within the configured range, then dismisses the mantle and runs the logout cleanup.
 * It redeploys only if the mantle was deployed, the player has an addon symbiote, and the profile
 * is bonded and not dormant.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class MantlePhenotypeRefresh {

    private MantlePhenotypeRefresh() {
    }

    public static boolean wasDeployed(ServerPlayer player) {
        return player != null && TendrilMantle.isDeployed(player.m_284548_(), player.m_20148_());
    }

    public static void afterCommandSwitch(ServerPlayer player, boolean wasDeployed) {
        if (player == null) {
            return;
        }

        ServerLevel level = player.m_284548_();
        level.m_6443_(TendrilFxEntity.class, player.m_20191_()
                        .m_82400_(ApexConfig.d("mantle.refreshSearchRange")),
                tendril -> tendril.m_6084_()
                        && tendril.getOwnerId() == player.m_19879_()
                        && tendril.usesBackOrigin()
                        && tendril.getHoverPhaseStart() > 0)
                .forEach(Entity::m_146870_);

        TendrilMantle.dismiss(player, level);
        TendrilMantle.onLogout(player.m_20148_());

        if (!wasDeployed || !AddonSymbioteUtil.hasAddonSymbiote(player)) {
            return;
        }

        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()
                || profile.isDormant(level.m_46467_())) {
            return;
        }

        // Before redeploying, a Rayquaza profile is set unfurled and saved, and an Apex mantle is
        // unhidden.
        if (RayquazaState.isRayquaza(player)) {
            profile.mantleFurled = false;
            SymbioteTracker.get(level).persist(player);
        }
        if (ApexState.isApex(player)) {
            ApexState.setMantleHidden(player, false);
        }
        TendrilMantle.deploy(player, level, profile,
                ApexConfig.i("mantle.commandRedeployHoldTicks"));
    }
}
