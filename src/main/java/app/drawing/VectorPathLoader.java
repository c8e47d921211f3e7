package app.drawing;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Matrix;
import android.graphics.Path;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads one vector xml resource into a single path; each load replaces the previous result.
 */
public class VectorPathLoader {

	// the vector element name attribute value
	private String name = "";
	// the declared width and height
	private float width = 1f, height = 1f;
	// the parsed path in its declared space
	private final Path path = new Path();
	// reused fit transform
	private final Matrix matrix = new Matrix();

	// parses a vector xml resource into a path, returns false if no path is
	// defined or parsing fails
	public boolean load(Context context, int resId, boolean md3) {
		// State is reset up front and again on failure, so a failed load never keeps data from an
		// earlier resource.
		name = "";
		width = 1f;
		height = 1f;
		path.reset();
		XmlResourceParser xml = null;
		try {
			xml = context.getResources().getXml(resId);
			boolean found = false;
			int eventType = xml.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = xml.getName();
					if ("vector".equals(tag)) {
						// name is null when the attribute is absent. A missing width or height
						// makes parseFloat throw, which is caught below and fails the load.
						name = xml.getAttributeValue(null, "name");
						width = Float.parseFloat(xml.getAttributeValue(null, "width"));
						height = Float.parseFloat(xml.getAttributeValue(null, "height"));
					} else if ("path".equals(tag)) {
						String data = xml.getAttributeValue(null, "data");
						if (md3) {
							data = ModeButton.normalizeData(data);
						}
						Path part = PathDataParser.parsePathData(data);
						if (part != null) {
							// All path elements merge into one path; one whose data parses to null
							// still counts as found.
							path.addPath(part);
						}
						found = true;
					}
				}
				eventType = xml.next();
			}
			if (!found) {
				throw new XmlPullParserException("no path defined");
			}
			return true;
		} catch (XmlPullParserException xpe) {
			xpe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
		} finally {
			if (xml != null) {
				xml.close();
			}
		}
		name = "";
		width = 1f;
		height = 1f;
		path.reset();
		return false;
	}

	// the element name attribute value
	public String getName() { return name; }

	// the declared width
	public float getWidth() { return width; }

	// the declared height
	public float getHeight() { return height; }

	// fits the parsed path into a destination box, scaling non-uniformly so it
	// always fills the full rect regardless of its own aspect
	public void transformInto(Path dst, float x1, float y1, float x2, float y2) {
		// An empty path leaves dst untouched.
		if (path.isEmpty()) {
			return;
		}
		dst.set(path);
		float sx = (x2 - x1) / width;
		float sy = (y2 - y1) / height;
		matrix.reset();
		// Translate then scale about (x1, y1) maps (px, py) to (x1 + px*sx, y1 + py*sy); e.g.
		// width 24, x1 10, x2 58 gives sx 2 and maps x 12 to 34.
		matrix.postTranslate(x1, y1);
		matrix.postScale(sx, sy, x1, y1);
		dst.transform(matrix);
	}

}
