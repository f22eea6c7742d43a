package com.obdenix.symbiotesunleashed.t3scratch;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import org.junit.jupiter.api.Test;

class ExploreT3Test {
    @Test
    void explore() {
        ServerPlayer p = Game.player();
        StringBuilder sb = new StringBuilder();
        for (SymbioteVariant v : SymbioteVariant.values()) {
            String out = Game.run("/symbiote variant set " + v.id());
            Game.run("/symbiote compatibility set Host 100");
            Game.run("/symbiote bond set 100 Host");
            for (MobEffectInstance e : new java.util.ArrayList<>(p.m_21220_())) p.m_21195_(e.m_19544_());
            p.m_21153_(p.m_21233_());
            String t = "";
            try { t = Game.tick(41); } catch (Throwable ex) { t = "EXC " + ex; ex.printStackTrace(); }
            var prof = SymbioteTracker.get(p.m_284548_()).peek(p.m_20148_());
            sb.append("== ").append(v.id()).append(" -> ").append(SymbioteVariant.forPlayer(p)).append(" stage=").append(prof.stage)
              .append(" hp=").append(p.m_21223_()).append("/").append(p.m_21233_()).append(" armor=").append(prof.livingArmorActive)
              .append(" fx=");
            for (MobEffectInstance e : p.m_21220_()) sb.append(net.minecraftforge.registries.ForgeRegistries.MOB_EFFECTS.getKey(e.m_19544_())).append(" ");
            sb.append(" t=").append(t.replace("\n"," | ")).append("\n");
        }
        try { java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/t3-explore.txt"), sb); } catch (Exception e) { throw new RuntimeException(e); }
    }
}
