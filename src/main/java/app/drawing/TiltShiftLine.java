/*
 * Provides a rotatable pair of parallel lines placed a set distance either side of the layer
 * centre, plus a linear gradient shader that fades across the band between them. acceptsDrag picks
 * a drag mode (move, rotate, or drag the lower or upper line), and hitHandle applies each later
 * touch point in that mode until onDragEnd resets it. outerLength, the half distance between the
 * lines, is saved and restored with the layer state and rescaled with the bounds. onScale
 * multiplies it temporarily and onAfterDraw restores it. createShader caches its gradient and
 * rebuilds it only when alpha, inversion or length changes.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

public class TiltShiftLine extends ShapeLayer {

    /**
     * Half the distance between the two lines, in layer coordinates; onLayout sets it from half
     * the height.
     */
    private float outerLength = 0f;
    /**
     * Holds the unscaled length while onScale has outerLength temporarily scaled.
     */
    private float savedOuterLength = 0f;
    private final Path linePath = new Path();

    /**
     * Set by acceptsDrag and read by hitHandle and drawHandles; -1 means no handle is grabbed.
     */
    private int dragMode = -1; // 1...center, 2...rotation, 10...lower line, 20...upper line
    /**
     * Rotation and touch point at drag start, the base from which a rotation drag is measured.
     */
    private float startAngle = 0f;
    private final PointF startPoint = new PointF();
    /**
     * Gap between the grabbed line and the touch, so the line does not jump to the finger.
     */
    private final PointF dragOffset = new PointF();
    private final PointF touchPoint = new PointF();
    /**
     * Length the cached gradient was built with.
     */
    private float lastLength = 0f;
    private final float[] gradientPositions = new float[] {0f, 1f};
    private final int gradientColors[] = new int[] {0x00000000, 0xFF000000};
    private Shader gradientShader = null;
    /**
     * alpha and inverted record the arguments of the last gradient build.
     */
    private int alpha = 255;
    private boolean inverted = false;
    private final Matrix shaderMatrix = new Matrix();

    public TiltShiftLine(Context context) {
        super(context);
        // No outline and an empty handle list; drawOverlay draws this layer's knobs.
        setShowOutline(false);
        setHandleCodes(new int[] {});
    }

    @Override
    public PhotoItem createCopy(Context context) {
        TiltShiftLine shape = new TiltShiftLine(context);
        shape.copyFrom(this);
        return shape;
    }

    @Override
    protected void buildPath(Path path, RectF bounds) {
        path.addRect(bounds, Path.Direction.CW);
    }

    @Override
    public String getTypeName() {
        return "TiltShiftLineOne";
    }

    @Override
    protected void readStateFields(PrefStore params) {
        super.readStateFields(params);
        outerLength = params.getFloat("outerLength", outerLength);
    }

    @Override
    protected void onAfterDraw() {
        // Undoes onScale; the two calls must be paired, or the scaled length would remain.
        outerLength = savedOuterLength;
    }

    @Override
    protected void onScale(float scale) {
        // Saves the real length before scaling it for a drawing pass.
        outerLength = (savedOuterLength = outerLength) * scale;
    }

    @Override
    public void scaleBounds(float scale) {
        super.scaleBounds(scale);
        // Unlike onScale this change is permanent, keeping the line distance in proportion to the
        // resized bounds.
        outerLength *= scale;
    }

    @Override
    protected void onDragEnd() {
        dragMode = -1;
    }

    @Override
    protected void drawOverlay(Canvas canvas, float scale) {

        float rs = scaleKnobRadius(1f);
        Path path = linePath;
        path.reset();
        // Everything here is in scaled view units. The lines sit at centre y ± outerLength·scale
        // and span the layer width, and a short stub from rs to 3rs right of centre leads to the
        // rotate knob at 4rs.
        float x = getCenterX() * scale;
        float y = getCenterY() * scale;
        float width = getWidth() * scale / 2f;
        float left = x - width;
        float right = x + width;
        float length = outerLength * scale;

        float lineY = y - length;
        path.moveTo(left, lineY);
        path.lineTo(right, lineY);
        lineY = y + length;
        path.moveTo(left, lineY);
        path.lineTo(right, lineY);

        path.moveTo(x + rs, y);
        path.lineTo(x + rs * 3, y);

        drawBoundPath(canvas, path);
        drawKnob(canvas, x, y);
        drawRotateKnob(canvas, x + rs * 4, y);
    }

    @Override
    public boolean canRotate() {
        return true;
    }

    @Override
    public boolean hasGradient() {
        return false;
    }

    @Override
    public boolean hasCorners() {
        return false;
    }

    @Override
    public boolean hasFill() {
        return false;
    }

    @Override
    public Shader createShader(int alpha, boolean inverted) {
        // The gradient is rebuilt only when alpha, inversion or length has changed since the last
        // build; otherwise only the local matrix is updated. onUpdate() clears it to force a
        // rebuild.
        if ((gradientShader == null) ||
                (this.alpha != alpha) ||
                (this.inverted != inverted) ||
                (outerLength != lastLength)) {
            lastLength = outerLength;
            this.alpha = alpha;
            this.inverted = inverted;
            // Puts alpha into the top byte of a black ARGB colour, so 128 gives 0x80000000.
            alpha = this.alpha << 24;
            if (this.inverted) {
                gradientColors[0] = alpha;
                gradientColors[1] = 0x00000000;
            } else {
                gradientColors[0] = 0x00000000;
                gradientColors[1] = alpha;
            }
            // The gradient runs down the y axis over twice the half distance, i.e. from one line
            // to the other; CLAMP holds the end colours beyond the band.
            gradientShader =
                    new LinearGradient(0f, 0f, 0f, lastLength * 2f, gradientColors, gradientPositions, Shader.TileMode.CLAMP);
        }
        Matrix matrix = shaderMatrix;
        matrix.reset();
        float x = getCenterX();
        float y = getCenterY();
        // Moves the gradient start to the upper line, then rotates it about the centre with the
        // layer. Centre (200, 300) and length 50 put transparent at y 250 and full alpha at y 350
        // before rotation, when not inverted.
        matrix.postTranslate(x, y - outerLength);
        matrix.postRotate(getRotation(), x, y);
        gradientShader.setLocalMatrix(matrix);
        return gradientShader;
    }

    @Override
    protected int hitHandle(float radius, float x, float y) {

        // A centre drag returns 0 without changing anything here; the handle modes return 1 after
        // updating, and a drag with no mode returns -1.
        if (dragMode == 1) {
            return 0;
        }
        if (dragMode == 2) {
            // Rotation adds the angle the touch has swept around the centre since acceptsDrag to
            // the starting rotation, in degrees.
            float cx = getCenterX();
            float cy = getCenterY();
            double a1 = Math.atan2(startPoint.y - cy, startPoint.x - cx);
            double a2 = Math.atan2(y - cy, x - cx);
            setAngle(normalizeAngle(startAngle + (float)((a2 - a1) * 180.0 / Math.PI)));
            return 1;
        }

        float centerX = getCenterX();
        float centerY = getCenterY();
        // The touch is rotated back into the unrotated frame so the lines can be treated as
        // horizontal; y is then relative to the centre.
        rotatePoint(x, y, centerX, centerY, -getRotation(), touchPoint);
        x = touchPoint.x;
        y = touchPoint.y - centerY;

        if (dragMode == 10) {
            // A grab of the lower line at y 48 with length 50 stored offset 2, so moving to y 80
            // gives 82; the length stops at 1.
            outerLength = Math.max(Math.max(dragOffset.y + y, 1f), 0f);
            return 1;
        }
        if (dragMode == 20) {
            // The upper line sits at -outerLength, so the sign flips: a grab at -49 stores offset
            // 1, and moving to -70 gives 71.
            outerLength = Math.max(Math.max(dragOffset.y - y, 1f), 0f);
            return 1;
        }

        return -1;
    }

    @Override
    protected void writeState(PrefStore params) {
        super.writeState(params);
        params.putFloat("outerLength", outerLength);
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // Dropping the cache makes the next createShader build a fresh gradient.
        gradientShader = null;
    }

    @Override
    protected void buildDefaultPath(Path path, RectF bounds) {

        // A fixed glyph: a solid line a quarter height above centre and, a quarter height below, a
        // dashed line of three segments each a fifth of the width, at 0–1/5, 2/5–3/5 and 4/5–1.
        float left = bounds.left;
        float right = bounds.right;
        float lineY1;
        float lineY2;
        float interval = bounds.width() / 5f;

        lineY1 = bounds.centerY() - bounds.height() / 4f;
        lineY2 = bounds.centerY() + bounds.height() / 4f;
        path.moveTo(left, lineY1);
        path.lineTo(right, lineY1);
        path.moveTo(left, lineY2);
        path.lineTo(left + interval, lineY2);
        path.moveTo(left + interval * 2f, lineY2);
        path.lineTo(left + interval * 3f, lineY2);
        path.moveTo(left + interval * 4f, lineY2);
        path.lineTo(right, lineY2);
    }

    @Override
    public void onLayout(int left, int top, int right, int bottom) {
        super.onLayout(left, top, right, bottom);
        // The lines start at the top and bottom of the laid-out height, never less than 1 from the
        // centre.
        outerLength = Math.max(getHeight() / 2f, 1f);

        float x = getCenterX();
        float y = getCenterY();
        // The bounds then become a square centred on the layer whose half side is twice the length
        // of the (anchorX, anchorY) vector; anchors 3 and 4 give a square 20 wide.
        float width = (float)Math.sqrt(getAnchorX() * getAnchorX() + getAnchorY() * getAnchorY());
        width *= 2f;
        setBoundsRounded(x - width, y - width, x + width, y + width);
    }

    @Override
    public void copyFrom(ShapeLayer src) {
        super.copyFrom(src);
        if (src instanceof TiltShiftLine) {
            TiltShiftLine shape = (TiltShiftLine)src;
            outerLength = shape.outerLength;
        }
    }

    @Override
    protected boolean hasStateChanged(PrefStore params) {
        if (super.hasStateChanged(params)) {
            return true;
        }
        if (outerLength != params.getFloat("outerLength", outerLength)) {
            return true;
        }
        return false;
    }

    @Override
    protected void drawHandles(Canvas canvas) {
        // The angle label shows only while rotating.
        if (dragMode == 2) {
            drawAngleLabel(canvas, getRotation());
        }
    }

    @Override
    protected boolean acceptsDrag(float radius, float x, float y, int pointerId) {

        radius = scaleKnobRadius(radius);
        float centerX = getCenterX();
        float centerY = getCenterY();

        // The centre box is tested before the touch is unrotated, since rotation does not move the
        // centre.
        if (Math.abs(x - centerX) < radius && Math.abs(y - centerY) < radius) {
            dragMode = 1;
            return true;
        }

        // Recorded for every touch outside the centre box, in case it lands on the rotate knob.
        startAngle = getRotation();
        startPoint.set(x, y);

        rotatePoint(x, y, centerX, centerY, -getRotation(), touchPoint);
        x = touchPoint.x - centerX;
        y = touchPoint.y - centerY;

        // The checks run in order: rotate knob (4 radii right of centre), lower line, upper line.
        // When the lines are closer together than the radius, the lower one wins.
        if (Math.abs(y) < radius && Math.abs(x - radius * 4) < radius) {
            dragMode = 2;
            return true;
        }

        if (Math.abs(y - outerLength) < radius) {
            dragMode = 10;
            dragOffset.set(0f, outerLength - y);
            return true;
        }

        if (Math.abs(y + outerLength) < radius) {
            dragMode = 20;
            dragOffset.set(0f, outerLength + y);
            return true;
        }

        // A miss still accepts the drag, with no mode, so hitHandle returns -1 for it.
        dragMode = -1;
        return true;
    }

}
