/*
 * Builds and sends requests for a bulletin board of threads, comments and comment marks. Each
 * public method checks its ids and builds a path under /v1/bbs with threadPath or commentPath.
 * Write calls also build a JSON body with threadBody, commentBody or sendMark. The method then
 * sends a SakashoRequest whose delegate wraps the caller's callback. A bad argument ends the call
 * early with INVALID_PARAMETER on the callback, and no request is made. A JSONException while
 * building a body is reported as the message "System error". The class keeps no state between
 * calls apart from its constants.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BbsApi
{
  private static final String TAG = "eo";
  /**
   * Sentinel meaning "no id list given": putIds leaves a key out of the thread body when it gets
   * an array of length one whose only element is -1, so callers may pass this array or any equal
   * one.
   */
  public static final int[] default_ids = {-1};

  /**
   * Every member is static, so the class is never instantiated.
   */
  private BbsApi()
  {
  }

  /**
   * Returns a new builder holding "/v1/bbs/threads/<id>", so 42 gives "/v1/bbs/threads/42", and
   * callers append a query or sub-path to it. A negative id throws IllegalArgumentException, which
   * every caller catches and turns into INVALID_PARAMETER.
   */
  private static StringBuilder threadPath(int thread_id)
    throws IllegalArgumentException
  {
    if(!isValidThreadId(thread_id)) {
      throw new IllegalArgumentException();
    }
    StringBuilder sb = new StringBuilder();
    sb.append("/v1/bbs");

    sb.append("/threads");
    sb.append("/");
    sb.append(thread_id);

    return sb;
  }
  
  /**
   * Works like threadPath with "/comments/<comment_id>" added, so (7, 3) gives
   * "/v1/bbs/threads/7/comments/3". Either id being negative throws IllegalArgumentException,
   * while zero passes.
   */
  private static StringBuilder commentPath(int thread_id, int comment_id)
    throws IllegalArgumentException
  {
    if(!isValidThreadId(thread_id) || !isValidCommentId(comment_id))  {
      throw new IllegalArgumentException();
    }
    StringBuilder sb = new StringBuilder();
    sb.append("/v1/bbs");
    sb.append("/threads");
    sb.append("/");
    sb.append(thread_id);
    sb.append("/comments");
    sb.append("/");
    sb.append(comment_id);
    return sb;
  }

  /**
   * Reads a single comment; like the list calls, it leaves request.method unset and sends no body.
   */
  public static void fetchComment(int thread_id, int comment_id, ResponseCallback callback)
  {
    StringBuilder pathBuilder;
    try  {
      pathBuilder = commentPath(thread_id, comment_id);
    } catch (IllegalArgumentException e)  {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
      return;
    }
    SakashoRequest request = new SakashoRequest();
    request.path = pathBuilder.toString();
    request.send(new CookedResponseDelegate(callback));
  }
  
  /**
   * Lists one thread's comments. page and ipp go into the query unchecked, and sort_order_type
   * must be 1 (asc) or 0 (desc). For example (7, 0, true, 1, 2, 20) builds
   * "/v1/bbs/threads/7?page=2&ipp=20&sort_order=asc&exclude_deleted=1".
   */
  public static void listComments(int thread_id, int writer_id, boolean exclude_deleted, int sort_order_type, int page, int ipp, ResponseCallback callback) {
    StringBuilder pathBuilder;
    try  {
      pathBuilder = threadPath(thread_id);
    } catch (IllegalArgumentException e)  {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
      return;
    }
    pathBuilder.append("?page=");
    pathBuilder.append(page);
    pathBuilder.append("&ipp=");
    pathBuilder.append(ipp);

    pathBuilder.append("&sort_order=");
    switch (sort_order_type) {
      case 1:
        pathBuilder.append("asc");
        break;
      case 0:
        pathBuilder.append("desc");
        break;
      // Any other sort value ends the call after the builder is partly filled. The partial path is
      // simply discarded, because no request has been created yet.
      default:
        ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
        return;
    }

    // A writer_id of 0 means no writer filter, so the parameter is left out.
    if (writer_id != 0)
    {
      pathBuilder.append("&writer_id=");
      pathBuilder.append(writer_id);
    }

    // The flag is only sent when true, and false is expressed by leaving it out.
    if (exclude_deleted)
    {
      pathBuilder.append("&exclude_deleted=1");
    }
    SakashoRequest request = new SakashoRequest();
    request.path = pathBuilder.toString();
    request.send(new CookedResponseDelegate(callback));
  }
  
  /**
   * Lists the marks of one mark id on a comment, and the thread, comment and mark ids must all be
   * zero or more. For example (7, 3, 5, 1, 10) builds
   * "/v1/bbs/threads/7/comments/3/marks/5?page=1&ipp=10".
   */
  public static void listCommentMarks(int thread_id, int comment_id, int mark_id, int page, int ipp, ResponseCallback callback) {
    if (!isValidMarkId(mark_id))
    {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
      return;
    }
    StringBuilder pathBuilder;
    try  {
      pathBuilder = commentPath(thread_id, comment_id).append("/marks/").append(mark_id);
    } catch (IllegalArgumentException e)  {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
      return;
    }
    pathBuilder.append("?page=").append(page).append("&ipp=").append(ipp);
    SakashoRequest request = new SakashoRequest();
    request.path = pathBuilder.toString();
    request.send(new CookedResponseDelegate(callback));
  }
  
  /**
   * Lists threads with no id in the path, so nothing is checked before the builder starts.
   * filter_op 0/1 becomes and/or, sort_by 0 to 3 picks one of four sort keys and sort_order 1/0
   * becomes asc/desc. Any other value of these three gives INVALID_PARAMETER. For example
   * filter_op 1, owner 0, group null, exclude_blocked false, sort_by 2, sort_order 0, page 1, ipp
   * 20 builds
   * "/v1/bbs/threads?page=1&ipp=20&filter_op=or&sort_by=thread_created_at&sort_order=desc".
   */
  public static void listThreads(int filter_op, int thread_owner_id, String thread_group, boolean exclude_blocked, int sort_by, int sort_order, int page, int ipp, ResponseCallback callback) {
    StringBuilder pathBuilder = new StringBuilder();
    pathBuilder.append("/v1/bbs");
    pathBuilder.append("/threads");
    pathBuilder.append("?page=");
    pathBuilder.append(page);
    pathBuilder.append("&ipp=");
    pathBuilder.append(ipp);

    pathBuilder.append("&filter_op=");
    switch (filter_op)     {
      case 0:
        pathBuilder.append("and");
        break;
      case 1:
        pathBuilder.append("or");
        break;
      default:
        ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
        return;
    }
    // An owner id of zero or a null group drops that filter.
    if (thread_owner_id != 0)     {
      pathBuilder.append("&filter_by_thread_owner_id=");
      pathBuilder.append(thread_owner_id);
    }
    if (thread_group != null)     {
      pathBuilder.append("&filter_by_thread_group=");
      // The group is a free string, so it is URL-encoded before going into the query, while the
      // numeric values need no encoding.
      pathBuilder.append(EncodingUtils.urlEncode(thread_group));
    }

    if (exclude_blocked)     {
      pathBuilder.append("&exclude_blocked_threads=1");
    }

    pathBuilder.append("&sort_by=");
    switch (sort_by) {
      case 0:
        pathBuilder.append("last_comment_written_at");
        break;
      case 1:
        pathBuilder.append("last_comment_updated_at");
        break;
      case 2:
        pathBuilder.append("thread_created_at");
        break;
      case 3:
        pathBuilder.append("thread_score");
        break;
      default:
        ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
        return;
    }

    pathBuilder.append("&sort_order=");
    switch (sort_order) {
      case 1:
        pathBuilder.append("asc");
        break;
      case 0:
        pathBuilder.append("desc");
        break;
      default:
        ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
        return;
    }

    SakashoRequest request = new SakashoRequest();
    request.path = pathBuilder.toString();
    request.send(new CookedResponseDelegate(callback));
  }
  
  /**
   * Creates a thread. title is the only required field, and the other arguments follow
   * threadBody's omit rules: null strings, negative limits and default_ids. The request goes to
   * "/v1/bbs/threads" with method 1 and the JSON body.
   */
  public static void createThread(String title, String detail, String thread_group, String extra, int min_comment_bytes, int max_comment_bytes, int max_comments, int expire_days, int thread_score, int[] read_player_ids, int[] write_player_ids, int[] update_player_ids, int apply_owner_blacklist, ResponseCallback callback) {
    if (title == null) {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
      return;
    }
    StringBuilder pathBuilder = new StringBuilder();
    pathBuilder.append("/v1/bbs");
    pathBuilder.append("/threads");
    JSONObject json;
    try
    {
      json = threadBody(title, detail, thread_group, extra, min_comment_bytes, max_comment_bytes, max_comments, expire_days, thread_score, read_player_ids, write_player_ids, update_player_ids, apply_owner_blacklist);
    }
    catch (JSONException e)
    {
      ResponseSender.respondWithMessage(callback, "System error");
      return;
    }
    SakashoRequest request = new SakashoRequest();
    request.path = pathBuilder.toString();
    request.method = 1;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(callback));
  }
  
  /**
   * Builds the thread JSON that createThread and updateThread share, adding only the fields a
   * caller set. Null strings and negative limits are left out, so an update can change just some
   * fields. thread_score has no omit value and is always written.
   */
  private static JSONObject threadBody(String title, String detail, String thread_group, String extra, int min_comment_bytes, int max_comment_bytes, int max_comments, int expire_days, int thread_score, int[] read_player_ids, int[] write_player_ids, int[] update_player_ids, int apply_owner_blacklist)
    throws JSONException
  {
    JSONObject json = new JSONObject();
    if (title != null)
    {
      json.put("title", title);
    }
    if (detail != null)
    {
      json.put("detail", detail);
    }
    if (thread_group != null)
    {
      json.put("thread_group", thread_group);
    }
    if (extra != null)
    {
      json.put("extra", extra);
    }
    if (min_comment_bytes >= 0)
    {
      json.put("min_comment_bytes", min_comment_bytes);
    }
    if (max_comment_bytes >= 0)
    {
      json.put("max_comment_bytes", max_comment_bytes);
    }
    if (max_comments >= 0)
    {
      json.put("max_comments", max_comments);
    }
    if (expire_days >= 0)
    {
      json.put("expire_days", expire_days);
    }
    json.put("thread_score", thread_score);
    putIds(read_player_ids, "read_player_ids", json);
    putIds(write_player_ids, "write_player_ids", json);
    putIds(update_player_ids, "update_player_ids", json);
    // A negative value leaves the key out, 0 sends false and any other value sends true, so 2
    // becomes true.
    if (apply_owner_blacklist >= 0)
    {
      json.put("apply_owner_blacklist", apply_owner_blacklist != 0);
    }
    return json;
  }
  
  // Leaves the key out when ids is null or equal to default_ids
  private static void putIds(int[] ids, String key, JSONObject json)
    throws JSONException
  {
    // Length is checked first, so ids[0] is only read on a one-element array. An empty array is
    // not the sentinel and is sent as an empty JSON array, and {-1, 2} is sent in full because its
    // length differs.
    if ((ids == null) || ((ids.length == default_ids.length) && (ids[0] == default_ids[0]))) {
      return;
    }
    JSONArray jsonArray = new JSONArray();
    for (int id : ids)   {
      jsonArray.put(id);
    }
    json.put(key, jsonArray);
  }
  
  /**
   * Posts a comment to "/v1/bbs/threads/<id>" with method 1. content is required, the thread id
   * must be zero or more, and the body comes from commentBody.
   */
  public static void createComment(int thread_id, String content, String nickname, String extra, int reply_to, boolean sage, ResponseCallback callback) {
    if (content == null) {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
      return;
    }
    StringBuilder pathBuilder;
    try  {
      pathBuilder = threadPath(thread_id);
    } catch (IllegalArgumentException e)  {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
      return;
    }
    JSONObject json;
    try
    {
      json = commentBody(content, nickname, extra, reply_to, sage);
    }
    catch (JSONException e)
    {
      ResponseSender.respondWithMessage(callback, "System error");
      return;
    }
    SakashoRequest request = new SakashoRequest();
    request.path = pathBuilder.toString();
    request.method = 1;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(callback));
  }
  
  /**
   * Builds the comment body that createComment and updateComment share. Null strings and a
   * reply_to of 0 are left out, while sage is always written as a boolean.
   */
  private static JSONObject commentBody(String content, String nickname, String extra, int reply_to, boolean sage)
    throws JSONException
  {
    JSONObject json = new JSONObject();
    if (content != null)
    {
      json.put("content", content);
    }
    if (nickname != null)
    {
      json.put("nickname", nickname);
    }
    if (extra != null)
    {
      json.put("extra", extra);
    }
    if (reply_to != 0)
    {
      json.put("reply_to", reply_to);
    }
    json.put("sage", sage);
    return json;
  }
  
  /**
   * Sends the same body as createThread, but with method 2 to the thread's own path. title is not
   * required here, and a null title is simply left out by threadBody.
   */
  public static void updateThread(int thread_id, String title, String detail, String thread_group, String extra, int min_comment_bytes, int max_comment_bytes, int max_comments, int expire_days, int thread_score, int[] read_player_ids, int[] write_player_ids, int[] update_player_ids, int apply_owner_blacklist, ResponseCallback callback) {
    StringBuilder pathBuilder;
    try  {
      pathBuilder = threadPath(thread_id);
    } catch (IllegalArgumentException e)  {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
      return;
    }
    JSONObject json;
    try  {
      json = threadBody(title, detail, thread_group, extra, min_comment_bytes, max_comment_bytes, max_comments, expire_days, thread_score, read_player_ids, write_player_ids, update_player_ids, apply_owner_blacklist);
    } catch (JSONException e) {
      ResponseSender.respondWithMessage(callback, "System error");
      return;
    }
    SakashoRequest request = new SakashoRequest();
    request.path = pathBuilder.toString();
    request.method = 2;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(callback));
  }
  
  /**
   * Counterpart of updateThread for a comment: content may be null and is then left out, and the
   * request goes with method 2 to the comment path.
   */
  public static void updateComment(int thread_id, int comment_id, String content, String nickname, String extra, int reply_to, boolean sage, ResponseCallback callback) {
    StringBuilder pathBuilder;
    try  {
      pathBuilder = commentPath(thread_id, comment_id);
    } catch (IllegalArgumentException e)  {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
      return;
    }
    JSONObject json;
    try  {
      json = commentBody(content, nickname, extra, reply_to, sage);
    } catch (JSONException e) {
      ResponseSender.respondWithMessage(callback, "System error");
      return;
    }
    SakashoRequest request = new SakashoRequest();
    request.path = pathBuilder.toString();
    request.method = 2;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(callback));
  }
  
  /**
   * markComment and unmarkComment differ only in the JSON key they pass to sendMark.
   */
  public static void markComment(int thread_id, int comment_id, int mark_id, ResponseCallback callback)
  {
    sendMark(thread_id, comment_id, mark_id, "mark_type", callback);
  }
  
  public static void unmarkComment(int thread_id, int comment_id, int mark_id, ResponseCallback callback)
  {
    sendMark(thread_id, comment_id, mark_id, "unmark_type", callback);
  }
  
  /**
   * Sends {key: mark_id} to "<comment path>/marks" with method 2, so markComment(7, 3, 5) sends
   * {"mark_type":5} to "/v1/bbs/threads/7/comments/3/marks". The mark id is checked before the
   * path is built.
   */
  private static void sendMark(int thread_id, int comment_id, int mark_id, String key, ResponseCallback callback)
  {
    if (!isValidMarkId(mark_id))
    {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
      return;
    }
    StringBuilder pathBuilder;
    try  {
      pathBuilder = commentPath(thread_id, comment_id).append("/marks");
    } catch (IllegalArgumentException e)  {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
      return;
    }
    JSONObject json = new JSONObject();
    try  {
      json.put(key, mark_id);
    } catch (JSONException e) {
      ResponseSender.respondWithMessage(callback, "System error");
      return;
    }
    SakashoRequest request = new SakashoRequest();
    request.path = pathBuilder.toString();
    request.method = 2;
    request.body = new CookedRequestBody(json.toString());
    request.send(new CookedResponseDelegate(callback));
  }
  
  /**
   * Deletion sends method 3 with no body.
   */
  public static void deleteThread(int thread_id, ResponseCallback callback) {
    StringBuilder pathBuilder;
    try  {
      pathBuilder = threadPath(thread_id);
    } catch (IllegalArgumentException e) {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
      return;
    }
    SakashoRequest request = new SakashoRequest();
    request.path = pathBuilder.toString();
    request.method = 3;
    request.send(new CookedResponseDelegate(callback));
  }
  
  /**
   * Uses the comment path, so both ids must be zero or more.
   */
  public static void deleteComment(int thread_id, int comment_id, ResponseCallback callback) {
    StringBuilder pathBuilder;
    try  {
      pathBuilder = commentPath(thread_id, comment_id);
    } catch (IllegalArgumentException e) {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
      return;
    }
    SakashoRequest request = new SakashoRequest();
    request.path = pathBuilder.toString();
    request.method = 3;
    request.send(new CookedResponseDelegate(callback));
  }
  
  /**
   * Zero counts as valid for thread, comment and mark ids, and only negative values are rejected.
   */
  private static boolean isValidThreadId(int thread_id)
  {
    return thread_id >= 0;
  }
  
  private static boolean isValidCommentId(int comment_id) {
    return comment_id >= 0;
  }
  
  private static boolean isValidMarkId(int mark_id) {
    return mark_id >= 0;
  }
}
