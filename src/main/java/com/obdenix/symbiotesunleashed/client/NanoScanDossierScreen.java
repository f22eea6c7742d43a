/*
 * Lists the client's recorded scan entries in a window, lets the user filter them by category and
 * select one, and shows that entry's fields in a scrolling detail pane. The layout is computed
 * once into the int fields, and both drawing and scroll handling read it. The entry list uses a
 * fixed pool of row buttons that are relabelled from the filtered list, offset by listScroll. The
 * selection is kept as a key, so it survives the reload that runs on every tick. The detail pane
 * measures its own height while drawing and stores the scroll limit that the scroll handler uses
 * on the next input.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.compat.NanoScannerData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * Archive of discovered creature scans, filtered by category, with a scrollable detail pane.
 */
public final class NanoScanDossierScreen extends Screen {

    private static final int CYAN = 0xFF62CDFF;
    private static final int WHITE = 0xFFE5F3FF;
    private static final int MUTED = 0xFF8DAFC7;
    private static final int MINT = 0xFF83EBCD;

    private static final int ROW_HEIGHT = 19;
    private static final int CATEGORY_STEP = 25;

    /**
     * This may be null; closing returns to it only when it is set.
     */
    private final Screen parent;
    /**
     * Declaration order matters: ordinal sets each button's vertical slot, and syncWidgets pairs
     * categoryButtons.get(i) with values()[i].
     */
    private enum Category {
        PASSIVE("Passive Mobs"), HOSTILE("Hostile Mobs"), SYMBIOTES("Symbiotes"), VANILLA("Vanilla Mobs"), OTHER("Other Mobs"), ALL("All Scans");
        final String label;
        Category(String label) { this.label = label; }
        /**
         * Categories can overlap: a symbiote whose phenotype is PASSIVE MOB counts under both.
         * OTHER takes only entries that none of the first four categories accept, and ALL counts
         * every record.
         */
        boolean matches(NanoScannerData.Entry e) {
            boolean symbiote = isSymbiote(e);
            boolean vanilla = e.key().startsWith("mob:minecraft:");
            return switch (this) {
                case PASSIVE -> "PASSIVE MOB".equalsIgnoreCase(e.phenotype());
                case HOSTILE -> "HOSTILE MOB".equalsIgnoreCase(e.phenotype());
                case SYMBIOTES -> symbiote;
                case VANILLA -> vanilla;
                case OTHER -> !symbiote && !vanilla
                        && !"PASSIVE MOB".equalsIgnoreCase(e.phenotype())
                        && !"HOSTILE MOB".equalsIgnoreCase(e.phenotype());
                case ALL -> true;
            };
        }
    }
    /**
     * The selection is held by key rather than by position, so it still points at the same entry
     * after a reload re-sorts or filters the list.
     */
    private Category activeCategory = Category.PASSIVE;
    private String selectedKey;
    private List<NanoScannerData.Entry> records = List.of();
    private List<NanoScannerData.Entry> filtered = List.of();
    private final List<Button> categoryButtons = new ArrayList<>();
    private final List<Button> entryButtons = new ArrayList<>();
    /**
     * Index in filtered of the entry shown on the top row button.
     */
    private int listScroll;
    private int detailScroll;
    /**
     * Written while the detail pane is drawn and read by the scroll handler, so it always reflects
     * the last frame's content.
     */
    private int detailMaxScroll;

    private int left;
    private int top;
    private int panelW;
    private int panelH;
    private int categoriesW;
    private int resultsX;
    private int resultsW;
    private int listTop;
    private int listBottom;
    private int detailsTop;
    private int detailsBottom;
    private int shownRows;

    public NanoScanDossierScreen() {
        this(null);
    }

    public NanoScanDossierScreen(Screen parent) {
        super(Component.m_237113_("Biological Scan Archive"));
        this.parent = parent;
    }

    @Override
    public void m_7379_() {
        if (parent != null) {
            f_96541_.m_91152_(parent);
        } else {
            super.m_7379_();
        }
    }

    @Override
    protected void m_7856_() {
        // The panel is capped at 580 by 416 and centered. For example, a width of 480 gives panelW
        // 460 and left 10, and categoriesW is 460/4 = 115, which lies within the 96..130 bounds.
        this.panelW = Math.min(580, this.f_96543_ - 20);
        this.panelH = Math.min(416, this.f_96544_ - 18);
        this.left = (this.f_96543_ - this.panelW) / 2;
        this.top = (this.f_96544_ - this.panelH) / 2;
        this.categoriesW = Math.min(130, Math.max(96, this.panelW / 4));
        this.resultsX = this.left + this.categoriesW + 20;
        this.resultsW = this.left + this.panelW - this.resultsX - 13;
        this.listTop = this.top + 49;

        // The list takes about 45% of the space left below the header. Example: panelH 416 gives
        // usable 318, a target of 143, shownRows (143-21)/19 = 6, and listBottom at listTop + 19 +
        // 114.
        int usable = Math.max(90, this.panelH - 98);
        int targetListHeight = Math.max(62, Math.min(148, usable * 45 / 100));
        this.shownRows = Math.max(1, (targetListHeight - 21) / ROW_HEIGHT);
        this.listBottom = this.listTop + 19 + this.shownRows * ROW_HEIGHT;
        this.detailsTop = this.listBottom + 13;
        this.detailsBottom = this.top + this.panelH - 15;

        // Both lists are cleared first, so if this method runs again they hold only the buttons
        // this pass creates.
        this.categoryButtons.clear();
        for (Category category : Category.values()) {
            // Switching category clears the selection and both scroll offsets, so refreshArchive
            // then selects the first entry of the new filter.
            Button button = Button.m_253074_(Component.m_237113_(category.label), b -> {
                        activeCategory = category;
                        listScroll = 0;
                        detailScroll = 0;
                        selectedKey = null;
                        refreshArchive();
                    })
                    .m_252987_(this.left + 11, this.top + 59 + category.ordinal() * CATEGORY_STEP, this.categoriesW - 9, 21)
                    .m_253136_();
            this.categoryButtons.add(m_142416_(button));
        }

        this.entryButtons.clear();
        // Only shownRows buttons exist. Each one captures its row, and a click maps to
        // filtered[listScroll + row]; the bounds check ignores rows with no entry behind them.
        for (int i = 0; i < this.shownRows; i++) {
            final int row = i;
            Button button = Button.m_253074_(Component.m_237113_(""), b -> {
                        int selectedIndex = listScroll + row;
                        if (selectedIndex >= 0 && selectedIndex < filtered.size()) {
                            selectedKey = filtered.get(selectedIndex).key();
                            detailScroll = 0;
                            syncWidgets();
                        }
                    })
                    .m_252987_(this.resultsX + 7, this.listTop + 18 + i * ROW_HEIGHT, Math.max(30, this.resultsW - 14), 18)
                    .m_253136_();
            this.entryButtons.add(m_142416_(button));
        }

        m_142416_(Button.m_253074_(Component.m_237113_("X"), b -> m_7379_())
                .m_252987_(this.left + this.panelW - 28, this.top + 9, 18, 18)
                .m_253136_());

        // Runs after the buttons exist, so their labels and counts are filled in before the first
        // frame.
        refreshArchive();
    }

    @Override
    public void m_86600_() {
        // Reload every tick so newly recorded scans show up while the screen is open.
        refreshArchive();
    }

    /**
     * Any of three signals marks an entry as a symbiote: the key prefix, an attached symbiote
     * entry, or the word in the species. A null entry is never one.
     */
    private static boolean isSymbiote(NanoScannerData.Entry e) {
        return e != null && (e.key().startsWith("symbiote:") || e.symbiote() != null
                || e.species().toUpperCase(Locale.ROOT).contains("SYMBIOTE"));
    }

    private void refreshArchive() {
        records = NanoScannerClient.entries();
        List<NanoScannerData.Entry> next = new ArrayList<>();
        for (NanoScannerData.Entry entry : records) {
            if (activeCategory.matches(entry)) {
                next.add(entry);
            }
        }
        // Sorting on the key as a tie-breaker gives entries with equal names a fixed order, so
        // rows don't swap on each tick's reload.
        next.sort(Comparator.comparing(NanoScannerData.Entry::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(NanoScannerData.Entry::key));
        filtered = next;
        // If the selected entry has left the filter, or nothing was selected, the first entry is
        // chosen and the detail pane returns to the top. An empty filter leaves no selection.
        if (selectedKey == null || filtered.stream().noneMatch(e -> e.key().equals(selectedKey))) {
            selectedKey = filtered.isEmpty() ? null : filtered.get(0).key();
            detailScroll = 0;
        }
        // The offset stays between 0 and the last full page. For example, 10 entries with 6 rows
        // allow offsets 0..4, and a list shorter than a page forces 0.
        listScroll = Mth.m_14045_(listScroll, 0, Math.max(0, filtered.size() - shownRows));
        syncWidgets();
    }

    /**
     * Looks only in the filtered list, so a key that is no longer shown yields null and the detail
     * pane shows its placeholder.
     */
    private NanoScannerData.Entry selected() {
        if (selectedKey == null) {
            return null;
        }
        for (NanoScannerData.Entry entry : filtered) {
            if (selectedKey.equals(entry.key())) {
                return entry;
            }
        }
        return null;
    }

    private void syncWidgets() {
        // Counts are taken over all records rather than the filtered list, so every button shows
        // its own total. This is a full pass per category on every call.
        for (int i = 0; i < this.categoryButtons.size(); i++) {
            Category category = Category.values()[i];
            int count = 0;
            for (NanoScannerData.Entry entry : records) {
                if (category.matches(entry)) {
                    count++;
                }
            }
            String prefix = (category == activeCategory) ? "> " : "";
            this.categoryButtons.get(i).m_93666_(Component.m_237113_(prefix + category.label + " (" + count + ")"));
            this.categoryButtons.get(i).f_93623_ = true;
        }
        for (int i = 0; i < this.entryButtons.size(); i++) {
            int entryIndex = listScroll + i;
            Button button = this.entryButtons.get(i);
            // Rows beyond the end of filtered are flagged false, and their old labels are left in
            // place.
            boolean visible = entryIndex < filtered.size();
            button.f_93624_ = visible;
            if (visible) {
                NanoScannerData.Entry entry = filtered.get(entryIndex);
                String marker = entry.key().equals(selectedKey) ? "> " : "";
                button.m_93666_(Component.m_237113_(marker + entry.name()));
            }
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);

        int right = this.left + this.panelW;
        int bottom = this.top + this.panelH;
        graphics.m_280509_(this.left, this.top, right, bottom, 0xF0081625);
        graphics.m_280509_(this.left, this.top, right, this.top + 3, CYAN);
        graphics.m_280509_(this.left, this.top, this.left + 2, bottom, 0xFF24689B);
        graphics.m_280509_(this.left + 7, this.top + 36, right - 8, this.top + 37, 0xFF29506C);

        graphics.m_280056_(this.f_96547_, "BIOLOGICAL SCAN ARCHIVE", this.left + 12, this.top + 12, CYAN, false);
        graphics.m_280056_(this.f_96547_, "CATEGORIES", this.left + 13, this.top + 44, MUTED, false);
        graphics.m_280509_(this.resultsX - 8, this.listTop - 4, this.resultsX - 7, bottom - 10, 0xFF274968);

        Category category = activeCategory;
        String header = category.label.toUpperCase(Locale.ROOT) + "  //  " + filtered.size();
        graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(header, Math.max(30, this.resultsW - 15)),
                this.resultsX + 7, this.listTop + 3, CYAN, false);
        graphics.m_280509_(this.resultsX + 2, this.listTop + 16, this.resultsX + this.resultsW - 2,
                this.listTop + 17, 0xFF24516F);
        graphics.m_280509_(this.resultsX + 2, this.listBottom + 5, this.resultsX + this.resultsW - 2,
                this.listBottom + 6, 0xFF24516F);

        if (filtered.isEmpty()) {
            graphics.m_280056_(this.f_96547_, "No entries in this category yet.", this.resultsX + 8,
                    this.listTop + 24, MUTED, false);
        }
        // The bar appears only when entries outnumber rows, and the thumb size is proportional to
        // the share shown. Example: 6 rows give railH 114; with 12 entries thumbH is 57, and
        // listScroll 3 out of a maximum of 6 puts the thumb 28 pixels down.
        if (filtered.size() > this.shownRows) {
            int railX = this.resultsX + this.resultsW - 5;
            int railTop = this.listTop + 18;
            int railH = Math.max(14, this.shownRows * ROW_HEIGHT);
            graphics.m_280509_(railX, railTop, railX + 2, railTop + railH, 0xFF173A55);
            int thumbH = Math.max(11, railH * this.shownRows / filtered.size());
            int thumbY = railTop + (railH - thumbH) * listScroll / Math.max(1, filtered.size() - this.shownRows);
            graphics.m_280509_(railX, thumbY, railX + 2, thumbY + thumbH, CYAN);
        }

        NanoScannerData.Entry selected = selected();
        graphics.m_280056_(this.f_96547_, "SPECIMEN DETAILS", this.resultsX + 5, this.detailsTop + 1, CYAN, false);
        int detailViewportTop = this.detailsTop + 15;
        graphics.m_280509_(this.resultsX + 2, detailViewportTop - 2, this.resultsX + this.resultsW - 2,
                this.detailsBottom, 0xC60B2134);
        // Everything drawn until graphics.m_280618_ belongs to the detail viewport bounded by
        // these coordinates.
        graphics.m_280588_(this.resultsX + 5, detailViewportTop, this.resultsX + this.resultsW - 6,
                this.detailsBottom - 4);
        if (selected == null) {
            graphics.m_280056_(this.f_96547_, "Select a discovered creature.", this.resultsX + 11,
                    detailViewportTop + 9, MUTED, false);
            this.detailMaxScroll = 0;
        } else {
            int textX = this.resultsX + 11;
            int wrapW = Math.max(34, this.resultsW - 26);
            // The starting y is shifted up by detailScroll, so scrolling moves every field
            // together.
            int y = detailViewportTop + 8 - this.detailScroll;
            graphics.m_280056_(this.f_96547_, this.f_96547_.m_92834_(selected.name(), wrapW), textX, y, WHITE, false);
            y += 21;
            y = field(graphics, "SPECIES", selected.species(), textX, y, wrapW);
            y = field(graphics, "PHENOTYPE", selected.phenotype(), textX, y, wrapW);
            y = field(graphics, "THREAT", selected.threat(), textX, y, wrapW);
            y = field(graphics, "LAST HEALTH",
                    Math.round(selected.health()) + "/" + Math.round(selected.maxHealth()), textX, y, wrapW);
            y = field(graphics, "HOST STATUS", selected.host(), textX, y, wrapW);
            y = field(graphics, "BIOMASS", isSymbiote(selected) ? "DETECTED" : "NONE", textX, y, wrapW);
            y = field(graphics, "PURPOSES", selected.purpose(), textX, y, wrapW);
            y = field(graphics, "WEAKNESSES", selected.weakness(), textX, y, wrapW);
            y = field(graphics, "CAPABILITIES", selected.abilities(), textX, y, wrapW);
            y = field(graphics, "BEHAVIOR", selected.behavior(), textX, y, wrapW);
            y = field(graphics, "CONTAINMENT", selected.containment(), textX, y, wrapW);
            // The nested block appears only for entries that carry a hosted symbiote record, and
            // it adds extra gap before its fields.
            if (selected.symbiote() != null) {
                NanoScannerData.Entry bio = selected.symbiote();
                y += 8;
                y = field(graphics, "HOSTED SYMBIOTE", bio.name() + " // " + bio.phenotype(),
                        textX, y, wrapW);
                y = field(graphics, "BIOMASS ABILITIES", bio.abilities(), textX, y, wrapW);
                y = field(graphics, "BIOMASS WEAKNESSES", bio.weakness(), textX, y, wrapW);
            }
            // Adding detailScroll back gives the unscrolled height. Example: viewport top 200,
            // detailScroll 30 and a final y of 500 give 342. With detailsBottom 400 the visible
            // height is 193, so detailMaxScroll is 149.
            int fullContentHeight = y + this.detailScroll - detailViewportTop + 12;
            int visibleH = Math.max(1, this.detailsBottom - detailViewportTop - 7);
            this.detailMaxScroll = Math.max(0, fullContentHeight - visibleH);
            // Pulls the offset back when the content has shrunk, for instance after picking a
            // shorter entry.
            this.detailScroll = Math.min(this.detailScroll, this.detailMaxScroll);
        }
        graphics.m_280618_();
        graphics.m_280509_(this.resultsX + 2, this.detailsBottom, this.resultsX + this.resultsW - 2,
                this.detailsBottom + 1, 0xFF29506C);
        graphics.m_280056_(this.f_96547_, "SCROLL: LIST ABOVE / DETAILS BELOW", this.left + 13, bottom - 14, MUTED, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Returns the y for the next field: 11 for the label, 10 per wrapped line, then a 7-pixel gap.
     * A value that wraps to two lines therefore advances y by 38.
     */
    private int field(GuiGraphics graphics, String label, String value, int x, int y, int wrapW) {
        graphics.m_280056_(this.f_96547_, label, x, y, CYAN, false);
        y += 11;
        for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(value), wrapW)) {
            graphics.m_280649_(this.f_96547_, line, x + 2, y, WHITE, false);
            y += 10;
        }
        return y + 7;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling outside the results column is passed on unchanged.
        if (mouseX < this.resultsX || mouseX > this.resultsX + this.resultsW) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // At least one step is taken, so a fractional delta such as 0.3 still moves the view.
        int notches = Math.max(1, (int) Math.round(Math.abs(delta)));
        // The list zone reaches 6 pixels below listBottom to include the divider under the rows.
        if (mouseY >= this.listTop && mouseY <= this.listBottom + 6) {
            // A positive delta lowers the offset to show earlier entries. The row buttons are
            // relabelled straight away because they don't read listScroll themselves.
            listScroll = Mth.m_14045_(listScroll - (delta > 0.0D ? notches : -notches), 0,
                    Math.max(0, filtered.size() - shownRows));
            syncWidgets();
            return true;
        }
        if (mouseY >= this.detailsTop && mouseY <= this.detailsBottom) {
            // The details move 21 pixels per step, limited by the detailMaxScroll measured on the
            // last frame.
            detailScroll = Mth.m_14045_(detailScroll - (delta > 0.0D ? 21 * notches : -21 * notches),
                    0, this.detailMaxScroll);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }
}
