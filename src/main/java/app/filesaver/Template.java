/*
 * Fills named placeholders of the form {#name#} or {#name[s,e]#} in a source string. setValue and
 * setValues add entries to a map, and render scans the source once. render copies the text between
 * matches and puts each value in place of its placeholder, or drops the placeholder when no value
 * is set.
 */
package app.filesaver;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {

	private final HashMap<String, String> values = new HashMap<String, String>();
	private final String source;
	private final Pattern pattern;

	public Template(String s) {
		this.source = s;
		// Group 1 is the name, matched reluctantly so it ends before an optional [s,e] pair or the
		// closing #}. Groups 3 and 4 hold the last pair's numbers.
		this.pattern = Pattern.compile("\\{\\#(.+?)(\\[(\\d+)\\,(\\d+)\\])*\\#\\}");
	}

	public void setValue(String name, String value) {
		this.values.put(name, value);
	}

	public void setValues(Map<String, String> values) {
		if (values != null)
			this.values.putAll(values);
	}

	public String render() {
		Matcher m = pattern.matcher(source);
		StringBuilder result = new StringBuilder();
		int pos = 0;
		while (m.find()) {
			String value = this.values.get(m.group(1));
			result.append(source.substring(pos, m.start()));
			if (value != null) {
				String start = m.group(3);
				String end = m.group(4);
				if (start != null && end != null) {
					int len = value.length();
					int s = 0;
					try {
						// Numbers too large for an int fall back to 0.
						s = Integer.parseInt(start);
					} catch (Exception ignored) {
					}
					int e = 0;
					try {
						e = Integer.parseInt(end);
					} catch (Exception ignored) {
					}
					// Both indices are clamped to the value's length and e is raised to at least
					// s, then incremented so the range includes e. For example, "abcdef" with
					// [1,3] gives "bcd" and with [4,9] gives "ef".
					s = Math.min(Math.max(s, 0), len);
					e = Math.min(Math.max(e, 0), len);
					if (e < s) {
						e = s;
					}
					if (e < len) {
						e++;
					}
					value = value.substring(s, e);
				}
				result.append(value);
			}
			pos = m.end();
		}
		result.append(source.substring(pos, source.length()));
		return result.toString();
	}
}
