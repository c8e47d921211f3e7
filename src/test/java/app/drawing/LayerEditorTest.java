package app.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Two objects in a LayerEditor: add, select by touch, reorder, group, merge, apply into one bitmap layer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerEditorTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private PathShape2 square(int color) {
		PathShape2 shape = new PathShape2(context);
		shape.setStrokeThickness(0);
		shape.setFillColors(new ColorValue(color, color));
		return shape;
	}

	private static Bitmap merge(LayerEditor editor) {
		Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		editor.drawOtherLayers(new Canvas(bitmap), null, true);
		return bitmap;
	}

	@Test
	public void addSelectReorderAndMerge() {
		LayerEditor editor = new LayerEditor(context);
		editor.setCanvasSize(100, 100);
		PathShape2 red = square(Color.RED);
		PathShape2 blue = square(Color.BLUE);
		// each lays itself out at its 3:2 ratio, centred: red 0..75 x 5..55, blue 20..100 x 43..97
		editor.addLayerFitted(red, new Rect(0, 0, 75, 60));
		editor.addLayerFitted(blue, new Rect(20, 40, 100, 100));
		assertSame(blue, editor.getSingleSelected());

		Bitmap merged = merge(editor);
		assertEquals(Color.BLUE, merged.getPixel(50, 50));
		assertEquals(Color.RED, merged.getPixel(20, 20));
		assertEquals(0, Color.alpha(merged.getPixel(90, 10)));

		// a touch where only the red square is selects it
		editor.handleTouchDown(1f, 10, 10, 10, 10);
		editor.handleTouchAction(1f, 10, 10);
		assertSame(red, editor.getSingleSelected());

		// the layer list shows the top layer first: move red (row 1) to the top (row 0)
		assertTrue(editor.getAdapter().onItemMove(1, 0));
		assertSame(red, editor.getLayers().get(1));
		assertEquals(Color.RED, merge(editor).getPixel(50, 50));

		editor.selectAll(false);
		assertTrue(editor.canGroupSelection());
		editor.groupSelected(context, new Rect(0, 0, 100, 100));
		assertEquals(1, editor.getLayerCount());
		assertTrue(editor.getLayers().get(0) instanceof GroupLayer);
		merged = merge(editor);
		assertEquals(Color.RED, merged.getPixel(50, 50));
		assertEquals(Color.BLUE, merged.getPixel(90, 90));

		// applying all objects leaves one bitmap layer with the same picture
		editor.applyAll(context);
		assertEquals(1, editor.getLayerCount());
		assertTrue(editor.getLayers().get(0) instanceof BitmapCard);
		merged = merge(editor);
		assertEquals(Color.RED, merged.getPixel(50, 50));
		assertEquals(Color.BLUE, merged.getPixel(90, 90));
		assertEquals(0, Color.alpha(merged.getPixel(90, 10)));
	}
}
