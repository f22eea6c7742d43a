/*
 * A settings screen that switches tendrils between smooth and blocky rendering and toggles
 * distance-based detail, saving each change through RenderOptions as soon as a button is pressed.
 * Setup reloads the options and builds four buttons around the screen centre. choose and
 * chooseDetail save a change and set the status line. updateButtons then re-reads RenderOptions so
 * that labels and button flags show what is actually stored. Drawing adds headings, a detail hint
 * and the status line, and m_7379_ returns to the parent screen.
 */
package dev.obdelor.blockytendrils;

import java.io.IOException;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class RendererConfigScreen extends Screen {
	private final Screen parent;
	private Button smoothButton;
	private Button blockyButton;
	private Button detailButton;
	/**
	 * Text drawn under the buttons; each save attempt replaces it, and failed switches its colour
	 * from grey to red.
	 */
	private String status = "Changes apply immediately and save.";
	private boolean failed;

	public RendererConfigScreen(Screen parent) {
		super(Component.m_237113_("Tendril Rendering"));
		this.parent = parent;
	}

	@Override
	protected void m_7856_() {
		// Options are reloaded before layout because updateButtons, called at the end, reads
		// RenderOptions to set the initial labels.
		RenderOptions.reloadNow();
		int x = f_96543_ / 2;
		int y = f_96544_ / 2;
		// x and y are half of f_96543_ and f_96544_. Smooth covers x-124 to x-4 and Blocky covers
		// x+4 to x+124, and the detail button below spans both with its 248 width.
		smoothButton = m_142416_(Button.m_253074_(Component.m_237113_("Smooth"), button -> choose(false))
				.m_252987_(x - 124, y - 10, 120, 20).m_253136_());
		blockyButton = m_142416_(Button.m_253074_(Component.m_237113_("Blocky"), button -> choose(true))
				.m_252987_(x + 4, y - 10, 120, 20).m_253136_());
		detailButton = m_142416_(Button.m_253074_(Component.m_237113_("Distance detail"), button -> chooseDetail())
				.m_252987_(x - 124, y + 16, 248, 20).m_253136_());
		m_142416_(Button.m_253074_(Component.m_237113_("Done"), button -> m_7379_())
				.m_252987_(x - 100, y + 76, 200, 20).m_253136_());
		// This must run after all three buttons are assigned, because updateButtons dereferences
		// each of them.
		updateButtons();
	}

	private void chooseDetail() {
		try {
			// This flips whatever RenderOptions currently reports. An IOException or
			// SecurityException keeps the screen open with a red message, and the buttons are
			// refreshed either way.
			RenderOptions.saveAdaptiveDetail(!RenderOptions.adaptiveDetail());
			status = "Saved. No restart needed.";
			failed = false;
		} catch (IOException | SecurityException error) {
			status = "Could not save. Check config permissions.";
			failed = true;
		}
		updateButtons();
	}

	private void choose(boolean blocky) {
		try {
			RenderOptions.saveBlocky(blocky);
			status = "Saved. No restart needed.";
			failed = false;
		} catch (IOException | SecurityException error) {
			status = "Could not save. Check config permissions.";
			failed = true;
		}
		updateButtons();
	}

	private void updateButtons() {
		boolean blocky = RenderOptions.blocky();
		// The button of the current style gets f_93623_ false and the other gets true, so the
		// stored style decides both states.
		smoothButton.f_93623_ = blocky;
		blockyButton.f_93623_ = !blocky;
		smoothButton.m_93666_(Component.m_237113_(blocky ? "Smooth" : "Smooth (selected)"));
		blockyButton.m_93666_(Component.m_237113_(blocky ? "Blocky (selected)" : "Blocky"));
		// The detail button gets the same flag value as blocky, which matches the hint in the
		// render method: adaptive detail only changes anything in blocky mode.
		detailButton.f_93623_ = blocky;
		detailButton.m_93666_(Component.m_237113_(RenderOptions.adaptiveDetail()
				? "Distance detail: Adaptive" : "Distance detail: Full"));
	}

	@Override
	public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
		m_280273_(g);
		int x = f_96543_ / 2;
		int y = f_96544_ / 2;
		g.m_280137_(f_96547_, "Tendril Rendering", x, y - 64, 0xffffff);
		g.m_280137_(f_96547_, "Choose how tendrils look.", x, y - 43, 0xbdbdbd);
		// The reduced-segment hint appears only when blocky and adaptive are both on; every other
		// combination reports full detail.
		g.m_280137_(f_96547_, RenderOptions.blocky() && RenderOptions.adaptiveDetail()
				? "Fewer segments beyond 24 blocks." : "Full detail at every distance.", x,
				y + 44, 0xffffff);
		g.m_280137_(f_96547_, status, x, y + 59, failed ? 0xff7777 : 0xbdbdbd);
		super.m_88315_(g, mouseX, mouseY, partial);
	}

	@Override
	public void m_7379_() {
		// The parent is shown only when f_96541_ is present, so closing does nothing without it.
		if (f_96541_ != null) {
			f_96541_.m_91152_(parent);
		}
	}
}
