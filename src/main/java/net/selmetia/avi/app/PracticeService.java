/*
 * Holds all practices in a static list that every screen shares; loadAllPractices must run first,
 * because the list starts empty. The stored form is one JSON string in the class's own
 * preferences. When nothing is stored, the two built-in practices with ids 0 and 1 are made in
 * memory only and written at the first save or delete. Each save or delete rewrites the whole
 * array. Enum values are stored by name and read back with valueOf.
 */
package net.selmetia.avi.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every practice in memory and persists them as one JSON array in their own preferences;
 * when nothing is stored yet, the two built-in practices are used.
 */
public class PracticeService {
    private static final String PREFERENCES = "net.selmetia.avi.app.practices";
    private static final String PRACTICES_KEY = "practices";
    /**
     * Load replaces this list, so a list taken from getPractices before a load no longer reflects
     * the store.
     */
    private static List<Practice> practices = new ArrayList<>();

    public static void loadAllPractices(Context context) {
        String stored = preferences(context).getString(PRACTICES_KEY, null);
        practices = new ArrayList<>();
        // The built-ins appear only when the key was never written; a stored empty array gives an
        // empty list, which is how deleting every practice lasts across loads.
        if (stored == null) {
            practices.add(alternateNostrilBreathing(context));
            practices.add(squareBreathing(context));
            return;
        }
        try {
            JSONArray array = new JSONArray(stored);
            for (int i = 0; i < array.length(); i++) {
                practices.add(fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.e("PracticeService", "Stored practices can't be read", e);
        }
    }

    public static List<Practice> getPractices() {
        return practices;
    }

    /**
     * Returns null when no practice has this id.
     */
    public static Practice getPracticeById(int id) {
        // Returns the first match.
        for (Practice practice : practices) {
            if (practice.getId() == id) {
                return practice;
            }
        }
        return null;
    }

    /**
     * One more than the largest id, or 0 for an empty list: ids 0 and 1 give 2. Ids freed by a
     * deletion at the top can be handed out again.
     */
    public static int getNextFreeId() {
        int id = 0;
        for (Practice practice : practices) {
            id = Math.max(id, practice.getId() + 1);
        }
        return id;
    }

    /**
     * Replaces the practice with the same id, or adds it at the end.
     */
    public static void savePractice(Context context, Practice practice) {
        Practice old = getPracticeById(practice.getId());
        if (old != null) {
            // old is the very object in the list, so indexOf finds its slot and the practice keeps
            // its position.
            practices.set(practices.indexOf(old), practice);
        } else {
            practices.add(practice);
        }
        store(context);
    }

    public static void deletePractice(Context context, int id) {
        // For an unknown id the lookup gives null and nothing is removed, but the list is still
        // rewritten.
        practices.remove(getPracticeById(id));
        store(context);
    }

    private static void store(Context context) {
        JSONArray array = new JSONArray();
        try {
            for (Practice practice : practices) {
                array.put(toJson(practice));
            }
        } catch (JSONException e) {
            Log.e("PracticeService", "Practices can't be written", e);
            return;
        }
        SharedPreferences.Editor editor = preferences(context).edit();
        editor.putString(PRACTICES_KEY, array.toString());
        SharedPreferencesCompat.apply(editor);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static JSONObject toJson(Practice practice) throws JSONException {
        JSONArray steps = new JSONArray();
        for (Step step : practice.getSteps()) {
            steps.put(new JSONObject()
                    .put("length", step.getLength())
                    .put("changeNostril", step.isChangeNostrilOnEvenCycle())
                    .put("state", step.getBreathState().name())
                    .put("way", step.getBreathWay().name())
                    .put("partiality", step.getPartiality().name())
                    .put("startSound", step.getStartSound()));
        }
        return new JSONObject()
                .put("id", practice.getId())
                .put("name", practice.getName())
                .put("description", practice.getDescription())
                .put("level", practice.getLevel())
                .put("steps", steps);
    }

    private static Practice fromJson(JSONObject json) throws JSONException {
        // A missing key throws JSONException, which ends the whole load.
        Practice practice = new Practice(json.getInt("id"), json.getString("name"), json.getString("description"), json.getInt("level"));
        JSONArray steps = json.getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) {
            JSONObject s = steps.getJSONObject(i);
            Step step = new Step(s.getInt("length"), s.getBoolean("changeNostril"),
                    Step.BreathState.valueOf(s.getString("state")), Step.BreathWay.valueOf(s.getString("way")),
                    Step.Partiality.valueOf(s.getString("partiality")));
            // The start sound is not a constructor argument, so it is set afterwards.
            step.setStartSound(s.getString("startSound"));
            practice.addStep(step);
        }
        return practice;
    }

    /**
     * Steps of 4, 16 and 8 at level 4: inhale left, hold through the nose, exhale right, with the
     * change flag set on both nostril steps. One cycle is 28 seconds.
     */
    private static Practice alternateNostrilBreathing(Context context) {
        Practice practice = new Practice(0, context.getString(R.string.practice_0_name), context.getString(R.string.practice_0_description), 4);
        practice.addStep(new Step(4, true, Step.BreathState.inhale, Step.BreathWay.nostrilLeft));
        practice.addStep(new Step(16, false, Step.BreathState.hold, Step.BreathWay.nose));
        practice.addStep(new Step(8, true, Step.BreathState.exhale, Step.BreathWay.nostrilRight));
        return practice;
    }

    /**
     * Four equal steps of 4 at level 4, all through the nose.
     */
    private static Practice squareBreathing(Context context) {
        Practice practice = new Practice(1, context.getString(R.string.practice_1_name), context.getString(R.string.practice_1_description), 4);
        practice.addStep(new Step(4, false, Step.BreathState.inhale, Step.BreathWay.nose));
        practice.addStep(new Step(4, false, Step.BreathState.hold, Step.BreathWay.nose));
        practice.addStep(new Step(4, false, Step.BreathState.exhale, Step.BreathWay.nose));
        practice.addStep(new Step(4, false, Step.BreathState.hold, Step.BreathWay.nose));
        return practice;
    }
}
