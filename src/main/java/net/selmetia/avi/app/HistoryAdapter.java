package net.selmetia.avi.app;

import android.app.Activity;
import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * One row for each entry of a practice's history, in stored order: newest first.
 */
public class HistoryAdapter extends ArrayAdapter<String> {

    public HistoryAdapter(Activity activity, String historyKey) {
        super(activity, android.R.layout.simple_list_item_1,
                SharedPreferencesCompat.getStringList(activity.getPreferences(Context.MODE_PRIVATE), historyKey));
    }
}
