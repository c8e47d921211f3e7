package app.editor;

import base.settings.SettingsStore;

/**
 * Turns stored curve points into the 4 x 256 colour map the curve filter takes (channels R, G,
 * B, then the RGB curve applied on top). Points are kept per channel under "c0".."c3" as
 * "x,y;x,y;..." with 0..255 values, sorted by x.
 */
public class CurveMapper {

    public static int[][] toColorMap(SettingsStore.FilterValues values) {
        final int[][] map = new int[4][];
        for (int ch = 0; ch < 4; ch++) {
            map[ch] = toLookup(parsePoints(values != null ? values.getString("c" + ch, "") : ""));
        }
        return map;
    }

    /**
     * Parses "x,y;x,y"; a missing or bad list gives the identity curve (0,0) - (255,255).
     */
    public static int[][] parsePoints(String s) {
        java.util.ArrayList<int[]> list = new java.util.ArrayList<>();
        if (s != null) {
            for (String p : s.split(";")) {
                final String[] xy = p.split(",");
                if (xy.length != 2) {
                    continue;
                }
                try {
                    final int x = Math.max(0, Math.min(255, Integer.parseInt(xy[0].trim())));
                    final int y = Math.max(0, Math.min(255, Integer.parseInt(xy[1].trim())));
                    list.add(new int[]{x, y});
                } catch (NumberFormatException ignored) {
                }
            }
        }
        if (list.size() < 2) {
            list.clear();
            list.add(new int[]{0, 0});
            list.add(new int[]{255, 255});
        }
        list.sort((a, b) -> a[0] - b[0]);
        return list.toArray(new int[0][]);
    }

    public static String formatPoints(int[][] points) {
        final StringBuilder sb = new StringBuilder();
        for (int[] p : points) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(p[0]).append(',').append(p[1]);
        }
        return sb.toString();
    }

    /**
     * Piecewise linear through the points, flat before the first and after the last.
     */
    public static int[] toLookup(int[][] points) {
        final int[] lut = new int[256];
        for (int i = 0; i < 256; i++) {
            int y;
            if (i <= points[0][0]) {
                y = points[0][1];
            } else if (i >= points[points.length - 1][0]) {
                y = points[points.length - 1][1];
            } else {
                int k = 1;
                while (points[k][0] < i) {
                    k++;
                }
                final int[] a = points[k - 1];
                final int[] b = points[k];
                y = (b[0] == a[0]) ? b[1] : a[1] + Math.round((b[1] - a[1]) * (i - a[0]) / (float) (b[0] - a[0]));
            }
            lut[i] = Math.max(0, Math.min(255, y));
        }
        return lut;
    }
}
