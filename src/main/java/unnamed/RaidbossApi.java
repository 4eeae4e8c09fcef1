/*
 * Static calls for raid boss endpoints. Each validates its arguments, builds a path and, for
 * writes, a JSON body, then sends a request whose response reaches the callback through
 * CookedResponseDelegate. Invalid arguments or unparseable player_saved_data are reported to the
 * callback with an error code, and the method returns without sending anything.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RaidbossApi {

  /**
   * レイドボスのエンティティを送信する.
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
   * @param isUpdate 更新かどうか
   * @param cb コールバック
   */
  public static void createEntity(
      int entityId,
      int damage,
      int attackPlayerCount,
      int effectId,
      int numberOfTimes,
      int durationSeconds,
      String[] namespaces_for_response,
      String[] namespaces_for_save,
      String player_saved_data,
      boolean isUpdate,
      ResponseCallback cb) {

    try {
      // The two arrays go through different checks; an IllegalArgumentException from either is
      // reported as INVALID_ARGUMENT and nothing is sent.
      ArgumentValidator.checkNotNullStringArray(namespaces_for_response);
      ArgumentValidator.checkNonEmptyStringArray(namespaces_for_save);
    } catch (IllegalArgumentException e) {
      ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    // URL
    StringBuilder url = new StringBuilder();
    JSONObject player_saved_data_obj = null;

    // ダメージが負の場合はエラー
    if (damage < 0) {
      ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    url.append("/v1/raidboss/entity");

    try {
      // player_saved_data must parse as a JSON object; an array or invalid text gives
      // INVALID_JSON. It is later embedded as a nested object, not as a quoted string.
      player_saved_data_obj = new JSONObject(player_saved_data);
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

      data.put("player_saved_data", player_saved_data_obj);

    } catch (JSONException e) {
      // NOT_REACHED
      ResponseSender.respondWithMessage(cb, "Can't make JSON.");
      return;
    }

    SakashoRequest req = new SakashoRequest();
    req.path = url.toString();
    // isUpdate picks method code 2, otherwise 4; the path is the same either way.
    req.method = isUpdate ? 2 : 4;
    req.body = new CookedRequestBody(data.toString());
    // The body is the JSON text of data, such as {"entity_id":5,"damage":120,...}; JSONObject does
    // not guarantee key order.
    req.send(new CookedResponseDelegate(cb));
  }

  /**
   * レイドボスを登録する
   *
   * @param key ユニークキー
   * @param cb コールバック
   */
  public static void registerRaidboss(
      String key,
      ResponseCallback cb) {

    try {
      ArgumentValidator.checkNonEmptyString(key);
    } catch (IllegalArgumentException e) {
      ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    // URL
    StringBuilder url = new StringBuilder();
    // No path parameters; the unique key travels only in the body.
    url.append("/v1/raidboss");

    // Body data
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
    // Method code 1, the same one requestHelp and joinEntity use.
    req.method = 1;
    req.body = new CookedRequestBody(data.toString());
    req.send(new CookedResponseDelegate(cb));
  }

  /**
   * レイドボス受信報告.
   *
   * @param entityId エンティティID
   * @param names 名前の列
   * @param player_saved_data 保存したい値(JSON)
   * @param isUpdate 更新かどうか
   * @param cb コールバック
   */
  public static void reportReceivedEntity(
      int entityId,
      String[] names,
      String player_saved_data,
      boolean isUpdate,
      ResponseCallback cb) {

    try {
      // Only names is validated; entityId is sent as given.
      ArgumentValidator.checkNonEmptyStringArray(names);
    } catch (IllegalArgumentException e) {
      ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    // URL
    StringBuilder url = new StringBuilder();
    url.append("/v1/raidboss/entity/received");

    JSONObject player_saved_data_obj = null;

    try {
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
    // Same isUpdate switch as createEntity.
    req.method = isUpdate ? 2 : 4;
    req.body = new CookedRequestBody(data.toString());
    req.send(new CookedResponseDelegate(cb));
  }

  /**
   * レイドボスの救援を依頼する
   *
   * @param entityId エンティティID
   * @param friendCount フレンド数(負の値なら送らない)
   * @param otherCount その他のプレイヤー数(負の値なら送らない)
   * @param namespaces 名前空間
   * @param search_key 検索キー
   * @param number_from 通し番号検索 ～から
   * @param number_to 通し番号検索 ～まで
   * @param cb コールバック
   */
  public static void requestHelp(
      int entityId,
      int friendCount,
      int otherCount,
      String[] namespaces,
      String search_key,
      int number_from,
      int number_to,
      ResponseCallback cb) {

    try {
      ArgumentValidator.checkNotNullStringArray(namespaces);
      // search_key must pass the non-empty string check, while number_from and number_to are sent
      // unchecked.
      ArgumentValidator.checkNonEmptyString(search_key);
    } catch (IllegalArgumentException e) {
      ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    // URL
    StringBuilder url = new StringBuilder();
    // This endpoint is under v2, while every other path in this class uses v1.
    url.append("/v2/raidboss/entity/help");

    // Body データ構築
    JSONObject data = new JSONObject();
    try {
      data.put("entity_id", entityId);

      // 負の値のときは送らない
      if (friendCount >= 0) {
        data.put("friend_player_count", friendCount);
      }

      // 負の値のときは送らない
      if (otherCount >= 0) {
        data.put("other_player_count", otherCount);
      }

      JSONArray namespacesArray = new JSONArray();
      for (int i = 0; i < namespaces.length; i++) {
        namespacesArray.put(namespaces[i]);
      }
      data.put("namespaces", namespacesArray);

      data.put("search_key", search_key);

      // The search range bounds are sent as given, with no ordering check between them.
      data.put("search_number_from", number_from);

      data.put("search_number_to", number_to);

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
   * レイドボス取得.
   *
   * @param raidbossId レイドボスID
   * @param presentPlayerCount プレイヤー数(負の値なら送らない)
   * @param namespaces 受け取る名前空間
   * @param cb コールバック
   */
  public static void getRaidboss(
      int raidbossId,
      int presentPlayerCount,
      String[] namespaces,
      ResponseCallback cb) {

    try {
      ArgumentValidator.checkNotNullStringArray(namespaces);
    } catch (IllegalArgumentException e) {
      ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    StringBuilder url = new StringBuilder();
    url.append("/v1/raidboss");
    // With raidbossId 7 and presentPlayerCount 3 the path becomes
    // /v1/raidboss/7?player_count=3&namespaces= followed by the joined namespaces; with -1 it is
    // /v1/raidboss/7?namespaces=... The separator below must match whether player_count was
    // appended.
    url.append("/" + raidbossId);
    if (presentPlayerCount >= 0) {
      url.append("?player_count=");
      url.append(presentPlayerCount);
    }
    url.append(presentPlayerCount >= 0 ? "&namespaces=" : "?namespaces=")
        .append(EncodingUtils.joinUrlEncoded(namespaces, ","));

    SakashoRequest req = new SakashoRequest();
    req.path = url.toString();
    req.method = 0;
    // Method code 0 with no body, like the other reads in this class.
    req.send(new CookedResponseDelegate(cb));
  }

  /**
   * 自分のレイドボス数を取得する
   *
   * @param cb コールバック
   */
  public static void getMyCounts(ResponseCallback cb) {

    StringBuilder url = new StringBuilder();
    url.append("/v1/raidboss/me/counts");

    SakashoRequest req = new SakashoRequest();
    req.path = url.toString();
    req.method = 0;
    req.send(new CookedResponseDelegate(cb));
  }

  /**
   * 自分のレイドボスたちを返す
   *
   * @param cb コールバック
   */
  public static void getMyRaidbosses(ResponseCallback cb) {

    StringBuilder url = new StringBuilder();
    url.append("/v1/raidboss/me");

    SakashoRequest req = new SakashoRequest();
    req.path = url.toString();
    req.method = 0;
    req.send(new CookedResponseDelegate(cb));
  }

  /**
   * IDを指定してRAIDBOSSをまとめて取得する
   *
   * @param ids ID列
   * @param cb コールバック
   */
  public static void getRaidbossesByIds(
      int[] ids,
      ResponseCallback cb) {

    try {
      ArgumentValidator.checkNonEmptyIntArray(ids);
    } catch (IllegalArgumentException e) {
      ResponseSender.respondWithError(cb, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    // The joined string becomes the last path segment, not a query parameter.
    String joined_ids = ByteCodec.join(ids, ",");

    SakashoRequest req = new SakashoRequest();
    req.path = "/v1/raidboss/multiple/" + joined_ids;
    req.method = 0;
    req.send(new CookedResponseDelegate(cb));
  }

  /**
   * レイドボスのエンティティに参加する.
   *
   * @param raidbossPostId ポストID
   * @param cb コールバック
   */
  public static void joinEntity(int raidbossPostId, ResponseCallback cb) {

    SakashoRequest req = new SakashoRequest();
    // The post id goes in the path; method code 1 with no body.
    req.path = "/v1/raidboss/entity/join/" + raidbossPostId;
    req.method = 1;
    req.send(new CookedResponseDelegate(cb));
  }

}
