/*
 * Offers plain text to any app that accepts it, through a system chooser titled with the share
 * action string.
 */
package net.selmetia.avi.app.util;

import android.app.Activity;
import android.content.Intent;

import net.selmetia.avi.app.R;

public class ShareUtils {

    public static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_share)));
    }
}
