/*
 * RecyclerView adapter for an emoji picker that lists the strings of one category at a time, each
 * in a square TextView cell. Category 0 starts empty and is filled by setRecents; the others are
 * built once, in the constructor, from code-point ranges. Switching category or restoring state
 * rebuilds the whole list through notifyDataSetChanged. Scroll positions sit in an array that runs
 * in parallel with the categories. A tap hands the cell's string to the listener.
 */
package app.drawing;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import com.guru.rummy.R;

/**
 * Emoji picker grid: one category at a time (recently used first, then ranges of the Unicode
 * emoji blocks). Each category remembers its scroll position; saveState / restoreState keep
 * the selected category and the positions as "selected;pos0,pos1,...".
 */
public class EmojiAdapter extends RecyclerView.Adapter<EmojiAdapter.Holder> {

	public interface OnEmojiClickListener {
		void onEmojiClick(EmojiAdapter adapter, String emoji);
	}

	/** A tab of the picker. */
	public static final class Category {
		public final int iconRes;
		final ArrayList<String> emojis = new ArrayList<>();

		Category(int iconRes) {
			this.iconRes = iconRes;
		}

		/**
		 * Each range is inclusive at both ends, and Character.toChars turns code points above
		 * 0xFFFF into a surrogate pair. For example, {0x1F600, 0x1F64F} adds 80 strings of two
		 * chars each.
		 */
		Category(int iconRes, int[][] ranges) {
			this(iconRes);
			for (int[] r : ranges) {
				for (int cp = r[0]; cp <= r[1]; cp++) {
					emojis.add(new String(Character.toChars(cp)));
				}
			}
		}
	}

	private final OnEmojiClickListener listener;
	private final Category[] categories;
	private final int[] scrolls;
	private int selected = 0;

	public EmojiAdapter(OnEmojiClickListener listener) {
		this.listener = listener;
		int icon = R.drawable.ic_object_emoji;
		categories = new Category[] {
			new Category(R.drawable.ic_favorites),
			new Category(icon, new int[][] {{0x1F600, 0x1F64F}}),
			new Category(icon, new int[][] {{0x1F466, 0x1F487}, {0x1F90C, 0x1F93A}}),
			new Category(icon, new int[][] {{0x1F400, 0x1F43F}, {0x1F980, 0x1F9AE}, {0x1F330, 0x1F344}}),
			new Category(icon, new int[][] {{0x1F345, 0x1F37F}, {0x1F950, 0x1F96F}}),
			new Category(icon, new int[][] {{0x1F680, 0x1F6C5}, {0x1F3E0, 0x1F3F0}}),
			new Category(icon, new int[][] {{0x1F380, 0x1F3C4}, {0x1F4A0, 0x1F4FC}}),
			new Category(icon, new int[][] {{0x2600, 0x2604}, {0x2648, 0x2653}, {0x1F493, 0x1F49F}}),
		};
		// Holds one entry per category, by the same index, and every entry starts at 0.
		scrolls = new int[categories.length];
	}

	public Category[] getCategories() {
		return categories;
	}

	public int getSelectedIndex() {
		return selected;
	}

	/**
	 * The given list is copied into category 0. A refresh is needed only when that category is
	 * shown, because no other category's item count changes.
	 */
	public void setRecents(List<String> recents) {
		categories[0].emojis.clear();
		categories[0].emojis.addAll(recents);
		if (selected == 0) notifyDataSetChanged();
	}

	public void updateRecents(List<String> recents) {
		setRecents(recents);
	}

	/** Records the scroll position of the shown category. */
	public void setCategoryScroll(int position) {
		// Call this while the old category is still shown, before selectCategory; otherwise the
		// position is stored under the new index. A negative position is stored as 0.
		scrolls[selected] = Math.max(position, 0);
	}

	/** Shows category index; returns its remembered scroll position. */
	public int selectCategory(int index) {
		// An index out of range, or the one already shown, changes nothing and triggers no
		// refresh, but the shown category's remembered position is still returned.
		if (index >= 0 && index < categories.length && index != selected) {
			selected = index;
			notifyDataSetChanged();
		}
		return scrolls[selected];
	}

	public int getSavedPosition() {
		return scrolls[selected];
	}

	public String saveState() {
		StringBuilder sb = new StringBuilder().append(selected).append(';');
		for (int i = 0; i < scrolls.length; i++) {
			if (i > 0) sb.append(',');
			sb.append(scrolls[i]);
		}
		return sb.toString();
	}

	/**
	 * For example, "2;0,15,40" selects category 2 and sets the first three positions, leaving
	 * later ones as they were. A number that fails to parse ends the restore at that point:
	 * entries read before it stay written, and the selection is left unchanged.
	 */
	public void restoreState(String state) {
		if (state == null || state.isEmpty()) return;
		try {
			String[] p = state.split(";");
			int sel = Integer.parseInt(p[0]);
			if (p.length > 1) {
				String[] s = p[1].split(",");
				for (int i = 0; i < s.length && i < scrolls.length; i++) scrolls[i] = Integer.parseInt(s[i]);
			}
			// A selected index out of range is ignored, while the positions read before it are
			// still kept.
			if (sel >= 0 && sel < categories.length) selected = sel;
			notifyDataSetChanged();
		} catch (RuntimeException ignored) {
		}
	}

	@Override
	public int getItemCount() {
		return categories[selected].emojis.size();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28);
		// Makes each cell a 48 dp square, converted to pixels by the display density.
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
		return new Holder(view);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		// The string is captured as final so that the click listener built here can pass it on.
		// The listener also gets this adapter, so one listener can serve several pickers.
		final String emoji = categories[selected].emojis.get(position);
		holder.text.setText(emoji);
		holder.text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) listener.onEmojiClick(EmojiAdapter.this, emoji);
			}
		});
	}

	static final class Holder extends RecyclerView.ViewHolder {
		final TextView text;

		Holder(TextView view) {
			super(view);
			text = view;
		}
	}
}
