/*
 * Locates the EXIF and XMP items inside a HEIF-style ISO base media file and later copies their
 * bytes out. parse reads the leading ftyp box and accepts the file only if one of four brands
 * appears. It then walks top-level boxes to the first meta box whose iinf and iloc children are
 * both found: scanItemInfo picks the item IDs, and parseItemLocations maps each ID to absolute
 * file extents. The chosen extents stay in fields until extractFromUri or extractFromPath reopens
 * the source, reads them in offset order and clears them, so parse must run first on the same
 * instance. Every box header read overwrites the shared fields boxSize, boxEnd and scratch.
 */
package app.metadata;

import android.content.Context;
import android.net.Uri;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import androidx.collection.LongSparseArray;
import common.io.UriStreams;
import app.log.LogHelper;

class Mp4MetadataExtractor extends MetadataScanner {
    private static final byte[] FILE_TYPE_BOX = new byte[] {
            (byte)0x66 ,   //f
            (byte)0x74 ,   //t
            (byte)0x79 ,   //y
            (byte)0x70     //p
    };

    private static final byte[] MIF1_BRAND = new byte[] {
            (byte)0x6D ,   //m
            (byte)0x69 ,   //i
            (byte)0x66 ,   //f
            (byte)0x31     //1
    };

    private static final byte[] HEIC_BRAND = new byte[] {
            (byte)0x68 ,   //h
            (byte)0x65 ,   //e
            (byte)0x69 ,   //i
            (byte)0x63     //c
    };

    private static final byte[] MSF1_BRAND = new byte[] {
            (byte)0x6D ,   //m
            (byte)0x73 ,   //s
            (byte)0x66 ,   //f
            (byte)0x31     //1
    };

    private static final byte[] HEVC_BRAND = new byte[] {
            (byte)0x68 ,   //h
            (byte)0x65 ,   //e
            (byte)0x76 ,   //v
            (byte)0x63     //c
    };

    private static final byte[] META_BOX = new byte[] {
            (byte)0x6D ,   //m
            (byte)0x65 ,   //e
            (byte)0x74 ,   //t
            (byte)0x61     //a
    };

    private static final byte[] ITEM_INFO_BOX = new byte[] {
            (byte)0x69 ,   //i
            (byte)0x69 ,   //i
            (byte)0x6E ,   //n
            (byte)0x66     //f
    };

    private static final byte[] ITEM_LOCATION_BOX = new byte[] {
            (byte)0x69 ,   //i
            (byte)0x6C ,   //l
            (byte)0x6F ,   //o
            (byte)0x63     //c
    };

    private static final byte[] ITEM_ENTRY_BOX = new byte[] {
            (byte)0x69 ,   //i
            (byte)0x6E ,   //n
            (byte)0x66 ,   //f
            (byte)0x65     //e
    };


    private static final byte[] EXIF_TYPE = new byte[] {
            (byte)0x45 ,   //E
            (byte)0x78 ,   //x
            (byte)0x69 ,   //i
            (byte)0x66     //f
    };

    private static final byte[] MIME_TYPE = new byte[] {
            (byte)0x6D ,   //m
            (byte)0x69 ,   //i
            (byte)0x6D ,   //m
            (byte)0x65     //e
    };

    private static final byte[] XMP_MIME = new byte[] {
            (byte)0x61 ,   //a
            (byte)0x70 ,   //p
            (byte)0x70 ,   //p
            (byte)0x6C ,   //l
            (byte)0x69 ,   //i
            (byte)0x63 ,   //c
            (byte)0x61 ,   //a
            (byte)0x74 ,   //t
            (byte)0x69 ,   //i
            (byte)0x6F ,   //o
            (byte)0x6E ,   //n
            (byte)0x2F ,   ///
            (byte)0x72 ,   //r
            (byte)0x64 ,   //d
            (byte)0x66 ,   //f
            (byte)0x2B ,   //+
            (byte)0x78 ,   //x
            (byte)0x6D ,   //m
            (byte)0x6C     //l
    };

    /**
     * Holds the four-character type of the most recent box header; readBoxHeader overwrites it, so
     * comparisons must happen right after the header is read.
     */
    private byte[] scratch = new byte[4];
    private EndianReader reader;
    /**
     * Set only when the ftyp brand check passes; it does not mean any metadata item was located.
     */
    private boolean found;
    /**
     * Payload size of the last box header, with the header bytes already subtracted; boxEnd is the
     * absolute position where that payload ends, and callers copy it into a local before reading
     * further.
     */
    private long boxSize;
    private long boxEnd;
    /**
     * File extents of the EXIF item (primary) and the XMP item (secondary) from the last parse;
     * null when not found, and reset to null once extractPayloads takes them.
     */
    private Extent[] primaryExtents;
    private Extent[] secondaryExtents;

    /**
     * One contiguous run of an item's bytes: offset is the absolute file position and length its
     * byte count; index picks the target buffer (0 for EXIF, 1 for XMP) and position is where the
     * run lands in that buffer, both filled in by extractPayloads.
     */
    private static class Extent {
        public Extent(long offset , int length) {
            this.offset = offset;
            this.length = length;

            index = 0;
            position = 0;
        }

        long offset;
        int length;
        int index;
        int position;
    }

    public Mp4MetadataExtractor() {
    }

    /**
     * Reads the iinf payload (version, 24 flag bits, then an entry count of 16 bits for version 0
     * or 32 bits otherwise). Stores in itemIds[0] the ID of the first Exif item and in itemIds[1]
     * the first mime item whose content type equals XMP_MIME, each only if flags request it. Runs
     * under a reader limit the caller set to the iinf end.
     */
    private void scanItemInfo(long[] itemIds , int flags , int depth) throws IOException {
        short version = reader.readUnsignedByte();
        reader.readBytes(3);

        long count;
        if(version == 0) {
            count = reader.readUnsignedShort();
        }
        else {
            count = reader.readUnsignedInt();
        }

        for(long i = 1; i <= count; i++) {
            // Stops early when a child header does not fit inside the limit; each infe child then
            // gets its own limit so reading one entry cannot run into the next.
            if(!readBoxHeader(depth + 1)) break;
            if(bytesEqual(scratch , ITEM_ENTRY_BOX)) {
                long correctEnd = boxEnd;
                long limit = reader.setLimit(correctEnd);

                version = reader.readUnsignedByte();
                reader.readBytes(3);

                // Only version 2 and 3 entries carry an item type; older entries are skipped
                // whole. A version above 3 leaves itemId at 0, which parseMetaBox never looks up
                // since it requires IDs above zero.
                if(version >= 2) {
                    long itemId = 0;
                    if(version == 2) {
                        itemId = reader.readUnsignedShort();
                    }
                    else if(version == 3) {
                        itemId = reader.readUnsignedInt();
                    }

                    // Discards the 16-bit field after the ID, then takes the four-byte item type.
                    reader.readUnsignedShort();
                    byte[] type = reader.readBytes(4);

                    // Skips the null-terminated item name; remaining counts the bytes left in the
                    // entry so the loop cannot run past its end.
                    long remaining = reader.getLimit() - reader.getPosition();
                    while(remaining > 0) {
                        remaining--;
                        if(reader.readByte() == 0) break;
                    }

                    if(bytesEqual(type , EXIF_TYPE)) {
                        if((flags & FLAG_EXIF) != 0 && itemIds[0] < 0) {
                            itemIds[0] = itemId;
                        }
                    }
                    else if(bytesEqual(type , MIME_TYPE)) {
                        if((flags & FLAG_XMP) != 0 && itemIds[1] < 0) {
                            int nameLen = XMP_MIME.length;
                            // The content type must match XMP_MIME byte for byte and then either
                            // end the entry or be followed by a zero byte, so the same string with
                            // extra trailing characters is rejected.
                            if(remaining >= nameLen) {
                                int pos = 0;
                                while(pos < nameLen) {
                                    remaining--;
                                    if(reader.readByte() != XMP_MIME[pos]) break;

                                    pos++;
                                }

                                if(pos == nameLen) {
                                    boolean nameOK = true;
                                    if (remaining > 0) {
                                        byte b = reader.readByte();
                                        nameOK = (b == 0);
                                    }

                                    if (nameOK) {
                                        itemIds[1] = itemId;
                                    }
                                }
                            }
                        }
                    }
                }

                // Restores the iinf limit and skips whatever the entry did not consume, keeping
                // the stream aligned on the next child header.
                reader.setLimit(limit);

                long remain = correctEnd - reader.getPosition();
                if(remain > 0) reader.skipFully(remain);
            }
            else {
                reader.skipFully(boxSize);
            }
        }
    }

    /**
     * Reads a box header: a 32-bit size, then the four-byte type into scratch. Size 1 means a
     * 64-bit size follows, so 16 header bytes are subtracted instead of 8; for example, size 24
     * gives a 16-byte payload. Size 0 raises EOFException, which callers treat as the end of
     * scanning. Returns false when the payload size is negative or its end lies beyond the
     * reader's current limit.
     */
    private boolean readBoxHeader(int depth) throws IOException {
        boxSize = reader.readUnsignedInt();
        reader.readFully(scratch , 0 , 4);

        if(boxSize == 1) {
            boxSize = reader.readLong();
            boxSize -= 16;
        }
        else if(boxSize == 0) {
            throw new EOFException("Box size is zero!");
        }
        else {
            boxSize -= 8;
        }

        if(boxSize < 0) return false;

        boxEnd = reader.getPosition() + boxSize;

        return reader.isWithinLimit(boxEnd);
    }

    /**
     * Walks the children of a meta box until both iinf and iloc have been parsed, then resolves
     * the chosen EXIF and XMP item IDs to extents. Returns true only when both children were seen;
     * only the first of each kind is used.
     */
    private boolean parseMetaBox(int flags , int depth) throws IOException {
        long[] itemIds = new long[2];
        // -1 marks an ID as not yet found; scanItemInfo fills a slot only while it is negative.
        itemIds[0] = -1;
        itemIds[1] = -1;

        boolean itemInfo = false;
        boolean itemLoc = false;
        LongSparseArray<long[]> itemLocMap = null;

        while(true) {
            if(!readBoxHeader(depth)) break;
            if(!itemInfo && bytesEqual(scratch , ITEM_INFO_BOX)) {
                long correctEnd = boxEnd;
                long limit = reader.setLimit(correctEnd);
                // A truncated iinf is tolerated: IDs gathered before the EOF are kept and the box
                // still counts as parsed.
                try {
                    scanItemInfo(itemIds, flags, depth);
                } catch (EOFException e) {
                }
                // When iloc is already done the loop breaks right after this, so restoring the
                // limit and skipping the rest is needed only while another child must still be
                // read.
                if(!itemLoc) {
                    reader.setLimit(limit);
                    long remain = correctEnd - reader.getPosition();
                    if(remain > 0) reader.skipFully(remain);
                }

                itemInfo = true;
            }
            else if(!itemLoc && bytesEqual(scratch , ITEM_LOCATION_BOX)) {
                itemLocMap = new LongSparseArray<long[]>();

                long correctEnd = boxEnd;
                long limit = reader.setLimit(correctEnd);
                try {
                    parseItemLocations(itemLocMap , depth);
                }
                catch (EOFException e) {
                }
                // Same reasoning as for iinf: skipping is needed only while iinf is still to come.
                if(!itemInfo) {
                    reader.setLimit(limit);
                    long remain = correctEnd - reader.getPosition();
                    if(remain > 0) reader.skipFully(remain);
                }

                itemLoc = true;
            }
            else {
                reader.skipFully(boxSize);
            }

            if(itemInfo && itemLoc) {
                break;
            }
        }

        boolean result = (itemInfo && itemLoc);

        if(result) {
            // Requiring an ID above zero rejects both the -1 marker and the 0 left by an entry
            // version above 3; an ID without an iloc entry leaves its extents null.
            if(itemIds[0] > 0) {
                long[] data = itemLocMap.get(itemIds[0]);
                if(data != null) {
                    primaryExtents = toExtents(data);
                }
            }

            if(itemIds[1] > 0) {
                long[] data = itemLocMap.get(itemIds[1]);
                if(data != null) {
                    secondaryExtents = toExtents(data);
                }
            }
        }

        if(itemLocMap != null) itemLocMap.clear();

        return result;
    }

    /**
     * Turns the flat iloc array of offset and length pairs into Extent objects; for example,
     * {1024, 20, 4096, 8} yields two extents. Returns null when there are no pairs or any length
     * does not fit in an int.
     */
    private static Extent[] toExtents(long[] data) {
        int count = data.length / 2;
        if(count <= 0) return null;

        Extent[] extents = new Extent[count];
        for(int i = 0; i < count; i++) {
            int pos = i * 2;
            long length = data[pos + 1];
            if(length < 0 || length > Integer.MAX_VALUE) return null;
            extents[i] = new Extent(data[pos] , (int) length);
        }

        return extents;
    }

    /**
     * Summed as a long so callers can reject items whose combined length exceeds Integer.MAX_VALUE
     * before allocating.
     */
    private static long totalLength(Extent[] extents) {
        long total = 0;
        for(int i = 0; i < extents.length; i++) {
            total += extents[i].length;
        }

        return total;
    }

    /**
     * Parses iloc into itemLocMap, storing for each item ID a flat array of absolute offset and
     * length pairs. Field widths come from the nibbles of the two bytes after version and flags; a
     * width of 0 makes readSizedInt read nothing and yield 0. Runs under the iloc limit set by the
     * caller.
     */
    private void parseItemLocations(
            LongSparseArray<long[]> itemLocMap ,
            int depth
    ) throws IOException {
        short version = reader.readUnsignedByte();
        reader.readBytes(3);

        short s = reader.readUnsignedByte();
        // The high nibble gives the offset width and the low nibble the length width; for example,
        // 0x44 means 4-byte offsets and 4-byte lengths.
        int offset_size = (s & 0xF0) >> 4;
        int length_size = s & 0x0F;

        s = reader.readUnsignedByte();
        int base_offset_size = (s & 0xF0) >> 4;
        int index_size = 0;

        // The low nibble of the second byte is an index width only in versions 1 and 2.
        if(version == 1 || version == 2) {
            index_size = s & 0x0F;
        }

        // For versions above 2 the count stays 0 and no items are read.
        long item_count = 0;
        if(version < 2) {
            item_count = reader.readUnsignedShort();
        }
        else if(version == 2) {
            item_count = reader.readUnsignedInt();
        }

        for(int i = 0; i < item_count; i++) {
            long item_id = 0;
            if(version < 2) {
                item_id = reader.readUnsignedShort();
            }
            else if(version == 2) {
                item_id = reader.readUnsignedInt();
            }

            // Versions 1 and 2 have an extra 16-bit field here, read and discarded before the
            // 16-bit field every version has.
            if(version == 1 || version == 2) {
                reader.readUnsignedShort();
            }

            reader.readUnsignedShort();
            long base_offset = readSizedInt(base_offset_size);

            int extent_count = reader.readUnsignedShort();

            long[] data = new long[extent_count * 2];

            for(int j = 0; j < extent_count; j++) {
                if(version == 1 || (version == 2 && index_size > 0)) {
                    readSizedInt(index_size);
                }

                long extent_offset = readSizedInt(offset_size);
                long extent_length = readSizedInt(length_size);

                int pos = j * 2;

                // Offsets are made absolute by adding the item's base offset; for example, base
                // 1000 and extent offset 24 give 1024. A repeated item ID replaces the earlier
                // entry.
                data[pos] = base_offset + extent_offset;
                data[pos + 1] = extent_length;
            }

            itemLocMap.put(item_id , data);
        }
    }

    /**
     * Reads a field of the given byte width; any width other than 1, 2, 4 or 8, including 0,
     * consumes nothing and returns 0.
     */
    private long readSizedInt(int size) throws IOException {
        switch(size) {
            case 1: return reader.readUnsignedByte();
            case 2: return reader.readUnsignedShort();
            case 4: return reader.readUnsignedInt();
            case 8: return reader.readLong();
        }

        return 0;
    }

    /**
     * Scans boxes at one level for a meta box and hands its payload, after the four version and
     * flag bytes, to parseMetaBox. If parsing fails or ends early, the outer limit is restored,
     * the rest of that meta box is skipped and the scan moves on. It stops after the first meta
     * box that succeeds or at the first header that does not fit.
     */
    private void findMetaBox(int flags , int depth) throws IOException {
        while(true) {
            if(!readBoxHeader(depth)) break;
            if(bytesEqual(scratch , META_BOX)) {
                boolean done = false;
                long correctEnd = boxEnd;
                long limit = reader.setLimit(correctEnd);

                try {
                    reader.readUnsignedByte();
                    reader.readBytes(3);
                    done = parseMetaBox(flags , depth + 1);
                }
                catch (EOFException e) {
                }

                if (!done) {
                    reader.setLimit(limit);
                    long remain = correctEnd - reader.getPosition();
                    if(remain > 0) reader.skipFully(remain);
                }
                else {
                    break;
                }
            }
            else {
                reader.skipFully(boxSize);
            }
        }
    }

    /**
     * Resets all per-scan state so an instance can be reused, then identifies the file by its ftyp
     * brands and searches for metadata. Does nothing unless flags request EXIF or XMP.
     * EOFException ends the scan quietly; other IO errors and OutOfMemoryError are printed and
     * swallowed, leaving whatever extents were already stored.
     */
    public void parse(InputStream in , int flags) {
        boxSize = 0;
        boxEnd = 0;
        primaryExtents = null;
        secondaryExtents = null;
        reader = new EndianReader(in);
        found = false;

        if((flags & (FLAG_EXIF | FLAG_XMP)) == 0) return;

        try {
            if(!readBoxHeader(0))  return;
            if(!bytesEqual(scratch , FILE_TYPE_BOX)) return;

            long correctEnd = boxEnd;
            // ftyp must hold at least a major brand and a minor version, 8 bytes.
            if(boxSize < 8) return;

            byte[] ab = new byte[4];
            // Walks the ftyp payload as 4-byte words: word 0 is the major brand, word 1 the
            // skipped minor version, and the rest are compatible brands. A 16-byte payload gives
            // count 4, so the major brand and two compatible brands are checked.
            long count = boxSize / 4;
            long i = 0;
            while(i < count) {
                if(i == 1) {
                    reader.readUnsignedInt();
                }
                else {
                    reader.readFully(ab , 0 , 4);
                    if(bytesEqual(ab , MIF1_BRAND)) {
                        found = true;
                        break;
                    }

                    if(bytesEqual(ab , HEIC_BRAND)) {
                        found = true;
                        break;
                    }

                    if(bytesEqual(ab , MSF1_BRAND)) {
                        found = true;
                        break;
                    }

                    if(bytesEqual(ab , HEVC_BRAND)) {
                        found = true;
                        break;
                    }
                }

                i++;
            }

            if(!found) return;

            // Skips the unread part of ftyp so the next read starts at the following top-level
            // box.
            long remain = correctEnd - reader.getPosition();
            if(remain > 0) reader.skipFully(remain);

            reader.setLimit(-1);
            findMetaBox(flags , 0);
        }
        catch (EOFException e) {
        }
        catch (IOException | OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * True once parse has seen an accepted brand, even if no EXIF or XMP extents were found.
     */
    public boolean hasMetadata() {
        return found;
    }

    /**
     * Reads the bytes of the extents stored by the last parse from the file or URI. Fills
     * payload[0] with the EXIF data after its offset header and payload[1] with the XMP bytes;
     * payload[2] is only cleared, so payload needs at least three slots. Slots stay null on a
     * rejected item, allocation failure or missing source.
     */
    private void extractPayloads(Context context, Uri uri ,String filePath , byte[][] payload) {
        payload[0] = null;
        payload[1] = null;
        payload[2] = null;

        Extent[] primaryExtents = this.primaryExtents;
        Extent[] secondaryExtents = this.secondaryExtents;

        if(primaryExtents != null && primaryExtents.length <= 0) {
            primaryExtents = null;
        }

        if(secondaryExtents != null && secondaryExtents.length <= 0) {
            secondaryExtents = null;
        }

        // Clearing the fields means stored extents are used once; a second call without a new
        // parse fills nothing.
        this.primaryExtents = null;
        this.secondaryExtents = null;

        // A combined length above Integer.MAX_VALUE cannot back a single byte array, so that item
        // is dropped.
        if(primaryExtents != null && totalLength(primaryExtents) > Integer.MAX_VALUE) {
            LogHelper.error(this , "bad extent: total length=" + totalLength(primaryExtents) + ",idx=0");
            primaryExtents = null;
        }

        if(secondaryExtents != null && totalLength(secondaryExtents) > Integer.MAX_VALUE) {
            LogHelper.error(this , "bad extent: total length=" + totalLength(secondaryExtents) + ",idx=1");
            secondaryExtents = null;
        }

        if(primaryExtents == null && secondaryExtents == null) return;

        byte[][] extentData = new byte[2][];
        int[] extentPos = new int[] {0 , 0};
        boolean[] invalid = new boolean[] {false , false};
        // Merges both items' extents keyed by file offset so the source can be read in one forward
        // pass, as the stream only skips ahead.
        TreeMap<Long , Extent> extentMap = new TreeMap<>();

        if(primaryExtents != null) {
            try {
                extentData[0] = new byte[(int) totalLength(primaryExtents)];
            }
            catch (OutOfMemoryError e) {
                LogHelper.error(this , "bad extent: total length=" + totalLength(primaryExtents) + ",idx=0");
                return;
            }
            int pos = 0;

            for(int i = 0; i < primaryExtents.length; i++) {
                Extent extent = primaryExtents[i];
                // Each extent's position is the running sum of earlier lengths in the item, so
                // pieces are joined in iloc order; for example, lengths 20 and 8 give positions 0
                // and 20.
                extent.index = 0;
                extent.position = pos;
                pos += extent.length;

                // An offset already present stops adding the rest of this item's extents.
                if(extentMap.containsKey(extent.offset)) {
                    LogHelper.error(this , "bad extent: duplicated offset=" + extent.offset +
                            ",length=" + extent.length + ",idx=" + extent.index);
                    break;
                }
                else {
                    extentMap.put(extent.offset , extent);
                }
            }
        }

        if(secondaryExtents != null) {
            try {
                extentData[1] = new byte[(int) totalLength(secondaryExtents)];
            }
            catch (OutOfMemoryError e) {
                LogHelper.error(this , "bad extent: total length=" + totalLength(secondaryExtents) + ",idx=1");
                return;
            }
            int pos = 0;

            for(int i = 0; i < secondaryExtents.length; i++) {
                Extent extent = secondaryExtents[i];
                // For XMP the check comes before assignment, so a clash with any earlier extent
                // stops adding further XMP extents.
                if(extentMap.containsKey(extent.offset)) {
                    LogHelper.error(this , "bad extent: duplicated offset=" + extent.offset +
                            ",length=" + extent.length + ",idx=" + extent.index);
                    break;
                }

                extent.index = 1;
                extent.position = pos;
                pos += extent.length;
                extentMap.put(extent.offset , extent);
            }
        }

        InputStream in = null;

        try {
            // A Context and Uri take precedence over the path; with neither, nothing is read and
            // all payload slots stay null.
            if(context != null && uri != null) {
                in = UriStreams.openInputStream(context, uri);
            }
            else if(filePath != null) {
                in = new FileInputStream(filePath);
            }
            else {
                return;
            }

            EndianReader reader = new EndianReader(in);
            Iterator<Map.Entry<Long , Extent>> itr = extentMap.entrySet().iterator();
            while(itr.hasNext()) {
                Map.Entry<Long , Extent> entry = itr.next();
                Extent extent = entry.getValue();

                // Once an item has an overlapping extent, its later extents are skipped.
                if(invalid[extent.index]) {
                    LogHelper.error(this , "skip extent: offset=" + extent.offset +
                        ",length=" + extent.length + ",idx=" + extent.index + ",pos=" + extent.position);
                    continue;
                }

                long curPos = reader.getPosition();

                // An offset below the current position means this extent overlaps bytes already
                // consumed; since the stream cannot go back, the whole item is marked invalid.
                if(extent.offset < curPos) {
                    invalid[extent.index] = true;
                    LogHelper.error(this , "bad extent: offset=" + extent.offset +
                        "(< " + curPos + "),length=" + extent.length +
                        ",idx=" + extent.index + ",pos=" + extent.position);
                    continue;
                }
                else if(extent.offset > curPos) {
                    reader.skipFully(extent.offset - curPos);
                }

                reader.readFully(extentData[extent.index] , extent.position , extent.length);
                // extentPos counts the bytes actually read per item, so a read cut short by an
                // exception yields a shorter payload.
                extentPos[extent.index] += extent.length;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if(primaryExtents != null) {
            byte[] primaryData = extentData[0];
            int primaryLen = extentPos[0];

            // The item begins with a 4-byte offset to its data, so more than 4 bytes are needed to
            // hold any data at all.
            if(primaryLen > 4) {
                // unsigned big-endian offset stored in the first four bytes
                long data =
                        (long)(primaryData[0] & 0xFF) << 24 |
                        (primaryData[1] & 0xFF) << 16 |
                        (primaryData[2] & 0xFF) << 8 |
                        (primaryData[3] & 0xFF);

                // The offset counts from the end of the 4-byte field itself; for example, stored
                // offset 6 in a 100-byte item gives 10 and a 90-byte payload[0].
                data += 4;

                if(data < primaryLen) {
                    payload[0] = Arrays.copyOfRange(primaryData , (int) data , primaryLen);
                }
                else {
                    LogHelper.error(this , "bad header offset=" + data + " >= " + primaryLen);
                }
            }
            else {
                LogHelper.error(this , "insufficient extent data: len=" + primaryLen);
            }
        }

        if(secondaryExtents != null) {
            byte[] secondaryData = extentData[1];
            int secondaryLen = extentPos[1];
            if(secondaryLen > 0) {
                // Truncates to the bytes actually read when reading stopped early; otherwise the
                // buffer is handed over without copying.
                if(secondaryLen < secondaryData.length) {
                    payload[1] = Arrays.copyOf(secondaryData , secondaryLen);
                }
                else {
                    payload[1] = secondaryData;
                }
            }
        }
    }

    /**
     * Must follow parse on the same instance, since it consumes the extents parse stored.
     */
    public void extractFromUri(Context context, Uri uri , byte[][] payload) {
        extractPayloads(context, uri, null , payload);
    }

    public void extractFromPath(String filePath , byte[][] payload) {
        extractPayloads(null, null, filePath, payload);
    }
}
