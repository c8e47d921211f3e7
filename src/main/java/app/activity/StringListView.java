/*
 * A view that keeps a list of at most ten strings and draws them through an EmojiLayer in preview
 * and auto-fit mode. Each setter forwards to the renderer and requests a redraw, and the getters
 * read back from the renderer. setMode sets the renderer's alpha, setSpeed its spacing,
 * getMaxValue returns spacing and getMinValue returns level.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;

import app.drawing.EmojiLayer;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

class StringListView extends View {

	private final EmojiLayer renderer;
	private final int padding;

	/**
	 * The view's own copy of the strings; after each change this same list is handed to the
	 * renderer again.
	 */
	private final ArrayList<String> items = new ArrayList<>();

	public StringListView(Context context) {
		super(context);

		this.renderer = new EmojiLayer(context);
		this.renderer.setPreviewMode(true);
		this.renderer.setAutoFit(true);

		this.padding = LocaleManager.dpToPx(context, 4);
	}

	/**
	 * Copies the caller's items, so later changes to the caller's list do not reach this view.
	 */
	public void setItems(ArrayList<String> items) {
		this.items.clear();
		this.items.addAll(items);
		this.renderer.setItems(this.items);
		postInvalidate();
	}

	void setMode(int mode) {
		this.renderer.setAlpha(mode);
		postInvalidate();
	}

	public int getCurrentValue() {
		return this.renderer.getAlpha();
	}

	public int getMaxValue() {
		return this.renderer.getSpacing();
	}

	public ArrayList<String> getItems() {
		return this.renderer.getItems();
	}

	/**
	 * On an empty list nothing is removed, but the renderer is still reset and the view redrawn.
	 */
	public void removeLastItem() {
		if (this.items.size() > 0) {
			this.items.remove(this.items.size() - 1);
		}
		this.renderer.setItems(this.items);
		postInvalidate();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		ViewUtils.forceSoftwareLayerIfAccelerated(this);
	}

	@Override
	protected void onDraw(Canvas canvasView) {
		super.onDraw(canvasView);

		float width = getWidth();
		float height = getHeight();

		// Full width, inset by 4 dp at the top and bottom.
		this.renderer.setBounds(0.0f, this.padding, width, height - this.padding);
		this.renderer.drawContent(canvasView, true, false);
	}

	public void setSpeed(int value) {
		this.renderer.setSpacing(value);
		postInvalidate();
	}

	public int getMinValue() {
		return this.renderer.getLevel();
	}

	public int getItemCount() {
		return this.items.size();
	}

	/**
	 * Caps the list at ten items. At the cap it returns false and changes nothing.
	 */
	public boolean addItem(String item) {
		if (this.items.size() < 10) {
			this.items.add(item);
			this.renderer.setItems(this.items);
			postInvalidate();
			return true;
		} else {
			return false;
		}
	}

	public void setLevel(int value) {
		this.renderer.setLevel(value);
		postInvalidate();
	}
}
