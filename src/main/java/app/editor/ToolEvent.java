package app.editor;

/**
 * One event sent by core.editor.PhotoView to the listeners of a page. type is the event number
 * (1 page shown, 2 page hidden, 3 image loaded, 4 bitmap changed, 5 zoom, 6 colour changed, 7
 * filter changed, 8 brush changed, 9/10 interaction or mask count, 11 histogram, 12 overlay ready,
 * 13 drawing, 14 pixel, 15 clone, 16 cutout, 17 objects, 18 rotation, 19 crop, 20 resize, 21
 * picked colour, 22 tap); the other fields carry what that type needs.
 */
public class ToolEvent {
    public int type;
    public int width;
    public int height;
    public int value;
    public float floatValue;
    public Object data;

    public ToolEvent(int type) {
        this.type = type;
    }
}
