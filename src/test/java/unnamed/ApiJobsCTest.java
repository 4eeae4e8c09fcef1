/*
 * Exercises a set of client request wrappers against a fake server. Each test logs in, primes
 * answers with server.keep, runs one wrapper through call, and checks the decoded answer or its
 * error code. server.kept is then read to see what body a wrapper left at a path, with null
 * expected after deletions. The areas covered are master data, message queues, passphrase, player
 * counters and debug clock, players, serial codes, support pages, templates, a league, play logs,
 * locale and inventories. Refused arguments are checked through Answer.code, not exceptions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import jp.obtarel.sakasho.core.SakashoSystem;

import org.json.JSONObject;
import org.junit.Test;

public class ApiJobsCTest extends ServerTestCase {
    /**
     * Turns a callback-style request into a blocking one: the fresh Answer is handed to the
     * request as its callback, and await returns it once answered, so callers can read success,
     * body, json or code straight away.
     */
    private static Answer call(Consumer<ResponseCallback> request) throws Exception {
        Answer answer = new Answer();
        request.accept(answer);
        return answer.await();
    }

    /**
     * Builds the packed master payload the client must unpack: the bytes from ByteCodec.encode are
     * gzipped, then Base64-encoded.
     */
    private static String gzipBase64(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The gzip stream is closed before toByteArray is read so that its trailer is written;
        // reading inside the block would give a truncated stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(ByteCodec.encode(text));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @Test
    public void masterDataGroupsAndSchedules() throws Exception {
        login();
        // A single master, item, whose rows travel gzipped and Base64-encoded under
        // base64_gzipped_data.
        String packed = "{\"masters\":{\"item\":{\"base64_gzipped_data\":\"" + gzipBase64("[{\"id\":1,\"name\":\"sword\"}]") + "\"}}}";
        // Master names are joined with commas into one path segment.
        server.keep("/v4/master/item,card", packed);
        Answer masters = call(cb -> MasterApi.fetchMasters(new String[] {"item", "card"}, cb));
        JSONObject item = masters.json().getJSONObject("masters").getJSONObject("item");
        // The wrapper is expected to replace the packed field with a decoded data array rather
        // than keep both.
        assertFalse(item.has("base64_gzipped_data"));
        assertEquals("sword", item.getJSONArray("data").getJSONObject(0).getString("name"));

        server.keep("/v2/masters_with_glob", packed);
        // The glob search gets the same packed payload and must unpack it too, giving one row.
        Answer found = call(cb -> MasterApi.searchMasters("it*", null, cb));
        assertEquals(1, found.json().getJSONObject("masters").getJSONObject("item").getJSONArray("data").length());

        server.keep("/v4/master/item/single/42", "{\"id\":42}");
        assertEquals(42, call(cb -> MasterApi.fetchMasterById("item", 42, cb)).json().getInt("id"));
        server.keep("/v4/master/item/multiple/3,7", "{\"n\":2}");
        // Batch ids are joined as 3,7 in the path.
        assertEquals(2, call(cb -> MasterApi.fetchMasterBatch("item", new int[] {3, 7}, cb)).json().getInt("n"));
        // An empty id list fails with INVALID_ARGUMENT instead of building a path with no ids.
        assertEquals("INVALID_ARGUMENT", call(cb -> MasterApi.fetchMasterBatch("item", new int[0], cb)).code());
        server.keep("/v2/schedules", "{\"schedules\":[]}");
        assertTrue(call(cb -> MasterApi.fetchSchedules(3, cb)).json().has("schedules"));

        server.keep("/v1/master_groups", "{\"all\":1}");
        // The method reference fits call's Consumer because fetchMasterGroups takes only the
        // callback.
        assertEquals(1, call(MasterGroupApi::fetchMasterGroups).json().getInt("all"));
        server.keep("/v1/master_groups/g1,g2", "{\"two\":1}");
        assertEquals(1, call(cb -> MasterGroupApi.fetchMasterGroupsByIds(new String[] {"g1", "g2"}, cb)).json().getInt("two"));
    }

    @Test
    public void giftBoxMessageQueues() throws Exception {
        login();
        server.keep("/v1/message_queues", "{\"queues\":[]}");
        assertTrue(call(cb -> MessageQueueApi.listMessageQueues(2, 10, cb)).json().has("queues"));
        // The null argument is left out of the expected body, and the message text is embedded as
        // a JSON object, not as a quoted string.
        call(cb -> MessageQueueApi.createMessageQueue(new int[] {1, 2}, "{\"t\":\"hi\"}", 5, null, true, cb));
        assertEquals("{\"player_ids\":[1,2],\"message\":{\"t\":\"hi\"},\"label\":5,\"server_delete_flag\":true}",
                server.kept("/v1/message_queues"));
        // "x" does not parse as JSON, so the message is refused with INVALID_MESSAGE_JSON.
        assertEquals("INVALID_MESSAGE_JSON", call(cb -> MessageQueueApi.createMessageQueue(null, "x", null, null, false, cb)).code());

        // Null player ids become an empty player_ids array, the names a and b go into the path,
        // the save data lands under player_save_data, and "k" appears nowhere in the expected
        // body.
        call(cb -> MessageQueueApi.sendMessageToPlayers(null, "{}", null, "2030", false, new String[] {"a", "b"}, "{\"gold\":1}", "k", cb));
        assertEquals("{\"player_ids\":[],\"message\":{},\"expired_at\":\"2030\",\"server_delete_flag\":false,\"player_save_data\":{\"gold\":1}}",
                server.kept("/v1/player/a,b/message_queues/send"));
        server.keep("/v1/message_queues/3,8", "{}");
        assertTrue(call(cb -> MessageQueueApi.deleteMessageQueues(new int[] {3, 8}, cb)).success);
        // After the delete, nothing is kept under the path any more.
        assertNull(server.kept("/v1/message_queues/3,8"));
        // For the player-scoped delete, the expected body is the save data alone.
        call(cb -> MessageQueueApi.deleteMessageQueuesForPlayers(new int[] {3, 8}, new String[] {"a"}, "{\"gold\":2}", "k", cb));
        assertEquals("{\"gold\":2}", server.kept("/v1/player/a/message_queues/3,8"));
    }

    @Test
    public void passphraseIsFetchedOrRejected() throws Exception {
        login();
        assertTrue(call(PassphraseApi::getPassphrase).success);
        // Fetching the passphrase sends an empty object.
        assertEquals("{}", server.kept("/v2/passphrase"));
        assertEquals("PASSPHRASE_REJECTED", call(PassphraseApi::rejectPassphrase).code());
    }

    @Test
    public void playerCountersAndDebugClock() throws Exception {
        login();
        server.keep("/v1/player_counter/masters/hp", "{\"c\":1}");
        // The counter master name goes into the path; the id array does not appear in it.
        assertEquals(1, call(cb -> PlayerCounterApi.getPlayerCounters("hp", new int[] {1, 2}, cb)).json().getInt("c"));
        server.keep("/v1/player_counter/masters", "{\"m\":1}");
        assertEquals(1, call(cb -> PlayerCounterApi.listPlayerCounterMasters(null, 1, 20, cb)).json().getInt("m"));
        call(cb -> PlayerCounterApi.updatePlayerCounter("hp", 1, -2, cb));
        // The update uses the same path as the read and sends the signed delta, here -2.
        assertEquals("{\"player_id\":1,\"count_delta\":-2}", server.kept("/v1/player_counter/masters/hp"));
        CounterUpdate update = new CounterUpdate();
        update.playerId = 1;
        update.playerCounterMasterName = "hp";
        update.countDelta = 3;
        call(cb -> PlayerCounterApi.updatePlayerCounters(new CounterUpdate[] {update}, cb));
        assertEquals("{\"counter_update_info\":[{\"player_id\":1,\"player_counter_master_name\":\"hp\",\"count_delta\":3}]}",
                server.kept("/v1/player_counter/multi_update"));
        PlayerCounterTarget target = new PlayerCounterTarget();
        // fromJson reads camelCase keys, while the request writes snake_case ones, as the expected
        // body shows.
        target.fromJson(new JSONObject("{\"playerId\":4,\"playerCounterMasterNames\":[\"hp\",\"mp\"]}"));
        call(cb -> PlayerCounterApi.getMultiPlayerCounters(new PlayerCounterTarget[] {target}, cb));
        assertEquals("{\"target_counters\":[{\"player_id\":4,\"player_counter_master_names\":[\"hp\",\"mp\"]}]}",
                server.kept("/v1/player_counter/multi_get"));
        // A target with no fields set is refused.
        assertEquals("INVALID_ARGUMENT", call(cb -> PlayerCounterApi.getMultiPlayerCounters(new PlayerCounterTarget[] {new PlayerCounterTarget()}, cb)).code());

        call(cb -> PlayerDebugTime.adjustDebugTime(60, cb));
        // The clock read back holds the 60 seconds just added, so these calls depend on running in
        // this order.
        assertEquals(60, call(PlayerDebugTime::getDebugTime).json().getInt("adjust_sec"));
        assertTrue(call(PlayerDebugTime::resetDebugTime).success);
        // The reset clears the kept value.
        assertNull(server.kept("/v1/player_debug_time"));
    }

    @Test
    public void playerProfilesAndSaveWithInventories() throws Exception {
        login();
        server.keep("/v1/player/p1,p2", "{\"players\":2}");
        assertEquals(2, call(cb -> PlayerRequests.getPlayers(new String[] {"p1", "p2"}, true, cb)).json().getInt("players"));
        server.keep("/v1/player/1,2/p1", "{\"players\":1}");
        assertEquals(1, call(cb -> PlayerRequests.getPlayersByIds(new int[] {1, 2}, new String[] {"p1"}, cb)).json().getInt("players"));
        server.keep("/v2/player_search", "{\"found\":1}");
        // Eleven arguments are passed by position; this combination, with a null second argument,
        // succeeds.
        assertEquals(1, call(cb -> PlayerRequests.searchPlayers("lv", null, 1, 9, null, true, false, null, 5, 1, 20, cb)).json().getInt("found"));
        // This second combination of arguments is refused with INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", call(cb -> PlayerRequests.searchPlayers("lv", "q", 1, null, null, false, false, null, 0, 1, 20, cb)).code());
        assertTrue(call(cb -> PlayerRequests.deletePlayers(new String[] {"p1", "p2"}, cb)).success);
        assertNull(server.kept("/v1/player/p1,p2"));

        call(cb -> PlayerRequests.updatePlayerInventories(new String[] {"p1"}, "{\"gold\":9}", false, new long[] {10, 11}, "key-1", cb));
        // Inventory ids go into the path as 10,11; the body is only the save data.
        assertEquals("{\"gold\":9}", server.kept("/v1/player/p1/inventories/10,11"));
    }

    @Test
    public void serialCodeRedeem() throws Exception {
        login();
        assertTrue(call(cb -> SerialCode.redeem("AB C", cb)).success);
        // The space in the code is form-encoded as + in the path.
        assertEquals("{}", server.kept("/v1/serial_codes/AB+C"));
        // An empty code is refused.
        assertEquals("INVALID_ARGUMENT", call(cb -> SerialCode.redeem("", cb)).code());
    }

    @Test
    public void webPagesCarryATemporaryTokenAndTheLocale() throws Exception {
        login();
        // Device parameters are set up first; the page URLs below are expected to carry os fields.
        assertTrue(SupportApi.initDeviceParams(activity));
        String web = SakashoSystem.getWebBaseUrl();
        assertTrue(call(SupportApi::requestTemporaryToken).json().has("sss_temporary_token"));

        JSONObject template = call(cb -> SupportApi.getTemplate("help me", cb)).json();
        // The space in the template name becomes +. The lookbehind split cuts the URL right after
        // "_app_version=", so the comparison covers the fixed prefix and the token but not the
        // version value.
        assertEquals(web + "/templates/help+me?sss_temporary_token=" + template.getString("sss_temporary_token") + "&_app_version=",
                template.getString("url_with_token").split("(?<=_app_version=)")[0]);
        assertTrue(template.getString("url_with_token").contains("&_os=android&_os_version="));
        // The slash in the save key is percent-encoded as %2F, so it stays a single path segment.
        assertTrue(call(cb -> SupportApi.editPlayerSavedData("a/b", cb)).json().getString("url_with_token")
                .startsWith(web + "/player_saved_data/a%2Fb/edit?sss_temporary_token="));

        // Before any change, the locale read back is ja.
        assertEquals("ja", call(SupportApi::getLocalization).json().getString("locale"));
        // fr is not accepted as a locale.
        assertEquals("INVALID_ARGUMENT", call(cb -> SupportApi.setLocalization("fr", "JST", cb)).code());
        assertTrue(call(cb -> SupportApi.setLocalization("ko", "KST", cb)).success);
        assertFalse(call(SupportApi::getLocalization).json().getBoolean("is_default"));
        // The information page carries the locale and time zone set just above, so this check
        // depends on the earlier setLocalization call.
        assertTrue(call(SupportApi::getInformation).json().getString("url_with_token")
                .startsWith(web + "/information?locale=ko&time_zone=KST&sss_temporary_token="));

        String sss = call(cb -> SupportApi.requestUrlWithSssAndLocale("/faq?x=1", "en", cb)).json().getString("url_with_token");
        // The path already has a query, so the extra parameters are appended after & rather than
        // after a second ?.
        assertTrue(sss, sss.startsWith(web + "/faq?x=1&") && sss.contains("locale=en") && sss.contains("sss_temporary_token="));
        // A zero first argument is refused.
        assertEquals("INVALID_ARGUMENT", call(cb -> SupportApi.reportViolation(0, "x", null, cb)).code());
    }

    @Test
    public void renderedTemplateAndYamiLeague() throws Exception {
        login();
        server.keep("/v1/template/t1/rendered", "{\"html\":\"<p>\"}");
        assertEquals("<p>", call(cb -> TemplateApi.renderTemplate("t1", cb)).json().getString("html"));

        call(cb -> YamiLeague.updateGroupPlayer("L1", "G1", cb));
        // Joining a group sends an empty object to a path naming the league, the grade and @me.
        assertEquals("{}", server.kept("/v1/yami/leagues/L1/grades/G1/groups/players/@me"));
        server.keep("/v1/yami/leagues/L1/grades/players/@me/group", "{\"group\":7}");
        assertEquals(7, call(cb -> YamiLeague.getMyGroup("L1", cb)).json().getInt("group"));
        server.keep("/v1/yami/leagues/L1/grades/groups/players/@me", "{}");
        assertTrue(call(cb -> YamiLeague.leaveGroup("L1", cb)).success);
        // Leaving the group clears the kept value.
        assertNull(server.kept("/v1/yami/leagues/L1/grades/groups/players/@me"));
        // An empty league id is refused.
        assertEquals("INVALID_ARGUMENT", call(cb -> YamiLeague.getMyGroup("", cb)).code());
    }

    /**
     * Builds a play-log event with only its id and raw JSON text set.
     */
    private static LogEvent event(String id, String data) {
        LogEvent event = new LogEvent();
        event.eventId = id;
        event.jsonData = data;
        return event;
    }

    /**
     * Builds a labeled log entry with only its label and raw JSON text set.
     */
    private static LogEntry entry(String label, String data) {
        LogEntry entry = new LogEntry();
        entry.label = label;
        entry.jsonData = data;
        return entry;
    }

    @Test
    public void playLogs() throws Exception {
        login();
        call(cb -> LogApi.sendLogs(new LogEvent[] {event("start", "{\"lv\":1}")}, cb));
        JSONObject sent = new JSONObject(server.kept("/v1/hadoop_log/multi"));
        // The json_data text is sent as a nested object, and device data with os Android goes with
        // it.
        assertEquals("{\"event_id\":\"start\",\"json_data\":{\"lv\":1}}", sent.getJSONArray("logs").get(0).toString());
        assertEquals("Android", sent.getJSONObject("device_data").getString("os"));
        // The array holds eleven nulls, so the count limit must be judged before any entry is
        // read.
        assertEquals("TOO_MANY_LOGS", call(cb -> LogApi.sendLogs(new LogEvent[11], cb)).code());
        // An event id that starts with an underscore is refused.
        assertEquals("INVALID_EVENT_ID", call(cb -> LogApi.sendLogs(new LogEvent[] {event("_x", "{}")}, cb)).code());
        // "[]" is valid JSON but not an object, so it is refused as INVALID_JSON.
        assertEquals("INVALID_JSON", call(cb -> LogApi.sendLogs(new LogEvent[] {event("x", "[]")}, cb)).code());

        // Verbosity 2, with a level for each label: debug 3, info 2, always 100.
        server.keep("/v1/log/settings", "{\"verbosity\":2,\"verbosity_map\":{\"info\":2,\"debug\":3,\"always\":100}}");
        LogEntry[] logs = {entry("debug", "{\"d\":1}"), entry("info", "{\"i\":1}"), entry("always", "{\"a\":1}")};
        call(cb -> LogApi2.sendFilteredLogs(logs, true, cb));
        // With batching on, debug at level 3 is filtered out, while info at 2 and always at 100
        // are sent together in one logs array.
        assertEquals("{\"logs\":[{\"label\":\"info\",\"json_data\":{\"i\":1}},{\"label\":\"always\",\"json_data\":{\"a\":1}}]}",
                server.kept("/v1/log/multi"));
        call(cb -> LogApi2.sendFilteredLogs(logs, false, cb));
        // With batching off, the expected body at the single-log path is the info entry alone, not
        // a logs array.
        assertEquals("{\"label\":\"info\",\"json_data\":{\"i\":1}}", server.kept("/v1/log"));
        // The only entry is debug, which is filtered out, so the call succeeds with an empty body.
        Answer skipped = call(cb -> LogApi2.sendFilteredLogs(new LogEntry[] {logs[0]}, true, cb));
        assertTrue(skipped.success);
        assertEquals("", skipped.body);
        assertEquals("TOO_MANY_LOGS", call(cb -> LogApi2.sendFilteredLogs(new LogEntry[11], true, cb)).code());
        // trace has no level in the verbosity map.
        assertEquals("UNKNOWN_LOG_LABEL", call(cb -> LogApi2.sendFilteredLogs(new LogEntry[] {entry("trace", "{}")}, true, cb)).code());
        // 65,536 x characters: the char array starts as zeros, which replace turns into x, and the
        // JSON wrapper adds a few more characters.
        String big = "{\"s\":\"" + new String(new char[64 * 1024]).replace('\0', 'x') + "\"}";
        // Data this large is refused before it is filtered or sent.
        assertEquals("LOG_DATA_TOO_LARGE", call(cb -> LogApi2.sendFilteredLogs(new LogEntry[] {entry("info", big)}, true, cb)).code());
    }

    @Test
    public void playerLocaleAndGameInventory() throws Exception {
        login();
        call(cb -> LocaleRequests.updatePlyerLocale("JP", "ja", cb));
        // Country and language are sent as given.
        assertEquals("{\"country\":\"JP\",\"language\":\"ja\"}", server.kept("/v1/players/@me/player_locale"));
        assertEquals("JP", call(LocaleRequests::getPlayerLocale).json().getString("country"));
        // An empty country is refused.
        assertEquals("INVALID_ARGUMENT", call(cb -> LocaleRequests.updatePlyerLocale("", "ja", cb)).code());

        server.keep("/v1/inventories", "{\"inventories\":[]}");
        // Page 1 of 20 is requested, with -1 and the filter 1,3 passed through; only the presence
        // of an inventories field is checked.
        assertTrue(call(cb -> Inventories.listInventories(1, 20, false, -1, new int[] {1, 3}, cb)).json().has("inventories"));
        server.keep("/v1/inventories/5,7", "{\"got\":2}");
        // Inventory ids are joined as 5,7 in the path.
        assertEquals(2, call(cb -> Inventories.getInventories(new long[] {5, 7}, cb)).json().getInt("got"));
        assertTrue(call(cb -> Inventories.removeInventories(new long[] {5, 7}, cb)).success);
        // Removal leaves an empty object at the path instead of clearing it as the deletes above
        // do.
        assertEquals("{}", server.kept("/v1/inventories/5,7"));
        // An empty id array is refused.
        assertEquals("INVALID_ARGUMENT", call(cb -> Inventories.getInventories(new long[0], cb)).code());
    }
}
