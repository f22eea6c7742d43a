// Stand-in for the host (Minecraft/Forge) class com.mojang.blaze3d.vertex.DefaultVertexFormat: only what the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    public static final VertexFormat f_85815_ = new VertexFormat("position_color", List.of("Position", "Color"));
    public static final VertexFormat f_85817_ = new VertexFormat("position_tex", List.of("Position", "UV0"));

    private DefaultVertexFormat() {}
}
