/*
 * Exposes the guild endpoints as static calls that send one request each and return nothing;
 * results reach the caller only through the callback. Path segments come from decimal ints, from
 * URL-encoded string keys, or from id arrays joined with commas by ByteCodec.join, and query
 * strings are assembled by hand. The class holds no fields, so on the client side no call depends
 * on another having run first.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method builds a path, and for some a JSON body, fills a SakashoRequest and hands the
 * callback to a CookedResponseDelegate. A rejected argument or a JSON failure goes to the callback
 * and the method returns before any request is created. Reads use method = 0, most actions method = 1,
 * reorderMembers, updateGuild and the data updates method = 2, and removeMember and cancelJoinRequests
 * method = 3.
 */
public final class GuildApi2 {
    /**
     * The request id becomes its own path segment: id 42 gives "/v1/guild/request/42/acceptance".
     * No range check is made, so a negative id goes out as "-42".
     */
    public static void acceptRequest(int guildRequestId,
            ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/" + guildRequestId);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/guild/request" + path.toString() + "/acceptance";
        req.method = 1;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * The ids are copied into the JSON array in the given order, and that order is what gets sent.
     * index is not checked. For example, ids {7, 3} with index 0 send member_player_ids [7,3] and
     * index 0.
     */
    public static void reorderMembers(int[] memberPlayerIds,
            int index,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(memberPlayerIds);
        } catch (IllegalArgumentException e) {
            // Every failed argument check in this class replies with INVALID_ARGUMENT and a null
            // third argument.
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
            
        path.append("/v1/guild/member/order");
        
        JSONObject json = new JSONObject();
        try {
            JSONArray array;

            array = new JSONArray();

            for (int i = 0; i < memberPlayerIds.length; i++) {
                array.put(memberPlayerIds[i]);
            }

            json.put("member_player_ids", array);
            json.put("index", index);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");

            return;
        }
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 2;

        req.body = new CookedRequestBody(json.toString() );

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * Takes no arguments and sends no body; the fixed path alone names the action, as with
     * leaveGuild and resignMaster.
     */
    public static void claimPoint(ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/guild/claim_point");
        
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 1;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * Both strings must pass before any JSON is built. policyId goes out unchecked, and autoAccept
     * goes out as a JSON boolean.
     */
    public static void createGuild(String name,
            String description,
            int policyId,
            boolean autoAccept,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(name);
            ArgumentValidator.checkNonEmptyString(description);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
            
        path.append("/v1/guild");
        
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("description", description);
            json.put("policy_id", policyId);
            json.put("auto_accept", autoAccept);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");

            return;
        }
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        // createGuild and updateGuild share the path "/v1/guild". Only method (1 here, 2 there) and the
        // is_recruiting field tell them apart.
        req.method = 1;

        req.body = new CookedRequestBody(json.toString() );

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void deleteGuild(ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/guild");
        // Deletion uses its own "/delete" segment with method = 1, not "/v1/guild" with another method
        // value.
        path.append("/delete");
        
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 1;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * Member id 5 gives "/v1/guild/member/5". This shares the "/v1/guild/member" prefix with
     * reorderMembers, which uses the fixed segment "order" in place of an id.
     */
    public static void removeMember(int memberPlayerId,
            ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/" + memberPlayerId);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/guild/member" + path.toString();
        req.method = 3;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void cancelJoinRequests(ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/guild/request");
        
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        // There is no id in this path. It is the same base that sendJoinRequest extends with a
        // guild id using method = 1.
        req.method = 3;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void donatePoint(int point,
            ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
            
        path.append("/v1/guild/donate_point");
        
        JSONObject json = new JSONObject();
        try {
            // point is sent as given; zero and negative values are not rejected here.
            json.put("point", point);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");

            return;
        }
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 1;

        req.body = new CookedRequestBody(json.toString() );

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * Guild id 12 gives "/v1/guild/12/members". getMyMembers reaches the caller's own guild
     * through "/v1/guild/me/members" without an id.
     */
    public static void getMembers(int guildId,
            ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/" + guildId);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/guild" + path.toString() + "/members";
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void getPolicies(ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/guild/policies");
        
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * Guild id 12 gives "/v1/guild/12", which is the base that createGuild and updateGuild use
     * without an id.
     */
    public static void getGuild(int guildId,
            ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/" + guildId);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/guild" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * All three parameters are ints, so no URL encoding is needed: page 1, ipp 20, sortOrder 0
     * give "/v1/guild/requests?page=1&ipp=20&sort_order=0". The segment here is "requests", not
     * the "request" used by the single-request calls.
     */
    public static void getRequests(int page,
            int ipp,
            int sortOrder,
            ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("?");
        path.append("page=" + page);
        path.append("&ipp=" + ipp);
        path.append("&sort_order=" + sortOrder);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/guild/requests" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void getMyStatus(ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/guild/me/status");
        
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void leaveGuild(ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/guild/leave");
        
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 1;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void rejectRequest(int guildRequestId,
            ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/" + guildRequestId);
        
        SakashoRequest req = new SakashoRequest();
        // Accept and reject share the path and method value and differ only in the last segment.
        req.path = "/v1/guild/request" + path.toString() + "/rejection";
        req.method = 1;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void resignMaster(ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/guild/resign/master");
        
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 1;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * page and ipp are always written first, which is why every later parameter can begin with
     * "&". A null filter is left out of the query entirely.
     */
    public static void searchGuilds(String name,
            Integer pointFrom,
            Integer pointTo,
            Integer guildPolicyId,
            Integer masterPlayerId,
            Integer autoAccept,
            Integer sortKey,
            Integer sortOrder,
            int page,
            int ipp,
            ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/guild/search");
        
        path.append("?");

        path.append("page=");
        path.append(page);
        path.append("&ipp=");
        path.append(ipp);

        // Only name is URL-encoded; the Integer filters append their decimal text. An empty name
        // is not null, so it still adds "&name=" with no value.
        if (name != null) {
            path.append("&name=");
            path.append(EncodingUtils.urlEncode(name) );
        }

        if (pointFrom != null) {
            path.append("&point_from=");
            path.append(pointFrom );
        }

        if (pointTo != null) {
            path.append("&point_to=");
            path.append(pointTo );
        }

        if (guildPolicyId != null) {
            path.append("&guild_policy_id=");
            path.append(guildPolicyId );
        }

        if (masterPlayerId != null) {
            path.append("&master_player_id=");
            path.append(masterPlayerId );
        }

        // auto_accept goes out here as whatever integer is given, while createGuild and
        // updateGuild send it as a boolean.
        if (autoAccept != null) {
            path.append("&auto_accept=");
            path.append(autoAccept );
        }

        if (sortKey != null) {
            path.append("&sort_key=");
            path.append(sortKey );
        }

        if (sortOrder != null) {
            path.append("&sort_order=");
            path.append(sortOrder );
        }

        // Example: name "Red Fox", pointFrom 100, all other filters null, page 1 and ipp 10 give
        // "/v1/guild/search?page=1&ipp=10&name=Red+Fox&point_from=100".
        SakashoRequest req = new SakashoRequest() ;
        req.path = path.toString();
        req.method = 0;
        
        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * Guild id 12 gives "/v1/guild/request/12". The number after "/request/" is a guild id here,
     * but a guild request id in acceptRequest and rejectRequest.
     */
    public static void sendJoinRequest(int guildId,
            ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/" + guildId);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/guild/request" + path.toString();
        req.method = 1;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * The JSON key is "deny_flag", not the path's "deny_guild_master_flag", and the flag goes out
     * as JSON true or false.
     */
    public static void setDenyGuildMaster(boolean denyGuildMasterFlag,
            ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
            
        path.append("/v1/guild/deny_guild_master_flag");
        
        JSONObject json = new JSONObject();
        try {
            json.put("deny_flag", denyGuildMasterFlag);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");

            return;
        }
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 1;

        req.body = new CookedRequestBody(json.toString() );

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * Checks the same two strings as createGuild. Every field, is_recruiting included, is put in
     * the body on each call, so none of them can be left out.
     */
    public static void updateGuild(String name,
            String description,
            int policyId,
            boolean autoAccept,
            boolean isRecruiting,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(name);
            ArgumentValidator.checkNonEmptyString(description);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
            
        path.append("/v1/guild");
        
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("description", description);
            json.put("policy_id", policyId);
            json.put("auto_accept", autoAccept);
            json.put("is_recruiting", isRecruiting);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");

            return;
        }
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 2;

        req.body = new CookedRequestBody(json.toString() );

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void getMyMembers(ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/guild/me/members");
        
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * "/v1/guild/me" is the base that getMyStatus and getMyMembers extend with one more segment.
     */
    public static void getMyGuild(ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/v1/guild/me");
        
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * The join runs only after checkNonEmptyIntArray has passed, and the joined text forms one
     * segment after "/v1/guild/players/".
     */
    public static void getGuildsByPlayers(int[] playerIds,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(playerIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        String joinedPlayerIds = ByteCodec.join(playerIds, ",");

        path.append("/" + joinedPlayerIds);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/guild/players" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * Follows the same steps as getGuildsByPlayers, but under "/v1/guild/multiple", and the ids
     * are guild ids rather than player ids.
     */
    public static void getMultipleGuilds(int[] guildIds,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(guildIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        String joinedGuildIds = ByteCodec.join(guildIds, ",");

        path.append("/" + joinedGuildIds);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/guild/multiple" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * The joined ids sit between "/v1/guild/request/multiple/" and "/rejection", so "multiple"
     * takes the place a single id has in rejectRequest.
     */
    public static void rejectMultipleRequests(int[] guildRequestIds,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(guildRequestIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        String joinedGuildRequestIds = ByteCodec.join(guildRequestIds, ",");

        path.append("/" + joinedGuildRequestIds);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/guild/request/multiple" + path.toString() + "/rejection";
        req.method = 1;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * Guild id 12 gives "/v1/guild/join/12". This path differs from sendJoinRequest's
     * "/v1/guild/request/12", although both use method = 1 and send no body.
     */
    public static void joinGuild(int guildId,
            ResponseCallback responseCallback) {
        StringBuilder path = new StringBuilder();
        path.append("/" + guildId);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/guild/join" + path.toString();
        req.method = 1;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void updateMyData(String key,
            String guildData,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(key);
            ArgumentValidator.checkNonEmptyString(guildData);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();

        // The key is URL-encoded because it becomes a path segment. Key "a/b" becomes "a%2Fb", so
        // its slash cannot add a segment, and "a b" becomes "a+b".
        String keyEncoded = EncodingUtils.urlEncode( key);

        path.append("/v1/guild/me/data");
        path.append("/" + keyEncoded);
        
        JSONObject json = new JSONObject();
        try {
            // guildData is stored as a JSON string value exactly as given. It is not parsed, so
            // any non-empty text passes.
            json.put("guild_data", guildData);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");

            return;
        }
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 2;

        req.body = new CookedRequestBody(json.toString() );

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void getGuildData(int guildId,
            String[] keys,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyStringArray(keys);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        // Each key is encoded before the commas are added, so a comma inside a key becomes %2C.
        // Guild id 12 with keys {"x", "y z"} gives "/v1/guild/12/data/x,y+z".
        String keyJoined = EncodingUtils.joinUrlEncoded(keys, ",");

        path.append("/" + guildId);
        path.append("/data");
        path.append("/" + keyJoined);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/guild" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * Works like updateMyData, but under "/v1/guild/me/member_data" and with the body key
     * "guild_member_data". The key still goes into the path URL-encoded.
     */
    public static void updateMemberData(String key,
            String guildMemberData,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(key);
            ArgumentValidator.checkNonEmptyString(guildMemberData);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();

        String keyEncoded = EncodingUtils.urlEncode( key);

        path.append("/v1/guild/me/member_data");
        path.append("/" + keyEncoded);
        
        JSONObject json = new JSONObject();
        try {
            json.put("guild_member_data", guildMemberData);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");

            return;
        }
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 2;

        req.body = new CookedRequestBody(json.toString() );

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    public static void getMemberData(int playerId,
            String key,
            ResponseCallback responseCallback) {
        try {
            // Only the key is checked; playerId goes into the path as given.
            ArgumentValidator.checkNonEmptyString(key);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();

        String keyEncoded = EncodingUtils.urlEncode( key);

        // The number after "/v1/guild/" is a player id here, while getGuild, getMembers and
        // getGuildData put a guild id there; the "member_data" segment tells them apart. Player id
        // 7 with key "lv" gives "/v1/guild/7/member_data/lv".
        path.append("/" + playerId);
        path.append("/member_data");
        path.append("/" + keyEncoded);
        
        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/guild" + path.toString();
        req.method = 0;

        req.send(new CookedResponseDelegate(responseCallback) );
    }

    /**
     * One guildData string goes out for all the keys in the path. Keys {"a", "b"} give
     * "/v1/guild/me/bulk_data/a,b", and the body uses the key "guild_data", the same key
     * updateMyData uses.
     */
    public static void updateBulkData(String[] keys,
            String guildData,
            ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyStringArray(keys);
            ArgumentValidator.checkNonEmptyString(guildData);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        StringBuilder path = new StringBuilder();
        String keysJoined = EncodingUtils.joinUrlEncoded(keys, ",");

        path.append("/v1/guild/me/bulk_data");
        path.append("/" + keysJoined);
        
        JSONObject json = new JSONObject();
        try {
            json.put("guild_data", guildData);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");

            return;
        }
        SakashoRequest req = new SakashoRequest();
        req.path = path.toString();
        req.method = 2;

        req.body = new CookedRequestBody(json.toString() );

        req.send(new CookedResponseDelegate(responseCallback) );
    }
    

}
