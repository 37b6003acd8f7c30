/*
 * Lists the practices for the chooser by reading PracticeService's shared list on every call, so
 * it keeps no copy of its own. Delete removes and persists a practice, then refreshes the list.
 * Edit closes the chooser dialog and opens the editor with the practice's id.
 */
package net.selmetia.avi.app;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The chooser's rows: a practice's name and description, with controls to edit and delete it.
 */
public class PracticeAdapter extends BaseAdapter {
    private final Activity activity;
    /**
     * Must be set before any edit click, because the click dismisses it without a null check.
     */
    private AlertDialog dialog;

    public PracticeAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * The dialog that an edit closes before the editor opens.
     */
    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public int getCount() {
        // Count and items come from the live list, so a deletion shows after notifyDataSetChanged.
        return PracticeService.getPractices().size();
    }

    @Override
    public Practice getItem(int position) {
        return PracticeService.getPractices().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the practice id, not its position.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row gets new listeners on every bind, so they capture this row's practice
        // rather than an older one.
        View row = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.practice_row, parent, false);
        final Practice practice = getItem(position);
        ((TextView) row.findViewById(R.id.practice_name)).setText(practice.getName());
        ((TextView) row.findViewById(R.id.practice_description)).setText(practice.getDescription());
        row.findViewById(R.id.delete_practice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PracticeService.deletePractice(activity, practice.getId());
                // Makes the list read the count again now that one practice is gone.
                notifyDataSetChanged();
            }
        });
        row.findViewById(R.id.edit_practice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(activity, AddEditPracticeActivity.class);
                intent.putExtra("Practice", practice.getId());
                activity.startActivity(intent);
            }
        });
        return row;
    }
}
