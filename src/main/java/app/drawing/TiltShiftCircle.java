package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Circular tilt-shift mask. Inside innerRadius the gradient is transparent, and it fades to the
 * given alpha at outerRadius. Inverted reverses this.
 */
public class TiltShiftCircle extends ShapeLayer {

    // property
    private float innerRadius = 0; // radius of inner circle (undistorted around center)
    private float outerRadius = 0; // radius of outer circle (everything outside is faded out)

    // temporary values during scaling
    private float savedInnerRadius = 0;
    private float savedOuterRadius = 0;

    // to speed up computation
    private final Path circlePath = new Path();
    /**
     * -1 means no drag. The mode is set by isHit and consumed by hitHandle.
     */
    private int dragMode = -1; // 1 scale outer ring, 2 scale inner ring, 3 move shape
    private float dragOffset = 0; // offset to within outer or inner ring
    private final float []gradientRadii = new float[2];
    /**
     * The middle stop is overwritten in getShader with the inner/outer radius ratio.
     */
    private final float []gradientStops = new float[] { 0, 0.5f, 1 };
    private final int []gradientColors = new int[] { 0x00000000, 0x00000000, 0xff000000 };
    private android.graphics.Shader shader = null;
    private int alpha = 255;
    private boolean inverted = false;
    private final Matrix shaderMatrix = new Matrix();

    public TiltShiftCircle(Context context) {
        super(context);
        setShowOutline(false); // disable outline
        setHandleCodes(new int[0]); // no handle buttons
        setRotatable(false);
    }

    /** Return new object as a copy of this */
    @Override
    public PhotoItem createCopy(Context context) {
        TiltShiftCircle copy = new TiltShiftCircle(context);
        copy.copyFrom(this);
        return copy;
    }

    /** Build select path for this object */
    @Override
    protected void buildPath(Path path, RectF bounds) {
        path.addCircle(bounds.centerX(), bounds.centerY(), outerRadius, Path.Direction.CW);
    }

    /** Read the state from the given state structure */
    @Override
    protected void readStateFields(PrefStore state) {
        super.readStateFields(state);
        // A missing key keeps the current radius.
        innerRadius = state.getFloat("innerRadius", innerRadius);
        outerRadius = state.getFloat("outerRadius", outerRadius);
        // keep the inner radius between 1 and the outer radius
        innerRadius = Math.max(Math.min(innerRadius, outerRadius),1f);
    }

    /** Restore the radii saved before scaling */
    @Override
    protected void onAfterDraw() {
        // Undoes onScale, so the scaled radii apply to a single draw only. The values come from
        // the most recent onScale call.
        outerRadius = savedOuterRadius;
        innerRadius = savedInnerRadius;
    }

    /** Save the radii and scale them */
    @Override
    protected void onScale(float scale) {
        savedOuterRadius = outerRadius;
        savedInnerRadius = innerRadius;
        outerRadius *= scale;
        innerRadius *= scale;
    }

    /** Scale the radii along with the bounds */
    @Override
    public void scaleBounds(float scale) {
        // Unlike onScale, this scaling is permanent.
        super.scaleBounds(scale);
        outerRadius *= scale;
        innerRadius *= scale;
    }

    @Override
    protected void onDragEnd() {
        dragMode = -1;
    }

    /** Draw the blurred shape */
    @Override
    protected void drawOverlay(Canvas canvas, float scale) {
        circlePath.reset();
        float cx = scale * getCenterX();
        float cy = scale * getCenterY();
        circlePath.addCircle(cx, cy, scale * innerRadius, Path.Direction.CW);
        circlePath.addCircle(cx, cy, scale * outerRadius, Path.Direction.CW);
        drawBoundPath(canvas, circlePath);
    }

    /** return the source shader */
    @Override
    public android.graphics.Shader createShader(int alpha, boolean inverted) {
        // The gradient is rebuilt only when alpha, inversion or a radius has changed. Otherwise
        // only the translation is updated.
        if(shader == null || this.alpha != alpha || this.inverted != inverted || gradientRadii[0] != innerRadius || gradientRadii[1] != outerRadius) {
            gradientRadii[0] = innerRadius;
            gradientRadii[1] = outerRadius;
            // For example, inner 50 and outer 200 give 0.25, so the fade runs from a quarter of
            // the radius out to the edge.
            gradientStops[1] = gradientRadii[0] / gradientRadii[1];
            // Keeps the middle stop below the last stop. Inner 199 and outer 200 give 0.995, which
            // is clamped to 0.99.
            if((1 - gradientStops[1]) < 0.01f)
                gradientStops[1] = 0.99f;
            this.alpha = alpha;
            this.inverted = inverted;
            // Puts alpha in the top byte with black RGB. For example, alpha 128 gives 0x80000000.
            int alpha_hex = this.alpha << 24;
            if(inverted) {
                gradientColors[0] = alpha_hex;
                gradientColors[1] = alpha_hex;
                gradientColors[2] = 0x00000000;
            } else {
                gradientColors[0] = 0x00000000;
                gradientColors[1] = 0x00000000;
                gradientColors[2] = alpha_hex;
            }
            // Built around the origin. The local matrix then moves it to the shape centre, so
            // moving the shape needs no rebuild.
            shader = new android.graphics.RadialGradient(0,0, outerRadius, gradientColors, gradientStops, Shader.TileMode.CLAMP);
        }
        shaderMatrix.reset();
        shaderMatrix.postTranslate(getCenterX(), getCenterY());
        shader.setLocalMatrix(shaderMatrix);
        return shader;
    }

    /** Apply a drag to the active handle */
    @Override
    protected int hitHandle(float scale, float screenX, float screenY) {
        // dragOffset keeps the ring at the same distance from the finger as when it was grabbed,
        // so the ring does not jump.
        if(dragMode == 1) { // scale outer ring
            float dx = screenX - getCenterX();
            float dy = screenY - getCenterY();
            float posRadius = (float)Math.sqrt(dx*dx + dy*dy);
            // The outer radius never drops below the inner radius.
            outerRadius = Math.max(posRadius - dragOffset, innerRadius);
            return 1;
        }
        if(dragMode == 2) { // scale inner ring
            float dx = screenX - getCenterX();
            float dy = screenY - getCenterY();
            float posRadius = (float)Math.sqrt(dx*dx + dy*dy);
            // The inner radius stays between 1 and the outer radius.
            innerRadius = Math.max(Math.min(posRadius - dragOffset, outerRadius), 1);
            return 1;
        }
        if(dragMode == 3) { // move shape
            // 0 means the whole shape is dragged, and -1 means no handle was hit.
            return 0;
        }
        return -1; // no hit
    }

    /** Write the state to the given store */
    @Override
    protected void writeState(PrefStore state) {
        super.writeState(state);
        state.putFloat("innerRadius", innerRadius);
        state.putFloat("outerRadius", outerRadius);
    }

    @Override
    public boolean isEditable() { return true; }

    /** Check if this layer supports blend mode */
    @Override
    public boolean canBlend() { return false; }
    @Override
    public boolean canRotate() { return false; }

    /** Check if effect supports shadow capability */
    @Override
    public boolean canShadow() { return false; }

    /** Clear any other properties - for garbage collection */
    @Override
    public void clearProperties() {
        super.clearProperties();
        shader = null;
    }

    @Override
    public String getTypeName() {
        return "TiltShiftCircle";
    }

    /** Generate outline path */
    @Override
    protected void buildDefaultPath(Path path, RectF outlineBounds) {
        float cx = outlineBounds.centerX();
        float cy = outlineBounds.centerY();
        float size = Math.min(outlineBounds.width(), outlineBounds.height());
        path.addCircle(cx, cy, size / 2, Path.Direction.CW);
        path.addCircle(cx, cy, size / 4, Path.Direction.CW);
    }

    @Override
    public void onLayout(int left, int top, int right, int bottom) {
        super.onLayout(left, top, right, bottom);
        // Radii come from the smaller side. For example, a 300×200 area gives outer 100 and inner
        // 50, and both are at least 1.
        outerRadius = Math.max(Math.min(getWidth(), getHeight()) / 2f, 1f);
        innerRadius = Math.max(outerRadius / 2, 1f);
        float cx = getCenterX();
        float cy = getCenterY(); // center of object
        // The bounds become a square centred on the object, with a half side of twice the anchor
        // distance. For example, anchor (3,4) gives len 10 and a 40-wide square.
        float len = (float)Math.sqrt(getAnchorX()*getAnchorX() + getAnchorY()*getAnchorY());
        len *= 2;
        setBoundsRounded(cx-len, cy-len, cx+len, cy+len);
    }

    @Override
    public void copyFrom(ShapeLayer fromObject) {
        super.copyFrom(fromObject);
        // Radii are copied only from another TiltShiftCircle. Other shapes leave them untouched.
        if(fromObject instanceof TiltShiftCircle) {
            TiltShiftCircle from = (TiltShiftCircle)fromObject;
            innerRadius = from.innerRadius;
            outerRadius = from.outerRadius;
        }
    }

    @Override
    protected boolean hasStateChanged(PrefStore state) {
        // A missing key counts as unchanged.
        return (super.hasStateChanged(state) ||
                (innerRadius != state.getFloat("innerRadius", innerRadius)) ||
                (outerRadius != state.getFloat("outerRadius", outerRadius)));
    }

    /** Test if multitouch input activates the handle */
    @Override
    protected boolean acceptsDrag(float padding, float touchX, float touchY, int pointerIndex) {
        // check if one of the knobs has been hit
        float dx = touchX - getCenterX();
        float dy = touchY - getCenterY();
        float distance = (float)Math.sqrt(dx*dx + dy*dy);

        float radius = scaleKnobRadius(padding);

        // The outer ring is tested first, so it wins where both rings are within touch range. The
        // signed offset is kept for hitHandle.
        if(Math.abs(distance - outerRadius) < radius) {
            dragOffset = distance - outerRadius;
            dragMode = 1;
        } else if(Math.abs(distance - innerRadius) < radius) {
            dragOffset = distance - innerRadius;
            dragMode = 2;
        } else if(distance < outerRadius) {
            dragMode = 3;
        } else {
            dragMode = -1;
        }
        // Every touch is claimed. dragMode decides what the drag does, with -1 doing nothing.
        return true;
    }

}
