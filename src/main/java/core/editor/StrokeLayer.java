package core.editor;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

import java.util.ArrayList;

/**
 * A bitmap the photo view's brush pages paint on in image coordinates: the filter mask, the
 * cutout mask, the drawing layer and the clone layer. Strokes are lines of a given width,
 * hardness (100 = hard edge) and colour; an eraser stroke clears. Each finished stroke can be
 * undone; up to 20 states are kept as copies.
 */
public class StrokeLayer {
    private static final int MAX_STATES = 20;

    private Bitmap bitmap;
    private final ArrayList<Bitmap> undoStates = new ArrayList<>();
    private final ArrayList<Bitmap> redoStates = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private float lastX;
    private float lastY;
    private boolean painting;
    private boolean lasso;

    public StrokeLayer() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Makes a clear layer of the given size; an existing layer of that size is kept.
     */
    /**
     * Makes the layer a copy of src (the pixel and clone pages paint on a copy of the image).
     */
    public void copyFrom(Bitmap src) {
        release();
        bitmap = src.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void ensure(int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() != width || bitmap.getHeight() != height) {
            release();
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    public void release() {
        clearStates();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isEmpty() {
        if (bitmap == null) {
            return true;
        }
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int c : row) {
                if (Color.alpha(c) != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Clears the pixels, keeping the current state for undo.
     */
    public void clear() {
        if (bitmap != null) {
            pushState();
            bitmap.eraseColor(0);
        }
    }

    public void fill(int color) {
        if (bitmap != null) {
            pushState();
            bitmap.eraseColor(color);
        }
    }

    /**
     * Turns painted into clear and clear into painted (alpha only).
     */
    public void invert() {
        if (bitmap == null) {
            return;
        }
        pushState();
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();
        final int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                final int a = 255 - Color.alpha(row[x]);
                row[x] = Color.argb(a, 255, 255, 255);
            }
            bitmap.setPixels(row, 0, w, 0, y, w, 1);
        }
    }

    /**
     * Off draws hard pixel edges (the drawing page's antialias option).
     */
    public void setAntialias(boolean antialias) {
        paint.setAntiAlias(antialias);
    }

    public void begin(float x, float y, float width, int hardness, int color, boolean eraser) {
        begin(x, y, width, hardness, color, eraser, null);
    }

    /**
     * With a shader the stroke paints the shader's pixels (the clone brush copies the image this
     * way) instead of the colour.
     */
    public void begin(float x, float y, float width, int hardness, int color, boolean eraser, Shader shader) {
        if (bitmap == null) {
            return;
        }
        pushState();
        painting = true;
        lasso = false;
        paint.setStrokeWidth(Math.max(1f, width));
        paint.setColor(color);
        paint.setShader(shader);
        paint.setXfermode(eraser ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
        final float blur = Math.max(0f, (100 - hardness) / 100f * width / 2f);
        paint.setMaskFilter(blur > 0.5f ? new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL) : null);
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
        // A tap leaves a dot.
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawPoint(x, y, paint);
    }

    /**
     * A lasso stroke: the moves trace an outline (getLassoPath) and end() fills the closed area
     * with the colour; a hardness below 100 softens its edge by up to half of width.
     */
    public void beginLasso(float x, float y, float width, int hardness, int color) {
        if (bitmap == null) {
            return;
        }
        pushState();
        painting = true;
        lasso = true;
        paint.setColor(color);
        paint.setShader(null);
        paint.setXfermode(null);
        final float blur = Math.max(0f, (100 - hardness) / 100f * width / 2f);
        paint.setMaskFilter(blur > 0.5f ? new BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL) : null);
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    /**
     * The outline of the lasso being traced, or null when no lasso stroke is under way.
     */
    public Path getLassoPath() {
        return painting && lasso ? path : null;
    }

    public void moveTo(float x, float y) {
        if (!painting || bitmap == null) {
            return;
        }
        if (lasso) {
            path.lineTo(x, y);
            lastX = x;
            lastY = y;
            return;
        }
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawLine(lastX, lastY, x, y, paint);
        lastX = x;
        lastY = y;
    }

    public void end() {
        if (painting && lasso && bitmap != null) {
            path.close();
            paint.setStyle(Paint.Style.FILL);
            new Canvas(bitmap).drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
        painting = false;
        lasso = false;
    }

    public boolean isPainting() {
        return painting;
    }

    public void pushState() {
        if (bitmap == null) {
            return;
        }
        undoStates.add(bitmap.copy(Bitmap.Config.ARGB_8888, true));
        while (undoStates.size() > MAX_STATES) {
            undoStates.remove(0).recycle();
        }
        for (Bitmap b : redoStates) {
            b.recycle();
        }
        redoStates.clear();
    }

    public boolean undo() {
        if (undoStates.isEmpty() || bitmap == null) {
            return false;
        }
        redoStates.add(bitmap);
        bitmap = undoStates.remove(undoStates.size() - 1);
        return true;
    }

    public boolean redo() {
        if (redoStates.isEmpty() || bitmap == null) {
            return false;
        }
        undoStates.add(bitmap);
        bitmap = redoStates.remove(redoStates.size() - 1);
        return true;
    }

    public int getUndoCount() {
        return undoStates.size();
    }

    public int getRedoCount() {
        return redoStates.size();
    }

    public void clearStates() {
        for (Bitmap b : undoStates) {
            b.recycle();
        }
        for (Bitmap b : redoStates) {
            b.recycle();
        }
        undoStates.clear();
        redoStates.clear();
    }
}
