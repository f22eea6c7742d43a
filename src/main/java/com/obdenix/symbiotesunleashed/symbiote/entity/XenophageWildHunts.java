/*
 * Gives each free symbiote mass its own timer, stored in its persistent data, and when the timer
 * runs out may place one Xenophage with assignWildPrey aimed at that mass. onLivingTick filters
 * masses, keeps the schedule and applies the chance and crowd cap; spawn then searches nearby
 * columns for a standing spot.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import com.obdenix.symbiotesunleashed.portal.SymbiotePortalEvents;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Occasionally spawns Xenophages to hunt loose symbiote masses.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class XenophageWildHunts {
    private static final String NEXT_HUNT = "XenophageNextWildHuntTick";

    private XenophageWildHunts() {}

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        // Skips masses that are hosting, are all-black followers or fail m_6084_, and skips
        // everything on peaceful difficulty.
        if (!(event.getEntity() instanceof SymbioteMassEntity mass)
            || !(mass.m_9236_() instanceof ServerLevel level) || mass.isHosting()
            || mass.isAllBlackFollower() || !mass.m_6084_() || level.m_46791_() == Difficulty.PEACEFUL) return;
        if (!level.m_46472_().equals(Level.f_46428_)
            && !level.m_46472_().equals(SymbiotePortalEvents.SYMBIOTE_VOID)) return;
        // The rest runs only once every 200 ticks of the mass's f_19797_.
        if (mass.f_19797_ % 200 != 0) return;
        long now = level.m_46467_();
        long next = mass.getPersistentData().m_128454_(NEXT_HUNT);
        // A stored 0 means no schedule yet: the first check sets the next hunt 7200 to 14399 ticks
        // ahead without rolling.
        if (next == 0L) {
            mass.getPersistentData().m_128356_(NEXT_HUNT, now + 20 * 60 * 6 + level.f_46441_.m_188503_(20 * 60 * 6));
            return;
        }
        if (now < next) return;
        // The next check is rescheduled 12000 to 19199 ticks out before the roll, so a failed roll
        // or a crowded area still waits the full interval.
        mass.getPersistentData().m_128356_(NEXT_HUNT, now + 20 * 60 * 10 + level.f_46441_.m_188503_(20 * 60 * 6));
        // Goes on only when the draw is at most 0.36.
        if (level.f_46441_.m_188501_() > 0.36F) return;
        // Two or more Xenophages passing m_6084_ within m_82400_(80) of the mass block a new
        // spawn.
        if (level.m_6443_(XenophageEntity.class, mass.m_20191_().m_82400_(80), x -> x.m_6084_()).size() >= 2) return;
        spawn(level, mass);
    }

    private static void spawn(ServerLevel level, SymbioteMassEntity mass) {
        BlockPos origin = mass.m_20183_();
        // Tries up to 16 columns 18 to 30 blocks from the mass; radius 18 at angle 0 gives origin
        // x + 18.
        for (int attempt = 0; attempt < 16; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double radius = 18D + level.f_46441_.m_188503_(13);
            int x = origin.m_123341_() + (int) Math.round(Math.cos(angle) * radius);
            int z = origin.m_123343_() + (int) Math.round(Math.sin(angle) * radius);
            BlockPos base = new BlockPos(x, origin.m_123342_(), z);
            if (!level.m_46805_(base)) continue;
            for (int dy = 0; dy <= 7; dy++) {
                // Height offsets run 0, -1, +1, -2, +2, -3, +3, -4, so heights nearest the mass
                // come first. A spot needs a floor passing m_60804_ and the four blocks from the
                // spot upward passing the m_60812_ ... m_83281_ test.
                int y = origin.m_123342_() + (dy == 0 ? 0 : dy % 2 == 0 ? dy / 2 : -((dy + 1) / 2));
                BlockPos spot = new BlockPos(x, y, z);
                if (!level.m_46805_(spot) || !level.m_46805_(spot.m_7495_())
                    || !level.m_8055_(spot.m_7495_()).m_60804_(level, spot.m_7495_())
                    || !level.m_8055_(spot).m_60812_(level, spot).m_83281_()
                    || !level.m_8055_(spot.m_7494_()).m_60812_(level, spot.m_7494_()).m_83281_()
                    || !level.m_8055_(spot.m_6630_(2)).m_60812_(level, spot.m_6630_(2)).m_83281_()
                    || !level.m_8055_(spot.m_6630_(3)).m_60812_(level, spot.m_6630_(3)).m_83281_()) continue;
                XenophageEntity xeno = ModEntities.XENOPHAGE.get().m_20615_(level);
                // A null mob ends the whole search.
                if (xeno == null) return;
                xeno.m_7678_(x + .5D, y, z + .5D, level.f_46441_.m_188501_() * 360F, 0F);
                xeno.assignWildPrey(mass);
                // Stops after the first mob that both checks accept; a rejected mob falls through
                // to the next height in the same column.
                if (level.m_45786_(xeno) && level.m_7967_(xeno)) return;
            }
        }
    }
}
