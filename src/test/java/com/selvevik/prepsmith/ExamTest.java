/*
 * Exercises the exam-related page requests against the server replacement: exam sessions, gap
 * quizzes, exam detail and metadata, answers and reviews, quick diagnostics, notifications,
 * homework and recorded answer uploads. Each test starts signed in, because JUnit runs
 * AppTest.start before this class's @Before. Tests send requests through run and assert on the
 * host's output lines. Some also read or change the local tables through ExamSessions, DBManager
 * or a Delete query to show what was cached.
 */
package com.selvevik.prepsmith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.activeandroid.query.Delete;
import com.selvevik.prepsmith.model.ExamSessions;

import android.app.Dialog;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import io.intercom.android.sdk.Intercom;

public class ExamTest extends AppTest {
    @Before
    public void signInAsAmy() throws Exception {
        signIn("amy@example.com", "amy-pass");
    }

    @Test
    public void sessionsAndGapQuizzesAreStoredAndAnsweredNewestFirstAskingOnlyForNewerOnes() throws Exception {
        // Sessions come back newest first, 104 before 103. The first row has test_type_id 10 even
        // though 8 was asked for.
        String out = run(req("exam_sessions", "GET", "test_type_id=8", "#/ex"));
        assertTrue(out, out.contains("\"data\":[{\"id\":104,\"user_id\":1,\"exam_id\":204,\"test_type_id\":10,"));
        assertTrue(out, out.contains("},{\"id\":103,"));
        out = run(req("exam_sessions", "GET", "test_type_id=1", "#/ex"));
        assertTrue(out, out.contains("\"data\":[{\"id\":102,") && out.contains("},{\"id\":101,"));
        // After session 101 is deleted locally, it stays missing from the next reply. So the reply
        // is built from local rows, and only newer sessions are fetched from the server.
        new Delete().from(ExamSessions.class).where("id = ?", 101).execute();
        out = run(req("exam_sessions", "GET", "test_type_id=1", "#/ex"));
        assertTrue(out, out.contains("\"data\":[{\"id\":102,") && !out.contains("\"id\":101"));
        out = run(req("gap_quiz/list", "GET", "test_type_id=1", "#/gq"));
        assertTrue(out, out.contains("\"data\":[{\"id\":302,") && out.contains("},{\"id\":301,"));
        // An empty params string is accepted: sessions still come back and no dialog line is
        // produced.
        out = run(req("exam_sessions", "GET", "", "#/ex"));
        assertTrue(out, out.contains("\"data\":[{\"id\":102,") && !out.contains("dialog:"));
    }

    @Test
    public void aGapQuizIsGradedWithoutAProgressDialog() throws Exception {
        run(req("gap_quiz/list", "GET", "test_type_id=1", "#/gq"));
        // Counting the dialogs shown so far lets the last assert prove that grading added none,
        // whatever the list request showed.
        int shown = ShadowDialog.getShownDialogs().size();
        String out = run(req("gap_quiz/grade", "POST", "{\"gap_quiz_id\":301,\"answers\":[{\"question_id\":501,\"possible_answer_id\":601},"
                + "{\"question_id\":511,\"possible_answer_id\":611}]}", "#/graded"));
        // One of the two answers counts as correct, so the reply carries correct 1 of total 2.
        // Slashes in the api name and the callback appear escaped in the output.
        assertTrue(out, out.contains("setData(\"gap_quiz\\/grade\", {\"result\":true,\"data\":{\"gap_quiz_id\":301,\"correct\":1,\"total\":2}},\"#\\/graded\");"));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void detailAndMetadataAreCachedPerExamAndSession() throws Exception {
        run(req("exam_detail", "GET", "exam_id=201&exam_session_id=101", "#/d"), req("exam_metadata", "GET", "exam_id=201&exam_session_id=101", "#/m"));
        // Both requests ran online first, so stopping the server makes the next detail request
        // come from the cache.
        server.stop();
        String out = run(req("exam_detail", "GET", "exam_id=201&exam_session_id=101", "#/d"));
        assertTrue(out, out.contains("{\"title\":\"SAT Practice 1\",\"sections\":[\"Reading\",\"Writing\"]},\"exam_session_id\":101,\"exam_id\":201}"));
        // Metadata for session 101 was cached and is served offline. Detail for session 102 was
        // never fetched, so that miss ends in an alert with an empty title, the text Not Connect
        // and an OK button.
        out = run("offline", req("exam_metadata", "GET", "exam_id=201&exam_session_id=101", "#/m"), req("exam_detail", "GET", "exam_id=201&exam_session_id=102", "#/d"));
        assertTrue(out, out.contains("{\"duration\":3600,\"question_count\":2},\"exam_session_id\":101,\"exam_id\":201}"));
        assertTrue(out, out.endsWith("dialog:  | Not Connect | [OK]"));
    }

    @Test
    public void answersAreKeptLocallyAndAnUnfinishedReviewSetsThemBeforeItsData() throws Exception {
        // The first answer is posted online; going offline afterwards makes the second answer get
        // kept locally.
        run(req("answer", "POST", "{\"answer\":{\"exam_session_id\":101,\"question_id\":501,\"possible_answer_id\":601,\"content\":\"A\"}}", ""),
                "offline");
        // Offline, the only line back for an answer is the env data call with an empty callback.
        assertEquals("js: javascript:setData('env', {\"result\":true,\"data\":{\"SERVER\":\"PRODUCTION\",\"REVISION\":\"2.3.1\"}}, '');",
                run(req("answer", "POST", "{\"answer\":{\"exam_session_id\":101,\"question_id\":502,\"possible_answer_id\":603}}", "")));
        // Back online, reviewing the unfinished session first calls setAnswer with the locally
        // stored answers, then setData with the review.
        String[] out = run("online", req("exam_review", "GET", "exam_id=201&exam_session_id=101", "#/r")).split("\n");
        assertTrue(out[1], out[1].startsWith("js: javascript:setAnswer([{\"id\":0,\"adaptive_selected\":false,\"content\":\"A\",\"exam_session_id\":101,"));
        assertTrue(out[1], out[1].contains("\"possible_answer_id\":603,\"question_id\":502}]);"));
        assertTrue(out[2], out[2].contains("setData(\"exam_review\", {\"result\":true,\"data\":[{\"id\":501,") && out[2].contains("\"possible_answer_id\":601,\"is_correct\":true}"));
    }

    @Test
    public void quickDiagnosticRemovesTheUsersLocalSessionsOfThatExam() throws Exception {
        // Two sessions of exam 299 are stored directly, one for user 1 and one for user 2, so the
        // check below can see that only the signed-in user's session is removed.
        JSONArray sessions = new JSONArray().put(new JSONObject("{\"id\":150,\"user_id\":1,\"exam_id\":299,\"test_type_id\":1,\"updated_at\":\"2026-10-01T00:00:00Z\"}"))
                .put(new JSONObject("{\"id\":151,\"user_id\":2,\"exam_id\":299,\"test_type_id\":1,\"updated_at\":\"2026-10-01T00:00:00Z\"}"));
        DBManager.upsertDB(1, "exam_sessions", new JSONObject().put("data", sessions), new JSONObject());
        String out = run(req("quick_diagnostic_exam", "POST", "{\"test_type_id\":1}", "#/q"));
        assertTrue(out, out.contains("\"exam_id\":299},\"#\\/q\");"));
        // The signed-in user's stored sessions are gone, while the other user's one remains.
        assertTrue(ExamSessions.SelectAll(1, "1").isEmpty());
        assertEquals(1, ExamSessions.SelectAll(2, "1").size());
    }

    @Test
    public void notificationsAreStoredBadgedAndMarkedRead() throws Exception {
        String out = run(req("notification/list", "GET", "", "#/n"));
        // Stored notifications come back with user_id as the string "1" and other as an embedded
        // JSON string.
        assertTrue(out, out.contains("{\"id\":702,\"user_id\":\"1\",\"content\":\"Your exam review is ready\",\"other\":\"{\\\"view\\\":\\\"exam_review\\\"}\",\"read\":0}]}"));
        // With 3 unread set, the POST list first calls setBadge('3') and then setData.
        out = run("unread 3", req("notification/list", "POST", "", "#/n"));
        assertTrue(out, out.contains("js: javascript:setBadge('3');\njs: javascript:setData(\"notification\\/list\", {\"result\":true,\"data\":[{\"id\":701,"));
        // A POST to notification marks every notification read, so the next list has no read 0.
        // The Intercom unread count stays at 3.
        out = run(req("notification", "POST", "", ""), req("notification/list", "POST", "", "#/n"));
        assertTrue(out, out.contains("\"read\":1}]}") && !out.contains("\"read\":0"));
        assertEquals(3, Intercom.client().getUnreadConversationCount());
    }

    @Test
    public void readingAllLeavesOtherUsersNotificationsUnread() throws Exception {
        run(req("notification/list", "GET", "", "#/n"));
        signIn("li@example.com", "li-pass");
        // A second user reads all their notifications. Back as the first user, notification 702
        // must still be unread, so marking read applies only to the signed-in user.
        run(req("notification/list", "GET", "", "#/n"), req("notification", "POST", "", ""));
        signIn("amy@example.com", "amy-pass");
        String out = run(req("notification/list", "POST", "", "#/n"));
        assertTrue(out, out.contains("{\"id\":702,") && !out.contains("\"read\":1"));
    }

    @Test
    public void homeworkIsCachedForOfflineUse() throws Exception {
        String online = run(req("homework", "GET", "", "#/hw"));
        assertTrue(online, online.contains("{\"items\":[{\"title\":\"List 1 words\",\"due\":\"2026-12-20\"},"));
        // Homework fetched online once is answered from the cache while offline.
        String offline = run("offline", req("homework", "GET", "", "#/hw"));
        assertTrue(offline, offline.contains("setData(\"homework\", {\"result\":true,\"data\":{\"items\":[{\"title\":\"List 1 words\","));
    }

    @Test
    public void spokenAnswersUploadByPutOrForCnByASignedForm() throws Exception {
        // A record line, a mic line and a second record line give one upload. Its setRecord reply
        // carries question_id as a string and an answer_content URL on the server.
        String out = run("record answer_id=7&question_id=501", "mic hello", "record answer_id=7&question_id=501");
        assertTrue(out, out.contains("js: javascript:setRecord({\"result\":true,\"data\":{\"question_id\":\"501\",\"answer_content\":\"https:\\/\\/localhost:"));
        // No dialog, for example a progress dialog, is left showing after the upload.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        // After the second user signs in, their upload also reaches the server. That gives two
        // entries in server.uploads, keyed by path. The answers/7/ prefix tells which spoken text
        // each entry should hold.
        signIn("li@example.com", "li-pass");
        run("record answer_id=8&question_id=502", "mic ni hao", "record answer_id=8&question_id=502");
        assertEquals(2, server.uploads.size());
        for (Map.Entry<String, byte[]> upload : server.uploads.entrySet()) {
            assertArrayEquals((upload.getKey().startsWith("answers/7/") ? "hello" : "ni hao").getBytes(), upload.getValue());
        }
    }

    @Test
    public void aFailedUploadSaysNetworkError() throws Exception {
        run("record answer_id=7&question_id=501");
        // Deleting every file in the cache directory after the first record line leaves the second
        // one with nothing to upload. It then alerts a network error and sends no setRecord.
        for (File recording : host.app.getCacheDir().listFiles()) {
            recording.delete();
        }
        String out = run("record answer_id=7&question_id=501");
        assertTrue(out, out.contains("dialog:  | Network error! try again | [OK]"));
        assertFalse(out.contains("setRecord"));
    }
}
