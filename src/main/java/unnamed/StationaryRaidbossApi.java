/*
 * Static calls for stationary raid boss endpoints, following the same pattern as RaidbossApi. Each
 * method validates its arguments and reports failures to the callback as INVALID_ARGUMENT or
 * INVALID_JSON without sending. It then builds a path and, for writes, a JSON body, and sends a
 * request whose response reaches the callback through CookedResponseDelegate.
 * createStationaryEntity also sends an attack_data object, and leaveStationaryEntity is the only
 * call here that uses method code 3.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StationaryRaidbossApi {

    /**
     * 置きレイドボスを登録する.
     *
     * @param key ユニークキー
     * @param cb コールバック
     */
    public static void registerStationaryRaidboss(
            String key,
            ResponseCallback cb) {

        try {
            // key must pass the non-empty string check and travels only as unique_key in the body,
            // sent with method code 1.
            ArgumentValidator.checkNonEmptyString(key);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // URL
        StringBuilder url = new StringBuilder();
        url.append("/v1/stationary_raidboss");

        // Body データ構築
        JSONObject data = new JSONObject();
        try {
            data.put("unique_key", key);
        } catch (JSONException e) {
            // NOT_REACHED
            ResponseSender.respondWithMessage(cb, "Can't make JSON.");
            return;
        }

        SakashoRequest req = new SakashoRequest();
        req.path = url.toString();
        req.method = 1;
        req.body = new CookedRequestBody(data.toString());
        req.send(new CookedResponseDelegate(cb));
    }

    /**
     * IDを指定して参加プレイヤー数をまとめて取得する
     *
     * @param ids ID列
     * @param cb コールバック
     */
    public static void getStationaryJoinPlayerCounts(
            int[] ids,
            ResponseCallback cb) {

        // ids must pass the non-empty int array check; a failure is reported without sending.
        try {
            ArgumentValidator.checkNonEmptyIntArray(ids);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // The joined ids form the last path segment after join_player_count/, so the whole list
        // goes in one request.
        String joined_ids = ByteCodec.join(ids, ",");

        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/stationary_raidboss/join_player_count/" + joined_ids;
        req.method = 0;
        req.send(new CookedResponseDelegate(cb));
    }

    /**
     * 自分の置きレイドボス数を取得する
     *
     * @param cb コールバック
     */
    public static void getStationaryCounts(ResponseCallback cb) {

        StringBuilder url = new StringBuilder();
        url.append("/v1/stationary_raidboss/me/counts");

        SakashoRequest req = new SakashoRequest();
        req.path = url.toString();
        req.method = 0;
        req.send(new CookedResponseDelegate(cb));
    }

    /**
     * 自分の置きレイドボスたちを返す
     *
     * @param cb コールバック
     */
    public static void getMyStationaryRaidbosses(ResponseCallback cb) {

        StringBuilder url = new StringBuilder();
        // Same method code 0 read as the counts call, one path level up.
        url.append("/v1/stationary_raidboss/me");

        SakashoRequest req = new SakashoRequest();
        req.path = url.toString();
        req.method = 0;
        req.send(new CookedResponseDelegate(cb));
    }

    /**
     * 最近の置きレイドボスを取得する
     *
     * @param fetchCount 取得数
     * @param isFetchNext true なら "1", false なら "0" をパスに付ける
     * @param cb コールバック
     */
    public static void getRecentStationary(
            int fetchCount,
            boolean isFetchNext,
            ResponseCallback cb) {

        StringBuilder url = new StringBuilder();
        url.append("/v1/stationary_raidboss/me/recent");
        // Both values are path segments: fetchCount 20 with isFetchNext true gives
        // /v1/stationary_raidboss/me/recent/20/1, and false gives .../20/0. fetchCount has no
        // range check, so -1 gives .../recent/-1/0.
        url.append("/" + fetchCount);
        url.append("/" + (isFetchNext ? "1" : "0"));

        SakashoRequest req = new SakashoRequest();
        req.path = url.toString();
        req.method = 0;
        req.send(new CookedResponseDelegate(cb));
    }

    /**
     * 置きレイドボス取得.
     *
     * @param raidbossId レイドボスID
     * @param presentPlayerCount プレイヤー数(負の値なら送らない)
     * @param namespaces 受け取る名前空間
     * @param cb コールバック
     */
    public static void getStationaryRaidboss(
            int raidbossId,
            int presentPlayerCount,
            String[] namespaces,
            ResponseCallback cb) {

        try {
            // namespaces only needs to pass the not-null check; the player count is optional.
            ArgumentValidator.checkNotNullStringArray(namespaces);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder url = new StringBuilder();
        url.append("/v1/stationary_raidboss");
        url.append("/" + raidbossId);
        // Zero counts as present: raidbossId 12 with presentPlayerCount 0 starts the path
        // /v1/stationary_raidboss/12?player_count=0, and namespaces follow after &. Only a
        // negative count drops player_count and moves namespaces behind ?.
        if (presentPlayerCount >= 0) {
            url.append("?player_count=");
            url.append(presentPlayerCount);
        }
        url.append(presentPlayerCount >= 0 ? "&namespaces=" : "?namespaces=")
                .append(EncodingUtils.joinUrlEncoded(namespaces, ","));

        SakashoRequest req = new SakashoRequest();
        req.path = url.toString();
        req.method = 0;
        req.send(new CookedResponseDelegate(cb));
    }

    /**
     * IDを指定して置きレイドボスをまとめて取得する
     *
     * @param ids ID列
     * @param cb コールバック
     */
    public static void getStationaryRaidbossesByIds(
            int[] ids,
            ResponseCallback cb) {

        try {
            ArgumentValidator.checkNonEmptyIntArray(ids);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // Same id joining as getStationaryJoinPlayerCounts, under multiple/.
        String joined_ids = ByteCodec.join(ids, ",");

        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/stationary_raidboss/multiple/" + joined_ids;
        req.method = 0;
        req.send(new CookedResponseDelegate(cb));
    }

    /**
     * 討伐数の累計を取得する
     * @param stationaryUniqueKey ユニークキー（空だとエラー）
     * @param cb コールバック
     */
    public static void getTotalKilledCount(
            String stationaryUniqueKey,
            ResponseCallback cb) {

        try {
            // A key that fails the check is reported as INVALID_ARGUMENT before any path is built.
            ArgumentValidator.checkNonEmptyString(stationaryUniqueKey);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        SakashoRequest req = new SakashoRequest();
        // The key is passed through EncodingUtils.urlEncode before it becomes the last path
        // segment; the int-based paths in this class need no such step.
        req.path = "/v1/stationary_raidboss/total_killed_count/" + EncodingUtils.urlEncode(stationaryUniqueKey);
        req.method = 0;
        req.send(new CookedResponseDelegate(cb));
    }

    /**
     * レイドボス中断
     *
     * @param interruptKey ユニークキー
     * @param cb コールバック
     */
    public static void interruptStationaryRaidboss(
            String interruptKey,
            ResponseCallback cb
    ) {

        try {
            // interruptKey goes through the same non-empty check as the unique keys elsewhere.
            ArgumentValidator.checkNonEmptyString(interruptKey);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder url = new StringBuilder();
        // Same body shape as registerStationaryRaidboss, a single unique_key, but sent to the
        // interrupt path.
        url.append("/v1/stationary_raidboss/interrupt");

        // Body データ構築
        JSONObject data = new JSONObject();
        try {
            data.put("unique_key", interruptKey);
        } catch (JSONException e) {
            // NOT_REACHED
            ResponseSender.respondWithMessage(cb, "Can't make JSON.");
            return;
        }

        SakashoRequest req = new SakashoRequest();
        req.path = url.toString();
        req.method = 1;
        req.body = new CookedRequestBody(data.toString());
        req.send(new CookedResponseDelegate(cb));

    }

    /**
     * 置きレイドボスのエンティティに参加する.
     *
     * @param raidbossPostId ポストID
     * @param cb コールバック
     */
    public static void joinStationaryEntity(int raidbossPostId, ResponseCallback cb) {

        SakashoRequest req = new SakashoRequest();
        // Post id in the path, method code 1, no body.
        req.path = "/v1/stationary_raidboss/entity/join/" + raidbossPostId;
        req.method = 1;
        req.send(new CookedResponseDelegate(cb));
    }

    /**
     * 置きレイドボスのエンティティを離れる.
     *
     * @param entryId エントリーID
     * @param cb コールバック
     */
    public static void leaveStationaryEntity(
            int entryId,
            ResponseCallback cb) {

        SakashoRequest req = new SakashoRequest();
        // The entry id is in the path and no body is sent; method code 3 appears only here in this
        // class.
        req.path = "/v1/stationary_raidboss/entity/leave/" + entryId;
        req.method = 3;
        req.send(new CookedResponseDelegate(cb));
    }

    /**
     * 置きレイドボスの救援を依頼する
     *
     * @param entityId エンティティID
     * @param playerCount プレイヤー数(負の値なら送らない)
     * @param namespaces 名前空間
     * @param cb コールバック
     */
    public static void requestStationaryHelp(
            int entityId,
            int playerCount,
            String[] namespaces,
            ResponseCallback cb) {

        try {
            // Only namespaces is validated; entityId and playerCount are sent as given, apart from
            // the negative-count rule below.
            ArgumentValidator.checkNotNullStringArray(namespaces);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // URL
        StringBuilder url = new StringBuilder();
        // A v2 endpoint like requestHelp in RaidbossApi, but with one optional player_count
        // instead of friend and other counts, and no search fields.
        url.append("/v2/stationary_raidboss/entity/help");

        // Body データ構築
        JSONObject data = new JSONObject();
        try {
            data.put("entity_id", entityId);

            // 負の値のときは送らない
            if (playerCount >= 0) {
                // With playerCount -1 the body carries only entity_id and namespaces.
                data.put("player_count", playerCount);
            }

            JSONArray namespacesArray = new JSONArray();
            for (int i = 0; i < namespaces.length; i++) {
                namespacesArray.put(namespaces[i]);
            }
            data.put("namespaces", namespacesArray);

        } catch (JSONException e) {
            // NOT_REACHED
            ResponseSender.respondWithMessage(cb, "Can't make JSON.");
            return;
        }

        SakashoRequest req = new SakashoRequest();
        req.path = url.toString();
        req.method = 1;
        req.body = new CookedRequestBody(data.toString());
        req.send(new CookedResponseDelegate(cb));
    }

    /**
     * 置きレイドボス受信報告.
     *
     * @param entityId エンティティID
     * @param names 名前の列
     * @param player_saved_data 保存したい値(JSON)
     * @param isUpdate 更新かどうか
     * @param cb コールバック
     */
    public static void reportReceivedStationaryEntity(
            int entityId,
            String[] names,
            String player_saved_data,
            boolean isUpdate,
            ResponseCallback cb) {

        try {
            // Only names is validated, before player_saved_data is parsed.
            ArgumentValidator.checkNonEmptyStringArray(names);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // URL
        StringBuilder url = new StringBuilder();
        url.append("/v1/stationary_raidboss/entity/received");

        JSONObject player_saved_data_obj = null;

        try {
            // player_saved_data must be JSON object text; anything else ends the call with
            // INVALID_JSON.
            player_saved_data_obj = new JSONObject(player_saved_data);
        } catch (JSONException e) {
            ResponseSender.respondWithError(cb, ErrorCode.INVALID_JSON, null);
            return;
        }

        // Body データ構築
        JSONObject data = new JSONObject();
        try {
            data.put("entity_id", entityId);

            JSONArray namesArray = new JSONArray();
            // names keep the caller's order in the JSON array.
            for (int i = 0; i < names.length; i++) {
                namesArray.put(names[i]);
            }
            data.put("names", namesArray);

            data.put("player_saved_data", player_saved_data_obj);

        } catch (JSONException e) {
            // NOT_REACHED
            ResponseSender.respondWithMessage(cb, "Can't make JSON.");
            return;
        }

        SakashoRequest req = new SakashoRequest();
        req.path = url.toString();
        // isUpdate picks method code 2, otherwise 4, against the same path.
        req.method = isUpdate ? 2 : 4;
        req.body = new CookedRequestBody(data.toString());
        req.send(new CookedResponseDelegate(cb));
    }

    /**
     * 置きレイドボスのエンティティを送信する.
     *
     * @param entityId エンティティID
     * @param damage ダメージ(負の値はエラー)
     * @param attackPlayerCount 攻撃プレイヤー数
     * @param effectId エフェクトID
     * @param numberOfTimes 回数
     * @param durationSeconds 継続秒数
     * @param namespaces_for_response 返り値の名前空間
     * @param namespaces_for_save 保存する名前空間
     * @param player_saved_data 保存したい値(JSON)
     * @param attack_data アタックデータ(JSON)
     * @param isUpdate 更新かどうか
     * @param cb コールバック
     */
    public static void createStationaryEntity(
            int entityId,
            int damage,
            int attackPlayerCount,
            int effectId,
            int numberOfTimes,
            int durationSeconds,
            String[] namespaces_for_response,
            String[] namespaces_for_save,
            String player_saved_data,
            String attack_data,
            boolean isUpdate,
            ResponseCallback cb) {

        try {
            // Argument checks run first, then the damage check, then JSON parsing, so a call
            // failing several checks reports the first one: damage -5 with bad attack_data yields
            // INVALID_ARGUMENT.
            ArgumentValidator.checkNotNullStringArray(namespaces_for_response);
            ArgumentValidator.checkNonEmptyStringArray(namespaces_for_save);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        // URL
        StringBuilder url = new StringBuilder();
        // These stay null unless parsing succeeds; every path that leaves them null returns before
        // they are used.
        JSONObject player_saved_data_obj = null;
        JSONObject attack_data_obj = null;

        // ダメージが負の場合はエラー
        if (damage < 0) {
            ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        url.append("/v1/stationary_raidboss/entity");

        try {
            // Both strings must parse as JSON objects; if player_saved_data fails, attack_data is
            // not parsed, and either failure gives one INVALID_JSON.
            player_saved_data_obj = new JSONObject(player_saved_data);
            attack_data_obj = new JSONObject(attack_data);
        } catch (JSONException e) {
            ResponseSender.respondWithError(cb, ErrorCode.INVALID_JSON, null);
            return;
        }

        // Body データ構築
        JSONObject data = new JSONObject();
        try {
            data.put("entity_id", entityId);

            // 負の値のときは送らない
            if (damage >= 0) {
                data.put("damage", damage);
            }

            // attackPlayerCount, effectId, numberOfTimes and durationSeconds are sent without
            // range checks.
            data.put("attack_player_count", attackPlayerCount);

            data.put("effect_id", effectId);

            data.put("number_of_times", numberOfTimes);

            data.put("duration_seconds", durationSeconds);

            JSONArray namespacesForResponseArray = new JSONArray();
            for (int i = 0; i < namespaces_for_response.length; i++) {
                namespacesForResponseArray.put(namespaces_for_response[i]);
            }
            data.put("namespaces_for_response", namespacesForResponseArray);

            JSONArray namespacesForSaveArray = new JSONArray();
            for (int i = 0; i < namespaces_for_save.length; i++) {
                namespacesForSaveArray.put(namespaces_for_save[i]);
            }
            data.put("namespaces_for_save", namespacesForSaveArray);

            // Both parsed objects are nested as JSON objects, so the server receives structured
            // values rather than quoted strings.
            data.put("player_saved_data", player_saved_data_obj);

            data.put("attack_data", attack_data_obj);

        } catch (JSONException e) {
            // NOT_REACHED
            ResponseSender.respondWithMessage(cb, "Can't make JSON.");
            return;
        }

        SakashoRequest req = new SakashoRequest();
        req.path = url.toString();
        // Same method switch as reportReceivedStationaryEntity.
        req.method = isUpdate ? 2 : 4;
        req.body = new CookedRequestBody(data.toString());
        // The body is the JSON text of data; JSONObject does not guarantee key order in it.
        req.send(new CookedResponseDelegate(cb));
    }

}
