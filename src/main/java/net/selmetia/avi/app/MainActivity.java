/*
 * Runs a timed practice session: the user picks a practice, a level and a minute limit, then a
 * once-a-second tick on a main-thread Handler advances the practice, plays a sound, can vibrate
 * and cross-fades the step images. Settings, the per-practice level and history, the active
 * practice id and the limit live in the activity's private SharedPreferences. onCreate loads
 * practices, moves values from unsuffixed keys, resolves the active practice and only then wires
 * the level picker and the sound pool. Starting a run locks the pickers; stopping it saves a
 * history entry and unlocks them. Menu items open dialogs to choose a practice, view history and
 * edit settings.
 */
package net.selmetia.avi.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;
import java.util.TimerTask;
import java.util.regex.Pattern;

import kankan.wheel.widget.WheelView;

import net.selmetia.avi.app.util.ShareUtils;
import net.selmetia.avi.app.util.Utils;

/**
 * A run is active exactly while countTimerTask is non-null; the start button, stopTicking and the
 * back key all rely on that.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Created while the activity is constructed on the main thread, so every posted tick runs on
     * the UI thread and may touch views directly.
     */
    private Handler handler = new Handler();

    private ImageButton startButton;
    private TextView timeText;
    private PracticeWrapper practice;
    private TextView countDownText;
    private ImageButton vibrationButton;
    private PickerWrapper timePicker;
    private PickerWrapper levelPicker;
    private SharedPreferences sharedPref;
    /**
     * In-memory toggle state; it is written to preferences only when a run starts, so a toggle
     * followed by leaving without starting is not kept.
     */
    private boolean vibrationOn;
    /**
     * Sound ids from SoundPool.load; the "1" pair plays for sound group 1 and the "2" pair for any
     * other group.
     */
    private int secondSound1;
    private int stepSound1;
    private int secondSound2;
    private int stepSound2;
    private SoundPool soundPool;

    /**
     * Upper bound on streams the SoundPool plays at the same time.
     */
    private static final int MAX_STREAMS = 7;

    /**
     * These two views swap roles on every step change, one fading in while the other fades out, so
     * the field names do not stay tied to the layout ids.
     */
    private ImageView stepViewCurrent;
    private ImageView stepViewPrev;
    private ImageView stepPartialityView;
    private CountTimerTask countTimerTask;
    /**
     * Id of the shown practice, stored under ACTIVE_PRACTICE; level and history keys take their
     * suffix from practice.getId().
     */
    private int activePractice;
    public static final String PURCHASE = "premium";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Practices must be loaded before any PracticeService lookup below.
        PracticeService.loadAllPractices(this);
        timePicker = new PickerWrapper(findViewById(R.id.pickerLength), this);
        levelPicker = new PickerWrapper(findViewById(R.id.levelPicker), this);
        startButton = findViewById(R.id.startButton);
        timeText = findViewById(R.id.timeText);
        countDownText = findViewById(R.id.countDownTextView);
        vibrationButton = findViewById(R.id.vibrateOnOff);
        stepViewCurrent = findViewById(R.id.stepViewCurrent);
        stepViewPrev = findViewById(R.id.stepViewPrev);
        stepPartialityView = findViewById(R.id.stepPartiality);

        sharedPref = getPreferences(Context.MODE_PRIVATE);

        vibrationOn = sharedPref.getBoolean(VIBRATION_KEY, false);

        vibrationButton.setBackgroundResource(vibrationOn ? R.drawable.ic_vibration_on : R.drawable.ic_vibration_off);

        vibrationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vibrationOn = !vibrationOn;
                vibrationButton.setBackgroundResource(vibrationOn ? R.drawable.ic_vibration_on : R.drawable.ic_vibration_off);
                ((Vibrator) MainActivity.this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(70);
            }
        });
        // Limit in minutes, range 0 to 60, default 30; 0 means the run never stops by itself.
        View viewTimerPicker = timePicker.init(this, 0, 60, sharedPref.getInt(TIMER_KEY, 30));
        if (viewTimerPicker instanceof WheelView) {
            ((WheelView) viewTimerPicker).setVisibleItems(2);
        }

        int style = getStyleFromPref();
        boolean mirror = isMirrorFromPref();
        // The image mapping is loaded before the practice view is built, so the first refreshView
        // already uses the stored style and mirror setting.
        ImageToStepMappingFactory.loadStyle(style, mirror);
        // Must run before ACTIVE_PRACTICE is read, because moving the unsuffixed values sets it to
        // 0.
        transferOldHistoryToNewFormat();
        activePractice = sharedPref.getInt(ACTIVE_PRACTICE, 0);
        // The stored id may name a practice that no longer exists; fall back to the first existing
        // one, and if none exists open the editor, whose saved practice comes back in onNewIntent.
        if (PracticeService.getPracticeById(activePractice) == null) {
            activePractice = getOtherExistingPracticeId();
            if (PracticeService.getPracticeById(activePractice) == null) {
                warnAndCreateNewPractice();
            }
        }
        // A level change re-renders the practice at once, if one is shown; the level is stored
        // only when a run starts.
        levelPicker.setOnValueChangedListener(new PickerWrapper.ValueChangeListener() {
            @Override
            public void onValueChange(int newVal) {
                if (MainActivity.this.practice != null) {
                    MainActivity.this.practice.setCustomLevel(newVal);
                    MainActivity.this.practice.refreshView();
                }
            }
        });
        // Levels 1 to 36; applying the practice sets the level stored for it, default 4.
        levelPicker.init(this, 1, 36, 4);
        if (PracticeService.getPracticeById(activePractice) != null) {
            applyNewPracticeTemplate(PracticeService.getPracticeById(activePractice));
        }
        // Volume keys then adjust the music stream the tick sounds play on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
        secondSound1 = soundPool.load(this, R.raw.second, 1);
        stepSound1 = soundPool.load(this, R.raw.step, 1);
        secondSound2 = soundPool.load(this, R.raw.second2, 1);
        stepSound2 = soundPool.load(this, R.raw.step2, 1);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button both starts and stops, depending on whether a run is active.
                if (countTimerTask != null) {
                    stopTicking();
                } else {
                    startTicking();
                }
            }
        });
        // Hides both step images until the first step change.
        setZeroAlpha();
    }

    /**
     * Defaults when a key was never written: mirror on, style 1, sound group 2, 70 ms vibration,
     * screen kept on, sound enabled.
     */
    private boolean isMirrorFromPref() {
        return sharedPref.getBoolean(MIRROR_KEY, true);
    }

    private int getStyleFromPref() {
        return sharedPref.getInt(STYLE_GROUP_KEY, 1);
    }

    private int getSoundGroupFromPref() {
        return sharedPref.getInt(SOUND_GROUP_KEY, 2);
    }

    private int getVibrationLengthFromPref() {
        return sharedPref.getInt(VIBRATION_LENGTH_KEY, 70);
    }

    private boolean isDisplayOnFromPref() {
        return sharedPref.getBoolean(DISPLAY_ON_KEY, true);
    }

    private boolean isSoundOffFromPref() {
        return sharedPref.getBoolean(SOUND_OFF_KEY, false);
    }

    /**
     * The key depends on practice, so the wrapper must already exist; for practice id 2 this reads
     * the level key ending in 2.
     */
    private int getLevel() {
        return sharedPref.getInt(getLevelKey(), 4);
    }

    /**
     * The level is read only after the new wrapper is assigned, because getLevelKey uses its id.
     * The active id is not stored here; callers save it when needed.
     */
    private void applyNewPracticeTemplate(Practice practiceTemplate) {
        // A run of the practice shown so far ends first, saving its history under its own id.
        stopTicking();
        practice = new PracticeWrapper(practiceTemplate, findViewById(R.id.stepsLayout), this);
        int level = getLevel();
        practice.setCustomLevel(level);
        levelPicker.setValue(level);
        setTitle(practice.getName());
        activePractice = practiceTemplate.getId();
        practice.refreshView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_activity_actions, menu);
        // Three menu resources are inflated into the same menu.
        inflater.inflate(R.menu.share, menu);
        inflater.inflate(R.menu.feedback, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_share:
                String text = getString(R.string.share_text) + getString(R.string.share_text_ending);
                ShareUtils.shareText(this, text);
                result = true;
                break;
            case R.id.action_feedback:
                Utils.sendFeedbackMailIntent(this);
                result = true;
                break;
            case R.id.action_choose:
                final AlertDialog.Builder practiceChooserBuilder = new AlertDialog.Builder(MainActivity.this);
                practiceChooserBuilder.setIcon(R.drawable.ic_choose_practice_color);
                practiceChooserBuilder.setTitle(R.string.your_practices);
                final PracticeAdapter adapter = new PracticeAdapter(MainActivity.this);
                practiceChooserBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Adapter ids are practice ids; a practice without steps is refused and
                        // the current one stays shown.
                        int practiceId = (int) adapter.getItemId(which);
                        if (Utils.isPracticeHasSteps(practiceId)) {
                            applyNewPracticeTemplate(PracticeService.getPracticeById(practiceId));
                            saveActivePractice();
                        } else {
                            Toast.makeText(MainActivity.this, R.string.no_one_step, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                final AlertDialog dialog = practiceChooserBuilder.create();
                adapter.setDialog(dialog);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // If the active practice no longer exists once the chooser closes, switch
                        // to the first remaining practice, or open the editor when none remains.
                        if (PracticeService.getPracticeById(activePractice) == null) {
                            activePractice = getOtherExistingPracticeId();
                            if (PracticeService.getPracticeById(activePractice) == null) {
                                warnAndCreateNewPractice();
                            } else {
                                applyNewPracticeTemplate(PracticeService.getPracticeById(activePractice));
                            }
                        }
                    }
                });
                dialog.show();
                result = true;
                break;
            case R.id.action_history:
                AlertDialog.Builder historyBuilder = new AlertDialog.Builder(MainActivity.this);
                historyBuilder.setTitle(R.string.history);
                String history = practice == null ? "" : sharedPref.getString(getHistoryKey(), "");
                // Stored history shorter than 10 characters after trimming, or no practice shown,
                // gives the empty-history message.
                if (history.trim().length() < 10) {
                    historyBuilder.setMessage(R.string.no_history);
                } else {
                    HistoryAdapter historyAdapter = new HistoryAdapter(this, getHistoryKey());
                    historyBuilder.setAdapter(historyAdapter, null);
                }
                historyBuilder.show();
                result = true;
                break;
            case R.id.action_settings:
                final AlertDialog.Builder settingsBuilder = new AlertDialog.Builder(MainActivity.this);
                settingsBuilder.setTitle(R.string.action_settings);
                View settingsView = getLayoutInflater().inflate(R.layout.settings, null);
                final CheckBox mirror = settingsView.findViewById(R.id.mirrorOnCheckBox);
                final CheckBox displayCheckBox = settingsView.findViewById(R.id.displayOnCheckBox);
                final CheckBox disableSoundCheckBox = settingsView.findViewById(R.id.disableSoundCheckBox);
                final RadioButton soundGroup1 = settingsView.findViewById(R.id.soundGroup1);
                final RadioButton style1 = settingsView.findViewById(R.id.naturalStyle1);
                RadioGroup radioGroup = settingsView.findViewById(R.id.soundStyleGroup);
                RadioGroup styleGroup = settingsView.findViewById(R.id.graphicStyleGroup);
                final PickerWrapper vibrationLength = new PickerWrapper(settingsView.findViewById(R.id.vibrationLength), this);
                // Vibration length picker in milliseconds, range 50 to 500.
                vibrationLength.init(this, 50, 500, getVibrationLengthFromPref());

                // Sound group 1 checks the first radio and any other value the second; style 0
                // checks the natural style and any other value the mnemonic one.
                radioGroup.check(getSoundGroupFromPref() == 1 ? R.id.soundGroup1 : R.id.soundGroup2);
                styleGroup.check(getStyleFromPref() == 0 ? R.id.naturalStyle1 : R.id.mnemonicStyle2);
                mirror.setChecked(isMirrorFromPref());
                displayCheckBox.setChecked(isDisplayOnFromPref());
                disableSoundCheckBox.setChecked(isSoundOffFromPref());
                // Previews the style live by reloading the image mapping on each toggle; listening
                // on style1 is enough because checking the other radio in the group unchecks it.
                CompoundButton.OnCheckedChangeListener styleChangeListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ImageToStepMappingFactory.loadStyle(style1.isChecked() ? 0 : 1, mirror.isChecked());
                        if (practice != null) {
                            practice.refreshView();
                        }
                    }
                };
                mirror.setOnCheckedChangeListener(styleChangeListener);
                style1.setOnCheckedChangeListener(styleChangeListener);

                settingsBuilder.setView(settingsView);
                // Nothing is stored while the dialog is open; every setting is written when it is
                // dismissed, however it is closed.
                settingsBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        // Mapping back: natural style gives 0, otherwise 1; sound group 1 gives 1,
                        // otherwise 2.
                        editor.putInt(STYLE_GROUP_KEY, !style1.isChecked() ? 1 : 0);
                        editor.putInt(SOUND_GROUP_KEY, !soundGroup1.isChecked() ? 2 : 1);
                        editor.putBoolean(MIRROR_KEY, mirror.isChecked());
                        editor.putBoolean(DISPLAY_ON_KEY, displayCheckBox.isChecked());
                        editor.putBoolean(SOUND_OFF_KEY, disableSoundCheckBox.isChecked());
                        editor.putInt(VIBRATION_LENGTH_KEY, vibrationLength.getValue());
                        SharedPreferencesCompat.apply(editor);
                    }
                });
                settingsBuilder.show();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;

        }

        return result;
    }

    @NonNull
    private String getTextForSharing() {
        String lastTime = timeText.getText().toString();
        if (lastTime.length() < 3) {
            lastTime = Utils.getLastHistoryElement(sharedPref, getHistoryKey());
            lastTime = lastTime.substring(lastTime.length() - 5, lastTime.length());
        }
        return getString(R.string.sharing_my_result_is) + " \"" + practice.getName() + "\", (" + getString(R.string.level_small) + " " + levelPicker.getValue() + ", " + lastTime + ")." +
                "\n" + getText(R.string.webpage).toString();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A "Practice" int extra selects a practice, -1 meaning absent; the new id is not stored
        // here, but onDestroy saves activePractice.
        int practiceId = intent.getIntExtra("Practice", -1);
        if (practiceId != -1) {
            applyNewPracticeTemplate(PracticeService.getPracticeById(practiceId));
        }
    }

    private void startTicking() {
        // A practice without steps cannot run.
        if (!Utils.isPracticeHasSteps(activePractice)) {
            Toast.makeText(MainActivity.this, R.string.no_one_step, Toast.LENGTH_LONG).show();
        } else {
            // Level (under the current practice's key), limit and vibration toggle are stored
            // before the run so they survive a restart.
            sharedPref = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(getLevelKey(), levelPicker.getValue());
            editor.putInt(TIMER_KEY, timePicker.getValue());
            editor.putBoolean(VIBRATION_KEY, vibrationOn);
            SharedPreferencesCompat.apply(editor);
            // Shows 00:00 before the first tick.
            setTimeText(0);
            countTimerTask = new CountTimerTask();
            countTimerTask.start();
            startButton.setImageResource(R.drawable.ic_stop);
            // Pickers and practice editing stay locked for the whole run.
            setPickersEnabled(false);
            if (isDisplayOnFromPref()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    private void stopTicking() {
        // Does nothing when no run is active, so both the back key and the limit check in run can
        // call it.
        if (countTimerTask != null) {
            startButton.setImageResource(R.drawable.ic_play);
            countTimerTask.stop();
            countTimerTask = null;
            setPickersEnabled(true);
            // Cleared unconditionally; the flag was added only when the display setting was on.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void setPickersEnabled(boolean enabled) {
        practice.setEnabledForModifications(enabled);
        levelPicker.setEnabled(enabled);
        timePicker.setEnabled(enabled);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A run does not outlive its screen: it ends here and its history is saved.
        stopTicking();
        if (soundPool != null) {
            soundPool.release();
        }
        saveActivePractice();
    }

    @Override
    public void onBackPressed() {
        stopTicking();
        super.onBackPressed();
    }

    private void saveActivePractice() {
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putInt(ACTIVE_PRACTICE, activePractice);
        SharedPreferencesCompat.apply(edit);
    }

    /**
     * A zero-length alpha animation from 0 to 0 with fillAfter keeps both views invisible while
     * they stay in the layout; the partiality image is cleared.
     */
    private void setZeroAlpha() {
        AlphaAnimation setAnimation = new AlphaAnimation(0, 0);
        setAnimation.setDuration(0);
        setAnimation.setFillAfter(true);
        stepViewPrev.startAnimation(setAnimation);
        stepViewCurrent.startAnimation(setAnimation);
        stepPartialityView.setImageResource(0);
    }

    private void setTimeText(int seconds) {
        // formatElapsedTime gives minutes and seconds, e.g. 754 seconds shows "12:34".
        timeText.setText(DateUtils.formatElapsedTime(seconds));
    }

    /**
     * Moves values found under the unsuffixed history and level keys to the keys ending in 0,
     * which is what getHistoryKey and getLevelKey produce for practice id 0.
     */
    private void transferOldHistoryToNewFormat() {
        String oldHistoryReport = sharedPref.getString("net.selmetia.avi.app.history", null);
        if (oldHistoryReport != null) {
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.remove("net.selmetia.avi.app.history");
            // Single "|" separators become "||" to match entries written by saveHistory, e.g.
            // "a|b" becomes "a||b".
            edit.putString("net.selmetia.avi.app.history" + 0, oldHistoryReport.replaceAll(Pattern.quote("|"), "||"));
            SharedPreferencesCompat.apply(edit);
        }
        int oldHistoryLevel = sharedPref.getInt("net.selmetia.avi.app.level", -1);
        if (oldHistoryLevel != -1) {
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.remove("net.selmetia.avi.app.level");
            edit.putInt("net.selmetia.avi.app.level" + 0, oldHistoryLevel);
            // The moved level belongs to practice 0, so that practice becomes the active one.
            edit.putInt(ACTIVE_PRACTICE, 0);
            SharedPreferencesCompat.apply(edit);
        }
    }

    public static final String TIMER_KEY = "net.selmetia.avi.app.timer";
    public static final String VIBRATION_KEY = "net.selmetia.avi.app.vibration";
    public static final String ACTIVE_PRACTICE = "current_active_practice";
    public static final String SOUND_GROUP_KEY = "net.selmetia.avi.app.sound_group";
    public static final String STYLE_GROUP_KEY = "net.selmetia.avi.app.style_group";
    public static final String MIRROR_KEY = "net.selmetia.avi.app.mirror";
    public static final String DISPLAY_ON_KEY = "net.selmetia.avi.app.display";
    public static final String SOUND_OFF_KEY = "net.selmetia.avi.app.sound";
    public static final String VIBRATION_LENGTH_KEY = "net.selmetia.avi.app.vibration_length";

    /**
     * One run: posted to the handler, it reposts itself every second until stop clears started.
     */
    private class CountTimerTask extends TimerTask {

        private final boolean secondSoundGroup;
        private final boolean soundDisabled;
        private final int vibrationLength;
        private boolean started = true;

        public CountTimerTask() {
            // Settings are read once per run, so changes made in the settings dialog mid-run apply
            // from the next start.
            secondSoundGroup = getSoundGroupFromPref() != 1;
            soundDisabled = isSoundOffFromPref();
            vibrationLength = getVibrationLengthFromPref();
            // Each run starts the practice counters from zero.
            practice.resetPractice();
        }

        @Override
        public void run() {
            // After stop one delayed post can still be queued; this check makes it return without
            // reposting, which ends the loop.
            if (started) {
                // Scheduled before the work, so the one-second delay counts from the start of this
                // tick.
                handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
                // When nextTick reports a step change, the new step image fades in with the step
                // sound and optional vibration; otherwise only the per-second sound plays.
                if (practice.nextTick()) {
                    AlphaAnimation endAnim = new AlphaAnimation(0f, 1f);
                    endAnim.setDuration(400);
                    endAnim.setFillAfter(true);
                    AlphaAnimation beginAnim = new AlphaAnimation(1f, 0f);
                    beginAnim.setDuration(400);
                    beginAnim.setFillAfter(true);
                    stepViewCurrent.setImageResource(practice.getCurrentStep().getStepImageIdLarge());
                    stepPartialityView.setImageResource(practice.getCurrentStep().getPartialityResourceId());
                    stepViewPrev.startAnimation(beginAnim);
                    stepViewCurrent.startAnimation(endAnim);
                    // Swapping the references makes the image just shown the one that fades out on
                    // the next step change.
                    ImageView temp = MainActivity.this.stepViewPrev;
                    MainActivity.this.stepViewPrev = MainActivity.this.stepViewCurrent;
                    MainActivity.this.stepViewCurrent = temp;

                    play(stepSound1, stepSound2);
                    if (vibrationOn) {
                        ((Vibrator) MainActivity.this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(vibrationLength);
                    }
                } else {
                    play(secondSound1, secondSound2);
                }

                countDownText.setText(String.valueOf(practice.getTimeLeftInStep()));
                setTimeText(practice.getCounter());
                // Whole elapsed minutes are compared with the limit; with a limit of 30 the run
                // stops at counter 1800, since 1800 / 60 = 30.
                if (timePicker.getValue() > 0 && practice.getCounter() / 60 >= timePicker.getValue()) {
                    stopTicking();
                }
            }
        }

        /**
         * Plays at full volume on both channels, priority 1, no loop, normal rate; nothing plays
         * when sound is disabled.
         */
        private void play(int sound1, int sound2) {
            if (!soundDisabled) {
                if (secondSoundGroup) {
                    soundPool.play(sound2, 1, 1, 1, 0, 1);
                } else {
                    soundPool.play(sound1, 1, 1, 1, 0, 1);
                }
            }
        }

        /**
         * The first tick runs at once instead of a second later.
         */
        public void start() {
            handler.post(this);
        }

        public void stop() {
            // History is saved before the views reset, and started is cleared last so the pending
            // post exits.
            saveHistory();
            countDownText.setText("");
            setZeroAlpha();
            // After the swap in run, stepViewPrev holds the latest step image, which is cleared.
            stepViewPrev.setImageDrawable(null);
            practice.refreshView();
            started = false;
        }

        private void saveHistory() {
            // Nothing is saved when the wrapper has no current step.
            if (MainActivity.this.practice.getCurrentStep() != null) {
                try {
                    final SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                    String key = getHistoryKey();
                    String prevHistory = sharedPref.getString(key, "");
                    final int maxLength = 5000;
                    // keep the stored history bounded, cutting at an entry separator
                    if (prevHistory.length() > maxLength) {
                        // Searching from index 4999 keeps a prefix of at least 4999 characters
                        // that ends just before a "|"; with no separator past that point the text
                        // is kept whole.
                        int indexOf = prevHistory.indexOf("|", maxLength - 1);
                        if (indexOf > -1) {
                            prevHistory = prevHistory.substring(0, indexOf);
                        }
                    }
                    Date d = new Date();
                    int seconds = MainActivity.this.practice.getCounter();
                    // Entry holds year, day-month, the level number and label, and elapsed time as
                    // mm:ss (754 seconds gives "12:34"), ends with "||" and is prepended so the
                    // newest comes first.
                    String newEntry = String.format("%tY %td-%tb %d %s %02d:%02d", d, d, d, levelPicker.getValue(), getResources().getString(R.string.level), seconds / 60, seconds % 60) + "||";
                    prevHistory = newEntry + prevHistory;
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(key, prevHistory);
                    SharedPreferencesCompat.apply(editor);
                } catch (Exception e) {
                    // A failure is only logged; stopping the run goes on.
                    Log.e("Anuloma", "Error on saving report", e);
                }
            }
        }
    }

    @NonNull
    private String getHistoryKey() {
        // The practice id is appended, so each practice has its own history; id 3 gives the key
        // ending in 3.
        return "net.selmetia.avi.app.history" + practice.getId();
    }

    @NonNull
    private String getLevelKey() {
        return "net.selmetia.avi.app.level" + practice.getId();
    }

    /**
     * Returns the id of the first practice in iteration order, or -1 when there is none.
     */
    private int getOtherExistingPracticeId() {
        for (Practice existingPractice : PracticeService.getPractices()) {
            return existingPractice.getId();
        }
        return -1;
    }

    /**
     * Shows a warning and opens the practice editor; this activity stays open without a practice.
     */
    private void warnAndCreateNewPractice() {
        Toast.makeText(this, R.string.no_one_practices, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(this, AddEditPracticeActivity.class);
        startActivity(intent);
    }
}
