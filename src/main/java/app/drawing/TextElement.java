/*
 * Models and draws a text item on a drawing. setText renders the template against its value map
 * and splits the result into wrapped BidiTextLayout lines. measureHorizontal or measureVertical
 * size those lines, and drawText or getPathHandle turn them into glyphs. Style setters only store
 * values; updateLayout redoes the measurement when the item is drawn, attached, laid out or
 * masked, first at text size 100 to get the aspect ratio and then at the current size. The item's
 * size and textSize drive each other: updateScale derives textSize from the item's height (width
 * when vertical), while onAttach and onLayout size the item from the text. The paint, textBounds,
 * textMatrix and per-line fields are shared scratch state, so a measure pass must run before paths
 * are built from them.
 */
package app.drawing;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.filesaver.Template;
import app.graphics.LayerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TextElement extends PhotoItem {
	/**
	 * Item size that fits the text at the current textSize, padding included; set by updateLayout
	 * and used as the target bounds by onAttach and onLayout.
	 */
	private float scaledWidth;
	private float scaledHeight;
	/**
	 * Width and height of the text plus padding measured at text size 100; only their ratio is
	 * used, by onAttach, scaleByRatio and constrainRatio, and zero or less means nothing was
	 * measured yet.
	 */
	private float layoutWidth;
	private float layoutHeight;
	/**
	 * Created on first use in drawText when the background is rounded, then reused on every draw.
	 */
	private RectF backgroundRect;
	private Path backgroundPath;
	private String text = "";
	/**
	 * Placeholder values for the template; setText and copyFrom copy entries into this map rather
	 * than keeping the caller's map.
	 */
	private Map<String, String> textMap = new HashMap<>();
	private int wrapLength = -1;
	private boolean wrapBreakWord = false;
	/**
	 * Wrapped lines from setText; the measure passes write each line's bounds and widths into
	 * them, and drawText stores each line's start point and path there, so a line carries state
	 * from one pass to the next.
	 */
	private ArrayList<BidiTextLayout> lines = new ArrayList<>();
	private FontFace font = FontFace.getDefaultFont();
	private String fontSource = "";
	private float textSize = 0;
	private ColorValue textColor = new ColorValue(Color.WHITE, Color.WHITE);
	private ColorValue outlineColor = new ColorValue(Color.BLACK, Color.BLACK);
	private ColorValue backgroundColor = new ColorValue(0x00FFFFFF, 0x00FFFFFF);
	/**
	 * Outline width as a percent of 15% of the text size: at textSize 100 the default 32 gives a
	 * 4.8 px stroke before scaling.
	 */
	private int outlineSize = 32;
	/**
	 * The drawing code puts lines flush left, centred or flush right for 0, 1 and 2; verticalAlign
	 * adds 3, for which no per-line offset is applied.
	 */
	private int align = 1;
	private int verticalAlign = 1;
	private int orientation = 0;
	/**
	 * Letter spacing and line height are percents; readStateFields clamps them to -25..25 and
	 * 50..150.
	 */
	private int letterSpacing = 0;
	private int lineHeight = 100;
	/**
	 * Padding per side as a percent of the text size: at textSize 50, paddingX 10 gives 5 px on
	 * each side.
	 */
	private int paddingX = 10;
	private int paddingY = 10;
	private int backgroundRound = 0;
	private int backgroundRoundCorners = 15;
	/**
	 * Resolved in onLayout against the anchor to place a newly laid-out item.
	 */
	private AnchorPosition initialPosition = new AnchorPosition(true);
	private boolean keepAspectRatio = false;
	private int textBlur = 0;
	private int outlineBlur = 0;
	private int backgroundBlur = 0;
	/**
	 * When not none, horizontal text is drawn through the warp, and the orientation setting is
	 * ignored.
	 */
	private WarpSettings warp = new WarpSettings();

	/**
	 * Maps measured glyph coordinates onto the item's size by the scales drawText and
	 * getPathHandle compute.
	 */
	private final Matrix textMatrix = new Matrix();
	/**
	 * Union of the line bounds from the last measure pass, with the stacking side rebuilt as
	 * lineAdvance times the line count.
	 */
	private final Rect textBounds = new Rect();
	/**
	 * Total padding for both sides at the current textSize, i.e. twice the per-side padding.
	 */
	private float scaledPaddingX = 0;
	private float scaledPaddingY = 0;
	/**
	 * Orientation seen by the last updateLayout; onAttach compares it to detect an orientation
	 * change.
	 */
	private int cachedOrientation = 0;
	/**
	 * Results of the last measure pass, in pixels at that pass's text size; longestLineIndex stays
	 * -1 when there are no lines.
	 */
	private int ascent = 0;
	private int descent = 0;
	private int lineAdvance = 0;
	private int longestLineIndex = -1;
	/**
	 * Scratch path for one character while vertical columns are built.
	 */
	private Path glyphPath = new Path();
	private Paint.FontMetricsInt fontMetrics = new Paint.FontMetricsInt();
	/**
	 * Built by the blur setters and applied only in non-preview drawing; copyFrom shares these
	 * objects with the source.
	 */
	private BlurMaskFilter textBlurFilter = null;
	private BlurMaskFilter outlineBlurFilter = null;
	private BlurMaskFilter backgroundBlurFilter = null;
	/**
	 * Created the first time an inner shadow is drawn.
	 */
	private PorterDuffXfermode srcAtopXfermode = null;

	/**
	 * Shared by measuring and drawing; each draw step sets its own style and shader and clears the
	 * mask filter and shader afterwards, so no step inherits another's state.
	 */
	private final Paint paint;
	
	public TextElement(Context context) {
		super(context);
		
		final Paint p = new Paint();
		p.setAntiAlias(true);
		p.setDither(false);
		p.setFilterBitmap(true);
		// Round joins and caps give the outline stroke rounded corners.
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setColor(Color.WHITE);
		
		paint = p;
	}

	public void setPaddingX(int paddingX) {
		this.paddingX = paddingX;
	}
	public int getOrientation() {
		return orientation;
	}
	public void setPaddingY(int paddingY) {
		this.paddingY = paddingY;
	}
	public ColorValue getOutlineColor() {
		return outlineColor;
	}
	
	public void setVerticalAlign(int verticalAlign) {
		// Out-of-range values fall back to 1, the middle.
		if ((verticalAlign != 0) && (verticalAlign != 1) &&
			(verticalAlign != 2) && (verticalAlign != 3)) {
			verticalAlign = 1;
		}
		this.verticalAlign = verticalAlign;
	}
	public int getOutlineSize() {
		return outlineSize;
	}
	public int getPaddingX() {
		return paddingX;
	}
	public int getPaddingY() {
		return paddingY;
	}
	public float getTextSize() {
		return textSize;
	}
	public int getVerticalAlign() {
		return verticalAlign;
	}
	public boolean isWrapBreakWord() {
		return wrapBreakWord;
	}
	public int getWrapLength() {
		return wrapLength;
	}
	public WarpSettings getWarp() {
		return warp;
	}
	/** Drops the laid-out lines and blur filters of a copy that is no longer shown. */
	public void release() {
		// Until setText or copyFrom fill the lines again, drawText draws only the background and
		// getPathHandle returns null.
		lines.clear();
		textBlurFilter = null;
		outlineBlurFilter = null;
		backgroundBlurFilter = null;
	}

	/** A warped text is always laid out horizontally, whatever its orientation setting. */
	public boolean isOrientationLocked() {
		return !warp.isNone();
	}

	// Orientation 1 and 2 are vertical, 2 lays out the columns in reverse order
	public boolean isVertical() {
		return (!isOrientationLocked() && (orientation == 1 || orientation == 2));
	}
	@Override
	public boolean isEditable() {
		// Warped horizontal text counts as editable even when the base class says it is not.
		return ((!isVertical() && !warp.isNone()) || super.isEditable());
	}
	@Override
	public void clearProperties() {
		// The blur filters go with the base properties; the blur setters rebuild them.
		super.clearProperties();
		textBlurFilter = null;
		outlineBlurFilter = null;
		backgroundBlurFilter = null;
	}
	
	public void setTextColor(ColorValue value) {
		textColor.set(value);
	}

	public void setOutlineColor(ColorValue value) {
		outlineColor.set(value);
	}

	public void setFontSource(String source) {
		this.fontSource = source;
	}
	
	@Override
	public void scaleBounds(float sx) {
		super.scaleBounds(sx);
		
		// textSize is derived from the scaled bounds first, so onAttach then sizes the item from
		// the new text size instead of undoing the scale.
		updateScale();
		onAttach();
	}
	
	public void setTextSize(float textSize) {
		// Stored only; the measurement and item bounds follow on the next updateLayout.
		this.textSize = textSize;
	}
	
	@Override
	public void onAttach() {
		super.onAttach();
		
		// Keeps the layout ratio, orientation and item size from before the relayout, so a user's
		// stretch of the item can be carried over to the new text.
		float oldLayoutWidth = layoutWidth;
		float oldLayoutHeight = layoutHeight;
		int oldOrientation = cachedOrientation;
		final float w1 = getWidth();
		final float h1 = getHeight();
		updateLayout(false); // Need to update textBounds
		float w = scaledWidth;
		float h = scaledHeight;
		// Warped horizontal text keeps its current bounds.
		if (!isVertical() && !warp.isNone()) return;
		
		// Without a locked ratio, the item keeps its layout width (vertical) or height
		// (horizontal) and the other side scales by how the layout ratio changed. Example,
		// horizontal: layout 400x100 becoming 600x100, item 200x60, scaledHeight 60 gives w = 60 *
		// (600*200*100)/(100*60*400) = 300.
		if (!keepAspectRatio && !((w1 <= 0) || (h1 <= 0))) {
			boolean isSameOrientation = true;
			
			if (isVertical()) {
				// After an orientation change neither side is recomputed, so the item takes the
				// plain scaled size.
				if (oldOrientation != cachedOrientation) {
					isSameOrientation = false;
				} else if ((oldLayoutWidth <= 0) || (oldLayoutHeight <= 0) || (layoutWidth <= 0) || (layoutHeight <= 0)) {
					h = w * h1 / w1;
				} else {
					h = w * ((layoutHeight * h1 * oldLayoutWidth) / (layoutWidth * w1 * oldLayoutHeight));
				}
				// Differences under one pixel on both sides are ignored, so a relayout that only
				// rounds differently does not resize the item.
				if (isSameOrientation && (Math.abs(w - w1) < 1) && (Math.abs(h - h1) < 1)) return;
				resizeCentered(w, h);
			} else {
				if (oldOrientation != cachedOrientation) {
					isSameOrientation = false;
				} else if ((oldLayoutWidth <= 0) || (oldLayoutHeight <= 0) || (layoutWidth <= 0) || (layoutHeight <= 0)) {
					w = h * w1 / h1;
				} else {
					w = h * ((layoutWidth * w1 * oldLayoutHeight) / (layoutHeight * h1 * oldLayoutWidth));
				}
				if (isSameOrientation && (Math.abs(w - w1) < 1) && (Math.abs(h - h1) < 1)) return;
				resizeCentered(w, h);
			}
		} else {
			// With a locked ratio, or before the item has a size, it takes exactly the size
			// updateLayout computed.
			resizeCentered(w, h);
		}
	}
	
	public int getBackgroundBlur() {
		return backgroundBlur;
	}
	
	public AnchorPosition getInitialPosition() {
		return initialPosition;
	}
	
	// Measures at text size 100 and returns the text of the longest line
	public String getLongestLine() {
		final float currentTextSize = textSize;
		textSize = 100;
		layoutLines(font.getTypeface(), false);
		layoutWidth = textBounds.width() + textSize * 2 * paddingX / 100;
		layoutHeight = textBounds.height() + textSize * 2 * paddingY / 100;
		cachedOrientation = orientation;
		// Unlike updateLayout it has no fallback typeface and does not remeasure at the restored
		// size, so textBounds, ascent and lineAdvance keep their size-100 values until the next
		// updateLayout, while layoutWidth, layoutHeight and cachedOrientation are refreshed.
		textSize = currentTextSize;
		// With no lines the index is -1 and the empty string is returned.
		if (longestLineIndex < 0) {
			return "";
		}
		return lines.get(longestLineIndex).text;
	}
	
	public int getOutlineBlur() {
		return outlineBlur;
	}
	
	public String getText() {
		return text;
	}
	
	public void setBackgroundBlur(int backgroundBlur) {
		// Clamps to 0..100 and passes 100 minus the blur to PathItem.createMaskFilter, so the
		// filter is rebuilt on every call.
		this.backgroundBlur = Math.max(Math.min(backgroundBlur, 100), 0);
		backgroundBlurFilter = PathItem.createMaskFilter(getContext(), PathItem.getDefaultStrokeWidth(getContext()), 100 - this.backgroundBlur);
	}

	public int getAlign() {
		return align;
	}

	public void setOutlineBlur(int outlineBlur) {
		// Same clamping and filter rebuild as the background blur.
		this.outlineBlur = Math.max(Math.min(outlineBlur, 100), 0);
		outlineBlurFilter = PathItem.createMaskFilter(getContext(), PathItem.getDefaultStrokeWidth(getContext()), 100 - this.outlineBlur);
	}

	public ColorValue getBackgroundColor() {
		return backgroundColor;
	}

	public void setAlign(int align) {
		// Out-of-range values fall back to 1, centred.
		if ((align != 0) && (align != 1) &&
			(align != 2)) {
			align = 1;
		}
		this.align = align;
	}

	public int getBackgroundRound() {
		return backgroundRound;
	}

	public void setBackgroundRound(int backgroundRound) {
		this.backgroundRound = backgroundRound;
	}

	public int getBackgroundRoundCorners() {
		return backgroundRoundCorners;
	}
	
	public void setBackgroundRoundCorners(int backgroundRoundCorners) {
		this.backgroundRoundCorners = backgroundRoundCorners;
	}

	public int getTextBlur() {
		return textBlur;
	}

	public void setTextBlur(int textBlur) {
		// Same clamping and filter rebuild as the background blur.
		this.textBlur = Math.max(Math.min(textBlur, 100), 0);
		textBlurFilter = PathItem.createMaskFilter(getContext(), PathItem.getDefaultStrokeWidth(getContext()), 100 - this.textBlur);
	}

	public ColorValue getTextColor() {
		return textColor;
	}

	public void setLetterSpacing(int spacing) {
		this.letterSpacing = spacing;
	}

	public FontFace getFont() {
		return font;
	}

	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}

	public String getFontSource() {
		return fontSource;
	}

	public void setOrientation(int orientation) {
		if ((orientation != 0) && (orientation != 1) &&
			(orientation != 2)) {
			orientation = 0;
		}
		this.orientation = orientation;
	}

	public int getLetterSpacing() {
		return letterSpacing;
	}

	public void setOutlineSize(int outlineSize) {
		this.outlineSize = outlineSize;
	}

	public int getLineHeight() {
		return lineHeight;
	}

	public void setText(String text, Map<String, String> textMap, int wrapLength, boolean wrapBreakWord) {
		// Lines are only rebuilt here, so wrap settings and map values reach the layout only
		// through another setText call.
		this.text = text;
		
		// A null map leaves the stored map empty.
		this.textMap.clear();
		if (textMap != null) {
			this.textMap.putAll(textMap);
		}

		this.wrapLength = wrapLength;
		this.wrapBreakWord = wrapBreakWord;

		Template t = new Template(this.text);
		t.setValues(this.textMap);
		final String renderedText = t.render();
		// String.split drops trailing empty strings, so a trailing newline adds no line, while an
		// empty text still yields one empty string for splitLines.
		final String[] ls = renderedText.split("\n");
		lines.clear();
		for (String l : ls) {
			// Each source line may become several wrapped lines, appended in order.
			BidiTextLayout.splitLines(lines, l, wrapLength, wrapBreakWord);
		}
	}

	public void setFont(FontFace font) {
		this.font = font;
	}

	public void setBackgroundColor(ColorValue backgroundColor) {
		this.backgroundColor.set(backgroundColor);
	}


	// Updates textBounds, ascent, descent, lineAdvance and longestLineIndex
	private void measureHorizontal(Typeface tf, boolean useLayout) {
		paint.setAlpha(getAlpha());
		paint.setTypeface(tf);
		// The size is truncated to an int, so 16.7 measures as 16.
		paint.setTextSize((int)textSize);
		// Paint letter spacing is in ems, so a percent of 10 becomes 0.1.
		paint.setLetterSpacing(((float)letterSpacing) / ((float)100));
		paint.setStyle(Paint.Style.FILL);
		
		// Font-wide ascent and descent are the start; a line whose ink reaches past them widens
		// them, so all lines share one ascent and descent.
		paint.getFontMetricsInt(fontMetrics);
		
		int overallAscent = fontMetrics.ascent;
		int overallDescent = fontMetrics.descent;
		final int lc = lines.size();
		int longestLineIndex = -1;
		int longestWidth = 0;
		for (int il = 0; il < lc; il++) {
			final BidiTextLayout line = lines.get(il);
			// Line bounds
			paint.getTextBounds(line.text, 0, line.text.length(), line.bounds);
			// Only warped drawing passes useLayout true; otherwise widths, totalWidth and
			// maxCharWidth keep the values from an earlier pass.
			if (useLayout) { // Measures every char
				line.totalWidth = 0;
				line.maxCharWidth = 0;
				int len = line.count;
				for (int ic = 0; ic < len; ic++) {
					// Offsets ic and ic + 1 are mapped into bidiText, so each measured span is one
					// entry of the line's layout.
					final float lw = paint.measureText(line.bidiText, line.mapOffset(ic), line.mapOffset(ic + 1));
					line.widths[ic] = lw;
					line.totalWidth += lw;
					if (line.maxCharWidth < lw) { // Widest character
						line.maxCharWidth = lw;
					}
				}
			}
			
			// The first line sets every edge, top included; later lines only widen left and right
			// because the height is rebuilt from lineAdvance below.
			if (il <= 0) {
				textBounds.set(line.bounds);
			} else {
				if (line.bounds.left < textBounds.left) textBounds.left = line.bounds.left;
				if (line.bounds.right > textBounds.right) textBounds.right = line.bounds.right;
			}

			if (line.bounds.top < overallAscent) overallAscent = line.bounds.top;
			if (line.bounds.bottom > overallDescent) overallDescent = line.bounds.bottom;
			
			// With >= ties go to the later line: two lines of equal width give the second's index.
			if ((longestLineIndex < 0) || (line.bounds.width() >= longestWidth)) {
				longestWidth = line.bounds.width();
				longestLineIndex = il;
			}
		}
		this.ascent = overallAscent;
		this.descent = overallDescent;
		// Shared glyph height scaled by lineHeight in integer math: ascent -93, descent 24,
		// lineHeight 150 gives 117 * 150 / 100 = 175.
		this.lineAdvance = (-ascent + descent) * lineHeight / 100;
		this.longestLineIndex = longestLineIndex;
		
		// The block is lineAdvance times the line count tall from the first line's top; with no
		// lines its height becomes zero.
		textBounds.bottom = textBounds.top + lineAdvance * lines.size();
	}
	
	private void measureVertical(Typeface tf, boolean useLayout) {
		paint.setAlpha(getAlpha());
		paint.setTypeface(tf);
		paint.setTextSize((int)textSize);
		// Paint spacing is zeroed because in vertical text letterSpacing stretches each
		// character's step instead.
		paint.setLetterSpacing(((float)0) / ((float)100));
		paint.setStyle(Paint.Style.FILL);
		
		paint.getFontMetricsInt(fontMetrics);
		
		// These stay at the font values throughout the loop; each column takes the larger of its
		// own ink extent and the font extent.
		int overallAscent = fontMetrics.ascent;
		int overallDescent = fontMetrics.descent;
		final int lc = lines.size();
		int maxWidth = 0;
		int longestLineIndex = -1;
		int longestWidth = 0;
		for (int il = 0; il < lc; il++) {
			final BidiTextLayout line = lines.get(il);
			// Line bounds
			paint.getTextBounds(line.text, 0, line.text.length(), line.bounds);

			int lineAscent = line.bounds.top;
			if (lineAscent >= overallAscent) lineAscent = overallAscent;
			int lineDescent = line.bounds.bottom;
			if (lineDescent <= overallDescent) lineDescent = overallDescent;
			
			line.totalWidth = 0;
			line.maxCharWidth = 0;
			int len = line.count;
			// A character step is the column's glyph height and a space step 36% of it: a height
			// of 117 gives a space step of 42 after truncation.
			final int charAdvance = (-lineAscent + lineDescent);
			int lineAdvance = (int)(((float)charAdvance) * 0.36f); // Advance of a space
			int lineHeight = 0;
			for (int ic = 0; ic < len; ic++) {
				final float lw = paint.measureText(line.bidiText, line.mapOffset(ic), line.mapOffset(ic + 1));
				line.widths[ic] = lw;
				line.totalWidth += lw;
				if (line.maxCharWidth < lw) { // Widest character
					line.maxCharWidth = lw;
				}

				// Only a plain space takes the short step; every other character, other whitespace
				// included, takes the full height.
				if (line.bidiText.charAt(line.mapOffset(ic)) == ' ') {
					lineHeight += lineAdvance;
				} else {
					lineHeight += charAdvance;
				}
			}
			// The two steps are kept in flags and state, which drawText and getPathHandle read
			// back as the non-space and space steps.
			line.flags = charAdvance;
			line.state = lineAdvance;
			// A column is as wide as its widest character and as tall as its summed steps
			// stretched by letterSpacing: 117+117+42+117 = 393 with spacing 10 gives 432.
			line.bounds.set(0, lineAscent, (int)line.maxCharWidth, (int)(lineAscent + lineHeight * (1f + ((float)letterSpacing) / 100f)));
			
			// The first column sets every edge; later ones only widen top and bottom because the
			// width is rebuilt from lineAdvance below.
			if (il <= 0) {
				textBounds.set(line.bounds);
			} else {
				if (line.bounds.top < textBounds.top) textBounds.top = line.bounds.top;
				if (line.bounds.bottom > textBounds.bottom) textBounds.bottom = line.bounds.bottom;
			}
			
			if (line.bounds.width() > maxWidth) maxWidth = line.bounds.width();
			
			// The tallest column counts as longest; ties go to the later column.
			if ((longestLineIndex < 0) || (line.bounds.height() >= longestWidth)) {
				longestWidth = line.bounds.height();
				longestLineIndex = il;
			}
		}
		
		this.ascent = overallAscent;
		this.descent = overallDescent;
		// Uses the field lineHeight, since the loop's local of that name is out of scope here,
		// applied to the widest column.
		this.lineAdvance = maxWidth * lineHeight / 100;
		this.longestLineIndex = longestLineIndex;
		
		// The block is lineAdvance times the column count wide.
		textBounds.right = textBounds.left + lineAdvance * lines.size();
	}

	@Override
	public void setKeepAspectRatio(boolean show) {
		// Kept locally too, and isKeepAspectRatio reads this copy.
		super.setKeepAspectRatio(show);
		keepAspectRatio = show;
	}
	@Override
	public boolean isKeepAspectRatio() {
		return keepAspectRatio;
	}

	@Override
	public MaskSource getPathHandle() {
		// Builds, in item coordinates, the glyph outlines drawText places, without warp, outline
		// or shadows, and hands them to a MaskSource.
		if (lines.size() <= 0) return null;
		
		updateLayout(false); // Update scaledWidth, scaledHeight, textBounds
		final float w = getWidth();
		final float h = getHeight();
		final float drawW = Math.max(textBounds.width(), 1f);
		final float drawH = Math.max(textBounds.height(), 1f);
		// Maps text plus total padding onto the item: text 480 wide with 20 padding in an item 250
		// wide gives a scale of 0.5.
		final float scx = w / (drawW + scaledPaddingX);
		final float scy = h / (drawH + scaledPaddingY);
		
		final int lc = lines.size();
		
		textMatrix.reset();
		textMatrix.postScale(scx, scy);
		// Half the scaled padding goes on each side.
		textMatrix.postTranslate(scaledPaddingX * scx / 2f, scaledPaddingY * scy / 2f);
		
		Path path = new Path();
		Path finalPath = new Path();
		paint.setStyle(Paint.Style.STROKE);

		if (isVertical()) {
			// Orientation 2 walks the lines backwards, so the first placed column is the last
			// line.
			boolean reversed = (orientation == 2);

			// Origin position
			float originY = 1 - textBounds.top;
			// align 0 starts the first column's ink at x 1, align 2 puts the last column flush
			// with the block's right side, and align 1 balances the free space of the first and
			// last columns.
			float left = 1;
			if (align == 1) {
				int spaceX1 = lineAdvance - lines.get(reversed ? (lc - 1) : 0).bounds.width();
				int spaceX2 = lineAdvance - lines.get(reversed ? 0 : (lc - 1)).bounds.width();
				left += (spaceX2 - spaceX1) * 0.25f;
			} else if (align == 2) {
				left += (lineAdvance - lines.get(reversed ? 0 : (lc - 1)).bounds.width()) * 0.5f;
			} else {
				left -= (lineAdvance - lines.get(reversed ? (lc - 1) : 0).bounds.width()) * 0.5f;
			}
			for (int il = 0; il < lc; il++) {
				BidiTextLayout line = lines.get(reversed ? (lc - 1 - il) : il);
				// Each column is centred in its lineAdvance-wide slot.
				float x = left + (lineAdvance - line.bounds.width()) * 0.5f;
				float y;
				// 0 puts the column's top at y 1, 1 centres it in the block height, 2 puts its
				// bottom at the block bottom, and 3 applies no shift.
				if (verticalAlign == 0) {
					y = originY - line.bounds.top + textBounds.top;
				} else if (verticalAlign == 1) {
					y = originY + (textBounds.top + textBounds.bottom - line.bounds.bottom - line.bounds.top) * 0.5f;
				} else if (verticalAlign == 2) {
					y = originY - line.bounds.bottom + textBounds.bottom;
				} else {
					y = originY;
				}

				path.reset();
				int lineWidth = line.bounds.width();
				float lineStep = 1f + ((float)letterSpacing) / 100f;
				int len = line.count;
				for (int ic = 0; ic < len; ic++) {
					// With step 117 and spacing 10 each slot is 128.7 tall and the glyph sits 5.85
					// lower, centred in it; x centres each character in the column width.
					float step = (line.bidiText.charAt(line.mapOffset(ic)) == ' ') ? ((float)line.state) : ((float)line.flags);
					float xStep = step * lineStep;
					glyphPath.reset();
					paint.getTextPath(line.bidiText, line.mapOffset(ic), line.mapOffset(ic + 1), x + (lineWidth - line.widths[ic]) / 2f, y + (xStep - step) / 2f, glyphPath);
					path.addPath(glyphPath);
					y += xStep;
				}
				
				// Each column is moved into item coordinates before it joins the result.
				path.transform(textMatrix);
				finalPath.addPath(path);
				left += (float)lineAdvance;
			}
			
			return new MaskSource(this, finalPath, 0, 0, w, h, lineAdvance);
		}

		// Origin position
		float originX = 1 - textBounds.left;
		// Centres the glyph box in its lineAdvance slot: an advance of 175 with glyphs 117 tall
		// adds 29 above the first line.
		float baseLine = 1 + ((((float)lineAdvance - (float)(descent - ascent)) / 2f));
		// 0 moves up by the gap between font ascent and the first line's ink top, 2 moves down by
		// the gap below the last line's ink, 1 moves by half their difference, and 3 applies no
		// shift.
		if (verticalAlign == 0) {
			baseLine -= (float)(lines.get(0).bounds.top - ascent);
		} else if (verticalAlign == 1) {
			baseLine += ((float)(descent - lines.get(lc - 1).bounds.bottom - (lines.get(0).bounds.top - ascent))) * 0.5f;
		} else if (verticalAlign == 2) {
			baseLine += (float)(descent - lines.get(lc - 1).bounds.bottom);
		}
		for (int il = 0; il < lc; il++) {
			BidiTextLayout line = lines.get(il);
			float x = originX;
			// Centres each line's ink in the block, or aligns its right edge with the block's.
			if (align == 1) {
				x += (textBounds.left + textBounds.right - line.bounds.right - line.bounds.left) * 0.5f;
			} else if (align == 2) {
				x += textBounds.right - line.bounds.right;
			}
			// Turns the slot top into a baseline for getTextPath.
			float y = baseLine - ascent;

			path.reset();
			paint.getTextPath(line.text, 0, line.text.length(), x, y, path);
			path.transform(textMatrix);
			finalPath.addPath(path);
			baseLine += (float)lineAdvance;
		}
		
		return new MaskSource(this, finalPath, 0, 0, w, h, lineAdvance);
	}

	@Override
	protected void writeState(PrefStore state) {
		// Keys here must match readStateFields and hasStateChanged; measurement results and paint
		// state are not stored and are rebuilt on the next layout.
		super.writeState(state);
		
		state.putString("text", text);
		state.putStringMap("textMap", textMap);
		state.putInt("textWrapLength", wrapLength);
		state.putBoolean("textWrapBreakWord", wrapBreakWord);
		state.putFontFace("textFont", font);
		state.putString("textFontSource", fontSource);
		state.putFloat("textSize", textSize);
		state.putString("textColor", textColor.serialize());
		state.putString("textOutlineColor", outlineColor.serialize());
		state.putString("textBackgroundColor", backgroundColor.serialize());
		state.putInt("textOutlineSize", outlineSize);
		state.putInt("textAlign", align);
		state.putInt("textVerticalAlign", verticalAlign);
		state.putInt("textOrientation", orientation);
		state.putInt("textLetterSpacing", letterSpacing);
		state.putInt("textLineHeight", lineHeight);
		state.putInt("textPaddingX", paddingX);
		state.putInt("textPaddingY", paddingY);
		state.putInt("textBackgroundRound", backgroundRound);
		state.putInt("textBackgroundRoundCorners", backgroundRoundCorners);
		state.putString("initialPosition", initialPosition.serialize());
		state.putBoolean("keepAspectRatio", keepAspectRatio);
		state.putInt("textBlur", textBlur);
		state.putInt("outlineBlur", outlineBlur);
		state.putInt("backgroundBlur", backgroundBlur);
		state.putString("warp", warp.serialize());
	}

	@Override
	public PhotoItem createCopy(Context context) {
		TextElement copy = new TextElement(context);
		// copyFrom deep-copies the lines, so the copy can be laid out without touching the
		// source's line state.
		copy.copyFrom(this);
		return copy;
	}
	
	@Override
	public float scaleByRatio(float size, boolean landscape) {
		// With a locked ratio the other side follows the size-100 layout: layout 500x125 and size
		// 100 give 25 when landscape and 400 otherwise; before any measurement the size comes back
		// unchanged.
		if (keepAspectRatio) {
			if ((layoutWidth > 0) && (layoutHeight > 0)) {
				if (landscape) {
					return size * layoutHeight / layoutWidth;
				}
				return size * layoutWidth / layoutHeight;
			}
			return size;
		}
		return super.scaleByRatio(size, landscape);
	}
	
	private synchronized void layoutLines(Typeface tf, boolean useLayout) {
		// Warped text is measured horizontally because isVertical is false whenever a warp is set.
		if (isVertical()) {
			measureVertical(tf, useLayout);
		} else {
			measureHorizontal(tf, useLayout);
		}
	}

	private void updateScale() {
		// Inverse of updateLayout's size formula: height 300, two lines, lineHeight 100 and
		// paddingY 10 give 100 * 300 / 220, about 136; zero lines count as one.
		if (isVertical()) { // Vertical, scale textSize by width
			textSize = 100 * getWidth() / (Math.max(lines.size(), 1) * lineHeight + paddingX * 2);
		} else {
			textSize = 100 * getHeight() / (Math.max(lines.size(), 1) * lineHeight + paddingY * 2);
		}
	}
	private void updateLayout(boolean useLayout) {
		final float currentTextSize = textSize;
		// The size-100 pass gives a ratio independent of the current size; textSize is restored
		// before the second pass.
		textSize = 100;
		
		Typeface tf = font.getTypeface();
		layoutLines(tf, false);
		// The fallback typeface is kept for the second pass and set on the paint, so drawing uses
		// the same one.
		if (((textBounds.width() <= 0) || (textBounds.height() <= 0)) && (tf != null)) {
			// Try default font, missing glyphs are not drawn
			tf = null;
			layoutLines(tf, false); 
		}
		// Padding at size 100 is twice the per-side value in pixels: textBounds 480x117 with
		// padding 10 gives a layout of 500x137.
		layoutWidth = textBounds.width() + textSize * 2 * paddingX / 100;
		layoutHeight = textBounds.height() + textSize * 2 * paddingY / 100;
		cachedOrientation = orientation;

		textSize = currentTextSize;
		layoutLines(tf, useLayout);
		paint.setTypeface(tf);
		
		// At textSize 50 and padding 10 each scaled padding is 10.
		scaledPaddingX = textSize * 2 * paddingX / 100;
		scaledPaddingY = textSize * 2 * paddingY / 100;
		
		if (isVertical()) { // Height was calculated as soon as width was set
			scaledWidth = (float)Math.max(lines.size(), 1) * ((float)lineHeight) * textSize / 100f + scaledPaddingX;
			scaledHeight = scaledWidth * layoutHeight / layoutWidth;
		} else { // Height is set, width is calculated
			// Example: textSize 50, one line, lineHeight 100, scaledPaddingY 10 gives scaledHeight
			// 60 and, with a 500x137 layout, scaledWidth 60 * 500 / 137, about 219.
			scaledHeight = (float)Math.max(lines.size(), 1) * ((float)lineHeight) * textSize / 100f + scaledPaddingY;
			scaledWidth = scaledHeight * layoutWidth / layoutHeight;
		}
	}
	
	private void drawText(final Canvas c, boolean isPreview) {
		final float w = getWidth();
		final float h = getHeight();

		final int a = getAlpha();
		paint.setAlpha(a);
		BlendMode bm = getBlendMode();
		// With a multiply blend mode the inner-shadow layer is composited without the blend mode.
		final boolean fastDraw = bm.isMultiply();
		
		bm.applyTo(paint);

		// The background fills the whole item, padding included, and is drawn before the flip, so
		// only the text is mirrored.
		if (!backgroundColor.isEmpty()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setShader(backgroundColor.createShader(0, 0, w, h, backgroundColor.getAngle()));
			if (!isPreview) {
				paint.setMaskFilter(backgroundBlurFilter);
			}
			// Rounded backgrounds go through PathBuilder with the corner selection in
			// backgroundRoundCorners.
			if (backgroundRound <= 0) {
				c.drawRect(0, 0, w, h, paint);
			} else {
				if (backgroundRect == null) {
					backgroundRect = new RectF();
				}
				backgroundRect.set(0, 0, w, h);
				if (backgroundPath == null) {
					backgroundPath = new Path();
				}
				backgroundPath.reset();
				PathBuilder.addRoundRect(backgroundPath, backgroundRect, backgroundRound, backgroundRoundCorners);
				c.drawPath(backgroundPath, paint);
			}
			paint.setMaskFilter(null);
			paint.setShader(null);
		}
		
		final boolean isXMirrored = isFlipX();
		final boolean isYMirrored = isFlipY();
		if (isXMirrored || isYMirrored) {
			final float mx = isXMirrored ? -1 : 1;
			final float my = isYMirrored ? -1 : 1;
			c.scale(mx, my, w / 2, h / 2);
		}
		
		// With no lines only the background is drawn.
		if (lines.size() <= 0) return;
		
		updateLayout(!(isVertical() || warp.isNone())); // Update scaledWidth, scaledHeight, textBounds, layoutWidth, layoutHeight, and widths, totalWidth and maxCharWidth in every line
		// True only for warped horizontal text; it selects the warp branch below.
		final boolean updateTextBounds = !(isVertical() || warp.isNone());
		final float drawW = Math.max(textBounds.width(), 1f);
		final float drawH = Math.max(textBounds.height(), 1f);
		float scx = w / (drawW + scaledPaddingX);
		float scy = h / (drawH + scaledPaddingY);
		// The smaller scale sizes the stroke and blurs so a non-uniform stretch does not favour
		// one axis.
		final float scm = Math.min(scx, scy);

		textMatrix.reset();
		textMatrix.postScale(scx, scy);
		// All later drawing starts from the padded origin.
		c.translate(scaledPaddingX * scx / 2f, scaledPaddingY * scy / 2f);
		// Shadows
		float outlineSize = textSize * 0.15f * this.outlineSize / 100;
		float shadowBlur = textSize * 0.1f * getShadowBlur() / 100;
		float shadowRange = textSize * 0.5f * getShadowDistance() / 100;
		float shadowAngle = getShadowAngleRadians();
		float shadowX = (float)(shadowRange * Math.cos(shadowAngle));
		float shadowY = (float)(shadowRange * Math.sin(shadowAngle));
		float innerShadowBlur = textSize * 0.1f * getInnerShadowBlur() / 100;
		float innerShadowRange = textSize * 0.2f * getInnerShadowDistance() / 100;
		float innerShadowAngle = getInnerShadowAngleRadians();
		float innerShadowX = (float)(innerShadowRange * Math.cos(innerShadowAngle));
		float innerShadowY = (float)(innerShadowRange * Math.sin(innerShadowAngle));

		// The outer shadow keeps its direction when the item is rotated
		if (getRotation() != 0) {
			float ag = (float)(-getRotation() * Math.PI / 180.0);
			float sin = (float)Math.sin(ag);
			float cos = (float)Math.cos(ag);
			float rotatedX = shadowX * cos - shadowY * sin;
			shadowY = shadowY * cos + shadowX * sin;
			shadowX = rotatedX;
		}
		// Each mirroring negates the offset so the shadow does not flip along with the text.
		if (isMirroredX()) {
			shadowX = -shadowX;
		}
		if (isMirroredY()) {
			shadowY = -shadowY;
		}
		if (isXMirrored) {
			shadowX = -shadowX;
		}
		if (isYMirrored) {
			shadowY = -shadowY;
		}
		
		// Shadows are skipped in preview.
		final boolean drawShadow = (!isPreview && hasShadow());
		final boolean drawInnerShadow = (!isPreview && hasInnerShadow());
		// Outlines, vertical columns and inner shadows need glyph paths; otherwise lines are drawn
		// with drawText on a scaled canvas.
		boolean needComplexDrawing = (outlineSize > 0);
		if (isVertical()) {
			needComplexDrawing = true;
		}
		if (drawInnerShadow) {
			needComplexDrawing = true;
		}
		
		final int lc = lines.size();
		float scaleXO = 1;
		float scaleYO = 1;
		
		// Each line is prepared for the warp, the longest line sets the reference shape, and the
		// warp's own scales then size the outline, shadows and gradients.
		if (updateTextBounds) {
			final float glyphHeight = -ascent + descent;
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			final Context context = getContext();
			for (int il = 0; il < lc; il++) {
				warp.prepareLine(context, lines.get(il), textBounds.width(), glyphHeight, scx, scy, ascent, descent, align, paint);
			}
			// The index is valid here because the no-lines case returned earlier.
			warp.layoutReference(lines.get(longestLineIndex), textBounds.width() * scx, glyphHeight * scy, ascent, descent);
			final float warpScaleX = warp.getScaleX();
			final float warpScaleY = warp.getScaleY();
			final float warpScale = Math.min(warpScaleX, warpScaleY);
			outlineSize *= warpScale;
			shadowX *= warpScaleX;
			shadowY *= warpScaleY;
			shadowBlur *= warpScale;
			innerShadowBlur *= warpScale;
			scaleXO = scx / warp.getSourceScaleX();
			scaleYO = scy / warp.getSourceScaleY();
			innerShadowX *= warpScaleX;
			innerShadowY *= warpScaleY;
		} else if (needComplexDrawing) {
			outlineSize *= scm;
			shadowX *= scx;
			shadowY *= scy;
			shadowBlur *= scm;
			innerShadowX *= scx;
			innerShadowY *= scy;
			innerShadowBlur *= scm;
			
			scaleXO = scx;
			scaleYO = scy;
		} else {
			// The canvas carries the scale, so scx and scy become 1 for the padding arithmetic
			// below.
			c.scale(scx, scy);
			scx = 1;
			scy = 1;
		}
		// Android removes a shadow layer whose radius is 0, so the floor of 1 keeps shadows drawn.
		shadowBlur = Math.max(shadowBlur, 1);
		innerShadowBlur = Math.max(innerShadowBlur, 1);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(outlineSize);
		
		if (isVertical()) {
			// Same column placement as getPathHandle, but each column's start and path are stored
			// in its line for the passes below.
			final boolean reversed = (orientation == 2);

			// Origin position
			float originY = 1 - textBounds.top;
			float left = 1;
			if (align == 1) {
				int spaceX1 = lineAdvance - lines.get(reversed ? (lc - 1) : 0).bounds.width();
				int spaceX2 = lineAdvance - lines.get(reversed ? 0 : (lc - 1)).bounds.width();
				left += (spaceX2 - spaceX1) * 0.25f;
			} else if (align == 2) {
				left += (lineAdvance - lines.get(reversed ? 0 : (lc - 1)).bounds.width()) * 0.5f;
			} else {
				left -= (lineAdvance - lines.get(reversed ? (lc - 1) : 0).bounds.width()) * 0.5f;
			}
			for (int il = 0; il < lc; il++) {
				BidiTextLayout line = lines.get(reversed ? (lc - 1 - il) : il);
				float x = left + (lineAdvance - line.bounds.width()) * 0.5f;
				float y;
				if (verticalAlign == 0) {
					y = originY - line.bounds.top + textBounds.top;
				} else if (verticalAlign == 1) {
					y = originY + (textBounds.top + textBounds.bottom - line.bounds.bottom - line.bounds.top) * 0.5f;
				} else if (verticalAlign == 2) {
					y = originY - line.bounds.bottom + textBounds.bottom;
				} else {
					y = originY;
				}
				line.startX = x;
				line.startY = y;

				line.path.reset();
				int lineWidth = line.bounds.width();
				float lineStep = 1f + ((float)letterSpacing) / 100f;
				int len = line.count;
				for (int ic = 0; ic < len; ic++) {
					float step = (line.bidiText.charAt(line.mapOffset(ic)) == ' ') ? ((float)line.state) : ((float)line.flags);
					float xStep = step * lineStep;
					glyphPath.reset();
					paint.getTextPath(line.bidiText, line.mapOffset(ic), line.mapOffset(ic + 1), line.startX + (lineWidth - line.widths[ic]) / 2f, y + (xStep - step) / 2f, glyphPath);
					line.path.addPath(glyphPath);
					y += xStep;
				}
				line.path.transform(textMatrix);
				left += (float)lineAdvance;
			}
		} else {
			// Origin position
			float originX = 1 - textBounds.left;
			float originY = 1;
			float baseLine = originY + ((((float)lineAdvance - (float)(descent - ascent)) / 2f));
			// In the warp branch verticalAlign is not applied; placeLine gets the unshifted base
			// line.
			if (!updateTextBounds) {
				if (verticalAlign == 0) {
					baseLine -= (float)(lines.get(0).bounds.top - ascent);
				} else if (verticalAlign == 1) {
					baseLine += ((float)(descent - lines.get(lc - 1).bounds.bottom - (lines.get(0).bounds.top - ascent))) * 0.5f;
				} else if (verticalAlign == 2) {
					baseLine += ((float)(descent - lines.get(lc - 1).bounds.bottom));
				}
			}
			for (int il = 0; il < lc; il++) {
				BidiTextLayout line = lines.get(il);
				float y = baseLine;
				float x = originX;
				if (align == 1) {
					x += (textBounds.left + textBounds.right - line.bounds.right - line.bounds.left) * 0.5f;
				} else if (align == 2) {
					x += textBounds.right - line.bounds.right;
				}
				y -= ascent;
				line.startX = x;
				line.startY = y;

				// Warped lines are placed by the warp, path drawing builds each line's path, and
				// plain drawing clears it and later draws text at startX, startY.
				if (updateTextBounds) {
					warp.placeLine(line, originX * scx, baseLine * scy);
				} else if (needComplexDrawing) {
					line.path.reset();
					paint.getTextPath(line.text, 0, line.text.length(), x, y, line.path);
					line.path.transform(textMatrix);
				} else {
					line.path.reset();
				}
				baseLine += (float)lineAdvance;
			}
		}
		
		final int shadowColor = getShadowColorAlpha(a);
		final int innerShadowColor = getInnerShadowColorAlpha(a);
		if (drawInnerShadow) {
			if (srcAtopXfermode == null) {
				srcAtopXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP);
			}
		}
		// Per line the order is outer shadow, outline, fill, inner shadow, so a later line's
		// shadow falls over an earlier line's fill.
		if (isVertical()) {
			for (int il = 0; il < lc; il++) {
				BidiTextLayout line = lines.get(il);
				// A fully transparent fill with a shadow layer paints only the shadow.
				if (drawShadow) {
					paint.setStyle(Paint.Style.FILL);
					paint.setShadowLayer(shadowBlur, shadowX, shadowY, shadowColor);
					paint.setColor(0x00FFFFFF);
					c.drawPath(line.path, paint);
					paint.setAlpha(a);
					paint.clearShadowLayer();
				}
				
				// Each column gets its own gradient box, its width by the full text height, so
				// gradients restart per column.
				float startX = line.startX * scaleXO;
				float width = line.bounds.width() * scaleXO;
				float height = textBounds.height() * scaleYO;
				
				if (outlineSize > 0) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setShader(outlineColor.createShader(startX, 0, width, height, outlineColor.getAngle()));
					if (!isPreview) {
						paint.setMaskFilter(outlineBlurFilter);
					}
					c.drawPath(line.path, paint);
					paint.setMaskFilter(null);
					paint.setShader(null);
				}
				
				int nestedLayerIndex = 0;
				// Full alpha on the layer paint; contents are drawn into the layer without a blend
				// mode.
				if (drawInnerShadow) {
					paint.setAlpha(255);
					if (fastDraw) BlendMode.clearMode(paint);
					nestedLayerIndex = LayerHelper.saveLayer(c, -scaledPaddingX * scx, -scaledPaddingY * scy,
							(drawW + scaledPaddingX * 2) * scx, (drawH + scaledPaddingY * 2) * scy, paint);
					BlendMode.clearMode(paint);
					paint.setAlpha(a);
				}
				
				paint.setStyle(Paint.Style.FILL);
				paint.setShader(textColor.createShader(startX, 0, width, height, textColor.getAngle()));
				if (!isPreview) {
					paint.setMaskFilter(textBlurFilter);
				}
				c.drawPath(line.path, paint);
				paint.setMaskFilter(null);
				paint.setShader(null);
				
				// SRC_ATOP keeps the shadow only over the fill just drawn; after the layer is
				// restored, bm.applyTo puts the blend mode back on the paint.
				if (drawInnerShadow) {
					paint.setXfermode(srcAtopXfermode);
					paint.setStyle(Paint.Style.FILL);
					paint.setShadowLayer(innerShadowBlur, innerShadowX, innerShadowY, innerShadowColor);
					paint.setColor(0x00FFFFFF);
					c.drawPath(line.path, paint);
					paint.setAlpha(a);
					paint.clearShadowLayer();
					c.restoreToCount(nestedLayerIndex);
					bm.applyTo(paint);
				}
			}
		} else {
			for (int il = 0; il < lc; il++) {
				BidiTextLayout line = lines.get(il);
				if (drawShadow) {
					paint.setStyle(Paint.Style.FILL);
					paint.setShadowLayer(shadowBlur, shadowX, shadowY, shadowColor);
					paint.setColor(0x00FFFFFF);
					if (updateTextBounds) {
						warp.drawLine(c, line, paint);
					} else if (needComplexDrawing) {
						c.drawPath(line.path, paint);
					} else {
						c.drawText(line.text, line.startX, line.startY, paint);
					}
					paint.setAlpha(a);
					paint.clearShadowLayer();
				}

				// Each line gets its own gradient band, the full text width by the line's height.
				float startY = (line.startY + line.bounds.top) * scaleYO;
				float width = textBounds.width() * scaleXO;
				float height = line.bounds.height() * scaleYO;
				
				if (outlineSize > 0) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setShader(outlineColor.createShader(0, startY, width, height, outlineColor.getAngle()));
					if (!isPreview) {
						paint.setMaskFilter(outlineBlurFilter);
					}
					if (updateTextBounds) {
						warp.drawLine(c, line, paint);
					} else if (needComplexDrawing) {
						c.drawPath(line.path, paint);
					} else {
						c.drawText(line.text, line.startX, line.startY, paint);
					}
					paint.setMaskFilter(null);
					paint.setShader(null);
				}
				
				int nestedLayerIndex = 0;
				if (drawInnerShadow) {
					paint.setAlpha(255);
					if (fastDraw) BlendMode.clearMode(paint);
					nestedLayerIndex = LayerHelper.saveLayer(c, -scaledPaddingX * scx, -scaledPaddingY * scy,
							(drawW + scaledPaddingX * 2) * scx, (drawH + scaledPaddingY * 2) * scy, paint);
					BlendMode.clearMode(paint);
					paint.setAlpha(a);
				}
				
				paint.setStyle(Paint.Style.FILL);
				paint.setShader(textColor.createShader(0, startY, width, height, textColor.getAngle()));
				if (!isPreview) {
					paint.setMaskFilter(textBlurFilter);
				}
				if (updateTextBounds) {
					warp.drawLine(c, line, paint);
				} else if (needComplexDrawing) {
					c.drawPath(line.path, paint);
				} else {
					c.drawText(line.text, line.startX, line.startY, paint);
				}
				paint.setMaskFilter(null);
				paint.setShader(null);
				
				if (drawInnerShadow) {
					paint.setXfermode(srcAtopXfermode);
					paint.setStyle(Paint.Style.FILL);
					paint.setShadowLayer(innerShadowBlur, innerShadowX, innerShadowY, innerShadowColor);
					paint.setColor(0x00FFFFFF);
					if (updateTextBounds) {
						warp.drawLine(c, line, paint);
					} else if (needComplexDrawing) {
						c.drawPath(line.path, paint);
					} else {
						c.drawText(line.text, line.startX, line.startY, paint);
					}
					paint.setAlpha(a);
					paint.clearShadowLayer();
					c.restoreToCount(nestedLayerIndex);
					bm.applyTo(paint);
				}
			}
		}
	}

	@Override
	protected void drawSelf(Canvas c, boolean clipToBorders, boolean isPreview) {
		// The base item is drawn first and the text on top.
		super.drawSelf(c, clipToBorders, isPreview);
		drawText(c, isPreview);
	}
	@Override
	public void moveTo(int left, int top) {
		super.moveTo(left, top);
		
		// textSize follows the item's current size after a move.
		updateScale();
	}
	@Override
	protected void readStateFields(PrefStore state) {
		super.readStateFields(state);
		
		// setText rerenders and rewraps the lines from the stored template.
		setText(state.getString("text", ""), state.getStringMap("textMap", null),
				state.getInt("textWrapLength", -1), state.getBoolean("textWrapBreakWord", false));
		font = state.getFontFace("textFont", font);
		fontSource = state.getString("textFontSource", "");
		textSize = state.getFloat("textSize", textSize);
		// Six comma-separated ints for text, outline and background colour pairs; fewer entries or
		// a malformed one turn every colour to -1.
		String textColors = state.getString("textColors", "");
		if ((textColors == null) || (textColors.isEmpty())) {
			textColor.parse(state.getString("textColor", textColor.serialize()));
			outlineColor.parse(state.getString("textOutlineColor", outlineColor.serialize()));
			backgroundColor.parse(state.getString("textBackgroundColor", backgroundColor.serialize()));
		} else {
			int textColorsColors[] = new int[]{Color.WHITE, Color.WHITE, Color.BLACK, Color.BLACK,
					0x00FFFFFF, 0x00FFFFFF};
			parseColors(textColors, textColorsColors);
			textColor.setColors("", textColorsColors[0], textColorsColors[1]);
			outlineColor.setColors("", textColorsColors[2], textColorsColors[3]);
			backgroundColor.setColors("", textColorsColors[4], textColorsColors[5]);
		}
		outlineSize = state.getInt("textOutlineSize", outlineSize);
		align = state.getInt("textAlign", align);
		orientation = state.getInt("textOrientation", orientation);
		// Without a stored vertical alignment, orientation 1 moves its old align onto the vertical
		// axis and centres horizontally; other orientations get the middle.
		String strVertAlign = state.getString("textVerticalAlign", "");
		if ((strVertAlign != null) && (!strVertAlign.isEmpty())) {
			verticalAlign = state.getInt("textVerticalAlign", verticalAlign);
		} else {
			if (orientation == 1) {
				if (align == 0) {
					verticalAlign = 0;
				} else if (align == 1) {
					verticalAlign = 1;
				} else if (align == 2) {
					verticalAlign = 2;
				} else {
					verticalAlign = 1;
				}
				align = 1;
			} else {
				verticalAlign = 1;
			}
		}
		// Stored values are clamped to the ranges the editor uses.
		letterSpacing = Math.min(Math.max(state.getInt("textLetterSpacing", letterSpacing), -25), 25);
		lineHeight = Math.min(Math.max(state.getInt("textLineHeight", lineHeight), 50), 150);
		// A single padding value applies to both axes and turns rounding off.
		String padding = state.getString("textPadding", "");
		if ((padding == null) || (padding.isEmpty())) {
			paddingX = Math.min(Math.max(state.getInt("textPaddingX", paddingX), 0), 100);
			paddingY = Math.min(Math.max(state.getInt("textPaddingY", paddingY), 0), 100);
			backgroundRound = Math.min(Math.max(state.getInt("textBackgroundRound", backgroundRound), 0), 100);
		} else {
			paddingX = Math.min(Math.max(state.getInt("textPadding", paddingX), 0), 100);
			paddingY = Math.min(Math.max(state.getInt("textPadding", paddingY), 0), 100);
			backgroundRound = 0;
		}
		// Defaults to 15 rather than the current value.
		backgroundRoundCorners = state.getInt("textBackgroundRoundCorners", 15);
		initialPosition.parse(state.getString("initialPosition", ""));
		keepAspectRatio = state.getBoolean("keepAspectRatio", keepAspectRatio);

		// Separate gradient angles are only read when the textGradientAngle key holds a value.
		String oldColorStr = state.getString("textGradientAngle", "");
		if ((oldColorStr != null) && (!oldColorStr.isEmpty())) {
			textColor.setAngle(state.getInt("textGradientAngle", textColor.getAngle()));
			outlineColor.setAngle(state.getInt("textOutlineGradientAngle", outlineColor.getAngle()));
			backgroundColor.setAngle(state.getInt("textBackgroundGradientAngle", backgroundColor.getAngle()));
		}
		// Going through the setters rebuilds the blur filters.
		setTextBlur(state.getInt("textBlur", textBlur));
		setOutlineBlur(state.getInt("outlineBlur", outlineBlur));
		setBackgroundBlur(state.getInt("backgroundBlur", backgroundBlur));
		warp.parse(state.getString("warp", ""));
		// Prevents the next onAttach from seeing an orientation change.
		cachedOrientation = orientation;
	}
	@Override
	public void onLayout(int left, int top, int right, int bottom) {
		super.onLayout(left, top, right, bottom);
		
		// A new item is measured at size 16 and scaled to fill 80% of the box on its tighter side:
		// a 1000x800 box and a 200x50 item give min(4, 12.8) = 4, so textSize 64.
		if (textSize <= 0) {
			textSize = 16;
			updateLayout(false);
			final float w = scaledWidth;
			final float h = scaledHeight;
			
			float ar = Math.min(0.8f * (right - left) / w, 0.8f * (bottom - top) / h);
			// Truncated to an int.
			textSize = (int)(textSize * ar);
		}
		updateLayout(false); // Recalc width (height) after defining textSize
		// Centred in the box before initialPosition shifts it by the anchor.
		float newLeft = (right + left - scaledWidth) / 2;
		float newTop = (top + bottom - scaledHeight) / 2;

		PointF adjusted = initialPosition.resolve(getAnchorX(), getAnchorY(), newLeft, newTop, scaledWidth, scaledHeight);
		newLeft = adjusted.x;
		newTop = adjusted.y;
		float newRight = newLeft + scaledWidth;
		float newBottom = newTop + scaledHeight;
		
		setBoundsRounded(newLeft, newTop, newRight, newBottom);
	}

	public void copyFrom(TextElement source) {
		super.copyFrom(source);
		
		// The lines are deep-copied, while font and blur filters are shared with the source.
		this.text = source.text;
		this.wrapLength = source.wrapLength;
		this.wrapBreakWord = source.wrapBreakWord;
		this.textMap.clear();
		this.textMap.putAll(source.textMap);
		this.lines.clear();
		for (BidiTextLayout l : source.lines) {
			this.lines.add(new BidiTextLayout(l));
		}
		this.font = source.font;
		this.fontSource = source.fontSource;
		this.textSize = source.textSize;
		this.textColor.set(source.textColor);
		this.outlineColor.set(source.outlineColor);
		this.backgroundColor.set(source.backgroundColor);
		this.outlineSize = source.outlineSize;
		this.align = source.align;
		this.verticalAlign = source.verticalAlign;
		this.orientation = source.orientation;
		this.letterSpacing = source.letterSpacing;
		this.lineHeight = source.lineHeight;
		this.paddingX = source.paddingX;
		this.paddingY = source.paddingY;
		this.backgroundRound = source.backgroundRound;
		this.backgroundRoundCorners = source.backgroundRoundCorners;
		this.initialPosition.set(source.initialPosition);
		this.keepAspectRatio = source.keepAspectRatio;
		this.textBlur = source.textBlur;
		this.outlineBlur = source.outlineBlur;
		this.backgroundBlur = source.backgroundBlur;
		this.warp.set(source.warp);
		this.textBlurFilter = source.textBlurFilter;
		this.outlineBlurFilter = source.outlineBlurFilter;
		this.backgroundBlurFilter = source.backgroundBlurFilter;
	}

	@Override
	protected boolean hasStateChanged(PrefStore state) {
		// Stops at the first difference; most keys default to the current value, so a missing key
		// counts as unchanged, but text, wrap and warp compare against fixed defaults.
		if (super.hasStateChanged(state)) return true; // Already known to be different
		
		if (!text.equals(state.getString("text", ""))) return true;
		if (wrapLength != state.getInt("textWrapLength", -1)) return true;
		if (wrapBreakWord != state.getBoolean("textWrapBreakWord", false)) return true;
		if (!font.equals(state.getFontFace("textFont", font))) return true;

		if (textSize != state.getFloat("textSize", textSize)) return true;
		if (!textColor.serialize().equals(state.getString("textColor", textColor.serialize()))) return true;
		if (!outlineColor.serialize().equals(state.getString("textOutlineColor", outlineColor.serialize()))) return true;
		if (!backgroundColor.serialize().equals(state.getString("textBackgroundColor", backgroundColor.serialize()))) return true;

		if (outlineSize != state.getInt("textOutlineSize", outlineSize)) return true;

		if (align != state.getInt("textAlign", align)) return true;
		if (verticalAlign != state.getInt("textVerticalAlign", verticalAlign)) return true;
		if (orientation != state.getInt("textOrientation", orientation)) return true;
		if (letterSpacing != state.getInt("textLetterSpacing", letterSpacing)) return true;
		if (lineHeight != state.getInt("textLineHeight", lineHeight)) return true;
		if (paddingX != state.getInt("textPaddingX", paddingX)) return true;
		if (paddingY != state.getInt("textPaddingY", paddingY)) return true;
		if (backgroundRound != state.getInt("textBackgroundRound", backgroundRound)) return true;
		if (backgroundRoundCorners != state.getInt("textBackgroundRoundCorners", backgroundRoundCorners)) return true;
		if (keepAspectRatio != state.getBoolean("keepAspectRatio", keepAspectRatio)) return true;
		if (textBlur != state.getInt("textBlur", textBlur)) return true;
		if (outlineBlur != state.getInt("outlineBlur", outlineBlur)) return true;
		if (backgroundBlur != state.getInt("backgroundBlur", backgroundBlur)) return true;
		if (!warp.serialize().equals(state.getString("warp", ""))) return true;
		return false;
	}
	private static int[] parseColors(String colorsStr, int[] defaultValues) {
		// Fills the given array in place and returns it; entries past count are ignored.
		final int count = defaultValues.length;
		// Parse
		String[] ss = colorsStr.split(",");
		// Needs at least count values; any failure resets every entry to -1, even ones already
		// parsed, so "1,2,3" against six defaults gives six -1s.
		if (ss.length >= count) {
			try {
				for (int ic = 0; ic < count; ic++) {
					defaultValues[ic] = Integer.parseInt(ss[ic]);
				}
				return defaultValues;
			} catch (Throwable e) { // Falls back to -1 for every color
			}
		}
		for (int ic = 0; ic < count; ic++) {
			defaultValues[ic] = -1;
		}
		return defaultValues;
	}

	public static void saveTextMap(PrefStore state, Map<String, String> values) {
		// Uses the same textMap key that writeState writes and readStateFields reads.
		state.putStringMap("textMap", values);
	}

	@Override
	protected void constrainRatio(RectF into, RectF original, int edgeIndex, boolean control) {
		// With a locked ratio, non-warped text is resized in its size-100 layout ratio; before any
		// measurement no constraint is applied, and warped text uses the base rule.
		if (keepAspectRatio && (isVertical() || warp.isNone())) {
			if ((layoutWidth > 0) && (layoutHeight > 0)) {
				resizeKeepingRatio(into, original, edgeIndex, layoutWidth, layoutHeight);
			}
			return;
		}
		super.constrainRatio(into, original, edgeIndex, control);
	}
	@Override
	protected void onSelectionChanged(boolean isSelected) {
		// On selection textSize is rederived and the item resized to it; deselection does nothing
		// here.
		if (isSelected) {
			updateScale();
			onAttach();
		}
	}
}
