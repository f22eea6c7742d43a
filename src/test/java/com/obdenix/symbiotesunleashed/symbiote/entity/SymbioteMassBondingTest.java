package com.obdenix.symbiotesunleashed.symbiote.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class SymbioteMassBondingTest {
    static InteractionResult rightClick(ServerPlayer player, SymbioteMassEntity mass) {
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, mass);
        if (MinecraftForge.EVENT_BUS.post(event)) return InteractionResult.PASS;
        return mass.m_6096_(player, InteractionHand.MAIN_HAND);
    }

    @Test
    void explore() {
        Game.run("/symbiote release");
        ServerPlayer player = Game.player();
        ServerLevel level = player.m_284548_();
        SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        mass.setVariant(SymbioteVariant.PREDATOR);
        mass.m_7678_(player.m_20185_() + 1.0, player.m_20186_(), player.m_20189_(), 0f, 0f);
        assertTrue(level.m_7967_(mass));
        System.out.println("click " + rightClick(player, mass) + " absorbing " + mass.isAbsorbing());
        for (int i = 0; i < 20; i++) {
            Game.tick(10);
            SymbioteProfile p = SymbioteTracker.get(level).getOrLoad(player);
            System.out.println("t" + i + " removed=" + mass.m_213877_() + " abs=" + mass.isAbsorbing() + " pos=" + mass.m_20182_() + " stage=" + p.stage + " variant=" + p.variantId + " comp=" + p.compatibility);
        }
        System.out.println(Game.run("/symbiote status"));
    }
}
