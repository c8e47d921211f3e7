/*
 * Holds one image layer. The bitmap comes from a shared BitmapCache, and the layer can be cropped
 * by a rectangle, a shape or brush strokes, then drawn with padding, a background, bitmap flips
 * and a shadow. setImageUri and readStateFields go through setImage and loadBitmap: the unfiltered
 * bitmap goes into sourceBitmap and the colour-filtered bitmap into imageBitmap. The crop
 * rectangle, in imageBitmap pixels, plus the padding gives contentWidth and contentHeight, which
 * drive every resize. redrawMask builds an ALPHA_8 mask for shape or brush crops, and for solid
 * crops that have a shadow. onStop may build a downscaled commitBitmap that createShader prefers,
 * and drawSelf combines all of these. writeState, readStateFields and hasStateChanged use the same
 * keys, and bitmap holder swaps lock on this, the same monitor drawSelf holds.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;

import java.util.ArrayList;

import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.ui.widget.ResultDispatcher;
import app.log.LogHelper;
import app.graphics.LayerHelper;

public class ImageElement extends PhotoItem {
    /**
     * Unfiltered bitmap, fetched from and released to the cache under the uri with null colour
     * filter and filter.
     */
    private BitmapHolder sourceBitmap;
    /**
     * Bitmap after colorFilter and filter are applied; its size sets the crop coordinate space and
     * the size of shape and brush masks.
     */
    private BitmapHolder imageBitmap;

    /**
     * Padding percentages, clamped to 0..100 on read; they enlarge the content box, so a
     * 200-pixel-wide crop with paddingX 50 gives contentWidth 300.
     */
    private int paddingX = 0;
    private int paddingY = 0;
    /**
     * Gradient painted under the image across the whole padded content box, unless isTransparent
     * reports true.
     */
    private ColorValue backgroundGradient = new ColorValue(0xffffff, 0xffffff);
    private int backgroundRound = 0;
    /**
     * Passed with backgroundRound to PathBuilder.addRoundRect when the background is rounded.
     */
    private int backgroundRoundCorners = 0xf;
    /**
     * Bitmap-level flips, separate from the item flips isFlipX/isFlipY of the base class;
     * createShader and the solid branch of drawSelf apply them around the bitmap centre.
     */
    private boolean flipX = false;
    private boolean flipY = false;
    /**
     * Reused scratch objects: createShader fills transformMatrix, the solid draw fills drawRect,
     * and drawSelf creates clipRectF and clipPath lazily for a rounded background.
     */
    private Matrix transformMatrix = new Matrix();
    private Rect drawRect = new Rect();
    private RectF clipRectF;
    private Path clipPath;
    /**
     * Selects SRC_OUT instead of SRC_IN when the image is combined into the mask, so the area
     * outside the shape or strokes is kept.
     */
    private boolean inverted = false;

    private final Paint backgroundPaint;

    private Uri imageUri;

    private boolean keepAspectRatio = true;

    // crop
    private AnchorPosition positioner = null;
    /**
     * One-shot layout request, read and cleared by the next onLayout: mode 1 fills the anchor
     * area, mode 2 keeps the content size, and any other mode fits the content into 50-80% of the
     * layout.
     */
    private int positionerMode = 0;

    /**
     * Crop modes; readStateFields replaces any other stored value with CROP_SOLID.
     */
    public static final int CROP_SOLID = 0;
    public static final int CROP_SHAPE = 1;
    public static final int CROP_BRUSH = 2;
    private int cropMode = CROP_SOLID;
    /**
     * Crop window in imageBitmap pixel coordinates; in shape and brush modes it is reset to the
     * full bitmap.
     */
    private Rect cropRect = new Rect();

    // shape
    private ShapeLayer shape;

    /**
     * Mask filter built from the shape's round-corner setting in setShape; it is applied when the
     * shape outline is drawn.
     */
    private MaskFilter maskFilter = null;

    // brush
    private BitmapHolder maskBitmap;
    /**
     * Brush strokes that define the brush crop; they are drawn into the mask or straight onto the
     * canvas and are serialized joined by '|'.
     */
    private ArrayList<PathItem> brushStrokes = new ArrayList<PathItem>();
    private final Paint brushPaint;
    private final Paint clearPaint;

    private final Paint bitmapPaint;
    private final Paint shapePaint;
    private final PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    private final PorterDuffXfermode srcOutMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT);

    // retained properties
    private ColorMatrix colorFilter = new ColorMatrix();
    /**
     * colorFilter and filter, together with imageUri, form the cache key of imageBitmap, so they
     * must still hold the old values whenever the bitmap is released.
     */
    private FilterData filter = new FilterData();

    // refresh properties
    private int contentWidth;
    /**
     * Crop size plus padding; the aspect ratio kept during resizes and the divisor that maps box
     * size to content units in drawSelf.
     */
    private int contentHeight;

    /**
     * Downscaled copy of imageBitmap made in onStop; commitScaleX and commitScaleY are image
     * pixels per commit pixel, used to map it back to image coordinates.
     */
    private BitmapHolder commitBitmap;
    private float commitScaleX;
    private float commitScaleY;

    /**
     * Cached blur filter for brush shadows drawn without a mask; rebuilt only when the radius
     * changes.
     */
    private float blurRadius = 0f;
    private MaskFilter blurMaskFilter = null;

    /**
     * Creates empty bitmap holders and four paints. clearPaint uses the CLEAR transfer mode and is
     * handed to PathItem.draw along with brushPaint.
     */
    public ImageElement(Context context) {
        super(context);
        this.sourceBitmap = new BitmapHolder(context);
        this.imageBitmap = new BitmapHolder(context);
        this.maskBitmap = new BitmapHolder(context);
        this.commitBitmap = new BitmapHolder(context);

        // create resource
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(false);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setColor(Color.WHITE);
        bitmapPaint.setStyle(Style.STROKE);
        bitmapPaint.setStrokeJoin(Join.ROUND);
        bitmapPaint.setStrokeCap(Cap.ROUND);
        bitmapPaint.setStrokeWidth(0);
        // This second setStyle replaces the STROKE set above, so bitmapPaint fills.
        bitmapPaint.setStyle(Paint.Style.FILL);

        shapePaint = new Paint();
        shapePaint.setAntiAlias(true);
        shapePaint.setDither(false);
        shapePaint.setFilterBitmap(true);
        shapePaint.setColor(Color.WHITE);
        shapePaint.setStyle(Style.STROKE);
        shapePaint.setStrokeJoin(Join.ROUND);
        shapePaint.setStrokeCap(Cap.ROUND);
        shapePaint.setStrokeWidth(0);
        shapePaint.setStyle(Paint.Style.FILL);

        brushPaint = new Paint();
        brushPaint.setAntiAlias(true);
        brushPaint.setDither(false);
        brushPaint.setFilterBitmap(true);
        brushPaint.setColor(Color.WHITE);
        brushPaint.setStyle(Style.STROKE);
        brushPaint.setStrokeJoin(Join.ROUND);
        brushPaint.setStrokeCap(Cap.ROUND);
        brushPaint.setStrokeWidth(0);

        clearPaint = new Paint();
        clearPaint.setAntiAlias(true);
        clearPaint.setDither(false);
        clearPaint.setFilterBitmap(true);
        clearPaint.setColor(Color.WHITE);
        clearPaint.setStyle(Style.STROKE);
        clearPaint.setStrokeJoin(Join.ROUND);
        clearPaint.setStrokeCap(Cap.ROUND);
        clearPaint.setStrokeWidth(0);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setDither(false);
        backgroundPaint.setFilterBitmap(true);
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Reports this class's own ratio lock, not the one kept by the base class.
     */
    @Override
    public boolean isKeepAspectRatio() {
        return keepAspectRatio;
    }

    @Override
    public PhotoItem createCopy(Context context) {
        ImageElement copy = new ImageElement(context);
        copy.copyFrom(this);
        copy.refreshMask();

        return copy;
    }

    @Override
    protected void writeState(PrefStore dst) {
        super.writeState(dst);

        dst.putInt("paddingX", paddingX);
        dst.putInt("paddingY", paddingY);
        dst.putString("backgroundColor", backgroundGradient.serialize());
        dst.putInt("backgroundRound", backgroundRound);
        dst.putInt("backgroundRoundCorners", backgroundRoundCorners);
        dst.putBoolean("flipBitmapX", flipX);
        dst.putBoolean("flipBitmapY", flipY);
        dst.putBoolean("keepAspectRatio", keepAspectRatio);

        // The same false flag is passed when the spec is compared in hasStateChanged and parsed in
        // setImage.
        dst.putString("colorFilter", colorFilter.toSpec(false));

        dst.putInt("cropMode", cropMode);
        dst.putRect("cropRect", cropRect);
        // shapeState is written only when a shape exists; a missing key reads back as an empty
        // string, which clears the shape on read.
        if (shape != null) {
            dst.putString("shapeState", shape.saveState().toQueryString());
        }

        // Strokes are joined with '|'. readStateFields and hasStateChanged split on the same
        // character.
        if (brushStrokes.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (PathItem item : brushStrokes) {
                if (sb.length() > 0) {
                    sb.append('|');
                }
                PrefStore state = item.getState();
                sb.append(state.toQueryString());
            }
            dst.putString("brushStrokeList", sb.toString());
        }

        dst.putBoolean("inverted", inverted);

        dst.putUri("uri", imageUri);

        dst.putString("filter", filter.toSpec());

        // Records the size the crop coordinates refer to.
        dst.putInt("imageWidth", imageBitmap.getWidth());
        dst.putInt("imageHeight", imageBitmap.getHeight());
    }

    @Override
    protected void readStateFields(PrefStore src) {
        super.readStateFields(src);

        // Clamps to 0..100, so a stored 150 becomes 100 and -5 becomes 0.
        paddingX = Math.min(Math.max(src.getInt("paddingX", paddingX), 0), 100);
        paddingY = Math.min(Math.max(src.getInt("paddingY", paddingY), 0), 100);

        backgroundGradient.parse(src.getString("backgroundColor", backgroundGradient.serialize()));
        // The angle is applied only when the key exists; otherwise the angle from the parsed
        // colour string is kept.
        String angle = src.getString("backgroundGradientAngle", "");
        if (angle == null || angle.isEmpty()) {
            // no gradient angle stored
        } else {
            backgroundGradient.setAngle(src.getInt("backgroundGradientAngle", backgroundGradient.getAngle()));
        }

        backgroundRound = src.getInt("backgroundRound", backgroundRound);
        backgroundRoundCorners = src.getInt("backgroundRoundCorners", backgroundRoundCorners);

        String flipBitmapValue = src.getString("flipBitmapX","");
        // With no flipBitmapX key, the item flips read by the base class are moved into the bitmap
        // flips and the item flips are cleared.
        if (flipBitmapValue == null || flipBitmapValue.isEmpty()) {
            flipX = isFlipX();
            flipY = isFlipY();
            setFlipX(false);
            setFlipY(false);
        } else {
            flipX = src.getBoolean("flipBitmapX", flipX);
            flipY = src.getBoolean("flipBitmapY", flipY);
        }

        keepAspectRatio = src.getBoolean("keepAspectRatio", keepAspectRatio);

        cropMode = src.getInt("cropMode", cropMode);
        if (cropMode != CROP_SOLID && cropMode != CROP_SHAPE && cropMode != CROP_BRUSH) {
            cropMode = CROP_SOLID;
        }
        // A missing crop rectangle keeps the current one.
        Rect clipRect = src.getRect("cropRect", (Rect) null);
        if (clipRect != null) {
            applyCropRect(clipRect);
        }

        // The shape is rebuilt from its stored shapeType; when the factory returns null, for
        // example for an empty state, the shape and its mask filter are cleared.
        PrefStore shapeState = new PrefStore();
        shapeState.parseQueryString(src.getString("shapeState", ""));
        ShapeFactory factory = ShapeFactory.getInstance(getContext());
        ShapeLayer shape = factory.createShape(getContext(), shapeState.getString("shapeType", ""), null, true);
        if (shape != null) {
            shape.applyState(shapeState);
            setShape(shape);
        } else {
            this.shape = null;
            this.maskFilter = null;
        }

        brushStrokes.clear();
        Context context = getContext();
        // Java's split drops trailing empty strings but turns an empty input into one empty entry;
        // the loop below trims that, so no strokes gives len 0 instead of one empty stroke.
        String strokes[] = src.getString("brushStrokeList", "").split("\\|");
        int len = strokes.length;
        while (len > 0 && strokes[len - 1].length() <= 0) {
            --len;
        }
        PrefStore strokeState = new PrefStore();
        for (int i = 0; i < len; ++i) {
            strokeState.parseQueryString(strokes[i]);
            PathItem item = new PathItem(context, -1, 1, 100);
            item.setEditable(true);

            // Each stroke is rebuilt from its query string and added in stored order, which the
            // mask and hasStateChanged depend on.
            item.load(context, strokeState);
            brushStrokes.add(item);
        }

        inverted = src.getBoolean("inverted", inverted);

        // A load failure is only printed; the element may be left without a bitmap, and then the
        // rescale block below is skipped.
        try {
            setImage(src.getUri("uri", null), src.getString("colorFilter", null), src.getString("filter", null));
        } catch (LException e) {
            e.printStackTrace();
        }

        blurMaskFilter = null;
        if (imageBitmap.hasBitmap()) {
            int newWidth = imageBitmap.getWidth();
            int newHeight = imageBitmap.getHeight();
            int oldWidth = src.getInt("imageWidth", 0);
            int oldHeight = src.getInt("imageHeight", 0);
            // Rescales saved geometry when the loaded bitmap differs in size. Saved 2000x1000 and
            // loaded 1000x500 give scale 0.5, so crop (100,50,900,450) becomes (50,25,450,225);
            // the shape and strokes are scaled alike. Taking the min of the two ratios keeps one
            // uniform factor.
            if (oldWidth > 0 && oldHeight > 0 && (oldWidth != newWidth || oldHeight != newHeight)) {
                float scale = Math.min(
                    newWidth / (float) Math.max(oldWidth, 1),
                    newHeight / (float) Math.max(oldHeight, 1));
                LogHelper.info(this, "scale=" + scale);
                setCropBounds(
                    (int) (cropRect.left * scale),
                    (int) (cropRect.top * scale),
                    (int) (cropRect.right * scale),
                    (int) (cropRect.bottom * scale));
                if (shape != null) {
                    shape.scaleBounds(scale);
                }
                for (PathItem subItem : brushStrokes) {
                    subItem.scale(scale);
                }
            }

            // Keeps the crop inside the bitmap with right >= left and bottom >= top; a left of 900
            // on an 800-wide bitmap gives l = r = 800, an empty crop that drawSelf skips.
            int l = Math.min(Math.max(cropRect.left, 0), newWidth);
            int t = Math.min(Math.max(cropRect.top, 0), newHeight);
            int r = Math.min(Math.max(cropRect.right, l), newWidth);
            int b = Math.min(Math.max(cropRect.bottom, t), newHeight);
            setCropBounds(l, t, r, b);
        }

        // Allocates the mask if the current mode needs one.
        redrawMask(true);
    }

    @Override
    public void clearProperties() {
        super.clearProperties();

        releaseBitmaps();
        shape = null;
        maskFilter = null;
        commitBitmap.recycle();
    }

    @Override
    protected boolean hasStateChanged(PrefStore src) {
        if (super.hasStateChanged(src)) {
            return true;
        }
        if (paddingX != src.getInt("paddingX", paddingX)) {
            return true;
        }

        if (paddingY != src.getInt("paddingY", paddingY)) {
            return true;
        }

        if (!backgroundGradient.serialize().equals(
            src.getString("backgroundColor", backgroundGradient.serialize()))) {
            return true;
        }

        if (backgroundRound != src.getInt("backgroundRound", backgroundRound)) {
            return true;
        }

        if (backgroundRoundCorners != src.getInt("backgroundRoundCorners", backgroundRoundCorners)) {
            return true;
        }

        if (flipX != src.getBoolean("flipBitmapX", flipX)) {
            return true;
        }

        if (flipY != src.getBoolean("flipBitmapY", flipY)) {
            return true;
        }

        if (keepAspectRatio != src.getBoolean("keepAspectRatio", keepAspectRatio)) {
            return true;
        }

        if (cropMode != src.getInt("cropMode", cropMode)) {
            return true;
        }

        if (!cropRect.equals(src.getRect("cropRect", (Rect) null))) {
            return true;
        }

        if (inverted != src.getBoolean("inverted", inverted)) {
            return true;
        }

        // shape
        String shapeState = src.getString("shapeState", "");
        if (shape != null) {
            if (shapeState.isEmpty()) {
                return true;
            }
            if (!shape.saveState().toQueryString().equals(shapeState)) {
                return true;
            }
        } else {
            if (shapeState.isEmpty()) {
                // do nothing
            } else {
                return true;
            }
        }

        // brush
        String strokes[] = src.getString("brushStrokeList", "").split("\\|");
        int len0 = brushStrokes.size();
        int len1 = strokes.length;
        while (len1 > 0 && strokes[len1 - 1].length() <= 0) {
            --len1;
        }
        if (len0 != len1) {
            return true;
        }
        for (int i = 0; i < len0; ++i) {
            if (!brushStrokes.get(i).getState().toQueryString().equals(strokes[i])) {
                return true;
            }
        }

        // Filters are compared only after the uri; each check returns as soon as a difference is
        // found.
        if (isUriChanged(src.getUri("uri", (Uri) null))) {
            return true;
        }

        if (colorFilter.differs(src.getString("colorFilter", null), false)) {
            return true;
        }
        if (filter.differsFromSpec(src.getString("filter", null))) {
            return true;
        }

        return false;
    }

    // end

    // properties
    public void setFilter(String spec) {
        FilterData newData = new FilterData(spec);
        if (filter.differsFrom(newData)) {
            synchronized (this) {
                BitmapCache.getInstance().releaseBitmap(imageUri, colorFilter, filter, imageBitmap.releaseBitmap());
            }

            filter.copyFrom(newData);
            loadBitmap();
        }
    }

    public FilterData getFilter() {
        return filter;
    }

    public ColorMatrix getColorFilter() {
        return colorFilter;
    }

    /**
     * Same release-then-reload order as setFilter, keyed on the colour matrix.
     */
    public void setColorFilter(ColorMatrix colorFilter) {
        if (this.colorFilter.differsFrom(colorFilter)) {
            synchronized (this) {
                BitmapCache.getInstance().releaseBitmap(imageUri, this.colorFilter, filter, imageBitmap.releaseBitmap());
            }

            this.colorFilter.copyFrom(colorFilter);
            loadBitmap();
        }
    }

    /**
     * Reloads once when either the colour filter or the filter differs, releasing under both old
     * values first.
     */
    public void setColorAndFilter(String newColorFilter, String newFilter) {
        FilterData newData = new FilterData(newFilter);
        if (colorFilter.differs(newColorFilter, false) || filter.differsFrom(newData)) {
            synchronized (this) {
                BitmapCache.getInstance().releaseBitmap(imageUri, colorFilter, filter, imageBitmap.releaseBitmap());
            }

            this.colorFilter.set(newColorFilter, false);
            this.filter.copyFrom(newData);
            loadBitmap();
        }
    }

    public void setBackgroundGradient(ColorValue backgroundGradient) {
        this.backgroundGradient.copyFrom(backgroundGradient);
    }

    public ColorValue getBackgroundGradient() {
        return backgroundGradient;
    }

    /** An image layer can be cropped (crop rect, shape or brush). */
    @Override
    public boolean isCroppable() {
        return true;
    }

    /**
     * Commits the edited crop, flips and mask settings: fits the box to the crop when the aspect
     * ratio is kept and draws the mask again.
     */
    public void applyChanges() {
        // fitCropToView acts only while keepAspectRatio is set.
        fitCropToView();
        redrawMask(true);
    }

    /** Sizes the box to the cropped content at one image pixel per unit, keeping its centre. */
    public void resetToOriginalSize() {
        // A 400x300 crop with no padding gives a 400x300 box centred where the old one was; the
        // bounds are then rounded to whole units.
        if (contentWidth <= 0 || contentHeight <= 0) return;
        resizeCentered(contentWidth, contentHeight);
        RectF r = copyBoundsTo(new RectF());
        setBoundsRounded(r.left, r.top, r.right, r.bottom);
    }

    /** Gives the bitmaps back to the cache; the element is empty afterwards. */
    public void release() {
        releaseBitmaps();
    }

    /**
     * Recomputes the content size only; the box and mask are left as they are until the next
     * layout or resize.
     */
    public void setPaddingX(int paddingX) {
        this.paddingX = paddingX;
        updateCropSize();
    }

    public int getPaddingX() {
        return paddingX;
    }

    public void setPaddingY(int paddingY) {
        this.paddingY = paddingY;
        updateCropSize();
    }

    public int getPaddingY() {
        return paddingY;
    }

    public void setBackgroundRound(int backgroundRound) {
        this.backgroundRound = backgroundRound;
    }

    public int getBackgroundRound() {
        return backgroundRound;
    }

    public void setBackgroundRoundCorners(int backgroundRoundCorners) {
        this.backgroundRoundCorners = backgroundRoundCorners;
    }

    public int getBackgroundRoundCorners() {
        return backgroundRoundCorners;
    }

    public void setBitmapFlipX(boolean flipX) {
        boolean old = this.flipX;
        this.flipX = flipX;
        // A redraw is needed only while a mask exists: shape or brush mode, or a solid crop with a
        // shadow. redrawMask(false) reuses the current mask and does nothing if none is allocated.
        if (cropMode != CROP_SOLID || hasShadow()) {
            if (old != this.flipX) {
                redrawMask(false);
            }
        } else {
            return;
        }
    }

    public boolean isBitmapFlipX() {
        return flipX;
    }

    public void setBitmapFlipY(boolean flipY) {
        boolean old = this.flipY;
        this.flipY = flipY;
        if (cropMode != CROP_SOLID || hasShadow()) {
            if (old != this.flipY) {
                redrawMask(false);
            }
        } else {
            return;
        }
    }

    public boolean isBitmapFlipY() {
        return flipY;
    }

    public void setBitmapInverted(boolean inverted) {
        this.inverted = inverted;
    }

    public boolean isBitmapInverted() {
        return inverted;
    }

    @Override
    public void setShadowBlur(int shadowBlur) {
        boolean old = hasShadow();
        super.setShadowBlur(shadowBlur);
        if (cropMode == CROP_SOLID) {
            if (hasShadow() != old) {
                redrawMask(true);
            }
        }
    }

    @Override
    public void setShadowDistance(int shadowDistance) {
        boolean old = hasShadow();
        super.setShadowDistance(shadowDistance);
        if (cropMode == CROP_SOLID) {
            if (hasShadow() != old) {
                redrawMask(true);
            }
        }
    }

    public ArrayList<PathItem> getBrushStrokes() {
        return brushStrokes;
    }

    public ShapeLayer getShape() {
        return shape;
    }

    // end

    // brush stroke
    public void setBrushStrokes(ArrayList<PathItem> brushStrokes) {
        this.brushStrokes.clear();
        if (cropMode != CROP_SOLID) {
            for (PathItem pathItem : brushStrokes) {
                PathItem item = new PathItem(pathItem);
                this.brushStrokes.add(item);
            }
        }
    }

    // end

    /************************************************************/
    // implement
    // resizable

    public void setPositioner(AnchorPosition positioner, int mode) {
        this.positioner = positioner;
        this.positionerMode = mode;
    }

    @Override
    public void setKeepAspectRatio(boolean lockRatio) {
        super.setKeepAspectRatio(lockRatio);
        if (lockRatio != keepAspectRatio) {
            keepAspectRatio = lockRatio;
            if (keepAspectRatio) {
                fitCropToView();
            }
        }
    }

    private void applyCropRect(Rect cropRect) {
        setCropBounds(
            cropRect.left,
            cropRect.top,
            cropRect.right,
            cropRect.bottom);
    }

    /**
     * All crop changes pass through here so the content size stays in step with cropRect.
     */
    private void setCropBounds(int left, int top, int right, int bottom) {
        cropRect.set(left, top, right, bottom);
        updateCropSize();
    }

    /**
     * Casting truncates: a 200x100 crop with paddingX 10 and paddingY 0 gives 220x100, and 155
     * with paddingX 10 gives 170.
     */
    private void updateCropSize() {
        contentWidth = (int) (cropRect.width() * (1f + paddingX / 100f));
        contentHeight = (int) (cropRect.height() * (1f + paddingY / 100f));
    }

    // constraint
    @Override
    protected void constrainRatio(RectF src, RectF target, int dragHandle, boolean preserveAspectRatio) {
        if (!keepAspectRatio) {
            super.constrainRatio(src, target, dragHandle, preserveAspectRatio);
            return;
        }

        float acp = contentWidth;
        float ccp = contentHeight;
        if (acp <= 0 || ccp <= 0) {
            return;
        }

        resizeKeepingRatio(src, target, dragHandle, acp, ccp);
    }

    /**
     * Sets the box to factor times the content size, e.g. factor 2 on 220x100 gives 440x200, then
     * finishes the resize.
     */
    public void scaleBy(float factor) {
        resizeCentered(factor * contentWidth, factor * contentHeight);
        endResize();
    }

    @Override
    public float scaleByRatio(float size, boolean fixAsHeight) {
        if (keepAspectRatio) {
            float acp = contentWidth;
            float ccp = contentHeight;
            if (acp <= 0 || ccp <= 0) {
                return size;
            }

            if (fixAsHeight) {
                return ccp * size / acp;
            } else {
                return acp * size / ccp;
            }
        } else {
            return super.scaleByRatio(size, fixAsHeight);
        }
    }

    @Override
    public void onLayout(int left, int top, int right, int bottom) {
        super.onLayout(left, top, right, bottom);
        float tw = contentWidth;
        float th = contentHeight;

        tw = Math.max(1f, tw);
        th = Math.max(1f, th);

        AnchorPosition position = positioner;
        int positionerMode = this.positionerMode;
        this.positioner = null;
        this.positionerMode = 0;

        // Mode 1 example: anchor 1000x500 and content 400x400 give widthByHeight 400000 and
        // heightByWidth 200000, so the else branch computes a width of 500 and the box 250..750 by
        // 0..500.
        if (positionerMode == 1) {
            // fill the anchor area
            int anchorX = getAnchorX();
            int anchorY = getAnchorY();
            if (keepAspectRatio) {
                float layoutWidth = anchorX;
                float layoutHeight = anchorY;
                float widthByHeight = layoutWidth * th;
                float heightByWidth = layoutHeight * tw;
                if (widthByHeight < heightByWidth) {
                    float cropHeight = widthByHeight / tw;
                    float cropTop = (layoutHeight - cropHeight) / 2f;
                    setBoundsRounded(0f, cropTop, layoutWidth, cropHeight + cropTop);
                } else {
                    float cropWidth = heightByWidth / th;
                    float cropLeft = (layoutWidth - cropWidth) / 2f;
                    setBoundsRounded(cropLeft, 0f, cropWidth + cropLeft, layoutHeight);
                }
            } else {
                setBoundsRounded(0f, 0f, anchorX, anchorY);
            }
            return;
        } else if (positionerMode == 2) {
        } else {
            int w = right - left;
            int h = bottom - top;

            // Shrinks the content when it exceeds 80% of the layout, then grows it when either
            // side is under half. In 1000x800, 2000x1000 becomes 800x400 (scale 0.4); 100x100
            // becomes 400x400 (min of 5 and 4).
            if (tw > w * 0.8f || th > h * 0.8f) {
                // shrink
                float scale = Math.min(w * 0.8f / tw, h * 0.8f / th);
                tw *= scale;
                th *= scale;
            } else if (tw < w / 2f || th < h / 2f) {
                float scale = Math.min(w / 2f / tw, h / 2f / th);
                tw *= scale;
                th *= scale;
            }
        }

        // Centres the box in the layout; a positioner may then move its top-left corner.
        float dstLeft = (left + right - tw) / 2.0f;
        float dstTop = (top + bottom - th) / 2.0f;
        if (position != null) {
            PointF point = position.resolve(getAnchorX(), getAnchorY(), dstLeft, dstTop, tw, th);
            dstLeft = point.x;
            dstTop = point.y;
            setBoundsRounded(dstLeft, dstTop, tw + dstLeft, th + dstTop);
        } else {
            setBoundsRounded(dstLeft, dstTop, tw + dstLeft, th + dstTop);
        }
    }

    @Override
    public void onAttach() {
        super.onAttach();

        float acp = contentWidth;
        float ccp = contentHeight;
        float cw = getWidth();
        float ch = getHeight();
        if (acp <= 0 || ccp <= 0) {
            return;
        }
        if (cw <= 0 || ch <= 0) {
            return;
        }

        if (keepAspectRatio) {
            float scale = (float) Math.sqrt((cw * cw + ch * ch)) / (float) Math.sqrt((acp * acp + ccp * ccp));
            resizeCentered(acp * scale, ccp * scale);
        }
    }

    @Override
    public void onStop() {
        if (hasTag("NoBitmapResizeOnCommit")) {
            LogHelper.info(this, "NoBitmapResizeOnCommit");
            return;
        }
        if (cropRect.width() <= 0 || cropRect.height() <= 0) {
        } else {
            int srcWidth = imageBitmap.getWidth();
            int srcHeight = imageBitmap.getHeight();
            if (srcWidth <= 0 || srcHeight <= 0) {
            } else {
                int dstWidth = Math.max(Math.round(getWidth() * srcWidth / (float) cropRect.width()), 1);
                int dstHeight = Math.max(Math.round(getHeight() * srcHeight / (float) cropRect.height()), 1);

                commitBitmap.recycle();
                // 如果缩放后图像增大，则忽略
                if ((long) dstWidth * dstHeight * 4L < (long) srcWidth * srcHeight) {
                    try {
                        Bitmap bitmap = imageBitmap.resize(dstWidth, dstHeight, 1);
                        commitBitmap.setBitmap(bitmap);
                        commitScaleX = srcWidth / (float) dstWidth;
                        commitScaleY = srcHeight / (float) dstHeight;
                    } catch (LException e) {
                        e.printStackTrace();
                    }
                    LogHelper.info(this, "resize for commit: " + srcWidth + "x" + srcHeight + " -> " + dstWidth + "x" + dstHeight
                        + ",result=" + (commitBitmap.hasBitmap() ? "OK" : "FAILED"));
                } else {
                    LogHelper.info(this, "resize for commit: NO");
                }
            }
        }
    }

    @Override
    public void onStart() {
        commitBitmap.recycle();
    }


    public Rect getCropRect() {
        return cropRect;
    }

    /**
     * The given area is used only in solid mode; shape and brush modes always crop the whole
     * bitmap. onAttach then refits the box.
     */
    public void setCropArea(Rect area) {
        if (cropMode == CROP_SOLID) {
            applyCropRect(area);
        } else {
            setCropBounds(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
        }

        onAttach();
    }

    /**
     * True only while a filtered bitmap is loaded.
     */
    public boolean isCommitted() {
        return imageBitmap.hasBitmap();
    }

    public void resetCommit() {
        clearMask();
        refreshMask();
    }


    /**
     * Switching modes discards the crop, shape and strokes; the mask is left for a later
     * refreshMask or applyChanges to rebuild.
     */
    public void setCropMode(int cropMode) {
        this.cropMode = cropMode;

        // reset
        setCropBounds(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
        shape = null;
        maskFilter = null;
        brushStrokes.clear();

        onAttach();
    }

    public int getCropMode() {
        return cropMode;
    }

    public void refreshMask() {
        redrawMask(true);
    }

    public Bitmap getBitmap() {
        return imageBitmap.getBitmap();
    }

    /**
     * Returns this element's bitmaps first, then takes the source element's bitmaps from the cache
     * under its uri and filters, so both elements hold the same cache entries.
     */
    private void copyBitmaps(ImageElement src) {
        releaseBitmaps();

        imageUri = src.imageUri;
        colorFilter.copyFrom(src.colorFilter);
        filter.copyFrom(src.filter);

        synchronized (this) {
            sourceBitmap.setBitmap(BitmapCache.getInstance().getCachedBitmap(imageUri, null, null));
            imageBitmap.setBitmap(BitmapCache.getInstance().getCachedBitmap(imageUri, colorFilter, filter));
        }
    }

    /**
     * The shape is copied through createCopy and the strokes through the PathItem copy
     * constructor; maskFilter is shared by reference. Bitmaps are taken last, once the filters are
     * set.
     */
    public void copyFrom(ImageElement srcObj) {
        super.copyFrom(srcObj);

        paddingX = srcObj.paddingX;
        paddingY = srcObj.paddingY;
        this.backgroundGradient.copyFrom(srcObj.backgroundGradient);
        backgroundRound = srcObj.backgroundRound;
        backgroundRoundCorners = srcObj.backgroundRoundCorners;
        flipX = srcObj.flipX;
        flipY = srcObj.flipY;
        keepAspectRatio = srcObj.keepAspectRatio;

        cropMode = srcObj.cropMode;
        cropRect.set(srcObj.cropRect);
        updateCropSize();
        if (srcObj.shape != null) {
            shape = (ShapeLayer) srcObj.shape.createCopy(getContext());
        } else {
            shape = null;
        }
        maskFilter = srcObj.maskFilter;

        brushStrokes.clear();
        for (PathItem pathItem : srcObj.brushStrokes) {
            PathItem item = new PathItem(pathItem);
            brushStrokes.add(item);
        }
        inverted = srcObj.inverted;

        copyBitmaps(srcObj);
    }

    // end

    // load bitmap
    public void setImageUri(Uri imageUri) throws LException {
        Uri cachedUri = UriCache.getInstance().getCachedUri(getContext(), imageUri);
        setImage(cachedUri, null, null);
        setCropBounds(0, 0, imageBitmap.getWidth(), imageBitmap.getHeight());
        shape = null;
        maskFilter = null;
        brushStrokes.clear();

        onAttach();
    }

    /**
     * Null-aware inequality: two nulls are equal, and null against a non-null uri is a change.
     */
    private boolean isUriChanged(Uri uri) {
        if (imageUri == null) {
            return uri == null ? false : true;
        }
        return !imageUri.equals(uri) ? true : false;
    }

    /**
     * Three cases: a different non-null uri releases the old bitmaps, loads the source and the
     * filtered bitmap; a change to null only releases; the same uri only updates the filters, or
     * clears them when there is no uri.
     */
    private void setImage(Uri imageUri, String colorFilter, String filter) throws LException {
        if (isUriChanged(imageUri)) {
            releaseBitmaps();
            if (imageUri == null) {
            } else {
                this.imageUri = imageUri;
                this.colorFilter.set(colorFilter, false);
                this.filter.parse(filter);

                Context context = getContext();
                Bitmap orig = BitmapCache.getInstance().loadBitmap(context, this.imageUri);
                synchronized (this) {
                    sourceBitmap.setBitmap(orig);
                }
                loadBitmap();
            }
        } else {
            if (this.imageUri == null) {
                this.colorFilter.clear();
                this.filter.clear();
            } else {
                setColorAndFilter(colorFilter, filter);
            }
        }
    }

    /**
     * On an exception or a null result, the filters are cleared and the unfiltered cached bitmap
     * is used, so imageBitmap stays consistent with its cache key. The LException is rethrown
     * afterwards, undeclared, and reaches callers such as setImage that declare it.
     */
    private void loadBitmap() {
        LException ex = null;
        Bitmap bitmap;
        try {
            bitmap = BitmapCache.getInstance().getFilteredBitmap(imageUri, colorFilter, filter, getChangeCallback());
        } catch (LException e) {
            ex = e;
            bitmap = null;
        }
        if (bitmap != null) {
            // success
        } else {
            this.colorFilter.clear();
            this.filter.clear();
            bitmap = BitmapCache.getInstance().getCachedBitmap(imageUri, null, null);
        }
        synchronized (this) {
            imageBitmap.setBitmap(bitmap);
        }
        if (ex != null) {
            // propagate the failure after the fallback bitmap is set
            ImageElement.<RuntimeException>throwUnchecked(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Release must come before the fields are cleared, since the cache key is built from the
     * current uri and filters.
     */
    private void releaseBitmaps() {
        clearMask();
        synchronized (this) {
            BitmapCache.getInstance().releaseBitmap(imageUri, null, null, sourceBitmap.releaseBitmap());
            BitmapCache.getInstance().releaseBitmap(imageUri, colorFilter, filter, imageBitmap.releaseBitmap());
        }
        imageUri = null;
        colorFilter.clear();
        filter.clear();
    }
    // end

    // fit crop
    private void fitCropToView() {
        // Fits the content ratio inside the current box, centred: a 400x400 box with 200x100
        // content has 2 < 4, so it becomes 400x200. Nothing happens when unlocked or when a size
        // is zero.
        float tw = contentWidth;
        float th = contentHeight;
        float cw = getWidth();
        float ch = getHeight();

        if (tw <= 0 || th <= 0) {
            return;
        }
        if (cw <= 0 || ch <= 0) {
            return;
        }

        if (keepAspectRatio) {
            if (cw / tw < ch / th) {
                float w = cw;
                float h = w * th / tw;
                resizeCentered(w, h);
            } else {
                float h = ch;
                float w = h * tw / th;
                resizeCentered(w, h);
            }
        }
    }
    // end

    @Override
    protected boolean readExtra(PrefStore src) {
        Uri newUri = src.getUri("uri", (Uri) null);
        if (isUriChanged(newUri)) {
            return newUri == null ? false : true;
        }

        if (colorFilter.differs(src.getString("colorFilter", null), false)) {
            return true;
        }

        if (filter.differsFromSpec(src.getString("filter", null))) {
            return true;
        }

        return false;
    }

    @Override
    protected void readState(PrefStore state) {
        super.readState(state);
    }

    /************************************************************/

    // crop
    private void clearMask() {
        synchronized (this) {
            maskBitmap.recycle();
        }
    }

    /**
     * Shape and brush masks are bitmap-sized; a solid crop with a shadow gets a crop-sized mask;
     * otherwise the mask is freed. With allocate false, a missing mask is not created. A failed
     * allocation dispatches result 609 and leaves no mask.
     */
    private void redrawMask(boolean allocate) {
        if (!imageBitmap.hasBitmap()) {
            clearMask();
            return;
        }

        boolean needMask;
        int maskWidth = imageBitmap.getWidth();
        int maskHeight = imageBitmap.getHeight();

        if (cropMode == CROP_SHAPE || cropMode == CROP_BRUSH) {
            needMask = true;
        } else if (hasShadow()) {
            needMask = true;
            maskWidth = cropRect.width();
            maskHeight = cropRect.height();
        } else {
            needMask = false;
        }

        if (!needMask) {
            clearMask();
            return;
        }

        synchronized (this) {
            // A mask of the wrong size is dropped and, when allowed, replaced; the same-size mask
            // is reused.
            if (maskBitmap.hasBitmap()
                && (maskBitmap.getWidth() != maskWidth || maskBitmap.getHeight() != maskHeight)) {
                maskBitmap.recycle();
            }
            if (!maskBitmap.hasBitmap()) {
                if (!allocate) {
                    return;
                }
                try {
                    maskBitmap.setBitmap(BitmapUtils.createBitmap(maskWidth, maskHeight, Bitmap.Config.ALPHA_8));
                } catch (LException e) {
                    e.printStackTrace();
                    ResultDispatcher.dispatchResult(getContext(), 609, false);
                    return;
                }
            }
        }

        Bitmap maskOutput = maskBitmap.getBitmap();
        Canvas maskCanvas = new Canvas(maskOutput);
        maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // First marks the shape's coverage in the mask, then paints the flipped image over it so
        // only image alpha inside (or, when inverted, outside) the shape remains.
        if (cropMode == CROP_SHAPE) {
            if (shape != null) {
                Shader shader = shape.createShader(255, true);
                if (shader == null) {
                    shapePaint.setMaskFilter(maskFilter);
                    BlendMode.clearMode(shapePaint);
                    maskCanvas.drawPath(shape.getPath(true), shapePaint);
                    shapePaint.setMaskFilter(null);
                } else {
                    shapePaint.setShader(shader);
                    shapePaint.setMaskFilter(maskFilter);
                    BlendMode.clearMode(shapePaint);
                    maskCanvas.drawPaint(shapePaint);
                    shapePaint.setMaskFilter(null);
                    shapePaint.setShader(null);
                }
            }

            shapePaint.setAlpha(255);

            // SRC_IN keeps the image alpha where the shape was drawn, and SRC_OUT where it was
            // not.
            shapePaint.setShader(createShader());
            shapePaint.setXfermode(inverted ? srcOutMode : srcInMode);
            maskCanvas.drawPaint(shapePaint);
            shapePaint.setShader(null);

            shapePaint.setAlpha(255);
        } else if (cropMode == CROP_BRUSH) {
            // Strokes mark coverage and the image is then combined in the same way; brushPaint is
            // left in FILL style.
            BlendMode.clearMode(brushPaint);
            for (PathItem item : brushStrokes) {
                item.draw(maskCanvas, brushPaint, clearPaint, true);
            }
            brushPaint.setStyle(Style.FILL);
            brushPaint.setShader(createShader());
            brushPaint.setAlpha(255);
            brushPaint.setXfermode(inverted ? srcOutMode : srcInMode);
            maskCanvas.drawPaint(brushPaint);
            brushPaint.setAlpha(255);
            brushPaint.setShader(null);
        } else {
            // The translation puts the crop's top-left at the mask origin, so the mask holds the
            // image alpha inside the crop, which the shadow pass draws.
            bitmapPaint.setAlpha(255);
            bitmapPaint.setShader(createShader());
            BlendMode.clearMode(bitmapPaint);
            maskCanvas.translate(-cropRect.left, -cropRect.top);
            maskCanvas.drawRect(cropRect, bitmapPaint);
            bitmapPaint.setShader(null);
            bitmapPaint.setAlpha(255);
        }

        BitmapUtils.releaseCanvas(maskCanvas);
    }

    /**
     * The shape must be non-null; its round corners are clamped to 0..100 before the mask filter
     * is built at the default stroke width.
     */
    public void setShape(ShapeLayer shape) {
        this.shape = shape;

        final int roundCorners = Math.min(Math.max(0, this.shape.getRoundCorners()), 100);
        maskFilter = PathItem.createMaskFilter(getContext(),
            PathItem.getDefaultStrokeWidth(getContext()), roundCorners);
    }

    /**
     * Maps shader pixels to image coordinates with the bitmap flips. For the commit bitmap it
     * flips around the commit centre and then scales by commitScale, so 1000 commit pixels at
     * scale 4 cover 4000 image units. The result may be null when the holder gives no shader.
     */
    private Shader createShader() {
        if (commitBitmap.hasBitmap()) {
            Shader shader = commitBitmap.getShader();
            if (shader != null) {
                transformMatrix.reset();
                transformMatrix.setScale(flipX ? -1 : 1, flipY ? -1 : 1, commitBitmap.getWidth() / 2f, commitBitmap.getHeight() / 2f);
                transformMatrix.postScale(commitScaleX, commitScaleY);

                shader.setLocalMatrix(transformMatrix);
            }
           return shader;
        } else {
            Shader shader = imageBitmap.getShader();
            if (shader != null) {
                transformMatrix.reset();
                transformMatrix.setScale(flipX ? -1 : 1, flipY ? -1 : 1, imageBitmap.getWidth() / 2f, imageBitmap.getHeight() / 2f);

                shader.setLocalMatrix(transformMatrix);

            }
            return shader;
        }
    }
    // end

    @Override
    protected synchronized void drawSelf(Canvas canvas, boolean optimizeResize, boolean optimizeDraw) {
        super.drawSelf(canvas, optimizeResize, optimizeDraw);
        if (!imageBitmap.hasBitmap()) {
            return;
        }

        float cw = getWidth();
        float ch = getHeight();
        int bw = imageBitmap.getWidth();
        int bh = imageBitmap.getHeight();
        float cl = cropRect.left;
        float ct = cropRect.top;

        float cx = cropRect.width();
        float cy = cropRect.height();
        if (cx <= 0 || cy <= 0) {
            return;
        }

        int alpha = getAlpha();
        boolean angleFlag = (getRotation() % 90f != 0f);
        BlendMode blendMode = getBlendMode();

        {
            // A 440x200 box over 220x100 content gives scale 2 on both axes.
            float scaleX = cw / (float) contentWidth;
            float scaleY = ch / (float) contentHeight;
            canvas.scale(scaleX, scaleY);

            int actualScaleX = isFlipX() ? -1 : 1;
            int actualScaleY = isFlipY() ? -1 : 1;
            if (actualScaleX != 1 || actualScaleY != 1) {
                canvas.scale(actualScaleX, actualScaleY, contentWidth / 2f, contentHeight / 2f);
            }
        }

        if (backgroundGradient.isTransparent()) {
        } else {
            blendMode.applyTo(backgroundPaint);
            Shader shader = backgroundGradient.createShader(0, 0, contentWidth, contentHeight, backgroundGradient.getAngle());
            backgroundPaint.setShader(shader);
            if (backgroundRound <= 0) {
                canvas.drawRect(0, 0, contentWidth, contentHeight, backgroundPaint);
            } else {
                if (clipRectF == null) {
                    this.clipRectF = new RectF();
                }
                clipRectF.set(0, 0, contentWidth, contentHeight);
                if (this.clipPath == null) {
                    this.clipPath = new Path();
                }
                clipPath.reset();

                PathBuilder.addRoundRect(clipPath, clipRectF, backgroundRound, backgroundRoundCorners);
                canvas.drawPath(clipPath, backgroundPaint);
            }
            backgroundPaint.setShader(null);
        }

        // Centres the crop in the padded box: content 220x100 and crop 200x100 shift it by 10,0.
        canvas.translate((contentWidth - cx) / 2f, (contentHeight - cy) / 2f);
        final boolean drawShadow;
        // Shadows are skipped while drawing is optimized.
        if (optimizeDraw || !hasShadow()) {
            drawShadow = false;
        } else {
            drawShadow = true;
        }
        float maskShadowRadius = 0f;
        float maskShadowDx = 0f;
        float maskShadowDy = 0f;
        if (drawShadow) {
            // Offset length is 20% of the crop diagonal times the distance percentage: a 300x400
            // crop at distance 50 gives 500*0.2*0.5 = 50.
            float shadowDistance = (float) Math.sqrt((cx * cx + cy * cy)) * 0.2f * getShadowDistance() / 100f;
            double shadowDirection = getShadowAngleRadians();
            float shadowDx = (float) (shadowDistance * Math.cos(shadowDirection));
            float shadowDy = (float) (shadowDistance * Math.sin(shadowDirection));

            // The offset is turned by minus the item rotation.
            if (getRotation() != 0f) {
                float rotation = (float) (-getRotation() * Math.PI / 180f);
                float sin = (float) Math.sin(rotation);
                float cos = (float) Math.cos(rotation);
                float rdx = shadowDx * cos - shadowDy * sin;
                float rdy = shadowDx * sin + shadowDy * cos;
                shadowDx = rdx;
                shadowDy = rdy;
            }

            if (isMirroredX()) {
                shadowDx = -shadowDx;
            }
            if (isMirroredY()) {
                shadowDy = -shadowDy;
            }
            // The canvas is already flipped for item flips, so the offsets are inverted again for
            // those axes.
            maskShadowDx = shadowDx;
            maskShadowDy = shadowDy;
            if (isFlipX()) {
                maskShadowDx = -maskShadowDx;
            }
            if (isFlipY()) {
                maskShadowDy = -maskShadowDy;
            }

            // Blur is 10% of the shorter crop side times the blur percentage, at least 1: 300x400
            // at blur 50 gives 15.
            maskShadowRadius = Math.max(Math.min(cx, cy) * 0.1f * getShadowBlur() / 100f, 1);
        }

        if (cropMode == CROP_SHAPE) {
            if (shape == null) {
            } else {
                // shadow
                if (drawShadow) {
                    // With alpha 0 the mask itself is invisible and only its shadow layer shows,
                    // in the shadow colour.
                    if (maskBitmap.hasBitmap()) {
                        shapePaint.setShadowLayer(maskShadowRadius, maskShadowDx, maskShadowDy,
                            getShadowColorAlpha(alpha));
                        shapePaint.setAlpha(0);
                        blendMode.applyTo(shapePaint);
                        BitmapUtils.drawBitmap(canvas, maskBitmap.getBitmap(), 0, 0, shapePaint, angleFlag);
                        shapePaint.setAlpha(255);
                        shapePaint.clearShadowLayer();
                    } else {
                        // Without a mask, the shadow comes from the shape path, and only when the
                        // shape has no shader; it is clipped to the shifted crop.
                        Shader shader = shape.createShader(alpha, true);
                        if (shader == null) {
                            canvas.save();
                            canvas.clipRect(maskShadowDx, maskShadowDy, maskShadowDx + cx, maskShadowDy + cy);
                            shapePaint.setShadowLayer(maskShadowRadius, maskShadowDx, maskShadowDy,
                                getShadowColorAlpha(alpha));
                            shapePaint.setAlpha(0);
                            blendMode.applyTo(shapePaint);
                            canvas.drawPath(shape.getPath(true), shapePaint);
                            shapePaint.setAlpha(255);
                            shapePaint.clearShadowLayer();
                            canvas.restore();
                        }
                    }
                }

                // An ALPHA_8 bitmap drawn with a shader takes its colours from the shader, so the
                // image shows through the mask alpha.
                if (maskBitmap.hasBitmap()) {
                    shapePaint.setAlpha(alpha);
                    blendMode.applyTo(shapePaint);
                    shapePaint.setShader(createShader());
                    shapePaint.setFilterBitmap(optimizeResize);
                    BitmapUtils.drawBitmap(canvas, maskBitmap.getBitmap(), 0, 0, shapePaint, angleFlag);
                    shapePaint.setFilterBitmap(true);
                    shapePaint.setShader(null);
                    shapePaint.setAlpha(255);
                } else {
                    // Without a mask, the image is drawn straight through the shape shader
                    // (combined with SRC_IN) or the shape path; the mask filter is skipped when
                    // optimizing.
                    canvas.clipRect(0, 0, cx, cy);
                    shapePaint.setFilterBitmap(optimizeResize);
                    Shader shader = shape.createShader(alpha, true);
                    if (shader != null) {
                        shapePaint.setShader(new ComposeShader(shader, createShader(), PorterDuff.Mode.SRC_IN));
                        if (optimizeDraw) {
                        } else {
                            shapePaint.setMaskFilter(maskFilter);
                        }
                        blendMode.applyTo(shapePaint);
                        canvas.drawPaint(shapePaint);
                        shapePaint.setMaskFilter(null);
                        shapePaint.setShader(null);
                    } else {
                        shapePaint.setAlpha(alpha);
                        shapePaint.setShader(createShader());
                        if (optimizeDraw) {
                        } else {
                            shapePaint.setMaskFilter(maskFilter);
                        }
                        blendMode.applyTo(shapePaint);
                        canvas.drawPath(shape.getPath(true), shapePaint);
                        shapePaint.setMaskFilter(null);
                        shapePaint.setShader(null);
                        shapePaint.setAlpha(255);
                    }
                    shapePaint.setFilterBitmap(true);
                }
            }
        } else if (cropMode == CROP_BRUSH) {
            // shadow
            if (drawShadow) {
                // With a mask, the shadow comes from it as in shape mode; otherwise the strokes
                // are redrawn blurred into an offset layer.
                if (maskBitmap.hasBitmap()) {
                    brushPaint.setShadowLayer(maskShadowRadius, maskShadowDx, maskShadowDy,
                        getShadowColorAlpha(alpha));
                    brushPaint.setStyle(Style.FILL);
                    brushPaint.setAlpha(0);
                    blendMode.applyTo(brushPaint);
                    BitmapUtils.drawBitmap(canvas, maskBitmap.getBitmap(), 0, 0, brushPaint, angleFlag);
                    brushPaint.setAlpha(255);
                    brushPaint.clearShadowLayer();
                } else {
                    brushPaint.setAlpha(alpha);
                    blendMode.applyTo(brushPaint);
                    // The layer takes the item alpha and blend mode from brushPaint and covers the
                    // bitmap area moved by the shadow offset.
                    int saved = LayerHelper.saveLayer(canvas, maskShadowDx, maskShadowDy, maskShadowDx + bw, maskShadowDy + bh, brushPaint);
                    brushPaint.setAlpha(255);

                    canvas.translate(maskShadowDx, maskShadowDy);
                    // reuse the blur filter while the radius is unchanged
                    if (blurMaskFilter == null || blurRadius != maskShadowRadius) {
                        blurRadius = maskShadowRadius;
                        blurMaskFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
                    }
                    // Each stroke is drawn once in the shadow colour with the blur filter, and its
                    // own alpha is restored afterwards.
                    int shadowColorAlpha = getShadowColorAlpha(255);
                    BlendMode.clearMode(brushPaint);
                    for (PathItem item : brushStrokes) {
                        int oldAlpha = item.getAlpha();

                        item.setMaskFilter(blurMaskFilter);
                        item.setAlpha(shadowColorAlpha);

                        item.draw(canvas, brushPaint, clearPaint, true);

                        item.setMaskFilter(null);
                        item.setAlpha(oldAlpha);
                    }
                    brushPaint.setAlpha(255);
                    clearPaint.setAlpha(255);
                    canvas.restoreToCount(saved);
                }
            }

            // The filled mask carries the image colours through the shader.
            if (maskBitmap.hasBitmap()) {
                brushPaint.setStyle(Style.FILL);
                brushPaint.setAlpha(alpha);
                blendMode.applyTo(brushPaint);
                brushPaint.setShader(createShader());
                brushPaint.setFilterBitmap(optimizeResize);
                BitmapUtils.drawBitmap(canvas, maskBitmap.getBitmap(), 0, 0, brushPaint, angleFlag);
                brushPaint.setFilterBitmap(true);
                brushPaint.setShader(null);
                brushPaint.setAlpha(255);
            } else {
                // Without a mask, the strokes are drawn with the image shader inside a layer that
                // applies the item alpha and blend mode.
                canvas.clipRect(0, 0, cx, cy);
                brushPaint.setAlpha(alpha);
                blendMode.applyTo(brushPaint);

                int saved = LayerHelper.saveLayer(canvas, 0, 0, bw, bh, brushPaint);
                brushPaint.setAlpha(255);
                brushPaint.setShader(createShader());
                BlendMode.clearMode(brushPaint);
                brushPaint.setFilterBitmap(optimizeResize);
                for (PathItem item : brushStrokes) {
                    item.draw(canvas, brushPaint, clearPaint, true);
                }
                brushPaint.setFilterBitmap(true);
                brushPaint.setShader(null);
                canvas.restoreToCount(saved);
            }
        } else {
            // With a mask, the shadow follows the image alpha; without one it is cast by the plain
            // crop rectangle.
            if (drawShadow) {
                if (maskBitmap.hasBitmap()) {
                    bitmapPaint.setShadowLayer(maskShadowRadius, maskShadowDx, maskShadowDy,
                        getShadowColorAlpha(alpha));
                    bitmapPaint.setAlpha(0);
                    blendMode.applyTo(bitmapPaint);
                    BitmapUtils.drawBitmap(canvas, maskBitmap.getBitmap(), 0, 0, bitmapPaint, angleFlag);
                    bitmapPaint.setAlpha(255);
                    bitmapPaint.clearShadowLayer();
                } else {
                    bitmapPaint.setShadowLayer(maskShadowRadius, maskShadowDx, maskShadowDy,
                        getShadowColorAlpha(alpha));
                    bitmapPaint.setAlpha(0);
                    blendMode.applyTo(bitmapPaint);
                    canvas.drawRect(0, 0, cx, cy, bitmapPaint);
                    bitmapPaint.setAlpha(255);
                    bitmapPaint.clearShadowLayer();
                }
            }

            // Moves back to image coordinates and clips to the crop, so only the cropped window of
            // the bitmap is drawn.
            canvas.translate(-cl, -ct);
            canvas.clipRect(cl, ct, cl + cx, ct + cy);
            bitmapPaint.setAlpha(alpha);
            blendMode.applyTo(bitmapPaint);
            bitmapPaint.setFilterBitmap(optimizeResize);
            // The commit shader already maps commit pixels to image coordinates, so filling
            // cropRect shows the same window. Anti-aliasing is on only for rotations that are not
            // multiples of 90 degrees.
            if (commitBitmap.hasBitmap()) {
                LogHelper.info(this, "onDraw: mCommitScaleX=" + commitScaleX + ",mCommitScaleY=" + commitScaleY);
                bitmapPaint.setAntiAlias(angleFlag);
                bitmapPaint.setShader(createShader());
                canvas.drawRect(cropRect, bitmapPaint);
                bitmapPaint.setShader(null);
                bitmapPaint.setAntiAlias(true);
            } else {
                drawRect.set(cropRect);
                // The canvas is mirrored about the bitmap centre and the source window mirrored
                // too: on a 1000-wide bitmap, crop 100..300 draws source 700..900, which lands
                // back at 100..300 inside the clip.
                if (flipX || flipY) {
                    canvas.scale(flipX ? -1 : 1, flipY ? -1 : 1, imageBitmap.getWidth() / 2f, imageBitmap.getHeight() / 2f);
                    if (flipX) {
                        drawRect.left = imageBitmap.getWidth() - cropRect.right;
                        drawRect.right = imageBitmap.getWidth() - cropRect.left;
                    }
                    if (flipY) {
                        drawRect.top = imageBitmap.getHeight() - cropRect.bottom;
                        drawRect.bottom = imageBitmap.getHeight() - cropRect.top;
                    }
                }
                // Source and destination rectangles are the same, so the bitmap is drawn 1:1 in
                // image coordinates.
                BitmapUtils.drawBitmap(canvas, imageBitmap.getBitmap(), drawRect, drawRect, bitmapPaint, angleFlag);
            }
            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setAlpha(255);
        }
    }
}
