/*
 * Keeps app-wide language state and resolves numbered UI strings, alongside helpers for density,
 * drawables, tints, themes and text direction. loadSavedLocale must run first: it fills
 * commonStrings and englishStrings, sets currentLanguage to "en" and reads a saved language code.
 * applyLocale then swaps localeStrings for that language. getString2 and getFormattedString
 * resolve an id through stringOverrides (parsed from strings.ini), then commonStrings,
 * localeStrings and englishStrings. Settings persist as small files in app-private storage
 * (locale.config, layout.ltr, translationtool, strings.ini). Array entries that start with '|'
 * hold pipe-separated key=value lists and are only read by getFormattedString.
 */
package app.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.text.BidiFormatter;
import android.text.Html;
import android.text.Spanned;
import android.text.TextDirectionHeuristics;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.guru.rummy.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import lib.file.FileUtils;
import common.io.UriStreams;
import app.log.LogHelper;
import app.storage.StorageUtils;
import lib.ui.widget.ViewUtils;

/** Contains some helpful methods related to resources: e.g. i18n, l10n, drawable, density, ... */
public class LocaleManager {
    /**
     * Null means no saved language, so getLocale falls back to the primary locale of the current
     * configuration.
     */
    private static Locale currentLocale = null;
    /**
     * Code read from locale.config or passed to setLocale; null when the user has chosen none.
     */
    private static String selectedLanguage = null;

    // ---------------------------------------------------------------------------
    // String resource manager
    // ---------------------------------------------------------------------------
    private static String currentLanguage;
    /**
     * Filled by loadSavedLocale; becomes an empty array if the resource lookup fails, so any later
     * index throws and getString2 catches it and returns "".
     */
    private static String[] commonStrings = null; // Common strings across all languages
    private static String[] englishStrings = null; // English only
    /**
     * Indexed by id - 17. It points at englishStrings until applyLocale loads another language's
     * array.
     */
    private static String[] localeStrings = null; // local strings

    /**
     * Set from LocaleRegistry.firstOverride whenever applyLocale switches language; only id 1 in
     * getString2 reads it.
     */
    private static String firstStringOverride = null; // Used commonStrings[0] if null
    /**
     * True after strings.ini is parsed. While true, lookups skip localeStrings, so ids with no
     * override fall through to English.
     */
    private static boolean stringResourceLoaded = false;
    /**
     * Replaced as a whole by readStringResource. An empty value makes getString2 return "", and a
     * value starting with '|' is a key=value list.
     */
    private static SparseArray<String> stringOverrides = new SparseArray<String>(); // Used localeStrings[id]/commonStrings[id]/englishStrings[id] if null/undefined/not found

    /**
     * Returns the registry entry's name, or defaultValue when the code has no entry.
     */
    public static String getLocaleName(String languageCode, String defaultValue) {
        LocaleRegistry.Entry entry = LocaleRegistry.find(languageCode);
        return entry != null ? entry.name : defaultValue;
    }

	public static String getSelectedLanguage() {
		return selectedLanguage;
	}

    public static boolean isStringResourceLoaded() {
        return stringResourceLoaded;
    }

    /**
     * Unknown codes fall back to "en" and lang_en. Arrays are reloaded only when the tag changes,
     * so repeated calls cost nothing. currentLanguage must be non-null, which loadSavedLocale
     * guarantees by setting it to "en".
     */
    private static void applyLocale( Context context, String code ) {
        LocaleRegistry.Entry entry = LocaleRegistry.find(code);
        String applied;
        int arrayId;
        if (entry != null) {
            applied = entry.tag;
            arrayId = entry.arrayId;
        } else {
            applied = "en";
            arrayId = R.array.lang_en;
        }
        if (! currentLanguage.equals(applied)) {
            LogHelper.info(LocaleManager.class, "Locale changed: from \"" + currentLanguage + "\" to \"" + applied + "\"");
            currentLanguage = applied;
            localeStrings = context.getResources().getStringArray(arrayId);
            // Updated only on a language change; for the same tag it keeps its last value.
            firstStringOverride = LocaleRegistry.firstOverride(currentLanguage);
        }
    }

    public static Locale getLocale(Context context) {
        // A saved language wins over the system configuration.
        return (currentLocale != null ? currentLocale : getPrimaryLocale(context.getResources().getConfiguration()));
    }

    public static String getLanguage(Context context) {
        // The default comes from the R.string.lang resource, which the platform picks for the
        // device configuration.
        return (selectedLanguage != null ? selectedLanguage : getDefaultLanguage(context));
    }

	public static int pxToDp(Context context, int px) {
		// Adding 0.5 before the int cast rounds to nearest: px 45 at density 2.0 gives 22.5 + 0.5
		// = 23.
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static Drawable loadDrawable(Context context, int drawableId) {
		// Id 0 means "no resource" and yields null rather than a lookup error.
		if (drawableId == 0) {
			return null;
		}
		Drawable drawable = null;
		try {
			drawable = AppCompatResources.getDrawable(context, drawableId);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return drawable;
	}

	public static Locale getSystemLocale(Context context) {
		return getPrimaryLocale(context.getResources().getConfiguration());
	}

	public static String getDefaultLanguage(Context context) {
		String language = "en";
		try {
            // Falls back to "en" if the resource is missing.
            language = context.getResources().getString(R.string.lang);
		} catch (Exception e) {
		    // ignore
        }
		return language;
	}

	// ---------------------------------------------------------------------------
    // Convert dp to pixel
	public static int dpToPx(Context context, int dp) {
		// Rounds to nearest: dp 10 at density 2.625 gives 26.25 + 0.5 = 26.75, cast to 26.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static void loadSavedLocale(Context context) {
	    // Resets all language state to English before re-reading, so a missing or empty
	    // locale.config leaves the app in English.
	    currentLocale = null;
		selectedLanguage = null;
		currentLanguage = "en";

        try {
            commonStrings = context.getResources().getStringArray(R.array.lang_common);
        } catch (Exception ex) {
            commonStrings = new String[0];
        }
        try {
            englishStrings = context.getResources().getStringArray(R.array.lang_en);
        } catch (Exception ex) {
            englishStrings = new String[0];
        }
        // Shares the English array until applyLocale replaces it, which makes the English fallback
        // in getString2 a no-op in that state.
        localeStrings = englishStrings;
        firstStringOverride = null;

		InputStream fin = null;
		try {
			// The whole file is taken from one read of at most 1024 bytes.
			if (context.getFileStreamPath("locale.config").exists()) {
				fin = context.openFileInput("locale.config");
                byte[] buffer = new byte[1024];
                int len = fin.read(buffer, 0, buffer.length);
                if (len > 0) {
                    selectedLanguage = (new String(buffer, 0, len, StandardCharsets.UTF_8)).trim();
                    // The legacy Hebrew code "iw" is normalised to "he" before the registry
                    // lookup.
                    if (selectedLanguage.equals("iw"))
                        selectedLanguage = "he";
                    // Fall back to English for an unknown language
                    if (LocaleRegistry.find(selectedLanguage) == null) {
                        selectedLanguage = "en";
                    }
                    // "pt_BR" gives Locale("pt", "BR"). "de" has no underscore, so it gives
                    // Locale("de").
                    String[] tag = selectedLanguage.split("_"); // en_US
					if (tag.length >= 2) {
						currentLocale = new Locale(tag[0], tag[1]);
					} else {
						currentLocale = new Locale(tag[0]);
					}
                    applyLocale(context, selectedLanguage);
                }
            }
		} catch (Exception ex) {
			// Errors are only printed. Fields set before the failure keep their new values.
			ex.printStackTrace();
        } finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	// ---------------------------------------------------------------------------
	private static int mForceLtrLayout = -1; // -1: undefined, 0: no, 1: yes

	public static boolean isForceLtrLayoutEnabled(Context context) {
		// The file check runs once. Later calls use the cached value, which
		// setForceLtrLayoutEnabled keeps in step with the file.
		if (mForceLtrLayout < 0) {
			if (context.getFileStreamPath("layout.ltr").exists()) {
				mForceLtrLayout = 1;
			} else {
				mForceLtrLayout = 0;
			}
			LogHelper.info(LocaleManager.class, "isForceLtrLayoutEnabled: mForceLtrLayout=" + mForceLtrLayout);
		}
		return mForceLtrLayout > 0;
	}

	public static boolean isRtlLayout(Context context) {
		// RTL counts only when the configuration is RTL and the force-LTR marker file is absent.
		return !isForceLtrLayoutEnabled(context) && context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}

	public static boolean hasTranslationTool(Context context) {
		return context.getFileStreamPath("translationtool").exists();
	}

	/**
	 * Read strings.ini to string resource.
	 * 
	 * @return true if success otherwise failure
	 */
	public static boolean readStringResource(Context context) {
		// Parses into local maps and publishes them only at the end. A failed read therefore
		// leaves the previous overrides and the loaded flag untouched.
		SparseArray<String> stringsOverrides = new SparseArray<String>();
		final SparseArray<HashMap<String, String>> stringsMapping = new SparseArray<HashMap<String, String>>();
		FileInputStream fin = null;
		BufferedReader br = null;
		try {
			fin = context.openFileInput("strings.ini");
			br = new BufferedReader(new InputStreamReader(fin, StandardCharsets.UTF_8));
			String s = null;
			int pos;
			while (true) {
				try {
					s = br.readLine();
				} catch (IOException ex) {
					s = null;
					ex.printStackTrace();
				}
				if (s == null) {
					break;
				}
				s = s.trim();
				// Lines starting with "#" are comments.
				if (s.startsWith("#")) {
					continue;
				} else if ((pos = s.indexOf("=")) > 0) {
					String key = s.substring(0, pos).trim();
					// A leading "@" marks a newly added string in exported files and is dropped
					// before lookup.
					if (key.startsWith("@")) {
						key = key.substring(1);
					}
					String val = s.substring(pos + 1).trim();
					// The two-character escape \n becomes a real newline.
					val = val.replace("\\n", "\n");
					int j = key.indexOf(':');
					// "name:sub=value" sets one item of a list string, where name selects the id
					// and sub the item key.
					if (j >= 0) {
						String key1 = key.substring(0, j);
						String key2 = key.substring(j + 1);
						int id = CurveFilter.idOf(key1);
						if (id >= 0) {
							// Only ids whose English text starts with '|' accept list items.
							// Sub-keys the registry does not recognise are dropped.
							String x = englishStrings[id - 17];
							if (x.length() > 0 && x.charAt(0) == '|') {
								key2 = LocaleRegistry.keyOf(key2);
								if (key2 != null) {
    								HashMap<String, String> mapping = stringsMapping.get(id);
    								if (mapping == null) {
    									mapping = new HashMap<String, String>();
    									stringsMapping.put(id, mapping);
    								}
    								// '|' separates list items, so any pipes inside a value become
    								// spaces.
    								mapping.put(key2, val.replace('|', ' '));
                                }
							}
							// Every recognised id gets an empty placeholder. For list ids it is
							// overwritten by the rebuilt list below.
							stringsOverrides.put(id, "");
						}
					} else {
						int id = CurveFilter.idOf(key);
						if (id >= 0) {
							String x = englishStrings[id - 17];
							// A plain key on a list string stores only an empty placeholder, so
							// list strings can be set only item by item.
							if (x.length() > 0 && x.charAt(0) == '|') {
								stringsOverrides.put(id, "");
							} else {
								stringsOverrides.put(id, val.replace('|', ' '));
							}
						}
					}
					// Rebuilt after every line, so each list id ends as "|k=v|k=v|". For example,
					// {a=x, b=y} gives "|a=x|b=y|", in HashMap iteration order.
					int cnt = stringsMapping.size();
					for (int i = 0; i < cnt; i++) {
						int mappedId = stringsMapping.keyAt(i);
						HashMap<String, String> mapping = stringsMapping.get(mappedId);
						String f = "";
						Iterator<Map.Entry<String, String>> itr = mapping.entrySet().iterator();
						while (itr.hasNext()) {
							Map.Entry<String, String> entry = itr.next();
							String k = entry.getKey();
							String v = entry.getValue();
							f += "|" + k + "=" + v;
						}
						if (f.length() > 0) {
							stringsOverrides.put(mappedId, f + "|");
						}
					}
				}
			}
		} catch (Exception ex) {
			// A missing strings.ini is an expected case and is not printed, but it still counts as
			// failure.
			if (!(ex instanceof FileNotFoundException)) {
				ex.printStackTrace();
			}
			LogHelper.info(LocaleManager.class, "readStringResource: failure: " + ex);
			return false;
		} finally {
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
				}
			}
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
				}
			}
		}
		// Published only after the whole file has been read.
		stringOverrides = stringsOverrides;
		stringResourceLoaded = true;
		int len = stringOverrides.size();
		LogHelper.info(LocaleManager.class, "readStringResource: success " + len);
		return true;
	}

	/**
	 * Overrides are cleared only when strings.ini is gone afterwards. If deletion fails, the
	 * loaded state stays as it was and false is returned.
	 */
	public static boolean unloadStringResource(Context context) {
		boolean b = false;
		if (context.getFileStreamPath("strings.ini").exists()) {
			if (context.deleteFile("strings.ini")) {
				stringResourceLoaded = false;
				stringOverrides.clear();
				b = true;
			}
		} else {
			stringResourceLoaded = false;
			stringOverrides.clear();
			b = true;
		}
		if (b) {
			LogHelper.info(LocaleManager.class, "unloadStringResource: success");
		} else {
			LogHelper.info(LocaleManager.class, "unloadStringResource: failure");
		}
		return b;
	}

	public static void applyDefaultLocale(Context context) {
		if (currentLocale == null) {
			try {
			    // Used only when the user has no saved language, so the app follows the
			    // locale-specific R.string.lang value.
			    applyLocale(context.getApplicationContext(), getDefaultLanguage(context));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

    /**
     * Enabling writes a marker file and re-parses strings.ini. It returns true even when parsing
     * fails, because only the marker write decides success.
     */
    public static boolean setTranslationToolEnabled( Context context, boolean enabled ) {
        if (enabled) {
            OutputStream fout = null;
            try {
                fout = context.openFileOutput("translationtool", Context.MODE_PRIVATE);
                fout.write("true".getBytes(StandardCharsets.UTF_8));
                fout.close();
                fout = null;
                boolean b = readStringResource(context);
                if (b) {
                    LogHelper.info(LocaleManager.class, "setTranslationToolEnabled: readStringResource: success");
                } else {
                    LogHelper.info(LocaleManager.class, "setTranslationToolEnabled: readStringResource: failure");
                }
                LogHelper.info(LocaleManager.class, "setTranslationToolEnabled: " + enabled);
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else {
            // Disabling removes the marker and clears overrides but keeps strings.ini, so
            // re-enabling can load it again.
            if (context.getFileStreamPath("translationtool").exists()) {
                if (context.deleteFile("translationtool")) {
                    stringResourceLoaded = false;
                    stringOverrides.clear();
                    LogHelper.info(LocaleManager.class, "setTranslationToolEnabled: " + enabled);
                    return true;
                }
            } else {
                stringResourceLoaded = false;
                stringOverrides.clear();
                LogHelper.info(LocaleManager.class, "setTranslationToolEnabled: " + enabled);
                return true;
            }
        }
        LogHelper.info(LocaleManager.class, "setTranslationToolEnabled: failure");
        return false;
    }

    public static String getThemeString( Context context, String theme ) {
        if ("light".equals(theme)) {
            // Theme names map to fixed string ids. Any value other than "light" or "black" uses
            // the dark label.
            return getString2(context, 673);
        } else if ("black".equals(theme)) {
            return getString2(context, 671);
        } else {
            // dark and any other value
            return getString2(context, 672);
        }
    }

	/**
	 * A non-blank code is trimmed, saved and applied at once. Unlike loadSavedLocale, no "iw"
	 * mapping or registry check happens here, so currentLocale keeps the given code while
	 * applyLocale still falls back to English strings for an unknown one.
	 */
	public static boolean setLocale( Context context, String newLanguage ) {
        Context appContext = context.getApplicationContext();
		OutputStream fout = null;
		try {
			if (newLanguage != null && newLanguage.trim().length() > 0) {
                newLanguage = newLanguage.trim();
				fout = appContext.openFileOutput("locale.config", Context.MODE_PRIVATE);
                byte b[] = newLanguage.getBytes(StandardCharsets.UTF_8);
                fout.write(b, 0, b.length);
				fout.close();
				fout = null;
                selectedLanguage = newLanguage;
                String[] tag = selectedLanguage.split("_"); // en_US
				if (tag.length >= 2) {
					currentLocale = new Locale(tag[0], tag[1]);
				} else {
					currentLocale = new Locale(tag[0]);
				}
                applyLocale(appContext, selectedLanguage);
            } else {
				// A null or blank code removes the saved choice and reverts to the configuration
				// default.
				if (appContext.getFileStreamPath("locale.config").exists()) {
					if (appContext.deleteFile("locale.config")) {
                        currentLocale = null;
						selectedLanguage = null;
						applyDefaultLocale(context);
					} else {
						// Deletion failed, so the saved choice and in-memory state are left
						// unchanged.
						return false;
					}
				} else {
                    currentLocale = null;
					selectedLanguage = null;
					applyDefaultLocale(context);
				}
			}
			return true;
		} catch (Exception ex) {
			// Any exception, such as a failed write, returns false. Fields already assigned keep
			// their new values.
			ex.printStackTrace();
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return false;
	}

	public static int getDensityClass(Context context) {
		float density = getDensity(context);
		// Buckets screen density: 1.5 gives 1, 3.0 gives 2, and 4.0 or more gives 3.
		if (density < 2.0f) {
			return 1;
		} else if (density < 4.0f) {
			return 2;
		} else {
			return 3;
		}
	}

	public static Drawable getThemedDrawable(Context context, int attrId) {
		// An unset theme attribute resolves to 0, which loadDrawable turns into null.
		return loadDrawable(context, resolveAttrResourceId(context, attrId));
	}

    public static Drawable getThemeTintedDrawable(Context context, int drawableId) {
	    Drawable drawable = loadDrawable(context, drawableId);
        if (drawable != null) {
            // Wrapping and mutate() keep the tint from spreading to other drawables loaded from
            // the same resource.
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTintList(drawable.mutate(), getIconTintColor(context));
        }
        return drawable;
    }

    public static String getThemeName( Context context ) {
        String themeName = null;
        try {
            TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{R.attr.myThemeName});
            themeName = ta.getString(0);
            ta.recycle();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        // Defaults to "dark" when the theme attribute is unset, empty or unreadable.
        return ((themeName == null || themeName.isEmpty()) ? "dark" : themeName);
    }

    // Sets the view layout direction to LTR when the configuration is RTL and the force-LTR-layout
    // preference is on.
    public static void forceViewLtr( View view ) {
	    // Unlike isRtlLayout, this needs the configuration to be RTL before the preference
	    // matters.
	    if (view.getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL && LocaleManager.isForceLtrLayoutEnabled(view.getContext())) {
	        view.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
    }

	public static int getDimensionSize(Context context, int dimenId) {
		return context.getResources().getDimensionPixelSize(dimenId);
	}

	public static int getDensityMargin(Context context) {
		float density = getDensity(context);
		// Same density buckets as getDensityClass: 3, 6 or 7 for below 2.0, below 4.0, and the
		// rest.
		if (density < 2.0f) {
			return 3;
		} else if (density < 4.0f) {
			return 6;
		} else {
			return 7;
		}
	}

	/**
	 * Resolution order: an override from strings.ini; id below 1 gives ""; ids 1 to 16 read
	 * commonStrings[id - 1], with id 1 preferring firstStringOverride; ids 17 to 729 read the
	 * language arrays. Any other id, a list string or an exception returns "".
	 */
	public static String getString2( Context context, int stringId ) {
	    String s;
	    try {
            s = stringOverrides.get(stringId);
            if (s != null) {
                // List overrides are not plain text, so they yield "" here and are read through
                // getFormattedString instead.
                if (s.length() > 0 && s.charAt(0) == '|') {
                    return "";
                } else {
                    return s;
                }
            } else if (stringId < 1) {
                return "";
            } else if (stringId < 17) {
                if (stringId == 1 && firstStringOverride != null) {
                    return firstStringOverride;
                }
                return commonStrings[stringId - 1];
            }
            if (stringId < 730) {
                // For example, id 100 gives k = 83, the 84th entry of the language arrays.
                final int k = stringId - 17; // Index into the language arrays
                // With strings.ini loaded, the locale array is skipped, so an id without an
                // override falls back to English.
                s = (stringResourceLoaded ? "" : localeStrings[k]);
                if (s.length() <= 0) {
                    s = englishStrings[k];
                }
                // Empty text is returned as is. Text starting with '|' falls through to "".
                if (s.length() <= 0 || s.charAt(0) != '|') {
                    return s;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

	public static boolean setForceLtrLayoutEnabled(Context context, boolean enabled) {
		// Success flag. Only a failed write or delete turns it false, and the cached value changes
		// only on success.
		boolean b = true;
		if (enabled) {
			OutputStream fout = null;
			try {
				fout = context.openFileOutput("layout.ltr", Context.MODE_PRIVATE);
				fout.write("true".getBytes(StandardCharsets.UTF_8));
				fout.close();
				fout = null;
				mForceLtrLayout = 1;
			} catch (Exception ex) {
				ex.printStackTrace();
				b = false;
			} finally {
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
		} else {
			// A missing file already means disabled, so only the cache needs updating.
			if (context.getFileStreamPath("layout.ltr").exists()) {
				if (context.deleteFile("layout.ltr")) {
					mForceLtrLayout = 0;
				} else {
					b = false;
				}
			} else {
				mForceLtrLayout = 0;
			}
		}
		if (b) {
			LogHelper.info(LocaleManager.class, "setForceLtrLayoutEnabled: mForceLtrLayout=" + mForceLtrLayout);
		} else {
			LogHelper.info(LocaleManager.class, "setForceLtrLayoutEnabled: failure");
		}
		return b;
	}

	public static int getDialogStyle(Context context) {
		String s = getThemeName(context);
		// Maps the theme's name attribute to a dialog style through getDialogThemeStyle.
		int resId = getDialogThemeStyle(context, s);
		return resId;
	}

	/**
	 * Returns 0 when the attribute is unset or reading fails. recycle() returns the TypedArray to
	 * the framework's pool.
	 */
	public static int resolveAttrResourceId(Context context, int attrId) {
        int resId = 0;
        try {
            TypedArray ta = context.getTheme().obtainStyledAttributes(new int[]{attrId});
            resId = ta.getResourceId(0, 0);
            ta.recycle();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return resId;
    }

	public static int getDialogStyleFromAttr(Context context, int attrId) {
		// Resolves the attribute to a color resource and returns its color int; id 0 gives
		// Color.RED via getColorCompat.
		return getColorCompat(context, resolveAttrResourceId(context, attrId));
	}

    public static ColorStateList getColorStateListById( Context context, int colorResId ) {
        // Id 0, such as from an unresolved attribute, gives a solid red list instead of a lookup
        // error.
        return colorResId == 0 ? ColorStateList.valueOf(Color.RED) : AppCompatResources.getColorStateList(context, colorResId);
    }

	public static ColorStateList getIconTintColor(Context context) {
		return getTintColorFromAttr(context, R.attr.myIconTintColor);
	}

	public static String getDefaultLocaleName() {
		return LocaleRegistry.firstOverride("en");
	}

	public static boolean loadStringResource(Context context, Uri uri) {
		// Parsing runs only after the copy succeeds. A null uri copies from the storage base path
		// instead of a content URI.
		boolean b = copyStringsFile(context, uri);
		if (b) {
			b = readStringResource(context);
		}
		if (b) {
			LogHelper.info(LocaleManager.class, "loadStringResource: success");
		} else {
			LogHelper.info(LocaleManager.class, "loadStringResource: failure");
		}
		return b;
	}

    /**
     * Returns text only for list strings (leading '|'), formatted with value by LocaleRegistry.
     * Plain strings, unknown ids and errors give "".
     */
    public static String getFormattedString(Context context, int stringId, long value) {
        try {
            String s = stringOverrides.get(stringId);
            if (s != null) {
                if (s.length() > 0 && s.charAt(0) == '|') {
                    String language = getLanguage(context);
                    // An override list is formatted with the user's chosen or default language.
                    return LocaleRegistry.formatOverride(language, s, value);
                }
            }
            else {
                if (stringId >= 17) {
                    final int k = stringId - 17; // Index into the language arrays
                    // k below 713 covers ids 17 to 729, the same range getString2 accepts.
                    if (k >= 0 && k < 713) {
                        s = (stringResourceLoaded ? "" : localeStrings[k]);
                        if (s.length() <= 0) {
                            s = englishStrings[k];
                            if (s.length() > 0 && s.charAt(0) == '|') {
                                // English fallback lists are formatted with a null language, while
                                // locale lists below use currentLanguage.
                                return LocaleRegistry.formatOverride(null, s, value);
                            }
                        } else {
                            if (s.charAt(0) == '|') {
                                return LocaleRegistry.formatOverride(currentLanguage, s, value);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return "";
    }

	public static ColorStateList getTintColorFromAttr(Context context, int attrId) {
		return getColorStateListById(context, resolveAttrResourceId(context, attrId));
	}

	public static String getLocaleTag(Configuration config) {
        // Before API 24 only the single config.locale exists. From 24 on, all locales are joined
        // with commas, for example "en_US,fr_FR".
        if (Build.VERSION.SDK_INT < 24) {
            return config.locale.toString();
        } else {
            LocaleList locales = config.getLocales();
            StringBuilder sb = new StringBuilder();
            for (int i = 0, cnt = locales.size(); i < cnt; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(locales.get(i).toString());
            }
            return sb.toString();
        }
    }

	public static int spToPx(Context context, int sp) {
		// scaledDensity includes the user's font scale, so text sizes follow accessibility
		// settings. Rounds to nearest.
		return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
	}

	public static void setViewStrings( Context context, View parentView, int idList[], int resIdList[] ) {
		// The two arrays are parallel. On a length mismatch it logs and sets no text at all.
		if (idList.length != resIdList.length) {
			LogHelper.error(LocaleManager.class, "setViewStrings: id.length != resId.length");
			return;
		}
		for (int i = 0; i < idList.length; i++) {
			View ctrl = parentView.findViewById(idList[i]);
			// Ids that are missing or not TextViews are skipped silently.
			if (ctrl != null && ctrl instanceof TextView) {
				TextView tv = (TextView) ctrl;
				tv.setText(getString2(context, resIdList[i]));
			}
		}
	}

    public static String wrapInLtrEmbedding( String text ) {
        try {
            // Forces LTR context around the text so numbers or Latin text keep their order inside
            // RTL layouts. On any error the text is returned unwrapped.
            return BidiFormatter.getInstance().unicodeWrap(text, TextDirectionHeuristics.LTR, true);
        } catch (Throwable e) {
            e.printStackTrace();
            return text;
        }
    }

    public static float getDensity( Context context ) {
        return context.getResources().getDisplayMetrics().density;
    }

	public static int getDialogThemeStyle(Context context, String themeName) {
		if ("light".equals(themeName)) {
			return R.style.LTheme_Dialog_Light;
		} else if ("black".equals(themeName)) {
			return R.style.LTheme_Dialog_Black;
		} else {
			// dark and any other value
			return R.style.LTheme_Dialog;
		}
	}

    public static int getColorCompat( Context context, int colorResId ) {
        // Id 0 yields Color.RED instead of a resource lookup.
        return (colorResId == 0 ? Color.RED : ContextCompat.getColor(context, colorResId));
    }

	public static void setViewStringsWithStyle(Context context, View parentView, int id[], int resId[], int gravity) {
		// Same contract as setViewStrings, plus gravity applied through ViewUtils.applyRtlGravity
		// for each updated view.
		if (id.length != resId.length) {
			LogHelper.error(LocaleManager.class, "setViewStrings: id.length != resId.length");
			return;
		}
		for (int i = 0; i < id.length; i++) {
			View ctrl = parentView.findViewById(id[i]);
			if (ctrl != null && ctrl instanceof TextView) {
				TextView tv = (TextView) ctrl;
				tv.setText(getString2(context, resId[i]));
				ViewUtils.applyRtlGravity(tv, gravity);
			}
		}
	}

	public static Drawable setIntrinsicBounds(Drawable drawable) {
		if (drawable != null) {
            // Bounds are set to the intrinsic size, which compound drawables on TextView need
            // before they are drawn.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		}
		return drawable;
	}

	/**
	 * Copies the source into app-private strings.ini in 1024-byte chunks. A null uri reads
	 * strings.ini from the storage base path. The result is true only once the output has closed
	 * without error.
	 */
	private static boolean copyStringsFile(Context context, Uri uri) {
		boolean b = false;
		InputStream is = null;
		OutputStream os = null;
		try {
			if (uri != null) {
				is = context.getContentResolver().openInputStream(uri);
			} else {
                String p = StorageUtils.getBasePath("strings.ini", false);
                is = new FileInputStream(new File(p));
			}
			os = context.openFileOutput("strings.ini", Context.MODE_PRIVATE);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer, 0, 1024)) != -1) {
				os.write(buffer, 0, len);
			}
			// Closing here reports write errors as failure. Nulling os stops the finally block
			// from closing it twice.
			os.close();
			os = null;
			b = true;
		} catch (Exception ex) { 
			ex.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			if (os != null) {
				try {
					os.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return b;
	}

    /**
     * Writes every known string as an ini file that readStringResource can read back. It writes a
     * UTF-8 BOM and header, then one line per name from CurveFilter.names(), with ids as a
     * parallel array. A null uri writes strings.export.ini under the storage base path and
     * replaces any old file first.
     */
    public static boolean exportStringResource(Context context, boolean origin, Uri uri) {
        OutputStream fos = null;
        String p = null;
        if (uri == null) {
            p = StorageUtils.getBasePath("strings.export.ini", true);
        }
        if (p != null) {
            try {
                // Delete first
                FileUtils.delete2(p);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            if (uri != null) {
                fos = UriStreams.openOutputStream(context, uri);
            } else {
                fos = new FileOutputStream(p);
            }
            // Add UTF-8 BOM (0xEF 0xBB 0xBF)
            fos.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
            fos.write("# DO NOT REMOVE these lines.\r\n# 1. \\n: new line\r\n# 2. {#...#}: formatting string - DO NOT MODIFY\r\n# 3. @name=value: newly added string\r\n# Version: 5.5(2020012600)\r\n".getBytes(StandardCharsets.UTF_8));
            String[] names = CurveFilter.names();
            int ids[] = CurveFilter.ids();
            for (int i = 0; i < names.length; i++) {
                String key = names[i];
                final int idx = ids[i];
                String s = null;
                // With origin set, existing overrides are exported as they are, list strings
                // included.
                if (origin) {
                    s = stringOverrides.get(idx);
                }
                // An "@" prefix marks ids with no text in the current language, and
                // readStringResource strips it on import.
                if (localeStrings[idx - 17].length() <= 0) { key = "@" + key; }
                if (s != null) {
                    fos.write(LocaleRegistry.entryLine(key, s).getBytes(StandardCharsets.UTF_8));
                    continue;
                }
                // Otherwise it uses the locale text (or "" once strings.ini is loaded) and falls
                // back to English when that is empty.
                if (origin && LocaleManager.stringResourceLoaded) {
                    s = "";
                } else {
                    s = localeStrings[idx - 17];
                }
                if (s.length() <= 0) {
                    s = englishStrings[idx - 17];
                }
                fos.write(LocaleRegistry.entryLine(key, s).getBytes(StandardCharsets.UTF_8));
            }
            // For plain files, sync() flushes the data to disk before the media scan below.
            if (fos instanceof FileOutputStream) {
                try {
                    ((FileOutputStream) fos).getFD().sync();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            fos.close();
            fos = null;
            LogHelper.info(LocaleManager.class, "exportStringResource: success");
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.info(LocaleManager.class, "exportStringResource: failure");
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // p is null when a uri was used, so the scan is given no path in that case.
        StorageUtils.scanFile(context, p, null);
        return true;
    }

    public static Locale getPrimaryLocale(Configuration config) {
        // From API 24 on, the first entry of the locale list is used, or Locale.US when the list
        // is empty.
        if (Build.VERSION.SDK_INT < 24) {
            return config.locale;
        } else {
            LocaleList locales = config.getLocales();
            if (locales.size() >= 1) {
                return locales.get(0);
            }
            return Locale.US;
        }
    }

    public static Spanned fromHtml( String html ) {
        Spanned spanned;
        // Legacy mode keeps the pre-24 paragraph handling on every API level.
        if (Build.VERSION.SDK_INT < 24) {
            spanned = Html.fromHtml(html);
        } else {
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return spanned;
    }

    public static float toPixels( Context context, float dip ) {
        // Unlike dpToPx, there is no rounding, so fractional pixels are kept.
        return (dip * context.getResources().getDisplayMetrics().density);
    }

    public static Drawable setAutoMirrored(Drawable drawable) {
        if (drawable != null) {
            // mutate() keeps auto-mirroring from affecting other drawables that share this
            // resource's state.
            DrawableCompat.setAutoMirrored(drawable.mutate(), true);
        }
        return drawable;
    }

    public static Drawable getTintedDrawable(Context context, int drawableId, ColorStateList tintColor) {
        Drawable drawable = loadDrawable(context, drawableId);
        // Without a tint, the loaded drawable is returned unwrapped.
        if (drawable != null && tintColor != null) {
            drawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTintList(drawable.mutate(), tintColor); // calling mutate is needed because by default, Android shares the drawable state across all Drawables of the same resource.
        }
        return drawable;
    }

	public static Drawable applyTint(Drawable drawable, ColorStateList tintColor) {
		// A null drawable or tint returns the input unchanged.
		if (drawable != null && tintColor != null) {
			drawable = DrawableCompat.wrap(drawable);
			DrawableCompat.setTintList(drawable.mutate(), tintColor); // calling mutate is needed because by default, Android shares the drawable state across all Drawables of the same resource.
		}
		return drawable;
	}

	public static ColorStateList getActionIconTint(Context context) {
		return getTintColorFromAttr(context, R.attr.myActionIconTintColor);
	}

	public static Drawable getActionIconDrawable(Context context, int drawableId) {
        Drawable drawable = loadDrawable(context, drawableId);
		if (drawable != null) {
			drawable = DrawableCompat.wrap(drawable);
			// Tinted with the theme's action-icon color from myActionIconTintColor.
			DrawableCompat.setTintList(drawable.mutate(), getActionIconTint(context)); // calling mutate is needed because by default, Android shares the drawable state across all Drawables of the same resource.
		}
		return drawable;
	}

    public static Drawable createStringDrawable(Context context, String value) {
        return new StringDrawable(context, value);
    }

    public static Drawable createStringDrawable(Context context, String value, PorterDuffXfermode xfermode) {
        return new StringDrawable(context, value, xfermode);
    }
}
