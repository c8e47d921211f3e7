/*
 * Maps between colour profile names and integer ids, and loads the ICC profile bytes for an id
 * from a raw app resource. Unknown ids give null bytes or an empty name, and unknown or null names
 * give id 0.
 */
package app.metadata;

import android.content.Context;

import com.guru.rummy.R;

import java.io.IOException;
import java.io.InputStream;

import lib.file.FileUtils;
import lib.exception.LException;

public class ColorProfile {

	public static byte[] loadColorProfile(Context context, int colorProfile) {
		byte[] iccProfile = null;
		switch (colorProfile) {
		case 1: // sRGB
			iccProfile = readRawResource(context, R.raw.srgb2014);
			break;
		}
		return iccProfile;
	}

	/**
	 * Opens the raw resource and reads it through FileUtils, closing the stream in finally whether
	 * or not reading succeeds; an LException while reading yields null.
	 */
	private static byte[] readRawResource(Context context, int resourceId) {
		InputStream inputStream = null;
		try {
			inputStream = context.getResources().openRawResource(resourceId);
			return FileUtils.readBytes(inputStream);
		} catch (LException e) {
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public static int getProfileId(final String profileName) {
		if (profileName == null)
			return 0;
		switch (profileName) {
		case "sRGB":
			return 1;
		default:
			return 0;
		}
	}

	public static String getProfileName(final int id) {
		switch (id) {
		case 1:
			return "sRGB";
		default:
			return "";
		}
	}
}
