package app.editor;

/**
 * Brush offset handle of the photo view: the brush is drawn away from the finger at one of nine
 * positions (1..9 row by row as the brush dialog numbers them, 5 and 0 under the finger). The
 * index is kept as a string in the page preference "<page>.BrushHandle".
 */
public class HandleProvider {
    private static final float[][] OFFSETS = {
            {0, 0}, {-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {0, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}
    };
    private int handle = 0;

    public int getHandle() {
        return handle;
    }

    public void selectHandle(int index) {
        handle = (index >= 0 && index < OFFSETS.length) ? index : 0;
    }

    public String getHandleState() {
        return Integer.toString(handle);
    }

    /**
     * An empty or unreadable string selects handle 0.
     */
    public void setHandleState(String state) {
        int index = 0;
        try {
            if (state != null && !state.isEmpty()) {
                index = Integer.parseInt(state.trim());
            }
        } catch (NumberFormatException e) {
            index = 0;
        }
        selectHandle(index);
    }

    /**
     * Direction of the offset for the selected handle; each component is -1, 0 or 1.
     */
    public float getOffsetX() {
        return OFFSETS[handle][0];
    }

    public float getOffsetY() {
        return OFFSETS[handle][1];
    }
}
