/*
 * Builds a regular polygon or star outline, optionally with rounded corners, and stretches it to
 * fill a target rectangle, while keeping its four settings in step with saved state. buildPath and
 * buildDefaultPath both go through buildPolygon. buildPolygon places points on a circle inside a
 * unit square, joins them with straight lines or quadratic curves, then maps the result onto the
 * rectangle. The point arrays and the matrix are fields reused from one build to the next. The
 * setters clamp each setting, and readStateFields, writeState and hasStateChanged share the same
 * four keys, so a value written by one is read back and compared by the others.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

public class PolygonShape extends MenuOverlayView {

    /**
     * Clamped to 3..24 by setNumberOfSides; the default 5 gives a pentagon.
     */
    private int numberOfSides = 5;
    /**
     * Percent by which each edge midpoint is pulled toward the centre, so 40 leaves a midpoint at
     * 0.6 of its distance from the centre.
     */
    private int concaveLength = 0; // 0=convex 1...95=concave
    /**
     * Corner rounding in percent, 0..100; 0 draws straight segments only.
     */
    private int round = 0;
    /**
     * Only matters for stars, where odd point indices are the inner points and even ones the outer
     * vertices.
     */
    private int roundMode = 0; // 0=all, 1=odd, 2=even

    public PolygonShape(Context context) {
        super(context);
    }

    public int getConcaveLength() {
        return concaveLength;
    }

    public int getNumberOfSides() {
        return numberOfSides;
    }

    public int getRound() {
        return round;
    }

    public int getRoundMode() {
        return roundMode;
    }

    @Override
    public PhotoItem createCopy(Context context) {
        PolygonShape shape = new PolygonShape(context);
        shape.copyFrom(this);
        return shape;
    }

    @Override
    protected void buildPath(Path path, RectF bounds) {
        buildPolygon(path, bounds, numberOfSides, concaveLength, round);
    }

    @Override
    public String getTypeName() {
        return "Polygon";
    }

    @Override
    protected void readStateFields(PrefStore params) {
        super.readStateFields(params);
        // Each key falls back to the current value, and the setters clamp whatever is stored, so a
        // stored 30 sides becomes 24.
        setNumberOfSides(params.getInt("numberOfSides", numberOfSides));
        setConcaveLength(params.getInt("concaveLength", concaveLength));
        setRound(params.getInt("round", round));
        setRoundMode(params.getInt("roundMode", roundMode));
    }

    @Override
    public float getAspectRatio() {
        return 1f;
    }

    @Override
    protected void writeState(PrefStore params) {
        super.writeState(params);
        params.putInt("numberOfSides", numberOfSides);
        params.putInt("concaveLength", concaveLength);
        params.putInt("round", round);
        params.putInt("roundMode", roundMode);
    }

    public void setConcaveLength(int concave) {
        this.concaveLength = Math.min(Math.max(concave, 0), 95);
    }

    public void setNumberOfSides(int numberOfSides) {
        this.numberOfSides = Math.min(Math.max(numberOfSides, 3), 24);
    }

    public void setRound(int round) {
        this.round = Math.min(Math.max(round, 0), 100);
    }

    public void setRoundMode(int roundMode) {
        // Any value other than 1 or 2, negatives included, falls back to 0, which rounds every
        // point.
        if ((roundMode == 1) || (roundMode == 2)) {
            this.roundMode = roundMode;
        }
        else {
            this.roundMode = 0;
        }
    }

    /**
     * Reset and reused by each buildPolygon call, so no matrix is allocated per build.
     */
    private final Matrix normalizeMatrix = new Matrix();

    /**
     * Reallocated only when the point count changes, e.g. from 5 to 10 when a pentagon gains a
     * concave depth; otherwise overwritten in place.
     */
    private float[] xPoints = null;
    private float[] yPoints = null;

    private void buildPolygon(Path path, RectF desRect, int numberOfSides, int concave, int round) {

        // Minus ninety degrees puts the first vertex at the top centre because canvas y grows
        // downward; increasing angles then run clockwise on screen.
        float startAngle = (float)Math.PI * -0.5f;
        double rad;

        // Concave 40 gives 0.6; concave 0 gives 1, which would leave the midpoints on the edges.
        float concaveRatio = (100f - concave) / 100f;
        float xc = (float) (Math.cos(startAngle) * 0.5) + 0.5f;
        float yc = (float) (Math.sin(startAngle) * 0.5) + 0.5f;
        boolean hasConcave = concave > 0;
        // A star needs one inner point between every pair of vertices, so its point count doubles.
        int n = hasConcave ? numberOfSides * 2 : numberOfSides;

        if ((xPoints == null) || (xPoints.length != n)) {
            xPoints = new float[n];
            yPoints = new float[n];
        }

        int k = 0;
        float minX = 0;
        float maxX = 0;
        float minY = 0;
        float maxY = 0;
        float xc2, yc2, xc3, yc3;
        // Each pass stores vertex i (held in xc) and, for a star, the pulled-in midpoint of the
        // edge to vertex i+1 (xc2), so outer vertices land on even indices and inner points on odd
        // ones.
        for (int i = 0; i < numberOfSides; i++) {
            rad = (i + 1) * (2.0 * Math.PI) / numberOfSides + startAngle;
            xc2 = (float) (Math.cos(rad) * 0.5) + 0.5f;
            yc2 = (float) (Math.sin(rad) * 0.5) + 0.5f;
            if (i == 0) {
                xPoints[k] = xc;
                yPoints[k] = yc;
                k++;
                minX = maxX = xc;
                minY = maxY = yc;
            }
            else {
                xPoints[k] = xc;
                yPoints[k] = yc;
                k++;
                // The box is taken from the outer vertices only, since the inner points lie inside
                // them; for a pentagon it spans about 0.02..0.98 across and 0..0.90 down.
                if (xc < minX) {
                    minX = xc;
                }
                else if (xc > maxX) {
                    maxX = xc;
                }
                if (yc < minY) {
                    minY = yc;
                }
                else if (yc > maxY) {
                    maxY = yc;
                }
            }
            if (hasConcave) {
                xc3 = (xc + xc2) / 2f;
                yc3 = (yc + yc2) / 2f;
                xPoints[k] = (xc3 - 0.5f) * concaveRatio + 0.5f;
                yPoints[k] = (yc3 - 0.5f) * concaveRatio + 0.5f;
                k++;
            }
            xc = xc2;
            yc = yc2;
        }

        // Without rounding the points are joined in order, and close() supplies the last edge.
        if (round == 0) {
            for (int i = 0; i < n; i++) {
                if (i == 0) {
                    path.moveTo(xPoints[i], yPoints[i]);
                }
                else {
                    path.lineTo(xPoints[i], yPoints[i]);
                }
            }
        }
        else {
            // The factor is the fraction of the way each curve end moves from a point toward the
            // midpoint of its adjacent edge. It is halved for a plain polygon, so at round 100 a
            // pentagon's curves start a quarter of the way along each edge and leave half of every
            // edge straight. A star at round 100 uses the full factor, so its curves meet at the
            // edge midpoints.
            xc3 = round / 100f;
            xc2 = yc2 = xc3;
            if (!hasConcave) {
                xc2 *= 0.5f;
                yc2 *= 0.5f;
            }
            boolean roundOdd = (roundMode == 0) || (roundMode == 1);
            boolean roundEven = (roundMode == 0) || (roundMode == 2);
            float factorX, factorY;
            int n1, n2, np;
            for (int i = 0; i < n; i++) {
                // np and n1 wrap around, so point 0's previous neighbour is the last point and the
                // last point's next neighbour is point 0.
                np = i - 1;
                if (np < 0) {
                    np += n;
                }
                n1 = i + 1;
                if (n1 >= n) {
                    n1 -= n;
                }
                n2 = i;

                xc = xPoints[n2];
                yc = yPoints[n2];
                xc3 = (xPoints[np] + xc) / 2f;
                yc3 = (yPoints[np] + yc) / 2f;
                float x1 = (xPoints[n1] + xc) / 2f;
                float y1 = (yPoints[n1] + yc) / 2f;
                factorX = xc2;
                factorY = yc2;
                // For a star this zeroes the factor on the parity its mode excludes: mode 1 leaves
                // only the odd (inner) points rounded, mode 2 only the even (outer) ones, and mode
                // 0 rounds all of them. A plain polygon ignores the mode.
                if ((hasConcave) && (!roundOdd || ((i % 2) == 0)) && (!roundEven || ((i % 2) != 0))) {
                    factorX = 0f;
                    factorY = 0f;
                }
                float rx1 = (xc3 - xc) * factorX + xc;
                float ry1 = (yc3 - yc) * factorY + yc;
                float rx2 = (x1 - xc) * factorX + xc;
                float ry2 = (y1 - yc) * factorY + yc;
                // The first curve start opens the path; each later one is reached by a straight
                // line along the edge from the previous curve's end.
                if (i == 0) {
                    path.moveTo(rx1, ry1);
                }
                else {
                    path.lineTo(rx1, ry1);
                }
                // An unrounded point has rx1 equal to the point itself, so the line already
                // reaches it and no curve is added.
                if (factorX != 0f) {
                    path.quadTo(xc, yc, rx2, ry2);
                }
            }
        }

        path.close();

        // Translating the vertex box centre onto the rect centre and then scaling about that
        // centre maps the box exactly onto the rect, stretching x and y independently. A 0.95 by
        // 0.90 pentagon box on a 100 by 100 rect scales by about 105 and 111.
        Matrix matrix = normalizeMatrix;
        matrix.reset();
        float sx = desRect.width() / (maxX - minX);
        float sy = desRect.height() / (maxY - minY);
        float centerX = desRect.centerX();
        float centerY = desRect.centerY();
        matrix.postTranslate(centerX - (minX + maxX) / 2f, centerY - (minY + maxY) / 2f);
        matrix.postScale(sx, sy, centerX, centerY);
        path.transform(matrix);
    }

    @Override
    protected void buildDefaultPath(Path path, RectF bounds) {
        // A fixed plain pentagon, independent of the current settings.
        buildPolygon(path, bounds, 5, 0, 0);
    }

    @Override
    public void copyFrom(ShapeLayer src) {
        super.copyFrom(src);
        // Settings are copied only from another polygon; any other layer type leaves them
        // unchanged.
        if (src instanceof PolygonShape) {
            PolygonShape shape = (PolygonShape)src;
            numberOfSides = shape.numberOfSides;
            concaveLength = shape.concaveLength;
            round = shape.round;
            roundMode = shape.roundMode;
        }
    }

    @Override
    protected boolean hasStateChanged(PrefStore params) {
        if (super.hasStateChanged(params)) {
            return true;
        }
        // Each key defaults to the current value, so a key missing from params counts as
        // unchanged.
        if (numberOfSides != params.getInt("numberOfSides", numberOfSides)) {
            return true;
        }
        if (concaveLength != params.getInt("concaveLength", concaveLength)) {
            return true;
        }
        if (round != params.getInt("round", round)) {
            return true;
        }
        if (roundMode != params.getInt("roundMode", roundMode)) {
            return true;
        }
        return false;
    }

}
