package app.metadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.BinaryFunctions;
import org.apache.commons.imaging.common.bytesource.ByteSourceArray;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegRewriter;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/**
 * Rewrites the metadata segments of a JPEG in one pass without touching the image data: EXIF
 * (from a TiffOutputSet, or removed when there is none), XMP (APP1), the ICC profile (APP2
 * "ICC_PROFILE" chunks), a ready APP13 (Photoshop/IPTC) segment and the JFIF density (APP0).
 * A part left null is removed from the output, except the density, which is left as it is.
 */
public class JpegMetadataRewriter extends JpegRewriter {

    private static final int APP0 = 0xffe0;
    private static final int APP1 = 0xffe1;
    private static final int APP2 = 0xffe2;
    private static final int APP13 = 0xffed;

    private static final byte[] JFIF_ID = {'J', 'F', 'I', 'F', 0};
    private static final byte[] ICC_ID = "ICC_PROFILE\0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] XMP_ID = "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.US_ASCII);

    /** Largest ICC payload per APP2 segment: 65535 - 2 (length) - 12 (id) - 2 (seq, count). */
    private static final int ICC_CHUNK = 65519;

    private int densityValue;
    private int densityUnit;
    private byte[] iccProfile;
    private String xmpXml;
    private byte[] app13Segment;

    /**
     * unit: 1 dots per inch, 2 dots per cm (the JFIF units); a value of 0 or less keeps the
     * source density.
     */
    public void setDensity(int value, int unit) {
        densityValue = value;
        densityUnit = unit;
    }

    public void setIccProfile(byte[] profile) {
        iccProfile = profile != null && profile.length > 0 ? profile : null;
    }

    public void setXmp(String xml) {
        xmpXml = xml;
    }

    /**
     * A complete APP13 segment: marker (0xFFED), length, then the Photoshop data, as
     * XmpHelper.buildSegment builds it.
     */
    public void setApp13Segment(byte[] segment) {
        app13Segment = segment != null && segment.length > 4 ? segment : null;
    }

    public void rewrite(InputStream in, OutputStream out, TiffOutputSet outputSet)
            throws ImageReadException, ImageWriteException, IOException {
        byte[] bytes = BinaryFunctions.getStreamBytes(in);

        // EXIF first: the library keeps everything else of the file as it is.
        ByteArrayOutputStream exifOut = new ByteArrayOutputStream(bytes.length + 4096);
        if (outputSet != null) {
            new ExifRewriter().updateExifMetadataLossless(bytes, exifOut, outputSet);
        } else {
            new ExifRewriter().removeExifMetadata(bytes, exifOut);
        }
        bytes = exifOut.toByteArray();
        exifOut = null;

        JFIFPieces jfif = analyzeJFIF(new ByteSourceArray(bytes));
        List<JFIFPiece> pieces = new ArrayList<>(jfif.pieces);

        // Drop the segments this rewriter owns.
        for (int i = pieces.size() - 1; i >= 0; i--) {
            JFIFPiece piece = pieces.get(i);
            if (!(piece instanceof JFIFPieceSegment)) {
                continue;
            }
            JFIFPieceSegment segment = (JFIFPieceSegment) piece;
            if (segment.isXmpSegment() || segment.isPhotoshopApp13Segment()
                    || (segment.marker == APP2 && BinaryFunctions.startsWith(segment.getSegmentData(), ICC_ID))) {
                pieces.remove(i);
            }
        }

        // JFIF density: patched in place, or a JFIF segment is added in front.
        if (densityValue > 0 && (densityUnit == 1 || densityUnit == 2)) {
            boolean patched = false;
            for (int i = 0; i < pieces.size(); i++) {
                JFIFPiece piece = pieces.get(i);
                if (piece instanceof JFIFPieceSegment && ((JFIFPieceSegment) piece).marker == APP0) {
                    byte[] data = ((JFIFPieceSegment) piece).getSegmentData();
                    if (data.length >= 12 && BinaryFunctions.startsWith(data, JFIF_ID)) {
                        data = data.clone();
                        writeDensity(data);
                        pieces.set(i, new JFIFPieceSegment(APP0, data));
                        patched = true;
                        break;
                    }
                }
            }
            if (!patched) {
                byte[] data = new byte[14];
                System.arraycopy(JFIF_ID, 0, data, 0, JFIF_ID.length);
                data[5] = 1;
                data[6] = 1;
                writeDensity(data);
                pieces.add(0, new JFIFPieceSegment(APP0, data));
            }
        }

        List<JFIFPiece> added = new ArrayList<>();
        if (xmpXml != null) {
            byte[] xml = xmpXml.getBytes(StandardCharsets.UTF_8);
            byte[] data = new byte[XMP_ID.length + xml.length];
            System.arraycopy(XMP_ID, 0, data, 0, XMP_ID.length);
            System.arraycopy(xml, 0, data, XMP_ID.length, xml.length);
            if (data.length <= 65533) {
                added.add(new JFIFPieceSegment(APP1, data));
            }
        }
        if (iccProfile != null) {
            int count = (iccProfile.length + ICC_CHUNK - 1) / ICC_CHUNK;
            if (count <= 255) {
                for (int seq = 0; seq < count; seq++) {
                    int start = seq * ICC_CHUNK;
                    int len = Math.min(ICC_CHUNK, iccProfile.length - start);
                    byte[] data = new byte[ICC_ID.length + 2 + len];
                    System.arraycopy(ICC_ID, 0, data, 0, ICC_ID.length);
                    data[ICC_ID.length] = (byte) (seq + 1);
                    data[ICC_ID.length + 1] = (byte) count;
                    System.arraycopy(iccProfile, start, data, ICC_ID.length + 2, len);
                    added.add(new JFIFPieceSegment(APP2, data));
                }
            }
        }
        if (app13Segment != null) {
            int marker = ((app13Segment[0] & 0xff) << 8) | (app13Segment[1] & 0xff);
            byte[] data = new byte[app13Segment.length - 4];
            System.arraycopy(app13Segment, 4, data, 0, data.length);
            added.add(new JFIFPieceSegment(marker == APP13 ? marker : APP13, data));
        }

        // New segments go after the last leading APP segment (JFIF, EXIF), before the tables.
        int index = 0;
        for (int i = 0; i < pieces.size(); i++) {
            JFIFPiece piece = pieces.get(i);
            if (piece instanceof JFIFPieceSegment && ((JFIFPieceSegment) piece).isAppSegment()) {
                index = i + 1;
            } else {
                break;
            }
        }
        pieces.addAll(index, added);

        writeSegments(out, pieces);
    }

    private void writeDensity(byte[] data) {
        data[7] = (byte) densityUnit;
        data[8] = (byte) (densityValue >> 8);
        data[9] = (byte) densityValue;
        data[10] = (byte) (densityValue >> 8);
        data[11] = (byte) densityValue;
    }
}
