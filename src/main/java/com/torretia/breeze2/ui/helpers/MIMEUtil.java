/*
 * Static helpers for attachment MIME types that keep no state. One picks an icon for a file from
 * the activities the package manager finds for it. Another rejects type strings that are malformed
 * or only the generic octet-stream type. A third guesses a type from the extension of a file name,
 * falling back to octet-stream.
 */
package com.torretia.breeze2.ui.helpers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.torretia.breeze2.R;
import com.torretia.breeze2.service.Logger;

import java.io.File;
import java.util.regex.Pattern;

public class MIMEUtil {
    /**
     * The type and subtype are made of letters, digits, '.', '-' or '+', and either may be empty.
     * They are followed by any number of ';'-separated parameters, with spaces allowed before each
     * ';'.
     */
    static final String MIME_REGEX = "[a-zA-Z0-9\\.\\-\\+]*/[a-zA-Z0-9\\.\\-\\+]*( *;[^;]*)*";
    static final Pattern MIME_MATCHER = Pattern.compile(MIME_REGEX);
    /**
     * This is 1024 * 1024 * 1024 bytes, that is 1 GiB.
     */
    public static final long MAX_ATTACHMENT_SIZE = (1024 * 1024 * 1024);
    public static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    public static void setIcon(String filename, String mime, ImageView imageView, PackageManager pm) {
        Intent getAttachmentIntent = new Intent(Intent.ACTION_VIEW);
        if (filename != null) {
            getAttachmentIntent.setData(Uri.fromFile(new File(filename)));
        } else {
            getAttachmentIntent.setData(Uri.fromParts("file", "", null));
        }
        getAttachmentIntent.setType(mime);
        imageView.setVisibility(View.VISIBLE);
        // With no package manager nothing can be queried, so the generic file icon is shown
        // straight away.
        if (pm == null) {
            imageView.setImageDrawable(imageView.getResources().getDrawable(R.drawable.ic_custom_generic_file));
            return;
        }
        try {
            // The icon of the first activity returned is used. An empty result falls through to
            // the generic file icon below.
            for (ResolveInfo matchingResolveInfo : pm.queryIntentActivities(getAttachmentIntent, 0)) {
                imageView.setImageDrawable(matchingResolveInfo.loadIcon(pm));
                return;
            }
        } catch (NullPointerException e) {
            // A NullPointerException thrown while querying or loading the icon is logged, and the
            // view still ends with the generic icon.
            Logger.get().log(MIMEUtil.class.getName(), "Ignoring exception loading icon for attachment", e);
        }
        imageView.setImageDrawable(imageView.getResources().getDrawable(R.drawable.ic_custom_generic_file));
    }

    public static boolean isBogusMimeType(String mime) {
        // matches() needs the whole string to fit the pattern, so "text/plain" passes and "text
        // plain" fails. A null argument throws NullPointerException.
        return !MIME_MATCHER.matcher(mime).matches() || mime.equals(DEFAULT_MIME_TYPE);
    }

    public static String guessMimeType(String filename) {
        String type = DEFAULT_MIME_TYPE;

        // Only the text after the last dot counts, so "a.tar.gz" is looked up as "gz". A name with
        // no dot returns the default at once.
        int lastDotIdx = filename.lastIndexOf('.');
        if (lastDotIdx == -1)
            return type;
        String extension = filename.substring(lastDotIdx + 1);
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        // The map returns null for extensions it does not know, and that is turned back into the
        // default.
        if (type == null)
            type = DEFAULT_MIME_TYPE;
        return type;
    }
}
