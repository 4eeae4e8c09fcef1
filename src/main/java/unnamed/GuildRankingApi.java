/*
 * Sends guild ranking requests under "/v1/straw/guild_ranking/<encoded key>". Every method first
 * checks the key with checkNonEmptyString and passes it through EncodingUtils.urlEncode before it
 * becomes the second path segment. The read methods use method value 0, and those taking id arrays
 * send them as one comma-joined query value. postScore builds a JSON body that nests a parsed
 * player_saved_data object and sends it with method value 1. On every early return the callback
 * gets an error or message and no request is sent; the class holds no fields, so calls are
 * independent.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GuildRankingApi {
  /**
   * Unlike GuildApi.getGuildsWithRank, the joined ids travel in the guild_ids query parameter
   * rather than in the path; key and ids must both pass their checks.
   */
  public static void getGuildScores(final String key,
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
    url.append("/v1/straw/guild_ranking");
    url.append("/").append(encodedKey);
    url.append("/guild/score");

    // query parameters
    url.append("?").append("guild_ids").append('=').append(joinedIds);

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));

  }
  /**
   * Key only; the path ends in "around" and the request uses method value 0.
   */
  public static void getRankingAround(final String key,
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

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild_ranking");
    url.append("/").append(encodedKey);
    url.append("/around");

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));

  }
  /**
   * Only key and names are checked up front. my_guild_score_unique_key is never checked, and
   * player_saved_data is checked only when it is parsed further down.
   */
  public static void postScore(final String key, final int score,
                               final String my_guild_score_unique_key,
                               final int my_guild_score,
                               final String[] names, final String player_saved_data,
                               final boolean replace,
                               final ResponseCallback responseCallback)
  {
    try {
      ArgumentValidator.checkNonEmptyString(key);
      ArgumentValidator.checkNotNullStringArray(names);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    String encodedKey = EncodingUtils.urlEncode(key);

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild_ranking");
    url.append("/").append(encodedKey);
    url.append("/score");

    // request body
    JSONObject json = new JSONObject();
    try {
      json.put("score", score);
      // org.json's put with a null value removes the key instead of storing null, so a null
      // my_guild_score_unique_key leaves that field out of the body.
      json.put("my_guild_score_unique_key", my_guild_score_unique_key);
      json.put("my_guild_score", my_guild_score);
      JSONArray array = new JSONArray();
      // Elements are copied in index order; a zero-length names array gives an empty JSON array in
      // the body.
      for (int i = 0; i < names.length; i++)
        array.put(names[i]);
      json.put("names", array);
      JSONObject parsedSavedData;
      // player_saved_data must parse as a JSON object. A parse failure or null reports INVALID_JSON and
      // sends nothing. This inner catch handles that failure before the outer one can, so it must
      // stay nested here to keep the distinct error code.
      try {
        parsedSavedData = new JSONObject
                (player_saved_data);
      } catch (JSONException | NullPointerException e) {
        ResponseSender.respondWithError(responseCallback,
            ErrorCode.INVALID_JSON, null);
        return;
      }
      // The parsed object is put here, not the raw string, so player_saved_data arrives nested as
      // JSON rather than as an escaped string.
      json.put("player_saved_data", parsedSavedData);
    json.put("replace", replace);
          } catch (JSONException e) {
      ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");
      return;
    }

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 1;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(responseCallback));

  }
  /**
   * Same shape as getGuildScores, with the joined ids in the player_ids query parameter and a
   * "member/score" path.
   */
  public static void getMemberScores(final String key, final int[] player_ids,
                                     final ResponseCallback responseCallback) {
    try {
      ArgumentValidator.checkNonEmptyString(key);
      ArgumentValidator.checkNonEmptyIntArray(player_ids);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    String encodedKey = EncodingUtils.urlEncode(key);
    String joinedIds = ByteCodec.join(player_ids, ",");

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild_ranking");
    url.append("/").append(encodedKey);
    url.append("/member/score");

    // query parameters
    url.append("?").append("player_ids").append('=').append(joinedIds);

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));

  }
  /**
   * Key only; the path ends in "top" and the request uses method value 0.
   */
  public static void getRankingTop(final String key,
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

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild_ranking");
    url.append("/").append(encodedKey);
    url.append("/top");

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));

  }
}
