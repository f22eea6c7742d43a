/*
 * Draws a Nano Tech module manager panel beside the anvil screen and turns clicks on it into
 * inventory moves or server requests. Three Forge screen events share static state. Init sets the
 * open flag from the current inputs and adds the toggle button. Render watches for newly inserted
 * Nano Tech, then draws the panel and its hover tooltip. Mouse press hit-tests the same rectangles
 * to close the panel or to add or remove modules. Because the flags and the timed feedback message
 * are static, they carry over from one anvil screen to the next, and the layout numbers in render
 * and in mouse handling must stay in step.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.compat.SymbioteHunterContent;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AnvilScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Nano Tech module manager overlay drawn next to any anvil screen. It opens on its own
 * when an anvil input holds Nano Tech and can be toggled with the "N" button.
 */
@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NanoAnvilModuleManager {
    private NanoAnvilModuleManager() {}

    /**
     * Panel size, used by layout, drawing and both hit tests.
     */
    private static final int WIDTH = 250;
    private static final int HEIGHT = 224;
    /**
     * Left offsets of the four 46-pixel module columns inside the panel: 14, 60 wide end, then a
     * 13-pixel gap to 73, and so on up to 191+46=237 within the 250 width.
     */
    private static final int[] SLOT_X = {14, 73, 132, 191};
    /**
     * Index order matches the switch cases in installed() and moduleIcon() and the module index
     * sent for removal.
     */
    private static final String[] SLOT_NAME = {"EYE", "JETPACK", "DRAGONFLY", "BLADE"};

    private static final int CYAN = 0xFF61DCFF;
    private static final int VIOLET = 0xFFB36AFF;
    private static final int WHITE = 0xFFE5E9F0;
    private static final int MUTED = 0xFFB2B7C4;

    /**
     * Whether the panel is shown; it is shared by the button, the close box and the auto-open
     * logic.
     */
    private static boolean expanded;
    /**
     * Input state seen on the previous frame, so auto-open fires only when Nano Tech first appears
     * and not on every frame it stays.
     */
    private static boolean lastHadNano;
    private static String feedback = "Place a Nano Suit in the left anvil slot.";
    /**
     * World game time until which the feedback message replaces the default hint line.
     */
    private static long feedbackUntil;

    /**
     * Checks the known module and hunter items first, then falls back to the registry name. For
     * example, an item named "othermod:nanotech_core" matches through the prefix test in any
     * namespace, while "nano_" paths, "jetpack" or "dragonfly" only match in this mod's own
     * namespace.
     */
    private static boolean isNanoTech(ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (SymbioteHunterContent.isHunterPiece(stack)
                || stack.m_150930_(SymbioteHunterContent.NANO_EYE_MODULE.get())
                || stack.m_150930_(SymbioteHunterContent.JETPACK_MODULE.get())
                || stack.m_150930_(SymbioteHunterContent.JETPACK_UPGRADE_1.get())
                || stack.m_150930_(SymbioteHunterContent.JETPACK_UPGRADE_2.get())
                || stack.m_150930_(SymbioteHunterContent.DRAGONFLY_MODULE.get())
                || stack.m_150930_(SymbioteHunterContent.BLADE_MODULE.get())) return true;
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        String path = key.m_135815_();
        return ("symbiotesunleashed".equals(key.m_135827_()) && (path.startsWith("nano_") || path.contains("jetpack") || path.contains("dragonfly")))
                || path.startsWith("nanotech_")
                || path.startsWith("nano_tech_");
    }

    /**
     * Only the two anvil inputs, slots 0 and 1, are checked; the result slot is ignored.
     */
    private static boolean hasNanoInputs(AnvilScreen screen) {
        AnvilMenu menu = screen.m_6262_();
        return isNanoTech(menu.m_38853_(0).m_7993_()) || isNanoTech(menu.m_38853_(1).m_7993_());
    }

    /**
     * Places the 250x224 overlay to the right of the vanilla anvil GUI if it fits there,
     * otherwise to its left, otherwise centred on the screen.
     */
    private static int left(AnvilScreen screen) {
        // Worked example: with width 800, vanillaLeft is 312 and right is 495, and 495+250 fits
        // within 796, so the panel goes right. With width 480, right+250 is 585 and vanillaLeft
        // 152 is below 258, so the panel is centred at max(4, 115) = 115.
        int vanillaLeft = (screen.f_96543_ - 176) / 2;
        int right = vanillaLeft + 183;
        if (right + WIDTH <= screen.f_96543_ - 4) return right;
        if (vanillaLeft >= WIDTH + 8) return vanillaLeft - WIDTH - 7;
        return Math.max(4, (screen.f_96543_ - WIDTH) / 2);
    }
    private static int top(AnvilScreen screen) {
        // Aligns the panel with the anvil's top but pulls it up to keep 4 pixels below it, and
        // never above 4. For example, height 300 gives min(72, 67) = 67, while height 240 gives
        // min(12, 37) = 12.
        return Math.max(4, Math.min(screen.f_96544_ - HEIGHT - 4, (screen.f_96544_ - 166) / 2));
    }

    /**
     * Shows the message for 110 ticks of world time. With no level loaded, the expiry becomes 0,
     * so the message is never shown.
     */
    private static void status(String message) {
        feedback = message;
        Minecraft mc = Minecraft.m_91087_();
        feedbackUntil = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_() + 110L;
    }

    @SubscribeEvent
    public static void onAnvilInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof AnvilScreen anvil)) return;
        lastHadNano = hasNanoInputs(anvil);
        expanded = lastHadNano;
        // Puts the toggle button 23 pixels left of the anvil panel and slightly below its top,
        // clamped to stay 2 pixels inside the screen.
        int x = Math.max(2, (anvil.f_96543_ - 176) / 2 - 23);
        int y = Math.max(2, (anvil.f_96544_ - 166) / 2 + 5);
        // The label is chosen when the button is built and updated on each click. A close from the
        // X box or an auto-open leaves it unchanged until the next init.
        event.addListener(Button.m_253074_(Component.m_237113_(expanded ? "<" : "N"), button -> {
            expanded = !expanded;
            button.m_93666_(Component.m_237113_(expanded ? "<" : "N"));
        }).m_252987_(x, y, 20, 20).m_253136_());
    }

    @SubscribeEvent
    public static void onAnvilRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof AnvilScreen screen)) return;
        boolean now = hasNanoInputs(screen);
        // Opens only on a false-to-true change, so a player who closes the panel while Nano Tech
        // stays in the slot keeps it closed.
        if (now && !lastHadNano) {
            expanded = true;
            status("Nano Tech detected. Choose a module below.");
        }
        lastHadNano = now;
        if (!expanded) return;

        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = event.getGuiGraphics();
        int x = left(screen), y = top(screen);
        AnvilMenu menu = screen.m_6262_();
        ItemStack suit = menu.m_38853_(0).m_7993_();
        // The Nano Suit must be in the left input and must not be a generated piece before modules
        // count or can be managed.
        boolean controller = suit.m_150930_(SymbioteHunterContent.CHESTPLATE.get()) && !SymbioteHunterContent.isGenerated(suit);
        // The count is 1 for the suit itself plus one for each installed module, which is why the
        // header shows it out of 5. It is 0 when no valid suit is present.
        int count = controller ? 1 + (SymbioteHunterContent.hasEyeModule(suit) ? 1 : 0)
                + (SymbioteHunterContent.hasJetpackModule(suit) ? 1 : 0)
                + (SymbioteHunterContent.hasDragonflyModule(suit) ? 1 : 0)
                + (SymbioteHunterContent.hasBladeModule(suit) ? 1 : 0) : 0;

        g.m_280509_(x, y, x + WIDTH, y + HEIGHT, 0xF23B3B42);
        border(g, x, y, WIDTH, HEIGHT, 0xFFB3B6C1);
        g.m_280509_(x + 3, y + 3, x + WIDTH - 3, y + 27, 0xFF252730);
        g.m_280509_(x + 4, y + 26, x + WIDTH - 4, y + 28, VIOLET);
        g.m_280056_(mc.f_91062_, "NANO TECH  //  MODULE MANAGER", x + 10, y + 10, WHITE, false);
        g.m_280056_(mc.f_91062_, count + " / 5", x + WIDTH - 52, y + 10, VIOLET, false);
        // The close box at x+WIDTH-25..-7, y+5..23 is the same rectangle that onAnvilMouse tests.
        g.m_280509_(x + WIDTH - 25, y + 5, x + WIDTH - 7, y + 23, 0xFF663F50);
        g.m_280137_(mc.f_91062_, "X", x + WIDTH - 16, y + 10, WHITE);

        g.m_280056_(mc.f_91062_, "ARMOR CONTROLLER", x + 12, y + 38, MUTED, false);
        g.m_280509_(x + 10, y + 49, x + 44, y + 83, 0xFF191A21);
        border(g, x + 10, y + 49, 34, 34, controller ? CYAN : 0xFF777985);
        if (!suit.m_41619_()) {
            g.m_280480_(suit, x + 19, y + 57);
            g.m_280370_(mc.f_91062_, suit, x + 19, y + 57);
        }
        g.m_280056_(mc.f_91062_, controller ? "Nano Suit Armor Module" : "Insert Nano Suit (left input)", x + 52, y + 54, controller ? WHITE : MUTED, false);
        g.m_280056_(mc.f_91062_, controller ? "Install via anvil result slot" : "Use N to open / close manager", x + 52, y + 70, MUTED, false);

        int[] colors = {0xFF3BB9E9, 0xFFFF9470, 0xFF7CCB7D, VIOLET};
        for (int i = 0; i < 4; i++) {
            int sx = x + SLOT_X[i];
            // Module state is only read when a valid suit is present; otherwise every slot is
            // drawn as empty.
            boolean installed = controller && installed(suit, i);
            g.m_280509_(sx, y + 97, sx + 46, y + 143, 0xFF24262D);
            border(g, sx, y + 97, 46, 46, installed ? colors[i] : 0xFF737780);
            ItemStack icon = moduleIcon(i);
            if (!icon.m_41619_()) {
                g.m_280480_(icon, sx + 15, y + 104);
                g.m_280370_(mc.f_91062_, icon, sx + 15, y + 104);
            } else g.m_280137_(mc.f_91062_, "?", sx + 23, y + 109, MUTED);
            g.m_280137_(mc.f_91062_, SLOT_NAME[i], sx + 23, y + 126, installed ? WHITE : MUTED);
            // The ADD and REMOVE strips at y+146..163 and y+165..181 match the row ranges tested
            // in onAnvilMouse.
            g.m_280509_(sx + 3, y + 146, sx + 43, y + 163, 0xFF3B424D);
            g.m_280137_(mc.f_91062_, installed ? "INSTALLED" : "+ ADD", sx + 23, y + 150, installed ? 0xFF8FE3BE : CYAN);
            g.m_280509_(sx + 3, y + 165, sx + 43, y + 181, installed ? 0xFF733E48 : 0xFF33363D);
            g.m_280137_(mc.f_91062_, installed ? "- REMOVE" : "EMPTY", sx + 23, y + 169, installed ? 0xFFFFC1C9 : MUTED);
        }

        g.m_280509_(x + 9, y + 190, x + WIDTH - 9, y + HEIGHT - 9, 0xFF242630);
        border(g, x + 9, y + 190, WIDTH - 18, HEIGHT - 199, 0xFF555963);
        g.m_280056_(mc.f_91062_, "i", x + 15, y + 200, CYAN, false);
        // A live feedback message wins; otherwise the hint depends on whether a valid suit is in
        // the left input.
        String line = mc.f_91073_ != null && mc.f_91073_.m_46467_() < feedbackUntil ? feedback :
                controller ? "Use + to load module from inventory." : "Put any Nano Tech in the anvil to open.";
        // Estimates the characters that fit from the width of "W", guarding against a zero width.
        // For example, if "W" is 6 pixels wide, max is 212/6 = 35, and a longer line is cut to 32
        // characters plus "...".
        int max = (WIDTH - 38) / Math.max(1, mc.f_91062_.m_92895_("W"));
        if (line.length() > max) line = line.substring(0, Math.max(1, max - 3)) + "...";
        g.m_280056_(mc.f_91062_, line, x + 27, y + 200, WHITE, false);

        // The tooltip is drawn last so it lies over the panel, and only for the module icon boxes
        // (y+97..143), not the button strips.
        if (event.getMouseX() >= x && event.getMouseX() < x + WIDTH && event.getMouseY() >= y && event.getMouseY() < y + HEIGHT) {
            for (int i = 0; i < 4; i++) {
                int sx = x + SLOT_X[i];
                if (event.getMouseX() >= sx && event.getMouseX() < sx + 46 && event.getMouseY() >= y + 97 && event.getMouseY() < y + 143) {
                    g.m_280557_(mc.f_91062_, Component.m_237113_(SLOT_NAME[i] + (controller && installed(suit, i) ? " - installed" : " - available")), event.getMouseX(), event.getMouseY());
                    break;
                }
            }
        }
    }

    /**
     * Draws a 1-pixel outline inside the w by h box as four filled strips: top, bottom, left and
     * right.
     */
    private static void border(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.m_280509_(x, y, x + w, y + 1, color);
        g.m_280509_(x, y + h - 1, x + w, y + h, color);
        g.m_280509_(x, y, x + 1, y + h, color);
        g.m_280509_(x + w - 1, y, x + w, y + h, color);
    }

    private static boolean installed(ItemStack suit, int i) {
        return switch (i) {
            case 0 -> SymbioteHunterContent.hasEyeModule(suit);
            case 1 -> SymbioteHunterContent.hasJetpackModule(suit);
            case 2 -> SymbioteHunterContent.hasDragonflyModule(suit);
            case 3 -> SymbioteHunterContent.hasBladeModule(suit);
            default -> false;
        };
    }
    /**
     * Index 0 to 3 follows SLOT_NAME. Any other index yields the empty stack, which render shows
     * as "?".
     */
    private static ItemStack moduleIcon(int i) {
        return switch (i) {
            case 0 -> new ItemStack(SymbioteHunterContent.NANO_EYE_MODULE.get());
            case 1 -> new ItemStack(SymbioteHunterContent.JETPACK_MODULE.get());
            case 2 -> new ItemStack(SymbioteHunterContent.DRAGONFLY_MODULE.get());
            case 3 -> new ItemStack(SymbioteHunterContent.BLADE_MODULE.get());
            default -> ItemStack.f_41583_;
        };
    }

    @SubscribeEvent
    public static void onAnvilMouse(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof AnvilScreen screen) || !expanded || event.getButton() != 0) return;
        int x = left(screen), y = top(screen);
        if (event.getMouseX() < x || event.getMouseX() >= x + WIDTH || event.getMouseY() < y || event.getMouseY() >= y + HEIGHT) return;
        event.setCanceled(true);
        // Closing through the X box does not relabel the N button.
        if (event.getMouseX() >= x + WIDTH - 25 && event.getMouseX() < x + WIDTH - 7 && event.getMouseY() >= y + 5 && event.getMouseY() < y + 23) {
            expanded = false;
            return;
        }
        AnvilMenu menu = screen.m_6262_();
        ItemStack suit = menu.m_38853_(0).m_7993_();
        // Every later action needs a valid suit, so clicks anywhere else in the panel only show
        // this hint.
        if (!suit.m_150930_(SymbioteHunterContent.CHESTPLATE.get()) || SymbioteHunterContent.isGenerated(suit)) {
            status("Insert Nano Suit into the left input first.");
            return;
        }
        for (int i = 0; i < 4; i++) {
            int sx = x + SLOT_X[i];
            // The hit test spans the full 46-pixel column, a little wider than the drawn 40-pixel
            // strips.
            if (event.getMouseX() < sx || event.getMouseX() >= sx + 46) continue;
            if (event.getMouseY() >= y + 146 && event.getMouseY() < y + 163) {
                // The Dragonfly column goes through a server request instead of moving items into
                // the right input.
                if (installed(suit, i)) status("Already installed. Remove it to replace.");
                else if (i == 2) installDragonflyFromInventory(menu);
                else selectModuleFromInventory(menu, i);
                return;
            }
            if (event.getMouseY() >= y + 165 && event.getMouseY() < y + 181) {
                if (!installed(suit, i)) status("Module slot is already empty.");
                else {
                    // Only sends the module index; the server decides what is removed and where it
                    // goes.
                    ModNetwork.requestNanoModuleRemoval(i);
                    status("Removal requested; item returns to inventory.");
                }
                return;
            }
        }
    }

    private static void installDragonflyFromInventory(AnvilMenu menu) {
        // Checks here only decide whether to send the request and which message to show; the
        // install itself is requested from the server.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91072_ == null) return;
        // A non-empty cursor or right input blocks installation, matching the manual selection
        // path.
        if (!menu.m_142621_().m_41619_()) { status("Put down the item on your cursor first."); return; }
        if (!menu.m_38853_(1).m_7993_().m_41619_()) {
            status("Clear the right anvil input first.");
            return;
        }
        boolean loaded = false;
        boolean unloaded = false;
        boolean elytra = false;
        // Scans the whole main inventory once. A loaded module takes priority over an unloaded
        // one, and an Elytra is looked for separately.
        for (ItemStack stack : mc.f_91074_.m_150109_().f_35974_) {
            if (SymbioteHunterContent.hasLoadedDragonflyModule(stack)) loaded = true;
            else if (stack.m_150930_(SymbioteHunterContent.DRAGONFLY_MODULE.get())) unloaded = true;
            if (stack.m_150930_(Items.f_42741_)) elytra = true;
        }
        if (!loaded && !unloaded) {
            status("Dragonfly Wing Module not found in inventory.");
            return;
        }
        // An Elytra is only required when no loaded module exists, because it is consumed to load
        // an unloaded one.
        if (!loaded && !elytra) {
            status("Add an Elytra to your inventory to load Dragonfly.");
            return;
        }
        // Installing a loaded module costs 12 levels and loading plus installing costs 20. The
        // check is skipped when the ability flag f_35937_ is set.
        int levelCost = loaded ? 12 : 20;
        if (!mc.f_91074_.m_150110_().f_35937_ && mc.f_91074_.f_36078_ < levelCost) {
            status("Need " + levelCost + " XP levels for Dragonfly installation.");
            return;
        }
        ModNetwork.requestNanoDragonflyInstall();
        status(loaded ? "Loaded Dragonfly installation requested (12 levels)."
                : "Elytra + Dragonfly installation requested (20 levels).");
    }

    /**
     * Moves the first matching module from the player's inventory into the right anvil input using
     * two normal slot clicks, so the vanilla anvil then shows the result to collect.
     */
    private static void selectModuleFromInventory(AnvilMenu menu, int module) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91072_ == null) return;
        // Both checks are needed for the two clicks to work: the first click must pick up into an
        // empty cursor, and the second must place into an empty slot 1 instead of swapping.
        if (!menu.m_142621_().m_41619_()) { status("Put down the item on your cursor first."); return; }
        if (!menu.m_38853_(1).m_7993_().m_41619_()) { status("Clear the right anvil input first."); return; }
        int from = -1;
        // Slots from 3 on are the player's inventory
        for (int slot = 3; slot < menu.f_38839_.size(); slot++) {
            ItemStack stack = menu.m_38853_(slot).m_7993_();
            boolean match = switch (module) {
                case 0 -> stack.m_150930_(SymbioteHunterContent.NANO_EYE_MODULE.get());
                case 1 -> stack.m_150930_(SymbioteHunterContent.JETPACK_MODULE.get());
                case 2 -> SymbioteHunterContent.hasLoadedDragonflyModule(stack);
                case 3 -> stack.m_150930_(SymbioteHunterContent.BLADE_MODULE.get());
                default -> false;
            };
            // The first match in slot order wins.
            if (match) { from = slot; break; }
        }
        if (from < 0) {
            status(module == 2 ? "Load Dragonfly with an Elytra first." : "Required module not found in inventory.");
            return;
        }
        // Picks up the whole stack at the found slot, then puts it down in slot 1. Both clicks
        // pass the menu's container id so the server applies the same moves.
        mc.f_91072_.m_171799_(menu.f_38840_, from, 0, ClickType.PICKUP, mc.f_91074_);
        mc.f_91072_.m_171799_(menu.f_38840_, 1, 0, ClickType.PICKUP, mc.f_91074_);
        status("Module selected. Collect output to install.");
    }
}
