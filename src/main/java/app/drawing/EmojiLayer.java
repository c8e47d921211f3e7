/*
 * PhotoItem that draws its list of strings as a horizontal row of square cells. onLayout and
 * constrainRatio both size the box from getAspectRatio, so layout and resizing hold the row's
 * natural shape. drawSelf derives the cell size from the box height and level, then shrinks the
 * cells when the row is wider than the box. writeState and readStateFields store the list as one
 * newline-joined string along with level, spacing and the ratio flag. hasStateChanged compares the
 * same keys against stored state.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * A row of emoji (or any short strings) drawn through TextRenderer, one square cell each,
 * spaced by spacing percent of a cell. level (0..100) sets the cell size as a percent of the
 * box height; keepAspectRatio keeps the row's natural width/height ratio while resizing.
 * autoFit (the list preview) shrinks the cells so the whole row fits the bounds.
 */
public class EmojiLayer extends PhotoItem {

	public static final int MIN_LEVEL = 10;
	public static final int MAX_LEVEL = 100;
	public static final int DEFAULT_LEVEL = 100;

	private final ArrayList<String> items = new ArrayList<>();
	private int level = DEFAULT_LEVEL;
	private int spacing = 10;
	private boolean keepAspectRatio = true;
	private boolean autoFit = false;
	/**
	 * In preview mode, drawing ignores the item's alpha and skips the shadow.
	 */
	private boolean previewMode = false;

	public EmojiLayer(Context context) {
		super(context);
	}

	@Override
	public PhotoItem createCopy(Context context) {
		EmojiLayer layer = new EmojiLayer(context);
		layer.copyFrom(this);
		return layer;
	}

	/**
	 * previewMode is not copied, so the copy keeps its own value.
	 */
	@Override
	public void copyFrom(PhotoItem src) {
		super.copyFrom(src);
		if (src instanceof EmojiLayer) {
			EmojiLayer e = (EmojiLayer) src;
			items.clear();
			items.addAll(e.items);
			level = e.level;
			spacing = e.spacing;
			keepAspectRatio = e.keepAspectRatio;
			autoFit = e.autoFit;
		}
	}

	public ArrayList<String> getItems() {
		return items;
	}

	/**
	 * The same-list check is needed because clearing items first would also empty the list being
	 * copied.
	 */
	public void setItems(ArrayList<String> list) {
		if (list == items) return;
		items.clear();
		if (list != null) items.addAll(list);
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = Math.min(Math.max(level, MIN_LEVEL), MAX_LEVEL);
	}

	public int getSpacing() {
		return spacing;
	}

	public void setSpacing(int spacing) {
		this.spacing = Math.min(Math.max(spacing, 0), 100);
	}

	public void setAutoFit(boolean autoFit) {
		this.autoFit = autoFit;
	}

	public void setPreviewMode(boolean previewMode) {
		this.previewMode = previewMode;
	}

	@Override
	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	@Override
	public void setKeepAspectRatio(boolean keep) {
		super.setKeepAspectRatio(keep);
		keepAspectRatio = keep;
	}

	/** Natural width / height of the row: n cells plus n-1 gaps over one cell. */
	public float getAspectRatio() {
		// For example, 3 items at spacing 10 give 3 + 2 × 0.1 = 3.2. An empty list counts as one
		// cell, giving a ratio of 1.
		int n = Math.max(items.size(), 1);
		return n + (n - 1) * spacing / 100f;
	}

	@Override
	protected void constrainRatio(RectF startBounds, RectF bounds, int revResize, boolean finish) {
		if (!keepAspectRatio) {
			super.constrainRatio(startBounds, bounds, revResize, finish);
			return;
		}
		resizeKeepingRatio(startBounds, bounds, revResize, getAspectRatio(), 1f);
	}

	/** The row sits centred in the area at its natural ratio. */
	@Override
	public void onLayout(int left, int top, int right, int bottom) {
		// w and h start at half the area, and the longer side is cut to fit the ratio. For
		// example, with an area of 400×100 and a ratio of 3.2, the half size is 200×50; since 4 >
		// 3.2, w becomes 160 and the box is 160×50, centred in the area.
		float w = (right - left) / 2f, h = (bottom - top) / 2f;
		float ratio = getAspectRatio();
		if (w / Math.max(h, 1) > ratio) w = h * ratio; else h = w / ratio;
		float cx = (left + right) / 2f, cy = (top + bottom) / 2f;
		setBoundsRounded(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
	}

	@Override
	protected void drawSelf(Canvas canvas, boolean flipWidth, boolean flipHeight) {
		int n = items.size();
		if (n == 0) return;
		float w = getWidth(), h = getHeight();
		// For example, with h 50, level 100, spacing 10 and 3 items: cell 50, gap 5, total 160. If
		// w is 120, then f = 0.75, giving cell 37.5, gap 3.75 and total 120. The factor is capped
		// at 1, so autoFit never enlarges the cells.
		float cell = h * level / 100f;
		float gap = cell * spacing / 100f;
		float total = n * cell + (n - 1) * gap;
		if (autoFit || total > w) {
			float f = Math.min(w / Math.max(total, 1f), 1f);
			cell *= f;
			gap *= f;
			total *= f;
		}
		// Centres the row across the width and the single cell line down the height.
		float x = (w - total) / 2f, y = (h - cell) / 2f;
		// flipped cells are drawn mirrored; the shadow keeps its direction, as ShapeLayer's does
		float fx = isFlipX() ? -1 : 1, fy = isFlipY() ? -1 : 1;
		// Mirroring about the box centre also reverses the order of the items when isFlipX is set.
		canvas.scale(fx, fy, w / 2f, h / 2f);
		TextRenderer r = TextRenderer.getInstance();
		int alpha = previewMode ? 255 : getAlpha();
		for (String s : items) {
			if (hasShadow() && !previewMode) {
				double a = getShadowAngleRadians();
				// The shadow distance is a percent of the cell and the blur half a percent, with
				// blur at least 0.5. Multiplying the offsets by fx and fy cancels the canvas
				// mirror.
				float d = getShadowDistance() * cell / 100f;
				r.drawTextShadow(canvas, s, 0, s.length(), x, y, cell, cell, getBlendMode(), true,
						(float) (fx * d * Math.cos(a)), (float) (fy * d * Math.sin(a)), Math.max(getShadowBlur() * cell / 200f, 0.5f),
						getShadowColorAlpha(alpha));
			}
			// Each string fills a cell-by-cell square at x, then x moves on by one cell plus one
			// gap.
			r.drawTextBitmap(canvas, s, 0, s.length(), x, y, cell, cell, alpha, null, getBlendMode(), true, true);
			x += cell + gap;
		}
	}

	@Override
	protected void writeState(PrefStore ps) {
		super.writeState(ps);
		StringBuilder sb = new StringBuilder();
		for (String s : items) {
			// readStateFields splits on this same character, so each item comes back separately.
			if (sb.length() > 0) sb.append('\n');
			sb.append(s);
		}
		ps.putString("items", sb.toString());
		ps.putInt("level", level);
		ps.putInt("spacing", spacing);
		ps.putBoolean("keepAspectRatio", keepAspectRatio);
	}

	@Override
	protected void readStateFields(PrefStore ps) {
		super.readStateFields(ps);
		items.clear();
		// The empty check keeps an empty stored string from becoming one empty item, since
		// "".split gives a single element.
		String s = ps.getString("items", "");
		if (!s.isEmpty()) {
			for (String part : s.split("\n")) items.add(part);
		}
		// Values are read through the setters so that stored numbers are clamped again. A missing
		// key keeps the current value.
		setLevel(ps.getInt("level", level));
		setSpacing(ps.getInt("spacing", spacing));
		keepAspectRatio = ps.getBoolean("keepAspectRatio", keepAspectRatio);
	}

	@Override
	protected boolean hasStateChanged(PrefStore ps) {
		// The string is rebuilt exactly as writeState joins it, so an unchanged list compares
		// equal.
		StringBuilder sb = new StringBuilder();
		for (String s : items) {
			if (sb.length() > 0) sb.append('\n');
			sb.append(s);
		}
		return super.hasStateChanged(ps) || !sb.toString().equals(ps.getString("items", ""))
				|| level != ps.getInt("level", level) || spacing != ps.getInt("spacing", spacing)
				|| keepAspectRatio != ps.getBoolean("keepAspectRatio", keepAspectRatio);
	}
}
