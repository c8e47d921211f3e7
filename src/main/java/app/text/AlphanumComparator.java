package app.text;

public class AlphanumComparator {
	/**
	 * Compares two strings using natural sort comparison. Whitespace is skipped
	 * and runs of digits are compared by numeric value.
	 *
	 * @param s1 the first string
	 * @param s2 the second string
	 * @return a negative number, zero or a positive number
	 */
	public static int compare(final String s1, final String s2) {
		final int len1 = s1.length();
		final int len2 = s2.length();

		int ind1 = 0;
		int ind2 = 0;

		char ch1 = 0;
		char ch2 = 0;

		// Each pass skips space separators in both strings, then compares one digit run or one
		// character. Spaces never count, so "a b" equals "ab". Null input throws.
		while (true) {
			while (ind1 < len1) {
				ch1 = s1.charAt(ind1);
				// Only Unicode space separators are skipped. Tabs and line breaks are compared as
				// ordinary characters.
				if (Character.isSpaceChar(ch1))
					++ind1;
				else
					break;
			}
			while (ind2 < len2) {
				ch2 = s2.charAt(ind2);
				if (Character.isSpaceChar(ch2))
					++ind2;
				else
					break;
			}

			// If s1 runs out first, it is a prefix of s2 and sorts first. Two empty strings
			// compare equal.
			if (ind1 >= len1)
				return ind2 < len2 ? -1 : 0;
			if (ind2 >= len2)
				return 1;

			boolean isDigit1 = Character.isDigit(ch1);
			boolean isDigit2 = Character.isDigit(ch2);
			if (isDigit1 && isDigit2) {
				// A run starting with '0' is compared digit by digit, not by length. For example,
				// "007" against "7" compares '0' with '7' and returns -1.
				if (ch1 == '0' || ch2 == '0') {
					// leading zeros: the first differing digit decides
					while (true) {
						ch1 = s1.charAt(ind1);
						ch2 = s2.charAt(ind2);

						isDigit1 = Character.isDigit(ch1);
						isDigit2 = Character.isDigit(ch2);
						if (!isDigit1 && !isDigit2) {
							break;
						}
						if (isDigit1) {
							if (!isDigit2) {
								return 1;
							}
							if (ch1 < ch2) {
								return -1;
							} else if (ch1 > ch2) {
								return 1;
							}
						} else if (isDigit2) {
							return -1;
						}
						ind1++;
						ind2++;
						if (ind1 >= len1) {
							return ind2 < len2 ? -1 : 0;
						}
						if (ind2 >= len2) {
							return 1;
						}
					}
				} else {
					// the longer run of digits is greater; on equal length the first differing digit decides
					int cmp = 0;
					// With "a2" against "a10", cmp becomes 1 from '2' > '1'. Then s1 ends while s2
					// still has a digit, so the longer run wins and the result is -1.
					while (true) {
						ch1 = s1.charAt(ind1);
						ch2 = s2.charAt(ind2);

						isDigit1 = Character.isDigit(ch1);
						isDigit2 = Character.isDigit(ch2);
						if (!isDigit1 && !isDigit2) {
							break;
						}
						if (isDigit1) {
							if (!isDigit2) {
								return 1;
							}
							if (ch1 < ch2) {
								if (cmp == 0)
									cmp = -1;
							} else if (ch1 > ch2) {
								if (cmp == 0)
									cmp = 1;
							}
						} else if (isDigit2) {
							return -1;
						}
						ind1++;
						ind2++;
						if (ind1 >= len1) {
							if (ind2 < len2 && Character.isDigit(s2.charAt(ind2)))
								return -1;
							break;
						}
						if (ind2 >= len2) {
							if (Character.isDigit(s1.charAt(ind1)))
								return 1;
							break;
						}
					}
					// Equal runs fall through, and the outer loop continues with the next
					// character.
					if (cmp != 0) {
						return cmp;
					}
				}
			} else if (ch1 < ch2) {
				return -1;
			} else if (ch1 > ch2) {
				return 1;
			} else {
				ind1++;
				ind2++;
			}
		}
	}
}
