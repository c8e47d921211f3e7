package app.drawing;

import android.graphics.Path;
import android.graphics.Rect;

import java.text.Bidi;
import java.text.BreakIterator;
import java.util.ArrayList;

/**
 * A single line of text in a left-to-right drawable arrangement, with any
 * right-to-left runs already reversed, plus a mapping from logical glyphs to
 * character positions in that arrangement.
 */
public class BidiTextLayout {

	// grapheme boundaries shared by all instances
	private static final BreakIterator charIterator = BreakIterator.getCharacterInstance();

	public String text; // source line (logical string)
	public String bidiText; // drawable arrangement (RTL runs reversed)
	public int count; // number of logical glyphs
	public int[] offsets; // logical glyph -> bidiText index; null when every glyph is a single char
	public float[] widths; // one entry per logical glyph
	public float startX;
	public float startY;
	public boolean hasBidi; // true when the line has right-to-left runs
	public boolean mapped; // true when offsets are kept
	public float totalWidth; // sum of the glyph widths, set by TextElement's layout
	public float maxCharWidth; // widest glyph, set by TextElement's layout

	public String reversedCache; // cached fully reversed copy

	public Rect bounds;
	public Path path;
	public float scale;
	public float offsetX;
	public float offsetY;
	public int flags;
	public int state;

	public BidiTextLayout(String source) {
		text = source;
		int length = text.length();
		count = 0;
		// One slot per char, the most glyphs a line can hold; computeBidi fills count before the
		// check below.
		offsets = new int[length];
		hasBidi = computeBidi();
		// Fewer glyphs than chars means some glyph spans several chars, so offsets is kept.
		// Otherwise every glyph was one char, so mapOffset returns i directly. Empty text lands
		// there with count 0.
		if (count < length) {
			mapped = true;
		} else {
			offsets = null;
			mapped = false;
		}
		widths = new float[count];
		startX = 0f;
		startY = 0f;
		reversedCache = null;
		bounds = new Rect();
		path = new Path();
		scale = 0f;
		offsetX = 0f;
		offsetY = 0f;
		flags = 0;
		state = 0;
	}

	// splits the source into its visual runs, reversing each right-to-left run's
	// characters once, and records the resulting bidiText plus offsets
	private boolean computeBidi() {
		if (text == null || text.length() == 0) {
			bidiText = text;
			return false;
		}
		// Base direction follows the first strong character, left-to-right when there is none.
		Bidi bidi = new Bidi(text, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
		if (bidi.isLeftToRight()) {
			bidiText = text;
			recordBreaks(text, 0);
			return false;
		}
		int runCount = bidi.getRunCount();
		byte[] levels = new byte[runCount];
		Integer[] segs = new Integer[runCount];
		for (int i = 0; i < runCount; i++) {
			levels[i] = (byte) bidi.getRunLevel(i);
			segs[i] = i;
		}
		// After this, segs lists run indices in visual order, left to right; levels stays indexed
		// by run.
		Bidi.reorderVisually(levels, 0, segs, 0, runCount);
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < runCount; i++) {
			int idx = segs[i].intValue();
			int start = bidi.getRunStart(idx);
			int end = bidi.getRunLimit(idx);
			// Odd embedding levels are right-to-left runs.
			if ((levels[idx] & 1) != 0) {
				String mirrored = text.substring(start, end);
				try {
					mirrored = editor.text.TextUtil.RtlMirror.apply(mirrored);
				} catch (Throwable th) {
					th.printStackTrace();
				}
				appendReversedRuns(mirrored, out);
			} else {
				String segment = text.substring(start, end);
				// base shifts segment-local boundaries into out; e.g. a segment appended at out
				// length 5 with a boundary at 2 records 7.
				recordBreaks(segment, out.length());
				out.append(segment);
			}
		}
		bidiText = out.toString();
		return true;
	}

	// returns the bidiText index where logical glyph i starts, mapping both
	// glyph indices and the end sentinel (i == count)
	public int mapOffset(int i) {
		if (!mapped) {
			return i;
		}
		// i == count is the end sentinel, so substring(mapOffset(i), mapOffset(i + 1)) also works
		// for the last glyph.
		if (i >= count) {
			return bidiText.length();
		}
		return offsets[i];
	}

	// returns a straight-line string with the entire visible arrangement
	// reversed, built once and cached
	public String getReversed() {
		if (reversedCache == null) {
			if (mapped) {
				StringBuilder out = new StringBuilder();
				// Glyphs go last to first but each keeps its own char order, so combining marks
				// and surrogate pairs stay attached; e.g. glyphs "é", "x" give "xé", never the
				// mark before its base.
				for (int i = count - 1; i >= 0; i--) {
					out.append(bidiText.substring(mapOffset(i), mapOffset(i + 1)));
				}
				reversedCache = out.toString();
			} else {
				reversedCache = new StringBuilder(bidiText).reverse().toString();
			}
		}
		return reversedCache;
	}

	// records logical glyph offsets for a left-to-right source
	private void recordBreaks(String s, int base) {
		int max = offsets.length;
		charIterator.setText(s);
		int prev = charIterator.first();
		int cur = charIterator.next();
		while (cur != BreakIterator.DONE) {
			// The cap keeps count within offsets, which has one slot per source char.
			if (count < max) {
				offsets[count] = base + prev;
				count++;
			}
			prev = cur;
			cur = charIterator.next();
		}
	}

	// appends a reversed-order right-to-left run glyph by glyph
	private void appendReversedRuns(String source, StringBuilder out) {
		int max = offsets.length;
		charIterator.setText(source);
		// Walks boundaries from the end, so glyphs are appended in reverse while each keeps its
		// chars in order. The offset is read before the append, so it is where the glyph starts in
		// out.
		int end = charIterator.last();
		int start = charIterator.previous();
		while (start != BreakIterator.DONE) {
			if (count < max) {
				offsets[count] = out.length();
				count++;
			}
			out.append(source, start, end);
			end = start;
			start = charIterator.previous();
		}
	}

	// copy constructor
	public BidiTextLayout(BidiTextLayout origin) {
		text = origin.text;
		bidiText = origin.bidiText;
		count = origin.count;
		if (origin.offsets == null) {
			offsets = null;
		} else {
			int npos = origin.offsets.length;
			offsets = new int[npos];
			System.arraycopy(origin.offsets, 0, offsets, 0, npos);
		}
		int nwidth = origin.widths.length;
		widths = new float[nwidth];
		System.arraycopy(origin.widths, 0, widths, 0, nwidth);
		startX = origin.startX;
		startY = origin.startY;
		hasBidi = origin.hasBidi;
		mapped = origin.mapped;
		totalWidth = origin.totalWidth;
		maxCharWidth = origin.maxCharWidth;
		// Strings are immutable, so the cached reversal can be shared.
		reversedCache = origin.reversedCache;
		bounds = new Rect(origin.bounds);
		path = new Path();
		path.set(origin.path);
		scale = origin.scale;
		offsetX = origin.offsetX;
		offsetY = origin.offsetY;
		flags = origin.flags;
		state = origin.state;
	}

	// splits text into lines of at most max glyphs, breaking at spaces;
	// when shared is set a word longer than a line may be broken
	public static void splitLines(ArrayList<BidiTextLayout> lines, String text, int max, boolean shared) {
		// invalid limit, keep the whole text
		if (max <= 0) {
			lines.add(new BidiTextLayout(text));
			return;
		}
		// glyph start positions and space flags
		int length = text.length();
		// Sized by char count since a string never has more glyphs than chars; max counts glyphs,
		// not chars. The boundary pass below must finish before any layout is built, because the
		// constructor resets the same shared iterator.
		int[] poss = new int[length];
		boolean[] wsps = new boolean[length];
		int count = 0;
		// iterate over string to find glyph boundaries
		charIterator.setText(text);
		int idx = count;
		// first boundary is start of string
		int prev = charIterator.first();
		int cur = charIterator.next();
		// stays set while no line was added
		boolean nosplit = true;
		// while end of string is not reached
		while (cur != BreakIterator.DONE) {
			// check array limit
			if (idx < length) {
				// store start index
				poss[idx] = prev;
				// a glyph that is a single space
				wsps[idx] = (cur - prev == 1 && text.charAt(prev) == ' ');
				idx++;
			}
			// advance boundary indices
			prev = cur;
			cur = charIterator.next();
		}
		// total glyph count
		count = idx;
		// start index of line for proper slicing
		idx = 0;
		// check start of current line
		while (idx < count) {
			// no line starts with a space
			if (wsps[idx]) {
				idx++;
				continue;
			}
			// rest of text fits line
			if (count - idx <= max) {
				// it is the last one
				break;
			}
			// tentative line end
			int end = idx + max;
			// backtrack until a space is found
			while (end > idx && !wsps[end]) {
				// end starts below count, since the fit check above failed, so wsps[end] stays in
				// range.
				end--;
			}
			// space found inside the line
			if (end > idx) {
				// slice from start, accounting for line ending
				int p0 = idx >= count ? length : poss[idx];
				// end indexes the first glyph past the line, so the line stops before the space;
				// e.g. max 5, "hello world": the space is glyph 5, the line is "hello", and
				// "world" then fits as the remainder.
				int p1 = end >= count ? length : poss[end];
				lines.add(new BidiTextLayout(text.substring(p0, p1)));
				// skip the space
				idx = end + 1;
			} else {
				// tentative line end again
				end = idx + max;
				// words may not be broken, extend to the next space
				if (!shared) {
					// Without shared, an overlong word runs to the next space or the end of text,
					// giving a line longer than max.
					while (end < count && !wsps[end]) {
						end++;
					}
				}
				// break point inside the text
				if (end < count) {
					// try slicing if indices within bounds
					int p0 = idx >= count ? length : poss[idx];
					int p1 = end >= count ? length : poss[end];
					lines.add(new BidiTextLayout(text.substring(p0, p1)));
					// skip the space after an unbroken word
					end += shared ? 0 : 1;
					idx = end;
				} else {
					// no break point, eat rest of the text
					int p0 = idx >= count ? length : poss[idx];
					// Reached only without shared, when the long word runs to the end of the text.
					lines.add(new BidiTextLayout(text.substring(p0)));
					idx = count;
				}
			}
			// a line was added
			nosplit = false;
		}
		// add remainder
		if (idx < count) {
			// try slicing if index within bounds
			int p = idx < count ? poss[idx] : length;
			lines.add(new BidiTextLayout(text.substring(p)));
		} else {
			// no line was added, emit a single space line
			if (nosplit) {
				// Empty or all-space text yields one " " line, so at least one line is always
				// added.
				lines.add(new BidiTextLayout(" "));
			}
		}
	}

}
