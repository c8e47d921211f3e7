/*
 * Reads the metadata of an image (EXIF/TIFF directories, XMP, IPTC, ICC profile, density and GPS)
 * from a JPEG, WebP, TIFF/DNG or BMFF/HEIF source into per-instance fields. It exposes that
 * metadata as report text and as placeholder values, and writes a chosen subset back when a file
 * is rewritten. load clears everything, then loadExif fills the fields in a fixed order: format
 * detection, per-format section extraction, XMP parsing, GPS, the text map from IPTC and XMP, the
 * tag model, and finally density. saveExif builds a TIFF output set with buildTiff, an XMP packet
 * with buildMetadata, buildXmp or filterXmp according to the mode integer, and an optional APP13
 * block, then hands them to JpegMetadataRewriter. The writers read the fields that setDimensions
 * and applyResolution set, so those calls take effect only when made before saveExif.
 */
package app.metadata;

import android.content.Context;
import android.net.Uri;

import com.adobe.xmp.XMPException;
import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.adobe.xmp.options.PropertyOptions;
import com.adobe.xmp.properties.XMPProperty;
import com.adobe.xmp.properties.XMPPropertyInfo;

import common.io.UriStreams;
import app.log.LogHelper;
import app.res.LocaleManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lib.image.bitmap.LBitmapCodec;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.common.BinaryFunctions;
import org.apache.commons.imaging.common.bytesource.ByteSourceArray;
import org.apache.commons.imaging.formats.jpeg.JpegConstants;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageParser;
import org.apache.commons.imaging.formats.jpeg.JpegPhotoshopMetadata;
import org.apache.commons.imaging.formats.jpeg.segments.JfifSegment;
import org.apache.commons.imaging.formats.jpeg.segments.Segment;
import org.apache.commons.imaging.formats.tiff.JpegImageData;
import org.apache.commons.imaging.formats.tiff.TiffDirectory;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffImageParser;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.DcfTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.DngTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.MicrosoftTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Each instance holds the metadata of the last image passed to load; load and reset discard
 * everything from before.
 */
public class ExifManager {

    /**
     * Maps the mode names to the integers that buildTiff and saveExif use: "preserve" gives 1 and
     * "modify" gives 2, while "remove" and any other string fall through to 4. A null argument
     * throws NullPointerException. modeToString maps back, but 0 and 3 both come out as
     * "preserve", so a round trip does not keep them.
     */
    public static int parseMode(String modeString) {
        if (modeString.equals("preserve")) {
            return 1;
        }
        if (modeString.equals("modify")) {
            return 2;
        }
        if (modeString.equals("remove")) {
        }
        return 4;
    }

    /**
     * Text values keyed by tag name, filled by applyIptc and readXmpValues during load.
     * getTiffString reads it as a fallback, hasExifData counts it, tagSettings.load receives it,
     * and buildTiff in modes 2 and 3 starts a fresh output set from it when no TIFF block was
     * read.
     */
    private final HashMap<String, String> values = new HashMap<>();

    /**
     * IPTC block taken from a JPEG source; it stays null for every other format. saveExif passes
     * it to XmpHelper.getApp13Bytes when the loaded block is to be written again.
     */
    private JpegPhotoshopMetadata iptcData;

    /**
     * Set at load; the TIFF branch can refine it to DNG and the BMFF branch to HEIF. resolveFormat
     * and the non-JPEG cleanup in buildTiff read it.
     */
    private LBitmapCodec.ImageFormat format;
    /**
     * Parsed EXIF/TIFF directories, or null when the source had none or parsing failed; the
     * getters that read it check for null first.
     */
    private TiffImageMetadata tiffContents;
    /**
     * Raw ICC bytes exactly as extracted; describeIcc parses them and hasIccProfile tests them.
     */
    private byte[] iccProfile;
    /**
     * Parsed XMP tree or null. buildXmp, filterXmp and buildMetadata each edit a clone, so a save
     * leaves this tree as loaded.
     */
    private XMPMeta xmpMeta;
    /**
     * Density found at load by the precedence in loadExif. outputDensity starts as a copy and can
     * then change on its own through setOutputDensity, while setDensity overwrites both.
     */
    private DimensionValue density = new DimensionValue();
    private DimensionValue outputDensity = new DimensionValue();
    /**
     * Location from the EXIF GPS directory, or from XMP when the EXIF one is missing.
     */
    private GeoCoordinate gpsInfo;

    /**
     * Editable tag model loaded from tiffContents, gpsInfo and values; buildTiff writes it into
     * output directories, and saveExif hands a copy of it to buildMetadata.
     */
    private final MetadataModel tagSettings = new MetadataModel();

    /**
     * A value of -1 marks width, height and orientation as unset; setDimensions fills them, and
     * the writers touch the matching TIFF and XMP fields only when a value other than -1 is
     * present.
     */
    private int imageWidth = -1;
    private int imageHeight = -1;
    private int orientation = -1;
    /**
     * Output resolution set through applyResolution. The XMP and TIFF writers remove the old
     * resolution fields and write new ones only when this is valid, so an invalid value drops
     * resolution from the output.
     */
    private DimensionValue resolution = new DimensionValue();

    /**
     * Runs before readXmpValues in loadExif, so a value that readXmpValues puts under the same key
     * replaces the one left here.
     */
    private void applyIptc() {
        XmpHelper.collectTextFields(iptcData, values);
    }

    /**
     * Copies each tag definition's XMP property into values, converting dates to the EXIF form; a
     * failure on one property is printed and the loop goes on. It then reads the GPS latitude and
     * longitude from the EXIF namespace and returns the parsed coordinate. The result is null when
     * either part is missing or unparsable, and only a parsed pair is written back to values, in
     * the coordinate's own DMS form.
     */
    private GeoCoordinate readXmpValues() {
        if (xmpMeta == null) {
            return null;
        }

        for (MetadataModel.TagDefinition definition : MetadataModel.getTagDefinitions()) {
            MetadataModel.XmpPath path = definition.xmpPath;
            // Definitions without a namespace have no XMP counterpart and are skipped.
            if (path.namespaceUri == null) {
                continue;
            }

            try {
                String rawValue = readXmpProperty(xmpMeta, path);
                if (rawValue != null) {
                    // A date is stored only when formatExifDate converts it; an unconvertible date
                    // is left out rather than stored raw.
                    if (definition.isDate()) {
                        String formattedDate = XmpDateUtil.formatExifDate(rawValue);
                        if (formattedDate != null) {
                            values.put(definition.name, formattedDate);
                        }
                    } else {
                        values.put(definition.name, rawValue);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String latitudeDms = null;
        String longitudeDms = null;
        try {
            // Latitude and longitude are read in separate try blocks, so a failure on one does not
            // lose the other.
            XMPProperty property = xmpMeta.getProperty("http://ns.adobe.com/exif/1.0/", "exif:GPSLatitude");
            if (property != null) {
                latitudeDms = property.getValue().trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            XMPProperty property = xmpMeta.getProperty("http://ns.adobe.com/exif/1.0/", "exif:GPSLongitude");
            if (property != null) {
                longitudeDms = property.getValue().trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both halves are required: a latitude alone yields null, and so does a pair that
        // GeoCoordinate.fromStrings rejects.
        if (latitudeDms != null && longitudeDms != null) {
            GeoCoordinate geo = GeoCoordinate.fromStrings(latitudeDms, longitudeDms);
            if (geo != null) {
                values.put("exif:GPSLatitude", geo.getLatitudeDms());
                values.put("exif:GPSLongitude", geo.getLongitudeDms());
            }
            return geo;
        }
        return null;
    }

    /**
     * Clears all state first, so a failure while opening or reading leaves the instance empty
     * rather than holding the previous image. Every exception is printed and swallowed; callers
     * see a failed load only through hasAnyMetadata and the other has methods returning false.
     */
    public void load(Context context, Uri uri) {
        reset();
        BufferedInputStream input = null;
        try {
            try {
                input = new BufferedInputStream(UriStreams.openInputStream(context, uri), 1024);
                loadExif(context, uri, input);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Like getCopyright, getMake and getModel, this returns an empty string rather than null when
     * neither the TIFF tag nor the values entry exists, which getDisplayInfo relies on when it
     * calls isEmpty.
     */
    public String getArtist() {
        return getTiffString(TiffTagConstants.TIFF_TAG_ARTIST, "Artist");
    }

    public String getCopyright() {
        return getTiffString(TiffTagConstants.TIFF_TAG_COPYRIGHT, "Copyright");
    }

    public DimensionValue getDensity() {
        return density;
    }

    public MetadataModel getTagSettings() {
        return tagSettings;
    }

    /**
     * Lists every TIFF directory as an upper-case header in brackets, followed by one tab-indented
     * line per field, with a blank line between directories. The result is an empty string when no
     * TIFF data was loaded. A failure while reading one directory's fields keeps its header and
     * moves on to the next directory.
     */
    public String describeTiff() {
        StringBuilder output = new StringBuilder();
        if (tiffContents != null) {
            boolean first = true;
            for (TiffImageMetadata.Directory directory
                    : (List<TiffImageMetadata.Directory>) (List) tiffContents.getDirectories()) {
                output.append((first ? "" : "\n") + "["
                        + TiffDirectory.description(directory.type).toUpperCase(Locale.US) + "]\n");
                first = false;
                try {
                    for (TiffField field : directory.getAllFields()) {
                        output.append("\t" + formatTag(field) + "\n");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return output.toString();
    }

    /**
     * Builds the placeholder map whose keys buildExifLabels lists, wrapped in {# and #}. A key
     * appears only when its source value exists, so callers must treat a missing key as unknown.
     * Text keys come from getTiffString, date keys from getDateTaken, and the exposure settings
     * only from tiffContents.
     */
    public HashMap<String, String> getDisplayInfo() {
        HashMap<String, String> result = new HashMap<>();

        String make = getMake();
        if (!make.isEmpty()) {
            result.put("exif:make", make);
        }
        String model = getModel();
        if (!model.isEmpty()) {
            result.put("exif:model", model);
        }
        String artist = getArtist();
        if (!artist.isEmpty()) {
            result.put("exif:author", artist);
        }
        String copyright = getCopyright();
        if (!copyright.isEmpty()) {
            result.put("exif:copyright", copyright);
        }

        // getDateTaken returns 0 when nothing parses, so all date keys are skipped then. The
        // formats use Locale.US names and the default time zone; a time of 14:05:09 gives
        // exif:time "140509", exif:hh "14", exif:h12 "2" and exif:ap "PM".
        long dateTaken = getDateTaken();
        if (dateTaken > 0L) {
            Date date = new Date(dateTaken);
            result.put("exif:date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(date));
            result.put("exif:time", new SimpleDateFormat("HHmmss", Locale.US).format(date));
            result.put("exif:yyyy", new SimpleDateFormat("yyyy", Locale.US).format(date));
            result.put("exif:mm", new SimpleDateFormat("MM", Locale.US).format(date));
            result.put("exif:mmm", new SimpleDateFormat("MMM", Locale.US).format(date));
            result.put("exif:mmmm", new SimpleDateFormat("MMMM", Locale.US).format(date));
            result.put("exif:dd", new SimpleDateFormat("dd", Locale.US).format(date));
            result.put("exif:eee", new SimpleDateFormat("EEE", Locale.US).format(date));
            result.put("exif:eeee", new SimpleDateFormat("EEEE", Locale.US).format(date));
            result.put("exif:hh", new SimpleDateFormat("HH", Locale.US).format(date));
            result.put("exif:h12", new SimpleDateFormat("h", Locale.US).format(date));
            result.put("exif:mi", new SimpleDateFormat("mm", Locale.US).format(date));
            result.put("exif:ss", new SimpleDateFormat("ss", Locale.US).format(date));
            result.put("exif:ap", new SimpleDateFormat("a", Locale.US).format(date));
        }

        if (gpsInfo != null) {
            result.put("exif:gps", gpsInfo.toDmsString());
        }

        if (tiffContents != null) {
            // FNumber is shown as stored. Only when it is missing does the code fall back to the
            // APEX ApertureValue and then MaxApertureValue, and convert the result.
            RationalNumber value = getRationalValue(ExifTagConstants.EXIF_TAG_FNUMBER);
            if (value == null) {
                value = getRationalValue(ExifTagConstants.EXIF_TAG_APERTURE_VALUE);
                if (value == null) {
                    value = getRationalValue(ExifTagConstants.EXIF_TAG_MAX_APERTURE_VALUE);
                }
                if (value != null) {
                    try {
                        // APEX aperture value to f-number
                        double aperture = Math.exp(value.doubleValue() * Math.log(2.0) * 0.5);
                        NumberFormat formatter = DecimalFormat.getInstance();
                        formatter.setMaximumFractionDigits(3);
                        result.put("exif:f", "F" + formatter.format(aperture));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    result.put("exif:f", "F" + value.toDisplayString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            value = getRationalValue(ExifTagConstants.EXIF_TAG_EXPOSURE_TIME);
            if (value == null) {
                value = getRationalValue(ExifTagConstants.EXIF_TAG_SHUTTER_SPEED_VALUE);
                if (value != null) {
                    try {
                        // APEX shutter speed value to seconds
                        double shutterSpeed = 1.0 / Math.exp(value.doubleValue() * Math.log(2.0));
                        NumberFormat formatter = DecimalFormat.getInstance();
                        formatter.setMaximumFractionDigits(3);
                        result.put("exif:s", formatter.format(shutterSpeed) + " s");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // ExposureTime keeps its stored fraction unreduced, so 10/2500 is shown as
                // "10/2500 s" rather than "1/250 s".
                result.put("exif:s", value.numerator + "/" + value.divisor + " s");
            }

            // The ISO value is read through getShortValue and shown as, for example, "ISO 200".
            Short isoValue = getShortValue(ExifTagConstants.EXIF_TAG_ISO);
            if (isoValue != null) {
                result.put("exif:iso", "ISO " + isoValue);
            }

            value = getRationalValue(ExifTagConstants.EXIF_TAG_FOCAL_LENGTH);
            if (value != null) {
                try {
                    result.put("exif:fl", value.toDisplayString() + " mm");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            value = getRationalValue(ExifTagConstants.EXIF_TAG_EXPOSURE_COMPENSATION);
            if (value != null) {
                try {
                    result.put("exif:ev", value.toDisplayString() + " EV");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public GeoCoordinate getGpsInfo() {
        return gpsInfo;
    }

    public byte[] getIccProfile() {
        return iccProfile;
    }

    // Describes the ICC profile header and its description, manufacturer, model and copyright tags.
    public String describeIcc() {
        StringBuilder output = new StringBuilder();
        byte[] iccData = iccProfile;
        if (iccData != null) {
            try {
                int profileSize = iccData.length;
                // The header is accepted only when the array is at least 128 bytes long, its
                // big-endian declared size at offset 0 is no smaller than the array, and the
                // signature at offset 36 reads "acsp". Anything else yields an empty string. Every
                // fixed-offset read below relies on these 128 bytes being present.
                if (profileSize >= 128 && readInt(iccData, 0) >= profileSize
                        && iccData[36] == 'a' && iccData[37] == 'c'
                        && iccData[38] == 's' && iccData[39] == 'p') {
                    // Offset 8 holds the major version in its top byte, and the minor and bug-fix
                    // versions in the two nibbles below. 0x04300000 prints "4.3", and 0x04320000
                    // prints "4.3.2", because a zero bug-fix nibble is omitted.
                    int version = readInt(iccData, 8);
                    int minorVersion = version >> 16 & 15;
                    output.append("Version: ");
                    output.append(version >> 24 & 255);
                    output.append('.');
                    output.append(version >> 20 & 15);
                    if (minorVersion > 0) {
                        output.append('.');
                        output.append(minorVersion);
                    }
                    output.append('\n');

                    String deviceClass = null;
                    try {
                        // The four-byte device class at offset 12 is mapped to a name; an
                        // unrecognized class sets deviceClass back to null, so no Device line is
                        // printed.
                        deviceClass = new String(iccData, 12, 4, StandardCharsets.US_ASCII);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (deviceClass != null) {
                        if ("scnr".equals(deviceClass)) {
                            deviceClass = "Input";
                        } else if ("mntr".equals(deviceClass)) {
                            deviceClass = "Display";
                        } else if ("prtr".equals(deviceClass)) {
                            deviceClass = "Output";
                        } else if ("link".equals(deviceClass)) {
                            deviceClass = "DeviceLink";
                        } else if ("spac".equals(deviceClass)) {
                            deviceClass = "ColorSpace";
                        } else if ("abst".equals(deviceClass)) {
                            deviceClass = "Abstract";
                        } else if ("nmcl".equals(deviceClass)) {
                            deviceClass = "NamedColor";
                        } else {
                            deviceClass = null;
                        }
                    }
                    if (deviceClass != null) {
                        output.append("Device: ");
                        output.append(deviceClass);
                        output.append('\n');
                    }

                    try {
                        // The color-space signature at offset 16 is printed raw, including any
                        // trailing padding spaces.
                        String colorSpace = new String(iccData, 16, 4, StandardCharsets.US_ASCII);
                        output.append("ColorSpace: ");
                        output.append(colorSpace);
                        output.append('\n');
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Six big-endian 16-bit fields starting at offset 24 hold the year, month,
                    // day, hour, minute and second, printed zero-padded.
                    output.append("Created: ");
                    output.append(String.format(Locale.US,
                            "%04d:%02d:%02d %02d:%02d:%02d UTC",
                            readShort(iccData, 24),
                            readShort(iccData, 26),
                            readShort(iccData, 28),
                            readShort(iccData, 30),
                            readShort(iccData, 32),
                            readShort(iccData, 34)));
                    output.append('\n');

                    // A platform line is printed only when all four bytes at offset 40 are
                    // non-zero. Known signatures are replaced by vendor names, and any other
                    // signature prints as its raw four characters.
                    if (iccData[40] != 0 && iccData[41] != 0 && iccData[42] != 0
                            && iccData[43] != 0) {
                        try {
                            String platform = new String(iccData, 40, 4,
                                    StandardCharsets.US_ASCII);
                            if ("APPL".equals(platform)) {
                                platform = "Apple Computer, Inc.";
                            } else if ("MSFT".equals(platform)) {
                                platform = "Microsoft Corporation";
                            } else if ("SGI ".equals(platform)) {
                                platform = "Silicon Graphics, Inc.";
                            } else if ("SUNW".equals(platform)) {
                                platform = "Sun Microsystems, Inc.";
                            } else if ("TGNT".equals(platform)) {
                                platform = "Taligent, Inc.";
                            }
                            output.append("PrimaryPlatform: ");
                            output.append(platform);
                            output.append('\n');
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    output.append("Intent: ");
                    // The rendering intent at offset 64 is a 32-bit value; 0 to 3 map to names,
                    // and anything else prints Unknown.
                    int renderingIntent = readInt(iccData, 64);
                    if (renderingIntent == 0) {
                        output.append("Perceptual");
                    } else if (renderingIntent == 1) {
                        output.append("Relative");
                    } else if (renderingIntent == 2) {
                        output.append("Saturation");
                    } else if (renderingIntent == 3) {
                        output.append("Absolute");
                    } else {
                        output.append("Unknown");
                    }
                    output.append('\n');

                    // The tag count sits at offset 128, and the tag table starts at 132 with
                    // 12-byte entries of signature, offset and size. Without these four bytes only
                    // the header lines are printed, and no Size line is printed either.
                    if (profileSize >= 132) {
                        int tagCount = readInt(iccData, 128);
                        byte[][] tagSignatures = {
                                {'d', 'e', 's', 'c'},
                                {'d', 'm', 'n', 'd'},
                                {'d', 'm', 'd', 'd'},
                                {'c', 'p', 'r', 't'}
                        };
                        String[] tagNames = {"Description", "Manufacturer", "Model", "Copyright"};
                        // This local array shadows the values field. Slot i collects the text for
                        // signature i, and a later table entry with the same signature overwrites
                        // an earlier one.
                        String[] values = new String[tagSignatures.length];

                        int offset = 132;
                        // The loop stops after tagCount entries or when the next 12-byte entry
                        // would run past the profile, whichever comes first, so a tag count larger
                        // than the table ends at the profile's end.
                        for (int i = 0; i < tagCount && offset + 12 <= profileSize; i++,
                                offset += 12) {
                            for (int index = 0; index < tagSignatures.length; index++) {
                                if (iccData[offset] == tagSignatures[index][0]
                                        && iccData[offset + 1] == tagSignatures[index][1]
                                        && iccData[offset + 2] == tagSignatures[index][2]
                                        && iccData[offset + 3] == tagSignatures[index][3]) {
                                    int tagOffset = readInt(iccData, offset + 4);
                                    int tagSize = readInt(iccData, offset + 8);
                                    // An entry that points outside the profile, or is smaller than
                                    // its 4-byte type signature, is skipped by leaving the
                                    // signature loop; the outer loop then continues with the next
                                    // entry.
                                    if (tagOffset <= 0 || tagSize < 4
                                            || tagOffset + tagSize > profileSize) {
                                        break;
                                    }
                                    // For the "desc" type, the ASCII count at +8 includes the
                                    // terminating NUL, hence the minus one; a count of 5 reads
                                    // four characters starting at +12.
                                    if (iccData[tagOffset] == 'd' && iccData[tagOffset + 1] == 'e'
                                            && iccData[tagOffset + 2] == 's'
                                            && iccData[tagOffset + 3] == 'c') {
                                        if (tagSize > 12) {
                                            int stringSize = readInt(iccData, tagOffset + 8);
                                            if (stringSize > 1 && stringSize + 12 <= tagSize) {
                                                try {
                                                    values[index] = new String(iccData,
                                                            tagOffset + 12, stringSize - 1,
                                                            StandardCharsets.US_ASCII);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else if (iccData[tagOffset] == 't' && iccData[tagOffset + 1] == 'e'
                                            && iccData[tagOffset + 2] == 'x'
                                            && iccData[tagOffset + 3] == 't') {
                                        // For the "text" type, the string fills the rest of the
                                        // tag after the 8-byte type and reserved fields, minus its
                                        // final NUL; a 20-byte tag gives 11 characters.
                                        if (tagSize > 8) {
                                            int stringSize = tagSize - 8;
                                            if (stringSize > 1) {
                                                try {
                                                    values[index] = new String(iccData,
                                                            tagOffset + 8, stringSize - 1,
                                                            StandardCharsets.US_ASCII);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    } else if (iccData[tagOffset] == 'm' && iccData[tagOffset + 1] == 'l'
                                            && iccData[tagOffset + 2] == 'u'
                                            && iccData[tagOffset + 3] == 'c'
                                            && tagSize >= 16) {
                                        // For "mluc", the record count is at +8 and the record
                                        // size at +12, with records starting at +16. Each record
                                        // begins with a language code and holds the text length at
                                        // +4 and the text offset at +8, measured from the start of
                                        // the tag.
                                        int recordCount = readInt(iccData, tagOffset + 8);
                                        int recordSize = readInt(iccData, tagOffset + 12);
                                        if (recordCount > 0 && recordSize >= 12) {
                                            int entryOffset = tagOffset + 16;
                                            for (int entryIndex = 0; entryIndex < recordCount
                                                    && entryOffset + recordSize <= profileSize;
                                                 entryIndex++, entryOffset += recordSize) {
                                                // Only a record whose language code is "en" is used,
                                                // decoded as UTF-16BE; records in other languages
                                                // are passed over.
                                                if (iccData[entryOffset] == 'e' && iccData[entryOffset + 1] == 'n') {
                                                    int textLength = readInt(iccData, entryOffset + 4);
                                                    int textOffset = readInt(iccData, entryOffset + 8);
                                                    if (textOffset > 0 && textLength > 0
                                                            && textOffset + tagOffset + textLength
                                                            <= profileSize) {
                                                        try {
                                                            values[index] = new String(iccData,
                                                                    textOffset + tagOffset,
                                                                    textLength,
                                                                    StandardCharsets.UTF_16BE);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                        // Leaving the record loop after the first usable
                                                        // English record keeps that one even if more follow.
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // A matched signature ends the search over the four
                                    // signatures, since a table entry carries only one signature.
                                    break;
                                }
                            }
                        }

                        // Lines appear in the fixed order of tagNames, not in table order, and
                        // slots that found no text are omitted.
                        for (int index = 0; index < tagSignatures.length; index++) {
                            if (values[index] != null) {
                                output.append(tagNames[index]);
                                output.append(": ");
                                output.append(values[index]);
                                output.append('\n');
                            }
                        }
                        output.append("Size: ");
                        output.append(profileSize);
                        output.append('\n');
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return output.toString();
    }

    public String getIptcText() {
        return XmpHelper.dumpText(iptcData);
    }

    public String getMake() {
        return getTiffString(TiffTagConstants.TIFF_TAG_MAKE, "Make");
    }

    public String getModel() {
        return getTiffString(TiffTagConstants.TIFF_TAG_MODEL, "Model");
    }

    /**
     * Returns the TIFF orientation value, or 1 when there is no TIFF data, no orientation field,
     * or a description that does not parse as an integer.
     */
    public int getOrientation() {
        if (tiffContents == null) {
            return 1;
        }
        try {
            TiffField field = tiffContents.findField(TiffTagConstants.TIFF_TAG_ORIENTATION);
            return field == null ? 1 : Integer.parseInt(field.getValueDescription());
        } catch (ImageReadException | NumberFormatException e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Tries DateTimeOriginal, then DateTimeDigitized, then DateTime. Each goes through
     * getTiffString, so a values entry under the same key also counts. The first string that
     * parseDate accepts wins, and 0 means none did.
     */
    public long getDateTaken() {
        String dateString = getTiffString(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL,
                "DateTimeOriginal");
        Date date = parseDate(dateString);
        if (date == null) {
            dateString = getTiffString(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, "DateTimeDigitized");
            date = parseDate(dateString);
            if (date == null) {
                dateString = getTiffString(TiffTagConstants.TIFF_TAG_DATE_TIME, "DateTime");
                date = parseDate(dateString);
            }
        }
        return date == null ? 0L : date.getTime();
    }

    /**
     * Prints every XMP property path with its value. A bracketed prefix header starts whenever the
     * prefix differs from the previous property's, so a prefix that reappears after another one
     * gets a second header. Paths with nothing before a colon, or with no colon at all, are
     * skipped.
     */
    public String getXmpText() {
        StringBuilder output = new StringBuilder();
        if (xmpMeta != null) {
            try {
                String lastNamespace = null;
                Iterator<XMPPropertyInfo> iterator = xmpMeta.iterator(null, null, null);
                while (iterator.hasNext()) {
                    XMPPropertyInfo property = iterator.next();
                    String path = property.getPath();
                    String value = property.getValue();
                    if (path != null) {
                        int colon = path.indexOf(':');
                        if (colon > 0) {
                            String namespace = path.substring(0, colon);
                            if (lastNamespace == null || !lastNamespace.equals(namespace)) {
                                if (lastNamespace != null) {
                                    output.append("\n");
                                }
                                output.append("[" + namespace + "]\n");
                                lastNamespace = namespace;
                            }
                            colon++;
                            output.append("\t" + path.substring(colon) + ": " + value + "\n");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return output.toString();
    }

    /**
     * Also true when only IPTC or XMP text filled values, without any TIFF block.
     */
    public boolean hasExifData() {
        return tiffContents != null || values.size() > 0;
    }

    public boolean hasIccProfile() {
        return iccProfile != null;
    }

    public boolean hasIptcData() {
        return iptcData != null;
    }

    public boolean hasAnyMetadata() {
        return hasExifData() || hasIccProfile() || hasXmpData() || hasIptcData();
    }

    public boolean hasXmpData() {
        return xmpMeta != null;
    }

    /**
     * Returns every field to its just-constructed state. loadExif repeats the same steps, so a new
     * field needs clearing in both places.
     */
    public void reset() {
        format = LBitmapCodec.ImageFormat.UNKNOWN;
        tiffContents = null;
        values.clear();
        density.clear();
        outputDensity.clear();
        iccProfile = null;
        xmpMeta = null;
        iptcData = null;
        gpsInfo = null;
        tagSettings.reset();
        imageWidth = -1;
        imageHeight = -1;
        orientation = -1;
        resolution.clear();
    }

    /**
     * Reads density from the TIFF namespace of the XMP. ResolutionUnit must exist and parse as an
     * integer; XResolution is preferred, with YResolution as the fallback. The value is rounded,
     * so "72.4" becomes 72. Values below 1, NaN and units below 1 are rejected, and the result is
     * true only when density accepts the pair as valid. density is already changed when the final
     * validity check returns false.
     */
    public boolean readXmpResolution(DimensionValue density) {
        if (xmpMeta == null) {
            return false;
        }

        int unitCode;
        float resolution;
        try {
            XMPProperty property = xmpMeta.getProperty("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit");
            if (property == null) {
                return false;
            }
            try {
                unitCode = Integer.parseInt(property.getValue());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            property = xmpMeta.getProperty("http://ns.adobe.com/tiff/1.0/", "XResolution");
            // -1 marks XResolution as missing or unparsable, which sends the code on to
            // YResolution.
            resolution = -1.0F;
            if (property != null) {
                try {
                    resolution = Float.parseFloat(property.getValue());
                } catch (Exception e) {
                }
            }
            if (resolution < 0.0F) {
                property = xmpMeta.getProperty("http://ns.adobe.com/tiff/1.0/", "YResolution");
                if (property == null) {
                    return false;
                }
                try {
                    resolution = Float.parseFloat(property.getValue());
                } catch (Exception e) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // The negated comparison also rejects NaN, which a plain resolution < 1 test would let
        // through.
        if (!(resolution >= 1.0F) || unitCode < 1) {
            return false;
        }

        try {
            density.setUnitCodeValue(unitCode, Math.round(resolution));
            if (density.isValid()) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void applyResolution(DimensionValue resolution) {
        this.resolution.copyFrom(resolution);
    }

    /**
     * Overwrites both the loaded density and the output density, discarding any earlier
     * setOutputDensity.
     */
    public void setDensity(DimensionValue density) {
        this.density.copyFrom(density);
        this.outputDensity.copyFrom(density);
    }

    public DimensionValue getOutputDensity() {
        return outputDensity;
    }

    public void setOutputDensity(DimensionValue density) {
        outputDensity.copyFrom(density);
    }

    /**
     * Extracts raw sections into locals according to the detected format, then publishes them to
     * the fields, and afterwards derives GPS, the text map, the tag model and density. Formats
     * other than JPEG, WebP, TIFF and BMFF skip extraction and end with every metadata field
     * empty.
     */
    private void loadExif(Context context, Uri uri, BufferedInputStream input) {
        format = LBitmapCodec.ImageFormat.UNKNOWN;
        tiffContents = null;
        values.clear();
        density.clear();
        outputDensity.clear();
        iccProfile = null;
        xmpMeta = null;
        iptcData = null;
        gpsInfo = null;
        tagSettings.reset();
        imageWidth = -1;
        imageHeight = -1;
        orientation = -1;
        resolution.clear();

        try {
            // A detection failure falls back to UNKNOWN, which skips every reader below.
            format = LBitmapCodec.detectFormat(input);
        } catch (Exception e) {
            e.printStackTrace();
            format = LBitmapCodec.ImageFormat.UNKNOWN;
        }

        LogHelper.info(this, "loadExif: format=" + format);

        int[] densityValues = null;
        TiffImageMetadata contents = null;
        byte[] iccBytes = null;
        String xmpString = null;
        JpegPhotoshopMetadata iptcData = null;

        if (format == LBitmapCodec.ImageFormat.JPEG) {
            // The file is read once; each section is then parsed from the same bytes, and a
            // failing section leaves only itself empty.
            ByteSourceArray source = null;
            try {
                // The whole stream is loaded into memory. OutOfMemoryError is caught as well, so a
                // file too large to hold leaves source null and skips all JPEG readers.
                source = new ByteSourceArray(BinaryFunctions.getStreamBytes(input));
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
            if (source != null) {
                JpegImageParser parser = new JpegImageParser();
                try {
                    ImageMetadata metadata = parser.getMetadata(source, null);
                    if (metadata instanceof JpegImageMetadata) {
                        JpegImageMetadata jpegMetadata = (JpegImageMetadata) metadata;
                        contents = jpegMetadata.getExif();
                        iptcData = jpegMetadata.getPhotoshop();
                    }
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
                try {
                    iccBytes = parser.getICCProfileBytes(source, null);
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
                try {
                    xmpString = parser.getXmpXml(source, null);
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
                try {
                    // JFIF density as {unit, x, y}.
                    List<Segment> segments = parser.readSegments(source,
                            new int[]{JpegConstants.JFIF_MARKER}, true);
                    if (segments != null) {
                        for (Segment segment : segments) {
                            if (segment instanceof JfifSegment) {
                                JfifSegment jfif = (JfifSegment) segment;
                                // Only the first JFIF segment is used.
                                densityValues = new int[]{jfif.densityUnits, jfif.xDensity, jfif.yDensity};
                                break;
                            }
                        }
                    }
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        } else if (format == LBitmapCodec.ImageFormat.WEBP) {
            try {
                // This code reads the sections array in the order TIFF-encoded EXIF, XMP, then ICC
                // profile; a null or empty array counts as absent.
                WebpMetadataReader webpMetadataReader = new WebpMetadataReader();
                webpMetadataReader.readMetadata(input,
                        MetadataScanner.FLAG_EXIF | MetadataScanner.FLAG_XMP
                                | MetadataScanner.FLAG_OTHER);
                byte[][] sections = {null, null, null};
                webpMetadataReader.drainMetadata(sections);
                if (sections[0] != null && sections[0].length > 0) {
                    ImageMetadata metadata = new TiffImageParser().getMetadata(sections[0], (Map) null);
                    if (metadata instanceof TiffImageMetadata) {
                        contents = (TiffImageMetadata) metadata;
                    }
                }
                if (sections[1] != null && sections[1].length > 0) {
                    xmpString = new String(sections[1], StandardCharsets.UTF_8);
                }
                if (sections[2] != null && sections[2].length > 0) {
                    iccBytes = sections[2];
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        } else if (format == LBitmapCodec.ImageFormat.TIFF) {
            ImageMetadata metadata = null;
            try {
                // Imaging reads the TIFF metadata straight from the stream; a DNG is recognized
                // afterwards by its DNG version tag.
                metadata = Imaging.getMetadata(input, null, null);
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
            if (metadata instanceof TiffImageMetadata) {
                contents = (TiffImageMetadata) metadata;
                try {
                    // XMP stored as a byte-array TIFF tag is decoded as UTF-8; other value types
                    // are ignored.
                    TiffField field = contents.findField(TiffTagConstants.TIFF_TAG_XMP);
                    if (field != null) {
                        Object value = field.getValue();
                        if (value instanceof byte[]) {
                            xmpString = new String((byte[]) value, StandardCharsets.UTF_8);
                        }
                    }
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
                try {
                    if (contents.findField(DngTagConstants.EXIF_TAG_DNG_VERSION) != null) {
                        format = LBitmapCodec.ImageFormat.DNG;
                        LogHelper.info(this, "Final format=DNG");
                    }
                } catch (Exception | OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        } else if (format == LBitmapCodec.ImageFormat.BMFF) {
            try {
                // A BMFF container counts as HEIF only when the extractor finds metadata in it.
                // Otherwise format stays BMFF, and resolveFormat maps BMFF output to UNKNOWN.
                Mp4MetadataExtractor extractor = new Mp4MetadataExtractor();
                extractor.parse(input, MetadataScanner.FLAG_EXIF | MetadataScanner.FLAG_XMP
                        | MetadataScanner.FLAG_OTHER);
                if (extractor.hasMetadata()) {
                    format = LBitmapCodec.ImageFormat.HEIF;
                    LogHelper.info(this, "Final format=HEIF");
                }

                byte[][] sections = {null, null, null};
                // The sections come from a second read through the URI rather than from input, in
                // the same EXIF, XMP, ICC order as in the WebP branch.
                extractor.extractFromUri(context, uri, sections);
                if (sections[0] != null && sections[0].length > 0) {
                    ImageMetadata metadata = new TiffImageParser().getMetadata(sections[0], (Map) null);
                    if (metadata instanceof TiffImageMetadata) {
                        contents = (TiffImageMetadata) metadata;
                    }
                }
                if (sections[1] != null && sections[1].length > 0) {
                    xmpString = new String(sections[1], StandardCharsets.UTF_8);
                }
                if (sections[2] != null && sections[2].length > 0) {
                    iccBytes = sections[2];
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        // The locals are published only here, so a failure in one reader leaves the other readers'
        // results intact and its own field null.
        iccProfile = iccBytes;
        xmpMeta = parseXmp(xmpString);
        this.iptcData = iptcData;

        if (contents != null) {
            try {
                // GPS from the EXIF directory is read before the XMP fallback below and takes
                // precedence over it.
                TiffImageMetadata.GPSInfo geoTiffInfo = contents.getGPS();
                if (geoTiffInfo != null) {
                    gpsInfo = GeoCoordinate.fromDms(
                            geoTiffInfo.latitudeDegrees.doubleValue(),
                            geoTiffInfo.latitudeMinutes.doubleValue(),
                            geoTiffInfo.latitudeSeconds.doubleValue(),
                            geoTiffInfo.latitudeRef,
                            geoTiffInfo.longitudeDegrees.doubleValue(),
                            geoTiffInfo.longitudeMinutes.doubleValue(),
                            geoTiffInfo.longitudeSeconds.doubleValue(),
                            geoTiffInfo.longitudeRef);
                }
            } catch (ImageReadException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            tiffContents = contents;
        }

        applyIptc();
        GeoCoordinate xmpGpsInfo = readXmpValues();
        boolean usedXmpGps = false;
        // usedXmpGps tells tagSettings.load that the coordinate came from XMP rather than from the
        // EXIF directory.
        if (gpsInfo == null && xmpGpsInfo != null) {
            gpsInfo = xmpGpsInfo;
            usedXmpGps = true;
        }
        // tagSettings.load runs after values and gpsInfo are final, so the model sees the merged
        // text and location.
        tagSettings.load(tiffContents, gpsInfo, values, usedXmpGps);

        // Density precedence is EXIF, then XMP, then the JFIF segment; each source is tried only
        // when the one before it returned false.
        if (readExifResolution(density)) {
            LogHelper.info(this, "loadExif: Density from EXIF: " + density.toDisplayString());
        } else if (readXmpResolution(density)) {
            LogHelper.info(this, "loadExif: Density from XMP: " + density.toDisplayString());
        } else if (densityValues != null && densityValues.length == 3) {
            // The JFIF unit and x density are used; the y density is ignored.
            density.setValueInUnit(densityValues[0], densityValues[1]);
            if (density.isValid()) {
                LogHelper.info(this, "loadExif: Density from JPEG: " + density.toDisplayString());
            } else {
                LogHelper.info(this, "loadExif: No density from JPEG");
            }
        } else {
            LogHelper.info(this, "loadExif: No Density: ");
        }

        // outputDensity starts equal to whatever density ended as, including the cleared state
        // when no source was found.
        outputDensity.copyFrom(density);
    }

    // Big-endian 32-bit integer
    private int readInt(byte[] data, int offset) {
        // Bytes 00 00 01 F4 at offset give 500; the caller must ensure that four bytes exist from
        // offset.
        return ((data[0 + offset] & 0xff) << 24) |
                ((data[1 + offset] & 0xff) << 16) |
                ((data[2 + offset] & 0xff) << 8) |
                ((data[3 + offset] & 0xff) << 0);
    }

    /**
     * Trims the packet and returns null for an empty or unparsable one; a newline is appended
     * after trimming, before parsing.
     */
    private XMPMeta parseXmp(String xmp) {
        if (xmp == null) {
            return null;
        }
        xmp = xmp.trim();
        if (xmp.length() <= 0) {
            return null;
        }
        xmp += "\n";
        try {
            return XMPMetaFactory.parseFromString(xmp, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Keeps only the panorama namespace of the source XMP.
    private String filterXmp(long options) {
        if (xmpMeta == null) {
            return null;
        }
        // Without the panorama bit 0x400 there is nothing to keep, and null is returned.
        if ((options & 0x400L) == 0L) {
            return null;
        }

        XMPMeta metadata;
        try {
            // The clone is edited, so xmpMeta stays as loaded; a failed clone returns null.
            metadata = (XMPMeta) xmpMeta.clone();
        } catch (Exception e) {
            return null;
        }

        HashMap<String, Boolean> namespaces = new HashMap<>();
        boolean hasPanorama = false;
        try {
            Iterator<XMPPropertyInfo> iterator = metadata.iterator(null, null, null);
            while (iterator.hasNext()) {
                String namespace = iterator.next().getNamespace();
                if (namespace == null) {
                    continue;
                }
                // The first time a namespace appears it is only recorded; hasPanorama becomes true
                // only when the panorama namespace appears again on a later entry.
                if (!namespaces.containsKey(namespace)) {
                    namespaces.put(namespace, false);
                } else if (namespace.equals("http://ns.google.com/photos/1.0/panorama/")) {
                    hasPanorama = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // With no panorama properties found there is nothing to keep, and null is returned.
        if (!hasPanorama) {
            return null;
        }

        namespaces.remove("http://ns.google.com/photos/1.0/panorama/");
        for (String namespace : namespaces.keySet()) {
            // Paths are gathered into a list before any deletion, so the iterator never walks a
            // tree that is being changed.
            ArrayList<String> paths = new ArrayList<>();
            try {
                Iterator<XMPPropertyInfo> iterator = metadata.iterator(namespace, null, null);
                while (iterator.hasNext()) {
                    String path = iterator.next().getPath();
                    if (path != null) {
                        paths.add(path);
                    }
                }
                for (String path : paths) {
                    metadata.deleteProperty(namespace, path);
                }
                paths.clear();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        try {
            return XMPMetaFactory.serializeToString(metadata, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Chooses the format a writer should use. TIFF output stays DNG when the source was DNG. BMFF
     * output is allowed only as HEIF when the source was HEIF, and becomes UNKNOWN otherwise. Null
     * becomes UNKNOWN, and any other format passes through unchanged.
     */
    public LBitmapCodec.ImageFormat resolveFormat(LBitmapCodec.ImageFormat outputFormat) {
        if (outputFormat == LBitmapCodec.ImageFormat.TIFF) {
            return format == LBitmapCodec.ImageFormat.DNG ? format : outputFormat;
        }
        if (outputFormat == LBitmapCodec.ImageFormat.BMFF) {
            return format == LBitmapCodec.ImageFormat.HEIF ? format : LBitmapCodec.ImageFormat.UNKNOWN;
        }
        return outputFormat == null ? LBitmapCodec.ImageFormat.UNKNOWN : outputFormat;
    }

    /**
     * A value of -1 leaves the matching field untouched in the writers; setDimensions(800, 600,
     * -1) updates width and height but keeps the stored orientation.
     */
    public void setDimensions(int width, int height, int orientation) {
        imageWidth = width;
        imageHeight = height;
        this.orientation = orientation;
    }

    /**
     * Prefers the TIFF field's string and falls back to values under key when the field is
     * missing, empty or unreadable; it never returns null.
     */
    private String getTiffString(TagInfo tagInfo, String key) {
        String value = null;
        if (tiffContents != null) {
            try {
                TiffField field = tiffContents.findField(tagInfo);
                if (field != null) {
                    value = field.getStringValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (value == null || value.isEmpty()) {
            value = values.get(key);
        }
        return value == null ? "" : value;
    }

    public static Date parseDate(String dateString) {
        return XmpDateUtil.parseExifDate(dateString);
    }

    /**
     * Rational and SRational tags alike: the first value of a single or multiple field.
     */
    private RationalNumber getRationalValue(TagInfo tag) {
        try {
            // Callers check tiffContents first; when it is null, the resulting
            // NullPointerException is caught like any other error and null is returned.
            TiffField field = tiffContents.findField(tag);
            if (field != null) {
                Object value = field.getValue();
                if (value instanceof RationalNumber) {
                    return (RationalNumber) value;
                }
                if (value instanceof RationalNumber[] && ((RationalNumber[]) value).length > 0) {
                    return ((RationalNumber[]) value)[0];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the field's integer narrowed to a short, or null when tiffContents is null, the tag
     * is missing or reading fails.
     */
    private Short getShortValue(TagInfo tag) {
        try {
            TiffField field = tiffContents.findField(tag);
            if (field != null) {
                return (short) field.getIntValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Needs ResolutionUnit and XResolution, falling back to YResolution. The rational is truncated
     * to an int, so 300/1 gives 300 and 1/2 gives 0. The result is true only when density accepts
     * the pair, and density is changed even on a false return once both tags were found.
     */
    public boolean readExifResolution(DimensionValue density) {
        if (tiffContents == null) {
            return false;
        }
        Short unitCodeValue = getShortValue(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT);
        if (unitCodeValue == null) {
            return false;
        }
        RationalNumber densityValue = getRationalValue(TiffTagConstants.TIFF_TAG_XRESOLUTION);
        if (densityValue == null) {
            densityValue = getRationalValue(TiffTagConstants.TIFF_TAG_YRESOLUTION);
        }
        if (densityValue == null) {
            return false;
        }

        try {
            density.setUnitCodeValue(unitCodeValue.intValue(), densityValue.intValue());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (density.isValid()) {
            return true;
        }
        return false;
    }

    /**
     * Appends matching pairs to two parallel lists, so placeholders.get(i) is labelled by
     * labels.get(i). Each placeholder is a getDisplayInfo key wrapped in {# and #}. The three
     * month placeholders share one label, as do the two weekday ones, and the date and time labels
     * carry an "EXIF - " prefix.
     */
    public static void buildExifLabels(Context context,
                                       List<String> placeholders, List<String> labels) {
        placeholders.add("{#exif:make#}");
        labels.add(LocaleManager.getString2(context, 388));
        placeholders.add("{#exif:model#}");
        labels.add(LocaleManager.getString2(context, 389));
        placeholders.add("{#exif:author#}");
        labels.add(LocaleManager.getString2(context, 391));
        placeholders.add("{#exif:copyright#}");
        labels.add(LocaleManager.getString2(context, 392));
        placeholders.add("{#exif:f#}");
        labels.add(LocaleManager.getString2(context, 398));
        placeholders.add("{#exif:s#}");
        labels.add(LocaleManager.getString2(context, 399));
        placeholders.add("{#exif:iso#}");
        labels.add(LocaleManager.getString2(context, 400));
        placeholders.add("{#exif:fl#}");
        labels.add(LocaleManager.getString2(context, 401));
        placeholders.add("{#exif:ev#}");
        labels.add(LocaleManager.getString2(context, 402));
        placeholders.add("{#exif:gps#}");
        labels.add(LocaleManager.getString2(context, 403));
        placeholders.add("{#exif:date#}");
        labels.add("EXIF - " + LocaleManager.getString2(context, 300));
        placeholders.add("{#exif:time#}");
        labels.add("EXIF - " + LocaleManager.getString2(context, 301));
        placeholders.add("{#exif:yyyy#}");
        labels.add("EXIF - " + LocaleManager.getString2(context, 175));
        placeholders.add("{#exif:mm#}");
        labels.add("EXIF - " + LocaleManager.getString2(context, 176));
        placeholders.add("{#exif:mmm#}");
        labels.add("EXIF - " + LocaleManager.getString2(context, 176));
        placeholders.add("{#exif:mmmm#}");
        labels.add("EXIF - " + LocaleManager.getString2(context, 176));
        placeholders.add("{#exif:dd#}");
        labels.add("EXIF - " + LocaleManager.getString2(context, 177));
        placeholders.add("{#exif:eee#}");
        labels.add("EXIF - " + LocaleManager.getString2(context, 178));
        placeholders.add("{#exif:eeee#}");
        labels.add("EXIF - " + LocaleManager.getString2(context, 178));
        placeholders.add("{#exif:hh#}");
        labels.add("EXIF - " + LocaleManager.getString2(context, 179));
        placeholders.add("{#exif:h12#}");
        labels.add("EXIF - " + LocaleManager.getString2(context, 179) + " (1-12)");
        placeholders.add("{#exif:mi#}");
        labels.add("EXIF - " + LocaleManager.getString2(context, 180));
        placeholders.add("{#exif:ss#}");
        labels.add("EXIF - " + LocaleManager.getString2(context, 181));
        placeholders.add("{#exif:ap#}");
        labels.add("EXIF - AM/PM");
    }

    /**
     * Shows ColorSpace values by name: 1 and 2 by their color-space names, 65535 or an unparsable
     * description as Uncalibrated, and any other number as Unknown(n). Every other tag uses its
     * library value description.
     */
    private String formatTag(TiffField field) {
        String displayValue;
        if (field.getTag() == DcfTagConstants.EXIF_TAG_COLOR_SPACE.tag) {
            int colorSpaceValue;
            try {
                colorSpaceValue = Integer.parseInt(field.getValueDescription());
            } catch (Exception e) {
                e.printStackTrace();
                colorSpaceValue = 65535;
            }
            displayValue = colorSpaceValue == 1 ? "sRGB"
                    : colorSpaceValue == 2 ? "Adobe RGB"
                    : colorSpaceValue == 65535 ? "Uncalibrated"
                    : "Unknown(" + colorSpaceValue + ")";
        } else {
            displayValue = field.getValueDescription();
        }
        return field.getTagName() + ": " + displayValue;
    }

    // Big-endian 16-bit value
    private int readShort(byte[] data, int offset) {
        // Bytes 01 2C at offset give 300; two bytes must exist from offset.
        return ((data[0 + offset] & 0xff) << 8) |
                ((data[1 + offset] & 0xff) << 0);
    }

    /**
     * Resolves one XMP property to text. Plain values are returned as stored, alt-text arrays
     * through their x-default entry, and arrays on multi-valued paths as trimmed, non-blank items
     * joined by newlines. Items "a", " " and "b " give "a\nb", and null results when every item is
     * blank. XMP array indexes start at 1, hence the loop bounds.
     */
    private String readXmpProperty(XMPMeta metadata, MetadataModel.XmpPath path)
            throws XMPException {
        XMPProperty property = metadata.getProperty(path.namespaceUri, path.prefixedName);
        if (property == null) {
            return null;
        }

        PropertyOptions options = property.getOptions();
        if (options == null) {
            // Without options the raw value is returned.
            return property.getValue();
        }

        // An alt-text array yields its x-default entry, or null when there is none.
        if (options.isArrayAltText()) {
            XMPProperty localized = metadata.getLocalizedText(
                    path.namespaceUri, path.prefixedName, null, "x-default");
            return localized == null ? null : localized.getValue();
        }

        if (options.isArray() && path.multiValued) {
            int count = metadata.countArrayItems(path.namespaceUri, path.prefixedName);
            StringBuilder joined = new StringBuilder();
            for (int index = 1; index <= count; index++) {
                XMPProperty item = metadata.getArrayItem(path.namespaceUri, path.prefixedName, index);
                if (item == null) {
                    continue;
                }
                String value = item.getValue();
                if (value == null) {
                    continue;
                }
                value = value.trim();
                if (value.length() <= 0) {
                    continue;
                }
                if (joined.length() > 0) {
                    joined.append("\n");
                }
                joined.append(value);
            }
            if (joined.length() > 0) {
                return joined.toString();
            }
            return null;
        }

        // Any other node, including an array whose path is not multi-valued, returns the node's
        // own value.
        return property.getValue();
    }

    /**
     * Builds the XMP for mode 1 from a clone of the loaded packet. The panorama namespace is
     * removed unless bit 0x400 is set, and dimensions and orientation are replaced only where the
     * packet already had them. The resolution trio is rewritten when any of the three was present.
     * Returns null when there is no loaded XMP or when the panorama removal fails.
     */
    private String buildXmp(long options) {
        if (xmpMeta == null) {
            return null;
        }

        XMPMeta metadata;
        try {
            metadata = (XMPMeta) xmpMeta.clone();
        } catch (Exception e) {
            return null;
        }

        if ((options & 0x400L) == 0L) {
            ArrayList<String> paths = new ArrayList<>();
            try {
                Iterator<XMPPropertyInfo> iterator = metadata.iterator(
                        "http://ns.google.com/photos/1.0/panorama/", null, null);
                while (iterator.hasNext()) {
                    String path = iterator.next().getPath();
                    if (path != null) {
                        paths.add(path);
                    }
                }
                for (String path : paths) {
                    metadata.deleteProperty("http://ns.google.com/photos/1.0/panorama/", path);
                }
                paths.clear();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        if (imageWidth != -1) {
            try {
                if (metadata.doesPropertyExist("http://ns.adobe.com/tiff/1.0/", "ImageWidth")) {
                    metadata.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ImageWidth");
                    metadata.setProperty("http://ns.adobe.com/tiff/1.0/", "ImageWidth", imageWidth);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (imageHeight != -1) {
            try {
                if (metadata.doesPropertyExist("http://ns.adobe.com/tiff/1.0/", "ImageLength")) {
                    metadata.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ImageLength");
                    metadata.setProperty("http://ns.adobe.com/tiff/1.0/", "ImageLength", imageHeight);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (orientation != -1) {
            try {
                if (metadata.doesPropertyExist("http://ns.adobe.com/tiff/1.0/", "Orientation")) {
                    metadata.deleteProperty("http://ns.adobe.com/tiff/1.0/", "Orientation");
                    metadata.setProperty("http://ns.adobe.com/tiff/1.0/", "Orientation", orientation);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            if (metadata.doesPropertyExist("http://ns.adobe.com/tiff/1.0/", "XResolution")
                    || metadata.doesPropertyExist("http://ns.adobe.com/tiff/1.0/", "YResolution")
                    || metadata.doesPropertyExist("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit")) {
                metadata.deleteProperty("http://ns.adobe.com/tiff/1.0/", "XResolution");
                metadata.deleteProperty("http://ns.adobe.com/tiff/1.0/", "YResolution");
                metadata.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit");
                // When resolution is not valid, the old resolution properties are removed and
                // nothing replaces them.
                if (resolution.isValid()) {
                    int pixelValue = resolution.getPixelValue();
                    metadata.setProperty("http://ns.adobe.com/tiff/1.0/", "XResolution", pixelValue);
                    metadata.setProperty("http://ns.adobe.com/tiff/1.0/", "YResolution", pixelValue);
                    metadata.setProperty("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit",
                            resolution.nextUnit());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            return XMPMetaFactory.serializeToString(metadata, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decides whether an entry's namespace may be written. The dc namespace needs bit 0x2,
     * photoshop needs 0x40, the two IPTC namespaces need 0x100, and every other namespace needs
     * 0x20; an entry without a namespace is never allowed.
     */
    private boolean isKeyAllowed(MetadataModel.XmpPath path, long options) {
        if (path.namespaceUri == null) {
            return false;
        }
        if (path.namespaceUri.equals("http://purl.org/dc/elements/1.1/")) {
            if ((options & 0x2L) == 0L) {
                return false;
            }
        } else if (path.namespaceUri.equals("http://ns.adobe.com/photoshop/1.0/")) {
            if ((options & 0x40L) == 0L) {
                return false;
            }
        } else if (path.namespaceUri.equals("http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/")
                || path.namespaceUri.equals("http://iptc.org/std/Iptc4xmpExt/2008-02-29/")) {
            if ((options & 0x100L) == 0L) {
                return false;
            }
        } else if ((options & 0x20L) == 0L) {
            return false;
        }
        return true;
    }

    /**
     * Produces the edited XMP packet. Without bit 0x1 it keeps only panorama data, through
     * filterXmp. Otherwise it clones the loaded packet, or starts an empty one when none exists
     * and preserveExisting is true, clears namespaces, writes the tagSettings entries, then
     * regenerates GPS, dimensions and resolution. A failure while clearing or writing an entry
     * returns null for the whole packet.
     */
    private String buildMetadata(MetadataModel tagSettings, long options, boolean preserveExisting) {
        if ((options & 0x1L) == 0L) {
            return filterXmp(options);
        }

        // IPTC namespaces are rewritten only when IPTC sync is on and IPTC is preferred
        long entryOptions = options;
        // With 0x800 and 0x1000 both set, 0x100 stays in both masks. With 0x800 alone, options
        // loses 0x100, so the IPTC namespaces are wiped, while entryOptions keeps it when it was
        // given and the entries refill them. Without 0x800, both masks lose 0x100 and no IPTC
        // entry is written.
        if ((options & 0x800L) != 0L) {
            if ((options & 0x1000L) == 0L) {
                options &= ~0x100L;
            }
        } else {
            options &= ~0x100L;
            entryOptions = options;
        }

        XMPMeta metadata;
        if (xmpMeta == null) {
            if (!preserveExisting) {
                return null;
            }
            try {
                metadata = XMPMetaFactory.create();
            } catch (Exception e) {
                return null;
            }
        } else {
            try {
                metadata = (XMPMeta) xmpMeta.clone();
            } catch (Exception e) {
                return null;
            }
        }

        // Known namespaces start as true, and any other namespace found in the packet is added as
        // false; after the bit checks below, whatever remains in the map is wiped.
        HashMap<String, Boolean> allowedForEdit = new HashMap<>();
        allowedForEdit.put("http://purl.org/dc/elements/1.1/", true);
        allowedForEdit.put("http://ns.adobe.com/xap/1.0/", true);
        allowedForEdit.put("http://ns.adobe.com/xap/1.0/rights/", true);
        allowedForEdit.put("http://ns.adobe.com/xap/1.0/mm/", true);
        allowedForEdit.put("http://ns.adobe.com/exif/1.0/", true);
        allowedForEdit.put("http://cipa.jp/exif/1.0/", true);
        allowedForEdit.put("http://ns.adobe.com/exif/1.0/aux/", true);
        allowedForEdit.put("http://ns.adobe.com/tiff/1.0/", true);
        allowedForEdit.put("http://ns.adobe.com/photoshop/1.0/", true);
        allowedForEdit.put("http://ns.adobe.com/camera-raw-settings/1.0/", true);
        allowedForEdit.put("http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/", true);
        allowedForEdit.put("http://iptc.org/std/Iptc4xmpExt/2008-02-29/", true);
        allowedForEdit.put("http://ns.google.com/photos/1.0/panorama/", true);

        try {
            Iterator<XMPPropertyInfo> iterator = metadata.iterator(null, null, null);
            while (iterator.hasNext()) {
                String namespace = iterator.next().getNamespace();
                if (namespace == null) {
                    continue;
                }
                if (!allowedForEdit.containsKey(namespace)) {
                    allowedForEdit.put(namespace, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // A set bit takes its namespaces out of the map, so they keep their loaded properties and
        // are then overwritten entry by entry; a clear bit leaves them in the map to be wiped.
        if ((options & 0x2L) != 0L) {
            allowedForEdit.remove("http://purl.org/dc/elements/1.1/");
        }
        if ((options & 0x4L) != 0L) {
            allowedForEdit.remove("http://ns.adobe.com/xap/1.0/");
        }
        if ((options & 0x8L) != 0L) {
            allowedForEdit.remove("http://ns.adobe.com/xap/1.0/rights/");
        }
        if ((options & 0x10L) != 0L) {
            allowedForEdit.remove("http://ns.adobe.com/xap/1.0/mm/");
        }
        if ((options & 0x20L) != 0L) {
            allowedForEdit.remove("http://ns.adobe.com/exif/1.0/");
            allowedForEdit.remove("http://cipa.jp/exif/1.0/");
            allowedForEdit.remove("http://ns.adobe.com/exif/1.0/aux/");
            allowedForEdit.remove("http://ns.adobe.com/tiff/1.0/");
        }
        if ((options & 0x40L) != 0L) {
            allowedForEdit.remove("http://ns.adobe.com/photoshop/1.0/");
        }
        if ((options & 0x80L) != 0L) {
            allowedForEdit.remove("http://ns.adobe.com/camera-raw-settings/1.0/");
        }
        if ((options & 0x100L) != 0L) {
            allowedForEdit.remove("http://iptc.org/std/Iptc4xmpCore/1.0/xmlns/");
            allowedForEdit.remove("http://iptc.org/std/Iptc4xmpExt/2008-02-29/");
        }
        if ((options & 0x400L) != 0L) {
            allowedForEdit.remove("http://ns.google.com/photos/1.0/panorama/");
        }
        // Bit 0x200 also keeps every namespace that was not on the known list; without it those
        // are wiped too.
        if ((options & 0x200L) != 0L) {
            Iterator<String> iterator = allowedForEdit.keySet().iterator();
            while (iterator.hasNext()) {
                String namespace = iterator.next();
                if (!allowedForEdit.get(namespace)) {
                    iterator.remove();
                }
            }
        }

        // Every namespace still in the map is cleared
        for (String namespace : allowedForEdit.keySet()) {
            ArrayList<String> paths = new ArrayList<>();
            try {
                Iterator<XMPPropertyInfo> iterator = metadata.iterator(namespace, null, null);
                while (iterator.hasNext()) {
                    String path = iterator.next().getPath();
                    if (path != null) {
                        paths.add(path);
                    }
                }
                for (String path : paths) {
                    metadata.deleteProperty(namespace, path);
                }
                paths.clear();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        // 0x162 is the union of 0x2, 0x20, 0x40 and 0x100, the bits isKeyAllowed tests. The gate
        // checks options, while each entry is then checked against entryOptions.
        if ((options & 0x162L) != 0L && tagSettings != null) {
            for (MetadataModel.MetadataEntry entry : tagSettings.getEntries()) {
                MetadataModel.XmpPath path = entry.getXmpPath();
                if (path.namespaceUri == null || !isKeyAllowed(path, entryOptions)) {
                    continue;
                }
                try {
                    String value = entry.getOriginalValue();
                    // The old property is deleted first, so an empty value leaves the property
                    // absent.
                    metadata.deleteProperty(path.namespaceUri, path.prefixedName);
                    if (value.length() > 0) {
                        if (path.ordered) {
                            PropertyOptions options1 = new PropertyOptions();
                            options1.setArrayAltText(true);
                            metadata.setProperty(path.namespaceUri, path.prefixedName, null, options1);
                            metadata.setLocalizedText(path.namespaceUri, path.prefixedName,
                                    null, "x-default", value);
                        } else if (path.multiValued) {
                            // Lines are trimmed and compacted in place: "a", " " and "b " give
                            // count 2, with array item 1 = "a" and item 2 = "b".
                            String[] lines = value.split("\n");
                            int count = 0;
                            for (int index = 0; index < lines.length; index++) {
                                lines[index] = lines[index].trim();
                                if (lines[index].length() > 0) {
                                    lines[count] = lines[index];
                                    count++;
                                }
                            }
                            if (count > 0) {
                                PropertyOptions options1 = new PropertyOptions();
                                options1.setArray(true);
                                metadata.setProperty(path.namespaceUri, path.prefixedName,
                                        null, options1);
                                for (int index = 0; index < count; index++) {
                                    metadata.setArrayItem(path.namespaceUri, path.prefixedName,
                                            index + 1, lines[index]);
                                }
                            }
                        } else if (entry.isDateType()) {
                            // A date that formatIso8601 cannot convert leaves the property
                            // removed.
                            String isoDate = XmpDateUtil.formatIso8601(value);
                            if (isoDate != null) {
                                metadata.setProperty(path.namespaceUri, path.prefixedName, isoDate);
                            }
                        } else {
                            metadata.setProperty(path.namespaceUri, path.prefixedName, value);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        if ((options & 0x20L) != 0L) {
            if (tagSettings != null) {
                try {
                    ArrayList<String> paths = new ArrayList<>();
                    // Every EXIF-namespace path starting with exif:GPS, in any case, is removed
                    // before the edited coordinate is written, so a location the model cannot
                    // parse leaves no GPS in the XMP.
                    Iterator<XMPPropertyInfo> iterator = metadata.iterator(
                            "http://ns.adobe.com/exif/1.0/", null, null);
                    while (iterator.hasNext()) {
                        String path = iterator.next().getPath();
                        if (path != null && path.toUpperCase(Locale.US).startsWith("EXIF:GPS")) {
                            paths.add(path);
                        }
                    }
                    for (String path : paths) {
                        metadata.deleteProperty("http://ns.adobe.com/exif/1.0/", path);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }

                // The coordinate comes from the model's text; when it does not parse, no GPS
                // properties are written, the version included.
                GeoCoordinate geo = GeoCoordinate.parseCoordinates(tagSettings.getText());
                if (geo != null) {
                    try {
                        metadata.setProperty("http://ns.adobe.com/exif/1.0/", "GPSVersionID", "2.0.0.0");
                        metadata.setProperty("http://ns.adobe.com/exif/1.0/", "GPSLatitude",
                                geo.getLatitudeDms());
                        metadata.setProperty("http://ns.adobe.com/exif/1.0/", "GPSLongitude",
                                geo.getLongitudeDms());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Unlike in buildXmp, width, height and orientation are set here even when the packet
            // lacked them.
            if (imageWidth != -1) {
                try {
                    metadata.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ImageWidth");
                    metadata.setProperty("http://ns.adobe.com/tiff/1.0/", "ImageWidth", imageWidth);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (imageHeight != -1) {
                try {
                    metadata.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ImageLength");
                    metadata.setProperty("http://ns.adobe.com/tiff/1.0/", "ImageLength", imageHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (orientation != -1) {
                try {
                    metadata.deleteProperty("http://ns.adobe.com/tiff/1.0/", "Orientation");
                    metadata.setProperty("http://ns.adobe.com/tiff/1.0/", "Orientation", orientation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The resolution trio is always removed here and written back only for a valid
            // resolution.
            try {
                metadata.deleteProperty("http://ns.adobe.com/tiff/1.0/", "XResolution");
                metadata.deleteProperty("http://ns.adobe.com/tiff/1.0/", "YResolution");
                metadata.deleteProperty("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit");
                if (resolution.isValid()) {
                    int pixelValue = resolution.getPixelValue();
                    metadata.setProperty("http://ns.adobe.com/tiff/1.0/", "XResolution", pixelValue);
                    metadata.setProperty("http://ns.adobe.com/tiff/1.0/", "YResolution", pixelValue);
                    metadata.setProperty("http://ns.adobe.com/tiff/1.0/", "ResolutionUnit",
                            resolution.nextUnit());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            return XMPMetaFactory.serializeToString(metadata, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the TIFF output set for the given mode. Mode 0 starts empty, mode 1 copies the loaded
     * directories as they are, and modes 2 and 3 copy them and apply tagSettings, falling back to
     * mode 0 when only values exist. Any other mode, or a missing source for modes 1 to 3, returns
     * null. A non-null result holds a root and an EXIF directory.
     */
    private TiffOutputSet buildTiff(int mode) {
        TiffOutputSet outputSet = null;
        if (mode == 0) {
            outputSet = new TiffOutputSet();
        } else if (mode == 1) {
            if (tiffContents == null) {
                return null;
            }
            try {
                outputSet = tiffContents.getOutputSet();
            } catch (ImageWriteException e) {
                e.printStackTrace();
            }
            if (outputSet == null) {
                return null;
            }
        } else if (mode == 2 || mode == 3) {
            if (tiffContents != null) {
                try {
                    outputSet = tiffContents.getOutputSet();
                } catch (ImageWriteException e) {
                    e.printStackTrace();
                }
                if (outputSet == null) {
                    return null;
                }
            } else {
                if (values.size() <= 0) {
                    return null;
                }
                outputSet = new TiffOutputSet();
                // Rewriting mode to 0 makes the rest of this method treat the set as fresh, built
                // only from tagSettings.
                mode = 0;
            }
        }

        if (outputSet == null) {
            return null;
        }

        // A new set with the source byte order receives the directories, so only the ones added
        // below are written; any other directory of the source set is left out.
        TiffOutputSet modifiedOutputSet = new TiffOutputSet(outputSet.byteOrder);
        TiffOutputDirectory rootDirectory = outputSet.getRootDirectory();
        TiffOutputDirectory exifDirectory = outputSet.getExifDirectory();
        TiffOutputDirectory gpsDirectory = outputSet.getGPSDirectory();
        TiffOutputDirectory interopDirectory = outputSet.getInteroperabilityDirectory();

        try {
            if (rootDirectory == null) {
                rootDirectory = modifiedOutputSet.getOrCreateRootDirectory();
            } else {
                // JPEG image data is detached from the root, EXIF and interoperability directories
                // before they join the new set.
                rootDirectory.setJpegImageData((JpegImageData) null);
                modifiedOutputSet.addDirectory(rootDirectory);
            }
        } catch (ImageWriteException e) {
            e.printStackTrace();
        }
        if (rootDirectory == null) {
            return null;
        }

        try {
            if (exifDirectory == null) {
                exifDirectory = modifiedOutputSet.getOrCreateExifDirectory();
            } else {
                exifDirectory.setJpegImageData((JpegImageData) null);
                modifiedOutputSet.addDirectory(exifDirectory);
            }
        } catch (ImageWriteException e) {
            e.printStackTrace();
        }
        if (exifDirectory == null) {
            return null;
        }

        if (mode == 0 || mode == 2 || mode == 3) {
            // In modes 0, 2 and 3, tagSettings.write receives the original GPS directory and
            // decides what goes into the new set; the last argument is true only in mode 2. Mode 1
            // copies the original GPS directory unchanged.
            tagSettings.write(modifiedOutputSet, gpsDirectory, mode == 2);
        } else if (gpsDirectory != null) {
            try {
                modifiedOutputSet.addDirectory(gpsDirectory);
            } catch (ImageWriteException e) {
                e.printStackTrace();
            }
        }

        if (interopDirectory != null) {
            try {
                interopDirectory.setJpegImageData((JpegImageData) null);
                modifiedOutputSet.addDirectory(interopDirectory);
            } catch (ImageWriteException e) {
                e.printStackTrace();
            }
        }

        // Modes 2 and 3 drop the five XP text tags (title, comment, author, keywords, subject)
        // from the root directory.
        if (mode == 2 || mode == 3) {
            TagInfo[] thumbnailTags = {
                    MicrosoftTagConstants.EXIF_TAG_XPTITLE,
                    MicrosoftTagConstants.EXIF_TAG_XPCOMMENT,
                    MicrosoftTagConstants.EXIF_TAG_XPAUTHOR,
                    MicrosoftTagConstants.EXIF_TAG_XPKEYWORDS,
                    MicrosoftTagConstants.EXIF_TAG_XPSUBJECT
            };
            for (TagInfo tagInfo : thumbnailTags) {
                try {
                    rootDirectory.removeField(tagInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (imageWidth != -1) {
            try {
                // The root width is replaced only where it already existed, while the EXIF image
                // width is always rewritten and stored as a short.
                if (rootDirectory.findField(TiffTagConstants.TIFF_TAG_IMAGE_WIDTH) != null) {
                    rootDirectory.removeField(TiffTagConstants.TIFF_TAG_IMAGE_WIDTH);
                    rootDirectory.add(TiffTagConstants.TIFF_TAG_IMAGE_WIDTH, imageWidth);
                }
                exifDirectory.removeField(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH);
                exifDirectory.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, (short) imageWidth);
            } catch (ImageWriteException e) {
                e.printStackTrace();
            }
        }
        if (imageHeight != -1) {
            try {
                if (rootDirectory.findField(TiffTagConstants.TIFF_TAG_IMAGE_LENGTH) != null) {
                    rootDirectory.removeField(TiffTagConstants.TIFF_TAG_IMAGE_LENGTH);
                    rootDirectory.add(TiffTagConstants.TIFF_TAG_IMAGE_LENGTH, imageHeight);
                }
                exifDirectory.removeField(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH);
                exifDirectory.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, (short) imageHeight);
            } catch (ImageWriteException e) {
                e.printStackTrace();
            }
        }
        if (orientation != -1) {
            try {
                if (rootDirectory.findField(TiffTagConstants.TIFF_TAG_ORIENTATION) != null) {
                    rootDirectory.removeField(TiffTagConstants.TIFF_TAG_ORIENTATION);
                    rootDirectory.add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) orientation);
                } else if (orientation != 1) {
                    rootDirectory.add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) orientation);
                }
            } catch (ImageWriteException e) {
                e.printStackTrace();
            }
        }

        // Resolution is always removed, then written as pixelValue/1 when valid; 300 becomes 300/1
        // for both axes.
        try {
            rootDirectory.removeField(TiffTagConstants.TIFF_TAG_XRESOLUTION);
            rootDirectory.removeField(TiffTagConstants.TIFF_TAG_YRESOLUTION);
            rootDirectory.removeField(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT);
            if (resolution.isValid()) {
                RationalNumber rational = new RationalNumber(resolution.getPixelValue(), 1);
                rootDirectory.add(TiffTagConstants.TIFF_TAG_XRESOLUTION, rational);
                rootDirectory.add(TiffTagConstants.TIFF_TAG_YRESOLUTION, rational);
                rootDirectory.add(TiffTagConstants.TIFF_TAG_RESOLUTION_UNIT, (short) resolution.nextUnit());
            }
        } catch (ImageWriteException e) {
            e.printStackTrace();
        }

        // For non-JPEG sources the XMP tag, the maker note and every DNG tag are removed:
        // root-directory tags from the root, EXIF-IFD tags from EXIF, and tags of unknown
        // directory from both. The fields are then re-sorted.
        if (format != LBitmapCodec.ImageFormat.JPEG) {
            try {
                rootDirectory.removeField(TiffTagConstants.TIFF_TAG_XMP);
                exifDirectory.removeField(ExifTagConstants.EXIF_TAG_MAKER_NOTE);

                ArrayList<Integer> rootTags = new ArrayList<>();
                ArrayList<Integer> exifTags = new ArrayList<>();
                for (TagInfo tag : DngTagConstants.ALL_DNG_TAGS) {
                    if (tag.directoryType == TiffDirectoryType.TIFF_DIRECTORY_ROOT) {
                        rootTags.add(tag.tag);
                    } else if (tag.directoryType == TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD) {
                        exifTags.add(tag.tag);
                    } else if (tag.directoryType == TiffDirectoryType.EXIF_DIRECTORY_UNKNOWN) {
                        rootTags.add(tag.tag);
                        exifTags.add(tag.tag);
                    }
                }

                for (Integer tag : rootTags) {
                    rootDirectory.removeField(tag);
                }
                for (Integer tag : exifTags) {
                    exifDirectory.removeField(tag);
                }
                rootDirectory.sortFields();
                exifDirectory.sortFields();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // writeEntries runs last, so the entries it writes are not affected by the removals above.
        if (mode == 0 || mode == 2 || mode == 3) {
            tagSettings.writeEntries(rootDirectory, exifDirectory, mode == 2);
        }
        return modifiedOutputSet;
    }

    /**
     * Returns 1 when the file was written, 0 when there was nothing to write and force is false,
     * and -1 on a read, write or memory failure. iccProfile is the raw ICC profile passed to the
     * rewriter; this.iptcData is the loaded IPTC source.
     */
    public int saveExif(Context context, Uri inputUri, String inputPath,
                        String outputPath, int mode, long options, byte[] iccProfile,
                        boolean force) {

        LogHelper.info(this, "saveExif: mode=" + mode + ",options=" + options
                + ",forceWrite=" + force);
        // buildTiff runs first for every mode; modes other than 0 to 3 get null.
        TiffOutputSet outputSet = buildTiff(mode);

        String xmpString = null;
        byte[] app13Segment = null;

        if (mode == 0) {
            if (outputSet != null) {
                MetadataModel tempSettings = new MetadataModel();
                tempSettings.copyFrom(tagSettings);
                xmpString = buildMetadata(tempSettings, options, true);
                // With bit 0x800, the APP13 block is either the loaded IPTC (when 0x1000 is set)
                // or one built from the model; without 0x800 no APP13 block is passed.
                if ((options & 0x800L) != 0L) {
                    if ((options & 0x1000L) != 0L) {
                        app13Segment = XmpHelper.getApp13Bytes(this.iptcData);
                    } else {
                        app13Segment = XmpHelper.buildSegment(tempSettings);
                    }
                }
            }
        } else if (mode == 1) {
            // Mode 1 always passes the loaded IPTC block along with the preserved XMP.
            xmpString = buildXmp(options);
            app13Segment = XmpHelper.getApp13Bytes(this.iptcData);
        } else if (mode == 2 || mode == 3) {
            // Without EXIF data, modes 2 and 3 write no TIFF set and build the XMP with the EXIF
            // bit masked off and no model entries. No packet is produced when none was loaded.
            if (!hasExifData()) {
                outputSet = null;
                xmpString = buildMetadata(null, options & ~0x20L, false);
            } else if (outputSet != null) {
                MetadataModel tempSettings = new MetadataModel();
                tempSettings.copyFrom(tagSettings);
                xmpString = buildMetadata(tempSettings, options, true);
                if ((options & 0x800L) != 0L) {
                    if ((options & 0x1000L) != 0L) {
                        app13Segment = XmpHelper.getApp13Bytes(this.iptcData);
                    } else {
                        app13Segment = XmpHelper.buildSegment(tempSettings);
                    }
                }
            }
        } else {
            // Any other mode, such as 4 from parseMode, writes only the panorama-filtered XMP and
            // no TIFF set.
            xmpString = filterXmp(options);
        }

        // With force false and nothing to write, the file is left alone and 0 is returned; a valid
        // resolution alone is enough to go on and write.
        if (!force && outputSet == null && iccProfile == null && xmpString == null
                && app13Segment == null && !resolution.isValid()) {
            return (0);
        }

        InputStream input = null;
        OutputStream output = null;
        try {
            // inputUri takes precedence; inputPath is read only when inputUri is null.
            input = inputUri != null
                    ? context.getContentResolver().openInputStream(inputUri)
                    : new FileInputStream(new File(inputPath));
            output = new FileOutputStream(new File(outputPath));
            output = new BufferedOutputStream(output);

            JpegMetadataRewriter rewriter = new JpegMetadataRewriter();
            rewriter.setDensity(resolution.getValueInPixels(), resolution.getUnitCode());
            rewriter.setIccProfile(iccProfile);
            rewriter.setXmp(xmpString);
            rewriter.setApp13Segment(app13Segment);
            rewriter.rewrite(input, output, outputSet);
            // The stream is closed before returning 1, so buffered bytes are flushed inside the
            // try and a failing flush reaches the catch and yields -1.
            output.close();
            return (1);
        } catch (ImageReadException | ImageWriteException
                 | IOException | OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
        // -1 is reached only through the catch; this method does not remove the output file it
        // created.
        return (-1);
    }

    /**
     * Inverse of parseMode for 2 and 4; every other value, including 0, 1 and 3, prints as
     * "preserve".
     */
    public static String modeToString(int mode) {
        if (mode == 2) {
            return "modify";
        }
        if (mode == 4) {
            return "remove";
        }
        return "preserve";
    }
}
