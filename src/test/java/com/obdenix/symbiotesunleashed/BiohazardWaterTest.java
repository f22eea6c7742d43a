package com.obdenix.symbiotesunleashed;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import org.junit.jupiter.api.Test;

/** Job 19: a Biohazard host standing in water turns it green, spreading only within the configured radius. */
class BiohazardWaterTest {
    @SuppressWarnings("unchecked")
    static ForgeConfigSpec.IntValue intValue(String path) throws ReflectiveOperationException {
        Field field = ApexConfig.class.getDeclaredField("ADV_INT");
        field.setAccessible(true);
        return ((Map<String, ForgeConfigSpec.IntValue>) field.get(null)).get(path);
    }

    @Test
    void biohazardHostInWaterSpreadsGreenWaterWithinTheRadius() throws Exception {
        ServerLevel level = Game.game().server.m_129783_();
        ServerPlayer player = Game.player();
        BlockPos centre = new BlockPos(-900, 63, -900);
        for (int x = -10; x <= 10; x++) for (int z = -10; z <= 10; z++) for (int y = 0; y >= -1; y--)
            level.m_7731_(centre.m_7918_(x, y, z), Blocks.f_49990_.m_49966_(), 2);
        // Radius 4; every conversion branches widely and also skips two blocks ahead, so the spread
        // fills the radius instead of a random walk that may die out (the host's own block, once
        // green, is no longer water it touches).
        ForgeConfigSpec.IntValue radius = intValue("biohazardWater.radius"), branch = intValue("biohazardWater.branchRandomBound"), skip = intValue("biohazardWater.skipChanceBound");
        int oldRadius = radius.get(), oldBranch = branch.get(), oldSkip = skip.get();
        radius.set(4);
        branch.set(64);
        skip.set(1);
        Vec3 home = player.m_20182_();
        Game.run("/symbiote release");
        Game.tick(1); // the unbonded tick drops an earlier bond's host mind, whose next takeover could walk the host away
        Game.run("/symbiote variant set biohazard");
        player.m_6034_(-899.5D, 63.2D, -899.5D);
        try {
            Game.tick(200);
            int green = 0;
            for (int x = -10; x <= 10; x++) for (int z = -10; z <= 10; z++) for (int y = 0; y >= -1; y--) {
                BlockPos pos = centre.m_7918_(x, y, z);
                if (!level.m_8055_(pos).m_60713_(BiohazardWaterContent.GREEN_WATER_BLOCK.get())) continue;
                green++;
                assertTrue(x * x + y * y + z * z <= 16, "green water only within the radius, not at " + x + "," + y + "," + z);
            }
            assertTrue(green >= 20, "the infection spreads through the pool: " + green);
        } finally {
            radius.set(oldRadius);
            branch.set(oldBranch);
            skip.set(oldSkip);
            Game.run("/symbiote release");
            Game.tick(1); // released where its tendrils are, before going home
            player.m_6034_(home.f_82479_, home.f_82480_, home.f_82481_);
        }
    }
}
