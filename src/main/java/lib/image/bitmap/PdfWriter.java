/*
 * Builds a PDF 1.3 file that shows one JPEG image per page, writing each object to the stream as
 * soon as it is produced and keeping only what the end of the file needs: an xref offset per
 * object, the page references and the outline groups. Calls go open, then addImage once per page,
 * then finish. setOutlineTitles must come before the addImage calls whose titles should reach the
 * bookmarks. bytesWritten tracks the stream offset, so each writeXrefEntry call made just before
 * its object's bytes records where that object starts. Object 1, the page tree, is reserved in
 * open and written last in finish, once every page id is known.
 */
package lib.image.bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.AppContext;
import lib.exception.LException;

public class PdfWriter {

    private OutputStream out;
    /**
     * Page size in PDF units, used as every page's MediaBox and as the area each image is scaled
     * into.
     */
    private int pageWidth, pageHeight;
    /**
     * Running count of bytes sent to out. Every offset in the xref table and after startxref comes
     * from it, so a write whose length is not added here shifts all later offsets.
     */
    private int bytesWritten;
    /**
     * Next free object id. It starts at 2 because id 0 is the free entry and id 1 is the page
     * tree.
     */
    private int objectCount;
    /**
     * Pages written so far. It is also the suffix of each page's image resource name and the page
     * tree's /Count.
     */
    private int imageCount;
    /**
     * Space-separated "id 0 R " references to every page object, in page order, for the /Kids
     * array.
     */
    private String pageRefs;

    /**
     * Xref lines indexed by object id.
     */
    private ArrayList<String> xrefEntries = new ArrayList<String>();
    /**
     * Bookmark groups. Index 0 holds untitled entries that sit directly under the outline root,
     * and each later entry is a titled group. While this list is empty, no outline is collected or
     * written.
     */
    private ArrayList<OutlineEntry> outlineRoots = new ArrayList<OutlineEntry>();

    private int writeAscii(String s) throws LException {
        return this.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Always adds the untitled group first, then one group per trimmed title, skipping blank ones.
     * Duplicate titles each get a group, but addNamedDestination only fills the first of them.
     */
    public void setOutlineTitles(List<String> titles) {
        this.outlineRoots.clear();
        this.outlineRoots.add(new OutlineEntry(""));
        for (String s : titles) {
            String v = s.trim();
            if (v.length() <= 0) {
                continue;
            }
            this.outlineRoots.add(new OutlineEntry(v));
        }
    }

    /**
     * Returns the catalog entries that point at the outline, or "" when no page was registered.
     * Each titled group with destinations becomes a top-level item whose children are its pages.
     * Untitled destinations become top-level items themselves and come first. Ids are consecutive:
     * the root, then the untitled items, then for each group its parent id followed by its
     * children.
     */
    private String buildOutlines() throws LException {
        int i, prev, next, cnt, total;
        if (this.outlineRoots.size() <= 0) {
            return "";
        }
        int rootObjId;
        ArrayList<OutlineEntry> effective = new ArrayList<OutlineEntry>();
        {
            OutlineEntry r = this.outlineRoots.get(0);
            effective.add(r);
            total = r.destinations.size();
            cnt = this.outlineRoots.size();
            for (i = 1; i < cnt; i++) {
                r = this.outlineRoots.get(i);
                prev = r.destinations.size();
                if (prev > 0) {
                    effective.add(r);
                }
                total += prev;
            }
        }
        if (total <= 0) {
            return "";
        }
        // The root id is taken before any item, so next = rootObjId + 1 is the first top-level
        // item.
        rootObjId = this.objectCount++;
        next = this.objectCount; // firstId
        {
            OutlineEntry r = this.outlineRoots.get(0);
            // Untitled items chain /Next into the first group parent when one follows.
            this.writeOutlineChildren(r, rootObjId, effective.size() > 1);
        }
        cnt = effective.size();
        // Last top-level item: it starts at the last untitled item and moves to each group parent
        // in turn.
        int lastTop = this.objectCount - 1;
        for (i = 1; i < cnt; i++) {
            OutlineEntry r = effective.get(i);
            // The parent id is reserved before its children so it precedes them. The parent object
            // itself is written after them because its /Last and /Next need their ids. Example:
            // parentId 20 with three children gives /First 21, /Last 23, /Count 3 and /Next 24.
            int parentId = this.objectCount++;
            lastTop = parentId;
            prev = this.objectCount; // firstId
            this.writeOutlineChildren(r, parentId, false);
            int lastId = this.objectCount - 1;
            this.writeXrefEntry(parentId, 'n');
            this.bytesWritten += this.writeAscii(String.format(Locale.US,
                    "%d 0 obj\r\n<</Title %s/Parent %d 0 R", parentId,
                    toPdfHexString(r.title), rootObjId
            ));
            this.bytesWritten += this.writeAscii(String.format(Locale.US,
                    "/First %d 0 R/Last %d 0 R/Count %d", prev, lastId, lastId - prev + 1
            ));
            // Only group parents before the last one get /Next. The next parent's id is
            // objectCount once this group's children are written.
            if (i + 1 < cnt) {
                this.bytesWritten += this.writeAscii(String.format(Locale.US,
                        "/Next %d 0 R", this.objectCount
                ));
            }
            // Choosing a group title jumps to the group's first page.
            this.bytesWritten += this.writeAscii(String.format(Locale.US,
                    "/Dest [%d 0 R /XYZ null null null]>>\r\n" +
                    "endobj\r\n",
                    r.destinations.get(0)
            ));
        }
        prev = this.objectCount - 1;
        this.writeXrefEntry(rootObjId, 'n');
        // /Count is prev - next + 1, which counts every item written after the root, group
        // children included.
        this.bytesWritten += this.writeAscii(String.format(Locale.US,
                "%d 0 obj\r\n" +
                "<</Type/Outlines/First %d 0 R/Last %d 0 R/Count %d>>\r\n" +
                "endobj\r\n",
                rootObjId, next, lastTop, prev - next + 1
        ));
        effective.clear();
        this.outlineRoots.clear();
        return String.format(Locale.US,
                "/Outlines %d 0 R" + // catalog data
                "/PageMode/UseOutlines",
                rootObjId
        );
    }

    /**
     * Records a page under the group whose title equals the trimmed root, or under the untitled
     * group when root is blank. A page whose title matches no group is not added to the outline,
     * and neither is any page when setOutlineTitles was never called.
     */
    private void addNamedDestination(String root, int id, String name) {
        if (this.outlineRoots.size() <= 0) {
            return;
        }
        root = root.trim();
        if (root.length() <= 0) {
            this.outlineRoots.get(0).addDestination(id, name);
            return;
        }
        for (OutlineEntry r : this.outlineRoots) {
            if (r.title.equals(root)) {
                r.addDestination(id, name);
                break;
            }
        }
    }

    /**
     * One bookmark group. destinations and names are parallel lists: the page object id and the
     * item title sit at the same index.
     */
    private static class OutlineEntry {
        public String title;
        public ArrayList<Integer> destinations;
        public ArrayList<String> names;

        public OutlineEntry(String root) {
            this.title = root;
            this.destinations = new ArrayList<Integer>();
            this.names = new ArrayList<String>();
        }

        public void addDestination(int objId, String name) {
            this.destinations.add(objId);
            this.names.add(name);
        }
    }

    // records the current byte offset for an object; pads the table with blanks as needed
    private void writeXrefEntry(int objId, char typeChar) {
        int i;
        // Slots between the old end and objId hold "" until their own object is written. finish
        // emits each slot as it stands.
        if (objId >= this.xrefEntries.size()) {
            for (i = this.xrefEntries.size(); i <= objId; i++) {
                this.xrefEntries.add("");
            }
        }
        // The offset is bytesWritten at the moment of the call, so this must run before the
        // object's first byte is written. Free entries use generation 65535 and in-use entries use
        // 0. Example: offset 15 becomes "0000000015 00000 n" plus CRLF, twenty bytes.
        if (typeChar == 'f') {
            this.xrefEntries.set(objId, String.format(
                    Locale.US,
                    "%010d 65535 f\r\n", this.bytesWritten
            ));
            return;
        }
        this.xrefEntries.set(objId, String.format(
                Locale.US,
                "%010d 00000 %c\r\n", this.bytesWritten, typeChar
        ));
    }

    // returns count of bytes written
    private int writeBytes(byte[] buf) throws LException {
        // Stream failures come back as an LException wrapping the IOException.
        try {
            this.out.write(buf);
            return buf.length;
        } catch (IOException e) {
            throw new LException(e);
        }
    }

    // returns count of bytes written
    private int writeBytes(byte[] buf, int ofs, int len) throws LException {
        try {
            this.out.write(buf, ofs, len);
            return len;
        } catch (IOException e) {
            throw new LException(e);
        }
    }

    /**
     * Every page later gets a wd by ht MediaBox. Writes the header and enters object 0 in the xref
     * as the head of the free list.
     */
    public void open(OutputStream os, int wd, int ht) throws LException {
        this.out = os;
        this.pageWidth = wd;
        this.pageHeight = ht;
        this.bytesWritten = 0;
        this.objectCount = 2; // Id=0 is free; Id=1 is reserved for the page tree
        this.imageCount = 0;
        this.pageRefs = "";

        this.writeXrefEntry(0, 'f');

        // The trailing "%" makes the bytes after it part of a comment line, which ends after the
        // creator text.
        this.bytesWritten += this.writeAscii(
                "%PDF-1.3\r\n" +
                        "%"
        );
        // binary marker bytes
        this.bytesWritten += this.writeBytes(new byte[]{
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
        });
        this.bytesWritten += this.writeAscii(
                "Created by " + AppContext.getAppName() + "\r\n"
        );
    }

    /**
     * Copies the file at path unchanged as a DCTDecode image stream, so it must hold JPEG data of
     * srcWd by srcHt pixels, then writes a page showing it. A missing or empty file fails before
     * anything is written.
     */
    public void addImage(String path, int srcWd, int srcHt, int scaleMode, String title, String destName) throws LException {
        FileInputStream is = null;
        int i;
        File src = new File(path);
        long sz, got;
        sz = src.length();
        if (sz <= 0) {
            throw new LException("IO error", null, -10000);
        }

        // add imageId object
        this.bytesWritten += this.writeAscii("\r\n");
        this.writeXrefEntry(this.objectCount, 'n');
        String colorSpace = "DeviceRGB";
        // The image id is kept here because objectCount moves on before the page refers to it.
        i = this.objectCount; // imageId
        this.bytesWritten += this.writeAscii(String.format(Locale.US,
                "%d 0 obj\r\n" +
                        "<</Type/XObject/Subtype/Image/Filter/DCTDecode/BitsPerComponent 8" +
                        "/ColorSpace/%s" +
                        "/Width %d/Height %d" +
                        "/Length %d>>\r\n" +
                        "stream\r\n",
                this.objectCount,
                colorSpace,
                srcWd, srcHt, sz
        ));
        try {
            is = new FileInputStream(src);
            // got counts the bytes still to copy, read in chunks of at most 1024. A stream that
            // ends early throws.
            got = sz;
            while (got > 0) {
                byte[] temp = new byte[1024];
                int howMuch = temp.length;
                if (got <= howMuch) {
                    howMuch = (int) got;
                }
                int howMuchGot = is.read(temp, 0, howMuch);
                if (howMuchGot == -1) {
                    throw new LException("IO error", null, -10000);
                }
                this.writeBytes(temp, 0, howMuchGot);
                got -= howMuchGot;
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            is = null;
            // The copy loop does not add to bytesWritten, so the whole file length is added once
            // here, matching /Length.
            this.bytesWritten += sz;
        } catch (Exception e) {
            throw new LException("IO error", null, -10000);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.bytesWritten += this.writeAscii(
                "\r\n" +
                        "endstream\r\n" +
                        "endobj\r\n"
        );
        this.objectCount++;

        this.writePage(srcWd, srcHt, scaleMode, title, destName, true, i);
    }

    /**
     * Writes four consecutive objects for one page: the page at N, its content stream at N+1, the
     * stream length at N+2 and its resources at N+3. That is why the page dictionary can refer to
     * N+1 and N+3 before they exist.
     */
    private void writePage(int srcWd, int srcHt, int scaleMode, String title, String destName, boolean isColor, int imageId) throws LException {
        int rootId, i;
        rootId = this.objectCount; // pageId
        this.writeXrefEntry(rootId, 'n');

        this.pageRefs += rootId + " 0 R ";
        this.bytesWritten += this.writeAscii(String.format(Locale.US,
                "%d 0 obj\r\n" +
                        "<</Type/Page/Parent 1 0 R" +
                        "/MediaBox[0 0 %d %d]" +
                        "/Contents %d 0 R" +
                        "/Resources %d 0 R>>\r\n" +
                        "endobj\r\n",
                this.objectCount,
                this.pageWidth, this.pageHeight,
                this.objectCount + 1,
                this.objectCount + 3
        ));
        // Only pages given both a group title and an item name reach the outline.
        if ((title != null) && (destName != null)) { // register the page for the outline
            this.addNamedDestination(title, rootId, destName);
        }
        this.objectCount++;
        this.writeXrefEntry(this.objectCount, 'n');

        int margin = 0;
        int page = this.pageWidth - margin - margin;
        int scanLimit = this.pageHeight - margin - margin;
        double imgWd = page;
        double imgHt = scanLimit;

        // FIT shrinks one side so the image fits inside the page with its aspect ratio kept. FILL
        // grows one side so the image covers the page and may overflow. STRETCH keeps the full
        // page size. The two products compare srcWd/srcHt with the page ratio without dividing. An
        // unknown mode behaves as FIT.
        switch (scaleMode) {
            case ScaleModes.FILL: {
                double wScale = srcWd * imgHt;
                double hScale = imgWd * srcHt;
                // Example with a 600x800 page and a 1000x1000 image: wScale 800000 exceeds hScale
                // 600000, so imgWd becomes 800 and the box overflows the page by 100 on each side.
                if (wScale > hScale) { // wider than the page: overflow horizontally
                    imgWd = wScale / srcHt;
                } else {
                    imgHt = hScale / srcWd;
                }
                break;
            }
            case ScaleModes.STRETCH:
                break;
            default: { // ScaleModes.FIT
                double wScale = srcWd * imgHt;
                double hScale = imgWd * srcHt;
                // With the same numbers, FIT gives imgHt 600, leaving 100 above and below.
                if (wScale > hScale) { // wider than the page: constrained by width
                    imgHt = hScale / srcWd;
                } else {
                    imgWd = wScale / srcHt;
                }
                break;
            }
        }

        // These offsets centre the box. They are negative when FILL overflows, so the page cuts
        // off the overflowing edges.
        double wp = (page - imgWd) / 2.0;
        double hp = (scanLimit - imgHt) / 2.0;

        // The first cm moves the origin to the box corner, and the second scales the image's unit
        // square to imgWd by imgHt. q and Q keep the change local to this page.
        String contents = String.format(Locale.US,
                "q\r\n" +
                        "1 0 0 1 %.2f %.2f cm\r\n" +
                        "%.2f 0 0 %.2f 0 0 cm\r\n" +
                        "/I%d Do\r\n" +
                        "Q\r\n",
                wp, hp, imgWd, imgHt, this.imageCount
        );
        // There is no line break before endstream, so the stream length is exactly
        // contents.length(). It is sent as an indirect object written next.
        this.bytesWritten += this.writeAscii(String.format(Locale.US,
                "%d 0 obj\r\n" +
                        "<</Length %d 0 R>>" +
                        "stream\r\n" +
                        "%sendstream\r\n" +
                        "endobj\r\n",
                this.objectCount,
                this.objectCount + 1,
                contents
        ));
        this.objectCount++;

        // add length object
        this.writeXrefEntry(this.objectCount, 'n');
        // contents holds only ASCII, so its char count equals its byte count.
        i = contents.length();
        this.bytesWritten += this.writeAscii(String.format(Locale.US,
                "%d 0 obj\r\n" +
                        "%d\r\n" +
                        "endobj\r\n",
                this.objectCount,
                i
        ));
        this.objectCount++;

        // write page resources
        this.writeXrefEntry(this.objectCount, 'n');
        // Maps the name /I<imageCount> used in the content stream to the image object. imageCount
        // grows per page, so each page gets a distinct name.
        this.bytesWritten += this.writeAscii(String.format(Locale.US,
                "%d 0 obj\r\n" +
                        "<</ProcSet[/PDF/%s]/XObject<</I%d %d 0 R>>>>\r\n" +
                        "endobj\r\n",
                this.objectCount,
                isColor ? "ImageC" : "ImageB",
                this.imageCount, imageId
        ));
        this.objectCount++;

        this.imageCount++;
    }

    /**
     * Encodes s as a PDF hex string of UTF-16BE text with the FEFF byte-order mark, so any
     * character survives; "A" becomes <FEFF0041>. The capacity counts 5 chars for "<FEFF" and 1
     * for ">".
     */
    private static String toPdfHexString(String s) {
        int v;
        byte[] utf16be = s.getBytes(StandardCharsets.UTF_16BE);
        StringBuilder sb = new StringBuilder(6 + utf16be.length * 2);
        sb.append("<FEFF");
        for (byte b : utf16be) {
            v = (int)b;
            sb.append(String.format(Locale.US, "%02X", v & 0xFF));
        }
        sb.append(">");
        return sb.toString();
    }

    /**
     * Writes one outline item per destination of src, under parentId, with consecutive ids
     * starting at objectCount. Each item links /Next to the following id. The last item does too
     * when hasNextParentLevel is set, so untitled items chain into the first group parent.
     */
    private void writeOutlineChildren(OutlineEntry src, int parentId, boolean hasNextParentLevel) throws LException {
        int i, cnt = src.destinations.size();
        if (cnt <= 0) {
            return;
        }
        for (i = 0; i < cnt; i++) {
            this.writeXrefEntry(this.objectCount, 'n');
            this.bytesWritten += this.writeAscii(String.format(Locale.US,
                    "%d 0 obj\r\n" +
                            "<</Title %s/Parent %d 0 R",
                    this.objectCount,
                    toPdfHexString(src.names.get(i)),
                    parentId
            ));
            if (
                    (i + 1 < cnt) || hasNextParentLevel
            ) {
                this.bytesWritten += this.writeAscii(String.format(Locale.US,
                        "/Next %d 0 R",
                        this.objectCount + 1
                ));
            }
            this.bytesWritten += this.writeAscii(String.format(Locale.US,
                    "/Dest [%d 0 R /XYZ null null null]>>\r\n" +
                            "endobj\r\n",
                    src.destinations.get(i)
            ));
            this.objectCount++;
        }
    }

    /**
     * Writes the outline, the catalog and the page tree as object 1, then the xref table and
     * trailer, and returns the total file length. It must come last because object 1 lists every
     * page.
     */
    public int finish() throws LException {
        int rootId, xrefPos, i;
        // The outline is written first so its ids come before the catalog, which takes the last id
        // and refers to them.
        String outlineAttrs = this.buildOutlines();
        // add document catalog
        rootId = this.objectCount;
        this.writeXrefEntry(rootId, 'n');
        this.bytesWritten += this.writeAscii(String.format(Locale.US,
                "%d 0 obj\r\n" +
                        "<</Type/Catalog/Pages 1 0 R%s>>\r\n" +
                        "endobj\r\n",
                this.objectCount,
                outlineAttrs
        ));
        this.objectCount++;

        this.writeXrefEntry(1, 'n');
        // /Count is imageCount because each addImage call adds exactly one page.
        this.bytesWritten += this.writeAscii(
                String.format(Locale.US,
                        "1 0 obj\r\n" +
                                "<</Type /Pages /Kids [%s] /Count %d>>\r\n" +
                                "endobj\r\n",
                        this.pageRefs.trim(), this.imageCount
                )
        );

        // add xref table and trailer
        xrefPos = this.bytesWritten;
        this.bytesWritten += this.writeAscii(
                String.format(Locale.US, "xref\r\n0 %d\r\n", this.objectCount)
        );
        for (i = 0; i < this.objectCount; i++) {
            this.bytesWritten += this.writeAscii(this.xrefEntries.get(i));
        }
        this.bytesWritten += this.writeAscii(
                String.format(Locale.US,
                        "trailer\r\n" +
                                "<</Root %d 0 R /Size %d>>\r\n",
                        rootId, this.objectCount
                )
        );
        // In the format string each "%%" yields one "%", giving the "%%EOF" end marker after the
        // offset of the "xref" keyword.
        this.bytesWritten += this.writeAscii(
                String.format(Locale.US,
                        "startxref\r\n%d\r\n%%%%EOF\r\n",
                        xrefPos
                )
        );

        return this.bytesWritten;
    }
}
