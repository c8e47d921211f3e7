package app.drawing;

/** Told when an editor dialog changed an object, so the host redraws and records it. */
public interface ObjectChangeListener {
	void onObjectChanged(PhotoItem object);
}
