package com.obdenix.symbiotesunleashed.client;

import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import net.minecraft.client.Minecraft;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

class ClientKeyBindingsTest {
    @Test
    void explore() {
        SimpleChannel.setClientPlayer(Game::player);
        System.out.println("KEYS " + Game.game().keyMappings.size());
        System.out.println(Game.run("/symbiote variant set guardian"));
        System.out.println(Game.run("/symbiote status"));
        System.out.println("stage " + SymbioteClientState.getStage() + " " + SymbioteClientState.getVariantId());
        System.out.println(Game.run("/symbiote living_armor off"));
        var profile = SymbioteTracker.get(Game.player().m_284548_()).getOrLoad(Game.player());
        System.out.println("armor " + profile.livingArmorActive);
        AddonKeybinds.TOGGLE_LIVING_ARMOR.m_7249_(true);
        Game.tick(1);
        AddonKeybinds.TOGGLE_LIVING_ARMOR.m_7249_(false);
        Game.tick(1);
        System.out.println("armor " + profile.livingArmorActive + " client " + SymbioteClientState.isLivingArmorActive());
    }
}
