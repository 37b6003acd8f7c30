/*
 * Stores string lists and sets in SharedPreferences as one string joined by "||". Editor changes
 * are committed through apply when the Editor has that method, and otherwise through commit.
 * putStringSet only writes into the editor, so the caller still has to commit, for example with
 * apply here.
 */
package net.selmetia.avi.app;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class SharedPreferencesCompat {
    public static final String STRING_DELIM = "||";


    /**
     * Looked up once by reflection; null when the running Editor has no apply method.
     */
    private static Method sApplyMethod;
    static {
        try {
            sApplyMethod = SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            sApplyMethod = null;
        }
    }

    public static void apply(SharedPreferences.Editor editor) {
        if (sApplyMethod != null) {
            try {
                sApplyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException ignored) {
            } catch (IllegalAccessException ignored) {
            }
        }

        // Reached when apply is missing or its reflective call throws, so the changes are still
        // written synchronously.
        editor.commit();
    }




    public static List<String> getStringList(SharedPreferences sharedPref, String key) {
        // Pattern.quote is needed because | is a regex metacharacter. A missing key reads as an
        // empty string, which split turns into a one-element list holding an empty string; split
        // also drops trailing empty pieces.
        List<String> stringsList = Arrays.asList(sharedPref.getString(key, "").split(Pattern.quote(STRING_DELIM)));

        // Copies into an ArrayList because Arrays.asList is fixed-size.
        return new ArrayList<>(stringsList);
    }




    public static Set<String> getStringSet(SharedPreferences sharedPref, String key, HashSet<String> set) {
        String result = sharedPref.getString(key, null);

        // A missing key returns the caller's default set itself; otherwise a LinkedHashSet keeps
        // the stored order and drops duplicates.
        return (result != null ? new LinkedHashSet<>(Arrays.asList(result.split(Pattern.quote(STRING_DELIM)))) : set );
    }



    public static void putStringSet(SharedPreferences.Editor edit, String key, Collection<String> set) {
        StringBuilder sb = new StringBuilder();

        for (String s : set) {
            // An element that itself contains "||" is read back as several elements.
            sb.append(s).append(STRING_DELIM);
        }

        // Strips the delimiter after the last element; an empty collection is stored as an empty
        // string.
        if (sb.length() > 0)
            sb.setLength(sb.length() - STRING_DELIM.length());

        edit.putString(key, sb.toString());
    }



    /**
     * TargetApi only silences lint for this API 11 call; it doesn't check the running version.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Set<String> getStringSet11(SharedPreferences sharedPref, String key, HashSet<String> defValues) {
        return sharedPref.getStringSet(key, defValues);
    }



    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void putStringSet11(SharedPreferences.Editor edit, String key, Set<String> set) {
        edit.putStringSet(key, set);
    }
}
