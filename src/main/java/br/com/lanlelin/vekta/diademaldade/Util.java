/*
 * Keeps like and view marks per audio id, a last-choice integer and an approval flag in the static
 * settings preferences, which must be assigned before any method runs. Id lists are stored as one
 * string joined by "#" and split back on read, so each add reads the whole list, appends only an
 * absent id and rewrites it.
 */
package br.com.lanlelin.vekta.diademaldade;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class Util {
    public static SharedPreferences settings;
    public static final String PREFS_NAME = "diad_prefs";
    private static final String LIST_LIKES = "LIST_LIKES";
    private static final String LIST_VIEWS = "LIST_VIEWS";
    private static final String LAST_CHOICE = "LAST_CHOICE";

    private static final String APROVADOR = "APROVADOR";

    /**
     * Writes asynchronously via apply, unlike setPrefs and setBooleanAprovador, which commit
     * synchronously; an empty list stores an empty string.
     */
    public static void putList(String key, ArrayList<String> marray) {
        SharedPreferences.Editor editor = settings.edit();
        String[] mystringlist = marray.toArray(new String[marray.size()]);
        editor.putString(key, TextUtils.join("#", mystringlist));
        editor.apply();
    }

    public static ArrayList<String> getList(String key) {
        // A missing key yields "", which splits to an empty list rather than to one blank entry.
        String[] mylist = TextUtils.split(settings.getString(key, ""), "#");
        ArrayList<String> gottenlist = new ArrayList<>(Arrays.asList(mylist));
        return gottenlist;
    }

    // LIKES
    public static void addAudioLike(String audioId){
        ArrayList<String> listLikes = getList(LIST_LIKES);
        // Skipping ids already present keeps the stored list free of duplicates and avoids a write
        // when nothing changed.
        if(!listLikes.contains(audioId)){
            listLikes.add(audioId);
            putList(LIST_LIKES, listLikes);
        }
    }

    public static boolean isAudioLike(String audioId){
        ArrayList<String> listLikes = getList(LIST_LIKES);
        if(listLikes.contains(audioId)){
            return true;
        }
        return false;
    }

    // ViewS
    public static void addAudioView(String audioId){
        ArrayList<String> listViews = getList(LIST_VIEWS);
        if(!listViews.contains(audioId)){
            listViews.add(audioId);
            putList(LIST_VIEWS, listViews);
        }
    }

    public static boolean isAudioView(String audioId){
        ArrayList<String> listViews = getList(LIST_VIEWS);
        if(listViews.contains(audioId)){
            return true;
        }
        return false;
    }

    // LAST CHOICE DIRETOR
    public static int getPrefsLastChoice(){
        // -1 means no choice has been stored yet.
        return settings.getInt(LAST_CHOICE, -1);
    }

    public static void putPrefsLastChoice(int choice){
        setPrefs(LAST_CHOICE, choice);
    }

    public static void setPrefs(String key, int valor){
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, valor);
        editor.commit();
    }

    public static void setBooleanAprovador() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(APROVADOR, true);
        editor.commit();
    }

    public static boolean isAprovador() {
        return settings.getBoolean(APROVADOR, false);
    }
}
