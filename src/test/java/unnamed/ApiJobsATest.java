/*
 * Checks, call by call, the HTTP request that each client API method sends, and the local argument
 * checks that stop a call before anything is sent. Each test starts from @Before, which takes the
 * server's request log and logs in. call clears the log, runs one API method with a fresh Answer,
 * waits for success and requires the expected "VERB target body" line among the logged requests.
 * refused requires a local error code and an empty log. Expected lines and canned bodies use ' for
 * " and go through q. keep stores a body that the server then returns for a path.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;

/** Achievements, announcements, assets, BBS, birthday, friends, block list, lots, news, inquiries, opinions, login bonuses. */
public class ApiJobsATest extends ServerTestCase {
    /**
     * Used as a live list: call and refused clear it, then read what the server added during one
     * API call.
     */
    private List<String> log;

    @Before
    public void listen() throws Exception {
        // Taken before login so the same list is in use from the start; each helper clears it
        // before its own call.
        log = server.requests();
        login();
    }

    private static String q(String s) {
        // Only the quote character changes, so expected values cannot themselves contain a literal
        // '.
        return s.replace('\'', '"');
    }

    /** Makes the call and checks that the server got exactly this request ('' for ") and that it answered. */
    private Answer call(String request, Consumer<ResponseCallback> call) throws Exception {
        // Clearing first means any match can only come from this call; contains rather than
        // equality lets the call make other requests as well.
        log.clear();
        Answer answer = new Answer();
        call.accept(answer);
        // The body serves as the failure message, so a failed call shows what the server answered.
        assertTrue(answer.await().body, answer.success);
        assertTrue(log.toString(), log.contains(q(request)));
        return answer;
    }

    /** Makes the call and checks that it was refused locally with this error code. */
    private void refused(String code, Consumer<ResponseCallback> call) throws Exception {
        log.clear();
        Answer answer = new Answer();
        call.accept(answer);
        assertEquals(code, answer.await().code());
        // An empty log proves the refusal happened before any request left the client.
        assertEquals("[]", log.toString());
    }

    private void keep(String path, String json) {
        server.keep(path, q(json));
    }

    @Test
    public void achievementsAreReadUnlockedAndSaved() throws Exception {
        keep("/v1/achievements/a,b+c", "{'unlocked':['a']}");
        // The key "b c" is encoded as b+c while the separating comma stays literal, giving
        // /v1/achievements/a,b+c.
        assertEquals("a", call("GET /v1/achievements/a,b+c", cb -> AchievementApi.getAchievements(new String[] {"a", "b c"}, cb))
                .json().getJSONArray("unlocked").getString(0));
        call("POST /v1/achievements {'keys':['a']}", cb -> AchievementApi.unlockAchievements(new String[] {"a"}, cb));
        // The flags (true, false) come out here as as_received:true plus dont_delete=true, and the
        // parsed saved data is embedded as an object.
        call("PATCH /v1/player/1/achievements?dont_delete=true {'keys':['a'],'player_saved_data':{'x':1},'as_received':true}",
                cb -> AchievementApi.saveAchievementData(new String[] {"a"}, new String[] {"1"}, q("{'x':1}"), true, false, cb));
        // With flags (false, true) this call sends as_received:false and no query string.
        call("PUT /v2/player/1,2/achievements {'keys':['a'],'player_saved_data':{},'as_received':false}",
                cb -> AchievementRequests.updateAchievements(new String[] {"a"}, new String[] {"1", "2"}, "{}", false, true, cb));
        // kept returns the PUT body exactly as sent, field order included.
        assertEquals(q("{'keys':['a'],'player_saved_data':{},'as_received':false}"), server.kept("/v2/player/1,2/achievements"));
        // Saved data that is not JSON is refused here with INVALID_PARAMETER, not INVALID_JSON.
        refused("INVALID_PARAMETER", cb -> AchievementApi.saveAchievementData(new String[] {"a"}, new String[] {"1"}, "not json", true, true, cb));
    }

    @Test
    public void repeatedAchievementsAreReadAndPosted() throws Exception {
        call("POST /v1/repeated_achievements {'keys':['k1','k2']}", cb -> AchievementRequests.postRepeatedAchievements(new String[] {"k1", "k2"}, cb));
        keep("/v1/repeated_achievements/k1,k2", "{'count':2}");
        assertEquals(2, call("GET /v1/repeated_achievements/k1,k2", cb -> AchievementRequests.getRepeatedAchievements(new String[] {"k1", "k2"}, cb))
                .json().getInt("count"));
        // An empty key array is refused before sending.
        refused("INVALID_ARGUMENT", cb -> AchievementRequests.getRepeatedAchievements(new String[0], cb));
    }

    @Test
    public void dailyAchievementsAreListedReadCreatedAndSaved() throws Exception {
        call("POST /v1/daily_achievements {'unique_keys':['a','b']}", cb -> DailyAchievements.create(new String[] {"a", "b"}, cb));
        // Method references fit Consumer<ResponseCallback> when the API takes only the callback;
        // unique_keys is read back after the POST with no keep, so the test expects the server to
        // answer with the body last written to the path.
        assertEquals("b", call("GET /v1/daily_achievements", DailyAchievements::getAll).json().getJSONArray("unique_keys").getString(1));
        call("GET /v1/daily_achievements/a,b", cb -> DailyAchievements.get(new String[] {"a", "b"}, cb));
        // Here the flags (false, true) give dont_delete=true, the opposite position from
        // saveAchievementData, so each API's flag order must be checked on its own.
        call("PUT /v1/player/7/daily_achievements?dont_delete=true {'unique_keys':['a'],'player_saved_data':{'s':1},'as_received':false}",
                cb -> DailyAchievements.savePlayerData(new String[] {"a"}, new String[] {"7"}, q("{'s':1}"), false, true, cb));
        // Null keys are refused.
        refused("INVALID_ARGUMENT", cb -> DailyAchievements.create(null, cb));
    }

    @Test
    public void announcementsAndCategoriesAreFetched() throws Exception {
        keep("/v2/announcement", "{'announcements':[{'id':4}]}");
        // The null argument is left out of the query, true becomes mark_as_read=1, and the
        // parameters keep a fixed order.
        assertEquals(4, call("GET /v2/announcement?mark_as_read=1&lang=ja&category_unique_key=news&per_page=20&cursor=c1",
                cb -> AnnouncementApi.fetchAnnouncements(true, "ja", null, "news", 20, "c1", cb)).json().getJSONArray("announcements").getJSONObject(0).getInt("id"));
        // A space inside a key becomes + while the comma joining the keys stays literal: a+b,c.
        call("GET /v2/announcement/categories?category_unique_keys=a+b,c&lang=en", cb -> AnnouncementApi.fetchCategories(new String[] {"a b", "c"}, "en", cb));
        // An array holding an empty key is refused.
        refused("INVALID_ARGUMENT", cb -> AnnouncementApi.fetchCategories(new String[] {""}, null, cb));
    }

    @Test
    public void assetAndAssetUrlBaseAreLookedUp() throws Exception {
        keep("/v2/assets/url/base", "{'url':'http://cdn/'}");
        assertEquals("http://cdn/", call("GET /v2/assets/url/base", AssetApi::getAssetUrlBase).json().getString("url"));
        // A slash inside the asset name is encoded as %2F, so it stays one path segment.
        call("GET /v2/assets/logo%2F1", cb -> AssetApi.getAsset("logo/1", cb));
        // An empty asset name is refused.
        refused("INVALID_ARGUMENT", cb -> AssetApi.getAsset("", cb));
    }

    @Test
    public void bbsThreadsAreListedCreatedEditedAndDeleted() throws Exception {
        // Arguments passed as null or -1 leave no field in the body, while thread_score 0 is still
        // sent, so 0 does not count as absent.
        call("POST /v1/bbs/threads {'title':'t','thread_group':'g','max_comment_bytes':100,'expire_days':7,'thread_score':0,'read_player_ids':[1,2],'apply_owner_blacklist':true}",
                cb -> BbsApi.createThread("t", null, "g", null, -1, 100, -1, 7, 0, new int[] {1, 2}, BbsApi.default_ids, null, 2, cb));
        // Integer codes become words, with 1, 3 and 1 giving filter_op=or, sort_by=thread_score
        // and sort_order=asc; true becomes exclude_blocked_threads=1, and "g 1" becomes g+1.
        assertEquals("t", call("GET /v1/bbs/threads?page=2&ipp=10&filter_op=or&filter_by_thread_owner_id=9&filter_by_thread_group=g+1&exclude_blocked_threads=1&sort_by=thread_score&sort_order=asc",
                cb -> BbsApi.listThreads(1, 9, "g 1", true, 3, 1, 2, 10, cb)).json().getString("title"));
        call("PUT /v1/bbs/threads/12 {'detail':'d','thread_score':5,'write_player_ids':[],'apply_owner_blacklist':false}",
                cb -> BbsApi.updateThread(12, null, "d", null, null, -1, -1, -1, -1, 5, null, new int[0], BbsApi.default_ids, 0, cb));
        call("DELETE /v1/bbs/threads/12", cb -> BbsApi.deleteThread(12, cb));
        // After the DELETE, the server keeps no body for the thread's path.
        assertNull(server.kept("/v1/bbs/threads/12"));
        // This mix of codes is refused before any request is sent.
        refused("INVALID_PARAMETER", cb -> BbsApi.listThreads(0, 0, null, false, 4, 0, 1, 10, cb));
    }

    @Test
    public void guildBbsThreadsAreListed() throws Exception {
        // & in the guild name is encoded as %26.
        call("GET /v1/bbs/threads?for_guild=g%261&sort_by=thread_score&sort_order=desc&page=1&ipp=20",
                cb -> ThreadApi.fetchThreads("g&1", "thread_score", "desc", 1, 20, cb));
        // An empty sort_by is refused.
        refused("INVALID_ARGUMENT", cb -> ThreadApi.fetchThreads("g1", "", "desc", 1, 20, cb));
    }

    @Test
    public void bbsCommentsAreListedReadPostedEditedAndDeleted() throws Exception {
        call("POST /v1/bbs/threads/12 {'content':'hi','nickname':'nick','sage':false}", cb -> BbsApi.createComment(12, "hi", "nick", null, 0, false, cb));
        // Sort order 0 becomes desc, and true becomes exclude_deleted=1.
        assertEquals("hi", call("GET /v1/bbs/threads/12?page=1&ipp=20&sort_order=desc&writer_id=7&exclude_deleted=1",
                cb -> BbsApi.listComments(12, 7, true, 0, 1, 20, cb)).json().getString("content"));
        // Null content and nickname are left out; reply_to is then read back from the comment path
        // with no keep.
        call("PUT /v1/bbs/threads/12/comments/5 {'extra':'x','reply_to':3,'sage':true}", cb -> BbsApi.updateComment(12, 5, null, null, "x", 3, true, cb));
        assertEquals(3, call("GET /v1/bbs/threads/12/comments/5", cb -> BbsApi.fetchComment(12, 5, cb)).json().getInt("reply_to"));
        call("DELETE /v1/bbs/threads/12/comments/5", cb -> BbsApi.deleteComment(12, 5, cb));
        // A negative thread id is refused.
        refused("INVALID_PARAMETER", cb -> BbsApi.fetchComment(-1, 5, cb));
    }

    @Test
    public void bbsCommentMarksAreSetClearedAndListed() throws Exception {
        // Mark and unmark use the same PUT target; only the body key differs.
        call("PUT /v1/bbs/threads/12/comments/5/marks {'mark_type':3}", cb -> BbsApi.markComment(12, 5, 3, cb));
        call("PUT /v1/bbs/threads/12/comments/5/marks {'unmark_type':3}", cb -> BbsApi.unmarkComment(12, 5, 3, cb));
        keep("/v1/bbs/threads/12/comments/5/marks/3", "{'marks':[]}");
        assertTrue(call("GET /v1/bbs/threads/12/comments/5/marks/3?page=1&ipp=20", cb -> BbsApi.listCommentMarks(12, 5, 3, 1, 20, cb)).json().has("marks"));
        // A negative mark type is refused.
        refused("INVALID_PARAMETER", cb -> BbsApi.markComment(12, 5, -1, cb));
    }

    @Test
    public void birthdayIsSubmittedAndAgeZoneAndMatchingRead() throws Exception {
        call("POST /v1/birthday {'year':2000,'month':12}", cb -> BirthdayApi.submitBirthday(2000, 12, cb));
        keep("/v1/birthday/age_zone", "{'age_zone':2}");
        assertEquals(2, call("GET /v1/birthday/age_zone", BirthdayApi::getAgeZone).json().getInt("age_zone"));
        call("GET /v1/birthday/age_matching/1,2", cb -> BirthdayApi.getAgeMatching(new int[] {1, 2}, cb));
        // Month 13 is refused locally.
        refused("INVALID_ARGUMENT", cb -> BirthdayApi.submitBirthday(2000, 13, cb));
    }

    @Test
    public void friendsLimitAndFavouritesAreReadAndSet() throws Exception {
        call("GET /v1/friends?page=1&ipp=20", cb -> FriendApi.getFriends(1, 20, cb));
        call("DELETE /v1/friends/3", cb -> FriendApi.removeFriend(3, cb));
        call("PUT /v1/friends/limit {'friend_limit':50}", cb -> FriendApi.setFriendLimit(50, cb));
        assertEquals(50, call("GET /v1/friends/limit", FriendApi::getFriendLimit).json().getInt("friend_limit"));
        call("PUT /v1/friends/3,4/favorite {'favorite':1}", cb -> FriendApi.setFavorite(new int[] {3, 4}, 1, cb));
        // The flag false gives dont_delete=true, and the friend limit goes into the body with the
        // parsed saved data.
        call("PATCH /v1/player/1/friends/limit?dont_delete=true {'friend_limit':60,'player_saved_data':{'a':1}}",
                cb -> FriendApi.setPlayerFriendLimit(new String[] {"1"}, q("{'a':1}"), false, 60, cb));
        // Broken JSON here gives INVALID_JSON.
        refused("INVALID_JSON", cb -> FriendApi.setPlayerFriendLimit(new String[] {"1"}, "{", true, 60, cb));
    }

    @Test
    public void friendRequestsAreSentListedAnsweredAndCancelled() throws Exception {
        // The boolean becomes auto_acception=true in the query.
        call("POST /v1/friend_requests/5?auto_acception=true", cb -> FriendApi.sendFriendRequest(5, true, cb));
        call("GET /v1/friend_requests/received_request?page=1&ipp=10", cb -> FriendApi.getReceivedRequests(1, 10, cb));
        call("GET /v1/friend_requests/sent_request?page=2&ipp=10", cb -> FriendApi.getSentRequests(2, 10, cb));
        call("PUT /v1/friend_requests/8/acception", cb -> FriendApi.acceptRequest(8, cb));
        call("PUT /v1/friend_requests/9/refusal", cb -> FriendApi.refuseRequest(9, cb));
        // Several ids are joined with a comma in one refusal path; an empty array is refused
        // below.
        call("PUT /v1/friend_requests/9,10/refusal", cb -> FriendApi.refuseRequests(new int[] {9, 10}, cb));
        call("DELETE /v1/friend_requests/5", cb -> FriendApi.cancelRequest(5, cb));
        refused("INVALID_PARAMETER", cb -> FriendApi.refuseRequests(new int[0], cb));
    }

    @Test
    public void blockListIsReadAddedToAndRemovedFrom() throws Exception {
        call("POST /v1/player_blacklist {'player_ids':[4,5]}", cb -> PlayerBlacklistApi.addToBlacklist(new int[] {4, 5}, cb));
        assertEquals(5, call("GET /v1/player_blacklist?page=1&ipp=20", cb -> PlayerBlacklistApi.listBlacklist(1, 20, cb))
                .json().getJSONArray("player_ids").getInt(1));
        call("GET /v1/player_blacklist/4", cb -> PlayerBlacklistApi.getBlacklistedPlayer(4, cb));
        call("GET /v1/player_blacklist/blacklist/4/blacklisted", cb -> PlayerBlacklistApi.isBlacklisted(4, cb));
        call("PUT /v1/player_blacklist/remove {'player_ids':[4]}", cb -> PlayerBlacklistApi.removeFromBlacklist(new int[] {4}, cb));
        // A 1001-element id array is refused before sending.
        refused("INVALID_ARGUMENT", cb -> PlayerBlacklistApi.addToBlacklist(new int[1001], cb));
    }

    @Test
    public void stepUpTicketsAndStepUpLotsAreUsedListedAndAdvanced() throws Exception {
        assertEquals(12, call("POST /v1/straw/gacha/step_up_lots/tickets {'ticket_id':5,'gacha_id':12}", cb -> GachaApi.useStepUpTicket(5, 12, cb))
                .json().getInt("gacha_id"));
        call("GET /v1/step_up_lot", StepUpLotApi::getStepUpLots);
        // The two digit counts map, in order, to item_probability_display_digit and
        // group_key_probability_display_digit.
        call("GET /v3/step_up_lot/s1/detail?item_probability_display_digit=2&group_key_probability_display_digit=3",
                cb -> StepUpLotApi.getStepUpLotDetail("s1", 2, 3, cb));
        call("PUT /v1/step_up_lot/s1/i2", cb -> StepUpLotApi.updateStepUpLot("s1", "i2", cb));
        // A digit count of 9 is refused.
        refused("INVALID_ARGUMENT", cb -> StepUpLotApi.getStepUpLotDetail("s1", 9, 0, cb));
    }

    @Test
    public void multiCurrencyStepUpLotsAreListedDetailedAndStepped() throws Exception {
        keep("/v1/multi_vc_step_up_lot", "{'lots':[]}");
        assertTrue(call("GET /v1/multi_vc_step_up_lot", MultiVcStepUpLot::getAll).json().has("lots"));
        call("GET /v1/multi_vc_step_up_lot/k/detail?item_probability_display_digit=2&group_key_probability_display_digit=3",
                cb -> MultiVcStepUpLot.getDetail("k", 2, 3, cb));
        call("GET /v1/multi_vc_step_up_lot/k/g/3", cb -> MultiVcStepUpLot.getStep("k", "g", 3, cb));
        // An empty group key is refused.
        refused("INVALID_ARGUMENT", cb -> MultiVcStepUpLot.getStep("k", "", 3, cb));
    }

    @Test
    public void lotContentsAreRead() throws Exception {
        keep("/v1/normal_lot_product/normal_lot_items/5", "{'items':[1]}");
        assertEquals(1, call("GET /v1/normal_lot_product/normal_lot_items/5?quantity=10", cb -> NormalLotApi.getNormalLotItems(5, 10, cb))
                .json().getJSONArray("items").getInt(0));
        call("GET /v3/item_set/abc/items?item_probability_display_digit=2&group_key_probability_display_digit=4",
                cb -> ItemSetApi.getItemSetItems("abc", 2, 4, cb));
        // A negative digit count is refused.
        refused("INVALID_ARGUMENT", cb -> ItemSetApi.getItemSetItems("abc", -1, 0, cb));
    }

    @Test
    public void newsIsListedAndRead() throws Exception {
        keep("/v2/information/3", "{'title':'n'}");
        assertEquals("n", call("GET /v2/information/3", cb -> InformationApi.getInformation(3, cb)).json().getString("title"));
        call("GET /v2/information?page=1&ipp=20", cb -> InformationApi.getInformationList(1, 20, cb));
        call("GET /v2/information/key/a,b", cb -> InformationApi.getInformationByKeys(new String[] {"a", "b"}, cb));
        // Null keys are refused.
        refused("INVALID_ARGUMENT", cb -> InformationApi.getInformationByKeys(null, cb));
    }

    @Test
    public void inquiriesArePostedReadFlaggedAndCounted() throws Exception {
        call("POST /v1/inquiry {'uid':7,'subject':'s','body':'b'}", cb -> InquiryApi.postInquiry("s", "b", 7, cb));
        assertEquals("s", call("GET /v1/inquiry?page=1&ipp=10", cb -> InquiryApi.getInquiries(1, 10, cb)).json().getString("subject"));
        call("PUT /v1/inquiry/3 {'flag':1}", cb -> InquiryApi.setInquiryFlag(3, 1, cb));
        // setInquiryFlagToTwo is the only path shown that sends flag 2: setInquiryFlag with 2 is
        // refused below.
        call("PUT /v1/inquiry/3 {'flag':2}", cb -> InquiryApi.setInquiryFlagToTwo(3, cb));
        assertEquals(2, call("GET /v1/inquiry/3", cb -> InquiryApi.getInquiry(3, cb)).json().getInt("flag"));
        // The space in the search query becomes +.
        call("GET /v1/inquiry/num_replies?search_query=a+b", cb -> InquiryApi.getInquiryReplyCount("a b", cb));
        refused("INVALID_ARGUMENT", cb -> InquiryApi.setInquiryFlag(3, 2, cb));
    }

    @Test
    public void opinionCategoriesAreReadAndAnOpinionPosted() throws Exception {
        keep("/v1/opinion/categories", "{'categories':[2]}");
        assertEquals(2, call("GET /v1/opinion/categories", OpinionApi::getOpinionCategories).json().getJSONArray("categories").getInt(0));
        call("POST /v1/opinion/messages {'message':'good','category_id':2}", cb -> OpinionApi.postOpinion(2, "good", cb));
    }

    @Test
    public void loginBonusesAreListedReadAndClaimed() throws Exception {
        call("POST /v1/login_bonuses", LoginBonusApi::postLoginBonuses);
        call("GET /v1/login_bonuses?page=1&ipp=10", cb -> LoginBonusApi.listLoginBonuses(1, 10, cb));
        // true becomes start=head.
        call("GET /v1/login_bonuses/4?page=1&ipp=10&start=head", cb -> LoginBonusApi.getLoginBonus(4, true, 1, 10, cb));
        keep("/v1/login_bonuses/4,9/status", "{'statuses':[4,9]}");
        assertEquals(9, call("GET /v1/login_bonuses/4,9/status", cb -> LoginBonusApi.getLoginBonusStatuses(new int[] {4, 9}, cb))
                .json().getJSONArray("statuses").getInt(1));
        call("POST /v1/login_bonuses/4,9", cb -> LoginBonusApi.claimLoginBonuses(new int[] {4, 9}, cb));
        // A null id array is refused.
        refused("INVALID_ARGUMENT", cb -> LoginBonusApi.claimLoginBonuses(null, cb));
    }
}
