/*
 * Exercises SakashoNgWords through Answer callbacks: listing NG words and validating targets on
 * the server, then a local validator built from dictionary paths and a JSON word list. The static
 * helpers at the bottom turn each callback into null on success or an error string, so tests
 * compare codes directly. The validator's state outlives a single test, which is why the @After
 * method finishes it. validateText reports VALIDATOR_NOT_INITIALIZED until initialize succeeds and
 * again after handleFinish.
 */
package jp.obtarel.sakasho.core.shimeharitsuru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.Answer;
import unnamed.ServerTestCase;

public class SakashoNgWordsTest extends ServerTestCase {
    /**
     * The device test expects ng_words to match anywhere inside the text, and ng_tokens to match
     * only as whole tokens with exact case.
     */
    private static final String NG = "{\"ng_words\":[\"悪口\"],\"ng_tokens\":[\"ばか\",\"bad\"]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void finishValidator() {
        // Runs after every test so a validator set up in one test cannot leak into the next, whose
        // first check may be that nothing is initialized.
        SakashoNgWords.finish();
    }

    @Test
    public void ngWordsFromTheServer() throws Exception {
        login();
        // keep stores NG as the body the server answers for this path, so the list read back holds
        // 悪口.
        server.keep("/v1/ng_words", NG);
        Answer list = new Answer();
        SakashoNgWords.listNgWords(list);
        assertEquals("悪口", list.await().json().getJSONArray("ng_words").getString(0));

        Answer validated = new Answer();
        SakashoNgWords.validateNgWordTargets(Collections.singletonMap("name", "ばか者"), validated);
        assertTrue(validated.await().body, validated.success);
        // The request body the server kept must nest the map under targets, here
        // {"targets":{"name":"ばか者"}}.
        assertEquals("ばか者", new JSONObject(server.kept("/v1/ng_word_validation")).getJSONObject("targets").getString("name"));

        Answer empty = new Answer();
        SakashoNgWords.validateNgWordTargets(new HashMap<String, String>(), empty);
        // An empty target map is refused with INVALID_PARAMETER.
        assertEquals("INVALID_PARAMETER", empty.await().code());
    }

    @Test
    public void validateTextOnTheDevice() throws Exception {
        assertFalse(initialized());
        // An empty dictionary folder and an empty user dictionary file are enough for set-up to
        // succeed.
        assertNull(initialize(folder.newFolder("dic").getPath(), folder.newFile("user.dic").getPath(), NG));
        assertTrue(initialized());
        assertEquals("NG_WORD_DETECTED", validate("これは悪口です"));
        // Tokens are found when they are set off by punctuation or a tab, as with ばか between 、 and
        // ！ or bad between a tab and dots.
        assertEquals("NG_WORD_DETECTED", validate("お前は、ばか！"));
        assertEquals("NG_WORD_DETECTED", validate("「ばか」"));
        assertEquals("NG_WORD_DETECTED", validate("so\tbad..."));
        // ばかり and badge contain a token but are not that token, and Bad differs from bad in case,
        // so all pass; empty text passes too.
        assertNull(validate("ばかり食べる"));
        assertNull(validate("badge, Bad"));
        assertNull(validate(""));

        // A new set-up replaces the words and tokens; ng_words may be left out.
        assertNull(initialize(folder.getRoot().getPath(), "", "{\"ng_tokens\":[\"いや\"]}"));
        // After the second set-up, words and tokens from the first list no longer match.
        assertNull(validate("悪口 ばか"));
        assertEquals("NG_WORD_DETECTED", validate("いや。"));

        Answer finished = new Answer();
        SakashoNgWords.handleFinish(finished);
        assertTrue(finished.await().success);
        // After handleFinish, validate falls back to VALIDATOR_NOT_INITIALIZED.
        assertFalse(initialized());
        assertEquals("VALIDATOR_NOT_INITIALIZED", validate("いや"));
    }

    @Test
    public void setUpChecksItsArguments() throws Exception {
        String dic = folder.newFolder("dic").getPath();
        String file = folder.newFile("user.dic").getPath();
        String missing = folder.getRoot() + "/missing";
        // An empty system path, an empty JSON string and unreadable or wrong-kind paths are each
        // refused; where the failure body carries an error_detail, its message is appended after
        // the code.
        assertEquals("INVALID_PARAMETER", initialize("", null, NG));
        assertEquals("INVALID_PARAMETER", initialize(dic, null, ""));
        assertEquals("INVALID_PARAMETER systemDic: Cannot read", initialize(missing, null, NG));
        assertEquals("INVALID_PARAMETER systemDic MUST be directory", initialize(file, null, NG));
        assertEquals("INVALID_PARAMETER userDic: Cannot read", initialize(dic, missing, NG));
        assertEquals("INVALID_PARAMETER userDic MUST be file", initialize(dic, dic, NG));
        // ng_words given as a string instead of an array fails, and so does a list with ng_tokens
        // left out.
        assertEquals("INVALID_PARAMETER", initialize(dic, null, "{\"ng_words\":\"悪口\",\"ng_tokens\":[]}"));
        assertEquals("INVALID_PARAMETER", initialize(dic, null, "{\"ng_words\":[\"悪口\"]}"));
        // No failed set-up leaves a validator behind.
        assertFalse(initialized());
        assertEquals("VALIDATOR_NOT_INITIALIZED", validate("悪口"));
        // A null text gives INVALID_PARAMETER even with no validator, so the argument check comes
        // before the state check.
        assertEquals("INVALID_PARAMETER", validate(null));
    }

    /** Null on success, else the error code and the message of its detail. */
    private static String failure(Answer answer) throws Exception {
        if (answer.await().success) {
            return null;
        }
        JSONObject detail = answer.json().optJSONObject("error_detail");
        // Example: {"error_code":"INVALID_PARAMETER","error_detail":{"message":"userDic MUST be
        // file"}} yields "INVALID_PARAMETER userDic MUST be file"; without error_detail only the
        // code is returned.
        return answer.code() + (detail == null ? "" : " " + detail.getString("message"));
    }

    private static String initialize(String systemDic, String userDic, String json) throws Exception {
        Answer answer = new Answer();
        SakashoNgWords.initialize(systemDic, userDic, json, answer);
        return failure(answer);
    }

    private static String validate(String text) throws Exception {
        Answer answer = new Answer();
        SakashoNgWords.validateText(text, answer);
        return failure(answer);
    }

    private static boolean initialized() throws Exception {
        Answer answer = new Answer();
        SakashoNgWords.reportInitialized(answer);
        // Reads is_initialized from the success body of the report.
        return answer.await().json().getBoolean("is_initialized");
    }
}
