/*
 * Exercises the word-list requests: lists and their words from the server, the local my-word-list
 * views, progress history with the weekly ranking, and offline answers from the cache. Each test
 * starts signed in and fills the local tables by fetching lists and words. It then checks the
 * replies and the stored rows through Vocabs.Select and Wordlist.Select.
 */
package com.selvevik.prepsmith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selvevik.prepsmith.model.Vocabs;
import com.selvevik.prepsmith.model.Wordlist;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class WordlistTest extends AppTest {
    @Before
    public void signInAsAmy() throws Exception {
        signIn("amy@example.com", "amy-pass");
    }

    /**
     * Builds a history post for one word. It sets the list's level to 2 and the word's level to 3,
     * and records the given correctness.
     */
    private static String history(int wordlist, int vocab, boolean correct) throws Exception {
        return req("wordlist/history", "POST", "{\"wordlist_id\":" + wordlist + ",\"current_level\":2,\"histories\":[{\"vocab_id\":"
                + vocab + ",\"current_level\":3,\"isCorrect\":" + correct + "}]}", "#/h");
    }

    @Test
    public void wordlistStoresTheServersListsAndAnswersTheLocalRowsWithTheirWords() throws Exception {
        String out = run(req("wordlist", "GET", "test_type_id=1", "#/w"));
        // A newly fetched list has vocab_count 0. After list 1's words are fetched, the next
        // wordlist reply counts 3, so the count comes from local words.
        assertTrue(out, out.contains("{\"id\":1,\"test_type_id\":1,\"level\":\"Basic\",\"list\":\"List 1\",\"current_level\":0,\"vocab_count\":0},{\"id\":2,"));
        out = run(req("wordlist/vocab", "GET", "id=1", "#/v"), req("wordlist", "GET", "test_type_id=1", "#/w"));
        assertTrue(out, out.contains("\"word\":\"deft\""));
        assertTrue(out, out.contains("\"list\":\"List 1\",\"current_level\":0,\"vocab_count\":3}"));
        out = run(req("wordlist/vocabs", "GET", "ids=2", "#/vs"));
        assertTrue(out, out.contains("{\"id\":22,\"word\":\"obdurate\",\"definition\":\"stubborn\",\"current_level\":0,\"wordlist_id\":2}"));
    }

    @Test
    public void emptyWordlistToastsNotConnected() throws Exception {
        // test_type_id 7 yields no lists, and an empty list is reported by a toast.
        assertTrue(run(req("wordlist", "GET", "test_type_id=7", "#/w")).contains("toast: No internet connection."));
    }

    @Test
    public void mywordlistAnswersOnlyLocalListsHoldingWords() throws Exception {
        // Only list 1 had its words fetched, so offline mywordlist answers with just that list and
        // its words.
        run(req("wordlist", "GET", "test_type_id=1", "#/w"), req("wordlist/vocab", "GET", "id=1", "#/v"), "offline");
        String out = run(req("mywordlist", "GET", "", "#/my"), req("mywordlist/vocab", "GET", "id=1", "#/mv"));
        assertTrue(out, out.contains("setData(\"mywordlist\", {\"result\":true,\"data\":[{\"id\":1,\"test_type_id\":1,\"level\":\"Basic\",\"list\":\"List 1\",\"current_level\":0,\"vocab_count\":3}]}"));
        assertTrue(out, out.contains("{\"id\":13,\"word\":\"deft\",\"definition\":\"skilful\",\"current_level\":0}]}"));
    }

    @Test
    public void historyRecordsProgressAndSendsTheWeeksDistinctCorrectWords() throws Exception {
        run(req("wordlist", "GET", "test_type_id=1", "#/w"), req("wordlist/vocab", "GET", "id=1", "#/v"));
        // Distinct correct words are counted. Word 11 answered right twice counts 1, a wrong
        // answer on 12 adds nothing, and 13 answered right makes 2.
        String[] counts = {"\"words\":1", "\"words\":1", "\"words\":1", "\"words\":2"};
        String[] answers = {history(1, 11, true), history(1, 11, true), history(1, 12, false), history(1, 13, true)};
        for (int i = 0; i < answers.length; i++) {
            String out = run(answers[i]);
            assertTrue(out, out.contains(counts[i] + ",\"ranking\":[{\"user_id\":1,"));
        }
        // The posts leave word 11 at level 3 and the list at level 2. A direct upsert with null
        // data and level 4 in its params then raises the list to 4.
        assertEquals(3, Vocabs.Select(11, 1, 1).current_level);
        assertEquals(2, Wordlist.Select(1, 1).current_level);
        DBManager.upsertDB(1, "wordlist/history", null, new JSONObject("{\"wordlist_id\":1,\"current_level\":4}"));
        assertEquals(4, Wordlist.Select(1, 1).current_level);
    }

    @Test
    public void rankSendsTheWeeksLocalCountOfThisUserAndPassesTheRankingOn() throws Exception {
        // The first user answers three words right, and a second user later answers one.
        run(req("wordlist", "GET", "test_type_id=1", "#/w"), req("wordlist/vocab", "GET", "id=1", "#/v"), history(1, 11, true),
                history(1, 12, true), history(1, 13, true));
        signIn("sam@example.com", "sam-pass");
        String out = run(req("wordlist", "GET", "test_type_id=1", "#/w"), req("wordlist/vocab", "GET", "id=1", "#/v"),
                history(1, 12, true), req("vocab/rank", "POST", "{\"test_type_id\":1}", "#/rank"));
        assertTrue(out, out.contains("setData(\"vocab\\/rank\", {\"result\":true,\"data\":{\"week\":"));
        // The server's ranking is passed on: the first user with 3 words ranks 1, the second user
        // with 1 word ranks 2, and my_rank is 2.
        assertTrue(out, out.contains("\"ranking\":[{\"user_id\":1,\"words\":3,\"first_name\":\"Amy\",\"rank\":1},"
                + "{\"user_id\":4,\"words\":1,\"first_name\":\"Sam\",\"rank\":2}],\"my_rank\":2}"));
        // Word levels are kept per user: 3 for user 1, but still 0 for user 4.
        assertEquals(3, Vocabs.Select(11, 1, 1).current_level);
        assertEquals(0, Vocabs.Select(11, 1, 4).current_level);
    }

    @Test
    public void offlineAnswersFromTheCacheStoresProgressAndSaysNotConnectOnAMiss() throws Exception {
        // Online fetches fill the cache before going offline.
        run(req("wordlist", "GET", "test_type_id=1", "#/w"), req("wordlist/vocab", "GET", "id=1", "#/v"),
                req("exam_detail", "GET", "exam_id=201&exam_session_id=101", "#/d"), "offline");
        String out = run(req("wordlist", "GET", "test_type_id=1", "#/w"));
        assertTrue(out, out.contains("\"list\":\"List 1\",\"current_level\":0,\"vocab_count\":3}"));
        // Offline, a history post is stored locally and answers with an empty data array.
        assertTrue(run(history(1, 12, true)).contains("setData(\"wordlist\\/history\", {\"result\":true,\"data\":[]},\"#\\/h\")"));
        assertEquals(3, Vocabs.Select(12, 1, 1).current_level);
        out = run(req("exam_detail", "GET", "exam_id=201&exam_session_id=101", "#/d"));
        assertTrue(out, out.contains("{\"title\":\"SAT Practice 1\",\"sections\":[\"Reading\",\"Writing\"]},\"exam_session_id\":101,\"exam_id\":201}"));
        // Homework was never fetched, so offline it ends in the Not Connect alert.
        assertTrue(run(req("homework", "GET", "", "#/hw")).contains("dialog:  | Not Connect | [OK]"));
    }
}
