package core.editor;

import android.content.Context;
import android.net.Uri;

import java.io.OutputStream;
import java.util.ArrayList;

import app.drawing.LayerEditor;
import app.filesaver.AutoFileSaver;
import lib.exception.LException;

/**
 * The object layers of the editor as a file session: save to and load from layer files, and the
 * autosave copy kept by the AutoFileSaver.
 */
public class EditorSession {
    private final LayerEditor layers;
    private final AutoFileSaver autoSaver;

    public EditorSession(LayerEditor layers, AutoFileSaver autoSaver) {
        this.layers = layers;
        this.autoSaver = autoSaver;
    }

    /**
     * Returns the number of layers written; names of embedded files that failed go to errors.
     */
    public int writeTo(Context context, boolean selectedOnly, OutputStream out, long flags, ArrayList<String> errors) throws LException {
        try {
            return layers.saveToStream(context, selectedOnly, out, flags, errors);
        } finally {
            try {
                out.close();
            } catch (Exception ignored) {
            }
        }
    }

    public int readFrom(Context context, Uri uri) throws LException {
        return layers.loadFromUri(context, uri);
    }

    /**
     * Loads the autosave copy back into the layers; returns the number of layers read.
     */
    public int writeAll(Context context) throws LException {
        return layers.loadFromFile(context, autoSaver.getFilePath());
    }

    /**
     * Commits the layers loaded in the background so the view can show them.
     */
    public void finish() {
        layers.commitPendingLayers();
    }

    public long getAutoSaveLastModified() {
        return autoSaver.getLastModified();
    }

    public void discardAutoSave() {
        autoSaver.discard();
    }
}
