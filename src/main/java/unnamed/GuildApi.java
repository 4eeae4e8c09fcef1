/*
 * Builds and sends guild requests under "/v1/straw/guild", covering members, minarai members,
 * guild settings, ranks, points and plate types. Each public static method follows the same path:
 * it may check arguments through ArgumentValidator, then builds a path (sometimes with a query
 * string), may build a JSONObject body, and finally fills a fresh SakashoRequest with path, method
 * value and body and sends it with a CookedResponseDelegate wrapping the caller's callback. A
 * failed check or a failed JSON build ends the call early with a report through ResponseSender, so
 * the callback still hears back and nothing is sent. The class holds no fields, so calls share no
 * state and need no particular order.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Field-less holder of static request builders; every method creates its own SakashoRequest, so no
 * request object is ever reused between calls.
 */
public final class GuildApi {
  /**
   * Sends a bodiless request with method value 1 to the acceptance path of the given id; id 42
   * gives "/v1/straw/guild/request/42/acceptance". The id is not validated, so zero or negative
   * values go into the path as they are.
   */
  public static void acceptRequest(final int id,
                                   final ResponseCallback responseCallback) {
    final SakashoRequest request = new SakashoRequest();
    request.path = "/v1/straw/guild/request/" + id + "/acceptance";
    request.method = 1;
    request.send(new CookedResponseDelegate(responseCallback));
  }
  /**
   * Refuses a name or description that checkNonEmptyString rejects, then sends name, description,
   * policy_id and auto_accept as a JSON body with method value 1. policy_id and auto_accept are
   * sent unchecked.
   */
  public static void createGuild(final String name,
                                 final String description, final int policy_id,
                                 final boolean auto_accept,
                                 final ResponseCallback responseCallback) {
    try {
      ArgumentValidator.checkNonEmptyString(name);
      ArgumentValidator.checkNonEmptyString(description);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild");

    // request body
    JSONObject json = new JSONObject();
    // org.json's put declares a checked JSONException, so the body is built in its own try; a
    // failure reports the plain message "Can't make JSON." rather than an error code.
    try {
      json.put("name", name);
      json.put("description", description);
      json.put("policy_id", policy_id);
      json.put("auto_accept", auto_accept);
          } catch (JSONException e) {
      ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");
      return;
    }

    // send request
    SakashoRequest request = new SakashoRequest();
    // createGuild and updateGuild share the path "/v1/straw/guild". Only the method value (1 here, 2 in
    // updateGuild) and updateGuild's extra is_recruiting field tell them apart.
    request.path = url.toString();
    request.method = 1;
    // The body is the serialized JSON text wrapped in CookedRequestBody; methods without a body
    // never assign this field.
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(responseCallback));

  }
  /**
   * Sends method value 1 to a fixed delete path that carries no id and no body.
   */
  public static void deleteGuild(final ResponseCallback responseCallback) {
    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild/delete");

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 1;
    request.send(new CookedResponseDelegate(responseCallback));
  }
  /**
   * The id becomes the last path segment; 7 gives "/v1/straw/guild/minarai/member/7".
   */
  public static void removeMinaraiMember(final int id,
                                         final ResponseCallback responseCallback) {
    final SakashoRequest request = new SakashoRequest();
    request.path = "/v1/straw/guild/minarai/member/" + id;
    // This is the only call in this class that sets method to 3.
    request.method = 3;
    request.send(new CookedResponseDelegate(responseCallback));
  }
  /**
   * Reads with method value 0, the value every get method in this class uses. The id sits between
   * "guild" and "members" in the path.
   */
  public static void getMembers(final int id,
                                final ResponseCallback responseCallback) {
    final SakashoRequest request = new SakashoRequest();
    request.path = "/v1/straw/guild/" + id + "/members";
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));
  }
  /**
   * page and ipp go straight into the query without checks; id 5, page 2 and ipp 20 give
   * "/v1/straw/guild/graduate/5?page=2&ipp=20".
   */
  public static void getGraduates(final int id, final int page, final int ipp,
                                  final ResponseCallback responseCallback) {
    final SakashoRequest request = new SakashoRequest();
    request.path = "/v1/straw/guild/graduate/" + id + "?page=" + page + "&ipp=" +
        ipp;
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));
  }
  /**
   * Same shape as getMembers with a "minarai" segment before the id.
   */
  public static void getMinaraiMembers(final int id,
                                       final ResponseCallback responseCallback) {
    final SakashoRequest request = new SakashoRequest();
    request.path = "/v1/straw/guild/minarai/" + id + "/members";
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));
  }
  /**
   * The id array must pass checkNonEmptyIntArray, or the callback gets INVALID_ARGUMENT. The ids
   * are then joined into a single path segment between "multiple" and "with_rank".
   */
  public static void getGuildsWithRank(final int[] guild_ids,
                                       final ResponseCallback responseCallback) {
    try {
      ArgumentValidator.checkNonEmptyIntArray(guild_ids);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    // The join runs only after validation, so ByteCodec.join never receives an array the check
    // refused; "," is passed as the separator.
    String joinedIds = ByteCodec.join(guild_ids, ",");

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild/multiple");
    url.append('/').append(joinedIds);
    url.append("/with_rank");

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));

  }
  /**
   * Uses the fixed "me" path, so the caller passes no id; no body, method value 0.
   */
  public static void getMyMembers(final ResponseCallback responseCallback) {
    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild/me/members");

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));
  }
  /**
   * Fixed "me/with_rank" path with no parameters and method value 0.
   */
  public static void getMyGuildWithRank(final ResponseCallback responseCallback) {
    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild/me/with_rank");

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));
  }
  /**
   * Fixed "me/status" path with no parameters and method value 0.
   */
  public static void getMyStatus(final ResponseCallback responseCallback) {
    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild/me/status");

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));
  }
  /**
   * Sends guild_id and is_minarai as the JSON body with method value 1. Neither value is
   * validated, and the path carries no id.
   */
  public static void graduateGuild(final int guild_id,
                                   final boolean is_minarai,
                                   final ResponseCallback responseCallback) {
        // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild/graduate");

    // request body
    JSONObject json = new JSONObject();
    try {
      json.put("guild_id", guild_id);
      json.put("is_minarai", is_minarai);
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
   * id 3 gives "/v1/straw/guild/join/3"; method value 1 and no body.
   */
  public static void joinGuild(final int id,
                               final ResponseCallback responseCallback) {
    final SakashoRequest request = new SakashoRequest();
    request.path = "/v1/straw/guild/join/" + id;
    request.method = 1;
    request.send(new CookedResponseDelegate(responseCallback));
  }
  /**
   * Same as joinGuild but with a "minarai" segment before "join".
   */
  public static void joinMinarai(final int id,
                                 final ResponseCallback responseCallback) {
    final SakashoRequest request = new SakashoRequest();
    request.path = "/v1/straw/guild/minarai/join/" + id;
    request.method = 1;
    request.send(new CookedResponseDelegate(responseCallback));
  }
   /**
    * Fixed leave path, no body, method value 1.
    */
   public static void leaveMinarai(final ResponseCallback responseCallback) {
    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild/minarai/leave");

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 1;
    request.send(new CookedResponseDelegate(responseCallback));
  }
  /**
   * key must be non-empty and is encoded into the last path segment. guild_member_data must also
   * be non-empty and is put in the body as a plain string, not parsed as JSON. The request uses
   * method value 2.
   */
  public static void updateMemberData(final String key,
                                      final String guild_member_data,
                                      final ResponseCallback responseCallback) {
    try {
      ArgumentValidator.checkNonEmptyString(key);
          ArgumentValidator.checkNonEmptyString(guild_member_data);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    // Encoding runs only after both checks pass, so EncodingUtils.urlEncode never receives a value
    // the check refused.
    String encodedKey = EncodingUtils.urlEncode(key);

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild/me/member_data");
    url.append("/").append(encodedKey);

    // request body
    JSONObject json = new JSONObject();
    try {
      json.put("guild_member_data", guild_member_data);
          } catch (JSONException e) {
      ResponseSender.respondWithMessage(responseCallback, "Can't make JSON.");
      return;
    }

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 2;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(
                      responseCallback));

  }
  /**
   * Shares the "/v1/straw/guild/request/" prefix with acceptRequest; here the id ends the path and
   * no "acceptance" suffix follows.
   */
  public static void requestJoin(final int id,
                                 final ResponseCallback responseCallback) {
    final SakashoRequest request = new SakashoRequest();
    request.path = "/v1/straw/guild/request/" + id;
    request.method = 1;
    request.send(new CookedResponseDelegate(responseCallback));
  }
  /**
   * Every filter is an Integer or String that may be null, and a null filter is left out of the
   * query entirely; only page and ipp are mandatory.
   */
  public static void searchGuildsWithRank(final String name,
                                          final Integer guild_policy_id,
                                          final Integer master_player_id,
                                          final Integer auto_accept,
                                          final Integer is_recruiting_minarai,
                                          final Integer updated_at_minarai,
                                          final Integer sort_order,
                                          final int page, final int ipp,
                                          final ResponseCallback responseCallback)
  {
        // path and query parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild/search/guild_with_rank");
    // page and ipp always lead the query, so each optional filter after them can start with '&'.
    url.append("?").append("page").append('=').append(page);
    url.append('&').append("ipp").append('=').append(ipp);
    // Only name is encoded. The Integer filters go through StringBuilder.append(Object), which
    // writes their decimal toString.
    if (name != null)
      url.append('&').append("name").append('=').append(EncodingUtils.urlEncode
          (name));
    if (guild_policy_id != null)
      url.append('&').append("guild_policy_id").append('=').append
          (guild_policy_id);
    if (master_player_id != null)
      url.append('&').append("master_player_id").append('=').append
          (master_player_id);
    if (auto_accept != null)
      url.append('&').append("auto_accept").append('=').append(auto_accept);
    // updated_at_minarai is appended before is_recruiting_minarai, the reverse of the parameter
    // order. With page 1, ipp 10, updated_at_minarai 1, is_recruiting_minarai 0 and every other
    // filter null, the path is
    // "/v1/straw/guild/search/guild_with_rank?page=1&ipp=10&updated_at_minarai=1&is_recruiting_minarai=0".
    if (updated_at_minarai != null)
      url.append('&').append("updated_at_minarai").append('=').append
          (updated_at_minarai);
    if (is_recruiting_minarai != null)
      url.append('&').append("is_recruiting_minarai").append('=').append
          (is_recruiting_minarai);
    if (sort_order != null)
      url.append('&').append("sort_order").append('=').append(sort_order);

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));

  }
  /**
   * Checks name and description the same way as createGuild and adds is_recruiting to the same
   * four body fields.
   */
  public static void updateGuild(final String name, final String description,
                                 final int policy_id,
                                 final boolean auto_accept,
                                 final boolean is_recruiting,
                                 final ResponseCallback responseCallback) {
    try {
      ArgumentValidator.checkNonEmptyString(name);
      ArgumentValidator.checkNonEmptyString(description);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild");

    // request body
    JSONObject json = new JSONObject();
    try {
      json.put("name", name);
      json.put("description", description);
      json.put("policy_id", policy_id);
      json.put("auto_accept", auto_accept);
      json.put("is_recruiting", is_recruiting);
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
   * Only description is checked. is_recruiting is put in the body beside it, and the request goes
   * to the minarai path with method value 2.
   */
  public static void updateMinarai(final String description,
                                   final boolean is_recruiting,
                                   final ResponseCallback responseCallback) {
    try {
      ArgumentValidator.checkNonEmptyString(description);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild/minarai");

    // request body
    JSONObject json = new JSONObject();
    try {
      json.put("description", description);
      json.put("is_recruiting", is_recruiting);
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
   * Single-guild form of getGuildsWithRank; id 9 gives "/v1/straw/guild/9/with_rank".
   */
  public static void getGuildWithRank(final int id,
                                      final ResponseCallback responseCallback) {
    final SakashoRequest request = new SakashoRequest();
    request.path = "/v1/straw/guild/" + id + "/with_rank";
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));
  }
  /**
   * Sends five ints in the body with method value 1. None of them is validated, so zero or
   * negative values pass through.
   */
  public static void addCooperativeBattlePoint(final int player_id,
                                               final int guild_id,
                                               final int request_at,
                                               final int quest_id,
                                               final int point,
                                               final ResponseCallback responseCallback)
  {
    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild/cooperative_battle_point");

    // request body
    JSONObject json = new JSONObject();
    try {
      json.put("player_id", player_id);
      json.put("guild_id", guild_id);
      json.put("request_at", request_at);
      json.put("quest_id", quest_id);
      json.put("point", point);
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
   * Only give_type_key is checked; guild_id, give_type_value and point go into the body unchecked.
   */
  public static void addGuildRankPoint(final int guild_id,
                                       final String give_type_key,
                                       final int give_type_value,
                                       final int point,
                                       final ResponseCallback responseCallback)
  {
    try {
      ArgumentValidator.checkNonEmptyString(give_type_key);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild/guild_rank_point");

    // request body
    JSONObject json = new JSONObject();
    try {
      json.put("guild_id", guild_id);
      json.put("give_type_key", give_type_key);
      json.put("give_type_value", give_type_value);
      json.put("point", point);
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
   * Same id validation and joining as getGuildsWithRank, but the path ends in "plate_type" instead
   * of "with_rank".
   */
  public static void getMultiplePlateTypes(final int[] guild_ids,
                                           final ResponseCallback responseCallback) {
    try {
      ArgumentValidator.checkNonEmptyIntArray(guild_ids);
    } catch (IllegalArgumentException e) {
      // invalid arguments: don't send a request
      ResponseSender.respondWithError(responseCallback,
          ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    String joinedIds = ByteCodec.join(guild_ids, ",");

    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild/multiple");
    url.append('/').append(joinedIds);
    url.append("/plate_type");

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));

  }
  /**
   * id 4 gives "/v1/straw/guild/4/plate_type"; this is the single-guild form of
   * getMultiplePlateTypes.
   */
  public static void getPlateType(final int id,
                                  final ResponseCallback responseCallback) {
    final SakashoRequest request = new SakashoRequest();
    request.path = "/v1/straw/guild/" + id + "/plate_type";
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));
  }
  /**
   * Fixed path with no parameters, no body and method value 0.
   */
  public static void getRecommendedCooperativeRank(final ResponseCallback responseCallback)
  {
    // path parameters
    StringBuilder url = new StringBuilder();
    url.append("/v1/straw/guild/cooperative_rank/recommend");

    // send request
    SakashoRequest request = new SakashoRequest();
    request.path = url.toString();
    request.method = 0;
    request.send(new CookedResponseDelegate(responseCallback));
  }
}
