/*
 * Static helpers that check whether a practice exists with steps, open a feedback mail chooser and
 * read the newest history entry.
 */
package net.selmetia.avi.app.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import net.selmetia.avi.app.Practice;
import net.selmetia.avi.app.PracticeService;
import net.selmetia.avi.app.R;
import net.selmetia.avi.app.SharedPreferencesCompat;

public class Utils {

    public static boolean isPracticeHasSteps(int practiceId) {
        Practice practice = PracticeService.getPracticeById(practiceId);
        // False both for an unknown id and for a practice with no steps.
        return practice != null && !practice.getSteps().isEmpty();
    }

    /**
     * Opens the user's mail app with a subject naming the app; the user picks the address.
     */
    public static void sendFeedbackMailIntent(Activity activity) {
        // The bare "mailto:" sets no recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + ": " + activity.getString(R.string.action_feedback));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.action_feedback)));
    }

    /**
     * The newest entry, which saveHistory puts first.
     */
    public static String getLastHistoryElement(SharedPreferences sharedPref, String key) {
        // Throws IndexOutOfBoundsException when the history is empty, so callers must know an
        // entry exists.
        return SharedPreferencesCompat.getStringList(sharedPref, key).get(0);
    }
}
