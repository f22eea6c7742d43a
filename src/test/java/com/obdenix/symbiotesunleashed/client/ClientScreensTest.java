/*
 * Opens the mod's screens by the game's own routes: key mappings, the mod list's config factory,
 * and the inventory and anvil screens through Forge screen events. It clicks at points recomputed
 * from each screen's layout formulas. Each click's effect is read back from the server profile,
 * the current screen, the saved config file or the anvil's slots. The status screen's private
 * layout values are read by reflection through get(). After each test the nano slot is cleared, a
 * player cleanup call runs and the shared key-binding cleanup follows.
 */
package com.obdenix.symbiotesunleashed.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.integration.curios.NanoTechCurios;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteStatusScreen;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import dev.obdelor.blockytendrils.RenderOptions;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 24: the mod's screens open through the game's paths, initialise and act on clicks. */
class ClientScreensTest {
    private final Minecraft mc = Minecraft.m_91087_();

    @AfterEach
    void cleanUp() {
        NanoTechCurios.clearEquippedStack(Game.player());
        Game.player().m_6915_();
        ClientKeyBindingsTest.releaseAll();
    }

    /**
     * Each call gets a new graphics object with its own buffer source, so no drawn state carries
     * over between renders.
     */
    private static GuiGraphics graphics() {
        return new GuiGraphics(Minecraft.m_91087_(), new MultiBufferSource.BufferSource());
    }

    /**
     * getDeclaredField only sees fields declared on the target's exact runtime class, so a field
     * inherited from a superclass throws and fails the test.
     */
    private static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    @Test
    void statusKeyOpensStatusScreenSuitScreenOrSaysNothingIsWorn() throws Exception {
        SymbioteProfile profile = ClientKeyBindingsTest.bond("guardian");
        ClientKeyBindingsTest.hold(AddonKeybinds.OPEN_STATUS, 1);
        SymbioteStatusScreen status = assertInstanceOf(SymbioteStatusScreen.class, mc.f_91080_);
        // Renders once before the layout fields are read, so they hold the values of a drawn
        // frame.
        status.m_88315_(graphics(), 0, 0, 0.0F);
        // The first action button (collection) sits at virtual (336, message + 188) of the scaled layout.
        Method messageHeight = SymbioteStatusScreen.class.getDeclaredMethod("messageHeight");
        messageHeight.setAccessible(true);
        float scale = (float) get(status, "uiScale");
        // Adds 2 to each virtual coordinate to land just inside the button rather than on its
        // edge.
        double vx = 336 + 2, vy = (int) messageHeight.invoke(status) + 188 + 2;
        boolean before = profile.collectionEnabled;
        // Screen point = origin + virtual × scale. For example, an origin of 10, a scale of 0.5
        // and vx of 338 give x = 10 + 169 = 179.
        assertTrue(status.m_6375_((float) get(status, "originX") + vx * scale, (float) get(status, "originY") + vy * scale, 0));
        assertNotEquals(before, profile.collectionEnabled, "the collection button sends its toggle");

        mc.m_91152_(null);
        Game.run("/symbiote release");
        // capture collects the text said while the key is tapped, which must include the
        // not-equipped notice.
        String said = Game.capture(() -> ClientKeyBindingsTest.hold(AddonKeybinds.OPEN_STATUS, 1));
        assertTrue(said.contains("No symbiote or Nano Tech suit equipped"), said);
        // When nothing is worn, the key opens no screen at all.
        assertEquals(null, mc.f_91080_);

        // With the suit's controller in the server player's nano_tech slot the same key opens its
        // control centre, whose scanner tab opens the archive dossier.
        NanoTechCurios.setEquippedStack(Game.player(), new ItemStack(SymbioteHunterContent.CHESTPLATE.get()));
        ClientKeyBindingsTest.hold(AddonKeybinds.OPEN_STATUS, 1);
        NanoSuitControlScreen suit = assertInstanceOf(NanoSuitControlScreen.class, mc.f_91080_);
        suit.m_88315_(graphics(), 0, 0, 0.0F);
        // Panel sizes are clamped to the screen. On a width of 427, panelW = min(560, 409) = 409
        // and navW = (409 − 34) / 3 = 125, so the tabs step by 130 pixels.
        int panelW = Math.min(560, suit.f_96543_ - 18), panelH = Math.min(356, suit.f_96544_ - 16);
        int left = (suit.f_96543_ - panelW) / 2, top = (suit.f_96544_ - panelH) / 2;
        int navW = (panelW - 34) / 3;
        // The third tab (index 2) is the scanner, clicked 2 pixels inside its corner.
        assertTrue(suit.m_6375_(left + 12 + 2 * (navW + 5) + 2, top + panelH - 50 + 2, 0), "SCANNER tab");
        int bw = Math.min(182, panelW - 42);
        // The archive button sits no higher than top + 95, and otherwise 83 pixels above the
        // panel's bottom.
        int by = Math.max(top + 51 + 44, top + panelH - 57 - 26);
        assertTrue(suit.m_6375_(left + panelW - bw - 18 + 2, by + 2, 0), "archive button");
        NanoScanDossierScreen dossier = assertInstanceOf(NanoScanDossierScreen.class, mc.f_91080_);
        dossier.m_88315_(graphics(), 10, 10, 0.0F);
        // Closing the dossier must bring back the same control-centre instance, not a new one.
        dossier.m_7379_();
        assertSame(suit, mc.f_91080_, "the dossier returns to the control centre");
    }

    @Test
    void autonomyTalkKeyOpensDialogueThatWaitsForThreeChoices() {
        ClientKeyBindingsTest.bond("guardian");
        ClientKeyBindingsTest.hold(AddonKeybinds.AUTONOMY_TALK, 1);
        AutonomyDialogueScreen talk = assertInstanceOf(AutonomyDialogueScreen.class, mc.f_91080_);
        talk.m_88315_(graphics(), 0, 0, 0.0F);
        // The dialogue width is clamped between 205 and 432. On a width of 427 it is min(432,
        // max(205, 403)) = 403.
        int w = Math.min(432, Math.max(205, talk.f_96543_ - 24));
        // The dialogue is centred vertically on a 290-pixel height but never starts above 8.
        int x = (talk.f_96543_ - w) / 2, y = Math.max(8, (talk.f_96544_ - 290) / 2);
        // The opening request was answered with a greeting and three replies, so choice 1 is live.
        assertTrue(talk.m_6375_(x + 16, y + 137, 0), "first reply enabled after the server's answer");
        // A reply with two choices replaces the three earlier ones, so the first choice button no
        // longer acts.
        AutonomyDialogueScreen.receiveReply("Well?", java.util.List.of("a", "b"));
        assertFalse(talk.m_6375_(x + 16, y + 137, 0), "a reply without exactly three choices keeps the screen waiting");
        // Escape is handled and leaves no screen open.
        assertTrue(talk.m_7933_(org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE, 0, 0));
        assertEquals(null, mc.f_91080_);
    }

    @Test
    void inventoryScreenGetsTheSymbioteSidePanelWhileBonded() {
        ClientKeyBindingsTest.bond("guardian");
        InventoryScreen inventory = new InventoryScreen(null, Component.m_237113_("Inventory"));
        mc.m_91152_(inventory);
        // The vanilla inventory is 176 × 166 and centred on the screen.
        int left = (inventory.f_96543_ - 176) / 2, top = (inventory.f_96544_ - 166) / 2;
        // The side panel is as wide as the inventory and sits 6 pixels to its left, clamped to x =
        // 4 on narrow screens.
        int panelX = Math.max(4, left - 176 - 6);
        ScreenEvent.MouseButtonPressed.Pre slotClick = new ScreenEvent.MouseButtonPressed.Pre(inventory, panelX + 8, top + 23, 0);
        // post returns false when no listener cancelled the event. While the panel is closed, a
        // click on its slot area passes through.
        assertFalse(MinecraftForge.EVENT_BUS.post(slotClick), "closed panel takes no clicks");
        // The toggle button sits 22 pixels left of the inventory, clamped to x = 2.
        assertTrue(inventory.m_6375_(Math.max(2, left - 22) + 2, top + 6, 0), "the added toggle button");
        Game.tick(1);
        // One tick lets the server's inventory reply reach the client cache.
        assertTrue(ApexInventoryClientCache.slotCount() > 0, "opening asked the server for the symbiote inventory");
        // A render pass with the mouse over the first panel slot runs before the click.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(inventory, graphics(), panelX + 8, top + 23, 0.0F));
        // This time post returns true: the panel handled the click and cancelled it for the
        // vanilla screen.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(inventory, panelX + 8, top + 23, 0)),
                "a click on a panel slot is sent and kept from the vanilla screen");
    }

    @Test
    void rendererConfigScreenFromTheModListSavesTheChosenStyle() throws Exception {
        Screen parent = new InventoryScreen(null, Component.m_237113_("Mods"));
        // The factory comes from the current mod loading context. A null means client setup
        // registered none.
        ConfigScreenHandler.ConfigScreenFactory factory = ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class);
        assertNotNull(factory, "client setup registered the config screen");
        Screen config = factory.screenFunction().apply(mc, parent);
        mc.m_91152_(config);
        // The current style is stored first, so the finally block can write it back.
        boolean was = RenderOptions.blocky();
        int x = config.f_96543_ / 2, y = config.f_96544_ / 2;
        try {
            // The button of the stored style is disabled; the other saves and applies at once.
            assertTrue(config.m_6375_(was ? x - 120 : x + 10, y - 5, 0));
            assertEquals(!was, RenderOptions.blocky());
            // The choice is saved to the client properties file in the config directory at once.
            assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("blockytendrils-client.properties")).contains("blocky=" + !was));
            assertFalse(config.m_6375_(was ? x - 120 : x + 10, y - 5, 0), "the selected style's button is disabled");
        } finally {
            // Restores the original style even when an assertion above fails, so the config file
            // is not left changed.
            RenderOptions.saveBlocky(was);
        }
        // Done at (x, y + 80) closes the config screen and returns to the screen it was opened
        // from.
        assertTrue(config.m_6375_(x, y + 80, 0), "Done");
        assertSame(parent, mc.f_91080_);
    }

    @Test
    void anvilGetsTheNanoModulePanelWhenTheSuitGoesIn() {
        Game.game();
        // The host opens an anvil: the server player's menu, shown by the client's screen.
        net.minecraft.world.inventory.AnvilMenu menu = new net.minecraft.world.inventory.AnvilMenu(1, Game.player().m_150109_());
        Game.player().f_36096_ = menu;
        net.minecraft.client.gui.screens.inventory.AnvilScreen anvil = new net.minecraft.client.gui.screens.inventory.AnvilScreen(menu, Component.m_237113_("Repair"));
        mc.m_91152_(anvil);
        // Each call renders the anvil's post-render event into a fresh TextRecorder and returns
        // the drawn strings.
        java.util.function.Supplier<java.util.List<String>> render = () -> {
            ClientRenderTest.TextRecorder g = new ClientRenderTest.TextRecorder();
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Render.Post(anvil, g, 0, 0, 0.0F));
            return g.text;
        };
        assertFalse(render.get().contains("NANO TECH  //  MODULE MANAGER"), "closed while no Nano Tech is in the inputs");
        // Putting the suit in the first input (slot 0) is what opens the module panel.
        menu.m_38853_(0).m_5852_(new ItemStack(SymbioteHunterContent.CHESTPLATE.get()));
        java.util.List<String> open = render.get();
        assertTrue(open.contains("NANO TECH  //  MODULE MANAGER") && open.contains("Nano Suit Armor Module"), open.toString());
        // The panel sits centred on a narrow screen; its X box closes it and keeps the click.
        int x = Math.max(4, (anvil.f_96543_ - 250) / 2), y = Math.max(4, Math.min(anvil.f_96544_ - 224 - 4, (anvil.f_96544_ - 166) / 2));
        // "+ ADD" in the BLADE column moves the module from the inventory into the right input.
        Game.player().m_150109_().m_6836_(5, new ItemStack(SymbioteHunterContent.BLADE_MODULE.get()));
        // On a 427 × 240 screen the panel origin is x = max(4, 88) = 88 and y = max(4, min(12,
        // 37)) = 12, so "+ ADD" is clicked at (281, 162). post returning true means the click was
        // taken.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(anvil, x + 191 + 2, y + 150, 0)));
        // The anvil's output (slot 2) now holds a suit carrying the blade module.
        assertTrue(SymbioteHunterContent.hasBladeModule(menu.m_38853_(2).m_7993_()), "the suit with the module is in the output");
        // The X box sits 16 pixels in from the panel's right edge and 10 pixels down.
        assertTrue(MinecraftForge.EVENT_BUS.post(new ScreenEvent.MouseButtonPressed.Pre(anvil, x + 250 - 16, y + 10, 0)));
        // Once closed by hand, the panel stays closed even though the suit is still in the input.
        assertFalse(render.get().contains("NANO TECH  //  MODULE MANAGER"), "stays closed while the suit stays in");
    }
}
