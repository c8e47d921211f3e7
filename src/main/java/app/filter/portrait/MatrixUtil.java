/*
 * Appends onto transMatrix a mapping from a rectangle to an arbitrary quad. The rectangle is
 * translated and scaled to the unit square, and then a projective matrix maps (0,0), (1,0), (1,1),
 * (0,1) to p0, p1, p3, p2. It uses post-operations, so the caller must reset transMatrix first.
 * For example, with trx=200 and bry=100, the point (200,100) becomes (1,1) and then lands on p3.
 */
package app.filter.portrait;

import android.graphics.Matrix;

public class MatrixUtil {
    public static void setPerspectiveMatrix(Matrix transMatrix, float tlx, float tly, float trx, float bry,
                                            float p0x, float p0y, float p1x, float p1y, float p2x, float p2y, float p3x,
                                            float p3y) {
        Matrix toQuads = new Matrix();

        // Scale to scene
        float sx = trx > 0 ? 1f / trx : 1;
        float sy = bry > 0 ? 1f / bry : 1;
        transMatrix.postTranslate(-tlx, -tly);
        transMatrix.postScale(sx, sy);

        // Warp to quads
        float[] vec = new float[9];
        float x13 = p1x - p3x;
        float x23 = p2x - p3x;
        float dxy = p0x - p1x + p3x - p2x;
        float y13 = p1y - p3y;
        float y23 = p2y - p3y;
        float dy = p0y - p1y + p3y - p2y;
        // A parallelogram gives both sums zero, and the matrix is then affine. For example,
        // p0(0,0), p1(10,0), p2(0,5), p3(10,5) gives dxy = 0-10+10-0 = 0.
        if (dxy == 0 && dy == 0) {
            vec[0] = p1x - p0x;
            vec[1] = p3x - p1x;
            vec[2] = p0x;
            vec[3] = p1y - p0y;
            vec[4] = p3y - p1y;
            vec[5] = p0y;
            vec[6] = 0;
            vec[7] = 0;
        } else {
            float den = y23 * x13 - x23 * y13;
            vec[6] = den == 0 ? 1 : (dxy * y23 - dy * x23) / den;
            vec[7] = den == 0 ? 1 : (dy * x13 - dxy * y13) / den;
            vec[0] = p1x - p0x + vec[6] * p1x;
            vec[1] = p2x - p0x + vec[7] * p2x;
            vec[2] = p0x;
            vec[3] = p1y - p0y + vec[6] * p1y;
            vec[4] = p2y - p0y + vec[7] * p2y;
            vec[5] = p0y;
        }

        vec[8] = 1;
        // setValues takes the values row by row, so vec[0..2] give x, vec[3..5] give y, and
        // vec[6..8] give the projective divisor.
        toQuads.setValues(vec);
        transMatrix.postConcat(toQuads);
    }
    
    
}
