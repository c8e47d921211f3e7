/*
 * Fills dst with a solid color and paints the source through a grid of rounded cells, so the gaps
 * become colored lines. It reuses the same paint, path and bounds on every call and resets the
 * path each time. The source is drawn at its own coordinates with no fitting or scaling, and the
 * method returns null instead of a painted rectangle.
 */
package app.effect.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import app.filter.ColorParam;
import app.filter.ImageFilter;
import app.filter.IntParam;
import lib.image.bitmap.BitmapUtils;
import app.res.LocaleManager;

class GridFilter extends ImageFilter {

    private final RectF bounds;
    private final Paint paint;
    private final Path path;

    public GridFilter(Context context, String id, String name) {
        super(context, id, name);

        // A single listener instance is shared by the rows and columns parameters.
        IntParam.GridParamListener listener = new IntParam.GridParamListener();

        IntParam rowsParam = new IntParam("Rows", LocaleManager.getString2(context, 157), 1, 20, 3);
        rowsParam.addListener(listener);
        addParam(rowsParam);
        IntParam columnsParam = new IntParam("Columns", LocaleManager.getString2(context, 158), 1, 20, 2);
        columnsParam.addListener(listener);
        addParam(columnsParam);
        IntParam thicknessParam = new IntParam("Thickness", LocaleManager.getString2(context, 151), 1, 100, 30);
        thicknessParam.setScale(100);
        addParam(thicknessParam);
        IntParam roundParam = new IntParam("Round", LocaleManager.getString2(context, 156), 0, 100, 15);
        roundParam.setScale(100);
        addParam(roundParam);
        addParam(new ColorParam("Color", LocaleManager.getString2(context, 135), 0xFFFFFFFF, 11));

        paint = createPaint();
        paint.setStyle(Paint.Style.FILL);

        path = new Path();
        bounds = new RectF();
    }

    @Override
    public Rect applyFilter(Bitmap src, Bitmap dst, boolean preview) {
        int rows = ((IntParam) getParam(0)).getValue();
        int columns = ((IntParam) getParam(1)).getValue();
        int thicknessPer = ((IntParam) getParam(2)).getValue();
        int roundPer = ((IntParam) getParam(3)).getValue();
        int color = ((ColorParam) getParam(4)).getValue();

        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        // Gap width: a 600x400 source with thickness 30 and a 3x2 grid gives 400*30/200/3 = 20 px,
        // so the gaps shrink as the cell count grows.
        float p = Math.min(srcWidth, srcHeight) * thicknessPer / 200f / Math.max(rows, columns);

        Canvas canvas = new Canvas(dst);
        // SRC mode replaces every dst pixel, alpha included, with the line color.
        canvas.drawColor(color, PorterDuff.Mode.SRC);

        path.reset();

        // With columns+1 gaps: (600 - 20*3)/2 = 270 wide, and (400 - 20*4)/3 ≈ 106.7 tall.
        float cellWidth = (srcWidth - p * (columns + 1)) / columns;
        float cellHeight = (srcHeight - p * (rows + 1)) / rows;
        // At 100 the radius reaches half the cell's shorter side; 106.7*15/200 = 8 for the
        // default.
        float round = Math.min(cellWidth, cellHeight) * roundPer / 200;

        float y = p;
        for (int r = 0; r < rows; r++) {
            float x = p;
            for (int c = 0; c < columns; c++) {
                bounds.set(x, y, x + cellWidth, y + cellHeight);
                path.addRoundRect(bounds, round, round, Path.Direction.CW);
                x += cellWidth + p;
            }
            y += cellHeight + p;
        }

        // With no shader matrix, each canvas pixel samples the same source pixel, so each cell
        // shows the part of the photo beneath it.
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawPath(path, paint);
        paint.setShader(null);

        BitmapUtils.releaseCanvas(canvas);

        return null;
    }

    @Override
    public int getFlags() {
        return 2049;
    }
}
