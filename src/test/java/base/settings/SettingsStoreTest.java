/*
 * Tests SettingsStore through its shared instance: typed values and their text export, per-key
 * history lists, presets grouped by section, and the FilterValues key/value text form. Each test
 * calls getInstance and asserts exact sizes, such as four exported keys and three presets across
 * all sections, so each needs the store to hold nothing from another test. The two static helpers
 * reduce entry and preset lists to plain strings, so a whole order can be checked with one
 * assertEquals.
 */
package base.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import base.settings.SettingsStore.FilterValues;
import base.settings.SettingsStore.PrefEntry;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

	/**
	 * Keeps the list's order, so a comparison checks position as well as content.
	 */
	private static List<String> values(List<PrefEntry> list) {
		List<String> out = new ArrayList<>();
		for (PrefEntry e : list) {
			out.add(e.value);
		}
		return out;
	}

	private static List<String> names(List<FilterValues> list) {
		List<String> out = new ArrayList<>();
		for (FilterValues v : list) {
			out.add(v.name);
		}
		return out;
	}

	/** Config backup: typed values are exported as text by getAll and read back after putString. */
	@Test
	public void typedValuesSurviveExportAndImport() {
		SettingsStore store = SettingsStore.getInstance();
		assertSame(store, SettingsStore.getInstance());
		store.putInt("t.int", -42);
		// 1L << 40 is 1099511627776, past the int range, so the long path is checked with a value
		// an int could not hold.
		store.putLong("t.long", 1L << 40);
		store.putBoolean("t.bool", true);
		// The tab, '=' and '&' check that text containing separator-like characters comes back
		// unchanged.
		store.putString("t.text", "a\tb=c&d");
		assertEquals(-42, store.getInt("t.int", 0));
		assertEquals(1L << 40, store.getLong("t.long", 0));
		assertTrue(store.getBoolean("t.bool", false));
		assertEquals(7, store.getInt("t.missing", 7));
		assertEquals(3, store.getInt("t.text", 3)); // not a number -> default

		// Taken before the values are overwritten below, so it holds the first set as text;
		// exactly four entries means only these keys exist in the store.
		Map<String, String> exported = store.getAll();
		assertEquals(4, exported.size());
		store.putInt("t.int", 1);
		store.putLong("t.long", 2);
		store.putBoolean("t.bool", false);
		store.putString("t.text", "x");
		// Every value goes back through putString, even the int, long and boolean ones; the typed
		// getters after this show that text written this way is read as the typed value.
		for (Map.Entry<String, String> e : exported.entrySet()) {
			store.putString(e.getKey(), e.getValue());
		}
		assertEquals(-42, store.getInt("t.int", 0));
		assertEquals(1L << 40, store.getLong("t.long", 0));
		assertTrue(store.getBoolean("t.bool", false));
		assertEquals("a\tb=c&d", store.getString("t.text", null));
		assertEquals(exported, store.getAll());
	}

	/** History lists: newest first, duplicates dropped, capped, and the caller's list kept in step. */
	@Test
	public void historyListNewestFirstWithoutDuplicates() {
		SettingsStore store = SettingsStore.getInstance();
		List<PrefEntry> list = store.getEntries("h");
		assertTrue(list.isEmpty());
		store.addEntry("h", list, "a", 3);
		store.addEntry("h", list, "b", 3);
		store.addEntry("h", list, "c", 3);
		// Worked order with a cap of 3: a, b and c give [c, b, a]; adding a again moves it to the
		// front as [a, c, b] instead of adding a second copy.
		store.addEntry("h", list, "a", 3);
		assertEquals(List.of("a", "c", "b"), values(list));
		// d makes four entries, so the oldest, b, is dropped, leaving [d, a, c].
		store.addEntry("h", list, "d", 3);
		assertEquals(List.of("d", "a", "c"), values(list));
		// Another key keeps its own list; this single entry is still there after "h" is cleared.
		store.addEntry("other", new ArrayList<>(), "z", 3);

		List<PrefEntry> stored = store.getEntries("h");
		assertEquals(values(list), values(stored));
		assertEquals(3, store.getListSize("h"));
		// The id in the caller's list matches the stored one, so an id from either list can be
		// passed to removeHistory.
		assertEquals(list.get(1).id, stored.get(1).id);

		// stored.get(1) is "a"; the second call finds no such id and returns false.
		assertTrue(store.removeHistory(stored.get(1).id));
		assertFalse(store.removeHistory(stored.get(1).id));
		assertEquals(List.of("d", "c"), values(store.getEntries("h")));
		store.clearHistory("h");
		assertEquals(0, store.getListSize("h"));
		assertEquals(1, store.getListSize("other"));
	}

	/** Presets: ids, per-section lists in both orders, null = all sections, update and delete. */
	@Test
	public void presetsPerSection() {
		SettingsStore store = SettingsStore.getInstance();
		FilterValues a = new FilterValues();
		a.name = "A";
		a.putInt("w", 3);
		FilterValues b = new FilterValues();
		b.name = "B";
		FilterValues c = new FilterValues();
		c.name = "C";
		long idA = store.addPreset("S", a);
		store.addPreset("S", b);
		store.addPreset("T", c);
		// addPreset returns the new id and also writes it into the object passed in.
		assertTrue(idA >= 0);
		assertEquals(idA, a.id);

		List<FilterValues> s = store.getPresets("S");
		assertEquals(List.of("A", "B"), names(s));
		// Each loaded preset carries its section name in value.
		assertEquals("S", s.get(0).value);
		assertEquals(3, s.get(0).getInt("w", 0));
		// Passing true returns the section in reverse insertion order.
		assertEquals(List.of("B", "A"), names(store.getPresets("S", true)));
		// null takes every section: A and B from S plus C from T.
		assertEquals(3, store.getPresets(null).size());

		FilterValues first = s.get(0);
		first.name = "A2";
		first.putInt("w", 9);
		// updatePreset finds the preset by the id loaded with first and stores both the new name
		// and the new values.
		assertTrue(store.updatePreset(first));
		assertEquals(9, store.getPresets("S").get(0).getInt("w", 0));
		assertEquals("A2", store.getPresets("S").get(0).name);

		assertTrue(store.deletePreset(idA));
		assertFalse(store.deletePreset(idA));
		assertEquals(List.of("B"), names(store.getPresets("S")));
	}

	/** FilterValues text form: escapes round-trip and equal values give equal text in any order. */
	@Test
	public void filterValuesSerializeParseRoundTrip() {
		FilterValues v = new FilterValues();
		// Key and value hold '=', '&', '%' and line breaks; "%25" must come back as literal text,
		// not be read as an escaped '%'.
		v.putString("k=&%", "v\n&=%25\r");
		v.putBoolean("flag", true);
		v.putFloat("f", 1.5f);
		v.putLong("l", -5L);
		FilterValues w = new FilterValues();
		w.parse(v.serialize());
		assertEquals("v\n&=%25\r", w.getString("k=&%", null));
		assertTrue(w.getBoolean("flag", false));
		assertEquals(1.5f, w.getFloat("f", 0), 0f);
		assertEquals(-5L, w.getLong("l", 0));
		// Parsing and then serializing gives back the same text.
		assertEquals(v.serialize(), w.serialize());

		FilterValues x = new FilterValues();
		x.putLong("l", -5L);
		x.putFloat("f", 1.5f);
		x.putBoolean("flag", true);
		x.putString("k=&%", "v\n&=%25\r");
		// The same values put in the opposite order give the same text, so the form does not
		// depend on insertion order.
		assertEquals(v.getValueString(), x.getValueString());

		// parse replaces what w held, so l is gone; "junk" without '=' and "=2" with an empty key
		// are dropped, leaving only a=1.
		w.parse("a=1&junk&=2");
		assertTrue(w.has("a"));
		assertFalse(w.has("l"));
		assertEquals("a=1", w.serialize());
		assertNull(w.getValues());
	}
}
