/*
 * Draws the bitmap fitted and centred in the view, then overlays, in image pixels, the mask chosen
 * by mode: the crop frame, the attached shape's outline, or the committed brush strokes plus the
 * stroke in progress. Touch events are routed by the same mode: shape gestures go to the
 * ShapeLayer, crop gestures move the edges of rect, and brush gestures build a PathItem that is
 * appended to paths on release. Screen points become image points through getImageRect and
 * getScale, so layout size and bitmap size must both be known first. paths works as an undo stack
 * with redoPaths beside it, and each change reports the new stroke count to the listener. Drawing
 * can be synchronized on an outside lock and can be kept running every frame by the redraw loop.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Path;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.drawing.PathItem;
import app.drawing.PictureGuides;
import app.drawing.ShapeLayer;
import core.editor.PhotoView;

/**
 * Small editing view of the object filter screen (FilterEditView): shows one bitmap (with flip
 * and alpha) and the mask that limits the filter, either brush strokes (PathItem list with undo)
 * or a shape. Mode 1 = crop area (getRect, a frame whose corners and edges are dragged), 2 =
 * shape mask, 3 = brush mask; brush mode 1 brush, 2 lasso (a filled closed area), 3 eraser, 4
 * move (no stroke).
 */
public class PhotoEditView extends View {

    /**
     * Receives paths.size() after each change to the stroke list: undo, redo, a committed stroke,
     * setPathItemList and replaceBitmap with reset.
     */
    public interface OnHistoryListener {
        void onCountChanged(int count);
    }

    /**
     * Zoomed view of the touch point shown while painting.
     */
    public class Magnifier {
        private ViewGroup root;
        /**
         * drawMagnifier multiplies this by the display density and halves it to get the circle
         * radius in view pixels.
         */
        private int size;
        private boolean enabled;

        public void setRootCoordinatorLayout(ViewGroup root) {
            this.root = root;
        }

        public void configure(int size, boolean enabled) {
            this.size = size;
            this.enabled = enabled;
        }

        /**
         * drawContent also needs a stroke in progress before it shows the magnifier.
         */
        boolean isActive() {
            return enabled && size > 0;
        }
    }

    /** Alignment guides over the bitmap, for the shape. */
    private class ShapeGuides extends PictureGuides {
        ShapeGuides(Context context) {
            super(context);
        }

        @Override
        protected RectF getPictureBounds() {
            // This reads the view's current bitmap, so it must not run while that field is null.
            return new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    private final Magnifier magnifier = new Magnifier();
    private final ShapeGuides shapeGuides;
    /**
     * True only when handleDown took the touch; only then do moves and the release reach the
     * shape.
     */
    private boolean shapeDragging;
    private final HandleProvider brushHandle = new HandleProvider();
    /**
     * Committed strokes in drawing order; the last one is the first undone.
     */
    private final ArrayList<PathItem> paths = new ArrayList<>();
    /**
     * Undone strokes, the last undone at the end, so redo restores them in reverse order of undo.
     */
    private final ArrayList<PathItem> redoPaths = new ArrayList<>();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Passed to PathItem.draw beside maskPaint; with CLEAR it removes pixels inside the layer
     * instead of painting them.
     */
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;
    private ShapeLayer shape;
    private OnHistoryListener listener;
    /**
     * When set, drawContent runs while holding this monitor, so other code synchronizing on the
     * same object cannot run at the same time.
     */
    private Object drawingLock;
    /**
     * Crop area in image pixels.
     */
    private Rect rect = new Rect();
    private int mode = 1;
    private int brushMode = 1;
    private int brushSize = 30;
    private int brushHardness = 100;
    private int lassoHardness = 100;
    private int eraserSize = 30;
    private int eraserHardness = 100;
    private int shapeHardness = 100;
    private boolean inverted;
    private String shapeAlignGuide = "";
    private String shapeDisabledHandles = "";
    private int bitmapAlpha = 255;
    private boolean flipX;
    private boolean flipY;
    private boolean drawEnabled = true;
    private boolean redrawLoop;
    /**
     * Stroke between ACTION_DOWN and its release; it is added to paths only when the gesture ends.
     */
    private PathItem currentPath;
    /**
     * Last stroke point in image pixels, handle offset included; it filters repeated move events
     * and centres the magnifier.
     */
    private float touchX;
    private float touchY;
    /** Crop frame edges held by the drag: left, top, right, bottom. */
    private final boolean[] rectEdges = new boolean[4];

    public PhotoEditView(Context context) {
        super(context);
        shapeGuides = new ShapeGuides(context);
        // Red at half alpha, so the photo stays visible under the mask.
        maskPaint.setColor(0x80ff0000);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public Magnifier getMagnifier() {
        return magnifier;
    }

    public HandleProvider getBrushHandle() {
        return brushHandle;
    }

    public void setEventListener(OnHistoryListener listener) {
        this.listener = listener;
    }

    //
    // Bitmap
    //

    /**
     * The bitmap is shown, not owned. reset drops the mask strokes of the previous bitmap.
     */
    public void replaceBitmap(Bitmap bitmap, boolean reset) {
        this.bitmap = bitmap;
        // Without reset, strokes and crop area stay; they are in image pixels, so they only line
        // up with a bitmap of the same size.
        if (reset) {
            paths.clear();
            redoPaths.clear();
            if (bitmap != null) {
                // With a null bitmap the crop area keeps its old value.
                rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
            notifyCount();
        }
        postInvalidate();
    }

    public void clearBitmap() {
        bitmap = null;
        postInvalidate();
    }

    public void setDrawingLockObject(Object lock) {
        drawingLock = lock;
    }

    public void setOnDrawEnabled(boolean enabled) {
        drawEnabled = enabled;
        postInvalidate();
    }

    public void startRedrawLoop() {
        // onDraw posts the next frame itself while this is set, but only after a draw that got
        // past its early return.
        redrawLoop = true;
        postInvalidate();
    }

    public void stopRedrawLoop() {
        redrawLoop = false;
        postInvalidate();
    }

    public void scheduleRedraw() {
        postInvalidate();
    }

    public int getBitmapAlpha() {
        return bitmapAlpha;
    }

    public void setBitmapAlpha(int alpha) {
        // Setters in this group do not redraw; the change shows on the next draw.
        bitmapAlpha = alpha;
    }

    public boolean getFlipX() {
        return flipX;
    }

    public void setFlipX(boolean flip) {
        flipX = flip;
    }

    public boolean getFlipY() {
        return flipY;
    }

    public void setFlipY(boolean flip) {
        flipY = flip;
    }

    public Rect getRect() {
        // Copies in both directions, so callers cannot change the crop area without setRect.
        return new Rect(rect);
    }

    public void setRect(Rect rect) {
        this.rect = new Rect(rect);
    }

    //
    // Mask
    //

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getBrushMode() {
        return brushMode;
    }

    public void setBrushMode(int mode) {
        brushMode = mode;
    }

    public int getBrushSize() {
        return brushSize;
    }

    public void setBrushSize(int size) {
        brushSize = size;
    }

    public int getBrushHardness() {
        return brushHardness;
    }

    public void setBrushHardness(int hardness) {
        brushHardness = hardness;
    }

    public int getLassoHardness() {
        return lassoHardness;
    }

    public void setLassoHardness(int hardness) {
        lassoHardness = hardness;
    }

    public int getEraserSize() {
        return eraserSize;
    }

    public void setEraserSize(int size) {
        eraserSize = size;
    }

    public int getEraserHardness() {
        return eraserHardness;
    }

    public void setEraserHardness(int hardness) {
        eraserHardness = hardness;
    }

    public int getShapeHardness() {
        return shapeHardness;
    }

    public void setShapeHardness(int hardness) {
        shapeHardness = hardness;
        // The stored value is also applied again by attachShape, so it carries over to a shape
        // attached later.
        if (shape != null) {
            shape.setHardness(hardness);
        }
        postInvalidate();
    }

    public boolean getInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public void toggleInverted() {
        inverted = !inverted;
        postInvalidate();
    }

    public String getShapeAlignGuide() {
        return shapeAlignGuide;
    }

    public void setShapeAlignGuide(String guide) {
        shapeAlignGuide = guide;
        shapeGuides.setGuides(guide);
    }

    public String getShapeDisabledHandles() {
        return shapeDisabledHandles;
    }

    public void setShapeDisabledHandles(String handles) {
        shapeDisabledHandles = handles;
        if (shape != null) {
            shape.setHandles(handles);
        }
        postInvalidate();
    }

    public ArrayList<PathItem> getPathItemList() {
        // Each entry is rebuilt with the PathItem constructor that takes a PathItem, so the caller
        // gets its own list.
        final ArrayList<PathItem> copy = new ArrayList<>();
        for (PathItem p : paths) {
            copy.add(new PathItem(p));
        }
        return copy;
    }

    public void setPathItemList(ArrayList<PathItem> list) {
        // Loading a list drops the redo history; a null list leaves no strokes.
        paths.clear();
        redoPaths.clear();
        if (list != null) {
            for (PathItem p : list) {
                paths.add(new PathItem(p));
            }
        }
        notifyCount();
    }

    public ShapeLayer getShapeObject() {
        return shape;
    }

    /**
     * newBitmap places the shape over the middle half of the bitmap.
     */
    public void attachShape(ShapeLayer item, boolean newBitmap) {
        shape = item;
        if (item != null) {
            // Stored hardness and disabled handles are pushed onto every new shape, so they
            // survive a change of shape.
            item.setHardness(shapeHardness);
            item.setHandles(shapeDisabledHandles);
            item.setHost(shapeGuides);
        }
        if (item != null && newBitmap && bitmap != null) {
            final float w = bitmap.getWidth();
            final float h = bitmap.getHeight();
            // For a 400 x 200 bitmap the bounds are 100, 50, 300, 150.
            item.setBounds(w / 4f, h / 4f, w * 3f / 4f, h * 3f / 4f);
        }
        postInvalidate();
    }

    public void undo() {
        if (!paths.isEmpty()) {
            redoPaths.add(paths.remove(paths.size() - 1));
            notifyCount();
            postInvalidate();
        }
    }

    public void redo() {
        if (!redoPaths.isEmpty()) {
            paths.add(redoPaths.remove(redoPaths.size() - 1));
            notifyCount();
            postInvalidate();
        }
    }

    public int getBrushUndoCount() {
        return paths.size();
    }

    public int getBrushRedoCount() {
        return redoPaths.size();
    }

    private void notifyCount() {
        if (listener != null) {
            listener.onCountChanged(paths.size());
        }
    }

    //
    // Display
    //

    public float getScale() {
        // Before layout or without a bitmap the scale is 1.
        if (bitmap == null || getWidth() <= 0 || getHeight() <= 0) {
            return 1f;
        }
        // The smaller ratio makes the whole bitmap fit: a 1080 x 1920 view and a 4000 x 3000
        // bitmap give min(0.27, 0.64) = 0.27.
        return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
    }

    /** Puts the crop area back round the whole bitmap. */
    public void fitToView() {
        if (bitmap != null) {
            rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        postInvalidate();
    }

    private RectF getImageRect() {
        final float s = getScale();
        final float w = bitmap.getWidth() * s;
        final float h = bitmap.getHeight() * s;
        // Centring: with the example above the image is 1080 x 810 and its top is (1920 - 810) / 2
        // = 555.
        final float left = (getWidth() - w) / 2f;
        final float top = (getHeight() - h) / 2f;
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Returning here also skips the redraw loop's next frame until something else invalidates.
        if (!drawEnabled || bitmap == null) {
            return;
        }
        if (drawingLock != null) {
            synchronized (drawingLock) {
                drawContent(canvas);
            }
        } else {
            drawContent(canvas);
        }
        if (redrawLoop) {
            postInvalidateOnAnimation();
        }
    }

    private void drawContent(Canvas canvas) {
        // Drawing a recycled bitmap throws, so nothing is drawn in that case.
        if (bitmap.isRecycled()) {
            return;
        }
        final RectF dst = getImageRect();
        final float s = getScale();
        canvas.save();
        // Only the bitmap is flipped; the mask is drawn after restore and keeps its orientation.
        canvas.scale(flipX ? -1 : 1, flipY ? -1 : 1, dst.centerX(), dst.centerY());
        bitmapPaint.setAlpha(bitmapAlpha);
        canvas.drawBitmap(bitmap, null, dst, bitmapPaint);
        canvas.restore();
        canvas.save();
        canvas.translate(dst.left, dst.top);
        // From here the canvas works in image pixels, the coordinate space of strokes, rect and
        // shape.
        canvas.scale(s, s);
        if (mode == 3) {
            // The offscreen layer keeps the CLEAR paint from erasing the bitmap below; it only
            // removes mask pixels.
            final int layer = canvas.saveLayer(0, 0, bitmap.getWidth(), bitmap.getHeight(), null);
            for (PathItem p : paths) {
                p.draw(canvas, maskPaint, clearPaint, true);
            }
            if (currentPath != null) {
                currentPath.draw(canvas, maskPaint, clearPaint, true);
            }
            canvas.restoreToCount(layer);
        } else if (mode == 2 && shape != null) {
            // On screen the shape shows its outline and knobs over the bitmap, not its fill.
            canvas.scale(1f / s, 1f / s);
            // The shape is given the scale as an argument, so the canvas has only the image offset
            // applied here.
            shape.drawItem(canvas, s, 0, 0, false);
        } else if (mode == 1) {
            PhotoView.drawCropFrame(canvas, maskPaint, rect, bitmap.getWidth(), bitmap.getHeight(), s);
            // maskPaint is shared with the brush mask; setting it back keeps the strokes red
            // whatever the crop frame drawing left on it.
            maskPaint.setColor(0x80ff0000);
        }
        canvas.restore();
        canvas.save();
        canvas.translate(dst.left, dst.top);
        // Guides are drawn in view pixels with the image offset, outside the scaled canvas.
        shapeGuides.drawCanvasFrame(canvas, s, 0, 0);
        canvas.restore();
        if (currentPath != null && magnifier.isActive()) {
            drawMagnifier(canvas, dst, s);
        }
    }

    /**
     * While painting, a circle in the top left corner shows the bitmap and the mask around the
     * touch point at twice the view's zoom.
     */
    private void drawMagnifier(Canvas canvas, RectF dst, float s) {
        // For a size of 120 at density 2 the radius is 120 view pixels.
        final float r = magnifier.size * getResources().getDisplayMetrics().density / 2f;
        final float zoom = 2f;
        canvas.save();
        final Path clip = new Path();
        // The circle sits 8 pixels in from the top left corner.
        clip.addCircle(r + 8, r + 8, r, Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawColor(Color.BLACK);
        // Moves the touch point, scaled by s times the zoom, to the circle's centre.
        canvas.translate(r + 8 - touchX * s * zoom, r + 8 - touchY * s * zoom);
        canvas.scale(s * zoom, s * zoom);
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        final int layer = canvas.saveLayer(0, 0, bitmap.getWidth(), bitmap.getHeight(), null);
        for (PathItem p : paths) {
            p.draw(canvas, maskPaint, clearPaint, true);
        }
        // drawContent calls this only while currentPath is set.
        currentPath.draw(canvas, maskPaint, clearPaint, true);
        canvas.restoreToCount(layer);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Shape mode, then crop mode, then brushing; in move brush mode the touch is not consumed.
        if (bitmap != null && mode == 2 && shape != null) {
            return onShapeTouch(event);
        }
        if (bitmap != null && mode == 1) {
            return onRectTouch(event);
        }
        if (bitmap == null || mode != 3 || brushMode == 4) {
            return false;
        }
        final RectF dst = getImageRect();
        final float s = getScale();
        // brushSize is in view pixels, so the offset is divided by s: handle 3 gives (1, -1), and
        // with brushSize 30 and s 0.5 the point moves 60 image pixels right and 60 up.
        final float x = (event.getX() - dst.left) / s + brushHandle.getOffsetX() * brushSize / s;
        final float y = (event.getY() - dst.top) / s + brushHandle.getOffsetY() * brushSize / s;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                final boolean eraser = brushMode == 3;
                final int width = eraser ? eraserSize : brushSize;
                final int hardness = eraser ? eraserHardness : (brushMode == 2 ? lassoHardness : brushHardness);
                // The stroke width is converted to image pixels the same way, so a stroke looks as
                // wide on screen as the chosen size at any zoom.
                currentPath = new PathItem(getContext(), width / s, eraser ? 0 : (brushMode == 2 ? 2 : 1), hardness);
                currentPath.addPoint(x, y);
                touchX = x;
                touchY = y;
                postInvalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                // Moves that land on the same image point add nothing.
                if (currentPath != null && (x != touchX || y != touchY)) {
                    currentPath.addPoint(x, y);
                    touchX = x;
                    touchY = y;
                    postInvalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture is committed like a release.
            case MotionEvent.ACTION_CANCEL:
                if (currentPath != null) {
                    paths.add(currentPath);
                    // A new stroke ends the redo history.
                    redoPaths.clear();
                    currentPath = null;
                    notifyCount();
                    postInvalidate();
                }
                return true;
        }
        return false;
    }

    /**
     * A corner or edge of the crop area within 24 view pixels is dragged, in image pixels kept
     * inside the bitmap (as the photo view's crop frame).
     */
    private boolean onRectTouch(MotionEvent event) {
        final RectF dst = getImageRect();
        final float s = getScale();
        // Points are rounded and clamped to the bitmap, so the frame never leaves it.
        final int x = Math.max(0, Math.min(bitmap.getWidth(), Math.round((event.getX() - dst.left) / s)));
        final int y = Math.max(0, Math.min(bitmap.getHeight(), Math.round((event.getY() - dst.top) / s)));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // 24 view pixels in image pixels: at s 0.5 the slop is 48.
            final float slop = 24f / s;
            final boolean inX = x > rect.left - slop && x < rect.right + slop;
            final boolean inY = y > rect.top - slop && y < rect.bottom + slop;
            rectEdges[0] = inY && Math.abs(x - rect.left) < slop;
            rectEdges[1] = inX && Math.abs(y - rect.top) < slop;
            // Left wins over right and top over bottom when both are near, as on a narrow frame:
            // left 100, right 130, slop 48 and x 115 grab only the left edge.
            rectEdges[2] = inY && !rectEdges[0] && Math.abs(x - rect.right) < slop;
            rectEdges[3] = inX && !rectEdges[1] && Math.abs(y - rect.bottom) < slop;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Each edge stops 1 pixel before its opposite, so the frame stays at least 1 x 1.
            if (rectEdges[0]) rect.left = Math.min(x, rect.right - 1);
            if (rectEdges[1]) rect.top = Math.min(y, rect.bottom - 1);
            if (rectEdges[2]) rect.right = Math.max(x, rect.left + 1);
            if (rectEdges[3]) rect.bottom = Math.max(y, rect.top + 1);
            postInvalidate();
        }
        // Every event is consumed so the whole gesture stays with this view.
        return true;
    }

    /**
     * The shape is moved and sized by its handles (those its disabled handles leave).
     */
    private boolean onShapeTouch(MotionEvent event) {
        final RectF dst = getImageRect();
        final float s = getScale();
        // Shape coordinates are image pixels without the brush handle offset.
        final float x = (event.getX() - dst.left) / s;
        final float y = (event.getY() - dst.top) / s;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                shapeDragging = shape.handleDown(s, x, y, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (shapeDragging) {
                    shape.handleTouch(s, x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (shapeDragging) {
                    shape.handleUp(s, x, y);
                }
                shapeDragging = false;
                // Guide touch state is reset at the end of every gesture, dragged or not.
                shapeGuides.clearTouchState();
                break;
        }
        // Redraws after every event, including ones the shape did not take.
        postInvalidate();
        return true;
    }
}
