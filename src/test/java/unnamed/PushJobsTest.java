/*
 * Checks the push notification calls against the test server after login: registering, listing and
 * deleting FCM tokens, sending a push, and the arguments refused before any request. Each call
 * hands a fresh Answer to the request and blocks until it completes, and the server's value at a
 * path is read back to see exactly what was sent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;

public class PushJobsTest extends ServerTestCase {
    private static final String TOKEN = "/v1/fcm_push_notification/fcm_token";
    private static final String PUSH = "/v1/fcm_push_notification";

    private static Answer call(Consumer<ResponseCallback> request) throws InterruptedException {
        Answer answer = new Answer();
        request.accept(answer);
        return answer.await();
    }

    @Test
    public void pushTokensAreKeptOnTheServer() throws Exception {
        login();
        assertTrue(call(cb -> FcmPushNotification.registerFcmToken("fcm-1", cb)).success);
        // The plain registration sends the token alone, with no time zone or locale fields.
        assertEquals("{\"fcm_token\":\"fcm-1\"}", server.kept(TOKEN));
        assertTrue(call(cb -> FcmPushNotification.registerFcmTokenWithTimeZone("fcm-2", "ChST", "zh_TW", cb)).success);
        JSONObject sent = new JSONObject(server.kept(TOKEN));
        assertEquals("fcm-2", sent.getString("fcm_token"));
        assertEquals("ChST", sent.getString("time_zone"));
        assertEquals("zh_TW", sent.getString("locale"));

        server.keep(PUSH + "/@me/fcm_tokens", "{\"fcm_tokens\":[\"fcm-2\"]}");
        assertEquals("fcm-2", call(FcmPushNotification::getFcmTokens).json().getJSONArray("fcm_tokens").getString(0));
        // The slash in the token is percent-encoded, so it stays one path segment; the delete
        // leaves nothing there.
        server.keep(TOKEN + "/fcm%2F2", "{}");
        assertTrue(call(cb -> FcmPushNotification.deleteFcmToken("fcm/2", cb)).success);
        assertNull(server.kept(TOKEN + "/fcm%2F2"));
    }

    @Test
    public void aPushIsSentWithOnlyTheFieldsGiven() throws Exception {
        login();
        // Nulls and empty strings are left out but the 0 is sent, so zero counts as given; the
        // extras text is sent as a JSON object.
        assertTrue(call(cb -> FcmPushNotification.sendPushNotification(new int[] {3, 1}, "Raid!", null, "", 0, null,
                "", "Boss", null, "icon", "", "{\"raid\":7}", cb)).success);
        JSONObject sent = new JSONObject(server.kept(PUSH));
        assertEquals("[3,1]", sent.getJSONArray("recipient_ids").toString());
        assertEquals("Raid!", sent.getString("message"));
        assertEquals(0, sent.getInt("badge"));
        assertEquals("Boss", sent.getString("message_title"));
        assertEquals("icon", sent.getString("icon"));
        assertEquals(7, sent.getJSONObject("extras").getInt("raid"));
        // Six fields: recipient_ids, message, badge, message_title, icon and extras.
        assertEquals(6, sent.length());
    }

    @Test
    public void badArgumentsAreRefusedBeforeSending() throws Exception {
        login();
        // A region-style zone, a lower-case abbreviation, fr, an upper-case region locale, and an
        // empty or null value are each refused.
        String[][] refused = {{"fcm", "Asia/Tokyo", "ja"}, {"fcm", "jst", "ja"}, {"fcm", "JST", "fr"}, {"fcm", "JST", "ZH_TW"},
                {"", "JST", "ja"}, {"fcm", "", "ja"}, {"fcm", "JST", null}};
        for (String[] args : refused) {
            assertEquals("INVALID_ARGUMENT", call(cb -> FcmPushNotification.registerFcmTokenWithTimeZone(args[0], args[1], args[2], cb)).code());
        }
        assertEquals("INVALID_ARGUMENT", call(cb -> FcmPushNotification.registerFcmToken("", cb)).code());
        assertEquals("INVALID_ARGUMENT", call(cb -> FcmPushNotification.deleteFcmToken(null, cb)).code());
        // None of the refused calls stored anything at the token path.
        assertNull(server.kept(TOKEN));

        // Even with a message, an empty recipient list is refused.
        assertEquals("INVALID_ARGUMENT", call(cb -> FcmPushNotification.sendPushNotification(new int[0], "m", null, null, null,
                null, null, null, null, null, null, null, cb)).code());
        // Extras must parse as a JSON object: an array and a bare word both fail with the same
        // detail message, and no request is made.
        for (String extras : new String[] {"[1]", "raid"}) {
            Answer answer = call(cb -> FcmPushNotification.sendPushNotification(new int[] {1}, "m", null, null, null,
                    null, null, null, null, null, null, extras, cb));
            assertFalse(answer.success);
            assertEquals("Can't make JSON.", answer.json().getJSONObject("error_detail").getString("message"));
        }
        assertNull(server.kept(PUSH));
    }
}
