/*
 * Carries the save choices read when the save button was clicked and passes them to saveTiles when
 * run. The options map is the listener's own instance, passed by reference.
 */
package app.activity;

import lib.image.bitmap.LBitmapCodec;

class SaveTask implements Runnable {
    final SaveClickListener clickListener;
    final String dir_;
    final String filename;
    final boolean overwrite;
    final LBitmapCodec.ImageFormat format_;
    final int quality_;
    final int backgroundColor_;

    SaveTask(SaveClickListener clickListener, String dir_, String filename,
             boolean overwrite, LBitmapCodec.ImageFormat format_, int quality_,
             int backgroundColor_) {
        this.clickListener = clickListener;
        this.dir_ = dir_;
        this.filename = filename;
        this.overwrite = overwrite;
        this.format_ = format_;
        this.quality_ = quality_;
        this.backgroundColor_ = backgroundColor_;
    }

    @Override
    public void run() {
        // options_ is read only now, after SaveClickListener has filled it through putOptions.
        clickListener.owner.saveTiles(dir_, filename, overwrite, format_,
                quality_, backgroundColor_, clickListener.options_);
    }
}
