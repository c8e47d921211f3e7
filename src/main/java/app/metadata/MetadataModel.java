/*
 * Keeps a fixed table of editable tags, each linked to a TIFF/EXIF tag, an XMP property and an
 * IPTC record, and one MetadataEntry per tag plus a GPS coordinate text. load fills entries from
 * TIFF fields with XMP as fallback, and reset fills them empty. mergeFrom, enable, disable and
 * copyFrom move values between models. write stores the coordinate, and writeEntries puts entry
 * values into TIFF output directories. Each entry keeps its loaded text in value and its current
 * text in originalValue, and the two are compared to detect edits.
 */
package app.metadata;

import android.content.Context;
import app.AppContext;
import app.res.LocaleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.iptc.IptcTypes;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoGpsText;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * TIFF/EXIF/GPS 메타데이터와 UI 표시 구조를 동기화하는 중심 모델이다.
 */
public class MetadataModel {
    /**
     * Type 1 marks date tags, padded to 19 characters on write; type 2 tags are written through
     * TagInfoGpsText. A null tagInfo means the tag exists only in XMP/IPTC.
     */
    public static class TagDefinition {
        public int tagId;
        public String name;
        public TagInfo tagInfo;
        public int type;
        public XmpPath xmpPath;
        public IptcInfo iptcInfo;
        public boolean repeatable;

        public TagDefinition(int tagId, String name, TagInfo tagInfo, int type, XmpPath xmpPath, IptcInfo iptcInfo, boolean repeatable) {
            this.tagId = tagId;
            this.name = name;
            this.tagInfo = tagInfo;
            this.type = type;
            this.xmpPath = xmpPath;
            this.iptcInfo = iptcInfo;
            this.repeatable = repeatable;
        }

        public boolean isDate() {
            return type == 1;
        }
    }

    /**
     * Built once and wrapped unmodifiable. Its order sets the entry order in every model, and name
     * is the key used for merges and XMP lookups.
     */
    private static final List<TagDefinition> TAG_DEFINITIONS;

    static {
        List<TagDefinition> list = new ArrayList<>();
        // The first argument is the tagId that MetadataEntry.getLabel passes to
        // LocaleManager.getString2.
        list.add(new TagDefinition(388, "Make", TiffTagConstants.TIFF_TAG_MAKE, 0, new XmpPath("tiff:Make", false, false), null, false));
        list.add(new TagDefinition(389, "Model", TiffTagConstants.TIFF_TAG_MODEL, 0, new XmpPath("tiff:Model", false, false), null, false));
        list.add(new TagDefinition(390, "Software", ExifTagConstants.EXIF_TAG_SOFTWARE, 0, new XmpPath("tiff:Software", false, false), null, false));
        list.add(new TagDefinition(391, "Artist", TiffTagConstants.TIFF_TAG_ARTIST, 0, new XmpPath("tiff:Artist", false, false), new IptcInfo(IptcTypes.BYLINE), false));
        list.add(new TagDefinition(392, "Copyright", TiffTagConstants.TIFF_TAG_COPYRIGHT, 0, new XmpPath("tiff:Copyright", true, false), new IptcInfo(IptcTypes.COPYRIGHT_NOTICE), false));
        list.add(new TagDefinition(393, "ImageDescription", TiffTagConstants.TIFF_TAG_IMAGE_DESCRIPTION, 0, new XmpPath("tiff:ImageDescription", true, false), new IptcInfo(IptcTypes.CAPTION_ABSTRACT), true));
        list.add(new TagDefinition(394, "UserComment", ExifTagConstants.EXIF_TAG_USER_COMMENT, 2, new XmpPath("exif:UserComment", true, false), null, true));
        list.add(new TagDefinition(395, "DateTimeOriginal", ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, 1, new XmpPath("exif:DateTimeOriginal", false, false), null, false));
        list.add(new TagDefinition(396, "DateTimeDigitized", ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, 1, new XmpPath("exif:DateTimeDigitized", false, false), null, false));
        list.add(new TagDefinition(397, "DateTime", TiffTagConstants.TIFF_TAG_DATE_TIME, 1, new XmpPath("tiff:DateTime", false, false), null, false));
        // From here on tagInfo is null, so writeEntries never writes these tags into TIFF
        // directories.
        list.add(new TagDefinition(404, "AuthorTitle", null, 0, new XmpPath("photoshop:AuthorsPosition", false, false), new IptcInfo(IptcTypes.BYLINE_TITLE), false));
        list.add(new TagDefinition(405, "Title", null, 0, new XmpPath("dc:title", true, false), new IptcInfo(IptcTypes.OBJECT_NAME), false));
        list.add(new TagDefinition(406, "HeadLine", null, 0, new XmpPath("photoshop:Headline", false, false), new IptcInfo(IptcTypes.HEADLINE), false));
        list.add(new TagDefinition(407, "Keywords", null, 0, new XmpPath("dc:subject", false, true), new IptcInfo(IptcTypes.KEYWORDS), true));
        list.add(new TagDefinition(408, "JobIdentifier", null, 0, new XmpPath("photoshop:TransmissionReference", false, false), new IptcInfo(IptcTypes.ORIGINAL_TRANSMISSION_REFERENCE), false));
        list.add(new TagDefinition(409, "SubjectCode", null, 0, new XmpPath("Iptc4xmpCore:SubjectCode", false, true), new IptcInfo(IptcTypes.SUBJECT_REFERENCE), true));
        list.add(new TagDefinition(410, "Credit", null, 0, new XmpPath("photoshop:Credit", false, false), new IptcInfo(IptcTypes.CREDIT), false));
        list.add(new TagDefinition(411, "Sublocation", null, 0, new XmpPath("Iptc4xmpCore:Location", false, false), new IptcInfo(IptcTypes.SUBLOCATION), false));
        list.add(new TagDefinition(412, "City", null, 0, new XmpPath("photoshop:City", false, false), new IptcInfo(IptcTypes.CITY), false));
        list.add(new TagDefinition(413, "State", null, 0, new XmpPath("photoshop:State", false, false), new IptcInfo(IptcTypes.PROVINCE_STATE), false));
        list.add(new TagDefinition(414, "Country", null, 0, new XmpPath("photoshop:Country", false, false), new IptcInfo(IptcTypes.COUNTRY_PRIMARY_LOCATION_NAME), false));
        TAG_DEFINITIONS = Collections.unmodifiableList(list);
    }

    public static List<TagDefinition> getTagDefinitions() {
        return TAG_DEFINITIONS;
    }

    private final ArrayList<MetadataEntry> entries = new ArrayList<>();
    /**
     * Coordinate text captured by load; write compares text with it to decide whether the existing
     * GPS directory can be kept.
     */
    private String originalText = "";
    private String text = "";
    /**
     * Set from load's isChanged argument and by mergeFrom; when true, write rebuilds GPS data even
     * if the text is unchanged.
     */
    private boolean changed = false;

    /**
     * Only Software is prefilled, with the app version. Value and originalValue both start from
     * it, so the entry does not count as edited.
     */
    public void reset() {
        entries.clear();
        for (TagDefinition def : TAG_DEFINITIONS) {
            String infoValue = "";
            if (def.tagInfo == ExifTagConstants.EXIF_TAG_SOFTWARE) {
                infoValue = AppContext.getAppVersion();
            }
            entries.add(new MetadataEntry(def.tagId, def.name, def.tagInfo, def.xmpPath, def.iptcInfo, infoValue, def.type, def.repeatable, false));
        }
        originalText = "";
        text = "";
        changed = false;
    }

    /**
     * Only non-empty originalValues are taken, each onto the first entry with the same name.
     * Other's text and changed flag are taken together, and only when that text is non-empty.
     */
    public void mergeFrom(MetadataModel other) {
        for (MetadataEntry entry : other.entries) {
            String oValue = entry.getOriginalValue();
            if (oValue != null && !oValue.isEmpty()) {
                String name = entry.getName();
                for (MetadataEntry curEntry : this.entries) {
                    if (name.equals(curEntry.getName())) {
                        curEntry.setOriginalValue(oValue);
                        break;
                    }
                }
            }
        }
        if (!other.text.isEmpty()) {
            this.text = other.text;
            this.changed = other.changed;
        }
    }

    public String getOriginalText() {
        return originalText;
    }

    public List<MetadataEntry> getEntries() {
        return entries;
    }

    public void load(TiffImageMetadata exif, GeoCoordinate coordinate, HashMap<String, String> xmpAttrs, boolean isChanged) {
        // TIFF 값과 XMP 값을 병합해 화면용 엔트리 리스트 구성
        entries.clear();
        for (TagDefinition def : TAG_DEFINITIONS) {
            String value = null;
            if (exif != null) {
                try {
                    if (def.tagInfo != null) {
                        TiffField entry = exif.findField(def.tagInfo);
                        if (entry != null) {
                            value = entry.getStringValue();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Marks a TIFF-backed entry whose TIFF field was empty but XMP supplied a value, so
            // writeEntries with onlyEdited copies it into the TIFF directory. XMP-only tags are
            // never marked.
            boolean changed = false;
            if (value == null || value.isEmpty()) {
                // xmpAttrs is read for every tag lacking a TIFF value, so it must be non-null.
                value = xmpAttrs.get(def.name);
                if (def.tagInfo != null && value != null && value.length() > 0) {
                    changed = true;
                }
            }
            entries.add(new MetadataEntry(def.tagId, def.name, def.tagInfo, def.xmpPath, def.iptcInfo, value, def.type, def.repeatable, changed));
        }
        // The coordinate text becomes both baseline and current text, so write treats it as
        // unchanged until setText or a merge changes it.
        originalText = coordinate != null ? coordinate.toValueString() : "";
        text = originalText;
        this.changed = isChanged;
    }

    public String getText() {
        return text;
    }

    /**
     * Takes over the non-empty values of other (a batch task's settings), so they replace the
     * loaded ones on save; empty entries of other leave the loaded values alone.
     */
    public void enable(MetadataModel other) {
        merge(other, false);
    }

    /**
     * Takes over every value of other, empty ones included, so an empty entry removes the tag.
     */
    public void disable(MetadataModel other) {
        merge(other, true);
    }

    /**
     * Matches by name against every entry, not just the first. With withEmpty false, empty values
     * and empty text in other are skipped. With true, everything is copied, so empty values clear
     * entries.
     */
    private void merge(MetadataModel other, boolean withEmpty) {
        if (other == null) {
            return;
        }
        for (MetadataEntry src : other.entries) {
            String value = src.getOriginalValue();
            if (!withEmpty && value.length() <= 0) {
                continue;
            }
            for (MetadataEntry entry : entries) {
                if (entry.getName().equals(src.getName())) {
                    entry.setOriginalValue(value);
                }
            }
        }
        if (withEmpty || other.text.length() > 0) {
            text = other.text;
        }
    }

    public void setText(String value) {
        // Trimming keeps whitespace-only differences from making write see the text as changed.
        text = value != null ? value.trim() : "";
    }

    /**
     * Builds new entry objects through copy, so later edits on one model leave the other alone.
     */
    public void copyFrom(MetadataModel other) {
        entries.clear();
        for (MetadataEntry entry : other.entries) {
            entries.add(entry.copy());
        }
        originalText = other.originalText;
        text = other.text;
        changed = other.changed;
    }

    public void write(TiffOutputSet exif, TiffOutputDirectory rootDir, boolean preserveExif) {
        // GPS 텍스트가 그대로면 기존 디렉토리를 추가하고, 바뀌었으면 좌표를 새로 기록
        if (preserveExif && !changed && originalText.equals(text)) {
            if (rootDir != null) {
                try {
                    exif.addDirectory(rootDir);
                } catch (ImageWriteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // If parseCoordinates returns null, no GPS fields are written in this branch.
            GeoCoordinate coordinate = GeoCoordinate.parseCoordinates(text);
            if (coordinate != null) {
                try {
                    writeGps(exif, coordinate);
                } catch (ImageWriteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Removing first keeps the add from duplicating the field. Since only a non-empty value is
     * added, an empty value deletes the tag, and a write error is printed without stopping the
     * other tags.
     */
    private void writeField(TiffOutputDirectory rootDir, TagInfoAscii field, String value) {
        try {
            if (rootDir.findField(field) != null) {
                rootDir.removeField(field);
            }
            if (value != null && value.length() > 0) {
                rootDir.add(field, value);
            }
        } catch (ImageWriteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same remove-then-add rule as writeField, for fields typed as TagInfoGpsText.
     */
    private void writeExifField(TiffOutputDirectory exifDir, TagInfoGpsText field, String value) {
        try {
            if (exifDir.findField(field) != null) {
                exifDir.removeField(field);
            }
            if (value != null && value.length() > 0) {
                exifDir.add(field, value);
            }
        } catch (ImageWriteException e) {
            e.printStackTrace();
        }
    }

    public void writeEntries(TiffOutputDirectory rootDir, TiffOutputDirectory exifDir, boolean onlyEdited) {
        // TIFF/EXIF 엔트리 순회하며 보존 조건에 맞는 값만 디렉토리에 기록
        for (MetadataEntry entry : entries) {
            String value = entry.getOriginalValue().trim();
            // With onlyEdited, unchanged non-empty entries are skipped. Empty entries always pass,
            // so writeField removes their tags.
            if (!onlyEdited || entry.isEdited() || value.length() <= 0) {
                TagInfo tagInfo = entry.getTagInfo();
                // 날짜 값은 19자 고정 길이로 맞춤
                if (entry.type == 1 && value.length() > 0) {
                    // Example: a 10-character value gets 9 trailing spaces, and a 25-character
                    // value keeps its first 19.
                    if (value.length() > 19) {
                        value = value.substring(0, 19);
                    } else if (value.length() < 19) {
                        for (int i = value.length(); i < 19; i++) {
                            value = value + " ";
                        }
                    }
                }
                // Entries without tagInfo are skipped, as are tags whose directory type is neither
                // root nor EXIF IFD.
                if (tagInfo != null) {
                    TiffDirectoryType tagType = tagInfo.directoryType;
                    // Tags of directory type TIFF_DIRECTORY_ROOT go to rootDir, and EXIF IFD tags go to exifDir.
                    if (tagType == TiffDirectoryType.TIFF_DIRECTORY_ROOT) {
                        // Type 2 tags are cast to TagInfoGpsText and the rest to TagInfoAscii, so
                        // each table entry's type must match its TagInfo class or the cast throws.
                        if (entry.type == 2) {
                            writeExifField(rootDir, (TagInfoGpsText) tagInfo, value);
                        } else {
                            writeField(rootDir, (TagInfoAscii) tagInfo, value);
                        }
                    } else if (tagType == TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD) {
                        if (entry.type == 2) {
                            writeExifField(exifDir, (TagInfoGpsText) tagInfo, value);
                        } else {
                            writeField(exifDir, (TagInfoAscii) tagInfo, value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the GPS directory if needed, then replaces the version, reference and coordinate
     * fields. Each remove precedes its add so repeated saves leave no duplicates. The coordinate
     * getters fill the three-element arrays and return the reference strings written alongside
     * them.
     */
    private void writeGps(TiffOutputSet exif, GeoCoordinate coordinate) throws ImageWriteException {
        TiffOutputDirectory gpsDir = exif.getOrCreateGPSDirectory();
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_VERSION_ID);
        gpsDir.add(GpsTagConstants.GPS_TAG_GPS_VERSION_ID, (byte) 2, (byte) 0, (byte) 0, (byte) 0);
        double[] latParts = new double[3];
        String latRef = coordinate.getLatitudeParts(latParts);
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF);
        gpsDir.add(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF, latRef);
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_LATITUDE);
        gpsDir.add(GpsTagConstants.GPS_TAG_GPS_LATITUDE, RationalNumber.valueOf(latParts[0]), RationalNumber.valueOf(latParts[1]), RationalNumber.valueOf(latParts[2]));
        double[] lonParts = new double[3];
        String lonRef = coordinate.getLongitudeParts(lonParts);
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF);
        gpsDir.add(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF, lonRef);
        gpsDir.removeField(GpsTagConstants.GPS_TAG_GPS_LONGITUDE);
        gpsDir.add(GpsTagConstants.GPS_TAG_GPS_LONGITUDE, RationalNumber.valueOf(lonParts[0]), RationalNumber.valueOf(lonParts[1]), RationalNumber.valueOf(lonParts[2]));
    }

    /**
     * Keeps the prefixed name as given and derives the namespace URI from its prefix. A null path
     * or unknown prefix leaves namespaceUri null, and ordered and multiValued are stored as
     * passed.
     */
    public static class XmpPath {
        public String prefixedName;
        public String namespaceUri;
        public boolean ordered;
        public boolean multiValued;

        public XmpPath(String path, boolean ordered, boolean multiValued) {
            if (path == null) {
                namespaceUri = null;
            } else if (path.startsWith("tiff:")) {
                namespaceUri = "http://ns.adobe.com/tiff/1.0/";
            } else if (path.startsWith("exif:")) {
                namespaceUri = "http://ns.adobe.com/exif/1.0/";
            } else if (path.startsWith("dc:")) {
                namespaceUri = "http://purl.org/dc/elements/1.1/";
            } else if (path.startsWith("photoshop:")) {
                namespaceUri = "http://ns.adobe.com/photoshop/1.0/";
            } else if (path.startsWith("Iptc4xmpCore:")) {
                namespaceUri = "http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/";
            } else {
                namespaceUri = null;
            }
            prefixedName = path;
            this.ordered = ordered;
            this.multiValued = multiValued;
        }
    }

    public static class IptcInfo {
        /**
         * A null IptcInfo in a definition means the tag has no IPTC record.
         */
        public IptcTypes tag;

        public IptcInfo(IptcTypes tag) {
            this.tag = tag;
        }
    }

    public static class MetadataEntry {
        /**
         * Nothing in this model sets it, so it stays 0 unless a caller uses setOrder.
         */
        private int order = 0; // Default order is 0
        private int tagId;
        private String name;
        private TagInfo tagInfo;
        private XmpPath xmpPath;
        private IptcInfo iptcInfo;
        /**
         * Trimmed text from construction; nothing changes it afterwards, so it is the baseline for
         * isEdited.
         */
        private String value;
        /**
         * Current text: set by setOriginalValue and merges, and read by writeEntries. It is never
         * null.
         */
        private String originalValue;
        private int type;
        private boolean repeatable;
        private boolean edited;

        public MetadataEntry(int tagId, String name, TagInfo tagInfo, XmpPath xmpPath, IptcInfo iptcInfo, String value, int type, boolean repeatable, boolean edited) {
            this.tagId = tagId;
            this.name = name;
            this.tagInfo = tagInfo;
            this.xmpPath = xmpPath;
            this.iptcInfo = iptcInfo;
            this.value = value != null ? value.trim() : "";
            this.originalValue = this.value;
            this.type = type;
            this.repeatable = repeatable;
            this.edited = edited;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getLabel(Context context) {
            return LocaleManager.getString2(context, tagId);
        }

        public IptcInfo getIptcInfo() {
            return iptcInfo;
        }

        public String getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public TagInfo getTagInfo() {
            return tagInfo;
        }

        public String getOriginalValue() {
            return originalValue;
        }

        public void setOriginalValue(String value) {
            originalValue = value != null ? value.trim() : "";
        }

        public XmpPath getXmpPath() {
            return xmpPath;
        }

        public boolean isDateType() {
            return type == 1;
        }

        public boolean hasTagInfo() {
            return tagInfo != null;
        }

        /**
         * True once the current text differs from the loaded one, or when the entry was created
         * with edited set, as load does for XMP-filled TIFF tags.
         */
        public boolean isEdited() {
            return !value.equals(originalValue) || edited;
        }

        public boolean isRepeatable() {
            return repeatable;
        }

        /**
         * The constructor resets originalValue from value, so the current text is copied
         * afterwards to keep pending edits.
         */
        public MetadataEntry copy() {
            MetadataEntry entry = new MetadataEntry(tagId, name, tagInfo, xmpPath, iptcInfo, value, type, repeatable, edited);
            entry.originalValue = originalValue;
            return entry;
        }
    }
}
