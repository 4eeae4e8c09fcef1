/*
 * Sends requests under "/v1/straw/gvg" for battle events, boss events, defence and offense
 * histories, matching and boss profiles. Every method first runs ArgumentValidator checks on its
 * key strings and arrays; if any check fails, ResponseSender answers INVALID_ARGUMENT and nothing
 * is sent. Each key string is then encoded with EncodingUtils.urlEncode before it enters the path,
 * while integer ids go in unencoded, either alone or joined with commas. The write methods carry a
 * JSON body and use method value 2 or 4, and the reads use 0; no fields are held, so calls are
 * independent.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GvgApi {
  /**
   * key, boss_unique_key and matching_unique_key must pass checkNonEmptyString, but
   * guest_player_ids only has to be non-null, so an empty array is accepted and sent as an empty
   * JSON array.
   */
  public static void postBattleEvent(final String key,
                                     final int enemy_guild_id,
                                     final boolean win,
                                     final int[] guest_player_ids,
                                     final String boss_unique_key,
                                     final String matching_unique_key,
                                     final int defence_bonus_ratio,
                                     final ResponseCallback responseCallback) {
    try {
      ArgumentValidator.checkNonEmptyString(key);
      ArgumentValidator.checkNotNullIntArray(guest_player_ids);
      ArgumentValidator.checkNonEmptyString(boss_unique_key);
      ArgumentValidator.checkNonEmptyString(matching_unique_key);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    String encodedKey = EncodingUtils.urlEncode(key);
    // enemy_guild_id becomes the last path segment through String.valueOf; 15 gives a path ending
    // in "/enemy_guild/15".
    String enemyGuildSegment = String.valueOf(enemy_guild_id);

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/gvg/battle/event");
    url.append("/").append(encodedKey);
    url.append("/enemy_guild");
    url.append("/").append(enemyGuildSegment);

    // request body
    JSONObject json = new JSONObject();
    try {
      json.put("win", win);
      JSONArray array = new JSONArray();
      // The ids are copied into the JSON array in index order.
      for (int i = 0; i < guest_player_ids.length; i++)
        array.put(guest_player_ids[i]);
      json.put("guest_player_ids", array);
      json.put("boss_unique_key", boss_unique_key);
      json.put("matching_unique_key", matching_unique_key);
      json.put("defence_bonus_ratio", defence_bonus_ratio);
    } catch (JSONException e) {
      ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");
      return;
    }

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 2;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(responseCallback));

  }
  /**
   * id 12 gives "/v1/straw/gvg/boss/event/<encoded key>/guild/12"; the request uses method value
   * 0.
   */
  public static void getBossEventGuild(final String key, final int id,
                                       final ResponseCallback responseCallback) {
    try {
      ArgumentValidator.checkNonEmptyString(key);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    String encodedKey = EncodingUtils.urlEncode(key);
    // guildPath already carries its leading slash, so it is appended straight after "/guild" with
    // no separator of its own.
    String guildPath = "/" + id;

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/gvg/boss/event");
    url.append("/").append(encodedKey);
    url.append("/guild").append(guildPath);

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));

  }
  /**
   * Builds "/v1/straw/gvg/battle/defence_history/event/<encoded key>/guild/<id>" and reads it with
   * method value 0.
   */
  public static void getDefenceHistory(final String key, final int id,
                                       final ResponseCallback responseCallback) {
    try {
      ArgumentValidator.checkNonEmptyString(key);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    String encodedKey = EncodingUtils.urlEncode(key);
    String guildPath = "/" + id;

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/gvg/battle/defence_history");
    url.append("/event").append("/").append(encodedKey);
    url.append("/guild").append(guildPath);

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));

  }
  /**
   * key and matching_key are both encoded, giving "/v1/straw/gvg/boss/<key>/event/<matching
   * key>/status". boss_data must be non-empty and is sent as a JSON string, not parsed.
   */
  public static void postBossStatus(final String key,
                                    final String matching_key, final int exp,
                                    final String boss_data,
                                    final ResponseCallback responseCallback) {
    try {
      ArgumentValidator.checkNonEmptyString(key);
      ArgumentValidator.checkNonEmptyString(matching_key);
      ArgumentValidator.checkNonEmptyString(boss_data);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    String encodedKey = EncodingUtils.urlEncode(key);
    String encodedMatchingKey = EncodingUtils.urlEncode(matching_key);

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/gvg/boss");
    url.append("/").append(encodedKey);
    url.append("/event");
    url.append("/").append(encodedMatchingKey);
    url.append("/status");

    // request body
    JSONObject json = new JSONObject();
    try {
      json.put("exp", exp);
      json.put("boss_data", boss_data);
    } catch (JSONException e) {
      ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");
      return;
    }

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    // This is the only call in this class that sets method to 4.
    request.method = 4;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(responseCallback));

  }
  /**
   * Mirrors getDefenceHistory with "offense_history" in place of "defence_history".
   */
  public static void getOffenseHistory(final String key, final int id,
                                       final ResponseCallback responseCallback) {
    try {
      ArgumentValidator.checkNonEmptyString(key);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    String encodedKey = EncodingUtils.urlEncode(key);
    String guildPath = "/" + id;

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/gvg/battle/offense_history");
    url.append("/event").append("/").append(encodedKey);
    url.append("/guild").append(guildPath);

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));

  }
  /**
   * Unlike getMatching, the id list must pass checkNonEmptyIntArray, and the joined ids go into
   * the path after "/guilds", not into the query.
   */
  public static void getBossEventGuilds(final String key,
                                        final int[] guild_ids,
                                        final ResponseCallback responseCallback) {
    try {
      ArgumentValidator.checkNonEmptyString(key);
      ArgumentValidator.checkNonEmptyIntArray(guild_ids);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    String encodedKey = EncodingUtils.urlEncode(key);
    String joinedIds = ByteCodec.join(guild_ids, ",");

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/gvg/boss/event");
    url.append("/").append(encodedKey);
    url.append("/guilds");
    url.append("/").append(joinedIds);

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));

  }
  /**
   * The three keys are each encoded into their own path segment. ignore_guild_ids only has to be
   * non-null, so an empty array still produces the ignore_guild_ids query parameter.
   */
  public static void getMatching(final String key, final String event_key,
                                 final String group_key,
                                 final int[] ignore_guild_ids,
                                 final ResponseCallback responseCallback) {
    try {
      ArgumentValidator.checkNonEmptyString(key);
      ArgumentValidator.checkNonEmptyString(event_key);
      ArgumentValidator.checkNonEmptyString(group_key);
      ArgumentValidator.checkNotNullIntArray(ignore_guild_ids);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    String encodedKey = EncodingUtils.urlEncode(key);
    String encodedEventKey = EncodingUtils.urlEncode(event_key);
    String encodedGroupKey = EncodingUtils.urlEncode(group_key);
    String joinedIds = ByteCodec.join(ignore_guild_ids, ",");

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/gvg/matching");
    url.append("/").append(encodedKey);
    url.append("/event");
    url.append("/").append(encodedEventKey);
    url.append("/group");
    url.append("/").append(encodedGroupKey);

    // query parameters
    url.append("?").append("ignore_guild_ids").append('=').append(joinedIds);

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));

  }
  /**
   * All three strings must be non-empty. profile is sent as a JSON string, and the path follows
   * the "boss/<key>/event/<event key>" pattern of postBossStatus, ending in "profile", with method
   * value 2.
   */
  public static void postBossProfile(final String key,
                                     final String event_key,
                                     final String profile,
                                     final ResponseCallback responseCallback) {
        try {
      ArgumentValidator.checkNonEmptyString(key);
      ArgumentValidator.checkNonEmptyString(event_key);
      ArgumentValidator.checkNonEmptyString(profile);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    String encodedKey = EncodingUtils.urlEncode(key);
    String encodedEventKey = EncodingUtils.urlEncode(event_key);

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/gvg/boss");
    url.append("/").append(encodedKey);
    url.append("/event");
    url.append("/").append(encodedEventKey);
    url.append("/profile");

    // request body
    JSONObject json = new JSONObject();
    try {
      json.put("profile", profile);
          } catch (JSONException e) {
      ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");
      return;
    }

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 2;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(responseCallback));

  }
}
