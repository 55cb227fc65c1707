/*
 * Stores the user's word lists locally, fills them from server JSON, and links them to the
 * vocabulary rows kept per list. Create inserts only lists not yet stored for the user. MyWordlist
 * keeps only lists that have at least one stored word. Update records study progress on a list and
 * then hands its per-word histories to the vocabulary update.
 */
package com.selvevik.prepsmith.model;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "Wordlist", id = "_id")
public class Wordlist extends Model {

    // ------------------------------------------------------------------------------------------------------------
    // -- Wordlist Table
    @Column(name = "user_id")
    public int user_id;

    @Column(name = "id")
    public int id;

    @Column(name = "test_type_id")
    public int test_type_id;

    @Column(name = "level")
    public String level;

    @Column(name = "list")
    public String list;

    @Column(name = "current_level")
    public int current_level;

    @Column(name = "updated_at")
    public Date updated_at;


    // ------------------------------------------------------------------------------------------------------------
    // Methods
    public static void Create(JSONObject result, JSONObject params, int user_id) {
        // An absent "data" array means nothing is stored; lists already stored are left unchanged.
        JSONArray data = result.optJSONArray("data");
        if(data != null) {
            try {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject json = data.optJSONObject(i);

                    int id = json.optInt("id");
                    Wordlist obj = Wordlist.Select(id, user_id);

                    if (obj == null) {
                        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC).create();

                        Log.d("wordlist", json.toString());
                        // An updated_at value that Gson's default date parsing rejects throws
                        // here, which ends the import through the catch below.
                        obj = gson.fromJson(json.toString(), Wordlist.class);
                        Log.d("wordlist", obj.toString());
                        obj.user_id = user_id;
                        obj.save();
                    }
                }
            } catch (Exception e) {
                // One try covers the whole loop, so the first failing entry stops the import;
                // lists saved before it stay saved.
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }

    public static List<Wordlist> SelectAll(int user_id){
        List<Wordlist> obj = new Select().from(Wordlist.class).where("user_id= ?", user_id).execute();
        return obj;
    }

    public static Wordlist Select(int id, int user_id){
        Wordlist obj = new Select().from(Wordlist.class)
                .where("id = ? AND user_id= ?", id, user_id)
                .executeSingle();
        return obj;
    }

    /**
     * Runs one count query per list, e.g. three lists cost four queries in all; a list with zero
     * stored words for this user is dropped.
     */
    public static List<Wordlist> MyWordlist(int user_id){
        List<Wordlist> wordlists = new Select().from(Wordlist.class).where("user_id = ?", user_id).execute();

        List<Wordlist> myWordList = new ArrayList<Wordlist>();
        for(Wordlist wl : wordlists){
            int count = new Select().from(Vocabs.class).where("user_id = ? AND wordlist_id = ?", user_id, wl.id).count();
            if(count > 0) {
                myWordList.add(wl);
            }
        }

        return myWordList;
    }

    /**
     * params holds wordlist_id, current_level and an optional histories array.
     */
    public static void Update(JSONObject params, int user_id){
        int wordlist_id = params.optInt("wordlist_id");
        Wordlist wordlist = Wordlist.Select(wordlist_id, user_id);

        if(wordlist != null) {
            // Stamped with the device's current time, not a value from the server.
            wordlist.updated_at = new Date();
            wordlist.current_level = params.optInt("current_level");
            wordlist.save();
        }

        // Histories are applied even when no list row matched, since Vocabs.Update looks up each
        // word by the same wordlist_id on its own.
        JSONArray history = params.optJSONArray("histories");
        if (history != null) {
            Vocabs.Update(wordlist_id, history, user_id);
        }
    }

    public static int getTestTypeId(int wordlist_id){
        // Matches on id alone, without user_id, so when several users store the same list the
        // first matching row decides.
        Wordlist wordlist = new Select().from(Wordlist.class).where("id = ?", wordlist_id).executeSingle();
        return wordlist.test_type_id;
    }
}
