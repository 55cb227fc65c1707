/*
 * Keeps a per-user local store of vocabulary words for each word list, filled from server JSON.
 * Rows are keyed by (id, wordlist_id, user_id), so one server word can be stored once per list and
 * user. Create and Update both find that row through Select before writing.
 */
package com.selvevik.prepsmith.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "Vocabs", id = "_id")
public class Vocabs extends Model {

    // ------------------------------------------------------------------------------------------------------------
    // -- Vocabs Table
    @Column(name = "user_id")
    public int user_id;

    @Column(name = "id")
    public int id;

    @Column(name = "wordlist_id")
    public int wordlist_id;

    @Column(name = "current_level")
    public int current_level;

    @Column(name = "word")
    public String word;

    @Column(name = "definition")
    public String definition;


    // ------------------------------------------------------------------------------------------------------------
    // Methods
    public static void Create(JSONObject result, JSONObject params, int user_id) {
        // A missing or non-array "data" gives null, and nothing is stored.
        JSONArray data = result.optJSONArray("data");
        // The list id comes from the request params, not the response; optInt gives 0 if "id" is
        // absent.
        int wordlist_id = params.optInt("id");
        if(data != null) {
            try {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject json = data.optJSONObject(i);

                    int id = json.optInt("id");
                    Vocabs obj = Vocabs.Select(id, wordlist_id, user_id);

                    // Only new rows are inserted; a word already stored for this list and user
                    // keeps its saved fields even if the response changed them.
                    if (obj == null) {
                        // Gson fills public fields by matching JSON keys, e.g.
                        // {"id":7,"word":"apt"} sets id and word.
                        Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC).create();
                        obj = gson.fromJson(json.toString(), Vocabs.class);


                        // Set after parsing, so these override any user_id or wordlist_id keys in
                        // the JSON.
                        obj.user_id = user_id;
                        obj.wordlist_id = wordlist_id;

                        obj.save();
                    }
                }
            } catch (Exception e) {
                // The try spans the whole loop, so an exception ends the import; rows saved before
                // it stay saved.
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }
    }


    public static Vocabs Select(int id, int wordlist_id, int user_id){
        Vocabs obj = new Select().from(Vocabs.class)
                .where("id = ? AND wordlist_id = ? AND user_id = ?", id, wordlist_id, user_id)
                .executeSingle();
        return obj;
    }


    public static List<Vocabs> SelectByWordlist(int wordlist_id, int user_id){
        List<Vocabs> list = new Select().from(Vocabs.class).where("wordlist_id = ? AND user_id = ?", wordlist_id, user_id).execute();
        return list;
    }


    /**
     * Each element carries vocab_id and current_level; a vocab_id with no stored row is skipped,
     * and a missing current_level writes 0.
     */
    public static void Update(int wordlist_id, JSONArray params, int user_id){
        for (int i = 0; i < params.length(); i++) {
            JSONObject obj = params.optJSONObject(i);

            int id = obj.optInt("vocab_id");
            Vocabs vocab = Select(id, wordlist_id, user_id);

            if(vocab != null){
                vocab.current_level = obj.optInt("current_level");
                vocab.save();
            }
        }
    }

}
