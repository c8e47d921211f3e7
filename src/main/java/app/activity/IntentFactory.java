/*
 * Builds the Intent objects for sharing text or files, viewing a file and composing mail. Each
 * method returns a new Intent that the caller starts. Every intent that carries a content Uri adds
 * the read-grant flag so the receiving app can open it. The plain-text share and the mailto intent
 * carry no stream and so grant nothing.
 */
package app.activity;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * Builds the share, view and e-mail intents the screens start. Stream intents grant read
 * permission to the receiver.
 */
public class IntentFactory {

    /**
     * Shares plain text, e.g. the image information of the editor.
     */
    public static Intent createShareIntent(String text) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    public static Intent createShareIntent(String mimeType, Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Intent createShareIntent(String mimeType, ArrayList<Uri> uris) {
        // ACTION_SEND_MULTIPLE with a parcelable list is what carries several streams; the one
        // mimeType is declared for the whole list.
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mimeType);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static Intent createViewIntent(String mimeType, Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * A null attachment sends the message alone.
     */
    public static Intent createEmailIntent(String address, String subject, String message, Uri attachment) {
        // An attachment needs ACTION_SEND with a MIME type, because SENDTO carries no stream;
        // without one, SENDTO with a bare mailto: Uri offers only apps that handle mail.
        final Intent intent = new Intent(attachment != null ? Intent.ACTION_SEND : Intent.ACTION_SENDTO);
        if (attachment != null) {
            intent.setType("message/rfc822");
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setData(Uri.parse("mailto:"));
        }
        // EXTRA_EMAIL expects a String array, so the single address is wrapped in a one-element
        // array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        return intent;
    }
}
