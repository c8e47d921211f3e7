package app.filter;

/**
 * Parameter choosing one of a fixed list of items; the item's value is what gets saved.
 */
public class ChoiceOption extends FilterParameter {

	public static class ChoiceItem {
		public final String value;
		public final String label;

		public ChoiceItem(String value, String label) {
			this.value = value;
			this.label = label;
		}
	}

	private final ChoiceItem[] items;
	private int selected;

	public ChoiceOption(String key, String title, ChoiceItem[] items, int selected) {
		super(key, title);
		this.items = items;
		this.selected = (selected >= 0 && selected < items.length) ? selected : 0;
	}

	public ChoiceItem[] getItems() {
		return items;
	}

	public ChoiceItem[] getChoices() {
		return items;
	}

	public int getSelectedIndex() {
		return selected;
	}

	/** Out-of-range indices are ignored. */
	public void setSelectedIndex(int index) {
		if (index >= 0 && index < items.length) {
			selected = index;
		}
	}

	public void select(int index) {
		setSelectedIndex(index);
	}

	public ChoiceItem getCurrentItem() {
		return items[selected];
	}

	public ChoiceItem getSelectedChoice() {
		return items[selected];
	}

	public ChoiceItem getOption() {
		return items[selected];
	}

	/** Selects the item with this value; unknown values leave the selection as it is. */
	public void setOption(String value) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].value.equals(value)) {
				selected = i;
				return;
			}
		}
	}
}
