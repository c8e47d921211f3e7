/*
 * Owns the image being edited with its undo history, draws it fitted or zoomed with optional
 * backgrounds, grid and magnifier, and runs per-page editing. Loading (loadInfo then deliver,
 * open, openRecent) and restoring funnel into setOriginal or restore, which reset history and page
 * state; an applied page edit goes through loadImage, one render method per layout id, then
 * commitBitmap. onDraw asks getDisplayBitmap for the image or a lazily rendered page preview, and
 * touches are mapped back to image coordinates and routed per page by onEditTouch. Pages follow
 * along through numbered ToolEvents, delivered on the main thread to listeners filtered by page
 * key and layout mask.
 */
package core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

import app.drawing.ColorValue;
import app.drawing.IntStore;
import app.drawing.LayerEditor;
import app.drawing.PhotoItem;
import app.drawing.PictureGuides;
import app.drawing.ShapeLayer;
import app.editor.BitmapHistory;
import app.editor.CurveController;
import app.editor.HandleProvider;
import app.editor.ImageInfo;
import app.editor.LoadBitmapInfo;
import app.editor.ToolEvent;
import app.filesaver.AutoFileSaver;
import app.filter.ImageFilter;
import app.metadata.DimensionValue;
import app.metadata.ImageOrientation;
import app.storage.StorageUtils;
import base.editor.result.HistogramResult;
import core.photo.view.LoadResult;
import lib.exception.LException;
import lib.exception.LFileDecodeException;
import lib.exception.LFileNotFoundException;
import lib.exception.LOutOfMemoryException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.LBitmapCodec;

/**
 * The editor canvas. Holds the image (BitmapHolder) with its undo history (BitmapHistory) and
 * ImageInfo, shows it zoomed and panned, and runs one edit mode per page: the page set with
 * setPage previews its edit live and loadImage applies it as a new history step. Pages hear
 * about changes through events (see ToolEvent) registered with addEventListener.
 *
 * Page layout ids: Home 1, Color 2, filters 4, Drawing 8, Pixel 16, Clone 32, Cutout 64,
 * Object 128, Rotation/Straighten 256, Crop 512, Resize/Fit 1024.
 */
public class PhotoView extends View {

    /**
     * Called on the main thread by dispatch; see addEventListener for how listeners are matched.
     */
    public interface EventListener {
        void onEvent(ToolEvent event);
    }

    /**
     * Receives errors from calls that do not throw, such as duplicateSelected and a filter tap
     * that re-renders.
     */
    public interface OnErrorListener {
        void onError(LException e);
    }

    /**
     * One registration: key is compared with the page key (null matches any), mask is ANDed with
     * the layout id and type must equal the event type.
     */
    private static class ListenerEntry {
        String key;
        int mask;
        int type;
        EventListener listener;
    }

    /**
     * The level under which saveTo stores a bitmap copy when the history keeps no persisted store;
     * restoreSession reads it back as r.level for restore.
     */
    private static final int SESSION_LEVEL = 100;

    /**
     * Posts events and filter previews produced on other threads to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guarded by its own monitor, since addEventListener and dispatch may run on different
     * threads.
     */
    private final ArrayList<ListenerEntry> listeners = new ArrayList<>();
    private OnErrorListener errorListener;

    /**
     * The current image. compareHolder holds the image shown in compare view, which
     * history.canRevertTo loads into it.
     */
    private final BitmapHolder holder;
    private final BitmapHolder compareHolder;
    private final BitmapHistory history = new BitmapHistory();
    private final ImageInfo imageInfo = new ImageInfo();
    private final AutoFileSaver autoSaver;
    private final ColorTuner colorTuner = new ColorTuner(this);
    private final HandleProvider brushHandle = new HandleProvider();
    private LayerEditor layerEditor;

    /**
     * Set by setOriginal and restore, cleared by clearCurrent; isLoaded also needs the holder to
     * have a bitmap.
     */
    private boolean loaded;
    private boolean modified;
    /**
     * Incremented on each bitmap change; getBitmapId is built from it.
     */
    private int bitmapSerial;
    /**
     * PhotoRegistry id of this image's recent session, or null; the store listener copies each
     * stored history step into that session.
     */
    private String recentId;
    /**
     * Copy of the source file made by saveMetadataCopy, reused while metaUri still equals the
     * image info's uri.
     */
    private String metaPath;
    private Uri metaUri;
    /**
     * 0 or less means the runtime's maximum heap is used, in loadInfo and getMaxResizePixels.
     */
    private long maxMemorySize;
    private boolean paused;

    // page
    private String pageKey = "Home";
    /**
     * pageKey and pageLayout name the current page; they select which listeners hear events and
     * which render, overlay and touch branch runs everywhere else.
     */
    private int pageLayout = 1;

    // view
    private float scale = 0;
    /**
     * scale above is 0 while the image is fitted to the view; maxScale caps setScale and pinching,
     * and setMaxScale keeps it at 1 or more.
     */
    private float maxScale = 4f;
    /**
     * Pan offset in view pixels added to the centred position; the pixel page's magnified modes
     * ignore it.
     */
    private float panX;
    private float panY;
    private int magnifierSize;
    private boolean magnifierEnabled;
    /**
     * Fills the whole view before the image is drawn, and the inside of the magnifier circle.
     */
    private int canvasBackgroundColor = 0xff202020;
    private boolean forceBitmapInterpolation;
    private int backgroundMode;
    /**
     * Percent of the 8 dp base cell; setBackgroundCheckerboardScale keeps it at 10 or more.
     */
    private int checkerboardScale = 100;
    private final int[] checkerboardColors = {0xffffffff, 0xffc0c0c0};
    /**
     * Grid cell size in image pixels; 0 in either direction turns the grid off.
     */
    private int gridWidth = 50;
    private int gridHeight = 50;
    private final int[] gridColors = {0x80ffffff, 0x80000000};
    private int gridPositionX;
    private int gridPositionY;
    private int viewMode = 1;
    private int compareMode = 2;
    private boolean showOriginal;
    /**
     * True between beginInteraction and endInteraction; the filter page's brush mask is tinted
     * over the image while it is set or a finger is down.
     */
    private boolean interacting;
    /**
     * false stops touches from editing or dragging handles; panning, pinching and taps still work.
     */
    private boolean interactive = true;
    /**
     * While set, touches do not edit and a tap reports the colour under it as event 21.
     */
    private boolean colorPickMode;
    /**
     * Together with menuBarVisible decides isPanelHidden; its negation is also passed to the
     * object layers' drawing.
     */
    private boolean popupActive;
    private boolean menuBarVisible = true;

    // preview of the current page
    private Bitmap preview;
    // set while setFilter renders the filter page's preview off the main thread
    private volatile boolean filterRendering;
    /**
     * Set whenever a page setting changes; getDisplayBitmap renders a new preview at the next draw
     * and clears it.
     */
    private boolean previewDirty = true;

    // filter page
    private ImageFilter filter;
    /**
     * The size last passed to filter.setSize; setFilter zeroes it when a different filter arrives,
     * so the new one is sized once.
     */
    private int filterWidth;
    private int filterHeight;
    /**
     * A movable item over the photo: on the filter page shown and draggable only while
     * overlayObjectEnabled, on the drawing page the shape being placed.
     */
    private PhotoItem overlayObject;
    private boolean overlayObjectEnabled;
    /**
     * Gets every touch first and is drawn over everything else.
     */
    private CurveController overlayController;
    private boolean previewEnabled;
    /**
     * When set the filter output has the source's width and height swapped, and the mask step of
     * renderFilter is skipped.
     */
    private boolean canvasSwapSize;
    /**
     * When set and a preview exists, onDraw shows source and preview side by side; resetPageState
     * clears it.
     */
    private boolean pairMode;
    private boolean pairSwap;
    private int filterMode = 1;
    private int filterBrushMode = 1;
    private int filterBrushSize = 40;
    private int filterBrushHardness = 100;
    private int filterLassoHardness = 100;
    private int filterEraserSize = 40;
    private int filterEraserHardness = 100;
    private boolean filterInverted;
    private PhotoItem filterShapeObject;
    private int filterShapeHardness = 100;
    /**
     * Tint of the brush mask overlay on the filter page, drawn at half alpha.
     */
    private int filterShapeMaskColor = 0x80ff0000;
    private String filterShapeAlignGuide = "";
    private String filterShapeDisabledHandles = "";
    /**
     * Brush mask of the filter page: its alpha picks where the filter result replaces the source,
     * reversed while filterInverted.
     */
    private final StrokeLayer filterMask = new StrokeLayer();

    // drawing page
    private final StrokeLayer drawingLayer = new StrokeLayer();
    private int drawingMode = 1;
    private int drawingBrushSize = 20;
    private int drawingBrushHardness = 100;
    private int drawingLassoHardness = 100;
    private int drawingEraserSize = 40;
    private int drawingEraserHardness = 100;
    private int drawingColor = Color.RED;
    private boolean drawingAntialias = true;
    private String overlayObjectAlignGuide = "";
    private String overlayObjectDisabledHandles = "";

    // pixel page
    private final StrokeLayer pixelLayer = new StrokeLayer();
    private int pixelMode = 1;
    private int pixelBrushSize = 1;
    private int pixelEraserSize = 1;
    private int pixelColor = Color.BLACK;
    /**
     * View pixels per image pixel in the pixel page's magnified modes.
     */
    private int pixelScale = 16;
    /**
     * Image point shown at the view centre in the magnified modes; setPixelCenter puts it on the
     * middle of a pixel.
     */
    private float pixelCenterX;
    private float pixelCenterY;

    // clone page
    private final StrokeLayer cloneLayer = new StrokeLayer();
    private int cloneMode = 1;
    private int cloneBrushSize = 40;
    private int cloneBrushHardness = 50;
    private int cloneBrushAlpha = 255;
    private int cloneEraserSize = 40;
    private int cloneEraserHardness = 50;
    /**
     * cloneSourceFixed and cloneSourceReturnEnabled each make the offset be taken again at the
     * next stroke; with cloneSourceLock and neither of them, the first stroke's offset is reused.
     */
    private boolean cloneSourceFixed;
    private boolean cloneSourceLock;
    private boolean cloneSourceReturnEnabled;
    /**
     * -1 until a source point is picked; the first clone touch then sets it instead of painting.
     */
    private float cloneSourceX = -1;
    private float cloneSourceY = -1;
    /**
     * Source point minus stroke start, in image pixels; the clone brush paints the image shifted
     * by it.
     */
    private float cloneOffsetX;
    private float cloneOffsetY;
    private boolean cloneOffsetSet;

    // cutout page
    private final StrokeLayer cutoutMask = new StrokeLayer();
    private int cutoutMode = 1;
    /**
     * Per channel; floodMark allows three times this as the summed red, green and blue difference.
     */
    private int cutoutTolerance = 30;
    private boolean cutoutAntialias = true;
    /**
     * Crops the applied cutout to the bounds of the mask's non-transparent pixels.
     */
    private boolean cutoutTrim = true;
    private int cutoutPlusBrushSize = 40;
    private int cutoutMinusBrushSize = 40;

    // object page
    private String objectAlignGuide = "";
    private String objectDisabledHandles = "";
    private String objectOptions = "";

    // rotation page
    private int rotationMode = 1;
    /**
     * Degrees, clamped to rotationMin..rotationMax by setRotationAngle.
     */
    private float rotationAngle;
    private float rotationMin = -180f;
    private float rotationMax = 180f;
    private boolean rotationFlipX;
    private boolean rotationFlipY;
    /**
     * Straighten mode turns it on; rotate mode with it off grows the canvas instead of cropping.
     */
    private boolean rotationAutoCrop = true;
    private int rotationBackgroundColor = Color.BLACK;

    // crop page
    private final Rect cropRect = new Rect();
    /**
     * 0, 0 means a free ratio; setCropLock fills these from the rect when the ratio lock turns on
     * without one.
     */
    private float cropRatioW;
    private float cropRatioH;
    /**
     * Fixed crop size in pixels, capped at the image size; it takes precedence over the ratio in
     * fitCropRect.
     */
    private int cropSizeW;
    private int cropSizeH;
    private boolean cropRatioLock;
    private boolean cropSizeLock;
    /**
     * Divides finger movement while crop handles are dragged; at least 1.
     */
    private int cropTouchScaleDown = 1;
    private float cropDownX;
    private float cropDownY;
    /**
     * 0 to 3 are the corners clockwise from top-left, 4 moves the whole rect and -1 means nothing
     * was grabbed.
     */
    private int cropHandle = -1;
    private float cropLastX;
    private float cropLastY;

    // resize page
    private int resizeMode = 1;
    /**
     * Target size of the resize page; resetPageState sets it to the bitmap size on each page and
     * bitmap change.
     */
    private int resizeWidth;
    private int resizeHeight;
    private int resizeInterpolation = 1;
    private int resizeFitBackgroundColor = Color.BLACK;
    private boolean resizeFitNoEnlargement;
    private int resizeFitOffsetX = 50;
    private int resizeFitOffsetY = 50;

    // touch
    private float touchX;
    private float touchY;
    private float lastTouchX;
    private float lastTouchY;
    /**
     * 0 no touch, 1 one finger, 2 pinch; once 2 it stays so until the fingers lift.
     */
    private int touchMode;
    private float pinchDistance;
    private float pinchScale;
    /**
     * Set once the finger is more than 8 view pixels from the down point; a tap needs it false.
     */
    private boolean moved;
    /**
     * True while a handle of dragItem has taken the touch.
     */
    private boolean overlayDragging;
    // the item being dragged: the overlay, or the filter page's mask shape
    private PhotoItem dragItem;

    /** Alignment guides over the photo, for the drawing page's overlay and the filter shape. */
    private class PhotoGuides extends PictureGuides {
        PhotoGuides(Context context) {
            super(context);
        }

        /**
         * Guides are placed within the image, 0..width by 0..height in image pixels.
         */
        @Override
        protected RectF getPictureBounds() {
            return new RectF(0, 0, getBitmapWidth(), getBitmapHeight());
        }
    }

    /**
     * Separate guide sets for the overlay object and the filter shape; both clear their touch
     * state when a drag ends.
     */
    private final PhotoGuides overlayGuides;
    private final PhotoGuides shapeGuides;

    /**
     * Its filtering is switched on or off for each draw in onDraw.
     */
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Shared by the backgrounds, grid, crop frame and magnifier ring; each use sets the style and
     * colour it needs.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    /**
     * Builds the holders and guides, links history stores to the recent session and sets up the
     * object autosave.
     */
    public PhotoView(Context context) {
        super(context);
        holder = new BitmapHolder(context);
        compareHolder = new BitmapHolder(context);
        overlayGuides = new PhotoGuides(context);
        shapeGuides = new PhotoGuides(context);
        // Each history step the store writes is also copied into the recent session, from the
        // store file named after its level.
        history.setStoreListener(new BitmapHolder.StoreListener() {
            @Override
            public boolean onStored(Context c, long level, int width, int height, boolean alpha) {
                if (recentId != null) {
                    try {
                        PhotoRegistry.getInstance().updateSession(c, recentId, StorageUtils.getAppDirPath(c, "store", level + ".b"), width, height, alpha);
                    } catch (LException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
        // The autosave snapshot is the full object layer set serialised in memory; with no layers
        // prepareData returns false and nothing is saved.
        autoSaver = new AutoFileSaver(context, new AutoFileSaver.DataProvider() {
            @Override
            public boolean prepareData(AutoFileSaver saver) throws LException {
                if (layerEditor == null || layerEditor.getLayerCount() == 0) {
                    return false;
                }
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                layerEditor.saveToStream(getContext(), false, out, 0, new ArrayList<String>());
                saver.setData(out.toByteArray());
                return true;
            }
        });
        autoSaver.configure("objects.dat", 30000);
        setFocusable(true);
    }

    //
    // Events
    //

    /**
     * key null matches every page; mask is ANDed with the current page's layout id. The same
     * listener may register once per type.
     */
    public void addEventListener(String key, int mask, int type, EventListener listener) {
        // An exact duplicate (same listener, type, mask and key) is ignored; the same listener
        // with another mask or key is added again and then hears matching events once per entry.
        synchronized (listeners) {
            for (ListenerEntry e : listeners) {
                if (e.listener == listener && e.type == type && e.mask == mask && (key == null ? e.key == null : key.equals(e.key))) {
                    return;
                }
            }
            final ListenerEntry entry = new ListenerEntry();
            entry.key = key;
            entry.mask = mask;
            entry.type = type;
            entry.listener = listener;
            listeners.add(entry);
        }
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Addressed to the current page; key and layout are captured now, so a posted event still
     * reaches the page that was current when it fired.
     */
    private void fireEvent(int type, int width, int height, int value, float floatValue, Object data) {
        fireEventTo(pageKey, pageLayout, type, width, height, value, floatValue, data);
    }

    /**
     * Short form with the bitmap size as width and height and no float value.
     */
    private void fireEvent(int type, int value, Object data) {
        fireEvent(type, getBitmapWidth(), getBitmapHeight(), value, 0f, data);
    }

    private void fireEventTo(final String key, final int layout, int type, int width, int height, int value, float floatValue, Object data) {
        final ToolEvent event = new ToolEvent(type);
        event.width = width;
        event.height = height;
        event.value = value;
        event.floatValue = floatValue;
        event.data = data;
        // On the main thread listeners run at once; from other threads the event is posted and
        // runs after the calling method has gone on.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch(key, layout, event);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(key, layout, event);
                }
            });
        }
    }

    /**
     * Iterates a copy, so a listener may add listeners while events are dispatched; an exception
     * from one listener is printed and does not stop the others.
     */
    private void dispatch(String key, int layout, ToolEvent event) {
        final ArrayList<ListenerEntry> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (ListenerEntry e : copy) {
            // e.g. an entry with mask 4 | 8 hears events of both the filter page and the drawing
            // page.
            if (e.type == event.type && (e.mask & layout) != 0 && (e.key == null || e.key.equals(key))) {
                try {
                    e.listener.onEvent(event);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private void reportError(LException e) {
        if (errorListener != null) {
            errorListener.onError(e);
        }
    }

    //
    // Pages
    //

    /**
     * Leaves the current page (event 2, its pending edit is dropped) and shows the new one
     * (event 1 with the bitmap size).
     */
    public void setPage(String key, int layoutId) {
        // Event 2 goes to the old page only when key or layout changes; setting the same page
        // again still resets its state and sends event 1.
        if (pageKey != null && !(pageKey.equals(key) && pageLayout == layoutId)) {
            fireEventTo(pageKey, pageLayout, 2, getBitmapWidth(), getBitmapHeight(), 0, 0f, null);
        }
        pageKey = key;
        pageLayout = layoutId;
        resetPageState();
        // The object page needs its LayerEditor before pages hear the first event.
        if (layoutId == 128 && layerEditor == null) {
            getObjectManager();
        }
        fireEvent(1, getBitmapWidth(), getBitmapHeight(), 0, 0f, null);
        // Event 5 carries the zoom in percent: scale 1.5 gives 150.
        fireEvent(5, Math.round(getScale() * 100), null);
        postInvalidate();
    }

    public String getPageKey() {
        return pageKey;
    }

    /**
     * Drops the pending edit of every page: masks and layers are freed (prepareLayers makes them
     * again lazily), colour back to defaults, no rotation or flip, crop and resize at the full
     * bitmap and the cached preview released. Runs on each page change and on every bitmap change.
     */
    private void resetPageState() {
        filter = null;
        overlayObject = null;
        overlayObjectEnabled = false;
        overlayController = null;
        pairMode = false;
        filterMask.release();
        drawingLayer.release();
        pixelLayer.release();
        cloneLayer.release();
        cutoutMask.release();
        cloneOffsetSet = false;
        colorTuner.reset();
        colorPickMode = false;
        rotationAngle = 0;
        // Straighten narrows the range to +-15; every page starts with the full turn.
        rotationMin = -180f;
        rotationMax = 180f;
        rotationFlipX = false;
        rotationFlipY = false;
        showOriginal = false;
        // Resize starts at the current size, so onResizeChanged reports nothing to apply until it
        // changes.
        resizeWidth = getBitmapWidth();
        resizeHeight = getBitmapHeight();
        resetCropRect();
        releasePreview();
    }

    /**
     * Recycles the preview bitmap, so nothing may still draw it afterwards.
     */
    private void releasePreview() {
        if (preview != null) {
            preview.recycle();
            preview = null;
        }
        previewDirty = true;
    }

    /**
     * Unlike releasePreview, keeps the old preview until getDisplayBitmap renders the next one.
     */
    private void invalidatePreview() {
        previewDirty = true;
        postInvalidate();
    }

    /**
     * Creates the current page's layer at the bitmap size on first need. The pixel and clone pages
     * edit a full copy of the image, so their layer starts as one; the mask and drawing pages only
     * ensure a layer of the bitmap size. Other pages have no layer.
     */
    private void prepareLayers() {
        final Bitmap bmp = holder.getBitmap();
        if (bmp == null) {
            return;
        }
        switch (pageLayout) {
            case 4:
                filterMask.ensure(bmp.getWidth(), bmp.getHeight());
                break;
            case 8:
                drawingLayer.ensure(bmp.getWidth(), bmp.getHeight());
                break;
            case 16:
                if (pixelLayer.getBitmap() == null) {
                    pixelLayer.copyFrom(bmp);
                }
                break;
            case 32:
                if (cloneLayer.getBitmap() == null) {
                    cloneLayer.copyFrom(bmp);
                }
                break;
            case 64:
                cutoutMask.ensure(bmp.getWidth(), bmp.getHeight());
                break;
        }
    }

    //
    // Loading
    //

    /**
     * Reads the image bounds and format; the result says how the image would be sampled.
     */
    public LoadBitmapInfo loadInfo(Uri uri) throws LException {
        // Bounds only: no pixels are decoded here.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        LBitmapCodec.ImageFormat format = LBitmapCodec.ImageFormat.UNKNOWN;
        try (InputStream in = openStream(uri)) {
            // detectFormat and the bounds decode read the same buffered stream.
            final BufferedInputStream bin = new BufferedInputStream(in);
            format = LBitmapCodec.detectFormat(bin);
            BitmapFactory.decodeStream(bin, null, options);
        } catch (LException e) {
            throw e;
        } catch (Exception e) {
            throw new LException(e);
        }
        // A stream BitmapFactory cannot read leaves the size at -1 or 0, reported as a decode
        // error.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new LFileDecodeException(uri.toString(), null);
        }
        // LoadBitmapInfo gets this memory budget to choose how the image is sampled.
        final long memory = maxMemorySize > 0 ? maxMemorySize : Runtime.getRuntime().maxMemory();
        return new LoadBitmapInfo(uri, format, options, memory);
    }

    /**
     * Decodes with the sampling chosen in info, turns the image upright from its EXIF
     * orientation and makes it the new original (history reset).
     */
    public void deliver(LoadBitmapInfo info, boolean modified) throws LException {
        final Uri uri = info.getUri();
        Bitmap bmp;
        try (InputStream in = openStream(uri)) {
            final BitmapFactory.Options options = info.getOptions();
            // The options from loadInfo carry the sampling; clearing bounds-only makes this a full
            // decode.
            options.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeStream(in, null, options);
        } catch (OutOfMemoryError e) {
            throw new LOutOfMemoryException(e);
        } catch (LException e) {
            throw e;
        } catch (Exception e) {
            throw new LException(e);
        }
        if (bmp == null) {
            throw new LFileDecodeException(uri.toString(), null);
        }
        // The orientation is read after decoding; orient turns or mirrors the pixels so the edited
        // image no longer depends on the tag.
        final int orientation = ImageOrientation.getOrientation(getContext(), uri);
        if (ImageOrientation.hasNonDefaultOrientation(orientation)) {
            bmp = orient(bmp, orientation);
        }
        // Editing needs a mutable ARGB_8888 or RGB_565 bitmap; an immutable decode or any other
        // config is copied, RGB_565 staying 565 and anything else becoming ARGB_8888.
        if (!bmp.isMutable() || (bmp.getConfig() != Bitmap.Config.ARGB_8888 && bmp.getConfig() != Bitmap.Config.RGB_565)) {
            final Bitmap copy = bmp.copy(bmp.getConfig() == Bitmap.Config.RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888, true);
            bmp.recycle();
            bmp = copy;
        }
        // imageInfo records the final, oriented size.
        imageInfo.load(getContext(), uri, info.getFormat(), bmp.getWidth(), bmp.getHeight());
        setOriginal(bmp, uri, imageInfo.getName(), modified);
    }

    /**
     * Opens a new blank image described by an ImageCreator URI.
     */
    public void open(Uri uri) throws LException {
        // Width and height come from the w and h query parameters; missing or non-numeric values
        // give 0 and a decode error.
        final int w = parseInt(uri.getQueryParameter("w"), 0);
        final int h = parseInt(uri.getQueryParameter("h"), 0);
        if (w <= 0 || h <= 0) {
            throw new LFileDecodeException(uri.toString(), null);
        }
        final Bitmap bmp;
        try {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            throw new LOutOfMemoryException(e);
        }
        // color is read as a decimal int, as Integer.parseInt takes it; white when absent or bad.
        bmp.eraseColor(parseInt(uri.getQueryParameter("color"), Color.WHITE));
        final String graphic = uri.getQueryParameter("graphic");
        if (graphic != null) {
            final ColorValue value = new ColorValue();
            // A parsable, non-empty graphic paints a shader over the whole canvas on top of the
            // fill colour.
            if (value.parse(graphic) && !value.isEmpty()) {
                final Paint p = new Paint();
                p.setShader(value.createShader(0, 0, w, h, value.getAngle()));
                new Canvas(bmp).drawRect(0, 0, w, h, p);
            }
        }
        imageInfo.loadFromUri(uri, w, h);
        // density sets both the stored and the output density.
        final String density = uri.getQueryParameter("density");
        if (density != null) {
            final DimensionValue d = new DimensionValue();
            d.parse(density);
            imageInfo.getExif().setDensity(d);
            imageInfo.getExif().setOutputDensity(d);
        }
        final java.util.List<String> segments = uri.getPathSegments();
        // The name is the last path segment, or empty; modified is true, so the new image counts
        // as unsaved.
        setOriginal(bmp, uri, segments.isEmpty() ? "" : segments.get(segments.size() - 1), true);
    }

    /**
     * Reopens a recent session (PhotoRegistry) with its last bitmap.
     */
    public void openRecent(Uri uri) throws LException {
        final java.util.List<String> segments = uri.getPathSegments();
        // The session id is the last path segment, as PhotoRegistry.createUri builds it.
        final String id = segments.isEmpty() ? null : segments.get(segments.size() - 1);
        final String path = PhotoRegistry.getInstance().getSessionPath(getContext(), id);
        if (path == null) {
            throw new LFileNotFoundException(uri.toString(), null);
        }
        final Properties p = PhotoRegistry.getInstance().getSessionInfo(getContext(), id);
        final BitmapHolder tmp = new BitmapHolder(getContext());
        // Alpha is assumed unless the session info says "false".
        if (!tmp.restoreFromPath(path, !"false".equals(p.getProperty("alpha")))) {
            throw new LFileDecodeException(path, null);
        }
        final Bitmap bmp = tmp.releaseBitmap();
        final String source = p.getProperty("uri");
        // imageInfo takes the session's recorded source uri when there is one, else the recent
        // uri.
        imageInfo.loadFromUri(source != null ? Uri.parse(source) : uri, bmp.getWidth(), bmp.getHeight());
        // setOriginal gets no source, so it starts no new recent session and clears recentId; the
        // id is set back right after, so later history stores keep updating this same session.
        setOriginal(bmp, null, p.getProperty("name", ""), true);
        recentId = id;
    }

    /**
     * Makes bmp the first history step: holder and compare image replaced, history cleared and
     * committed once, view fitted and page state reset. A non-null source also starts a recent
     * session before the commit, so recentId is already set when the first step is stored.
     */
    private void setOriginal(Bitmap bmp, Uri source, String name, boolean modified) {
        holder.setBitmap(bmp);
        compareHolder.recycle();
        history.reset();
        recentId = source != null ? PhotoRegistry.getInstance().startSession(getContext(), name, source) : null;
        history.commit(holder);
        if (source != null && !source.equals(metaUri)) {
            metaUri = null;
            metaPath = null;
        }
        metaUri = source;
        this.modified = modified;
        loaded = true;
        // scale 0 fits the new image to the view; the pan goes back to centre.
        scale = 0;
        panX = 0;
        panY = 0;
        onBitmapChanged();
        // Event 3 is sent only for a new original or a restored session; event 4 follows every
        // bitmap change.
        fireEvent(3, 0, null);
        fireEvent(4, 0, null);
    }

    /**
     * Drops the image but keeps the history lists; reset also clears them and the image info.
     */
    public void clearCurrent() {
        holder.recycle();
        compareHolder.recycle();
        loaded = false;
        modified = false;
        recentId = null;
        onBitmapChanged();
        fireEvent(4, 0, null);
    }

    public void reset() {
        clearCurrent();
        history.reset();
        // Uri.EMPTY with a 0x0 size clears the image info.
        imageInfo.loadFromUri(Uri.EMPTY, 0, 0);
    }

    public boolean isLoaded() {
        return loaded && holder.hasBitmap();
    }

    /**
     * Opens any scheme the ContentResolver accepts; a null stream or a missing file becomes
     * LFileNotFoundException, a permission failure a plain LException.
     */
    private InputStream openStream(Uri uri) throws LException {
        try {
            final InputStream in = getContext().getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new LFileNotFoundException(uri.toString(), null);
            }
            return in;
        } catch (java.io.FileNotFoundException e) {
            throw new LFileNotFoundException(uri.toString(), null);
        } catch (SecurityException e) {
            throw new LException(e);
        }
    }

    /**
     * Mirrors, then rotates about the origin; createBitmap moves the result back into view, so
     * width and height swap for 90 and 270 degrees. The input is recycled only when a new bitmap
     * was made.
     */
    private static Bitmap orient(Bitmap bmp, int orientation) {
        final Matrix m = new Matrix();
        if (ImageOrientation.isMirrored(orientation)) {
            m.postScale(-1, 1);
        }
        m.postRotate(ImageOrientation.orientationToDegrees(orientation));
        final Bitmap out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        if (out != bmp) {
            bmp.recycle();
        }
        return out;
    }

    /**
     * Null or non-numeric text gives def.
     */
    private static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    //
    // Session
    //

    /**
     * Writes the image info, the history lists and (when there is no persisted history) a copy
     * of the current bitmap; "r.metaPath" names a copy of the source file so EXIF survives.
     */
    public void saveTo(Bundle out) {
        // Nothing is written without an image.
        if (!isLoaded()) {
            return;
        }
        imageInfo.saveTo(out);
        history.saveState(out);
        // ARGB_8888 counts as having alpha, any other config as not.
        final boolean alpha = holder.getConfig() == Bitmap.Config.ARGB_8888;
        out.putBoolean("r.modified", modified);
        out.putBoolean("r.alpha", alpha);
        out.putString("r.recentId", recentId);
        // A persisting history already holds the current bitmap; otherwise it is stored under
        // SESSION_LEVEL, and r.level is written only when that store succeeded.
        if (!BitmapHolder.isPersistMode(history.getMode())) {
            if (holder.store(SESSION_LEVEL, alpha, 1, null)) {
                out.putLong("r.level", SESSION_LEVEL);
            }
        }
        final String meta = saveMetadataCopy();
        if (meta != null) {
            out.putString("r.metaPath", meta);
        }
    }

    /**
     * Copies the original file into the store dir as meta.dat, so its metadata stays readable from
     * the app's own storage; a copy is reused while its file exists. Only file and content uris
     * are copied, and only while the image info's uri is still the one the image was loaded from.
     */
    private String saveMetadataCopy() {
        final Uri uri = imageInfo.getUri();
        if (uri == null || metaUri == null || !uri.equals(metaUri)) {
            return null;
        }
        if (metaPath != null && new File(metaPath).exists()) {
            return metaPath;
        }
        final String scheme = uri.getScheme();
        if (!"file".equals(scheme) && !"content".equals(scheme)) {
            return null;
        }
        try {
            final String path = StorageUtils.getAppDirPath(getContext(), "store", "meta.dat");
            try (InputStream in = openStream(uri); OutputStream os = new FileOutputStream(path)) {
                final byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            }
            metaPath = path;
            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads back what saveTo wrote without touching the image; restore applies it afterwards.
     * Defaults: level -1, alpha true, not modified.
     */
    public LoadResult restoreSession(Bundle in) {
        final LoadResult result = new LoadResult();
        result.snapshot = imageInfo.readSnapshot(in);
        result.history = history.restoreState(in);
        result.level = in.getLong("r.level", -1);
        result.alpha = in.getBoolean("r.alpha", true);
        result.modified = in.getBoolean("r.modified", false);
        result.restoreEdits = result.modified;
        // recentId is set at once, so stores made while restoring keep feeding the same session.
        recentId = in.getString("r.recentId");
        return result;
    }

    /**
     * With saved history the holder is rebuilt from it and must then be able to undo; without it,
     * the level copy written by saveTo is reloaded. Either failure throws a decode error, and only
     * on success do image info, metaUri and the modified flag follow the snapshot.
     */
    public void restore(LoadResult result) throws LException {
        if (result == null || !result.isReady()) {
            throw new LFileNotFoundException(null, null);
        }
        if (result.history != null) {
            history.applyState(result.history);
            if (!history.canUndoWith(holder)) {
                throw new LFileDecodeException(null, null);
            }
        } else if (!holder.restore(result.level, result.alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565, result.alpha, null)) {
            throw new LFileDecodeException(null, null);
        }
        imageInfo.applySnapshot(getContext(), result.snapshot);
        // metaUri follows the restored uri, so saveMetadataCopy treats the restored image as
        // coming from its source.
        metaUri = imageInfo.getUri();
        modified = result.modified;
        loaded = true;
        onBitmapChanged();
        fireEvent(3, 0, null);
        fireEvent(4, 0, null);
    }

    /**
     * Pausing stops the autosave; resuming starts it again.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
        if (paused) {
            autoSaver.setPaused(true);
            autoSaver.stop();
        } else {
            autoSaver.start();
        }
    }

    public AutoFileSaver getAutoFileSaver() {
        return autoSaver;
    }

    public void setMaxMemorySize(long bytes) {
        maxMemorySize = bytes;
    }

    public void setMaxRecent(int max) {
        PhotoRegistry.getInstance().setRecentMax(max);
    }

    /**
     * 1 = JPEG store, 2 = lossless store, anything else keeps no undo history.
     */
    public void setUndoEnabled(int mode) {
        history.setMode(mode);
        // When a persisting mode is chosen for a loaded image whose history is at index 0 and
        // cannot step, the history is restarted from the current bitmap so the new store holds it
        // as the first step.
        if (isLoaded() && BitmapHolder.isPersistMode(mode) && history.getLastUndoIndex() == 0 && !history.canStep(false)) {
            history.reset();
            history.commit(holder);
        }
    }

    /**
     * Images with at most this many pixels use the lossless store.
     */
    public void setUndoStoreEngineLosslessThreshold(long pixels) {
        history.setMemoryLimit(pixels);
    }

    //
    // Image
    //

    public Bitmap getBitmap() {
        return holder.getBitmap();
    }

    public int getBitmapWidth() {
        return holder.getWidth();
    }

    public int getBitmapHeight() {
        return holder.getHeight();
    }

    public Bitmap.Config getBitmapConfig() {
        return holder.getConfig();
    }

    /**
     * Changes whenever the bitmap does, so savers can tell a saved bitmap from a new one.
     */
    public String getBitmapId() {
        return "bitmap-" + bitmapSerial;
    }

    public ImageInfo getImageInfo() {
        return imageInfo;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public void setCurrentDensityHolder(DimensionValue density) {
        imageInfo.getExif().setOutputDensity(density);
    }

    /**
     * Runs after every bitmap swap: a new id for savers, page edits dropped since they were made
     * on the old pixels, the object canvas sized to the new bitmap, and a redraw.
     */
    private void onBitmapChanged() {
        bitmapSerial++;
        resetPageState();
        if (layerEditor != null) {
            layerEditor.setCanvasSize(getBitmapWidth(), getBitmapHeight());
        }
        postInvalidate();
    }

    /**
     * The new bitmap becomes the current image and a history step.
     */
    private void commitBitmap(Bitmap result) {
        // Order matters: the holder takes the bitmap before history.commit stores it, and
        // onBitmapChanged then clears the page state that produced it.
        holder.setBitmap(result);
        history.commit(holder);
        modified = true;
        onBitmapChanged();
        fireEvent(4, 0, null);
    }

    //
    // Apply (commit the current page's edit)
    //

    /**
     * Applies the edit of the current page to the image. opts carries page options such as
     * "FilterFitSize,". Returns false when there was nothing to apply.
     */
    public boolean loadImage(String opts) throws LException {
        // Each case leaves result null when its page has nothing to apply; loadImage then returns
        // false without touching the history.
        final Bitmap src = holder.getBitmap();
        if (src == null) {
            return false;
        }
        try {
            Bitmap result = null;
            switch (pageLayout) {
                case 2:
                    // Colour applies only when some channel is off its default.
                    if (!colorTuner.isDefault()) {
                        result = renderColor(src);
                    }
                    break;
                case 4:
                    if (filter != null) {
                        result = renderFilter(src, true);
                        // "FilterFitSize," (free crop's trim) cuts the result to its opaque part.
                        if (opts != null && opts.contains("FilterFitSize")) {
                            // alphaBounds is null for a fully transparent result, which is then
                            // kept untrimmed.
                            final Rect r = alphaBounds(result);
                            if (r != null && (r.width() != result.getWidth() || r.height() != result.getHeight())) {
                                final Bitmap trimmed = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
                                new Canvas(trimmed).drawBitmap(result, -r.left, -r.top, null);
                                result.recycle();
                                result = trimmed;
                            }
                        }
                    }
                    break;
                case 8:
                    result = renderDrawing(src);
                    break;
                case 16:
                    // The pixel and clone pages edit a copy of the image in their layer; applying
                    // copies it back in the source's config.
                    if (pixelLayer.getBitmap() != null) {
                        result = pixelLayer.getBitmap().copy(src.getConfig(), true);
                    }
                    break;
                case 32:
                    if (cloneLayer.getBitmap() != null) {
                        result = cloneLayer.getBitmap().copy(src.getConfig(), true);
                    }
                    break;
                case 64:
                    if (canApplyCutout()) {
                        result = renderCutout(src);
                    }
                    break;
                case 128:
                    // The objects are drawn into the new image and then removed, so they are not
                    // drawn twice over it.
                    if (layerEditor != null && layerEditor.getLayerCount() > 0) {
                        result = renderObjects(src);
                        layerEditor.clearAll();
                    }
                    break;
                // Rotation, crop and resize decide in their own render whether anything changes.
                case 256:
                    result = renderRotation(src);
                    break;
                case 512:
                    result = renderCrop(src);
                    break;
                case 1024:
                    result = renderResize(src);
                    break;
            }
            if (result == null) {
                return false;
            }
            commitBitmap(result);
            return true;
        } catch (OutOfMemoryError e) {
            throw new LOutOfMemoryException(e);
        }
    }

    /**
     * Draws the source through the tuner's colour matrix into a bitmap of the same size and
     * config.
     */
    private Bitmap renderColor(Bitmap src) {
        final Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());
        final Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        p.setColorFilter(new ColorMatrixColorFilter(colorTuner.getMatrix()));
        new Canvas(out).drawBitmap(src, 0, 0, p);
        return out;
    }

    /**
     * finalRender is the apply (and the preview of filters that ask for it): the filter renders
     * its final output and draws its background beneath. A returned keep rect crops the result.
     */
    private Bitmap renderFilter(Bitmap src, boolean finalRender) {
        // With canvasSwapSize the output is turned on its side: a 4000x3000 source gives a
        // 3000x4000 canvas.
        final int w = canvasSwapSize ? src.getHeight() : src.getWidth();
        final int h = canvasSwapSize ? src.getWidth() : src.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Resizes the filter only when the source size changed since the last call.
        sizeFilter(src.getWidth(), src.getHeight());
        // The final-output flag is forced for this render and put back in the finally block, even
        // if the filter throws, so a preview render does not leave it set.
        final boolean wasFinal = filter.isFinalOutput();
        filter.setFinalOutput(finalRender || filter.isPreviewable());
        final Rect keep;
        final boolean fin;
        try {
            keep = filter.applyFilter(src, out, false);
            // fin is read before the flag is put back, so it tells how this render actually ran.
            fin = filter.isFinalOutput();
        } finally {
            filter.setFinalOutput(wasFinal);
        }
        // A keep rect of another size crops the output to its part inside the canvas, and the mask
        // step is skipped; a rect wholly outside the canvas leaves the output as it is.
        if (keep != null && !keep.isEmpty() && (keep.width() != w || keep.height() != h)) {
            final Rect r = new Rect(keep);
            if (r.intersect(0, 0, w, h)) {
                final Bitmap cropped = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
                new Canvas(cropped).drawBitmap(out, -r.left, -r.top, null);
                out.recycle();
                out = cropped;
            }
        } else if (filterMode > 1 && !canvasSwapSize) {
            final Bitmap mask = buildFilterMask(src.getWidth(), src.getHeight());
            if (mask != null) {
                // The masked part takes the filter's result, the rest keeps the source: both are
                // cut by the mask and added, so transparent results (eraser, free crop) clear.
                final Paint p = new Paint();
                // Worked per pixel: mask alpha 255 keeps the filter's pixel and clears the source
                // copy's, alpha 0 does the reverse, and partial alpha mixes the two;
                // filterInverted swaps the two modes.
                p.setXfermode(new PorterDuffXfermode(filterInverted ? PorterDuff.Mode.DST_OUT : PorterDuff.Mode.DST_IN));
                new Canvas(out).drawBitmap(mask, 0, 0, p);
                final Bitmap blended = src.copy(Bitmap.Config.ARGB_8888, true);
                p.setXfermode(new PorterDuffXfermode(filterInverted ? PorterDuff.Mode.DST_IN : PorterDuff.Mode.DST_OUT));
                final Canvas c = new Canvas(blended);
                c.drawBitmap(mask, 0, 0, p);
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
                c.drawBitmap(out, 0, 0, p);
                out.recycle();
                out = blended;
            }
        }
        if (fin) {
            // The background goes beneath the whole result, masked part included.
            filter.drawBackground(out);
        }
        return out;
    }

    /**
     * The filter is told the image size once per filter and size; setSize may reset its state.
     */
    private void sizeFilter(int w, int h) {
        if (w != filterWidth || h != filterHeight) {
            filter.setSize(w, h);
            filterWidth = w;
            filterHeight = h;
        }
    }

    /**
     * Shape mode draws the shape into a fresh image-size mask on each render; otherwise the brush
     * layer itself is the mask, which is null until prepareLayers has made it.
     */
    private Bitmap buildFilterMask(int w, int h) {
        if (filterMode == 2 && filterShapeObject != null) {
            final Bitmap mask = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            filterShapeObject.drawContent(new Canvas(mask), false, false);
            return mask;
        }
        return filterMask.getBitmap();
    }

    private Bitmap renderDrawing(Bitmap src) {
        final Bitmap layer = drawingLayer.getBitmap();
        // Nothing to apply when the layer has no strokes and no shape is being placed.
        if ((layer == null || drawingLayer.getUndoCount() == 0) && overlayObject == null) {
            return null;
        }
        final Bitmap out = src.copy(src.getConfig(), true);
        final Canvas canvas = new Canvas(out);
        if (layer != null) {
            // Strokes first, then the placed shape above them, both in image coordinates.
            canvas.drawBitmap(layer, 0, 0, null);
        }
        if (overlayObject != null) {
            canvas.save();
            overlayObject.drawContent(canvas, false, false);
            canvas.restore();
        }
        return out;
    }

    private Bitmap renderCutout(Bitmap src) {
        // DST_IN scales each pixel's alpha by the mask's, so unmarked parts turn transparent.
        final Bitmap mask = cutoutMask.getBitmap();
        Bitmap out = src.copy(Bitmap.Config.ARGB_8888, true);
        final Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        new Canvas(out).drawBitmap(mask, 0, 0, p);
        if (cutoutTrim) {
            // Trim uses the mask's non-transparent bounds: a mask marking x 100..299 and y 50..149
            // on a 400x300 image gives a 200x100 result.
            final Rect bounds = alphaBounds(mask);
            if (bounds != null && !bounds.isEmpty() && (bounds.width() != out.getWidth() || bounds.height() != out.getHeight())) {
                final Bitmap trimmed = Bitmap.createBitmap(out, bounds.left, bounds.top, bounds.width(), bounds.height());
                out.recycle();
                out = trimmed;
            }
        }
        return out;
    }

    /**
     * The objects are drawn on a canvas of the object canvas size (resizeCanvas), with the photo
     * centred on it.
     */
    private Bitmap renderObjects(Bitmap src) {
        // The area's left and top are negative when the object canvas is larger than the photo, so
        // drawing at -left, -top puts the photo in the middle before the layers go on top.
        final RectF area = getObjectArea();
        final Bitmap out = Bitmap.createBitmap((int) area.width(), (int) area.height(), src.getConfig());
        final Canvas canvas = new Canvas(out);
        canvas.drawBitmap(src, -area.left, -area.top, null);
        layerEditor.drawOtherLayers(canvas, null, true);
        return out;
    }

    /** The object canvas in image coordinates, centred on the photo as resizeCanvas keeps it. */
    private RectF getObjectArea() {
        final int cw = getObjectManager().getCanvasWidth();
        final int ch = getObjectManager().getCanvasHeight();
        // Integer division before the float: a 1000-pixel photo on a 1200-pixel object canvas
        // gives left -100.
        final float left = (getBitmapWidth() - cw) / 2;
        final float top = (getBitmapHeight() - ch) / 2;
        return new RectF(left, top, left + cw, top + ch);
    }

    /**
     * Quarter turns are exact; other angles rotate about the centre and either crop to the
     * largest upright frame of the same shape (auto crop, straighten: 4000x3000 at straighten
     * scale 1.25 gives 3200x2400) or grow the canvas filled with the background colour.
     */
    private Bitmap renderRotation(Bitmap src) {
        final float angle = rotationAngle;
        // Nothing to apply with no angle and no flip.
        if (angle == 0 && !rotationFlipX && !rotationFlipY) {
            return null;
        }
        final int w = src.getWidth();
        final int h = src.getHeight();
        // Splits the angle into whole quarter turns and a rest of at most 45 degrees either way:
        // 100 gives quarter 1 and rest 10, -130 gives quarter -1 and rest -40.
        final int quarter = Math.round(angle / 90f);
        final float rest = angle - quarter * 90f;
        // An odd quarter count, negative ones included, swaps the base width and height.
        final boolean swap = (quarter & 1) != 0;
        final int bw = swap ? h : w;
        final int bh = swap ? w : h;
        int outW = bw;
        int outH = bh;
        final float k = 1f;
        if (rest != 0) {
            final double r = Math.toRadians(Math.abs(rest));
            // Straighten always crops; rotate mode crops only with auto crop on.
            if (rotationMode == 2 || rotationAutoCrop) {
                final float s = getStraightenScale(bw, bh, rest);
                outW = Math.max(1, Math.round(bw / s));
                outH = Math.max(1, Math.round(bh / s));
            } else {
                // Otherwise the canvas grows to the rotated bounding box: 4000x3000 at 10 degrees
                // gives 4461x3650.
                outW = (int) Math.ceil(bw * Math.cos(r) + bh * Math.sin(r));
                outH = (int) Math.ceil(bw * Math.sin(r) + bh * Math.cos(r));
            }
        }
        // RGB_565 is kept only for exact quarter turns and flips; any other angle gives ARGB_8888.
        final Bitmap out = Bitmap.createBitmap(outW, outH, src.getConfig() == Bitmap.Config.RGB_565 && rest == 0 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(out);
        if (rest != 0) {
            canvas.drawColor(rotationBackgroundColor);
        }
        final Matrix m = new Matrix();
        // Moves the source centre to the origin, flips, rotates by the full angle and moves it to
        // the output centre, so the image stays centred whatever the canvas size.
        m.postTranslate(-w / 2f, -h / 2f);
        m.postScale(rotationFlipX ? -1 : 1, rotationFlipY ? -1 : 1);
        m.postRotate(angle);
        m.postScale(k, k);
        m.postTranslate(outW / 2f, outH / 2f);
        canvas.drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /**
     * cos plus the long-to-short side ratio times sin of the angle: 1 at 0 degrees and growing
     * with it. Taking the larger ratio makes it the same for a width and height given either way
     * round.
     */
    private static float getStraightenScale(int w, int h, float degrees) {
        final double r = Math.toRadians(Math.abs(degrees));
        return (float) (Math.cos(r) + Math.max(w / (double) h, h / (double) w) * Math.sin(r));
    }

    private Bitmap renderCrop(Bitmap src) {
        // Nothing to apply for an empty rect or one covering the whole image.
        if (cropRect.isEmpty() || (cropRect.left == 0 && cropRect.top == 0 && cropRect.width() == src.getWidth() && cropRect.height() == src.getHeight())) {
            return null;
        }
        // The part is copied into a mutable bitmap of the source's config.
        return Bitmap.createBitmap(src, cropRect.left, cropRect.top, cropRect.width(), cropRect.height()).copy(src.getConfig(), true);
    }

    private Bitmap renderResize(Bitmap src) throws LException {
        if (resizeWidth <= 0 || resizeHeight <= 0) {
            return null;
        }
        // Fit mode renders even at the current size; plain resize returns null in that case.
        if (resizeMode == 2) {
            final Bitmap out = Bitmap.createBitmap(resizeWidth, resizeHeight, Bitmap.Config.ARGB_8888);
            out.eraseColor(resizeFitBackgroundColor);
            final RectF dst = getFitRect(src.getWidth(), src.getHeight());
            // Interpolation 0 draws without bitmap filtering.
            final Paint p = new Paint(resizeInterpolation != 0 ? Paint.FILTER_BITMAP_FLAG : 0);
            new Canvas(out).drawBitmap(src, null, dst, p);
            return out;
        }
        if (resizeWidth == src.getWidth() && resizeHeight == src.getHeight()) {
            return null;
        }
        final int mode = resizeInterpolation;
        final Bitmap out = Bitmap.createBitmap(resizeWidth, resizeHeight, src.getConfig() == Bitmap.Config.RGB_565 ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
        final Paint p = new Paint(mode != 0 ? Paint.FILTER_BITMAP_FLAG : 0);
        new Canvas(out).drawBitmap(src, null, new Rect(0, 0, resizeWidth, resizeHeight), p);
        return out;
    }

    /**
     * Scales to fit the target, capped at 1 when enlarging is off, and splits the leftover space
     * by the offset percents: 4000x3000 into 1000x1000 at 50/50 gives scale 0.25 and a 1000x750
     * rect at top 125.
     */
    private RectF getFitRect(int w, int h) {
        float s = Math.min(resizeWidth / (float) w, resizeHeight / (float) h);
        if (resizeFitNoEnlargement) {
            s = Math.min(s, 1f);
        }
        final float dw = w * s;
        final float dh = h * s;
        final float left = (resizeWidth - dw) * resizeFitOffsetX / 100f;
        final float top = (resizeHeight - dh) * resizeFitOffsetY / 100f;
        return new RectF(left, top, left + dw, top + dh);
    }

    /**
     * Scans row by row for pixels with non-zero alpha and returns their bounding rect, right and
     * bottom exclusive, or null when every pixel is transparent.
     */
    private static Rect alphaBounds(Bitmap bmp) {
        final int w = bmp.getWidth();
        final int h = bmp.getHeight();
        int minX = w, minY = h, maxX = -1, maxY = -1;
        final int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bmp.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if (Color.alpha(row[x]) != 0) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        return maxX < 0 ? null : new Rect(minX, minY, maxX + 1, maxY + 1);
    }

    //
    // History and compare
    //

    public boolean undo() {
        // Any undo or redo counts as an unsaved change and drops the page's pending edit through
        // onBitmapChanged.
        if (history.undo(holder)) {
            modified = true;
            onBitmapChanged();
            fireEvent(4, 0, null);
            return true;
        }
        return false;
    }

    public boolean redo() {
        if (history.redo(holder)) {
            modified = true;
            onBitmapChanged();
            fireEvent(4, 0, null);
            return true;
        }
        return false;
    }

    public int getUndoCount() {
        return history.getLastUndoIndex();
    }

    public int getRedoCount() {
        return history.getRedoCount();
    }

    /**
     * original: compare with the first image, else with the previous step. Loads that image for
     * the compare view.
     */
    public boolean canCompare(boolean original) {
        return history.canRevertTo(original, compareHolder);
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * view 1 = edit, 2 = compare; compare 1 shows the other image, 2 the current one, 3 both
     * split.
     */
    public void setMode(int view, int compare, boolean original) {
        viewMode = view;
        compareMode = compare;
        // In compare view the other image is loaded into compareHolder; if that fails it is
        // cleared and only the current image shows.
        if (view == 2) {
            if (!history.canRevertTo(original, compareHolder)) {
                compareHolder.recycle();
            }
        } else {
            compareHolder.recycle();
        }
        postInvalidate();
    }

    public void setViewCompareMode(int mode) {
        compareMode = mode;
        postInvalidate();
    }

    /**
     * Shows the page's source instead of its preview while true.
     */
    public void setShowOriginal(boolean show) {
        showOriginal = show;
        postInvalidate();
    }

    //
    // View settings
    //

    /**
     * 0 fits the image to the view.
     */
    public void setScale(float value) {
        // Values above 0 are clamped to getMinScale..maxScale, so 10 with maxScale 4 gives 4; 0 or
        // less means fit and also clears the pan.
        scale = value <= 0 ? 0 : Math.max(getMinScale(), Math.min(maxScale, value));
        if (scale == 0) {
            panX = 0;
            panY = 0;
        }
        fireEvent(5, Math.round(getScale() * 100), null);
        postInvalidate();
    }

    public float getScale() {
        return scale > 0 ? scale : getFitScale();
    }

    /**
     * Largest scale at which the displayed size fits the view: a 4000x3000 image in a 1000x1000
     * view gives 0.25. It is 1 until both sizes are known.
     */
    private float getFitScale() {
        final int bw = getDisplayWidth();
        final int bh = getDisplayHeight();
        if (bw <= 0 || bh <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return 1f;
        }
        return Math.min(getWidth() / (float) bw, getHeight() / (float) bh);
    }

    /**
     * At most 0.1, and lower only when the fit scale itself is lower.
     */
    public float getMinScale() {
        return Math.min(0.1f, getFitScale());
    }

    public float getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(float value) {
        maxScale = Math.max(1f, value);
    }

    public void setMagnifier(int size, boolean enabled) {
        magnifierSize = size;
        magnifierEnabled = enabled;
    }

    public int getCanvasBackgroundColor() {
        return canvasBackgroundColor;
    }

    public void setCanvasBackgroundColor(int color) {
        canvasBackgroundColor = color;
        postInvalidate();
    }

    public boolean getCanvasForceBitmapInterpolation() {
        return forceBitmapInterpolation;
    }

    public void setCanvasForceBitmapInterpolation(boolean force) {
        forceBitmapInterpolation = force;
        postInvalidate();
    }

    /**
     * 0 none, 1 box (plain frame behind the image), 2 checkerboard behind, 3 grid over the image.
     */
    public int getBackgroundMode() {
        return backgroundMode;
    }

    public void setBackgroundMode(int mode) {
        backgroundMode = mode;
        postInvalidate();
    }

    public int getBackgroundCheckerboardScale() {
        return checkerboardScale;
    }

    public void setBackgroundCheckerboardScale(int percent) {
        checkerboardScale = Math.max(10, percent);
        postInvalidate();
    }

    /**
     * The two checkerboard colours as the setting string "aarrggbb,aarrggbb"; an empty or bad
     * string keeps the defaults.
     */
    public void setBackgroundCheckerboardColor(String spec) {
        final int[] c = parseColors(spec);
        if (c != null) {
            setCheckerboardColors(c[0], c[1]);
        }
    }

    public String getBackgroundCheckerboardColor() {
        return formatColors(checkerboardColors);
    }

    public void setCheckerboardColors(int color0, int color1) {
        checkerboardColors[0] = color0;
        checkerboardColors[1] = color1;
        postInvalidate();
    }

    public int getCheckerboardColor(int index) {
        return checkerboardColors[index];
    }

    /**
     * "width,height" in image pixels.
     */
    public void setBackgroundGridSize(String spec) {
        if (spec == null) {
            return;
        }
        // A part that does not parse keeps its current value; setGridSize then turns negative
        // values into 0, which switches the grid off.
        final String[] p = spec.split(",");
        if (p.length == 2) {
            setGridSize(parseInt(p[0].trim(), gridWidth), parseInt(p[1].trim(), gridHeight));
        }
    }

    public String getBackgroundGridSize() {
        return gridWidth + "," + gridHeight;
    }

    public void setGridSize(int width, int height) {
        gridWidth = Math.max(0, width);
        gridHeight = Math.max(0, height);
        postInvalidate();
    }

    public int getBackgroundGridWidth() {
        return gridWidth;
    }

    public int getBackgroundGridHeight() {
        return gridHeight;
    }

    public void setBackgroundGridColor(String spec) {
        final int[] c = parseColors(spec);
        if (c != null) {
            setGridColors(c[0], c[1]);
        }
    }

    public String getBackgroundGridColor() {
        return formatColors(gridColors);
    }

    public void setGridColors(int color0, int color1) {
        gridColors[0] = color0;
        gridColors[1] = color1;
        postInvalidate();
    }

    public int getGridColor(int index) {
        return gridColors[index];
    }

    /**
     * Where the grid starts: -1 left/top, 0 centre, 1 right/bottom.
     */
    public void setGridPosition(int x, int y) {
        gridPositionX = x;
        gridPositionY = y;
        postInvalidate();
    }

    public int getBackgroundGridPositionX() {
        return gridPositionX;
    }

    public int getBackgroundGridPositionY() {
        return gridPositionY;
    }

    /**
     * Expects exactly two comma-separated hex values; they are parsed as long so eight-digit
     * values above 7fffffff fit before the cast to int.
     */
    private static int[] parseColors(String spec) {
        if (spec == null) {
            return null;
        }
        final String[] p = spec.split(",");
        if (p.length != 2) {
            return null;
        }
        try {
            return new int[]{(int) Long.parseLong(p[0].trim(), 16), (int) Long.parseLong(p[1].trim(), 16)};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String formatColors(int[] c) {
        // Eight lower-case hex digits per colour, the form parseColors reads back.
        return String.format("%08x,%08x", c[0], c[1]);
    }

    /**
     * While a slider is dragged (token is unused) the view draws without the page overlays;
     * events 9 and 10 tell the page when dragging starts and ends.
     */
    public void beginInteraction(Object token) {
        interacting = true;
        fireEvent(9, 0, null);
    }

    public void endInteraction() {
        interacting = false;
        // The preview is rendered again once the drag ends.
        invalidatePreview();
        fireEvent(10, 0, null);
    }

    public void setInteractive(boolean interactive, boolean pickColor) {
        this.interactive = interactive;
        colorPickMode = pickColor;
    }

    public void setColorPickMode(boolean enabled, boolean notify) {
        colorPickMode = enabled;
        if (notify) {
            // Event 21 carries pixelColor as its value here; taps send it with the colour under
            // the finger.
            fireEvent(21, pixelColor, null);
        }
    }

    public void setPopupActive(boolean active, boolean refresh) {
        popupActive = active;
        if (refresh) {
            postInvalidate();
        }
    }

    public boolean isPanelHidden() {
        return popupActive || !menuBarVisible;
    }

    public void setMenuBarVisible(boolean visible, boolean refresh) {
        menuBarVisible = visible;
        if (refresh) {
            postInvalidate();
        }
    }

    //
    // Colour and curves
    //

    public ColorTuner getColorTuner() {
        return colorTuner;
    }

    /**
     * Called by ColorTuner.setParameter on an actual change; ColorTuner.reset does not call it.
     */
    void onColorTunerChanged() {
        invalidatePreview();
        fireEvent(6, 0, null);
    }

    public void setOverlayController(CurveController controller) {
        overlayController = controller;
        postInvalidate();
    }

    /**
     * Called by CurveController when its curve changes: the page gets the new colour map as
     * event 11.
     */
    public void onCurveChanged(int[][] colorMap) {
        fireEvent(11, 0, new HistogramResult(0, colorMap));
        postInvalidate();
    }

    //
    // Filter page
    //

    public void setFilter(final ImageFilter filter) throws LException {
        // Set before the filter is changed, so the draw does not size or render it meanwhile.
        if (pageLayout == 4) {
            filterRendering = true;
        }
        // Re-sizing the same filter (a parameter change, a tap) would reset its overlay state.
        if (this.filter != filter) {
            filterWidth = 0;
            filterHeight = 0;
        }
        this.filter = filter;
        Bitmap rendered = null;
        final Bitmap src = holder.getBitmap();
        if (filter != null && src != null) {
            try {
                sizeFilter(src.getWidth(), src.getHeight());
                // Pages call this on a loading thread: the preview is rendered here, so the filter's
                // state (isChanged, histogram) is current when event 7 reaches the page.
                if (pageLayout == 4) {
                    rendered = renderFilter(src, false);
                }
            } catch (OutOfMemoryError e) {
                filterRendering = false;
                throw new LOutOfMemoryException(e);
            } catch (RuntimeException e) {
                filterRendering = false;
                throw e;
            }
        }
        final Bitmap result = rendered;
        // Runs on the main thread: adopts the rendered preview only while this filter is still
        // current, otherwise marks the preview dirty so the next draw renders it; event 7 is sent
        // either way.
        final Runnable install = new Runnable() {
            @Override
            public void run() {
                filterRendering = false;
                if (result != null && PhotoView.this.filter == filter) {
                    // Guards against recycling the bitmap that is being installed.
                    if (preview != null && preview != result) {
                        preview.recycle();
                    }
                    preview = result;
                    previewDirty = false;
                    postInvalidate();
                } else {
                    invalidatePreview();
                }
                fireEvent(7, 0, filter);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            install.run();
        } else {
            mainHandler.post(install);
        }
    }

    /**
     * Prepares the item for this view: the configured disabled handles, the overlay guides as host
     * and the image size as anchor; event 12 tells the page.
     */
    public void setOverlayObject(PhotoItem item) {
        overlayObject = item;
        if (item != null) {
            item.setHandles(overlayObjectDisabledHandles);
            item.setHost(overlayGuides);
            item.setAnchor(getBitmapWidth(), getBitmapHeight());
        }
        invalidatePreview();
        fireEvent(12, 0, item);
    }

    public PhotoItem getOverlayObject() {
        return overlayObject;
    }

    public void setOverlayObjectEnabled(boolean enabled) {
        overlayObjectEnabled = enabled;
        postInvalidate();
    }

    public void resetOverlay() {
        overlayObject = null;
        overlayObjectEnabled = false;
        invalidatePreview();
    }

    public void refreshPhoto() {
        invalidatePreview();
    }

    /**
     * Whether the filter of the page can be limited by a mask.
     */
    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
        invalidatePreview();
    }

    public void setCanvasSwapSize(boolean swap) {
        canvasSwapSize = swap;
        invalidatePreview();
    }

    /**
     * The filter pages' only caller is EffectTabBar's state change, sent by a colour parameter's
     * editor (ColorFilterItem) while its picker is open: pair turns picking on the photo on (taps
     * then report the colour as event 21), swap is whether the picked alpha counts. Side by side
     * display (pairMode) is not turned on by it.
     */
    public void setPairMode(boolean pair, boolean swap) {
        pairSwap = swap;
        colorPickMode = pair;
        postInvalidate();
    }

    /**
     * 1 whole image, 2 shape mask, 3 brush mask (FilterToolbar's order: flag 0x2 shape, 0x4 brush).
     */
    public void setFilterMode(int mode) {
        filterMode = mode;
        // Brush mode needs the mask layer before its first stroke.
        if (mode == 3) {
            prepareLayers();
        }
        invalidatePreview();
        fireEvent(8, mode, null);
    }

    public int getFilterMode() {
        return filterMode;
    }

    /**
     * 1 brush, 2 lasso, 3 eraser.
     */
    public void setFilterBrushMode(int mode) {
        filterBrushMode = mode;
        fireEvent(8, mode, null);
    }

    public int getFilterBrushMode() {
        return filterBrushMode;
    }

    public void setFilterBrushSize(int size) {
        filterBrushSize = size;
    }

    public int getFilterBrushSize() {
        return filterBrushSize;
    }

    public void setFilterBrushHardness(int hardness) {
        filterBrushHardness = hardness;
    }

    public int getFilterBrushHardness() {
        return filterBrushHardness;
    }

    public void setFilterLassoHardness(int hardness) {
        filterLassoHardness = hardness;
    }

    public int getFilterLassoHardness() {
        return filterLassoHardness;
    }

    public void setFilterEraserSize(int size) {
        filterEraserSize = size;
    }

    public int getFilterEraserSize() {
        return filterEraserSize;
    }

    public void setFilterEraserHardness(int hardness) {
        filterEraserHardness = hardness;
    }

    public int getFilterEraserHardness() {
        return filterEraserHardness;
    }

    public void invertFilterBrush() {
        setFilterInverted(!filterInverted);
    }

    public void setFilterInverted(boolean inverted) {
        filterInverted = inverted;
        invalidatePreview();
        // Event 8 carries the brush mode as its value, not the inverted state.
        fireEvent(8, filterBrushMode, null);
    }

    public boolean isToggled() {
        return filterInverted;
    }

    public void resetBrush() {
        // The mask is freed, and prepareLayers makes a new one only while the filter page is
        // current; event 10 reports it with value 0.
        filterMask.release();
        prepareLayers();
        invalidatePreview();
        fireEvent(10, 0, null);
    }

    public boolean hasMask() {
        return !filterMask.isEmpty();
    }

    public void undoBrush() {
        if (filterMask.undo()) {
            invalidatePreview();
            // Event 10 carries the remaining undo count.
            fireEvent(10, filterMask.getUndoCount(), null);
        }
    }

    public void redoBrush() {
        if (filterMask.redo()) {
            invalidatePreview();
            fireEvent(10, filterMask.getUndoCount(), null);
        }
    }

    public int getFilterBrushUndoCount() {
        return filterMask.getUndoCount();
    }

    public int getFilterBrushRedoCount() {
        return filterMask.getRedoCount();
    }

    public void setFilterShapeObject(PhotoItem item) {
        filterShapeObject = item;
        if (item != null) {
            item.setHandles(filterShapeDisabledHandles);
            item.setHost(shapeGuides);
        }
        if (item instanceof ShapeLayer) {
            // The shape's hardness softens the edge of the mask drawn from it.
            ((ShapeLayer) item).setHardness(filterShapeHardness);
        }
        final int w = getBitmapWidth();
        final int h = getBitmapHeight();
        // Only an item with no size yet is placed; one that already has bounds keeps them. On a
        // 4000x3000 image the new shape spans 500,375 to 3500,2625.
        if (item != null && w > 0 && h > 0 && (item.getWidth() < 1 || item.getHeight() < 1)) {
            // A new shape starts over the middle three quarters of the image.
            item.setBounds(w / 8f, h / 8f, w * 7 / 8f, h * 7 / 8f);
        }
        invalidatePreview();
    }

    public PhotoItem getFilterShapeObject() {
        return filterShapeObject;
    }

    public void setFilterShapeHardness(int hardness) {
        filterShapeHardness = hardness;
        if (filterShapeObject instanceof ShapeLayer) {
            ((ShapeLayer) filterShapeObject).setHardness(hardness);
        }
        invalidatePreview();
    }

    public int getFilterShapeHardness() {
        return filterShapeHardness;
    }

    public void setFilterShapeMaskColor(int color) {
        filterShapeMaskColor = color;
        postInvalidate();
    }

    public void setFilterShapeAlignGuide(String guide) {
        filterShapeAlignGuide = guide;
        shapeGuides.setGuides(guide);
    }

    public String getFilterShapeAlignGuide() {
        return filterShapeAlignGuide;
    }

    public void setFilterShapeDisabledHandles(String handles) {
        filterShapeDisabledHandles = handles;
        if (filterShapeObject != null) {
            filterShapeObject.setHandles(handles);
        }
        postInvalidate();
    }

    public String getFilterShapeDisabledHandles() {
        return filterShapeDisabledHandles;
    }

    public HandleProvider getBrushHandle() {
        return brushHandle;
    }

    //
    // Drawing page
    //

    /**
     * 1 brush, 2 lasso, 3 eraser.
     */
    public void setDrawingMode(int mode) {
        drawingMode = mode;
        fireEvent(13, mode, null);
    }

    public int getDrawingMode() {
        return drawingMode;
    }

    public void setDrawingBrushSize(int size) {
        drawingBrushSize = size;
    }

    public int getDrawingBrushSize() {
        return drawingBrushSize;
    }

    public void setDrawingBrushHardness(int hardness) {
        drawingBrushHardness = hardness;
    }

    public int getDrawingBrushHardness() {
        return drawingBrushHardness;
    }

    public void setDrawingLassoHardness(int hardness) {
        drawingLassoHardness = hardness;
    }

    public int getDrawingLassoHardness() {
        return drawingLassoHardness;
    }

    public void setDrawingEraserSize(int size) {
        drawingEraserSize = size;
    }

    public int getDrawingEraserSize() {
        return drawingEraserSize;
    }

    public void setDrawingEraserHardness(int hardness) {
        drawingEraserHardness = hardness;
    }

    public int getDrawingEraserHardness() {
        return drawingEraserHardness;
    }

    public void setDrawingColor(int color) {
        drawingColor = color;
    }

    public int getDrawingColor() {
        return drawingColor;
    }

    public void setDrawingAntialias(boolean antialias) {
        // Also applied to the layer, so later strokes use it.
        drawingAntialias = antialias;
        drawingLayer.setAntialias(antialias);
    }

    public boolean getDrawingAntialias() {
        return drawingAntialias;
    }

    public void undoDrawing() {
        if (drawingLayer.undo()) {
            postInvalidate();
            fireEvent(13, drawingMode, null);
        }
    }

    public void redoDrawing() {
        if (drawingLayer.redo()) {
            postInvalidate();
            fireEvent(13, drawingMode, null);
        }
    }

    public int getDrawingUndoCount() {
        return drawingLayer.getUndoCount();
    }

    public int getDrawingRedoCount() {
        return drawingLayer.getRedoCount();
    }

    /**
     * Like setOverlayObject but leaves the item's anchor as it is and sends no event.
     */
    public void updateOverlayObject(PhotoItem item) {
        overlayObject = item;
        if (item != null) {
            item.setHandles(overlayObjectDisabledHandles);
            item.setHost(overlayGuides);
        }
        postInvalidate();
    }

    /**
     * Draws the object into the drawing layer (null draws nothing) as one undoable step.
     */
    public void commitOverlayObject(PhotoItem item) {
        // pushState before drawing makes the object one undo step of the drawing layer; without a
        // layer the object is dropped.
        if (item != null) {
            prepareLayers();
            if (drawingLayer.getBitmap() != null) {
                drawingLayer.pushState();
                item.drawContent(new Canvas(drawingLayer.getBitmap()), false, false);
            }
        }
        // Placement ends either way.
        overlayObject = null;
        postInvalidate();
        fireEvent(13, drawingMode, null);
    }

    public void activateOverlay() {
        overlayObjectEnabled = true;
        postInvalidate();
        fireEvent(12, 0, overlayObject);
    }

    public void refreshOverlay() {
        postInvalidate();
    }

    public void setOverlayObjectAlignGuide(String guide) {
        overlayObjectAlignGuide = guide;
        overlayGuides.setGuides(guide);
    }

    public String getOverlayObjectAlignGuide() {
        return overlayObjectAlignGuide;
    }

    public void setOverlayObjectDisabledHandles(String handles) {
        overlayObjectDisabledHandles = handles;
        if (overlayObject != null) {
            overlayObject.setHandles(handles);
        }
        postInvalidate();
    }

    public String getOverlayObjectDisabledHandles() {
        return overlayObjectDisabledHandles;
    }

    //
    // Pixel page
    //

    /**
     * 1 pen, 2 eraser (back to the image's pixel), 3 move (pans the magnified view), 4 the normal
     * view, waiting for the tap that picks the spot to edit (event 22). The page turns the colour
     * dropper on and off itself.
     */
    public void setPixelMode(int mode) {
        pixelMode = mode;
        postInvalidate();
    }

    public int getPixelMode() {
        return pixelMode;
    }

    public void setPixelBrushSize(int size) {
        pixelBrushSize = Math.max(1, size);
    }

    public int getPixelBrushSize() {
        return pixelBrushSize;
    }

    public void setPixelEraserSize(int size) {
        pixelEraserSize = Math.max(1, size);
    }

    public int getPixelEraserSize() {
        return pixelEraserSize;
    }

    public void setPixelColor(int color) {
        pixelColor = color;
    }

    public int getPixelColor() {
        return pixelColor;
    }

    public void setPixelScale(int factor) {
        pixelScale = factor;
        postInvalidate();
    }

    public int getPixelScale() {
        return pixelScale;
    }

    /**
     * The image pixel that the magnified view of modes 1-3 is centred on.
     */
    public void setPixelCenter(int x, int y) {
        // The half pixel centres the view on the middle of the pixel rather than its corner.
        pixelCenterX = x + 0.5f;
        pixelCenterY = y + 0.5f;
        postInvalidate();
    }

    /**
     * While the pixel page edits (modes 1-3), one image pixel takes pixelScale x pixelScale view
     * pixels around the picked centre.
     */
    private boolean isPixelZoom() {
        return pageLayout == 16 && pixelMode >= 1 && pixelMode <= 3;
    }

    /**
     * Paints the square of the current pen (or eraser) size centred on an image pixel; in modes 3
     * and 4 it paints nothing.
     */
    private void paintPixel(int x, int y) {
        prepareLayers();
        final Bitmap layer = pixelLayer.getBitmap();
        final Bitmap src = holder.getBitmap();
        if (layer == null || src == null || (pixelMode != 1 && pixelMode != 2)) {
            return;
        }
        final boolean eraser = pixelMode == 2;
        final int size = eraser ? pixelEraserSize : pixelBrushSize;
        // Centres the square, the extra pixel of an even size going right and down: size 4 at x 10
        // covers 9..12; the loops clip it to the layer.
        final int left = x - (size - 1) / 2;
        final int top = y - (size - 1) / 2;
        // Each painted down or move is its own undo step, pushed before painting.
        pixelLayer.pushState();
        for (int yy = Math.max(0, top); yy < Math.min(layer.getHeight(), top + size); yy++) {
            for (int xx = Math.max(0, left); xx < Math.min(layer.getWidth(), left + size); xx++) {
                // The eraser copies back the image's own pixel, not transparency.
                layer.setPixel(xx, yy, eraser ? src.getPixel(xx, yy) : pixelColor);
            }
        }
        postInvalidate();
        // Event 14 carries the undo count and the image pixel that was painted around.
        fireEvent(14, pixelLayer.getUndoCount(), new int[]{x, y});
    }

    //
    // Clone page
    //

    /**
     * 1 clone brush, 2 eraser (restores the image), 3 pick the source point.
     */
    public void setCloneMode(int mode) {
        cloneMode = mode;
        fireEvent(15, mode, null);
    }

    public int getCloneMode() {
        return cloneMode;
    }

    public void setCloneBrushSize(int size) {
        cloneBrushSize = size;
    }

    public int getCloneBrushSize() {
        return cloneBrushSize;
    }

    public void setCloneBrushHardness(int hardness) {
        cloneBrushHardness = hardness;
    }

    public int getCloneBrushHardness() {
        return cloneBrushHardness;
    }

    public void setCloneBrushAlpha(int alpha) {
        cloneBrushAlpha = alpha;
    }

    public int getCloneBrushAlpha() {
        return cloneBrushAlpha;
    }

    public void setCloneEraserSize(int size) {
        cloneEraserSize = size;
    }

    public int getCloneEraserSize() {
        return cloneEraserSize;
    }

    public void setCloneEraserHardness(int hardness) {
        cloneEraserHardness = hardness;
    }

    public int getCloneEraserHardness() {
        return cloneEraserHardness;
    }

    public void setCloneSourceFixed(boolean fixed) {
        cloneSourceFixed = fixed;
    }

    public boolean getCloneSourceFixed() {
        return cloneSourceFixed;
    }

    public void setCloneSourceLock(boolean lock) {
        cloneSourceLock = lock;
    }

    public boolean getCloneSourceLock() {
        return cloneSourceLock;
    }

    public void setCloneSourceReturnEnabled(boolean enabled) {
        cloneSourceReturnEnabled = enabled;
    }

    public boolean getCloneSourceReturnEnabled() {
        return cloneSourceReturnEnabled;
    }

    public void undoClone() {
        if (cloneLayer.undo()) {
            postInvalidate();
            fireEvent(15, cloneMode, null);
        }
    }

    public void redoClone() {
        if (cloneLayer.redo()) {
            postInvalidate();
            fireEvent(15, cloneMode, null);
        }
    }

    public int getCloneUndoCount() {
        return cloneLayer.getUndoCount();
    }

    public int getCloneRedoCount() {
        return cloneLayer.getRedoCount();
    }

    //
    // Cutout page
    //

    /**
     * 1 tap a colour area (magic eraser, tolerance), 2 keep brush (plus), 3 remove brush (minus), 4 move.
     */
    public void setCutoutMode(int mode) {
        cutoutMode = mode;
        // Makes the mask, so tapping and brushing have one to work on.
        prepareLayers();
        fireEvent(16, mode, null);
    }

    public int getCutoutMode() {
        return cutoutMode;
    }

    public void setCutoutTolerance(int tolerance, boolean notify) {
        cutoutTolerance = tolerance;
        if (notify) {
            fireEvent(16, cutoutMode, null);
        }
    }

    public int getCutoutTolerance() {
        return cutoutTolerance;
    }

    public void setCutoutAntialias(boolean antialias, boolean notify) {
        cutoutAntialias = antialias;
        cutoutMask.setAntialias(antialias);
        if (notify) {
            fireEvent(16, cutoutMode, null);
        }
    }

    public boolean getCutoutAntialias() {
        return cutoutAntialias;
    }

    public void setCutoutTrim(boolean trim, boolean notify) {
        cutoutTrim = trim;
        if (notify) {
            fireEvent(16, cutoutMode, null);
        }
    }

    public boolean getCutoutTrim() {
        return cutoutTrim;
    }

    public void setCutoutPlusBrushSize(int size) {
        cutoutPlusBrushSize = size;
    }

    public int getCutoutPlusBrushSize() {
        return cutoutPlusBrushSize;
    }

    public void setCutoutMinusBrushSize(int size) {
        cutoutMinusBrushSize = size;
    }

    public int getCutoutMinusBrushSize() {
        return cutoutMinusBrushSize;
    }

    /**
     * With nothing marked yet, marks everything not connected to the image border by similar
     * colours (the background seen from the corners); otherwise refreshes the result.
     */
    public void processCutout() throws LException {
        prepareLayers();
        final Bitmap src = holder.getBitmap();
        if (src == null || cutoutMask.getBitmap() == null) {
            throw new LException("processCutout");
        }
        // Starts from everything kept, then clears the four corner regions, each grown from its
        // corner by similar colour.
        if (cutoutMask.isEmpty()) {
            cutoutMask.fill(Color.WHITE);
            final int w = src.getWidth();
            final int h = src.getHeight();
            floodMark(src, 0, 0, false);
            floodMark(src, w - 1, 0, false);
            floodMark(src, 0, h - 1, false);
            floodMark(src, w - 1, h - 1, false);
        }
        postInvalidate();
        fireEvent(16, cutoutMode, null);
    }

    public void invertCutout() throws LException {
        prepareLayers();
        if (cutoutMask.getBitmap() == null) {
            throw new LException("invertCutout");
        }
        cutoutMask.invert();
        postInvalidate();
        fireEvent(16, cutoutMode, null);
    }

    /**
     * Marks (keep) the area of similar colour connected to the image pixel x, y.
     */
    public void clickAt(int x, int y) throws LException {
        prepareLayers();
        final Bitmap src = holder.getBitmap();
        if (src == null || cutoutMask.getBitmap() == null) {
            throw new LException("clickAt");
        }
        // Taps outside the image do nothing; inside, each fill is one undo step.
        if (x < 0 || y < 0 || x >= src.getWidth() || y >= src.getHeight()) {
            return;
        }
        cutoutMask.pushState();
        floodMark(src, x, y, true);
        postInvalidate();
        fireEvent(16, cutoutMode, null);
    }

    /**
     * Depth-first fill over the four direct neighbours whose summed red, green and blue difference
     * from the seed pixel is within three times the tolerance; alpha is ignored. Reached pixels
     * become opaque white when keep is true, fully transparent otherwise.
     */
    private void floodMark(Bitmap src, int x0, int y0, boolean keep) {
        final int w = src.getWidth();
        final int h = src.getHeight();
        final int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        final Bitmap mask = cutoutMask.getBitmap();
        final int[] maskPixels = new int[w * h];
        mask.getPixels(maskPixels, 0, w, 0, 0, w, h);
        // A pixel is marked seen when pushed, so each enters the stack at most once and a stack of
        // w*h entries is always enough.
        final boolean[] seen = new boolean[w * h];
        final int seed = pixels[y0 * w + x0];
        final int tol = cutoutTolerance * 3;
        final int[] stack = new int[w * h];
        int sp = 0;
        stack[sp++] = y0 * w + x0;
        seen[y0 * w + x0] = true;
        while (sp > 0) {
            final int i = stack[--sp];
            maskPixels[i] = keep ? Color.WHITE : 0;
            final int x = i % w;
            final int y = i / w;
            // Neighbours off the edge are -1 and skipped; the x checks stop a step from the end of
            // one row wrapping to the next.
            final int[] next = {x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1};
            for (int n : next) {
                if (n >= 0 && !seen[n]) {
                    final int c = pixels[n];
                    // Tolerance 30 allows a total of 90: seed 200,100,50 and pixel 230,130,80
                    // differ by exactly 90 and join the area.
                    final int d = Math.abs(Color.red(c) - Color.red(seed)) + Math.abs(Color.green(c) - Color.green(seed)) + Math.abs(Color.blue(c) - Color.blue(seed));
                    if (d <= tol) {
                        seen[n] = true;
                        stack[sp++] = n;
                    }
                }
            }
        }
        // The whole mask is written back in one call.
        mask.setPixels(maskPixels, 0, w, 0, 0, w, h);
    }

    public boolean canApplyCutout() {
        return cutoutMask.getBitmap() != null && !cutoutMask.isEmpty();
    }

    public boolean isToleranceActive() {
        return cutoutMode == 1;
    }

    public void undoCutout() {
        if (cutoutMask.undo()) {
            postInvalidate();
            fireEvent(16, cutoutMode, null);
        }
    }

    public void redoCutout() {
        if (cutoutMask.redo()) {
            postInvalidate();
            fireEvent(16, cutoutMode, null);
        }
    }

    public int getCutoutUndoCount() {
        return cutoutMask.getUndoCount();
    }

    public int getCutoutRedoCount() {
        return cutoutMask.getRedoCount();
    }

    //
    // Object page
    //

    public LayerEditor getObjectManager() {
        // Created on first use with the current bitmap size as canvas; its listener flags the
        // autosave as changed and notifies pages.
        if (layerEditor == null) {
            layerEditor = new LayerEditor(getContext());
            layerEditor.setCanvasSize(getBitmapWidth(), getBitmapHeight());
            // Text layers fill their date and EXIF placeholders from the image's metadata.
            layerEditor.setMetadata(imageInfo.getMetadata());
            layerEditor.setShapeProvider(new IntStore());
            layerEditor.initStorage(getContext());
            layerEditor.setListener(new LayerEditor.EditListener() {
                @Override
                public void onLoadFinished() {
                    onObjectsChanged();
                }

                @Override
                public void onStateChanged() {
                    onObjectsChanged();
                }

                @Override
                public void onEditEnd() {
                    autoSaver.setChanged(true);
                }

                @Override
                public void onEditBegin() {
                }

                @Override
                public void onSizeChange(int undo, int redo) {
                    // Event 17 with value 1 carries the history counts as undo << 8 | redo.
                    fireEvent(17, 1, (Math.min(undo, 255) << 8) | Math.min(redo, 255));
                }

                @Override
                public void onSizePreview(int width, int height) {
                    postInvalidate();
                }
            });
        }
        return layerEditor;
    }

    private Rect getCanvasBounds() {
        return new Rect(0, 0, getBitmapWidth(), getBitmapHeight());
    }

    /**
     * After any object change: autosave flagged, redraw, and event 17 with value 0 and the
     * selection count as data.
     */
    private void onObjectsChanged() {
        autoSaver.setChanged(true);
        postInvalidate();
        final LayerEditor le = getObjectManager();
        fireEvent(17, 0, le.getSelectedCount());
    }

    public void addObject(PhotoItem item) {
        final LayerEditor le = getObjectManager();
        le.addLayerFitted(item, getCanvasBounds());
        le.selectLayer(item, true);
        onObjectsChanged();
    }

    public void addObjects(ArrayList<PhotoItem> items) {
        getObjectManager().addLayers(items, getCanvasBounds());
        onObjectsChanged();
    }

    /**
     * Puts item in place of the selected object.
     */
    public void replaceObject(PhotoItem item) {
        final LayerEditor le = getObjectManager();
        final PhotoItem selected = le.getSingleSelected();
        if (selected != null && selected != item) {
            le.replaceLayer(selected, item, true);
        }
        onObjectsChanged();
    }

    public void swapObject(PhotoItem oldItem, PhotoItem newItem, boolean keepBounds) {
        // keepBounds moves newItem to oldItem's bounds before the swap.
        if (keepBounds) {
            final RectF bounds = oldItem.getBoundsCopy(new RectF());
            newItem.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
        getObjectManager().replaceLayer(oldItem, newItem, true);
        onObjectsChanged();
    }

    /**
     * Draws the object into the image (a history step) and removes it from the layers.
     */
    public void mergeObject(PhotoItem item) throws LException {
        final Bitmap src = holder.getBitmap();
        if (src == null) {
            throw new LException("mergeObject");
        }
        final Bitmap out;
        try {
            out = src.copy(src.getConfig(), true);
        } catch (OutOfMemoryError e) {
            throw new LOutOfMemoryException(e);
        }
        final Canvas canvas = new Canvas(out);
        // The object is in object canvas coordinates, so the canvas is shifted by the area's
        // origin to land on image pixels.
        canvas.translate(getObjectArea().left, getObjectArea().top);
        item.drawContent(canvas, false, false);
        final LayerEditor le = getObjectManager();
        le.selectLayer(item, true);
        le.deleteSelected();
        // Unlike commitBitmap this does not call onBitmapChanged, so the page state and the other
        // objects stay; only the id and event 4 follow the change.
        holder.setBitmap(out);
        history.commit(holder);
        modified = true;
        bitmapSerial++;
        fireEvent(4, 0, null);
        onObjectsChanged();
    }

    public void selectObject(PhotoItem item) {
        getObjectManager().selectLayer(item, true);
        onObjectsChanged();
    }

    public PhotoItem getSelectedObject() {
        return getObjectManager().getSingleSelected();
    }

    public void deleteSelected() {
        getObjectManager().deleteSelected();
        onObjectsChanged();
    }

    public void duplicateSelected() {
        try {
            getObjectManager().duplicateSelected(getContext(), getCanvasBounds());
        } catch (LOutOfMemoryException e) {
            reportError(e);
        }
        onObjectsChanged();
    }

    public void groupSelected() throws LException {
        getObjectManager().groupSelected(getContext(), getCanvasBounds());
        onObjectsChanged();
    }

    public void ungroupSelected() {
        getObjectManager().ungroupSelected();
        onObjectsChanged();
    }

    public void alignObjects(int mode) {
        getObjectManager().alignSelection(mode);
        onObjectsChanged();
    }

    public void onObjectChanged(PhotoItem item) {
        getObjectManager().recordLayerChange(item);
        onObjectsChanged();
    }

    /**
     * The image under the objects, e.g. for an object's own editor.
     */
    public Bitmap getBitmapFor(PhotoItem item) {
        return holder.getBitmap();
    }

    public void beginEdit() {
        getObjectManager().notifyEditBegin();
    }

    public void refreshLayers() {
        getObjectManager().notifyStateChanged();
        postInvalidate();
    }

    public void invalidateLayers() {
        postInvalidate();
    }

    public void refreshSelection() {
        postInvalidate();
        fireEvent(17, 0, getObjectManager().getSelectedCount());
    }

    public boolean canStepHistory(boolean undo) {
        return getObjectManager().canStepHistory(undo);
    }

    public void restoreHistoryState(boolean undo) {
        getObjectManager().restoreHistoryState(undo);
        onObjectsChanged();
    }

    public void resizeCanvas(int width, int height) throws LException {
        if (width <= 0 || height <= 0) {
            throw new LException("resizeCanvas");
        }
        getObjectManager().resizeCanvas(width, height);
        onObjectsChanged();
    }

    public int getObjectCanvasWidth() {
        return getObjectManager().getCanvasWidth();
    }

    public int getObjectCanvasHeight() {
        return getObjectManager().getCanvasHeight();
    }

    public void setObjectAlignGuide(String guide) {
        objectAlignGuide = guide;
        getObjectManager().setGuides(guide);
        postInvalidate();
    }

    public String getObjectAlignGuide() {
        return objectAlignGuide;
    }

    public void setObjectDisabledHandles(String handles) {
        objectDisabledHandles = handles;
        getObjectManager().setTitle(handles);
        postInvalidate();
    }

    public String getObjectDisabledHandles() {
        return objectDisabledHandles;
    }

    public void setObjectOptions(String options) {
        objectOptions = options;
        getObjectManager().setDescription(options);
    }

    public String getObjectOptions() {
        return objectOptions;
    }

    //
    // Rotation page
    //

    /**
     * 1 rotate, 2 straighten.
     */
    public void setRotationMode(int mode) {
        rotationMode = mode;
        // Straighten always crops, so auto crop is turned on.
        if (mode == 2) {
            rotationAutoCrop = true;
        }
        onRotationChanged();
    }

    public void setRotationAngle(float angle) {
        // Clamped to the current range: with -15..15, 20 becomes 15.
        rotationAngle = Math.max(rotationMin, Math.min(rotationMax, angle));
        onRotationChanged();
    }

    public float getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationRange(float min, float max) {
        rotationMin = min;
        rotationMax = max;
        // The current angle is pulled into the new range; no event is sent.
        rotationAngle = Math.max(min, Math.min(max, rotationAngle));
    }

    public void setRotationFlipX(boolean flip) {
        rotationFlipX = flip;
        onRotationChanged();
    }

    public boolean getRotationFlipX() {
        return rotationFlipX;
    }

    public void setRotationFlipY(boolean flip) {
        rotationFlipY = flip;
        onRotationChanged();
    }

    public boolean getRotationFlipY() {
        return rotationFlipY;
    }

    public void setRotationAutoCropEnabled(boolean enabled) {
        rotationAutoCrop = enabled;
        onRotationChanged();
    }

    public boolean getRotationAutoCropEnabled() {
        return rotationAutoCrop;
    }

    public void setRotationBackgroundColor(int color) {
        rotationBackgroundColor = color;
        onRotationChanged();
    }

    public int getRotationBackgroundColor() {
        return rotationBackgroundColor;
    }

    /**
     * How much the straightened image is enlarged so no corner shows.
     */
    public float getRotationStraightenScale() {
        final int w = getBitmapWidth();
        final int h = getBitmapHeight();
        if (w <= 0 || h <= 0) {
            return 1f;
        }
        // Only the rest after whole quarter turns counts: 95 degrees uses 5.
        final float rest = rotationAngle - Math.round(rotationAngle / 90f) * 90f;
        return getStraightenScale(w, h, rest);
    }

    private void onRotationChanged() {
        invalidatePreview();
        // Event 18 carries the mode as value, the angle as float value and the displayed size as a
        // rect.
        fireEvent(18, getBitmapWidth(), getBitmapHeight(), rotationMode, rotationAngle, new RectF(0, 0, getDisplayWidth(), getDisplayHeight()));
    }

    //
    // Crop page
    //

    public Rect getCroppingRect() {
        return new Rect(cropRect);
    }

    /**
     * True when the crop rect cuts something off, so applying it changes the image.
     */
    public boolean isCropEnabled() {
        return isLoaded() && !cropRect.isEmpty()
                && !(cropRect.left == 0 && cropRect.top == 0 && cropRect.width() == getBitmapWidth() && cropRect.height() == getBitmapHeight());
    }

    public void setCropRatio(int w, int h) {
        setCropRatio((float) w, (float) h);
    }

    /**
     * 0, 0 frees the ratio; otherwise the crop becomes the largest centred rect of w:h.
     */
    public void setCropRatio(float w, float h) {
        cropRatioW = w;
        cropRatioH = h;
        cropSizeW = 0;
        cropSizeH = 0;
        fitCropRect();
    }

    public void getCropRatio(float[] out) {
        out[0] = cropRatioW;
        out[1] = cropRatioH;
    }

    public void setCropSize(int w, int h) {
        // A fixed size larger than the image is cut to the image size.
        cropSizeW = Math.min(w, getBitmapWidth());
        cropSizeH = Math.min(h, getBitmapHeight());
        fitCropRect();
    }

    public void setCropLock(boolean ratioLock, boolean sizeLock) {
        cropRatioLock = ratioLock;
        cropSizeLock = sizeLock;
        // Turning the ratio lock on with a free ratio takes the current rect's proportions.
        if (ratioLock && (cropRatioW <= 0 || cropRatioH <= 0) && !cropRect.isEmpty()) {
            cropRatioW = cropRect.width();
            cropRatioH = cropRect.height();
        }
        onCropChanged();
    }

    public boolean getCropRatioLock() {
        return cropRatioLock;
    }

    public boolean getCropSizeLock() {
        return cropSizeLock;
    }

    public void toggleCropLock() {
        setCropLock(!cropRatioLock, false);
    }

    public void fitCropRect() {
        final int bw = getBitmapWidth();
        final int bh = getBitmapHeight();
        if (bw <= 0 || bh <= 0) {
            cropRect.setEmpty();
            return;
        }
        int w = bw;
        int h = bh;
        if (cropSizeW > 0 && cropSizeH > 0) {
            w = cropSizeW;
            h = cropSizeH;
        } else if (cropRatioW > 0 && cropRatioH > 0) {
            // Compares aspect ratios by cross-multiplying: 4000x3000 at 1:1 is wider, giving
            // 3000x3000; at 16:9 it is not, giving 4000x2250.
            if (bw * cropRatioH > bh * cropRatioW) {
                h = bh;
                w = Math.max(1, Math.round(bh * cropRatioW / cropRatioH));
            } else {
                w = bw;
                h = Math.max(1, Math.round(bw * cropRatioH / cropRatioW));
            }
        }
        // The rect is centred; an odd remainder leaves the extra pixel on the right or bottom.
        final int left = (bw - w) / 2;
        final int top = (bh - h) / 2;
        cropRect.set(left, top, left + w, top + h);
        onCropChanged();
    }

    /**
     * Full image, with no event; resetPageState calls it.
     */
    private void resetCropRect() {
        cropRect.set(0, 0, getBitmapWidth(), getBitmapHeight());
    }

    public void setCropTouchScaleDown(int value) {
        cropTouchScaleDown = Math.max(1, value);
    }

    public int getCropTouchScaleDown() {
        return cropTouchScaleDown;
    }

    private void onCropChanged() {
        postInvalidate();
        // Event 19: value 1 when applying would change the image, data a copy of the rect.
        fireEvent(19, getBitmapWidth(), getBitmapHeight(), isCropEnabled() ? 1 : 0, 0f, new Rect(cropRect));
    }

    //
    // Resize page
    //

    /**
     * 1 resize, 2 fit into a canvas.
     */
    public void setResizeMode(int mode) {
        resizeMode = mode;
        onResizeChanged();
    }

    /**
     * The largest output the memory allows (pixels, at 4 bytes each, a quarter of the heap).
     */
    public long getMaxResizePixels() {
        final long memory = maxMemorySize > 0 ? maxMemorySize : Runtime.getRuntime().maxMemory();
        return memory / 16;
    }

    public void setResizeBySize(int w, int h) {
        // Sizes below 1 become 1.
        resizeWidth = Math.max(1, w);
        resizeHeight = Math.max(1, h);
        onResizeChanged();
    }

    public void setResizeByRatio(int percent) {
        final int[] size = new int[2];
        getRatioSize(percent, size);
        setResizeBySize(size[0], size[1]);
    }

    public void setResizeByWidth(int width) {
        final int bw = getBitmapWidth();
        final int bh = getBitmapHeight();
        if (bw <= 0) {
            return;
        }
        // The height follows the aspect ratio: 4000x3000 at width 1000 gives 750.
        setResizeBySize(width, Math.max(1, Math.round(bh * width / (float) bw)));
    }

    public void getRatioSize(int percent, int[] out) {
        // 50 percent of 4000x3000 gives 2000x1500; never below 1.
        out[0] = Math.max(1, Math.round(getBitmapWidth() * percent / 100f));
        out[1] = Math.max(1, Math.round(getBitmapHeight() * percent / 100f));
    }

    public int getResizeWidth() {
        return resizeWidth;
    }

    public int getResizeHeight() {
        return resizeHeight;
    }

    public void setResizeSize(int w, int h) {
        setResizeBySize(w, h);
    }

    /**
     * 0 fast (nearest), 1 smooth.
     */
    public void setResizeInterpolation(int mode) {
        resizeInterpolation = mode;
        invalidatePreview();
    }

    public int getResizeInterpolation() {
        return resizeInterpolation;
    }

    public void setResizeFitBackgroundColor(int color) {
        resizeFitBackgroundColor = color;
        invalidatePreview();
    }

    public int getResizeFitBackgroundColor() {
        return resizeFitBackgroundColor;
    }

    public void setResizeFitNoEnlargement(boolean noEnlargement) {
        resizeFitNoEnlargement = noEnlargement;
        invalidatePreview();
    }

    public boolean getResizeFitNoEnlargement() {
        return resizeFitNoEnlargement;
    }

    /**
     * 0 left, 50 centre, 100 right.
     */
    public void setResizeFitOffsetX(int value) {
        resizeFitOffsetX = value;
        invalidatePreview();
    }

    public int getResizeFitOffsetX() {
        return resizeFitOffsetX;
    }

    public void setResizeFitOffsetY(int value) {
        resizeFitOffsetY = value;
        invalidatePreview();
    }

    public int getResizeFitOffsetY() {
        return resizeFitOffsetY;
    }

    private void onResizeChanged() {
        invalidatePreview();
        // Fit mode counts as a change even at the current size, as in renderResize; event 20
        // carries the target size as data.
        final boolean enabled = resizeWidth > 0 && resizeHeight > 0 && (resizeMode == 2 || resizeWidth != getBitmapWidth() || resizeHeight != getBitmapHeight());
        fireEvent(20, getBitmapWidth(), getBitmapHeight(), enabled ? 1 : 0, 0f, new int[]{resizeWidth, resizeHeight});
    }

    //
    // Display
    //

    /**
     * The bitmap shown for the current page (the preview when the page has one).
     */
    private Bitmap getDisplayBitmap() {
        final Bitmap src = holder.getBitmap();
        if (src == null) {
            return null;
        }
        // Compare view ignores the page: mode 1 shows the other image when one is loaded, anything
        // else the current image; onDraw adds the other half in split mode.
        if (viewMode == 2) {
            final Bitmap other = compareHolder.getBitmap();
            if (compareMode == 1 && other != null) {
                return other;
            }
            return src;
        }
        if (showOriginal) {
            return src;
        }
        // The pixel and clone pages show their working copy; colour, filter, rotation and resize
        // show a cached preview rendered here on demand.
        switch (pageLayout) {
            case 16:
                return pixelLayer.getBitmap() != null ? pixelLayer.getBitmap() : src;
            case 32:
                return cloneLayer.getBitmap() != null ? cloneLayer.getBitmap() : src;
            case 2:
            case 4:
            case 256:
            case 1024:
                // While setFilter renders on its thread, the last preview stays on screen.
                if ((previewDirty || preview == null) && !(pageLayout == 4 && filterRendering)) {
                    // The new preview is rendered before the old one is recycled; a failed render
                    // leaves preview null, so the source is shown and the next draw tries again.
                    final Bitmap old = preview;
                    preview = null;
                    try {
                        if (pageLayout == 2) {
                            preview = colorTuner.isDefault() ? null : renderColor(src);
                        } else if (pageLayout == 4) {
                            preview = filter != null ? renderFilter(src, false) : null;
                        } else if (pageLayout == 256) {
                            preview = renderRotation(src);
                        } else {
                            preview = renderResize(src);
                        }
                    } catch (Exception | OutOfMemoryError e) {
                        e.printStackTrace();
                        preview = null;
                    }
                    if (old != null) {
                        old.recycle();
                    }
                    previewDirty = false;
                }
                return preview != null ? preview : src;
        }
        return src;
    }

    private int getDisplayWidth() {
        final Bitmap b = holder.getBitmap();
        if (b == null) {
            return 0;
        }
        // Fit mode shows the target canvas size; rotation shows the size after whole quarter
        // turns, so 4000x3000 at 90 degrees is 3000 wide.
        if (pageLayout == 1024 && resizeMode == 2 && resizeWidth > 0) {
            return resizeWidth;
        }
        if (pageLayout == 256) {
            final int q = Math.round(rotationAngle / 90f);
            return (q & 1) != 0 ? b.getHeight() : b.getWidth();
        }
        return b.getWidth();
    }

    private int getDisplayHeight() {
        final Bitmap b = holder.getBitmap();
        if (b == null) {
            return 0;
        }
        if (pageLayout == 1024 && resizeMode == 2 && resizeHeight > 0) {
            return resizeHeight;
        }
        if (pageLayout == 256) {
            final int q = Math.round(rotationAngle / 90f);
            return (q & 1) != 0 ? b.getWidth() : b.getHeight();
        }
        return b.getHeight();
    }

    /**
     * In pixel zoom the view centre shows pixelCenter; otherwise the image is centred and shifted
     * by the pan: a view 1000 wide, an image 800 wide at scale 1 and panX 20 give 120.
     */
    private float getOffsetX(float s, int bw) {
        if (isPixelZoom()) {
            return getWidth() / 2f - pixelCenterX * s;
        }
        return (getWidth() - bw * s) / 2f + panX;
    }

    private float getOffsetY(float s, int bh) {
        if (isPixelZoom()) {
            return getHeight() / 2f - pixelCenterY * s;
        }
        return (getHeight() - bh * s) / 2f + panY;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The fit scale depends on the view size, so the zoom percent is sent again.
        fireEvent(5, Math.round(getScale() * 100), null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(canvasBackgroundColor);
        final Bitmap bmp = getDisplayBitmap();
        if (bmp == null) {
            return;
        }
        final int bw = bmp.getWidth();
        final int bh = bmp.getHeight();
        // A preview of another size (rotation, fit) is shown at the size of its own bitmap.
        final float s = isPixelZoom() ? pixelScale : scale > 0 ? scale : Math.min(getWidth() / (float) Math.max(1, bw), getHeight() / (float) Math.max(1, bh));
        final float ox = getOffsetX(s, bw);
        final float oy = getOffsetY(s, bh);
        final RectF dst = new RectF(ox, oy, ox + bw * s, oy + bh * s);
        // Box mode fills the image area with the first checkerboard colour; the checkerboard is
        // drawn in mode 2 or under any image with alpha.
        if (backgroundMode == 1) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(checkerboardColors[0]);
            canvas.drawRect(dst, paint);
        } else if (backgroundMode == 2 || bmp.hasAlpha()) {
            drawCheckerboard(canvas, dst);
        }
        // Filtering is used when shrinking or when forced; zoomed-in pixels stay sharp.
        bitmapPaint.setFilterBitmap(forceBitmapInterpolation || s < 1f);
        // Side by side: source on the left and preview on the right, or the reverse with pairSwap,
        // each squeezed into half the image area.
        if (pairMode && preview != null) {
            final Bitmap src = holder.getBitmap();
            final RectF half = new RectF(dst.left, dst.top, dst.centerX(), dst.bottom);
            canvas.drawBitmap(pairSwap ? bmp : src, null, half, bitmapPaint);
            half.offset(half.width(), 0);
            canvas.drawBitmap(pairSwap ? src : bmp, null, half, bitmapPaint);
        } else if (viewMode == 2 && compareMode == 3 && compareHolder.hasBitmap()) {
            canvas.drawBitmap(bmp, null, dst, bitmapPaint);
            canvas.save();
            canvas.clipRect(dst.left, dst.top, dst.centerX(), dst.bottom);
            canvas.drawBitmap(compareHolder.getBitmap(), null, dst, bitmapPaint);
            canvas.restore();
            paint.setColor(Color.WHITE);
            canvas.drawLine(dst.centerX(), dst.top, dst.centerX(), dst.bottom, paint);
        } else {
            canvas.drawBitmap(bmp, null, dst, bitmapPaint);
        }
        if (backgroundMode == 3) {
            drawGrid(canvas, dst, s);
        }
        // Compare view and show-original draw no overlays, handles or magnifier.
        if (viewMode == 2 || showOriginal) {
            return;
        }
        canvas.save();
        // Page overlays draw in image coordinates: the canvas is moved to the image origin and
        // scaled by s.
        canvas.translate(ox, oy);
        canvas.scale(s, s);
        drawPageOverlay(canvas, bw, bh, s);
        canvas.restore();
        canvas.save();
        canvas.translate(ox, oy);
        // The guide frames take s themselves, so only the translation applies here; the same holds
        // for the handles below.
        overlayGuides.drawCanvasFrame(canvas, s, 0, 0);
        shapeGuides.drawCanvasFrame(canvas, s, 0, 0);
        canvas.restore();
        final PhotoItem handles = getTouchableOverlay();
        if (handles != null) {
            canvas.save();
            canvas.translate(ox, oy);
            handles.drawItem(canvas, s, 0, 0, false);
            canvas.restore();
        }
        if (overlayController != null) {
            overlayController.draw(canvas, getWidth(), getHeight());
        }
        // The magnifier shows only while one finger is down.
        if (magnifierEnabled && touchMode == 1 && magnifierSize > 0) {
            drawMagnifier(canvas, bmp, s, ox, oy);
        }
    }

    private void drawPageOverlay(Canvas canvas, int bw, int bh, float s) {
        switch (pageLayout) {
            case 4:
                // The brush mask is tinted with the shape mask colour at half alpha, only while a
                // finger is down or a slider is dragged.
                if (filterMode == 3 && filterMask.getBitmap() != null && (interacting || touchMode == 1)) {
                    final Paint p = new Paint();
                    p.setColorFilter(new android.graphics.PorterDuffColorFilter(filterShapeMaskColor, PorterDuff.Mode.SRC_IN));
                    p.setAlpha(128);
                    canvas.drawBitmap(filterMask.getBitmap(), 0, 0, p);
                }
                if (filterMode == 2 && filterShapeObject != null) {
                    // On screen the shape shows its outline and knobs over the preview; the mask takes its fill.
                    canvas.save();
                    canvas.scale(1f / s, 1f / s);
                    filterShapeObject.drawItem(canvas, s, 0, 0, false);
                    canvas.restore();
                }
                if (overlayObject != null && overlayObjectEnabled) {
                    canvas.save();
                    overlayObject.drawContent(canvas, false, false);
                    canvas.restore();
                }
                break;
            case 8:
                if (drawingLayer.getBitmap() != null) {
                    canvas.drawBitmap(drawingLayer.getBitmap(), 0, 0, null);
                }
                if (drawingLayer.getLassoPath() != null) {
                    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(2f / s);
                    p.setColor(drawingColor);
                    canvas.drawPath(drawingLayer.getLassoPath(), p);
                }
                if (overlayObject != null) {
                    canvas.save();
                    overlayObject.drawContent(canvas, false, false);
                    canvas.restore();
                }
                break;
            case 64:
                if (cutoutMask.getBitmap() != null) {
                    final Paint p = new Paint();
                    // The kept part of the mask is tinted with a fixed translucent colour.
                    p.setColorFilter(new android.graphics.PorterDuffColorFilter(0x8000ff00, PorterDuff.Mode.SRC_IN));
                    canvas.drawBitmap(cutoutMask.getBitmap(), 0, 0, p);
                }
                break;
            case 128:
                if (layerEditor != null) {
                    canvas.save();
                    canvas.scale(1f / s, 1f / s);
                    // Layers draw at view scale with the object area, so they are placed relative
                    // to the object canvas.
                    layerEditor.drawLayers(canvas, !popupActive, false, null, s, getObjectArea());
                    canvas.restore();
                }
                break;
            case 512:
                drawCropFrame(canvas, paint, cropRect, bw, bh, s);
                break;
        }
    }

    /** The crop area over a bw x bh image at scale s: the image outside it dimmed, a white frame round it. */
    public static void drawCropFrame(Canvas canvas, Paint paint, Rect crop, int bw, int bh, float s) {
        // Four rects dim the image around the crop: above and below at full width, left and right
        // only between the crop's top and bottom, so no area is dimmed twice.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x80000000);
        canvas.drawRect(0, 0, bw, crop.top, paint);
        canvas.drawRect(0, crop.bottom, bw, bh, paint);
        canvas.drawRect(0, crop.top, crop.left, crop.bottom, paint);
        canvas.drawRect(crop.right, crop.top, bw, crop.bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        // Divided by s, so the frame is 2 view pixels wide at any zoom.
        paint.setStrokeWidth(2f / s);
        paint.setColor(Color.WHITE);
        canvas.drawRect(crop, paint);
    }

    private void drawCheckerboard(Canvas canvas, RectF dst) {
        // Cell size is 8 dp times the scale percent: at density 2 and 100 percent a cell is 16
        // view pixels.
        final float cell = 8f * getResources().getDisplayMetrics().density * checkerboardScale / 100f;
        canvas.save();
        canvas.clipRect(dst);
        paint.setStyle(Paint.Style.FILL);
        // Only the cells inside the view are drawn: the pixel page's magnified image reaches far past it.
        final int row0 = (int) Math.max(0, Math.floor(-dst.top / cell));
        final int col0 = (int) Math.max(0, Math.floor(-dst.left / cell));
        int row = row0;
        for (float y = dst.top + row0 * cell; y < Math.min(dst.bottom, getHeight()); y += cell, row++) {
            int col = col0;
            for (float x = dst.left + col0 * cell; x < Math.min(dst.right, getWidth()); x += cell, col++) {
                // Counting rows and columns from the first visible cell keeps the pattern anchored
                // to the image's top-left corner.
                paint.setColor(checkerboardColors[(row + col) & 1]);
                canvas.drawRect(x, y, x + cell, y + cell, paint);
            }
        }
        canvas.restore();
    }

    private void drawGrid(Canvas canvas, RectF dst, float s) {
        if (gridWidth <= 0 || gridHeight <= 0) {
            return;
        }
        final float gw = gridWidth * s;
        final float gh = gridHeight * s;
        // Lines closer than 2 view pixels are not drawn at all.
        if (gw < 2 || gh < 2) {
            return;
        }
        // The grid is anchored at the left/top, the centre or the right/bottom of the image.
        float startX = gridPositionX < 0 ? dst.left : gridPositionX > 0 ? dst.right : dst.centerX();
        float startY = gridPositionY < 0 ? dst.top : gridPositionY > 0 ? dst.bottom : dst.centerY();
        // Moves the start back by whole cells to the first line at or before the image edge,
        // keeping a line on the anchor: centre anchor, area 0..1000, cell 300 gives a start of
        // -100 and lines at 200, 500 and 800.
        startX -= (float) Math.ceil((startX - dst.left) / gw) * gw;
        startY -= (float) Math.ceil((startY - dst.top) / gh) * gh;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        int i = 0;
        for (float x = startX; x <= dst.right; x += gw, i++) {
            if (x >= dst.left) {
                // Colours alternate per line, counted from the start even where it lies off the
                // image.
                paint.setColor(gridColors[i & 1]);
                canvas.drawLine(x, dst.top, x, dst.bottom, paint);
            }
        }
        i = 0;
        for (float y = startY; y <= dst.bottom; y += gh, i++) {
            if (y >= dst.top) {
                paint.setColor(gridColors[i & 1]);
                canvas.drawLine(dst.left, y, dst.right, y, paint);
            }
        }
    }

    /**
     * A circle of magnifierSize dp near the top-left corner shows the displayed bitmap at twice
     * the view zoom around the last touch point.
     */
    private void drawMagnifier(Canvas canvas, Bitmap bmp, float s, float ox, float oy) {
        final float r = magnifierSize * getResources().getDisplayMetrics().density / 2f;
        final float cx = r + 8;
        final float cy = r + 8;
        canvas.save();
        final android.graphics.Path clip = new android.graphics.Path();
        clip.addCircle(cx, cy, r, android.graphics.Path.Direction.CW);
        canvas.clipPath(clip);
        canvas.drawColor(canvasBackgroundColor);
        final float zoom = 2f;
        // Moves so the image point under the finger, its distance from the image offset doubled,
        // lands on the circle centre.
        canvas.translate(cx - (lastTouchX - ox) * zoom, cy - (lastTouchY - oy) * zoom);
        canvas.scale(s * zoom, s * zoom);
        canvas.drawBitmap(bmp, 0, 0, null);
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r, paint);
    }

    //
    // Touch
    //

    private float toImageX(float vx) {
        // Inverse of the draw mapping: view position minus the image offset, divided by the scale.
        final float s = isPixelZoom() ? pixelScale : getScale();
        return (vx - getOffsetX(s, getDisplayWidth())) / s;
    }

    private float toImageY(float vy) {
        final float s = isPixelZoom() ? pixelScale : getScale();
        return (vy - getOffsetY(s, getDisplayHeight())) / s;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image touches are not consumed.
        if (!isLoaded()) {
            return false;
        }
        // The curve controller takes the touch first when it wants it.
        if (overlayController != null && overlayController.onTouch(event)) {
            return true;
        }
        final int action = event.getActionMasked();
        // Any event with two or more pointers goes to pinch zoom, the second finger's down
        // included.
        if (event.getPointerCount() >= 2) {
            handlePinch(event);
            return true;
        }
        final float x = event.getX();
        final float y = event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchX = lastTouchX = x;
                touchY = lastTouchY = y;
                moved = false;
                touchMode = 1;
                overlayDragging = false;
                PhotoItem overlay = getTouchableOverlay();
                if (overlay == null && pageLayout == 4 && filterMode == 2 && !showOriginal) {
                    // The shape mode's mask shape is moved and sized by its handles.
                    overlay = filterShapeObject;
                }
                dragItem = overlay;
                // A handle hit starts a drag; otherwise the touch goes to the page edit, which
                // ignores pages without touch editing.
                if (interactive && !colorPickMode && viewMode == 1 && overlay != null
                        && overlay.handleDown(getScale(), toImageX(x), toImageY(y), toImageX(x), toImageY(y))) {
                    overlayDragging = true;
                } else if (interactive && !colorPickMode && viewMode == 1) {
                    onEditTouch(0, x, y);
                }
                postInvalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // After a pinch the remaining finger neither edits nor pans until all fingers
                // lift.
                if (touchMode == 2) {
                    return true;
                }
                if (Math.abs(x - touchX) > 8 || Math.abs(y - touchY) > 8) {
                    moved = true;
                }
                if (overlayDragging) {
                    if (dragItem != null && dragItem.handleTouch(getScale(), toImageX(x), toImageY(y))) {
                        onDragItemMoved();
                    }
                } else if (interactive && !colorPickMode && viewMode == 1 && isEditTouchPage()) {
                    onEditTouch(1, x, y);
                } else if (moved && isPixelZoom()) {
                    pixelCenterX -= (x - lastTouchX) / pixelScale;
                    pixelCenterY -= (y - lastTouchY) / pixelScale;
                } else if (moved) {
                    panX += x - lastTouchX;
                    panY += y - lastTouchY;
                }
                lastTouchX = x;
                lastTouchY = y;
                postInvalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ending a drag lets the item settle and clears both guide sets' touch state.
                if (touchMode == 1 && overlayDragging) {
                    overlayDragging = false;
                    if (dragItem != null) {
                        dragItem.handleUp(getScale(), toImageX(x), toImageY(y));
                        onDragItemMoved();
                    }
                    overlayGuides.clearTouchState();
                    shapeGuides.clearTouchState();
                } else if (touchMode == 1) {
                    if (interactive && !colorPickMode && viewMode == 1) {
                        onEditTouch(2, x, y);
                    }
                    // A tap is an up without having moved 8 pixels; a cancel never taps.
                    if (!moved && action == MotionEvent.ACTION_UP) {
                        onTap(x, y);
                    }
                }
                touchMode = 0;
                postInvalidate();
                return true;
        }
        return false;
    }

    /**
     * The object the user can move on this page: the filter's overlay while it is shown, or the
     * shape being placed on the drawing page.
     */
    private PhotoItem getTouchableOverlay() {
        if (overlayObject == null || viewMode != 1 || showOriginal) {
            return null;
        }
        if ((pageLayout == 4 && overlayObjectEnabled) || pageLayout == 8) {
            return overlayObject;
        }
        return null;
    }

    /**
     * Event 12 lets the page read the overlay back into its filter (syncValues).
     */
    private void onDragItemMoved() {
        if (dragItem == overlayObject) {
            onOverlayMoved();
        } else {
            // A moved mask shape changes which part takes the filter (event 8: the mask changed).
            invalidatePreview();
            fireEvent(8, filterBrushMode, null);
        }
    }

    private void onOverlayMoved() {
        invalidatePreview();
        fireEvent(12, 0, overlayObject);
    }

    private void handlePinch(MotionEvent event) {
        final float dx = event.getX(0) - event.getX(1);
        final float dy = event.getY(0) - event.getY(1);
        final float d = (float) Math.sqrt(dx * dx + dy * dy);
        // The first pinch event ends any stroke in progress (phase 3) and records the start
        // distance and scale; later moves scale by the distance ratio, so fingers 200 pixels apart
        // spread to 300 turn scale 1 into 1.5.
        if (touchMode != 2) {
            if (touchMode == 1) {
                onEditTouch(3, 0, 0);
            }
            touchMode = 2;
            // At least 1, so the ratio never divides by zero.
            pinchDistance = Math.max(1f, d);
            pinchScale = getScale();
            return;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            final float s = Math.max(getMinScale(), Math.min(maxScale, pinchScale * d / pinchDistance));
            // scale is set directly, so the pan stays and the view leaves fit mode.
            if (s != scale) {
                scale = s;
                fireEvent(5, Math.round(s * 100), null);
                postInvalidate();
            }
        }
    }

    private boolean isEditTouchPage() {
        switch (pageLayout) {
            case 4:
                // Brush mode 4 moves the view instead of painting.
                return filterMode == 3 && filterBrushMode != 4;
            case 8:
                // Drawing mode 4 moves the view (and the shape being placed) instead of painting.
                return drawingMode != 4;
            // The clone, crop and object pages take every touch.
            case 32:
            case 512:
            case 128:
                return true;
            case 16:
                // Pen and eraser only.
                return pixelMode == 1 || pixelMode == 2;
            case 64:
                return cutoutMode == 2 || cutoutMode == 3;
        }
        return false;
    }

    /**
     * phase 0 down, 1 move, 2 up, 3 cancelled by a second finger.
     */
    private void onEditTouch(int phase, float vx, float vy) {
        if (!isEditTouchPage()) {
            return;
        }
        // Layers are made before the first stroke reaches them.
        prepareLayers();
        final float s = isPixelZoom() ? pixelScale : getScale();
        // The brush handle moves the brush off the finger by about one brush radius.
        final float ix = toImageX(vx) + brushHandle.getOffsetX() * 32f / s;
        final float iy = toImageY(vy) + brushHandle.getOffsetY() * 32f / s;
        switch (pageLayout) {
            case 4: {
                final boolean eraser = filterBrushMode == 3;
                if (filterBrushMode == 2 && phase == 0) {
                    // The lasso fills the outline it traces when the finger lifts.
                    filterMask.beginLasso(ix, iy, filterBrushSize / s, filterLassoHardness, Color.WHITE);
                } else {
                    // Sizes are in view pixels divided by s, so a brush looks the same on screen
                    // at any zoom: 40 at scale 2 is 20 image pixels.
                    strokeTouch(filterMask, phase, ix, iy, (eraser ? filterEraserSize : filterBrushSize) / s,
                            eraser ? filterEraserHardness : (filterBrushMode == 2 ? filterLassoHardness : filterBrushHardness), Color.WHITE, eraser, null);
                }
                // On up or cancel the preview is rendered with the new mask and event 10 reports
                // the undo count.
                if (phase >= 2) {
                    invalidatePreview();
                    fireEvent(10, filterMask.getUndoCount(), null);
                }
                break;
            }
            case 8: {
                final boolean eraser = drawingMode == 3;
                if (drawingMode == 2 && phase == 0) {
                    // The lasso fills the outline it traces when the finger lifts.
                    drawingLayer.beginLasso(ix, iy, drawingBrushSize / s, drawingLassoHardness, drawingColor);
                } else {
                    strokeTouch(drawingLayer, phase, ix, iy, (eraser ? drawingEraserSize : drawingBrushSize) / s,
                            eraser ? drawingEraserHardness : drawingBrushHardness, drawingColor, eraser, null);
                }
                if (phase >= 2) {
                    fireEvent(13, drawingMode, null);
                }
                break;
            }
            case 16:
                // Pixels are painted on down and move, not on up.
                if (phase <= 1) {
                    paintPixel((int) Math.floor(ix), (int) Math.floor(iy));
                }
                break;
            case 32:
                cloneTouch(phase, ix, iy, s);
                break;
            case 64: {
                final boolean minus = cutoutMode == 3;
                strokeTouch(cutoutMask, phase, ix, iy, (minus ? cutoutMinusBrushSize : cutoutPlusBrushSize) / s, 100, Color.WHITE, minus, null);
                if (phase >= 2) {
                    fireEvent(16, cutoutMode, null);
                }
                break;
            }
            case 128:
                if (layerEditor != null) {
                    // The layers take object canvas coordinates.
                    final float x = toImageX(vx) - getObjectArea().left;
                    final float y = toImageY(vy) - getObjectArea().top;
                    if (phase == 0) {
                        layerEditor.handleTouchDown(s, x, y, x, y);
                    } else if (phase == 1) {
                        layerEditor.handleTouchMove(s, x, y);
                    } else {
                        layerEditor.handleTouchAction(s, x, y);
                        onObjectsChanged();
                    }
                }
                break;
            case 512:
                // Crop also uses the plain finger position.
                cropTouch(phase, toImageX(vx), toImageY(vy), s);
                break;
        }
    }

    /**
     * Phase 0 begins a stroke, 1 extends it, and 2 or 3 end it, so a pinch that interrupts a
     * stroke still ends it.
     */
    private void strokeTouch(StrokeLayer layer, int phase, float x, float y, float width, int hardness, int color, boolean eraser, Shader shader) {
        if (phase == 0) {
            layer.begin(x, y, width, hardness, color, eraser, shader);
        } else if (phase == 1) {
            layer.moveTo(x, y);
        } else {
            layer.end();
        }
    }

    private void cloneTouch(int phase, float x, float y, float s) {
        final Bitmap src = holder.getBitmap();
        if (src == null) {
            return;
        }
        if (cloneMode == 3 || cloneSourceX < 0) {
            // The first tap (or the source mode) sets where copying starts from.
            if (phase == 0) {
                cloneSourceX = x;
                cloneSourceY = y;
                cloneOffsetSet = false;
                fireEvent(15, cloneMode, new int[]{(int) x, (int) y});
            }
            return;
        }
        if (phase == 0) {
            // The offset is taken fresh at each stroke unless the source is locked and an offset
            // exists: source 100,100 and a stroke starting at 300,150 give -200,-50, so the brush
            // paints the pixel 200 left and 50 up.
            if (!cloneOffsetSet || !cloneSourceLock) {
                cloneOffsetX = cloneSourceX - x;
                cloneOffsetY = cloneSourceY - y;
                cloneOffsetSet = true;
            }
            final boolean eraser = cloneMode == 2;
            // The eraser paints the unshifted image back through the same kind of shader, at full
            // alpha.
            final BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            final Matrix m = new Matrix();
            if (!eraser) {
                m.setTranslate(-cloneOffsetX, -cloneOffsetY);
            }
            shader.setLocalMatrix(m);
            cloneLayer.begin(x, y, (eraser ? cloneEraserSize : cloneBrushSize) / s, eraser ? cloneEraserHardness : cloneBrushHardness,
                    Color.argb(eraser ? 255 : cloneBrushAlpha, 255, 255, 255), false, shader);
        } else if (phase == 1) {
            cloneLayer.moveTo(x, y);
        } else {
            cloneLayer.end();
            if (cloneSourceFixed) {
                cloneOffsetSet = false;
            } else if (cloneSourceReturnEnabled) {
                cloneOffsetSet = false;
            }
            fireEvent(15, cloneMode, null);
        }
    }

    private void cropTouch(int phase, float x, float y, float s) {
        if (phase == 0) {
            // Corners grab within 24 view pixels; a down inside the rect moves it, outside it
            // grabs nothing.
            final float slop = 24f / s;
            cropHandle = 4;
            if (Math.abs(x - cropRect.left) < slop && Math.abs(y - cropRect.top) < slop) {
                cropHandle = 0;
            } else if (Math.abs(x - cropRect.right) < slop && Math.abs(y - cropRect.top) < slop) {
                cropHandle = 1;
            } else if (Math.abs(x - cropRect.right) < slop && Math.abs(y - cropRect.bottom) < slop) {
                cropHandle = 2;
            } else if (Math.abs(x - cropRect.left) < slop && Math.abs(y - cropRect.bottom) < slop) {
                cropHandle = 3;
            } else if (!cropRect.contains((int) x, (int) y)) {
                cropHandle = -1;
            }
            cropLastX = cropDownX = x;
            cropLastY = cropDownY = y;
            return;
        }
        // Up or cancel releases the handle; moves after a down outside the rect are ignored.
        if (phase != 1 || cropHandle < 0) {
            cropHandle = phase >= 2 ? -1 : cropHandle;
            return;
        }
        // The handle moves by the finger's movement divided by the touch scale (1/n).
        x = cropDownX + (x - cropDownX) / cropTouchScaleDown;
        y = cropDownY + (y - cropDownY) / cropTouchScaleDown;
        final int bw = getBitmapWidth();
        final int bh = getBitmapHeight();
        final Rect r = new Rect(cropRect);
        // Moving, or any handle while the size is locked, shifts the rect by the change since the
        // last move, clamped so it stays within the image.
        if (cropHandle == 4 || cropSizeLock) {
            final int dx = Math.round(x - cropLastX);
            final int dy = Math.round(y - cropLastY);
            r.offset(Math.max(-r.left, Math.min(bw - r.right, dx)), Math.max(-r.top, Math.min(bh - r.bottom, dy)));
        } else {
            final int ix = Math.max(0, Math.min(bw, Math.round(x)));
            final int iy = Math.max(0, Math.min(bh, Math.round(y)));
            // Each edge is clamped to the image and kept at least 1 pixel from its opposite edge.
            if (cropHandle == 0 || cropHandle == 3) r.left = Math.min(ix, r.right - 1);
            if (cropHandle == 1 || cropHandle == 2) r.right = Math.max(ix, r.left + 1);
            if (cropHandle == 0 || cropHandle == 1) r.top = Math.min(iy, r.bottom - 1);
            if (cropHandle == 2 || cropHandle == 3) r.bottom = Math.max(iy, r.top + 1);
            // With a locked ratio the width leads and the height follows: width 1600 at 4:3 gives
            // 1200, set from the bottom for top handles and from the top for bottom ones, clipped
            // to the image.
            if (cropRatioLock && cropRatioW > 0 && cropRatioH > 0) {
                final int h = Math.max(1, Math.round(r.width() * cropRatioH / cropRatioW));
                if (cropHandle == 0 || cropHandle == 1) {
                    r.top = Math.max(0, r.bottom - h);
                } else {
                    r.bottom = Math.min(bh, r.top + h);
                }
            }
        }
        cropRect.set(r);
        cropLastX = x;
        cropLastY = y;
        onCropChanged();
    }

    private void onTap(float vx, float vy) {
        // Floor keeps positions left of or above the image negative instead of rounding them to 0.
        final int ix = (int) Math.floor(toImageX(vx));
        final int iy = (int) Math.floor(toImageY(vy));
        final Bitmap bmp = holder.getBitmap();
        if (colorPickMode && bmp != null && ix >= 0 && iy >= 0 && ix < bmp.getWidth() && iy < bmp.getHeight()) {
            final Bitmap shown = getDisplayBitmap();
            // The colour comes from what is shown, preview or working copy, when the point lies
            // inside it, else from the image.
            final int color = (shown != null && ix < shown.getWidth() && iy < shown.getHeight()) ? shown.getPixel(ix, iy) : bmp.getPixel(ix, iy);
            fireEvent(21, color, new int[]{ix, iy});
            return;
        }
        if (filter != null && filter.requiresTouch() && pageLayout == 4) {
            filter.setTouchPoint(ix, iy);
            // Re-rendered now (not at the next draw), so event 7 reports the tapped result.
            try {
                setFilter(filter);
            } catch (LException e) {
                reportError(e);
            }
        }
        // Sent for every tap that picks no colour, with the image pixel, even outside the image.
        fireEvent(22, 0, new int[]{ix, iy});
    }
}
