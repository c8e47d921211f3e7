package app.drawing;

/**
 * Path data of the vector icons in their newer (Material 3) spelling: numbers may run together
 * ("1.5.5", "1-2"), which older parsers misread. normalizeData separates every number.
 */
public final class ModeButton {

	private ModeButton() {
	}

	/** data with a space before each command letter, sign that starts a number, and second decimal point. */
	public static String normalizeData(String data) {
		if (data == null) return null;
		StringBuilder sb = new StringBuilder(data.length() + 16);
		boolean inNumber = false, hasDot = false, afterExp = false;
		for (int i = 0; i < data.length(); i++) {
			char c = data.charAt(i);
			if (Character.isLetter(c) && c != 'e' && c != 'E') {
				sb.append(' ').append(c).append(' ');
				inNumber = false;
			} else if (c == '-' || c == '+') {
				if (!afterExp) sb.append(' ');
				sb.append(c);
				inNumber = true;
				hasDot = false;
			} else if (c == '.') {
				if (inNumber && hasDot) sb.append(' ');
				sb.append(c);
				inNumber = true;
				hasDot = true;
			} else if (Character.isDigit(c)) {
				if (!inNumber) hasDot = false;
				sb.append(c);
				inNumber = true;
			} else if (c == 'e' || c == 'E') {
				sb.append(c);
				afterExp = true;
				continue;
			} else {
				sb.append(' ');
				inNumber = false;
				hasDot = false;
			}
			afterExp = false;
		}
		return sb.toString().trim().replaceAll("\\s+", " ");
	}
}
