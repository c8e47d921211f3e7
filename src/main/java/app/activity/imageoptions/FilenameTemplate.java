/*
 * Turns a filename pattern made of {#token#} placeholders into a name, and offers a dialog for
 * picking tokens to insert into such a pattern. formatFilename sets every token on one reused
 * Template. The tokens are the current date and time, a capture time and a counter in four
 * zero-padded widths; the capture time comes from EXIF, else the file time, else the current time.
 * showTokenPicker lists tokens according to a TemplateOptions and passes the picked one to
 * insertToken. It writes the edited counter back through setNumber whenever the dialog closes.
 */
package app.activity.imageoptions;

import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.guru.rummy.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import lib.ui.widget.MessageDialog;
import lib.ui.widget.ViewUtils;
import app.res.LocaleManager;
import app.filesaver.Template;

public class FilenameTemplate {
    /**
     * Parsed once and reused; formatFilename overwrites every value on each call, so nothing from
     * an earlier name remains.
     */
    private final Template template;
    /**
     * True only when the raw pattern holds one of the four exact counter tokens.
     */
    private final boolean hasNumbers;

    public FilenameTemplate(String templateString) {
        template = new Template(templateString);
        hasNumbers = templateString.contains("{#number1#}") || templateString.contains("{#number2#}") || templateString.contains("{#number3#}") || templateString.contains("{#number4#}");
    }

    public boolean usesNumbers() {
        return hasNumbers;
    }

    public String formatFilename(String name, long exifDateTime, long fileDateTime, long fileNumber) {
        template.setValue("name", name);

        // One Date feeds all current-time tokens, so a call made just before midnight cannot take
        // its date from one day and its time from the next.
        Date date = new Date();
        // Locale.US keeps the digits and the AM/PM marker the same whatever the device language.
        template.setValue("date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(date));
        template.setValue("time", new SimpleDateFormat("HHmmss", Locale.US).format(date));
        template.setValue("yyyy", new SimpleDateFormat("yyyy", Locale.US).format(date));
        template.setValue("mm", new SimpleDateFormat("MM", Locale.US).format(date));
        template.setValue("dd", new SimpleDateFormat("dd", Locale.US).format(date));
        template.setValue("hh", new SimpleDateFormat("HH", Locale.US).format(date));    // 0-23
        template.setValue("h12", new SimpleDateFormat("h", Locale.US).format(date));    // 1-12
        template.setValue("mi", new SimpleDateFormat("mm", Locale.US).format(date));    // minute
        template.setValue("ss", new SimpleDateFormat("ss", Locale.US).format(date));    // second
        template.setValue("ap", new SimpleDateFormat("a", Locale.US).format(date));    // am/pm

        // A missing EXIF time (zero or less) falls back to the file time. If that is also missing,
        // date stays the current time, so every exif token matches its plain one.
        if (exifDateTime <= 0)
            exifDateTime = fileDateTime;

        if (exifDateTime > 0)
            date = new Date(exifDateTime);

        template.setValue("exif:date", new SimpleDateFormat("yyyyMMdd", Locale.US).format(date));
        template.setValue("exif:time", new SimpleDateFormat("HHmmss", Locale.US).format(date));
        template.setValue("exif:yyyy", new SimpleDateFormat("yyyy", Locale.US).format(date));
        template.setValue("exif:mm", new SimpleDateFormat("MM", Locale.US).format(date));
        template.setValue("exif:dd", new SimpleDateFormat("dd", Locale.US).format(date));
        template.setValue("exif:hh", new SimpleDateFormat("HH", Locale.US).format(date));    // 0-23
        template.setValue("exif:h12", new SimpleDateFormat("h", Locale.US).format(date));    // 1-12
        template.setValue("exif:mi", new SimpleDateFormat("mm", Locale.US).format(date));    // minute
        template.setValue("exif:ss", new SimpleDateFormat("ss", Locale.US).format(date));    // second
        template.setValue("exif:ap", new SimpleDateFormat("a", Locale.US).format(date));    // am/pm

        // A counter of 7 gives 7, 07, 007 and 0007; a wider value such as 12345 is never cut, so
        // all four read 12345.
        template.setValue("number1", "" + fileNumber);
        template.setValue("number2", "" + String.format(Locale.US, "%02d", fileNumber));
        template.setValue("number3", "" + String.format(Locale.US, "%03d", fileNumber));
        template.setValue("number4", "" + String.format(Locale.US, "%04d", fileNumber));

        return template.render();
    }

    /**
     * The items list and the number field are captured by the listeners, so the index a choice
     * reports maps straight back into items in the order they are added here.
     */
    public static void showTokenPicker(Context context, final TemplateOptions options) {
        final MessageDialog dlg = new MessageDialog(context);

        final ArrayList<MessageDialog.ChoiceItem> items = new ArrayList<MessageDialog.ChoiceItem>();
        // The name token is offered only when the options allow it; the date and time tokens are
        // always listed.
        if (options.showsName())
            items.add(new MessageDialog.ChoiceItem("{#name#}", LocaleManager.getString2(context, 77)));

        items.add(new MessageDialog.ChoiceItem("{#date#}", LocaleManager.getString2(context, 300)));
        items.add(new MessageDialog.ChoiceItem("{#time#}", LocaleManager.getString2(context, 301)));
        items.add(new MessageDialog.ChoiceItem("{#yyyy#}", LocaleManager.getString2(context, 175)));
        items.add(new MessageDialog.ChoiceItem("{#mm#}", LocaleManager.getString2(context, 176)));
        items.add(new MessageDialog.ChoiceItem("{#dd#}", LocaleManager.getString2(context, 177)));
        items.add(new MessageDialog.ChoiceItem("{#hh#}", LocaleManager.getString2(context, 179)));
        items.add(new MessageDialog.ChoiceItem("{#h12#}", LocaleManager.getString2(context, 179) + " (1-12)"));
        items.add(new MessageDialog.ChoiceItem("{#mi#}", LocaleManager.getString2(context, 180)));
        items.add(new MessageDialog.ChoiceItem("{#ss#}", LocaleManager.getString2(context, 181)));
        items.add(new MessageDialog.ChoiceItem("{#ap#}", "AM/PM"));

        // EXIF tokens reuse the plain tokens' labels with an EXIF prefix.
        if (options.showsExif()) {
            items.add(new MessageDialog.ChoiceItem("{#exif:date#}", "EXIF - " + LocaleManager.getString2(context, 300)));
            items.add(new MessageDialog.ChoiceItem("{#exif:time#}", "EXIF - " + LocaleManager.getString2(context, 301)));
            items.add(new MessageDialog.ChoiceItem("{#exif:yyyy#}", "EXIF - " + LocaleManager.getString2(context, 175)));
            items.add(new MessageDialog.ChoiceItem("{#exif:mm#}", "EXIF - " + LocaleManager.getString2(context, 176)));
            items.add(new MessageDialog.ChoiceItem("{#exif:dd#}", "EXIF - " + LocaleManager.getString2(context, 177)));
            items.add(new MessageDialog.ChoiceItem("{#exif:hh#}", "EXIF - " + LocaleManager.getString2(context, 179)));
            items.add(new MessageDialog.ChoiceItem("{#exif:h12#}", "EXIF - " + LocaleManager.getString2(context, 179) + " (1-12)"));
            items.add(new MessageDialog.ChoiceItem("{#exif:mi#}", "EXIF - " + LocaleManager.getString2(context, 180)));
            items.add(new MessageDialog.ChoiceItem("{#exif:ss#}", "EXIF - " + LocaleManager.getString2(context, 181)));
            items.add(new MessageDialog.ChoiceItem("{#exif:ap#}", "EXIF - AM/PM"));
        }

        if (options.showsNumbers()) {
            items.add(new MessageDialog.ChoiceItem("{#number1#}", LocaleManager.getString2(context, 303)));
            items.add(new MessageDialog.ChoiceItem("{#number2#}", LocaleManager.getString2(context, 304)));
            items.add(new MessageDialog.ChoiceItem("{#number3#}", LocaleManager.getString2(context, 305)));
            items.add(new MessageDialog.ChoiceItem("{#number4#}", LocaleManager.getString2(context, 306)));
        }

        // Weight 1 splits the counter row equally between label and input.
        LinearLayout.LayoutParams pA1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        LinearLayout layoutMain = new LinearLayout(context);
        layoutMain.setOrientation(LinearLayout.VERTICAL);

        LinearLayout layoutNumber = new LinearLayout(context);
        layoutNumber.setOrientation(LinearLayout.HORIZONTAL);
        layoutNumber.setGravity(Gravity.CENTER_VERTICAL);
        layoutMain.addView(layoutNumber);
        // The counter row is hidden when numbering is off, and its value is then not saved either.
        layoutNumber.setVisibility(options.showsNumbers() ? View.VISIBLE : View.GONE);

        TextView tvNumberLabel = ViewUtils.newGravityTextView(context, Gravity.CENTER_VERTICAL);
        tvNumberLabel.setText(LocaleManager.getString2(context, 302));
        layoutNumber.addView(tvNumberLabel, pA1);

        final EditText etNumber = ViewUtils.newTextInputEditText(context);
        etNumber.setText("" + options.getNumber());
        ViewUtils.moveCursorToEndPosted(etNumber);
        // TYPE_CLASS_NUMBER without the signed flag accepts digits only, so no minus sign can be
        // typed.
        etNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
        layoutNumber.addView(etNumber, pA1);

        TextView tvSpace0 = ViewUtils.newStartAlignedTextView(context);
        tvSpace0.setTextColor(tvSpace0.getTextColors().withAlpha(128));
        tvSpace0.setText(LocaleManager.getString2(context, 307));
        ViewUtils.setTextSizeRes(tvSpace0, R.dimen.base_text_small_size);
        layoutMain.addView(tvSpace0);

        // Token Transform Name
        TextView tvTokenTransform = ViewUtils.newStartAlignedTextView(context);
        tvTokenTransform.setTextColor(tvTokenTransform.getTextColors().withAlpha(128));
        // Hint line showing a token written with a bracketed transform, next to its localized
        // explanation.
        tvTokenTransform.setText("{#name[0,5]#} : " + LocaleManager.getString2(context, 308));
        ViewUtils.setTextSizeRes(tvTokenTransform, R.dimen.base_text_small_size);
        tvTokenTransform.setPaddingRelative(LocaleManager.dpToPx(context, 16), 0, 0, 0);
        layoutMain.addView(tvTokenTransform);

        dlg.setTitleAndMessage(LocaleManager.getString2(context, 299), null);

        // Only button 1 gets a label; the click handler below closes the dialog for any button.
        dlg.setButtonLabel(1, LocaleManager.getString2(context, 47));

        dlg.setListOptions(1, 2L, items, -1);
        dlg.setChoiceListener(new MessageDialog.ChoiceListener() {
            public void onChoiceSelected(MessageDialog dialog, int which) {
                // The dialog closes before the token is inserted; an error from insertToken is
                // printed and ignored.
                dialog.dismiss3();
                try {
                    // Inserts the text of the item at the chosen index.
                    options.insertToken(items.get(which).text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dlg.setContentView(layoutMain, true);

        dlg.setButtonClickListener(new MessageDialog.ButtonClickListener() {
            @Override
            public void onButtonClicked(MessageDialog dlg, int id) {
                dlg.dismiss3();
            }

        });

        // The counter is saved on every close, whether by choosing a token, pressing the button or
        // any other dismissal. The field is parsed with 0 passed as the default.
        dlg.setDismissCallback(new MessageDialog.DismissCallback() {
            public void onDialogDismissed(MessageDialog dialog) {
                if (options.showsNumbers()) {
                    try {
                        options.setNumber(ViewUtils.parseLongOrDefault(etNumber, 0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        dlg.setSizeLimits(420, 0);
        dlg.show();
    }


    /**
     * Hooks the token picker uses. Three flags choose which token groups and the counter row
     * appear, getNumber and setNumber read and store the counter, and insertToken receives the
     * picked token.
     */
    public interface TemplateOptions {
        public boolean showsNumbers();

        public boolean showsName();

        public boolean showsExif();

        public long getNumber();

        public void setNumber(long number);

        public void insertToken(String token);
    }

}
