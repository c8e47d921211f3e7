/*
 * Draws the oval variant of PathShape, building its sector, chord and full-circle outlines as
 * ellipse paths inside the given rectangle.
 */
package app.drawing;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

public class OvalShape extends PathShape {
    public OvalShape(Context ctx) {
        super(ctx);
    }

    @Override
    public PhotoItem createCopy(Context ctx) {
        ShapeLayer copy = new OvalShape(ctx);
        copy.copyFrom(this);
        return copy;
    }

    @Override
    protected void buildSector(Path path, RectF rect) {
        // A full 360-degree sweep becomes a closed oval; any other sweep is a wedge drawn from the
        // centre along the arc and closed back to the centre.
        if (this.sweepAngle == 360) {
            path.addOval(rect, Path.Direction.CW);
        } else {
            path.moveTo(rect.centerX(), rect.centerY());
            path.arcTo(rect, this.startAngle, this.sweepAngle);
            path.close();
        }
    }

    @Override
    protected void buildChord(Path path, RectF rect) {
        float centerX = rect.centerX();
        float centerY = rect.centerY();
        float[] points = chordOffsets(rect.width() / 2.0f, rect.height() / 2.0f);
        // The path starts at the first offset point relative to the centre, follows the arc, then
        // draws a line to the second point, and is left unclosed.
        path.moveTo(points[0] + centerX, points[1] + centerY);
        path.arcTo(rect, this.startAngle, this.sweepAngle);
        path.lineTo(centerX + points[2], centerY + points[3]);
    }

    @Override
    protected void buildCircle(Path path, RectF rect) {
        path.addOval(rect, Path.Direction.CW);
    }

    @Override
    public float getAspectRatio() {
        return 1.2f;
    }

    @Override
    public String getTypeName() {
        return "Oval";
    }
}
