package app.drawing;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import app.res.LocaleManager;

/**
 * Registry of the shape kinds by type name (what getTypeName returns and state saves as
 * "shapeType"), in picker order, and of the text warp presets. Soft masks (tilt-shift) are
 * listed only for the filter area picker.
 */
public final class ShapeFactory {

	private static final String[] NAMES = {
		"Rectangle", "Circle", "Oval", "Triangle", "Polygon", "Star", "Arrow", "ZigZag", "Ring", "Gear", "Bevel", "Label"
	};
	private static final String[] MASK_NAMES = {"TiltShiftCircle", "TiltShiftLineOne"};

	private static ShapeFactory instance;

	public static synchronized ShapeFactory getInstance(Context context) {
		if (instance == null) instance = new ShapeFactory();
		return instance;
	}

	/** Index of the default shape in a loaded list. */
	public static int getDefaultIndex() {
		return 0;
	}

	private ShapeLayer make(Context context, String name) {
		switch (name) {
			case "Rectangle": return new PathShape2(context);
			case "Circle": return new CircleShape(context);
			case "Oval": return new OvalShape(context);
			case "Triangle": return new TriangleShape(context);
			case "Polygon": return new PolygonShape(context);
			case "Star": return new StarShape(context);
			case "Arrow": return new ArrowShape(context);
			case "ZigZag": return new SidesShape(context);
			case "Ring": return new OpacityShape(context);
			case "Gear": return new RoundShape(context);
			case "Bevel": return new AdjustShape(context);
			case "Label": return new TextLayer(context);
			case "TiltShiftCircle": return new TiltShiftCircle(context);
			case "TiltShiftLineOne": return new TiltShiftLine(context);
			default: return null;
		}
	}

	/**
	 * A new shape of the named kind with its per-type defaults read from decoration (when given).
	 * An unknown name gives null when strict, else the default shape.
	 */
	public ShapeLayer createShape(Context context, String name, IntStore decoration, boolean strict) {
		ShapeLayer shape = name == null ? null : make(context, name);
		if (shape == null) {
			if (strict) return null;
			shape = make(context, NAMES[getDefaultIndex()]);
		}
		shape.setDecoration(decoration);
		shape.loadSettings();
		return shape;
	}

	/** Fills list with one shape of each kind (plus the soft masks when withMasks); returns the default index. */
	public int loadShapes(Context context, ArrayList<ShapeLayer> list, IntStore decoration, boolean withMasks) {
		list.clear();
		for (String name : NAMES) {
			list.add(createShape(context, name, decoration, true));
		}
		if (withMasks) {
			for (String name : MASK_NAMES) {
				list.add(createShape(context, name, decoration, true));
			}
		}
		return getDefaultIndex();
	}

	public static String nameOf(ShapeLayer shape) {
		return shape == null ? "" : shape.getTypeName();
	}

	public static boolean isSameShape(ShapeLayer a, ShapeLayer b) {
		return a != null && b != null && a.getTypeName().equals(b.getTypeName());
	}

	/** One entry of the shape picker. */
	public static final class Item {
		private final String name;
		private final ShapeLayer sample;

		Item(String name, ShapeLayer sample) {
			this.name = name;
			this.sample = sample;
		}

		public String getName() {
			return name;
		}

		public Drawable getIcon(Context context) {
			return sample.createIcon(context);
		}
	}

	public ArrayList<Item> getItems(Context context) {
		ArrayList<Item> items = new ArrayList<>();
		for (String name : NAMES) {
			items.add(new Item(name, make(context, name)));
		}
		return items;
	}

	/** A text warp preset: its name (WarpSettings.setPresetName) and icon of its envelope. */
	public static final class Preset {
		public final String name;

		Preset(String name) {
			this.name = name;
		}

		public Drawable getDrawable(Context context) {
			int size = LocaleManager.dpToPx(context, 24);
			float inset = size / 8f;
			Path path = new Path();
			WarpSettings.buildEnvelope(name, 50, path, new RectF(inset, inset * 2, size - inset, size - inset * 2));
			return new PathDrawable(context, path, size, size);
		}
	}

	public List<Preset> getPresets(Context context) {
		ArrayList<Preset> list = new ArrayList<>();
		for (String name : WarpSettings.PRESETS) {
			list.add(new Preset(name));
		}
		return list;
	}
}
