/*
 * Checks the exact request that each guild, GvG, raid boss, multiplay, ranking, shared resource
 * and chat call sends, and the local refusals that send nothing. Unlike ApiJobsATest, sent never
 * clears the log; it compares the expected line with the last logged request, and refused compares
 * the log size before and after. @Before takes the log and logs in, keep stores canned bodies, and
 * strs and ints only build argument arrays. Several tests read a value back from a GET with no
 * keep, so they expect the server to answer with the last body written to that path.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;

/** Guild, GvG, raid boss, multiplay, ranking, shared resource and chat jobs against the stand-in server. */
public class ApiJobsBTest extends ServerTestCase {
    /**
     * A live request list read by sent and refused; nothing here clears it, so it grows through
     * each test.
     */
    private List<String> log;

    @Before
    public void readServerLog() throws Exception {
        log = server.requests();
        login();
    }

    /** Makes the call, checks the one request the server got ("VERB target body", ' for ") and that its answer came back. */
    private Answer sent(String request, Consumer<ResponseCallback> call) throws Exception {
        Answer answer = new Answer();
        call.accept(answer);
        assertTrue(answer.await().body, answer.success);
        // Only the newest line is compared, after ' becomes "; a call that sends several requests
        // passes only if the last one matches.
        assertEquals(request.replace('\'', '"'), log.get(log.size() - 1));
        return answer;
    }

    private void refused(Consumer<ResponseCallback> call) throws Exception {
        // Most local refusals in this file carry INVALID_ARGUMENT, so that is the default code.
        refused("INVALID_ARGUMENT", call);
    }

    /** Makes the call and checks that it failed locally with the code, sending nothing. */
    private void refused(String code, Consumer<ResponseCallback> call) throws Exception {
        // Comparing sizes keeps earlier lines in place yet still proves no request was added.
        int requests = log.size();
        Answer answer = new Answer();
        call.accept(answer);
        // Success is ruled out first, because code() then parses error_code from the body.
        assertFalse(answer.await().success);
        assertEquals(code, answer.code());
        assertEquals(requests, log.size());
    }

    private static String[] strs(String... values) {
        // Varargs turn the arguments into an array, so strs() and ints() give empty arrays for the
        // refusal cases.
        return values;
    }

    private static int[] ints(int... values) {
        return values;
    }

    private void keep(String path, String json) {
        server.keep(path, json.replace('\'', '"'));
    }

    @Test
    public void strawGuildCreateEditDeleteViewSearch() throws Exception {
        // Body fields appear in argument order: name, description, policy_id, auto_accept.
        sent("POST /v1/straw/guild {'name':'G','description':'d','policy_id':2,'auto_accept':true}", cb -> GuildApi.createGuild("G", "d", 2, true, cb));
        sent("PUT /v1/straw/guild {'name':'G','description':'e','policy_id':2,'auto_accept':false,'is_recruiting':true}", cb -> GuildApi.updateGuild("G", "e", 2, false, true, cb));
        keep("/v1/straw/guild/3/with_rank", "{'rank':4}");
        assertEquals(4, sent("GET /v1/straw/guild/3/with_rank", cb -> GuildApi.getGuildWithRank(3, cb)).json().getInt("rank"));
        sent("GET /v1/straw/guild/multiple/3,5/with_rank", cb -> GuildApi.getGuildsWithRank(ints(3, 5), cb));
        sent("GET /v1/straw/guild/me/with_rank", GuildApi::getMyGuildWithRank);
        sent("GET /v1/straw/guild/me/status", GuildApi::getMyStatus);
        // Null arguments are left out while 0 is still sent; page and ipp lead the query although
        // they come last among the arguments.
        sent("GET /v1/straw/guild/search/guild_with_rank?page=1&ipp=10&name=a+b&master_player_id=7&updated_at_minarai=1&is_recruiting_minarai=0",
                cb -> GuildApi.searchGuildsWithRank("a b", null, 7, null, 0, 1, null, 1, 10, cb));
        sent("POST /v1/straw/guild/delete", GuildApi::deleteGuild);
        // An empty description is refused, and so is an empty id array below.
        refused(cb -> GuildApi.createGuild("G", "", 2, true, cb));
        refused(cb -> GuildApi.getGuildsWithRank(ints(), cb));
    }

    @Test
    public void strawGuildMembership() throws Exception {
        sent("POST /v1/straw/guild/request/4", cb -> GuildApi.requestJoin(4, cb));
        sent("POST /v1/straw/guild/request/5/acceptance", cb -> GuildApi.acceptRequest(5, cb));
        sent("POST /v1/straw/guild/join/4", cb -> GuildApi.joinGuild(4, cb));
        sent("GET /v1/straw/guild/4/members", cb -> GuildApi.getMembers(4, cb));
        sent("GET /v1/straw/guild/me/members", GuildApi::getMyMembers);
        // A slash in the key is encoded as %2F so it stays one path segment.
        sent("PUT /v1/straw/guild/me/member_data/k%2F1 {'guild_member_data':'v'}", cb -> GuildApi.updateMemberData("k/1", "v", cb));
        // Empty member data is refused.
        refused(cb -> GuildApi.updateMemberData("k", "", cb));
    }

    @Test
    public void strawGuildApprentices() throws Exception {
        sent("POST /v1/straw/guild/minarai/join/4", cb -> GuildApi.joinMinarai(4, cb));
        sent("PUT /v1/straw/guild/minarai {'description':'d','is_recruiting':true}", cb -> GuildApi.updateMinarai("d", true, cb));
        keep("/v1/straw/guild/minarai/4/members", "{'members':[9]}");
        assertEquals(9, sent("GET /v1/straw/guild/minarai/4/members", cb -> GuildApi.getMinaraiMembers(4, cb)).json().getJSONArray("members").getInt(0));
        sent("DELETE /v1/straw/guild/minarai/member/9", cb -> GuildApi.removeMinaraiMember(9, cb));
        sent("POST /v1/straw/guild/minarai/leave", GuildApi::leaveMinarai);
        refused(cb -> GuildApi.updateMinarai("", true, cb));
    }

    @Test
    public void strawGuildGraduation() throws Exception {
        sent("POST /v1/straw/guild/graduate {'guild_id':4,'is_minarai':true}", cb -> GuildApi.graduateGuild(4, true, cb));
        sent("GET /v1/straw/guild/graduate/4?page=2&ipp=20", cb -> GuildApi.getGraduates(4, 2, 20, cb));
    }

    @Test
    public void strawGuildPointsPlatesCoopRank() throws Exception {
        // Each integer argument becomes a body field in the same order.
        sent("POST /v1/straw/guild/cooperative_battle_point {'player_id':1,'guild_id':4,'request_at':100,'quest_id':7,'point':30}",
                cb -> GuildApi.addCooperativeBattlePoint(1, 4, 100, 7, 30, cb));
        sent("POST /v1/straw/guild/guild_rank_point {'guild_id':4,'give_type_key':'quest','give_type_value':2,'point':10}",
                cb -> GuildApi.addGuildRankPoint(4, "quest", 2, 10, cb));
        sent("GET /v1/straw/guild/4/plate_type", cb -> GuildApi.getPlateType(4, cb));
        sent("GET /v1/straw/guild/multiple/4,5/plate_type", cb -> GuildApi.getMultiplePlateTypes(ints(4, 5), cb));
        sent("GET /v1/straw/guild/cooperative_rank/recommend", GuildApi::getRecommendedCooperativeRank);
        // An empty give_type_key is refused.
        refused(cb -> GuildApi.addGuildRankPoint(4, "", 2, 10, cb));
    }

    @Test
    public void guildCreateEditDeleteViewSearch() throws Exception {
        sent("POST /v1/guild {'name':'G','description':'d','policy_id':1,'auto_accept':false}", cb -> GuildApi2.createGuild("G", "d", 1, false, cb));
        sent("PUT /v1/guild {'name':'G','description':'d','policy_id':1,'auto_accept':true,'is_recruiting':false}", cb -> GuildApi2.updateGuild("G", "d", 1, true, false, cb));
        keep("/v1/guild/3", "{'name':'G'}");
        assertEquals("G", sent("GET /v1/guild/3", cb -> GuildApi2.getGuild(3, cb)).json().getString("name"));
        sent("GET /v1/guild/me", GuildApi2::getMyGuild);
        sent("GET /v1/guild/multiple/3,5", cb -> GuildApi2.getMultipleGuilds(ints(3, 5), cb));
        sent("GET /v1/guild/players/7", cb -> GuildApi2.getGuildsByPlayers(ints(7), cb));
        // Of the many optional arguments, only those not null (100 here) reach the query, followed
        // by sort_order.
        sent("GET /v1/guild/search?page=1&ipp=10&name=a+b&point_from=100&sort_order=1",
                cb -> GuildApi2.searchGuilds("a b", 100, null, null, null, null, null, 1, 1, 10, cb));
        sent("GET /v1/guild/policies", GuildApi2::getPolicies);
        sent("GET /v1/guild/me/status", GuildApi2::getMyStatus);
        sent("POST /v1/guild/delete", GuildApi2::deleteGuild);
        refused(cb -> GuildApi2.getMultipleGuilds(ints(), cb));
    }

    @Test
    public void guildJoinRequests() throws Exception {
        sent("POST /v1/guild/request/3", cb -> GuildApi2.sendJoinRequest(3, cb));
        sent("DELETE /v1/guild/request", GuildApi2::cancelJoinRequests);
        sent("GET /v1/guild/requests?page=2&ipp=20&sort_order=1", cb -> GuildApi2.getRequests(2, 20, 1, cb));
        sent("POST /v1/guild/request/5/acceptance", cb -> GuildApi2.acceptRequest(5, cb));
        sent("POST /v1/guild/request/6/rejection", cb -> GuildApi2.rejectRequest(6, cb));
        sent("POST /v1/guild/request/multiple/6,7/rejection", cb -> GuildApi2.rejectMultipleRequests(ints(6, 7), cb));
        sent("POST /v1/guild/join/3", cb -> GuildApi2.joinGuild(3, cb));
        refused(cb -> GuildApi2.rejectMultipleRequests(ints(), cb));
    }

    @Test
    public void guildMembersAndRoles() throws Exception {
        sent("GET /v1/guild/3/members", cb -> GuildApi2.getMembers(3, cb));
        sent("GET /v1/guild/me/members", GuildApi2::getMyMembers);
        sent("DELETE /v1/guild/member/9", cb -> GuildApi2.removeMember(9, cb));
        // The ids keep their given order, 7 then 3, in member_player_ids.
        sent("PUT /v1/guild/member/order {'member_player_ids':[7,3],'index':1}", cb -> GuildApi2.reorderMembers(ints(7, 3), 1, cb));
        sent("POST /v1/guild/leave", GuildApi2::leaveGuild);
        sent("POST /v1/guild/resign/master", GuildApi2::resignMaster);
        sent("POST /v1/guild/deny_guild_master_flag {'deny_flag':true}", cb -> GuildApi2.setDenyGuildMaster(true, cb));
        refused(cb -> GuildApi2.reorderMembers(ints(), 0, cb));
    }

    @Test
    public void guildPoints() throws Exception {
        sent("POST /v1/guild/claim_point", GuildApi2::claimPoint);
        sent("POST /v1/guild/donate_point {'point':50}", cb -> GuildApi2.donatePoint(50, cb));
    }

    @Test
    public void guildKeyValueData() throws Exception {
        sent("PUT /v1/guild/me/data/k {'guild_data':'v'}", cb -> GuildApi2.updateMyData("k", "v", cb));
        // A comma inside a key is encoded as %2C so it is not read as the separator, while the
        // joining comma stays literal: a,b%2Cc.
        sent("PUT /v1/guild/me/bulk_data/a,b%2Cc {'guild_data':'w'}", cb -> GuildApi2.updateBulkData(strs("a", "b,c"), "w", cb));
        // A space in a key becomes +.
        sent("GET /v1/guild/3/data/x,y+z", cb -> GuildApi2.getGuildData(3, strs("x", "y z"), cb));
        sent("PUT /v1/guild/me/member_data/k {'guild_member_data':'m'}", cb -> GuildApi2.updateMemberData("k", "m", cb));
        keep("/v1/guild/7/member_data/k", "{'guild_member_data':'m'}");
        assertEquals("m", sent("GET /v1/guild/7/member_data/k", cb -> GuildApi2.getMemberData(7, "k", cb)).json().getString("guild_member_data"));
        // An empty key array is refused.
        refused(cb -> GuildApi2.updateBulkData(strs(), "w", cb));
    }

    @Test
    public void guildRanking() throws Exception {
        // The saved data argument is passed still single-quoted yet arrives as {"a":1}, so it is
        // parsed and written out again as an object; the null argument is omitted.
        sent("POST /v1/straw/guild_ranking/r/score {'score':10,'my_guild_score':3,'names':['n'],'player_saved_data':{'a':1},'replace':true}",
                cb -> GuildRankingApi.postScore("r", 10, null, 3, strs("n"), "{'a':1}", true, cb));
        // The space in the ranking key becomes + in the path, and guild ids go into the query
        // joined by a comma.
        sent("GET /v1/straw/guild_ranking/r+1/guild/score?guild_ids=4,5", cb -> GuildRankingApi.getGuildScores("r 1", ints(4, 5), cb));
        sent("GET /v1/straw/guild_ranking/r/member/score?player_ids=7", cb -> GuildRankingApi.getMemberScores("r", ints(7), cb));
        sent("GET /v1/straw/guild_ranking/r/around", cb -> GuildRankingApi.getRankingAround("r", cb));
        sent("GET /v1/straw/guild_ranking/r/top", cb -> GuildRankingApi.getRankingTop("r", cb));
        // An empty ranking key is refused.
        refused(cb -> GuildRankingApi.getRankingTop("", cb));
        // An empty name list with a JSON array as saved data is refused as INVALID_JSON.
        refused("INVALID_JSON", cb -> GuildRankingApi.postScore("r", 10, null, 3, strs(), "[]", true, cb));
    }

    @Test
    public void gvgMatchingAndBattles() throws Exception {
        sent("GET /v1/straw/gvg/matching/m/event/e/group/g?ignore_guild_ids=1,2", cb -> GvgApi.getMatching("m", "e", "g", ints(1, 2), cb));
        // An empty guest id array is still sent as [].
        sent("PUT /v1/straw/gvg/battle/event/e/enemy_guild/9 {'win':true,'guest_player_ids':[],'boss_unique_key':'b','matching_unique_key':'m','defence_bonus_ratio':5}",
                cb -> GvgApi.postBattleEvent("e", 9, true, ints(), "b", "m", 5, cb));
        sent("GET /v1/straw/gvg/battle/defence_history/event/e/guild/4", cb -> GvgApi.getDefenceHistory("e", 4, cb));
        sent("GET /v1/straw/gvg/battle/offense_history/event/e/guild/4", cb -> GvgApi.getOffenseHistory("e", 4, cb));
        // A null ignore list is refused.
        refused(cb -> GvgApi.getMatching("m", "e", "g", null, cb));
    }

    @Test
    public void gvgBoss() throws Exception {
        sent("GET /v1/straw/gvg/boss/event/e/guild/4", cb -> GvgApi.getBossEventGuild("e", 4, cb));
        sent("GET /v1/straw/gvg/boss/event/e/guilds/4,5", cb -> GvgApi.getBossEventGuilds("e", ints(4, 5), cb));
        // The second argument fills the event segment of this path.
        sent("PATCH /v1/straw/gvg/boss/b/event/m/status {'exp':3,'boss_data':'hp'}", cb -> GvgApi.postBossStatus("b", "m", 3, "hp", cb));
        sent("PUT /v1/straw/gvg/boss/b/event/e/profile {'profile':'p'}", cb -> GvgApi.postBossProfile("b", "e", "p", cb));
        // An empty profile is refused.
        refused(cb -> GvgApi.postBossProfile("b", "e", "", cb));
    }

    @Test
    public void multiplaySession() throws Exception {
        sent("POST /v1/vgr/multiplay {'unique_keys':['k'],'guest_player_ids':[2]}", cb -> MultiplayApi.postMultiplayStart(strs("k"), ints(2), cb));
        // Both JSON strings are parsed into objects; with the flag false there is no query string.
        sent("PATCH /v1/vgr/multiplay {'names':['n'],'player_saved_data':{'a':1},'client_result':{'win':1}}",
                cb -> MultiplayApi.postMultiplayResult(strs("n"), "{'a':1}", false, "{'win':1}", cb));
        sent("PUT /v1/vgr/multiplay/data/7 {'multiplay_data':'d'}", cb -> MultiplayApi.postMultiplayData(7, "d", cb));
        // multiplay_data is read back after the PUT with no keep.
        assertEquals("d", sent("GET /v1/vgr/multiplay/data/7", cb -> MultiplayApi.getMultiplayData(7, cb)).json().getString("multiplay_data"));
        // Empty key and guest arrays are refused.
        refused(cb -> MultiplayApi.postMultiplayStart(strs(), ints(), cb));
        // A client result that is not JSON is refused as INVALID_JSON.
        refused("INVALID_JSON", cb -> MultiplayApi.postMultiplayResult(strs("n"), "{}", true, "win", cb));
    }

    @Test
    public void multiplayRaidBosses() throws Exception {
        sent("PUT /v1/vgr/multiplay/raidbosses {'entity_id':'e1','damage':10,'attack_player_count':2,'effect_datas':'fx','namespaces_for_response':['r'],"
                + "'namespaces_for_save':['s'],'player_data':'p','multiplay_data':'m','replace':true}",
                cb -> MultiplayApi.postRaidBossDamage("e1", 10, 2, "fx", strs("r"), strs("s"), "p", "m", true, cb));
        // Ids go in the path and namespaces in the query, each joined by a comma.
        sent("GET /v1/vgr/multiplay/raidbosses/a,b?namespaces=x", cb -> MultiplayApi.getRaidBossesByIds(strs("a", "b"), strs("x"), cb));
        sent("GET /v1/vgr/multiplay/raidbosses/me", MultiplayApi::getMyRaidBosses);
        // Null namespaces are refused.
        refused(cb -> MultiplayApi.getRaidBossesByIds(strs("a"), null, cb));
    }

    @Test
    public void raidboss() throws Exception {
        sent("POST /v1/raidboss {'unique_key':'k'}", cb -> RaidbossApi.registerRaidboss("k", cb));
        sent("PATCH /v1/raidboss/entity {'entity_id':3,'damage':10,'attack_player_count':2,'effect_id':1,'number_of_times':1,'duration_seconds':60,"
                + "'namespaces_for_response':[],'namespaces_for_save':['s'],'player_saved_data':{'hp':1}}",
                cb -> RaidbossApi.createEntity(3, 10, 2, 1, 1, 60, strs(), strs("s"), "{'hp':1}", false, cb));
        sent("PUT /v1/raidboss/entity/received {'entity_id':3,'names':['s'],'player_saved_data':{}}",
                cb -> RaidbossApi.reportReceivedEntity(3, strs("s"), "{}", true, cb));
        // -1 leaves the second count out of the body, while the search range 1 to 9 is sent.
        sent("POST /v2/raidboss/entity/help {'entity_id':3,'other_player_count':2,'namespaces':['s'],'search_key':'q','search_number_from':1,'search_number_to':9}",
                cb -> RaidbossApi.requestHelp(3, -1, 2, strs("s"), "q", 1, 9, cb));
        sent("GET /v1/raidboss/7?player_count=3&namespaces=a,b", cb -> RaidbossApi.getRaidboss(7, 3, strs("a", "b"), cb));
        // With player count -1, player_count is dropped from the query.
        sent("GET /v1/raidboss/7?namespaces=a", cb -> RaidbossApi.getRaidboss(7, -1, strs("a"), cb));
        sent("GET /v1/raidboss/me/counts", RaidbossApi::getMyCounts);
        sent("GET /v1/raidboss/me", RaidbossApi::getMyRaidbosses);
        sent("GET /v1/raidboss/multiple/1,2", cb -> RaidbossApi.getRaidbossesByIds(ints(1, 2), cb));
        sent("POST /v1/raidboss/entity/join/42", cb -> RaidbossApi.joinEntity(42, cb));
        // A damage of -1 is refused here rather than omitted.
        refused(cb -> RaidbossApi.createEntity(3, -1, 2, 1, 1, 60, strs(), strs("s"), "{}", false, cb));
        // Saved data that is not JSON is refused as INVALID_JSON.
        refused("INVALID_JSON", cb -> RaidbossApi.createEntity(3, 10, 2, 1, 1, 60, strs(), strs("s"), "hp", false, cb));
    }

    @Test
    public void stationaryRaidboss() throws Exception {
        sent("POST /v1/stationary_raidboss {'unique_key':'k'}", cb -> StationaryRaidbossApi.registerStationaryRaidboss("k", cb));
        sent("GET /v1/stationary_raidboss/join_player_count/1,2", cb -> StationaryRaidbossApi.getStationaryJoinPlayerCounts(ints(1, 2), cb));
        sent("GET /v1/stationary_raidboss/me/counts", StationaryRaidbossApi::getStationaryCounts);
        sent("GET /v1/stationary_raidboss/me", StationaryRaidbossApi::getMyStationaryRaidbosses);
        // The boolean appears in the path as 1.
        sent("GET /v1/stationary_raidboss/me/recent/20/1", cb -> StationaryRaidbossApi.getRecentStationary(20, true, cb));
        sent("GET /v1/stationary_raidboss/7?namespaces=a", cb -> StationaryRaidbossApi.getStationaryRaidboss(7, -1, strs("a"), cb));
        sent("GET /v1/stationary_raidboss/multiple/1", cb -> StationaryRaidbossApi.getStationaryRaidbossesByIds(ints(1), cb));
        // The space in the unique key becomes +.
        sent("GET /v1/stationary_raidboss/total_killed_count/k+1", cb -> StationaryRaidbossApi.getTotalKilledCount("k 1", cb));
        sent("POST /v1/stationary_raidboss/interrupt {'unique_key':'k'}", cb -> StationaryRaidbossApi.interruptStationaryRaidboss("k", cb));
        sent("POST /v1/stationary_raidboss/entity/join/42", cb -> StationaryRaidbossApi.joinStationaryEntity(42, cb));
        sent("DELETE /v1/stationary_raidboss/entity/leave/5", cb -> StationaryRaidbossApi.leaveStationaryEntity(5, cb));
        sent("POST /v2/stationary_raidboss/entity/help {'entity_id':3,'player_count':2,'namespaces':['s']}",
                cb -> StationaryRaidbossApi.requestStationaryHelp(3, 2, strs("s"), cb));
        sent("PATCH /v1/stationary_raidboss/entity/received {'entity_id':3,'names':['s'],'player_saved_data':{}}",
                cb -> StationaryRaidbossApi.reportReceivedStationaryEntity(3, strs("s"), "{}", false, cb));
        // Saved data and attack data are both parsed; attack_data arrives as {"atk":1}.
        sent("PUT /v1/stationary_raidboss/entity {'entity_id':3,'damage':10,'attack_player_count':2,'effect_id':1,'number_of_times':1,'duration_seconds':60,"
                + "'namespaces_for_response':[],'namespaces_for_save':['s'],'player_saved_data':{},'attack_data':{'atk':1}}",
                cb -> StationaryRaidbossApi.createStationaryEntity(3, 10, 2, 1, 1, 60, strs(), strs("s"), "{}", "{'atk':1}", true, cb));
        // An empty unique key is refused.
        refused(cb -> StationaryRaidbossApi.registerStationaryRaidboss("", cb));
        // Attack data that is not JSON is refused as INVALID_JSON.
        refused("INVALID_JSON", cb -> StationaryRaidbossApi.createStationaryEntity(3, 10, 2, 1, 1, 60, strs(), strs("s"), "{}", "atk", true, cb));
    }

    @Test
    public void regularRankings() throws Exception {
        sent("GET /v1/regular_ranking/categories?page=2&ipp=20", cb -> RankingApi.getCategories(2, 20, cb));
        keep("/v1/regular_ranking/categories/c+1", "{'ranking':[]}");
        // Sort code 2 becomes sort_by_target_id=desc; code 3 is refused below.
        assertTrue(sent("GET /v1/regular_ranking/categories/c+1?page=1&ipp=10&sort_by_target_id=desc",
                cb -> RankingApi.getCategoryRanking("c 1", 2, 1, 10, cb)).json().has("ranking"));
        sent("GET /v1/regular_ranking/categories/c/s?page=1&ipp=10", cb -> RankingApi.getSubcategoryRanking("c", "s", 1, 10, cb));
        sent("GET /v1/regular_ranking/categories/c/s/around?from=1&to=5&player_id=7", cb -> RankingApi.getRankingAround("c", "s", 1, 5, 7, cb));
        refused(cb -> RankingApi.getCategoryRanking("c", 3, 1, 10, cb));
    }

    @Test
    public void scoreRankings() throws Exception {
        sent("GET /v1/rankings", RankingRequests::getRankings);
        sent("POST /v1/rankings/5 {'score':120.5,'extra':'x'}", cb -> RankingRequests.postScore(5, 120.5, "x", cb));
        // The score is read back with a delta of 0, so 120.5 must survive the round trip exactly.
        assertEquals(120.5, sent("GET /v1/rankings/5", cb -> RankingRequests.getRanking(5, cb)).json().getDouble("score"), 0);
        // Range code 1 selects friend_around, and the from and to values follow in the query.
        sent("GET /v1/rankings/5/rank/friend_around?from=1&to=10", cb -> RankingRequests.getRankingAround(5, 1, 1, 10, cb));
        // Range code 0 selects top with page and ipp.
        sent("GET /v1/rankings/5/rank/top?page=2&ipp=20", cb -> RankingRequests.getRankingTop(5, 0, 2, 20, cb));
        sent("GET /v1/rankings/5/rewards", cb -> RankingRequests.getRankingRewards(5, cb));
        // Range code 2 is refused with UNKNOWN_ERROR, unlike the other refusals in this file.
        refused("UNKNOWN_ERROR", cb -> RankingRequests.getRankingTop(5, 2, 1, 10, cb));
    }

    @Test
    public void rankingMastersAndMultiRankingSelf() throws Exception {
        sent("GET /v1/ranking_masters/a,b", cb -> RankingRequests.getRankingMasters(strs("a", "b"), cb));
        // The keys go into the query as unique_keys rather than into the path.
        sent("GET /v1/multi_rankings/rank/self?unique_keys=a", cb -> RankingRequests.getMultiRankingsSelf(strs("a"), cb));
        // An empty key array is refused.
        refused(cb -> RankingRequests.getRankingMasters(strs(), cb));
    }

    @Test
    public void sharedResourcesAndTheirMessages() throws Exception {
        sent("POST /v1/shared_resources {'type':1,'resource_value':'v','effective_seconds':60}", cb -> SharedResourceApi.createSharedResource(1, "v", 60, cb));
        sent("POST /v1/shared_resources/with_unique_key {'type':1,'unique_key':'u','resource_value':'v','effective_seconds':60}",
                cb -> SharedResourceApi.createSharedResourceWithUniqueKey(1, "u", "v", 60, cb));
        sent("POST /v1/shared_resources/3/messages {'message_value':'hi'}", cb -> SharedResourceApi.postMessage(3, "hi", cb));
        assertEquals("hi", sent("GET /v1/shared_resources/3/messages?search_order=0&page=1&ipp=20",
                cb -> SharedResourceApi.searchMessages(3, 0, 1, 20, cb)).json().getString("message_value"));
        sent("PUT /v1/shared_resources/3/messages {'message_value':'hi','names':['n'],'player_saved_data':{}}",
                cb -> SharedResourceApi.postMessageWithNames(3, "hi", strs("n"), "{}", true, cb));
        // The integers map in order to type, search_op, search_order, page and ipp, and the space
        // in the value becomes +.
        sent("GET /v1/shared_resources/search?type=1&resource_value=a+b&search_op=0&search_order=1&page=1&ipp=20",
                cb -> SharedResourceApi.searchSharedResources(1, "a b", 0, 1, 1, 20, cb));
        sent("GET /v1/shared_resources/3,4", cb -> SharedResourceApi.getSharedResources(ints(3, 4), cb));
        sent("GET /v1/shared_resources/player_ids/7", cb -> SharedResourceApi.getSharedResourcesByPlayerIds(ints(7), cb));
        sent("GET /v1/shared_resources/unique_keys/1/u", cb -> SharedResourceApi.getSharedResourcesByUniqueKeys(1, strs("u"), cb));
        // An empty id array is refused.
        refused(cb -> SharedResourceApi.getSharedResources(ints(), cb));
        // Saved data that is not JSON is refused as INVALID_JSON.
        refused("INVALID_JSON", cb -> SharedResourceApi.postMessageWithNames(3, "hi", strs("n"), "data", true, cb));
    }

    @Test
    public void inGameChat() throws Exception {
        // Every argument becomes a body field in argument order.
        sent("POST /v1/straw/chat/message {'message_id':'m1','type':1,'message':'hello','recv_player_id':7,'sender_guild_relationship':2,"
                + "'support_rich_text':true,'sender_guild_id':4,'send_player_name':'Ann','send_player_avatar_id':3}",
                cb -> StrawChatApi.sendChatMessage("m1", 1, "hello", 7, 2, true, 4, "Ann", 3, cb));
        // The message is read from the answer to the paged GET after m1.
        assertEquals("hello", sent("GET /v1/straw/chat/message?message_id=m1&ipp=20",
                cb -> StrawChatApi.fetchChatMessagesAfter("m1", 20, cb)).json().getString("message"));
        sent("GET /v1/straw/chat/message/m1", cb -> StrawChatApi.fetchChatMessage("m1", cb));
        // An empty message id is refused.
        refused(cb -> StrawChatApi.fetchChatMessage("", cb));
    }
}
