package base.editor.result;

/**
 * Data of PhotoView event 11: the colour map (4 x 256, channels R, G, B and the RGB curve) built
 * from the curve overlay. Status 0 means the map is valid.
 */
public class HistogramResult {
    private final int status;
    private final int[][] colorMap;

    public HistogramResult(int status, int[][] colorMap) {
        this.status = status;
        this.colorMap = colorMap;
    }

    public int getStatus() {
        return status;
    }

    public int[][] getColorMap() {
        return colorMap;
    }
}
