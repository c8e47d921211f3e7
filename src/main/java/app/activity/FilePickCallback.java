/*
 * Configures the filename token picker to offer only name tokens, with no numbering or EXIF
 * tokens; the number is fixed at zero and setNumber ignores its value.
 */
package app.activity;

import app.activity.imageoptions.FilenameTemplate.TemplateOptions;

class FilePickCallback implements TemplateOptions {
    final FilenameInsertClickListener clickListener;

    FilePickCallback(FilenameInsertClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public boolean showsName() {
        return true;
    }

    @Override
    public boolean showsNumbers() {
        return false;
    }

    @Override
    public boolean showsExif() {
        return false;
    }

    @Override
    public long getNumber() {
        return 0;
    }

    @Override
    public void setNumber(long number) {

    }

    @Override
    public void insertToken(String value) {
        // Appends at the end of the text, not at the cursor.
        clickListener.filenameInput.append(value);
    }
}
