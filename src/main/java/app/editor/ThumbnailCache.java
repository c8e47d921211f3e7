/*
 * Supplies thumbnails to a cache, building a JPEG copy at path plus -t, sized at 128 by 128 from
 * the image at path plus -b, and decoding that copy on later calls.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import app.image.BitmapCache;

import java.io.File;

import lib.exception.LException;
import lib.image.bitmap.BitmapHolder;
import lib.image.bitmap.BitmapUtils;
import lib.image.bitmap.LBitmapCodec;

public class ThumbnailCache extends BitmapCache {
    public ThumbnailCache(Context context) {
        super(context, 0.25f);
    }

    @Override
    public Bitmap fetchBitmap(String path) {
        final String path1 = path + "-t";
        // An existing thumbnail file is decoded as is.
        if ((new File(path1)).exists()) {
            return decodeFile(path1, -1, -1, 0);
        }
        // The saved copy is decoded again so this call returns what later calls read. If saving
        // failed, the loaded bitmap is returned instead.
        final Bitmap bmp = BitmapHolder.loadScaled(path + "-b", 128, 128);
        if (bmp != null) {
            try {
                LBitmapCodec.saveBitmap(bmp, path1, LBitmapCodec.ImageFormat.JPEG, 80, Color.BLACK, null);
            } catch (final LException e) {
                e.printStackTrace();
                // Deleting whatever the failed save left keeps later calls from decoding a broken
                // thumbnail.
                new File(path1).delete();
                return bmp;
            }
            BitmapUtils.recycle(bmp);
            return decodeFile(path1, -1, -1, 0);
        }
        // Fallback when loadScaled returns null: decodes the source directly and saves it, and
        // returns the decoded bitmap whether or not the save worked.
        final Bitmap rs = decodeFile(path + "-b", 128, 128, 0);
        if (rs != null) {
            try {
                LBitmapCodec.saveBitmap(rs, path1, LBitmapCodec.ImageFormat.JPEG, 80, Color.BLACK, null);
            } catch (final LException e) {
                e.printStackTrace();
                new File(path1).delete();
            }
        }
        return rs;
    }
}
