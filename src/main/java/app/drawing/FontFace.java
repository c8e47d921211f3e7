/*
 * Describes a font by a display name and a path spec, and turns saved specs back into FontFace
 * objects. Built-in entries carry a ready Typeface. Every other face is created with a null
 * Typeface, and getTypeface loads it on demand from TypefaceCache, which resolves the spec through
 * resolvePath. The directory scanners build font lists with absolute-path specs, or "*"-relative
 * specs under the directory that getDefaultFontPath returns.
 */
package app.drawing;

import android.graphics.Typeface;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import app.AppContext;
import app.storage.StorageUtils;
import lib.exception.LException;

public class FontFace implements Comparable<FontFace> {
    /**
     * Their fontPath values are lookup keys, not files: fromSpec matches them first and
     * resolvePath returns null for them, so their typeface must come from this array.
     */
    private static FontFace[] BUILT_IN_FONTS = new FontFace[]{
            new FontFace("Droid Sans", "System.SansSerif", Typeface.SANS_SERIF),
            new FontFace("Droid Sans Bold", "System.SansSerif.Bold", Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)),
            new FontFace("Droid Serif", "System.Serif", Typeface.SERIF),
            new FontFace("Droid Serif Bold", "System.Serif.Bold", Typeface.create(Typeface.SERIF, Typeface.BOLD)),
            new FontFace("Droid Serif Italic", "System.Serif.Italic", Typeface.create(Typeface.SERIF, Typeface.ITALIC)),
            new FontFace("Droid Sans Mono", "System.Monospace", Typeface.MONOSPACE)
    };

    /**
     * Caches the font-directory lookup; defaultFontLoaded stays true even when the lookup failed
     * and stored null, so later calls don't retry until reset is called.
     */
    private static String defaultFontPath = null;
    private static boolean defaultFontLoaded = false;

    private final String fontName;
    private final String fontPath;
    private final Typeface typeface;

    protected FontFace(String fontName, String fontPath, Typeface typeface) {
        this.fontName = fontName;
        this.fontPath = fontPath;
        this.typeface = typeface;
    }

    public static void reset() {
        defaultFontPath = null;
        defaultFontLoaded = false;
    }

    public static FontFace getDefaultFont() {
        return BUILT_IN_FONTS[0];
    }

    public static String getDefaultFontPath() {
        if (!defaultFontLoaded) {
            String dir;
            try {
                dir = StorageUtils.getFontDir(AppContext.getContext());
            } catch (LException e) {
                e.printStackTrace();
                dir = null;
            }
            defaultFontPath = dir;
            defaultFontLoaded = true;
        }
        return defaultFontPath;
    }

    /**
     * Orders by name ignoring case, while equals and hashCode use fontPath only, so two faces can
     * sort as equal yet be unequal, or be equal under different names.
     */
    @Override
    public int compareTo(FontFace that) {
        return this.fontName.compareToIgnoreCase(that.fontName);
    }

    public String getDisplayName() {
        // Calling getTypeface here may load the font file; a face whose file cannot be loaded is
        // shown with a "? " prefix.
        if (this.getTypeface() == null) {
            return "? " + this.fontName;
        } else {
            return this.fontName;
        }
    }

    public String getFontName() {
        return this.fontName;
    }

    public String getFontPath() {
        return this.fontPath;
    }

    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        } else if (!(object instanceof FontFace)) {
            return false;
        } else {
            FontFace other = (FontFace) object;
            return this.fontPath.equals(other.fontPath);
        }
    }

    @Override
    public int hashCode() {
        return this.fontPath.hashCode();
    }

    /**
     * A "!" spec names a directory and a name rather than a single file path, so it yields an
     * empty string.
     */
    public String getFontFile() {
        return this.fontPath.startsWith("!") ? "" : this.fontPath;
    }

    /**
     * Built-in faces return their stored typeface; the others go through the shared TypefaceCache
     * keyed by the spec, which returns null when the file cannot be loaded.
     */
    public Typeface getTypeface() {
        return this.typeface != null ? this.typeface : TypefaceCache.getInstance().loadTypeface(this.fontPath);
    }

    public boolean hasName() {
        return this.fontName != null;
    }

    // Spec forms: a built-in key, "/absolute/path", "*relative/path" under the font dir, or "!dir|name".
    public static FontFace fromSpec(String spec) {
        if (spec == null) {
            return getDefaultFont();
        }
        // Built-in keys are matched before the prefix checks, so a saved built-in key maps back to
        // the same shared instance.
        for (FontFace font : BUILT_IN_FONTS) {
            if (font.getFontPath().equals(spec)) {
                return font;
            }
        }
        String fileName;
        // Examples: "/system/fonts/Foo-Bold.ttf" gives name "Foo-Bold", "*sub/Bar.otf" gives
        // "Bar", and "!/some/dir|Baz.ttf" gives "Baz" if that directory exists; any other form
        // gives the default font. Only the "!" form checks the file system.
        if (spec.startsWith("/")) {
            fileName = new File(spec).getName();
        } else if (spec.startsWith("*")) {
            fileName = spec.substring(1);
            int pos = fileName.lastIndexOf('/');
            if (pos >= 0) {
                fileName = fileName.substring(pos + 1);
            }
        } else {
            if (!spec.startsWith("!")) {
                return getDefaultFont();
            }
            int pos = spec.indexOf('|');
            if (pos < 0) {
                return getDefaultFont();
            }
            fileName = spec.substring(pos + 1);
            String dir = spec.substring(1, pos);
            File dirFile = new File(dir);
            if (!dirFile.exists()) {
                return getDefaultFont();
            }
        }
        // pos > 0 keeps a leading-dot name such as ".ttf" whole instead of leaving it empty.
        int pos = fileName.lastIndexOf('.');
        if (pos > 0) {
            fileName = fileName.substring(0, pos);
        }
        return new FontFace(fileName, spec, null);
    }

    /**
     * Absolute specs come back unchanged, "*a/b.ttf" becomes the font directory plus "/a/b.ttf",
     * and "!dir|name" gives just "dir". Built-in keys, unknown forms and a missing font directory
     * give null.
     */
    public static String resolvePath(String spec) {
        if (spec == null) {
            return null;
        }
        if (spec.startsWith("/")) {
            return spec;
        }
        if (spec.startsWith("*")) {
            String baseDir = getDefaultFontPath();
            if (baseDir == null) {
                return null;
            }
            return baseDir + "/" + spec.substring(1);
        }
        if (spec.startsWith("!")) {
            int pos = spec.indexOf('|');
            if (pos >= 0) {
                return spec.substring(1, pos);
            }
        }
        return null;
    }

    /**
     * Scans one directory level, not recursively. It adds .ttf and .otf files, matched without
     * regard to case and skipping hidden ones, to fonts, and adds non-hidden subdirectories to
     * dirs when dirs is non-null. In assets mode subDir is appended to dirPath, specs are
     * "*"-relative so resolvePath can rebuild them, and subdirectories are collected only at the
     * top level. Returns the total byte length of the fonts added, or 0 when the directory is
     * missing or cannot be listed.
     */
    private static long scanDirectory(ArrayList<FontFace> fonts, ArrayList<File> dirs, String dirPath, boolean isAssets, String subDir) {
        long totalSize = 0L;
        File dir;
        if (isAssets) {
            if (subDir == null || subDir.isEmpty()) {
                dir = new File(dirPath);
            } else {
                dir = new File(dirPath + "/" + subDir);
            }
        } else {
            dir = new File(dirPath);
        }
        if (!dir.exists()) {
            return 0L;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return 0L;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (dirs != null && !file.getName().startsWith(".")) {
                    if (!isAssets || subDir == null || subDir.isEmpty()) {
                        dirs.add(file);
                    }
                }
            } else if (file.isFile()) {
                String fileName = file.getName();
                if (fileName.startsWith(".")) {
                    continue;
                }
                String fileNameLower = fileName.toLowerCase(Locale.US);
                if (fileNameLower.endsWith(".ttf") || fileNameLower.endsWith(".otf")) {
                    int pos = fileName.lastIndexOf('.');
                    if (pos > 0) {
                        fileName = fileName.substring(0, pos);
                    }
                    if (isAssets) {
                        if (subDir != null && !subDir.isEmpty()) {
                            fonts.add(new FontFace(fileName, "*" + subDir + "/" + file.getName(), null));
                        } else {
                            fonts.add(new FontFace(fileName, "*" + file.getName(), null));
                        }
                    } else {
                        fonts.add(new FontFace(fileName, file.getAbsolutePath(), null));
                    }
                    totalSize += file.length();
                }
            }
        }
        return totalSize;
    }

    /**
     * Appends the built-ins, then any fonts found in the three system directories, and sorts the
     * whole list by name, including entries the caller already put in it.
     */
    public static void collectSystemFonts(ArrayList<FontFace> fonts) {
        for (FontFace font : BUILT_IN_FONTS) {
            fonts.add(font);
        }
        scanDirectory(fonts, null, "/system/fonts", false, null);
        scanDirectory(fonts, null, "/system/font", false, null);
        scanDirectory(fonts, null, "/data/fonts", false, null);
        Collections.sort(fonts);
    }

    /**
     * dirs must be non-null here because it is sorted, although scanDirectory itself accepts null.
     */
    public static long scanFonts(String rootPath, ArrayList<FontFace> fonts, ArrayList<File> dirs, boolean isAssets, String subDir) {
        long totalSize = scanDirectory(fonts, dirs, rootPath, isAssets, subDir);
        Collections.sort(fonts);
        Collections.sort(dirs, new FileNameComparator());
        return totalSize;
    }

    private static class FileNameComparator implements Comparator<File> {
        public FileNameComparator() {
        }

        @Override
        public int compare(File lhs, File rhs) {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    }
}
