/*
 * Builds read requests for regular ranking boards: the category list, a category's ranking, one
 * subcategory's ranking, and a from/to range of a subcategory. IDs must be non-empty and are
 * URL-encoded into the path. page, ipp, from and to go into the query as given, with no range
 * checks. A failed check answers INVALID_ARGUMENT and sends nothing. No request sets a method, so
 * each uses SakashoRequest's default.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * Access to regular rankings.
 */
public class RankingApi {
  private static final String TAG = RankingApi.class.getSimpleName();

  private RankingApi() {
  }

  /**
   * Lists all categories of regular ranking board.
   */
  public static void getCategories(int page, int ipp, ResponseCallback callback) {
    // page and ipp are appended unchecked; page 2 with ipp 50 gives
    // /v1/regular_ranking/categories?page=2&ipp=50.
    String path = "/v1/regular_ranking/categories"
        + "?page=" + page
        + "&ipp=" + ipp;
    SakashoRequest request = new SakashoRequest();
    request.path = path;
    request.send(new CookedResponseDelegate(callback));
  }

  /**
   * Reads ranking list of all sub-categories of the category with specified ID.
   */
  public static void getCategoryRanking(String categoryId, int sortOrder, int page, int ipp,
      ResponseCallback callback) {
    try {
      ArgumentValidator.checkNonEmptyString(categoryId);
    } catch (IllegalArgumentException ex) {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    StringBuilder sb = new StringBuilder()
        .append("/v1/regular_ranking/categories/")
        .append(EncodingUtils.urlEncode(categoryId));

    /* [Arguments]Parameters(sort_order): 1 = asc, 2 = desc, 0 = default */
    String sortDirection;
    // sortOrder 1, 2 and 0 become asc, desc and default for sort_by_target_id, and any other
    // value, such as 3, answers INVALID_ARGUMENT. For example, sortOrder 2 with page 1 and ipp 20
    // ends the path with ?page=1&ipp=20&sort_by_target_id=desc.
    if (sortOrder == 1) {
      sortDirection = "asc";
    } else if (sortOrder == 2) {
      sortDirection = "desc";
    } else if (sortOrder == 0) {
      sortDirection = "default";
    } else {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }
    sb.append("?page=").append(page)
      .append("&ipp=").append(ipp)
      .append("&sort_by_target_id=").append(sortDirection);

    SakashoRequest request = new SakashoRequest();
    request.path = sb.toString();
    request.send(new CookedResponseDelegate(callback));
  }

  /**
   * Reads ranking list of the sub-category of the category with specified IDs.
   */
  public static void getSubcategoryRanking(String categoryId, String subcategoryId, int page,
      int ipp, ResponseCallback callback) {
    try {
      ArgumentValidator.checkNonEmptyString(categoryId);
      ArgumentValidator.checkNonEmptyString(subcategoryId);
    } catch (IllegalArgumentException ex) {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    // Each ID is encoded separately and joined with "/", so each becomes its own path segment.
    String encodedCategoryId = EncodingUtils.urlEncode(categoryId);
    String encodedSubcategoryId = EncodingUtils.urlEncode(subcategoryId);
    String path = "/v1/regular_ranking/categories/" + encodedCategoryId + "/" + encodedSubcategoryId
        + "?page=" + page
        + "&ipp=" + ipp;
    SakashoRequest request = new SakashoRequest();
    request.path = path;
    request.send(new CookedResponseDelegate(callback));
  }

  /**
   * Reads the ranking range around a position of the sub-category, optionally for a given player.
   */
  public static void getRankingAround(String categoryId, String subcategoryId, int from, int to,
      Integer playerId, ResponseCallback callback) {
    try {
      ArgumentValidator.checkNonEmptyString(categoryId);
      ArgumentValidator.checkNonEmptyString(subcategoryId);
    } catch (IllegalArgumentException ex) {
      ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
      return;
    }

    StringBuilder sb = new StringBuilder();
    sb.append("/v1/regular_ranking/categories/");
    sb.append(EncodingUtils.urlEncode(categoryId));
    sb.append("/");
    sb.append(EncodingUtils.urlEncode(subcategoryId));
    sb.append("/around");

    sb.append("?from=").append(from);
    sb.append("&to=").append(to);
    // player_id is added only when given. from 1 and to 10 with a null playerId give
    // ?from=1&to=10, and playerId 5 appends &player_id=5.
    if (playerId != null) {
      sb.append("&player_id=").append(playerId);
    }

    SakashoRequest request = new SakashoRequest();
    request.path = sb.toString();
    request.send(new CookedResponseDelegate(callback));
  }
}
