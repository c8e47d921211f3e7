/*
 * Draws an isosceles triangle with its apex at the top centre of the bounds and its base along the
 * bottom, optionally with rounded corners sized by the round percentage. The rounded outline is
 * built from the triangle's inscribed circle: each corner circle is that circle shrunk toward the
 * corner, so it still touches both sides. round is saved with the layer state under one key and
 * with the per-type decoration settings under another, and is clamped to 0..100 on both load
 * paths.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

public class TriangleShape extends MenuOverlayView {

    public TriangleShape(Context context) {
        super(context);
    }

    @Override
    protected boolean isTopAligned() {
        // Reports top alignment when exactly one of mirrored-Y and flip-Y is set; both or neither
        // cancel out.
        boolean b = isMirroredY();
        if (isFlipY()) {
            b = !b;
        }
        return b;
    }

    private int round = 0;

    public static float getEquilateralRatio() {
        // An equilateral triangle of side s is s·√3/2 tall, so its side-to-height ratio is 2/√3.
        return 1.1547f; // = 2 / sqrt(3)
    }

    public int getRound() {
        return round;
    }

    @Override
    public PhotoItem createCopy(Context context) {
        TriangleShape shape = new TriangleShape(context);
        shape.copyFrom(this);
        return shape;
    }

    /**
     * Reused rectangle for the three corner arcs.
     */
    private RectF arcRect = new RectF();

    @Override
    protected void buildPath(Path path, RectF bounds) {

        float centerX = bounds.centerX();

        // At 0 the corners stay sharp and the path matches buildDefaultPath.
        if (round <= 0) {
            path.moveTo(centerX, bounds.top);
            path.lineTo(bounds.right, bounds.bottom);
            path.lineTo(bounds.left, bounds.bottom);
            path.lineTo(centerX, bounds.top);
            path.close();
        }
        else {

            float top = bounds.top;
            float right = bounds.right;
            float bottom = bounds.bottom;
            float left = bounds.left;

            // side lengths: a = top to right, b = right to left, c = left to top
            float dxA = centerX - right;
            float dyA = top - bottom;
            float a = (float)Math.sqrt(dxA * dxA + dyA * dyA);
            float dxB = right - left;
            float dyB = bottom - bottom;
            float b = (float)Math.sqrt(dxB * dxB + dyB * dyB);
            float dxC = left - centerX;
            float dyC = bottom - top;
            float c = (float)Math.sqrt(dxC * dxC + dyC * dyC);
            // Heron's formula gives the inradius as √((s−a)(s−b)(s−c)/s), where s is the
            // semiperimeter.
            float s = (b + a + c) / 2f;
            float sb = s - b;
            float sa = s - a;
            float sc = s - c;
            // radius of the inscribed circle
            float r = (float)Math.sqrt(sb * sa * sc / s);

            // points where the inscribed circle touches the sides
            float xAB = right - (right - centerX) * sc / a;
            float yAB = bottom - (bottom - top) * sc / a;
            float xBC = left - (left - right) * sa / b;
            float yBC = bottom - (bottom - bottom) * sa / b;
            float dxTop = centerX - left;
            float xCA = centerX - dxTop * sb / c;
            // The circle touches the base, so its centre is r above the bottom; by symmetry it
            // sits at centerX.
            float incenterY = bounds.bottom - r;
            float yCA = top - (top - bottom) * sb / c;

            double rd = r;
            // A tangent length t and the radius r form a right triangle at the centre, so each
            // corner's arc spans 2·atan(t/r) degrees (57.29578 converts radians). The three sweeps
            // add to 360, and the top arc is centred on 270°, straight up.
            float halfTopAngle = (float)Math.atan2(sb, rd) * 57.29578f;
            float topSweep = halfTopAngle * 2f;
            float topStart = 270f - halfTopAngle;
            float rightSweep = (float)Math.atan2(sc, rd) * 57.29578f * 2f;
            float leftSweep = (float)Math.atan2(sa, rd) * 57.29578f * 2f;

            // Scaling the inscribed circle about a corner by ratio gives a circle of radius
            // r·ratio, centred ratio of the way from the corner to the incentre and touching the
            // sides ratio of the way from the corner to the touch points. Round 50 halves it;
            // round 100 makes the three arcs the inscribed circle itself.
            float ratio = round / 100f;
            float rr = r * ratio;

            // The outline starts at the touch point on the right side and runs to the right corner
            // arc, which ends pointing straight down at 90° on the base. Then come the left arc
            // from 90° and the top arc, and close() returns along the right side.
            path.moveTo(xAB, yAB);
            path.lineTo((xAB - right) * ratio + right, (yAB - bottom) * ratio + bottom);
            float rightX = right + dxA * ratio;
            float rightY = (incenterY - bottom) * ratio + bottom;
            arcRect.set(rightX - rr, rightY - rr, rightX + rr, rightY + rr);
            path.arcTo(arcRect, 90f - rightSweep, rightSweep);
            path.lineTo((xBC - left) * ratio + left, (yBC - bottom) * ratio + bottom);
            float leftX = left + dxTop * ratio;
            float leftY = bottom + (incenterY - bottom) * ratio;
            arcRect.set(leftX - rr, leftY - rr, leftX + rr, leftY + rr);
            path.arcTo(arcRect, 90f, leftSweep);
            path.lineTo(centerX + (xCA - centerX) * ratio, top + (yCA - top) * ratio);
            float topX = centerX + (centerX - centerX) * ratio;
            float topY = top + (incenterY - top) * ratio;
            arcRect.set(topX - rr, topY - rr, topX + rr, topY + rr);
            path.arcTo(arcRect, topStart, topSweep);
            path.close();
        }
    }

    @Override
    public String getTypeName() {
        return "Triangle";
    }

    @Override
    protected void readStateFields(PrefStore params) {
        super.readStateFields(params);
        setRound(params.getInt("round", round));
    }

    @Override
    protected void writeState(PrefStore params) {
        super.writeState(params);
        params.putInt("round", round);
    }

    @Override
    public void loadSettings() {
        super.loadSettings();
        IntStore decoration = getDecoration();
        if (decoration != null) {
            // Stored under the type name plus ".Round"; a missing store resets rounding to 0
            // rather than keeping the current value.
            round = decoration.getInt(getTypeName() + ".Round", 0);
            round = Math.min(Math.max(round, 0), 100);
        }
        else {
            round = 0;
        }
    }

    @Override
    public void saveSettings() {
        super.saveSettings();
        IntStore decoration = getDecoration();
        if (decoration != null) {
            decoration.putInt(getTypeName() + ".Round", round);
        }
    }

    public void setRound(int round) {
        this.round = Math.min(Math.max(round, 0), 100);
    }

    @Override
    public float getAspectRatio() {
        // With bounds in this width-to-height proportion the isosceles path is equilateral.
        return getEquilateralRatio();
    }

    @Override
    protected void buildDefaultPath(Path path, RectF bounds) {

        float centerX = bounds.centerX();
        path.moveTo(centerX, bounds.top);
        path.lineTo(bounds.right, bounds.bottom);
        path.lineTo(bounds.left, bounds.bottom);
        path.lineTo(centerX, bounds.top);
        path.close();
    }

    @Override
    public void copyFrom(ShapeLayer src) {
        super.copyFrom(src);
        // Only another triangle supplies round; any other layer type leaves it unchanged.
        if (src instanceof TriangleShape) {
            TriangleShape shape = (TriangleShape) src;
            round = shape.round;
        }
    }

    @Override
    protected boolean hasStateChanged(PrefStore params) {
        if (super.hasStateChanged(params)) {
            return true;
        }
        // A missing key defaults to the current value and so counts as unchanged.
        if (round != params.getInt("round", round)) {
            return true;
        }
        return false;
    }

}
