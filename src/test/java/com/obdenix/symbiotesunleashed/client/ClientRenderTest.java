/*
 * Renders the mod's HUD overlay, entity and block-entity renderers, player and armor-stand layers,
 * Blockbench models and the Black Expanse sky into recording buffers. It then checks which render
 * types, text and vertex counts come out. Recorder hands out one builder per render type, and
 * vertices() sums and then forgets the builders, so each call measures only what was drawn since
 * the previous call. TextRecorder keeps each string passed through its overridden string-drawing
 * method. Renderers are fetched from the game's registries through renderer() and context(). After
 * each test, spawned masses are cleared and the shared key-binding cleanup runs.
 */
package com.obdenix.symbiotesunleashed.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.integration.curios.NanoTechCurios;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.item.VialItems;
import com.obdenix.symbiotesunleashed.portal.SymbiotePortalBlockEntity;
import com.obdenix.symbiotesunleashed.portal.SymbiotePortalContent;
import com.obdenix.symbiotesunleashed.portal.SymbiotePortalEvents;
import com.obdenix.symbiotesunleashed.symbiote.SymbioteFixtures;
import com.obdenix.symbiotesunleashed.symbiote.client.BondOverrideClientState;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ArmorStandRenderer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 25: HUD overlays, renderers, living-armor layers and the Black Expanse sky emit what they draw. */
class ClientRenderTest {
    private final Minecraft mc = Minecraft.m_91087_();

    /** One builder per render type, so a test can see which types were asked for and count vertices. */
    static final class Recorder implements MultiBufferSource {
        /**
         * The LinkedHashMap keeps render types in the order they were first requested, so types()
         * lists them in draw order.
         */
        final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

        @Override public VertexConsumer m_6299_(RenderType type) {
            // Repeated requests for the same type get the same builder, so the vertices of one
            // type add up across several draw calls.
            return builders.computeIfAbsent(type, t -> {
                BufferBuilder b = new BufferBuilder();
                // The builder is started as soon as it is created, so it can take vertices the
                // moment it is handed out.
                b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
                return b;
            });
        }

        /**
         * Tests search this string for pieces of render-type names, such as texture paths.
         */
        String types() { return builders.keySet().toString(); }

        /**
         * Sums the vertex counts of every builder's result and then empties the map, so the next
         * render starts from zero. Tests also call it just to throw away earlier output.
         */
        int vertices() {
            int n = 0;
            for (BufferBuilder b : builders.values()) n += b.m_231175_().vertices().size();
            builders.clear();
            return n;
        }
    }

    /** Keeps the text a HUD layer drew. */
    static final class TextRecorder extends GuiGraphics {
        final List<String> text = new ArrayList<>();

        /**
         * Passes a real buffer source to the superclass, so the delegated draw call still has
         * somewhere to write.
         */
        TextRecorder() { super(Minecraft.m_91087_(), new MultiBufferSource.BufferSource()); }

        /**
         * Records the string before delegating, so the return value stays whatever the normal draw
         * returns.
         */
        @Override public int m_280056_(Font font, String s, int x, int y, int color, boolean shadow) {
            text.add(s);
            return super.m_280056_(font, s, x, y, color, shadow);
        }
    }

    @AfterEach
    void cleanUp() {
        // Removes masses that a test spawned before the shared cleanup releases the bond.
        Game.run("/symbiote mass clear");
        ClientKeyBindingsTest.releaseAll();
    }

    private EntityRendererProvider.Context context() {
        // Game.game() runs before the context is built; its result is not needed here.
        Game.game();
        return new EntityRendererProvider.Context(mc.m_91290_(), mc.m_91291_(), mc.m_167973_());
    }

    @SuppressWarnings("unchecked")
    private <T extends Entity> EntityRenderer<T> renderer(Entity entity) {
        // The registry is keyed by entity type, so the cast to the entity's own type is unchecked.
        EntityRendererProvider<T> provider = (EntityRendererProvider<T>) Game.game().entityRenderers.get(entity.m_6095_());
        // A null provider means nothing was registered for this entity type, and the test fails
        // with that type in the message.
        assertNotNull(provider, "renderer registered for " + entity.m_6095_());
        return provider.m_174009_(context());
    }

    @Test
    void hudOverlayDrawsTheStatPanelOnlyWhileBonded() {
        // The overlay is found by its id symbiotesunleashed:symbiote_hud. orElseThrow fails the
        // test if it was never registered.
        NamedGuiOverlay hud = Game.game().overlays.stream()
                .filter(o -> o.id().equals(new ResourceLocation("symbiotesunleashed", "symbiote_hud"))).findFirst().orElseThrow();
        TextRecorder unbonded = new TextRecorder();
        // Renders onto a 427 x 240 screen with partial tick 0.
        hud.overlay().render(new ForgeGui(mc), unbonded, 0.0F, 427, 240);
        // Without a bond the overlay draws no text at all, not just a smaller panel.
        assertEquals(List.of(), unbonded.text);

        ClientKeyBindingsTest.bond("guardian");
        Game.run("/symbiote living_armor on");
        TextRecorder bonded = new TextRecorder();
        hud.overlay().render(new ForgeGui(mc), bonded, 0.0F, 427, 240);
        // The expected title has two spaces between the words and must match exactly.
        assertTrue(bonded.text.contains("SYMBIOTE  ATTACHED"), bonded.text.toString());
        assertTrue(bonded.text.stream().anyMatch(s -> s.contains("Armor: ON")), bonded.text.toString());
    }

    @Test
    void hudOverlayShowsTheBondContestPromptWhileTheNanoSuitIsWorn() {
        NamedGuiOverlay hud = Game.game().overlays.stream()
                .filter(o -> o.id().equals(new ResourceLocation("symbiotesunleashed", "symbiote_hud"))).findFirst().orElseThrow();
        SymbioteFixtures.bond("predator", 90, 50);
        NanoTechCurios.setEquippedStack(Game.player(), new ItemStack(SymbioteHunterContent.CHESTPLATE.get()));
        // The newcomer mass uses the ROYAL variant, unlike the bonded predator.
        SymbioteMassEntity newcomer = SymbioteFixtures.spawnMass(SymbioteVariant.ROYAL, 1.5D, 0.0D);
        // Two right-clicks a tick apart are what start the contest, as the following assertion
        // checks.
        SymbioteFixtures.rightClick(newcomer);
        Game.tick(1);
        SymbioteFixtures.rightClick(newcomer);
        assertTrue(BondOverrideClientState.isActive(), "the contest started");
        TextRecorder drawn = new TextRecorder();
        hud.overlay().render(new ForgeGui(mc), drawn, 0.0F, 427, 240);
        assertTrue(drawn.text.stream().anyMatch(s -> s.contains("PRESS THE NEXT KEY")), drawn.text.toString());
        // The suit and fixtures are reset inline here, because this test sets state that the
        // shared cleanup does not undo.
        NanoTechCurios.setEquippedStack(Game.player(), ItemStack.f_41583_);
        SymbioteFixtures.reset();
    }

    @Test
    void registeredRenderersDrawTheMassTendrilsAndPortal() {
        ClientKeyBindingsTest.bond("guardian");
        Game.run("/symbiote mass spawn guardian");
        // Two ticks let the spawned mass appear in the level before it is searched for.
        Game.tick(2);
        var level = Game.player().m_284548_();
        // Searches a box around the player, grown by 8 in every direction, and takes the first
        // mass found.
        SymbioteMassEntity mass = level.m_45976_(SymbioteMassEntity.class, Game.player().m_20191_().m_82400_(8)).get(0);
        Recorder out = new Recorder();
        PoseStack pose = new PoseStack();
        // Every render call in this class uses the same packed light value and zero yaw and
        // partial tick.
        renderer(mass).m_7392_(mass, 0.0F, 0.0F, pose, out, 0xF000F0);
        // The mass's render type name carries the guardian tendril effect.
        assertTrue(out.types().contains("tendril_fx_guardian"), out.types());
        assertTrue(out.vertices() > 0);
        mass.m_6842_(true);
        renderer(mass).m_7392_(mass, 0.0F, 0.0F, pose, out, 0xF000F0);
        // vertices() emptied the recorder before this draw, so zero means the invisible mass added
        // nothing.
        assertEquals(0, out.vertices(), "an invisible mass draws nothing");

        // A grab tendril is aimed 3 blocks along x and 1 block up from the player's position, with
        // the guardian strain.
        TendrilFxEntity tendril = TendrilFxEntity.spawnGrabAtPoint(level, Game.player(), Game.player().m_20182_().m_82520_(3, 1, 0), 20, SymbioteStrain.GUARDIAN);
        renderer(tendril).m_7392_(tendril, 0.0F, 0.0F, pose, out, 0xF000F0);
        // Before any tick the new tendril adds no vertices. The draw after two ticks must add
        // some.
        assertEquals(0, out.vertices(), "a tendril is drawn from its first tick on");
        Game.tick(2);
        renderer(tendril).m_7392_(tendril, 0.0F, 0.0F, pose, out, 0xF000F0);
        assertTrue(out.vertices() > 0);
        tendril.m_146870_();

        // The portal block entity is built at (0, 80, 0) with the portal block's default state and
        // no level yet.
        SymbiotePortalBlockEntity portal = new SymbiotePortalBlockEntity(new BlockPos(0, 80, 0), SymbiotePortalContent.SYMBIOTE_PORTAL.get().m_49966_());
        // The shape covers two stacked blocks, giving the renderer something to fill.
        portal.setShape(List.of(new BlockPos(0, 80, 0), new BlockPos(0, 81, 0)));
        @SuppressWarnings("unchecked")
        BlockEntityRenderer<SymbiotePortalBlockEntity> portalRenderer = ((BlockEntityRendererProvider<SymbiotePortalBlockEntity>)
                Game.game().blockEntityRenderers.get(SymbiotePortalContent.PORTAL_BE.get())).m_173570_(new BlockEntityRendererProvider.Context(mc.m_167982_()));
        portalRenderer.m_6922_(portal, 0.0F, pose, out, 0xF000F0, 0);
        // With no level attached the renderer has no time to animate from, so it draws nothing.
        assertEquals(0, out.vertices(), "a portal outside any level has no animation time");
        portal.setLevel(level);
        portalRenderer.m_6922_(portal, 0.0F, pose, out, 0xF000F0, 0);
        // Once the portal has the player's level, the same call produces vertices.
        assertTrue(out.vertices() > 0);
    }

    @Test
    void controlArmsStayDrawnWhileTheStanceIsActive() {
        ClientKeyBindingsTest.bond("guardian");
        Game.run("/symbiote living_armor on");
        Game.run("/symbiote controlarms test");
        // Five ticks let the server's stance reach the client before the check.
        Game.tick(5);
        assertTrue(ControlArmsClientRenderer.shouldPoseThirdPerson(mc.f_91074_), "the client keeps the stance the server sent");
        // After 5 + 80 = 85 ticks the 80-tick test stance is over.
        Game.tick(80);
        assertFalse(ControlArmsClientRenderer.shouldPoseThirdPerson(mc.f_91074_), "the test stance ends after 80 ticks");
    }

    @Test
    void armorStandDisplayLayerDrawsTheVialOnDisplay() {
        // A fresh armor stand wears a guardian vial in its chest slot.
        ArmorStand stand = EntityType.f_20529_.m_20615_(Game.player().m_284548_());
        stand.m_8061_(EquipmentSlot.CHEST, new ItemStack(VialItems.symbioteVialItem(SymbioteVariant.GUARDIAN)));
        Recorder out = new Recorder();
        ((ArmorStandRenderer) Game.game().renderers.get(EntityType.f_20529_)).m_7392_(stand, 0.0F, 0.0F, new PoseStack(), out, 0xF000F0);
        // The display layer asks for a render type whose name carries the guardian living-armor
        // texture.
        assertTrue(out.types().contains("living_armor_guardian.png"), out.types());
    }

    @Test
    void guardianLayerFollowsTheArmorStateAndBlockbenchModelsRevealFromTheBottom() {
        // Uses the renderer the dispatcher picks for the client player, so the mod's added layers
        // are included.
        PlayerRenderer player = (PlayerRenderer) mc.m_91290_().m_114382_(mc.f_91074_);
        ClientKeyBindingsTest.bond("guardian");
        Game.run("/symbiote living_armor off");
        GuardianTransformationClientCache.clear(); // its shell animation runs on wall-clock time: an armor an earlier test switched may still be shrinking
        Recorder out = new Recorder();
        player.m_7392_(mc.f_91074_, 0.0F, 0.0F, new PoseStack(), out, 0xF000F0);
        // With the armor off, no guardian transformation type is requested.
        assertFalse(out.types().contains("guardian_host_cover_transform"), out.types());
        // Throws away this render's vertices so the next count starts clean.
        out.vertices();

        Game.run("/symbiote living_armor on");
        player.m_7392_(mc.f_91074_, 0.0F, 0.0F, new PoseStack(), out, 0xF000F0);
        // Right after the armor turns on, the shell renders at stage 0 and the cache reports a
        // transformation in progress.
        assertTrue(out.types().contains("guardian_host_cover_transform/stage_0"), "the shell starts at an early stage: " + out.types());
        assertTrue(GuardianTransformationClientCache.isTransforming(mc.f_91074_.m_20148_()));
        out.vertices();

        // The shipped .bbmodel files are empty placeholders; a two-bone test model (body cube with
        // one hidden face, head cube above it) checks the loader and drawer.
        ResourceLocation model = BlockbenchModels.model("t5_two_bones");
        ResourceLocation texture = BlockbenchModels.texture("t5_two_bones");
        // A reveal of 1.0 draws both cubes: the body has 5 visible faces × 4 = 20 vertices and the
        // head has 6 × 4 = 24, so the total is 44.
        BlockbenchModels.renderOnPlayer(model, texture, new PoseStack(), out, 0xF000F0, mc.f_91074_, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, null, 0.0D);
        assertEquals(20 + 24, out.vertices());
        // A reveal of 0.5 stops below the head, so only the body's 20 vertices remain.
        BlockbenchModels.renderOnPlayer(model, texture, new PoseStack(), out, 0xF000F0, mc.f_91074_, 0.0F, 0.0F, 0.0F, 0.0F, 0.5F, null, 0.0D);
        assertEquals(20, out.vertices(), "half the reveal draws the lower cube");
        BlockbenchModels.Model loaded = BlockbenchModels.get(model);
        // This overload takes the loaded model twice, a colour and a bone filter. Passing
        // HEAD::contains keeps only head bones, giving 6 faces × 4 = 24 vertices.
        BlockbenchModels.renderOnPlayer(loaded, loaded, texture, new PoseStack(), out, 0xF000F0, mc.f_91074_, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F,
                null, 0.0D, 0xFFFFFF, BlockbenchModels.HEAD::contains);
        assertEquals(24, out.vertices(), "a head-only pass draws the head bone inside the body bone");
    }

    @Test
    void blackExpanseSkyDrawsItselfAndFogTurnsNearBlackOnlyThere() {
        // Sky effects are looked up by the dimension effects id symbiotesunleashed:black_expanse.
        DimensionSpecialEffects sky = Game.game().skyEffects.get(new ResourceLocation("symbiotesunleashed", "black_expanse"));
        assertNotNull(sky);
        PoseStack pose = new PoseStack();
        PoseStack.Pose base = pose.m_85850_();
        // A one-element array lets the fog-setup lambda count its calls.
        int[] fogSetups = {0};
        // Two sky passes check that the fog is restored on every frame and that repeated passes
        // leave nothing pushed on the pose stack.
        for (int frame = 0; frame < 2; frame++) {
            assertTrue(sky.renderSky(mc.f_91073_, 0, 0.0F, pose, new Camera(), new Matrix4f(), false, () -> fogSetups[0]++));
        }
        assertEquals(2, fogSetups[0], "the world's fog is set up again after each sky pass");
        // The check compares identity, so any extra push left on the stack would fail it even if
        // the matrices were equal.
        assertTrue(base == pose.m_85850_(), "the sky leaves the pose stack as it found it");

        Level expanse = Game.game().server.m_129880_(SymbiotePortalEvents.SYMBIOTE_VOID);
        assertNotNull(expanse, "the shipped dimension is a level");
        // A mass created in the Black Expanse sees fog of 2/255, 0 and 5/255.
        assertEquals(List.of(2f / 255f, 0f, 5f / 255f), fog(ModEntities.SYMBIOTE_MASS.get().m_20615_(expanse)));
        // The player outside the expanse gets back the unchanged input colour 0.5, 0.6 and 0.7.
        assertEquals(List.of(0.5f, 0.6f, 0.7f), fog(Game.player()));
    }

    /**
     * Sets a camera on the viewer and posts a fog-colour event starting from 0.5, 0.6 and 0.7 on
     * the Forge bus. It returns the colour as the listeners left it, in red, green, blue order.
     */
    private static List<Float> fog(Entity viewer) {
        Camera camera = new Camera();
        camera.setup(viewer, 0.0F);
        ViewportEvent.ComputeFogColor event = new ViewportEvent.ComputeFogColor(camera, 0.0F, 0.5f, 0.6f, 0.7f);
        MinecraftForge.EVENT_BUS.post(event);
        return List.of(event.getRed(), event.getGreen(), event.getBlue());
    }
}
