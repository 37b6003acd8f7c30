/*
 * Robolectric tests of MainActivity: its practice display, the timed run, history and stored
 * settings. Time moves only through the main looper: idle runs what is due now, and idleFor
 * advances the clock, so ticks are deterministic. The static helpers are shared with the other
 * test classes. prefs opens the same preference file that MainActivity's getPreferences uses, so
 * tests can seed and read its settings and history.
 */
package net.selmetia.avi.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowVibrator;

import android.media.SoundPool;
import android.os.Vibrator;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 to 3 through MainActivity as Android starts it, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);

    static ActivityController<MainActivity> launch() {
        // setup creates, starts and resumes the activity; visible attaches its window so views are
        // laid out.
        return Robolectric.buildActivity(MainActivity.class).setup().visible();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static NumberPicker picker(View view, int id) {
        return view.findViewById(id);
    }

    static int image(View view, int id) {
        ImageView image = view.findViewById(id);
        // The drawable's shadow records the resource it was created from; 0 means no image.
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    static View step(MainActivity activity, int index) {
        return ((LinearLayout) activity.findViewById(R.id.stepsLayout)).getChildAt(index);
    }

    /** Changes a picker as a user does, so its listener hears of it. */
    static void userSets(NumberPicker picker, int value) {
        // NumberPicker.setValue does not notify the listener, so the registered listener is called
        // by hand with the old and new values.
        int old = picker.getValue();
        picker.setValue(value);
        if (shadowOf(picker).getOnValueChangeListener() != null) {
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        }
    }

    static void seconds(int seconds) {
        // Runs every task posted to run within the given seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void runAndStop(MainActivity activity, int seconds) {
        activity.findViewById(R.id.startButton).performClick();
        // Runs the tick posted at start before any time passes.
        shadowOf(Looper.getMainLooper()).idle();
        seconds(seconds);
        activity.findViewById(R.id.startButton).performClick();
    }

    @Test
    public void firstStartShowsPracticeZero() {
        MainActivity activity = launch().get();
        assertEquals("Alternate nostril breathing", activity.getTitle().toString());
        // A hold shows no second line.
        String[][] shown = {{"Inhale", "left nostril", "4"}, {"Hold", "", "16"}, {"Exhale", "right nostril", "8"}};
        for (int i = 0; i < shown.length; i++) {
            View step = step(activity, i);
            assertEquals(shown[i][0], text(step, R.id.step_text));
            assertEquals(shown[i][1], text(step, R.id.step_text_2nd_line));
            assertEquals(Integer.parseInt(shown[i][2]), picker(step, R.id.step_length).getValue());
        }
        // mirror is on by default, so the left nostril shows the right nostril's image
        assertEquals(R.drawable.ic_nostril_right_in, image(step(activity, 0), R.id.step_image));
        assertEquals(4, picker(activity.getWindow().getDecorView(), R.id.levelPicker).getValue());
        assertEquals(30, picker(activity.getWindow().getDecorView(), R.id.pickerLength).getValue());
    }

    @Test
    public void oldUnsuffixedKeysMoveToPracticeZero() {
        // Old data under unsuffixed keys, with single "|" separators, and a stored active practice
        // of 1.
        prefs.edit().putString("net.selmetia.avi.app.history", "2020 01-Jan 4 Level 01:00|2019 01-Jan 4 Level 02:00|")
                .putInt("net.selmetia.avi.app.level", 8).putInt(MainActivity.ACTIVE_PRACTICE, 1).commit();
        MainActivity activity = launch().get();
        // Even so, the screen shows practice zero, with level 8 taken from the old key.
        assertEquals("Alternate nostril breathing", activity.getTitle().toString());
        assertEquals(8, picker(activity.getWindow().getDecorView(), R.id.levelPicker).getValue());
        // Each old "|" now stands as "||", under the key suffixed with the practice id 0.
        assertEquals("2020 01-Jan 4 Level 01:00||2019 01-Jan 4 Level 02:00||", prefs.getString("net.selmetia.avi.app.history0", null));
        assertFalse(prefs.contains("net.selmetia.avi.app.history"));
        assertFalse(prefs.contains("net.selmetia.avi.app.level"));
    }

    static ShadowSoundPool sounds(MainActivity activity) throws Exception {
        // Reads the private sound pool by reflection to reach its shadow.
        Field field = MainActivity.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        return shadowOf((SoundPool) field.get(activity));
    }

    static ShadowVibrator vibrator() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE));
    }

    List<String> history(int practiceId) {
        // Each practice's history lives under the base key with its id appended.
        return SharedPreferencesCompat.getStringList(prefs, "net.selmetia.avi.app.history" + practiceId);
    }

    @Test
    public void runTicksChangesStepsAndEachEndSavesHistory() throws Exception {
        prefs.edit().putInt(MainActivity.VIBRATION_LENGTH_KEY, 250).commit();
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        activity.findViewById(R.id.vibrateOnOff).performClick();
        // Switching vibration on gives a 70 ms buzz; the start of the run then uses the stored 250
        // ms.
        assertEquals(70, vibrator().getMilliseconds());
        activity.findViewById(R.id.startButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(250, vibrator().getMilliseconds());
        assertEquals("4", text(screen, R.id.countDownTextView));
        assertEquals("00:00", text(screen, R.id.timeText));
        // Mirror is on, so the left-nostril inhale shows the right-nostril big image.
        assertEquals(R.drawable.big_nostril_right_in, image(screen, R.id.stepViewCurrent));
        assertEquals(R.drawable.ic_stop, shadowOf(((ImageView) activity.findViewById(R.id.startButton)).getDrawable()).getCreatedFromResId());
        assertFalse(picker(screen, R.id.levelPicker).isEnabled());
        assertFalse(picker(step(activity, 0), R.id.step_length).isEnabled());
        assertTrue(sounds(activity).wasResourcePlayed(R.raw.step2));
        seconds(3);
        // The inhale lasts 4 seconds at level 4, so after 3 seconds the countdown reads 1, and one
        // second later the 16-second hold begins.
        assertEquals("1", text(screen, R.id.countDownTextView));
        assertEquals("00:03", text(screen, R.id.timeText));
        assertTrue(sounds(activity).wasResourcePlayed(R.raw.second2));
        seconds(1);
        assertEquals("16", text(screen, R.id.countDownTextView));
        // the two big image views swap roles on each step change
        assertEquals(R.drawable.big_retain, image(screen, R.id.stepViewPrev));
        activity.findViewById(R.id.startButton).performClick();
        // Stopping saves one entry ending with the level and the elapsed 00:04, and re-enables the
        // pickers.
        assertEquals(1, history(0).size());
        assertTrue(history(0).get(0), history(0).get(0).endsWith("4 Level 00:04"));
        assertTrue(picker(screen, R.id.levelPicker).isEnabled());
        assertTrue(picker(step(activity, 0), R.id.step_length).isEnabled());
        assertEquals("", text(screen, R.id.countDownTextView));

        activity.findViewById(R.id.startButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        seconds(2);
        activity.onBackPressed();
        // Back during a run saves a second entry first in the list, then finishes the activity.
        assertEquals(2, history(0).size());
        assertTrue(history(0).get(0), history(0).get(0).endsWith("00:02"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void destroyingTheScreenEndsTheRun() {
        ActivityController<MainActivity> controller = launch();
        View screen = controller.get().getWindow().getDecorView();
        controller.get().findViewById(R.id.startButton).performClick();
        seconds(2);
        controller.pause().stop().destroy();
        seconds(3);
        // The time stayed at 00:02 after destroy, and that run was saved.
        assertEquals("00:02", text(screen, R.id.timeText));
        assertTrue(history(0).get(0).endsWith("Level 00:02"));
    }

    @Test
    public void eachNewStepIsScrolledIntoView() {
        MainActivity activity = launch().get();
        LinearLayout row = activity.findViewById(R.id.stepsLayout);
        HorizontalScrollView scroll = (HorizontalScrollView) row.getParent();
        // Ten one-second steps drive a wrapper built straight on the screen's row.
        Practice tenSteps = new Practice(7, "Ten steps", "", 4);
        for (int i = 0; i < 10; i++) {
            tenSteps.addStep(new Step(1, false, Step.BreathState.inhale, Step.BreathWay.nose));
        }
        PracticeWrapper practice = new PracticeWrapper(tenSteps, row, activity);
        shadowOf(Looper.getMainLooper()).idle();
        for (int index = 0; index < 10; index++) {
            practice.nextTick();
            seconds(1);
            // what a drawn frame does: the smooth scroll goes on to its end
            scroll.computeScroll();
            View current = step(activity, index);
            // The current step lies wholly inside the scrolled window.
            assertTrue("step " + index, current.getLeft() >= scroll.getScrollX() && current.getRight() <= scroll.getScrollX() + scroll.getWidth());
        }
    }

    @Test
    public void timeLimitEndsTheRun() {
        MainActivity activity = launch().get();
        View screen = activity.getWindow().getDecorView();
        // A 1-minute limit: after 65 seconds the time reads 01:00, one entry is saved and the
        // pickers are enabled again.
        userSets(picker(screen, R.id.pickerLength), 1);
        activity.findViewById(R.id.startButton).performClick();
        seconds(65);
        assertEquals("01:00", text(screen, R.id.timeText));
        assertEquals(1, history(0).size());
        assertTrue(picker(screen, R.id.levelPicker).isEnabled());
    }

    @Test
    public void levelAndStepPickersSetLengthsAndStartStoresThem() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        View screen = activity.getWindow().getDecorView();
        userSets(picker(screen, R.id.levelPicker), 8);
        // Lengths scale with the level: at level 4 the steps are 4, 16 and 8, so level 8 doubles
        // them to 8, 32 and 16.
        assertEquals(8, picker(step(activity, 0), R.id.step_length).getValue());
        assertEquals(32, picker(step(activity, 1), R.id.step_length).getValue());
        assertEquals(16, picker(step(activity, 2), R.id.step_length).getValue());
        // A hand-set step length of 2 applies to this run: the countdown reads 2, then 32 for the
        // hold.
        userSets(picker(step(activity, 0), R.id.step_length), 2);
        userSets(picker(screen, R.id.pickerLength), 5);
        activity.findViewById(R.id.vibrateOnOff).performClick();
        activity.findViewById(R.id.startButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", text(screen, R.id.countDownTextView));
        seconds(2);
        assertEquals("32", text(screen, R.id.countDownTextView));
        activity.findViewById(R.id.startButton).performClick();
        controller.pause().stop().destroy();

        MainActivity again = launch().get();
        View screenAgain = again.getWindow().getDecorView();
        assertEquals(8, picker(screenAgain, R.id.levelPicker).getValue());
        assertEquals(5, picker(screenAgain, R.id.pickerLength).getValue());
        assertTrue(prefs.getBoolean(MainActivity.VIBRATION_KEY, false));
        // After relaunch, level, run length and vibration are restored, but step 0 is back to the
        // level's 8, not the hand-set 2.
        assertEquals(8, picker(step(again, 0), R.id.step_length).getValue());
    }

    @Test
    public void longHistoryIsCutAtAnEntrySeparator() {
        StringBuilder old = new StringBuilder();
        // Each entry is 27 characters with its separator, giving a history of over 6000
        // characters.
        while (old.length() < 6000) {
            old.append("2020 01-Jan 4 Level 01:00||");
        }
        prefs.edit().putString("net.selmetia.avi.app.history0", old.toString()).commit();
        runAndStop(launch().get(), 1);
        String stored = prefs.getString("net.selmetia.avi.app.history0", "");
        // After one run the stored history is cut to under 5100 characters and ends on a whole
        // entry, with no separator left over.
        assertTrue(stored.length() < 5100);
        assertTrue(stored.endsWith("2020 01-Jan 4 Level 01:00"));
    }

    @Test
    public void cycleSwapsNostrilsEveryOtherCycle() {
        MainActivity activity = launch().get();
        Practice template = PracticeService.getPracticeById(0);
        LinearLayout row = activity.findViewById(R.id.stepsLayout);
        PracticeWrapper practice = new PracticeWrapper(template, row, activity);
        assertEquals(3, row.getChildCount());
        // Step starts at level 4: 0 inhale, 4 hold, 20 exhale, then 28 begins the next 28-second
        // cycle, and 56 the one after.
        int[] starts = {0, 4, 20, 28, 32, 48, 56};
        int next = 0;
        for (int tick = 0; tick < 57; tick++) {
            boolean stepStarts = practice.nextTick();
            assertEquals("tick " + tick, tick == starts[next], stepStarts);
            if (stepStarts) {
                next++;
            }
            Step.BreathWay inhaleWay = practice.getSteps().get(0).getBreathWay();
            Step.BreathWay exhaleWay = practice.getSteps().get(2).getBreathWay();
            // The nostrils swap for the second cycle, ticks 28 to 55, and swap back at 56.
            boolean secondCycle = tick >= 28 && tick < 56;
            assertEquals("tick " + tick, secondCycle ? Step.BreathWay.nostrilRight : Step.BreathWay.nostrilLeft, inhaleWay);
            assertEquals("tick " + tick, secondCycle ? Step.BreathWay.nostrilLeft : Step.BreathWay.nostrilRight, exhaleWay);
        }
        // The wrapper works on its own steps, so the template practice keeps its nostril and
        // length.
        assertEquals(Step.BreathWay.nostrilLeft, template.getSteps().get(0).getBreathWay());
        practice.setCustomLevel(2);
        // Custom level 2 on a level-4 practice halves the 4-second inhale to 2.
        assertEquals(2, practice.getSteps().get(0).getLength());
        assertEquals(4, template.getSteps().get(0).getLength());
    }
}
