package app.drawing;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.metadata.ExifManager;
import app.res.LocaleManager;

/**
 * Token value store used to render text placeholders. It holds date and
 * time tokens, a name token and EXIF values in a single map, and builds
 * the placeholder label options. Date tokens refill from the current
 * clock on demand.
 */
public class DatePlaceholders {

	// token name to value
	private HashMap<String, String> tokens;

	public DatePlaceholders() {
		tokens = new HashMap<String, String>();
	}

	private void fillDateTokens() {
		// One Date for all tokens keeps date and time parts consistent across a second or midnight
		// boundary.
		Date now = new Date();
		// Locale.US keeps digits, month and weekday names and the AM/PM marker in English whatever
		// the device locale.
		tokens.put("date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(now));
		tokens.put("time", new SimpleDateFormat("HHmmss", Locale.US).format(now));
		tokens.put("yyyy", new SimpleDateFormat("yyyy", Locale.US).format(now));
		// Token names are not pattern letters: "mm" is the month and "mi" the minutes; "hh" is
		// 24-hour, "h12" runs 1 to 12.
		tokens.put("mm", new SimpleDateFormat("MM", Locale.US).format(now));
		tokens.put("mmm", new SimpleDateFormat("MMM", Locale.US).format(now));
		tokens.put("mmmm", new SimpleDateFormat("MMMM", Locale.US).format(now));
		tokens.put("dd", new SimpleDateFormat("dd", Locale.US).format(now));
		tokens.put("eee", new SimpleDateFormat("EEE", Locale.US).format(now));
		tokens.put("eeee", new SimpleDateFormat("EEEE", Locale.US).format(now));
		tokens.put("hh", new SimpleDateFormat("HH", Locale.US).format(now));
		tokens.put("h12", new SimpleDateFormat("h", Locale.US).format(now));
		tokens.put("mi", new SimpleDateFormat("mm", Locale.US).format(now));
		tokens.put("ss", new SimpleDateFormat("ss", Locale.US).format(now));
		tokens.put("ap", new SimpleDateFormat("a", Locale.US).format(now));
	}

	// removes all tokens
	public synchronized void clear() { tokens.clear(); }

	// returns a copy of the token values with freshly filled date tokens
	public synchronized Map<String,String> snapshot() {
		HashMap<String, String> copy = new HashMap<String, String>();
		// The copy can be read after the lock is released, unlike the live map getValues returns.
		copy.putAll(getValues());
		return copy;
	}

	// refills date tokens and returns the live token values
	public synchronized Map<String,String> getValues() {
		// Date tokens are rewritten on every read, so they override same-named entries from
		// setName or addFrom and reappear after clear.
		fillDateTokens();
		return tokens;
	}

	// sets the name token
	public synchronized void setName(String name) { tokens.put("name", name); }

	// adds the exif values, if any
	public synchronized void addFrom(ExifManager exif) {
		// Later puts replace earlier values for the same key.
		if (exif != null) { tokens.putAll(exif.getDisplayInfo()); }
	}

	// fills the selectable placeholder tokens with their labels
	public static void addPlaceholders(Context context, List<String> values, List<String> labels) {
		// name label
		values.add("{#name#}");
		// values and labels are parallel lists: every add to one is paired with one add to the
		// other.
		labels.add(LocaleManager.getString2(context, 75));
		// whole date and time labels
		values.add("{#date#}");
		labels.add(LocaleManager.getString2(context, 300));
		values.add("{#time#}");
		labels.add(LocaleManager.getString2(context, 301));
		// date labels
		values.add("{#yyyy#}");
		labels.add(LocaleManager.getString2(context, 175));
		values.add("{#mm#}");
		labels.add(LocaleManager.getString2(context, 176));
		values.add("{#mmm#}");
		// The month forms share one label, as do the two weekday forms.
		labels.add(LocaleManager.getString2(context, 176));
		values.add("{#mmmm#}");
		labels.add(LocaleManager.getString2(context, 176));
		values.add("{#dd#}");
		labels.add(LocaleManager.getString2(context, 177));
		values.add("{#eee#}");
		labels.add(LocaleManager.getString2(context, 178));
		values.add("{#eeee#}");
		labels.add(LocaleManager.getString2(context, 178));
		// time labels
		values.add("{#hh#}");
		labels.add(LocaleManager.getString2(context, 179));
		values.add("{#h12#}");
		labels.add(LocaleManager.getString2(context, 179) + " (1-12)");
		values.add("{#mi#}");
		labels.add(LocaleManager.getString2(context, 180));
		values.add("{#ss#}");
		labels.add(LocaleManager.getString2(context, 181));
		values.add("{#ap#}");
		labels.add("AM/PM");
		// exif labels
		ExifManager.buildExifLabels(context, values, labels);
	}

}
