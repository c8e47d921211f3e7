/*
 * Keeps one set of shape layers per Context and shows a grid popup for picking one of them.
 * getInstance looks the set up in a weakly keyed map and builds it on first use by loading shapes
 * from ShapeFactory and wiring each to a shared ObjectPropertiesMenu. Callers then resolve shapes
 * by index or type name, with misses falling back to the default index, and showPicker reports a
 * changed selection through IndexListener.
 */
package app.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.drawing.CircleShape;
import app.drawing.ShapeFactory;
import app.drawing.ShapeLayer;
import app.storage.DisplayUtil;
import lib.ui.widget.OverflowPopup;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Context별 도형 인스턴스 캐시 + 도형 선택 피커.
 */
public class ShapeLibrary {

	/**
	 * Guards INSTANCES, because WeakHashMap is not synchronized on its own.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Keys are weak, so an entry goes away once its Context is collected. Values are weak too, so
	 * a library can be collected while its Context lives, and getInstance then builds a new one.
	 */
	private static final WeakHashMap<Context, WeakReference<ShapeLibrary>> INSTANCES = new WeakHashMap<>();

	/**
	 * 도형 선택 콜백.
	 */
	public interface IndexListener {
		void onShapeSelected(int newIndex);
	}

	private final ArrayList<ShapeLayer> shapes = new ArrayList<>();
	private final int initialIndex;
	private final int defaultIndex;

	/**
	 * loadShapes fills the list, and its return value becomes initialIndex, which is later handed
	 * to the picker adapter. Every shape shares one ObjectPropertiesMenu bound to anchorView, and
	 * circles are made non-rotatable.
	 */
	protected ShapeLibrary(Context context, View anchorView) {
		initialIndex = ShapeFactory.getInstance(context).loadShapes(context, shapes, null, false);
		defaultIndex = ShapeFactory.getDefaultIndex();
		ObjectPropertiesMenu shapeCallback = new ObjectPropertiesMenu(context, anchorView, null);
		for (ShapeLayer shape : shapes) {
			shape.setEventListener(shapeCallback);
			if (shape instanceof CircleShape) {
				shape.setRotatable(false);
			}
		}
	}

	public static ShapeLibrary getInstance(Context context, View anchorView) {
		synchronized (LOCK) {
			// anchorView only matters when no live instance exists for this context; a cached
			// instance keeps the anchor it was built with.
			WeakReference<ShapeLibrary> weakRef = INSTANCES.get(context);
			ShapeLibrary result = (weakRef != null) ? weakRef.get() : null;
			if (result != null) return result;
			result = new ShapeLibrary(context, anchorView);
			INSTANCES.put(context, new WeakReference<ShapeLibrary>(result));
			return result;
		}
	}

	/** 모든 도형의 상태/각도/반전을 기본값으로 리셋. */
	public void resetShapes() {
		// Resets the shared instances in place, so every holder of this context's library sees the
		// reset shapes.
		for (int i = 0; i < shapes.size(); ++i) {
			ShapeLayer item = shapes.get(i);
			item.onReset();
			item.setAngle(0.0f);
			item.setFlipX(false);
			item.setFlipY(false);
			item.fitLockRatio(false);
		}
	}

	/** 인덱스로 도형 이름 조회 (범위 밖이면 빈 문자열) */
	public String getShapeName(int index) {
		if (index >= 0 && index < shapes.size()) {
			return shapes.get(index).getTypeName();
		}
		return "";
	}

	/** 기본 도형 인덱스 */
	public int getDefaultIndex() { return defaultIndex; }

	/**
	 * 도형 피커 팝업 표시.
	 *
	 * @param context        UI 컨텍스트
	 * @param anchorView     팝업 앵커
	 * @param currentIndex   현재 선택 인덱스
	 * @param listener       선택 콜백
	 */
	public void showPicker(final Context context, View anchorView, final int currentIndex, final IndexListener listener) {
		final OverflowPopup popup = new OverflowPopup(context);
		final int colCount = 4;
		// Each column is 70dp on lower density classes and 80dp otherwise, so with 4 columns the
		// grid is at least 280dp or 320dp wide.
		final int itemCompatDp = DisplayUtil.getDensityClass(context) < 2 ? 70 : 80;
		IconGridAdapter adapter = new IconGridAdapter(context, shapes, initialIndex, currentIndex, colCount);
		// Any tap closes the popup, but the listener fires only when the tapped index differs from
		// currentIndex: tapping 3 while 3 is current just dismisses.
		adapter.setListener(index -> {
			popup.dismissPopup();
			if (currentIndex != index) {
				listener.onShapeSelected(index);
			}
		});
		RecyclerView list = ViewUtils.newVerticalRecyclerView(context);
		list.setScrollbarFadingEnabled(false);
		list.setLayoutManager(new GridLayoutManager(context, colCount));
		list.setAdapter(adapter);
		list.setMinimumWidth(LocaleManager.dpToPx(context, itemCompatDp * colCount));
		popup.setContentView(list);
		popup.showBelow(anchorView);
	}

	// ── 도형 조회 API ──

	/** 이름으로 인덱스 검색 (없으면 기본 인덱스 반환) */
	public int indexOfShape(String name) {
		// Returns the first match; since equals is called on each shape's name, a null name finds
		// nothing and yields defaultIndex.
		for (int i = 0; i < shapes.size(); ++i) {
			if (shapes.get(i).getTypeName().equals(name)) return i;
		}
		return defaultIndex;
	}

	/** 도형 아이콘 Drawable (인덱스 범위 밖이면 null) */
	public Drawable getShapeIcon(Context context, int index) {
		if (index >= 0 && index < shapes.size())
			return shapes.get(index).createIcon(context);
		return null;
	}

	/** 캐시된 도형 인스턴스 (인덱스 범위 밖이면 기본 도형 반환) */
	public ShapeLayer getShape(int index) {
		if (index >= 0 && index < shapes.size())
			return shapes.get(index);
		// Relies on defaultIndex being a valid position in the list.
		return shapes.get(defaultIndex);
	}
}
