/*
 * Draws a five-pointed star (ten vertices) inside a shape layer's bounds, with an optional
 * rounding of every corner, and persists the rounding percentage under the key "round". buildStar
 * first places alternating outer and inner vertices on circles around the centre of a unit square,
 * starting at the top. It joins them with straight lines or with quadratic curves cut back at each
 * vertex, then stretches the outer tips' bounding box to fill the bounds. Copying and state-change
 * checks include the roundness.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class StarShape extends MenuOverlayView {
    /**
     * Percentage clamped to 0..100; 0 gives sharp corners, larger values cut each corner further
     * back along its edges.
     */
    private int roundness = 0;

    // Star vertex coordinates
    private float[] xs = new float[10];
    /**
     * Together with xs, scratch storage that each buildStar call overwrites, one slot per vertex,
     * in unit-square coordinates before scaling.
     */
    private float[] ys = new float[10];

    private final Matrix matrix = new Matrix();

    public StarShape(Context context) {
        super(context);
    }

    public int getRoundness() {
        return this.roundness;
    }

    @Override
    public PhotoItem createCopy(Context context) {
        ShapeLayer layer = new StarShape(context);
        layer.copyFrom(this);
        return layer;
    }
    @Override
    protected void buildPath(Path path, RectF bounds) {
        buildStar(path, bounds, this.roundness);
    }

    @Override
    protected void readStateFields(PrefStore prefs) {
        super.readStateFields(prefs);
        setRoundness(prefs.getInt("round", this.roundness));
    }

    @Override
    protected void writeState(PrefStore prefs) {
        super.writeState(prefs);
        prefs.putInt("round", this.roundness);
    }

    public void setRoundness(int mZRadius) {
        // Example: -5 is stored as 0 and 150 as 100.
        this.roundness = Math.min(Math.max(mZRadius, 0),100);
    }

    private void buildStar(Path path, RectF bounds, int mZRadius) {
        // Points on the star
        int starCount = 10;
        float thetaRaw = (float)(Math.PI * 2.0f) / starCount;
        int idx = 0;
        float startX = 0.5f;
        float startY = 0.5f;
        float outer = 0.5f;
        float inner = 0.25f;

        // Start at the top (-90 degrees)
        double phase = -Math.PI / 2.0;

        // Build the star and find the bounding box
        double theta;
        float minX = 0f;
        float minY = 0f;
        float maxX = 0f;
        float maxY = 0f;
        for (int i = 0; i < starCount; i++) {
            // Even indices are outer tips at radius 0.5 and odd indices inner vertices at 0.25,
            // all around (0.5, 0.5), 36 degrees apart.
            float r = (((i & 1) == 0) ? outer : inner);
            theta = thetaRaw * i + phase;
            float x = startX + r * (float)Math.cos(theta);
            float y = startY + r * (float)Math.sin(theta);
            xs[idx] = x;
            ys[idx] = y;
            idx++;
            if (i == 0) {
                maxY = minY = y;
                maxX = minX = x;
            }
            // Only outer tips update the box because the inner vertices lie inside it; for
            // example, the lowest inner vertex sits at y 0.75 while the lower tips reach about
            // 0.905.
            if (i % 2 == 0) {
                if (x < minX) {
                    minX = x;
                }
                else if (x > maxX)
                    maxX = x;
                if (y < minY) {
                    minY = y;
                }
                else if (y > maxY) {
                    maxY = y;
                }
            }
        }
        if (mZRadius == 0) {
            for (idx = 0; idx < starCount; idx++) {
                if (idx == 0) path.moveTo(xs[idx], ys[idx]);
                else path.lineTo(xs[idx], ys[idx]);
            }
        }
        else {
            // Rounded corners: a quadratic curve through each vertex
            float r = mZRadius / 100f;
            // Each corner is replaced by a curve that starts r of the way from the vertex toward
            // the previous edge's midpoint and ends r of the way toward the next one, with the
            // vertex as control point. At r = 0.5 the curve starts a quarter of the way along each
            // edge, and at r = 1 neighbouring curves meet at the edge midpoints.
            for (idx = 0; idx < starCount; idx++) {
                int lPrevIdx = idx - 1;
                // The wrap-around joins vertex 0 to vertex 9 and vertex 9 back to vertex 0.
                if (lPrevIdx < 0) lPrevIdx += starCount;
                int lNextIdx = idx + 1;
                if (lNextIdx >= starCount) lNextIdx -= starCount;
                float x12 = xs[idx];
                float y12 = ys[idx];
                float x11 = (xs[lPrevIdx] + x12) / 2;
                float y11 = (ys[lPrevIdx] + y12) / 2;
                float x13 = (xs[lNextIdx] + x12) / 2;
                float y13 = (ys[lNextIdx] + y12) / 2;
                float x10 = x12 + r * (x11 - x12);
                float y10 = y12 + r * (y11 - y12);
                float x14 = x12 + r * (x13 - x12);
                float y14 = y12 + r * (y13 - y12);
                if (idx == 0) path.moveTo(x10, y10);
                else path.lineTo(x10, y10);
                path.quadTo(x12, y12, x14, y14);
            }
        }
        path.close();
        // Scale the point in the view bounds
        matrix.reset();
        // The box of outer tips measures about 0.951 by 0.905, and x and y are scaled
        // independently so the star stretches to the bounds' own proportions.
        float xScale = bounds.width() / (maxX - minX);
        float yScale = bounds.height() / (maxY - minY);
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        // Translating first centres the box on the bounds centre, and scaling about that centre
        // then keeps it centred.
        matrix.postTranslate(cx - (minX + maxX) / 2, cy - (minY + maxY) / 2);
        matrix.postScale(xScale, yScale, cx, cy);
        path.transform(matrix);
    }

    @Override
    protected void buildDefaultPath(Path path, RectF bounds) {
        buildStar(path, bounds, 0);
    }

    @Override
    public void copyFrom(ShapeLayer sL) {
        super.copyFrom(sL);
        if (sL instanceof StarShape) {
            StarShape sS = (StarShape)sL;
            this.roundness = sS.roundness;
        }
    }

    @Override
    protected boolean hasStateChanged(PrefStore store) {
        // A missing "round" key defaults to the current value, so it counts as unchanged.
        return super.hasStateChanged(store) || this.roundness != store.getInt("round", this.roundness);
    }

    @Override
    public float getAspectRatio() {
        return 1f;
    }

    @Override
    public String getTypeName() {
        return "Star";
    }
}
