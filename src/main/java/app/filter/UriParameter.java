package app.filter;

import android.net.Uri;

/**
 * Parameter holding a picked file (e.g. the overlay image).
 */
public class UriParameter extends FilterParameter {
	private Uri uri;

	public UriParameter(String key, String title, Uri uri) {
		super(key, title);
		this.uri = uri;
	}

	public Uri getValue() {
		return uri;
	}

	public Uri getUri() {
		return uri;
	}

	public void setValue(Uri uri) {
		this.uri = uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}
}
