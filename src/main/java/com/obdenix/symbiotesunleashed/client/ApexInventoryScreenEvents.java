/*
 * Extends the player inventory screen with a toggleable side panel showing the symbiote inventory
 * from ApexInventoryClientCache, shown only while the symbiote stage is bonded. Screen init adds a
 * toggle button, and opening the panel asks the server for fresh contents. Render and mouse
 * handlers each recompute the same layout from the cached slot count: the last nine slots form a
 * tool row and the rest fill nine-wide storage rows. Left and right clicks on a slot are sent to
 * the server and kept from the vanilla screen. The open state is held in one static flag shared by
 * the three handlers.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.client.SymbioteClientState;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "symbiotesunleashed", value = Dist.CLIENT)
public final class ApexInventoryScreenEvents {
    private static final int VANILLA_W = 176;
    private static final int VANILLA_H = 166;
    private static final int PANEL_W = 176;
    private static final int SLOT = 18;
    private static final int TOOL_HEADING = 13;
    private static final String[] TOOL_NAMES = {"Sword", "Pickaxe", "Axe", "Food", "Potions", "Elytra", "Totem of Undying", "Blocks", "Shovel"};
    private static final String[] TOOL_LABELS = {"SW", "PI", "AX", "FO", "PO", "EL", "TO", "BL", "SH"};
    /**
     * Reset on every inventory screen init, so the panel always starts closed.
     */
    private static boolean panelOpen;

    private ApexInventoryScreenEvents() {}

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;
        if (!SymbioteClientState.getStage().isBonded()) return;
        panelOpen = false;
        // The vanilla inventory is centred at 176 by 166, and the button and panel are placed
        // relative to its top-left corner.
        int vanillaLeft = (screen.f_96543_ - VANILLA_W) / 2;
        int vanillaTop = (screen.f_96544_ - VANILLA_H) / 2;
        Button toggle = Button.m_253074_(Component.m_237113_("S"), button -> {
            panelOpen = !panelOpen;
            button.m_93666_(Component.m_237113_(panelOpen ? "<" : "S"));
            // Contents are requested only when the panel opens; closing it sends nothing.
            if (panelOpen) ApexNetwork.requestInventory();
        })
        .m_252987_(Math.max(2, vanillaLeft - 22), vanillaTop + 4, 18, 18)
        .m_253136_();
        event.addListener(toggle);
    }

    @SubscribeEvent
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;
        if (!SymbioteClientState.getStage().isBonded() || !panelOpen) return;
        Minecraft mc = Minecraft.m_91087_();
        GuiGraphics g = event.getGuiGraphics();
        int[] pos = panelPosition(screen.f_96543_, screen.f_96544_);
        int x = pos[0], y = pos[1];
        int slotCount = ApexInventoryClientCache.slotCount();
        // The last TOOL_NAMES.length slots are tool slots; with fewer slots than that, every slot
        // is treated as a tool slot.
        int normalSlots = Math.max(0, slotCount - TOOL_NAMES.length);
        // Ceiling division into rows of nine. For example, 54 slots give 45 normal slots and 5
        // rows, so panelH = 28 + 90 + 13 + 18 + 24 = 173.
        int storageRows = (normalSlots + 8) / 9;
        int panelH = 28 + storageRows * SLOT + TOOL_HEADING + SLOT + 24;
        // The addon colour is forced fully opaque by setting the alpha byte.
        int accent = 0xFF000000 | ApexClientUtil.localAddonColor();
        g.m_280509_(x, y, x + PANEL_W, y + panelH, 0xEE090A0E);
        g.m_280509_(x, y, x + PANEL_W, y + 1, accent);
        g.m_280509_(x, y + panelH - 1, x + PANEL_W, y + panelH, 0xFF30343A);
        g.m_280509_(x, y, x + 1, y + panelH, accent);
        g.m_280509_(x + PANEL_W - 1, y, x + PANEL_W, y + panelH, 0xFF30343A);
        String inventoryName = ApexClientUtil.isLocalAddonSymbiote() ? ApexClientUtil.localAddonName() : baseSymbioteName();
        g.m_280614_(mc.f_91062_, Component.m_237113_(inventoryName + " Inventory"), x + 8, y + 7, accent, false);
        int slotStartX = x + 7;
        int slotStartY = y + 22;
        // The tool row sits below the last storage row, leaving TOOL_HEADING pixels for its label.
        int toolY = slotStartY + storageRows * SLOT + TOOL_HEADING;
        g.m_280614_(mc.f_91062_, Component.m_237113_("SYMBIOTE TOOLS"), x + 8, toolY - TOOL_HEADING + 2, 0xFFB7BEC7, false);
        int hovered = -1;
        for (int i = 0; i < slotCount; i++) {
            int toolIndex = i - normalSlots;
            // Tool slots are laid out left to right in one row by tool index; storage slots wrap
            // every nine.
            int sx = slotStartX + (toolIndex >= 0 ? toolIndex : i % 9) * SLOT;
            int sy = toolIndex >= 0 ? toolY : slotStartY + (i / 9) * SLOT;
            boolean over = in(event.getMouseX(), event.getMouseY(), sx, sy, SLOT, SLOT);
            if (over) hovered = i;
            g.m_280509_(sx, sy, sx + SLOT, sy + SLOT, over ? 0xFF343941 : (toolIndex >= 0 ? 0xFF231729 : 0xFF171A20));
            g.m_280509_(sx + 1, sy + 1, sx + SLOT - 1, sy + SLOT - 1, 0xFF101217);
            g.m_280509_(sx + 1, sy + 1, sx + SLOT - 1, sy + 2, toolIndex >= 0 ? 0xFF9565B6 : accent);
            g.m_280509_(sx + 1, sy + 1, sx + 2, sy + SLOT - 1, 0xFF4A4F57);
            ItemStack stack = ApexInventoryClientCache.get(i);
            if (!stack.m_41619_()) {
                g.m_280480_(stack, sx + 1, sy + 1);
                g.m_280370_(mc.f_91062_, stack, sx + 1, sy + 1);
            } else if (toolIndex >= 0 && toolIndex < TOOL_LABELS.length) {
                g.m_280137_(mc.f_91062_, TOOL_LABELS[toolIndex], sx + 9, sy + 5, 0xFF85838C);
            }
        }
        int reserveY = toolY + SLOT + 4;
        int reserveX = x + 7;
        boolean reserveOver = in(event.getMouseX(), event.getMouseY(), reserveX, reserveY, SLOT, SLOT);
        g.m_280614_(mc.f_91062_, Component.m_237113_("HELD ITEM RESERVE (AUTOMATIC)"), reserveX + 25, reserveY + 5, 0xFFB7BEC7, false);
        g.m_280509_(reserveX, reserveY, reserveX + SLOT, reserveY + SLOT, reserveOver ? 0xFF35383D : 0xFF171A20);
        ItemStack reserve = ApexInventoryClientCache.reservedHand();
        if (!reserve.m_41619_()) {
            g.m_280480_(reserve, reserveX + 1, reserveY + 1);
            g.m_280370_(mc.f_91062_, reserve, reserveX + 1, reserveY + 1);
        } else {
            g.m_280137_(mc.f_91062_, "R", reserveX + 9, reserveY + 5, 0xFF7C8090);
        }
        if (reserveOver) {
            // The reserve tooltip explains the empty slot, or shows the item's own tooltip when
            // filled.
            if (reserve.m_41619_()) g.m_280557_(mc.f_91062_, Component.m_237113_("Reserved for your held item while tools form"), event.getMouseX(), event.getMouseY());
            else g.m_280153_(mc.f_91062_, reserve, event.getMouseX(), event.getMouseY());
        }
        if (hovered >= 0) {
            ItemStack stack = ApexInventoryClientCache.get(hovered);
            if (!stack.m_41619_()) g.m_280153_(mc.f_91062_, stack, event.getMouseX(), event.getMouseY());
            else if (hovered >= normalSlots) {
                int index = hovered - normalSlots;
                g.m_280557_(mc.f_91062_, Component.m_237113_("Symbiote Tool: " + TOOL_NAMES[index]), event.getMouseX(), event.getMouseY());
            }
        }
    }

    @SubscribeEvent
    public static void onMouse(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) return;
        if (!SymbioteClientState.getStage().isBonded() || !panelOpen) return;
        int button = event.getButton();
        // Only buttons 0 and 1 are handled; others fall through to the vanilla screen.
        if (button != 0 && button != 1) return;
        int[] pos = panelPosition(screen.f_96543_, screen.f_96544_);
        int startX = pos[0] + 7;
        int startY = pos[1] + 22;
        int slotCount = ApexInventoryClientCache.slotCount();
        int normalSlots = Math.max(0, slotCount - TOOL_NAMES.length);
        // This layout must match onRender exactly, or clicks would land on a different slot than
        // the one drawn.
        int toolY = startY + ((normalSlots + 8) / 9) * SLOT + TOOL_HEADING;
        for (int i = 0; i < slotCount; i++) {
            int toolIndex = i - normalSlots;
            int sx = startX + (toolIndex >= 0 ? toolIndex : i % 9) * SLOT;
            int sy = toolIndex >= 0 ? toolY : startY + (i / 9) * SLOT;
            if (in(event.getMouseX(), event.getMouseY(), sx, sy, SLOT, SLOT)) {
                ApexNetwork.clickInventory(i, button);
                // Cancelling keeps the vanilla inventory from also handling the click.
                event.setCanceled(true);
                return;
            }
        }
    }

    private static int[] panelPosition(int screenW, int screenH) {
        int vanillaLeft = (screenW - VANILLA_W) / 2;
        int vanillaTop = (screenH - VANILLA_H) / 2;
        // The panel sits 6 pixels left of the vanilla inventory, clamped to x = 4 on narrow
        // screens, where it can overlap the inventory.
        int x = vanillaLeft - PANEL_W - 6;
        if (x < 4) x = 4;
        return new int[]{x, vanillaTop};
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Bounds are half-open, so adjacent 18-pixel slots never both match one mouse position.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static String baseSymbioteName() {
        String id = SymbioteClientState.getVariantId();
        // Without a variant id the strain enum name is title-cased; for example, FOO becomes Foo.
        if (id == null || id.isBlank()) {
            String strain = SymbioteClientState.getStrain().name().toLowerCase(Locale.ROOT);
            return Character.toUpperCase(strain.charAt(0)) + strain.substring(1);
        }
        StringBuilder out = new StringBuilder();
        boolean upper = true;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            // Underscores become spaces and start a new capitalised word; for example, dark_strain
            // becomes Dark Strain, and other characters keep their case.
            if (c == '_') { out.append(' '); upper = true; }
            else { out.append(upper ? Character.toUpperCase(c) : c); upper = false; }
        }
        return out.toString();
    }
}
