// Stand-in for the host (Minecraft/Forge) class net.minecraft.client.Minecraft: only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;

/** The client singleton: player, level, options, open screen and the render helpers. Nothing is drawn. */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public ClientLevel f_91073_;
    public MultiPlayerGameMode f_91072_;
    public Screen f_91080_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final GameRenderer f_91063_ = new GameRenderer(this);
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager("assets");
    private final EntityModelSet entityModels = new EntityModelSet();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(f_91063_.m_109153_());
    private float partialTick;

    public static Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Closes the open screen (if any) and opens the given one, sized to the window. */
    public void m_91152_(Screen screen) {
        f_91080_ = screen;
        // The old screen gets no removed() call here, unlike the game, which also opens the title
        // screen when given null with no level.
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /**
     * Only the screen decides here, while the game pauses only in singleplayer worlds not opened
     * to LAN.
     */
    public boolean m_91104_() { return f_91080_ != null && f_91080_.m_7043_(); }

    /**
     * partialTick is never assigned, so this is always 0, unlike the game's current partial tick.
     */
    public float m_91296_() { return partialTick; }

    /** The stand-in client runs on the caller's thread, so work runs at once. */
    public void execute(Runnable task) { task.run(); }

    public Window m_91268_() { return window; }

    public TextureManager m_91097_() { return textureManager; }

    public ResourceManager m_91098_() { return resourceManager; }

    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    public BlockRenderDispatcher m_91289_() { return blockRenderer; }

    public ItemRenderer m_91291_() { return itemRenderer; }

    public BlockEntityRenderDispatcher m_167982_() { return blockEntityRenderDispatcher; }

    public EntityModelSet m_167973_() { return entityModels; }
}
