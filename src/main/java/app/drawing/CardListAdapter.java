/*
 * Shows the editor's layers in a RecyclerView with the topmost layer first: view position i maps
 * to list index count-1-i, and one spacer row follows the layers whenever any exist. Each layer
 * row has visibility and lock buttons, a scaled preview and a drag handle; clicks toggle the
 * layer's flags or change the owner's selection, then call owner.notifyStateChanged. A drag moves
 * either the single unselected layer or every selected layer by the same distance. The touch and
 * drop callbacks wrap the gesture in notifyEditBegin and notifyEditEnd, and push history only when
 * the drop position differs from the touch position.
 */
package app.drawing;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.filesaver.BitmapFilterQuirks;
import app.storage.DisplayUtil;

import com.guru.rummy.R;

import lib.ui.widget.TouchAwareAdapter;
import lib.ui.widget.ViewUtils;

import app.res.LocaleManager;

import java.util.ArrayList;
import java.util.Collections;

public class CardListAdapter extends TouchAwareAdapter<CardListAdapter.CardViewHolder> {

	private final LayerEditor owner;
	/**
	 * While true, tapping a preview adds the layer to or removes it from the multi-selection
	 * instead of selecting it alone.
	 */
	private boolean selectMode = false;
	/**
	 * Adapter position where the current drag began, compared on drop.
	 */
	private int selectedPosition = -1;

	public CardListAdapter(LayerEditor owner) {
		this.owner = owner;
		setDragEnabled(true);
	}

	@Override
	public int getItemViewType(int position) {
		// Only the spacer row, past the last layer, gets type 1.
		return position < owner.getLayerCount() ? 0 : 1;
	}

	public boolean isSelectMode() {
		return selectMode;
	}

	/**
	 * Maps the owner's last selected list index to a view position; e.g. with 5 layers, index 1
	 * gives 3, and an index out of range gives -1.
	 */
	public int getReversedIndex() {
		int max = owner.getLayerCount() - 1;
		int index = owner.getLastSelectedIndex();
		if (index < 0 || index > max) {
			return -1;
		} else {
			return max - index;
		}
	}

	public void updateSelectMode() {
		// Multi-select stays on only while more than one layer is selected.
		selectMode = owner.getSelectedCount() > 1;
	}

	/** 選択中のレイヤーがあれば選択を解除し、なければ選択モードに入る */
	public void toggleSelectMode() {
		if (owner.getSelectedCount() > 0) {
			owner.selectLayer(null, true);
		} else {
			owner.refreshView();
			setSelectMode(true);
		}
		owner.notifyStateChanged();
	}

	/**
	 * Inverse of the view mapping; the spacer position and other out-of-range positions give null.
	 */
	public PhotoItem getCardAt(int viewIndex) {
		int max = owner.getLayerCount() - 1;
		if (viewIndex < 0 || viewIndex > max) {
			return null;
		} else {
			return owner.getLayers().get(max - viewIndex);
		}
	}

	@Override
	public int getItemCount() {
		// One extra row for the spacer, but no rows at all when the list is empty.
		return owner.getLayerCount() > 0 ? owner.getLayerCount() + 1 : 0;
	}

	/** a を ドラッグ先 (b) へ移動。 */
	private static void moveCard(ArrayList<PhotoItem> array, int a, int b) {
		if (a < b) {
			for (int i = a; i < b; i++) {
				Collections.swap(array, i, i + 1);
			}
		} else {
			for (int i = a; i > b; i--) {
				Collections.swap(array, i, i - 1);
			}
		}
	}

	public void setSelectMode(boolean enabled) {
		if (enabled != selectMode) {
			selectMode = enabled;
			// Leaving the mode clears the selection; entering it only sets the flag.
			if (!selectMode) {
				owner.selectLayer(null, true);
				owner.notifyStateChanged();
			}
		}
	}

	@Override
	public boolean onItemMove(int a, int b) {
		// a = dragged from
		// b = drop (target position)
		int max = owner.getLayerCount() - 1;
		if (a < 0 || a > max || b < 0 || b > max) {
			return false;
		}

		// 視覚上のindex からリスト上のindexへ変換
		int an = max - a;
		int bn = max - b;

		ArrayList<PhotoItem> array = owner.getLayers();
		int count = array.size();

		// An unselected dragged layer moves alone, ignoring any selection.
		if (!array.get(an).isSelected()) {
			moveCard(array, an, bn);
			notifyItemMoved(max - an, max - bn);
			owner.notifyStateChanged();
			return true;
		}

		if (an > bn) {
			// move up
			int d = an - bn; // 最大移動量
			int anTop = 0;
			for (int i = 0; i < count; i++) {
				if (!array.get(i).isSelected()) {
					continue;
				}
				if (anTop == 0 && i < d) {
					if (i > 0) {
						d = i;
					} else {
						return false;
					}
				}
				anTop++;
				int bnTop = i - d;
				moveCard(array, i, bnTop);
				notifyItemMoved(max - i, max - bnTop);
			}
			owner.notifyStateChanged();
			return true;
		} else if (an < bn) {
			// move down
			int anBottom = count - 1;
			int d = bn - an; // 最大移動量
			int a_bottom_count = 0;
			for (int i = anBottom; i >= 0; i--) {
				if (!array.get(i).isSelected()) {
					continue;
				}
				if (a_bottom_count == 0 && i + d >= count) {
					d = anBottom - i;
					if (d <= 0) return false;
				}
				a_bottom_count++;
				int bnBottom = i + d;
				moveCard(array, i, bnBottom);
				notifyItemMoved(max - i, max - bnBottom);
			}
			owner.notifyStateChanged();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onItemTouched(int itemPosition) {
		// The position where the touch started. onItemDrop compares against it.
		selectedPosition = itemPosition;
		owner.notifyEditBegin();
	}

	@Override
	public void onItemDrop(int itemPosition) {
		// A drop back at the touch position records no history step, but notifyEditEnd still ends
		// the edit.
		if (itemPosition != selectedPosition) {
			owner.pushHistory();
		}
		owner.notifyEditEnd();
	}

	@Override
	public CardViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {

		Context context = vg.getContext();

		// Type 0 builds a layer row; otherwise a spacer text with null buttons and preview, which
		// onBindViewHolder checks before binding.
		if (viewType == 0) {
			// Layer item
			LinearLayout root = new LinearLayout(context);
			root.setOrientation(LinearLayout.HORIZONTAL);
			root.setGravity(Gravity.CENTER_VERTICAL);
			int ma = LocaleManager.dpToPx(context, 2);
			root.setPadding(0, ma, 0, ma);
			root.setLayoutParams(
				new RecyclerView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			int w = LocaleManager.dpToPx(context, 48);
			// Fixed dp widths plus weights 16, 16 and 36 split any leftover width between the side
			// columns and the preview.
			LinearLayout.LayoutParams lpLr = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT, 16);
			LinearLayout.LayoutParams lpV = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT, 16);
			LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(
				LocaleManager.dpToPx(context, 64), ViewGroup.LayoutParams.WRAP_CONTENT, 36);

			// 可視・非表示
			LinearLayout v1 = new LinearLayout(context);
			v1.setOrientation(LinearLayout.VERTICAL);
			root.addView(v1, lpLr);
			ImageButton visibilityButton = ViewUtils.newPlainCompatViewH(context);
			visibilityButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_visibility_on));
			visibilityButton.setOnClickListener(visibilityClickListener);
			v1.addView(visibilityButton);

			// ロック・非ロック
			ImageButton lockButton = ViewUtils.newPlainCompatViewH(context);
			lockButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_lock));
			lockButton.setOnClickListener(lockClickListener);
			v1.addView(lockButton);

			// Preview (fixed)
			CardPreview cardPreview = new CardPreview(context);
			cardPreview.setOnClickListener(cardClickListener);
			root.addView(cardPreview, lpC);

			// 移動ハンドル
			final ImageView moveHandle = ViewUtils.newPlainCompatViewI(context);
			moveHandle.setScaleType(ImageView.ScaleType.CENTER);
			moveHandle.setImageDrawable(LocaleManager.getThemeTintedDrawable(context, R.drawable.ic_move_handle));
			root.addView(moveHandle, lpV);

			CardViewHolder card = new CardViewHolder(root, visibilityButton, lockButton, cardPreview);
			bindListeners(card, false, false, moveHandle);
			return card;
		} else {
			// Spacer
			TextView textView = ViewUtils.newGravityTextView(context, Gravity.CENTER_HORIZONTAL);
			int px4dp = LocaleManager.dpToPx(context, 4);
			textView.setPadding(px4dp, 2 * px4dp, px4dp, px4dp);
			textView.setText(LocaleManager.getString2(context, 174));
			ViewUtils.setTextSizeRes(textView, R.dimen.base_text_small_size);
			CardViewHolder card = new CardViewHolder(textView, null, null, null);
			bindListeners(card, false, false, null);
			return card;
		}
	}

	public int getItemWidth(Context context) {
		// 画面サイズに応じてサイズを変える
		int wLp, wCp;
		// The total is two side columns plus the preview: 48*2+64 = 160dp on smaller screens,
		// 64*2+100 = 228dp on large ones.
		if (DisplayUtil.getScreenSizeClass(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			wLp = LocaleManager.dpToPx(context, 64);
			wCp = LocaleManager.dpToPx(context, 100);
		} else {
			wLp = LocaleManager.dpToPx(context, 48);
			wCp = LocaleManager.dpToPx(context, 64);
		}
		return wLp * 2 + wCp;
	}

	@Override
	public void onBindViewHolder(CardViewHolder holder, int position) {
		// スペーサーにはボタンがない
		if (holder.visibilityButton != null) {
			Context context = holder.itemView.getContext();

			// 位置に対応するレイヤー (範囲外なら null)
			PhotoItem card = getCardAt(position);
			if (card != null) {
				// 可視・非表示
				holder.visibilityButton.setTag(card);
				holder.visibilityButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context,
					card.isVisible() ? R.drawable.ic_visibility_on : R.drawable.ic_visibility_off));

				// ロック・非ロック
				holder.lockButton.setTag(card);
				// Selected is set before the drawable because the drawable choice reads it.
				holder.lockButton.setSelected(card.isLocked());
				holder.lockButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context,
					holder.lockButton.isSelected() ? R.drawable.ic_lock : R.drawable.ic_unlock));

				// プレビュー
				holder.preview.setCard(card);
			} else {
				// 可視・不可視
				holder.visibilityButton.setTag(null);
				holder.visibilityButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context,
					R.drawable.ic_visibility_on));

				// ロック・非ロック
				holder.lockButton.setTag(null);
				holder.lockButton.setImageDrawable(LocaleManager.getThemeTintedDrawable(context,
					R.drawable.ic_unlock));
				holder.lockButton.setSelected(false);

				// プレビュー
				holder.preview.setCard(null);
			}
		}
	}

	/**
	 * Toggles visibility, rebinds every row and pushes a history step; the lock listener does the
	 * same but records no history.
	 */
	private final View.OnClickListener visibilityClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			PhotoItem card = (PhotoItem) view.getTag();
			if (card != null) {
				boolean visible = card.isVisible();
				card.setVisible(!visible);
				notifyDataSetChanged();
				owner.notifyStateChanged();
				owner.pushHistory();
			}
		}
	};
	private final View.OnClickListener lockClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			PhotoItem card = (PhotoItem) view.getTag();
			if (card != null) {
				boolean locked = card.isLocked();
				card.setLocked(!locked);
				notifyDataSetChanged();
				owner.notifyStateChanged();
			}
		}
	};

	private final View.OnClickListener cardClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			CardPreview preview = (CardPreview) view;
			PhotoItem item = preview.getCard();
			if (item != null) {
				// In select mode the tap toggles this layer within the selection; otherwise it
				// becomes the only selected layer.
				if (selectMode) {
					owner.toggleLayer(item, true);
					owner.notifyStateChanged();
				} else {
					// 従来のレイヤー単一選択にする
					owner.selectLayer(item, true);
					owner.notifyStateChanged();
				}
			}
		}
	};

	/**
	 * The three view fields are null for spacer rows.
	 */
	public static class CardViewHolder extends TouchAwareAdapter.ItemViewHolder {

		public final ImageButton visibilityButton;
		public final ImageButton lockButton;
		public final CardPreview preview;

		public CardViewHolder(View itemView,
			ImageButton visibilityButton, ImageButton lockButton,
			CardPreview preview)
		{
			super(itemView);
			this.visibilityButton = visibilityButton;
			this.lockButton = lockButton;
			this.preview = preview;
		}

		@Override
		public void onItemClear() {
			itemView.setBackgroundColor(0); // Color.TRANSPARENT
		}

		@Override
		public void onItemSelected() {
			// Highlight shown while the row is being dragged. onItemClear clears it to transparent.
			itemView.setBackgroundColor(LocaleManager.getColorCompat(itemView.getContext(), R.color.common_dnd_bg));
		}
	}

	/**
	 * Square view that draws a scaled copy of a layer, a border in the accent colour when the
	 * layer is selected, and a filled corner triangle for group layers.
	 */
	private static class CardPreview extends View {

		private PhotoItem card;
		private final Paint strokePaint;
		private final RectF cardBounds;
		private final int maskColor, accentColor;
		private final int padding; // 4dp
		private final int strokeWidth;
		private final Path arrowPath;

		public CardPreview(Context context) {
			super(context);

			// ビューの描画
			strokePaint = new Paint();
			strokePaint.setAntiAlias(true);
			strokePaint.setDither(false);
			strokePaint.setFilterBitmap(true);
			maskColor = LocaleManager.getColorCompat(context, R.color.common_mask_medium);
			accentColor = LocaleManager.getDialogStyleFromAttr(context, R.attr.colorAccent);
			strokeWidth = LocaleManager.dpToPx(context, 3);

			padding = LocaleManager.dpToPx(context, 4);
			cardBounds = new RectF();

			// figure mark
			int arrowLength = LocaleManager.dpToPx(context, 16);
			arrowPath = new Path();
			arrowPath.moveTo(padding, padding);
			arrowPath.lineTo(padding + arrowLength, padding);
			arrowPath.lineTo(padding, padding + arrowLength);
			arrowPath.close();
		}

		public PhotoItem getCard() {
			return card;
		}

		@Override
		public void onAttachedToWindow() {
			super.onAttachedToWindow();
			ViewUtils.forceSoftwareLayerIfAccelerated(this);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Read before the null check so the same sizes serve the fit below and the border.
			float vw = getWidth();
			float vh = getHeight();
			if (card == null) {
				return;
			}
			canvas.save();

			// レイヤーのビュー内配置座標族の計算
			canvas.translate(padding, padding);

			// カードのバウンド取得
			card.getSortedBounds(cardBounds);
			float drawX = (vw - 2 * padding); // パディング分を除いた表示部の幅
			float drawY = (vh - 2 * padding); // パディング分を除いた表示部の高さ
			// Fits the layer's bounds into the padded area and centres them; e.g. a 100x100 view
			// with padding 4 leaves 92x92, and a 200x100 layer gives s = 0.46 and dy = 46, so it
			// shifts down 23. Sizes below 1 are treated as 1 to avoid dividing by zero.
			float sX = drawX / Math.max(cardBounds.width(), 1); // カードの幅 1 に対し、スケーリング後幅 sX となる倍率
			float sY = drawY / Math.max(cardBounds.height(), 1); // カードの高さ 1 に対し、スケーリング後高さ sY となる倍率
			float s = Math.min(sX, sY); // 小さい方を取得 (全体が収まる)
			float dx = drawX - cardBounds.width() * s; // 変形後の幅を表示部幅から減算
			float dy = drawY - cardBounds.height() * s;
			canvas.translate(dx / 2, dy / 2);
			canvas.scale(s, s);
			canvas.translate(-cardBounds.left, -cardBounds.top);

			// 座標族の回転軸
			canvas.rotate(-card.getRotation(), card.getCenterX(), card.getCenterY());

			// [注] レイヤーのカード本体の描画でプレビューへの画像描画が行われる
			card.drawContent(canvas, BitmapFilterQuirks.needsFilterWorkaround(false), true);
			// Restored before the border so the border is drawn in plain view pixels.
			canvas.restore();

			// 境界線矩形
			strokePaint.setColor(card.isSelected() ? accentColor : maskColor);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setStrokeWidth(strokeWidth);
			// Insets by half the stroke so the whole stroke lies inside the view.
			int s2 = strokeWidth / 2;
			canvas.drawRect(s2, s2, vw - s2, vh - s2, strokePaint);

			if (card instanceof GroupLayer) {
				// 左上の小マーク
				strokePaint.setStyle(Paint.Style.FILL);
				canvas.drawPath(arrowPath, strokePaint);
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int size = ViewUtils.resolveMeasuredSize(getSuggestedMinimumWidth(), widthMeasureSpec);
			// Height is set to the resolved width, which keeps the preview square.
			setMeasuredDimension(size, size);
		}

		public void setCard(PhotoItem card) {
			this.card = card;
			// postInvalidate only queues a redraw, so it may be called from any thread.
			postInvalidate();
		}
	}
}
