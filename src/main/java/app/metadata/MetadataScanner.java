package app.metadata;

abstract class MetadataScanner {
    public static int FLAG_EXIF = 0x01;
    public static int FLAG_XMP = 0x02;
    public static int FLAG_OTHER = 0x04;

    /**
     * Hands over what a scan collected: dst[0] EXIF (TIFF bytes), dst[1] XMP, dst[2] ICC profile;
     * a scanner that keeps no sections leaves dst as it is.
     */
    public void drainMetadata(byte[][] dst) {
    }

    protected boolean bytesEqual(byte[] data1 , byte[] data2) {
        if (data1.length != data2.length) {
            return false;
        }

        for (int i = 0; i < data1.length; i++) {
            if (data1[i] != data2[i]) {
                return false;
            }
        }

        return true;
    }
}
