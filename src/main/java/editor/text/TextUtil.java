package editor.text;

/** Text helpers for laying out bidirectional text. */
public final class TextUtil {

	private TextUtil() {
	}

	/** Mirrored glyph pairs (Unicode Bidi_Mirrored) for characters drawn in right-to-left runs. */
	public static final class RtlMirror {

		private static final String PAIRS = "()<>[]{}\u00ab\u00bb\u2039\u203a\u2045\u2046\u207d\u207e\u208d\u208e"
				+ "\u2208\u220b\u2264\u2265\u2266\u2267\u226a\u226b\u2282\u2283\u2286\u2287\u22a2\u22a3"
				+ "\u2308\u2309\u230a\u230b\u2329\u232a\u27e6\u27e7\u27e8\u27e9\u27ea\u27eb\u2983\u2984"
				+ "\u3008\u3009\u300a\u300b\u300c\u300d\u300e\u300f\u3010\u3011\u3014\u3015\u3016\u3017"
				+ "\u3018\u3019\u301a\u301b\uff08\uff09\uff1c\uff1e\uff3b\uff3d\uff5b\uff5d\uff5f\uff60\uff62\uff63";

		private RtlMirror() {
		}

		/** s with every mirrorable character replaced by its pair, e.g. "(a]" gives ")a[". */
		public static String apply(String s) {
			if (s == null) return null;
			StringBuilder sb = null;
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				int k = PAIRS.indexOf(c);
				if (k >= 0) {
					if (sb == null) sb = new StringBuilder(s);
					sb.setCharAt(i, PAIRS.charAt(k ^ 1));
				}
			}
			return sb == null ? s : sb.toString();
		}
	}
}
