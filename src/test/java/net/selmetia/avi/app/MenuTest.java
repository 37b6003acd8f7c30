/*
 * Drives the options menu of MainActivity under Robolectric and checks what each item leads to:
 * the practice chooser, the history list, the settings dialog, and the share and feedback intents.
 * The static helpers open, row and tapRow reach the dialogs the way a user would, so every test
 * goes through the same path: launch, click a menu item, drain the main looper, then act on the
 * newest dialog. Launching, running a practice and reading step views all come from
 * MainActivityTest. Practices, history and settings are saved by the app itself, so later steps of
 * a test see what earlier steps stored.
 */
package net.selmetia.avi.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import static net.selmetia.avi.app.MainActivityTest.image;
import static net.selmetia.avi.app.MainActivityTest.launch;
import static net.selmetia.avi.app.MainActivityTest.runAndStop;
import static net.selmetia.avi.app.MainActivityTest.seconds;
import static net.selmetia.avi.app.MainActivityTest.sounds;
import static net.selmetia.avi.app.MainActivityTest.step;
import static net.selmetia.avi.app.MainActivityTest.userSets;
import static net.selmetia.avi.app.MainActivityTest.vibrator;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4 to 7: what MainActivity's menu opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Used only to read string resources for the toast, message and intent checks.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Clicks the menu item, then drains the main looper so the dialog it shows is already built.
     * The result is whatever dialog was shown last, and the cast fails if that is not an
     * AlertDialog.
     */
    static AlertDialog open(MainActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static View row(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // getChildAt counts only the rows on screen, so the adapter position is shifted by the
        // first visible one. If position 2 is wanted and row 1 is the first visible, this returns
        // child 1. A row scrolled out of view gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void tapRow(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The id comes from the adapter so the click listener gets the same id a real tap would
        // carry. In the chooser that id is the practice id.
        list.performItemClick(row(dialog, position), position, list.getAdapter().getItemId(position));
        // The switch runs through posted work, so the looper is drained before the caller checks
        // the title.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chooserListsPracticesAndSwitchesToTheTappedOne() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        AlertDialog dialog = open(activity, R.id.action_choose);
        assertEquals(2, dialog.getListView().getCount());
        assertEquals("Square breathing", ((TextView) row(dialog, 1).findViewById(R.id.practice_name)).getText().toString());
        // Row 1 carries id 1, which is the practice id tapRow passes on.
        assertEquals(1, dialog.getListView().getAdapter().getItemId(1));
        tapRow(dialog, 1);
        assertEquals("Square breathing", activity.getTitle().toString());
        // The steps layout is rebuilt for the new practice, which has four step rows.
        assertEquals(4, ((android.widget.LinearLayout) activity.findViewById(R.id.stepsLayout)).getChildCount());
        controller.pause().stop().destroy();
        // A fresh launch after the first activity is destroyed still shows the chosen practice, so
        // the choice has been stored.
        assertEquals("Square breathing", launch().get().getTitle().toString());
    }

    @Test
    public void practiceWithoutStepsIsRefused() {
        MainActivity activity = launch().get();
        // The new practice has an empty step string and becomes row 2, after the two practices
        // already listed.
        PracticeService.savePractice(activity, new Practice(5, "Empty", "", 4));
        AlertDialog dialog = open(activity, R.id.action_choose);
        tapRow(dialog, 2);
        assertEquals(app.getString(R.string.no_one_step), ShadowToast.getTextOfLatestToast());
        // A refused practice leaves the current one in place.
        assertEquals("Alternate nostril breathing", activity.getTitle().toString());
    }

    @Test
    public void deletingTheShownPracticeShowsTheFirstRemaining() {
        MainActivity activity = launch().get();
        AlertDialog dialog = open(activity, R.id.action_choose);
        row(dialog, 0).findViewById(R.id.delete_practice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The deleted row leaves the list at once, but the title only changes after the dialog is
        // dismissed.
        assertEquals(1, dialog.getListView().getCount());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Square breathing", activity.getTitle().toString());
        // Reloading from storage shows that practice 0 is gone there as well, not only from the
        // list.
        PracticeService.loadAllPractices(app);
        assertNull(PracticeService.getPracticeById(0));
        assertEquals(1, PracticeService.getPractices().size());

        dialog = open(activity, R.id.action_choose);
        row(dialog, 0).findViewById(R.id.delete_practice).performClick();
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the last practice leads to a toast and to the editor, so a new practice can be
        // made.
        assertEquals(app.getString(R.string.no_one_practices), ShadowToast.getTextOfLatestToast());
        assertEquals(AddEditPracticeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void choosingAnotherPracticeDuringARunEndsIt() {
        MainActivity activity = launch().get();
        activity.findViewById(R.id.startButton).performClick();
        seconds(2);
        tapRow(open(activity, R.id.action_choose), 1);
        assertEquals("Square breathing", activity.getTitle().toString());
        // Switching practice ends the run, and the two-second entry is written to the history of
        // practice 0.
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getString("net.selmetia.avi.app.history0", "").endsWith("Level 00:02||"));
        // The level picker is enabled again once the run has ended.
        assertTrue(activity.findViewById(R.id.levelPicker).isEnabled());
    }

    @Test
    public void editClosesTheChooserAndOpensTheEditor() {
        MainActivity activity = launch().get();
        AlertDialog dialog = open(activity, R.id.action_choose);
        row(dialog, 1).findViewById(R.id.edit_practice).performClick();
        // The chooser closes without draining the looper, so it is dismissed synchronously.
        assertFalse(dialog.isShowing());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddEditPracticeActivity.class.getName(), started.getComponent().getClassName());
        // The editor gets the id of the tapped practice in the "Practice" extra.
        assertEquals(1, started.getIntExtra("Practice", -1));
    }

    @Test
    public void historyShowsEachPracticesOwnEntriesNewestFirst() {
        MainActivity activity = launch().get();
        AlertDialog empty = open(activity, R.id.action_history);
        // With no history the dialog shows a single message instead of a list.
        assertEquals(app.getString(R.string.no_history), ((TextView) empty.findViewById(android.R.id.message)).getText().toString());
        empty.dismiss();
        runAndStop(activity, 1);
        runAndStop(activity, 2);
        AlertDialog chooser = open(activity, R.id.action_choose);
        tapRow(chooser, 1);
        runAndStop(activity, 3);
        AlertDialog history = open(activity, R.id.action_history);
        assertEquals(1, history.getListView().getCount());
        // Each history entry ends with the length of its run, so 00:03 marks the run started by
        // runAndStop with 3.
        assertTrue(((String) history.getListView().getItemAtPosition(0)).endsWith("00:03"));
        history.dismiss();
        tapRow(open(activity, R.id.action_choose), 0);
        history = open(activity, R.id.action_history);
        assertEquals(2, history.getListView().getCount());
        // Position 0 holds 00:02, the newer of the two runs, which shows newest-first order.
        assertTrue(((String) history.getListView().getItemAtPosition(0)).endsWith("00:02"));
        // This checks the text of the drawn row, not only the adapter item.
        assertTrue(((TextView) row(history, 1)).getText().toString().endsWith("00:01"));
    }

    @Test
    public void settingsPreviewAtOnceAndApplyFromTheNextRun() throws Exception {
        MainActivity activity = launch().get();
        AlertDialog settings = open(activity, R.id.action_settings);
        settings.findViewById(R.id.naturalStyle1).performClick();
        // The step image changes while the dialog is still open, before anything is saved.
        assertEquals(R.mipmap.right_in, image(step(activity, 0), R.id.step_image));
        settings.findViewById(R.id.mirrorOnCheckBox).performClick();
        assertEquals(R.mipmap.left_in, image(step(activity, 0), R.id.step_image));
        settings.findViewById(R.id.soundGroup1).performClick();
        settings.findViewById(R.id.displayOnCheckBox).performClick();
        userSets((android.widget.NumberPicker) settings.findViewById(R.id.vibrationLength), 300);
        settings.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        settings = open(activity, R.id.action_settings);
        // On reopening, each control shows the value saved when the dialog was dismissed.
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.naturalStyle1)).isChecked());
        assertFalse(((android.widget.CheckBox) settings.findViewById(R.id.mirrorOnCheckBox)).isChecked());
        assertTrue(((android.widget.RadioButton) settings.findViewById(R.id.soundGroup1)).isChecked());
        assertFalse(((android.widget.CheckBox) settings.findViewById(R.id.displayOnCheckBox)).isChecked());
        assertEquals(300, ((android.widget.NumberPicker) settings.findViewById(R.id.vibrationLength)).getValue());
        settings.dismiss();

        // Vibration is switched on so that the saved vibration length of 300 ms can be checked on
        // the next run.
        activity.findViewById(R.id.vibrateOnOff).performClick();
        runAndStop(activity, 1);
        ShadowSoundPool sounds = sounds(activity);
        // Sound group 1 plays the step sound, and the other group's sound stays silent.
        assertTrue(sounds.wasResourcePlayed(R.raw.step));
        assertFalse(sounds.wasResourcePlayed(R.raw.step2));
        assertEquals(300, vibrator().getMilliseconds());

        settings = open(activity, R.id.action_settings);
        settings.findViewById(R.id.disableSoundCheckBox).performClick();
        settings.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the sounds from the earlier run, so the next checks cover only the run with sound
        // disabled.
        sounds.clearPlayed();
        runAndStop(activity, 1);
        assertFalse(sounds.wasResourcePlayed(R.raw.step));
        assertFalse(sounds.wasResourcePlayed(R.raw.second));
    }

    @Test
    public void shareAndFeedbackStartTheirIntents() {
        MainActivity activity = launch().get();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // The started intent is a chooser, and the actual send intent sits inside it under
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(app.getString(R.string.share_text) + app.getString(R.string.share_text_ending), share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A bare mailto: address leaves the choice of recipient to the mail app.
        assertEquals("mailto:", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(app.getString(R.string.app_name)));
    }
}
