// Stand-in for the host class net.minecraftforge.fml.loading.FMLEnvironment: the side this process runs as (the launcher sets it).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
