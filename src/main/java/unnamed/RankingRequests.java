/*
 * Builds ranking requests. They list rankings, read one ranking, read ranks around a range or from
 * the top, post a score, and read rewards, masters and the player's own ranks across several
 * rankings. Each call that passes its checks sends one SakashoRequest, and the reply goes to the
 * caller's ResponseCallback through a CookedResponseDelegate. An unknown type value or a rejected
 * key array ends with an error on the callback and no request.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class RankingRequests {
	@SuppressWarnings("unused")
	private static final String TAG = "bj"; // ロオグ用のタッグ

	/**
	 * The class only has static methods, so no instances are made.
	 */
	private RankingRequests() {
	}

	public static void getRankings(ResponseCallback handler) {
		SakashoRequest req = new SakashoRequest();
		req.path = "/v1/rankings";
		req.send(new CookedResponseDelegate(handler));
	}

	public static void getRanking(int rankingId, ResponseCallback handler) {
		SakashoRequest req = new SakashoRequest();
		// rankingId is appended as a decimal number and is not range-checked. For example, 12
		// gives /v1/rankings/12.
		req.path = "/v1/rankings/" + rankingId;
		req.send(new CookedResponseDelegate(handler));
	}

	public static void getRankingAround(int rankingId, int type, int from, int to, ResponseCallback handler) {
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append("/v1/rankings/");
		pathBuilder.append(rankingId);
		pathBuilder.append("/rank");

		// 0: 全体, 1: フレンド
		if (type == 0) {
			pathBuilder.append("/around");
		} else if (type == 1) {
			pathBuilder.append("/friend_around");
		} else {
			// A type other than 0 or 1 produces a message-only error that names the value, such as
			// "Type is not allowed: 2", and no request is sent.
			ResponseSender.respondWithMessage(handler, "Type is not allowed: " + type);
			return;
		}

		// For example, id 5, type 1, from 10 and to 20 give
		// /v1/rankings/5/rank/friend_around?from=10&to=20.
		pathBuilder.append("?from=").append(from).append("&to=").append(to);

		SakashoRequest req = new SakashoRequest();
		req.path = pathBuilder.toString();
		req.send(new CookedResponseDelegate(handler));
	}

	public static void getRankingTop(int rankingId, int type, int page, int ipp, ResponseCallback handler) {
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append("/v1/rankings/");
		pathBuilder.append(rankingId);
		pathBuilder.append("/rank");

		// 0: 全体, 1: フレンド
		if (type == 0) {
			pathBuilder.append("/top");
		} else if (type == 1) {
			pathBuilder.append("/friend_top");
		} else {
			// Uses the same type rule as getRankingAround. A value other than 0 or 1 stops here.
			ResponseSender.respondWithMessage(handler, "Type is not allowed: " + type);
			return;
		}

		// For example, id 5, type 0, page 2 and ipp 50 give /v1/rankings/5/rank/top?page=2&ipp=50.
		pathBuilder.append("?page=").append(page).append("&ipp=").append(ipp);

		SakashoRequest req = new SakashoRequest();
		req.path = pathBuilder.toString();
		req.send(new CookedResponseDelegate(handler));
	}

	public static void postScore(int rankingId, double score, String extra, ResponseCallback handler) {
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append("/v1/rankings/").append(rankingId);

		JSONObject reqBody = new JSONObject();
		try {
			// org.json rejects NaN or infinite doubles with a JSONException, so such a score ends
			// with the "System error" message and is not sent.
			reqBody.put("score", score);

			if (extra != null) {
				// extra is added only when it is non-null; otherwise the key is absent from the
				// body.
				reqBody.put("extra", extra);
			}
		} catch (JSONException e) {
			ResponseSender.respondWithMessage(handler, "System error");
			return;
		}

		SakashoRequest req = new SakashoRequest();
		req.path = pathBuilder.toString();
		// Method code 1 to /v1/rankings/<id>, with the JSON body holding the score.
		req.method = 1;
		req.body = new CookedRequestBody(reqBody.toString());
		req.send(new CookedResponseDelegate(handler));
	}

	public static void getRankingRewards(int rankingId, ResponseCallback handler) {
		SakashoRequest req = new SakashoRequest();
		req.path = "/v1/rankings/" + rankingId + "/rewards";
		req.method = 0;

		req.send(new CookedResponseDelegate(handler));
	}

	public static void getRankingMasters(String[] keys, ResponseCallback handler) {
		try {
			ArgumentValidator.checkNonEmptyStringArray(keys);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(handler, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		String key_csv = EncodingUtils.joinUrlEncoded(keys, ",");

		SakashoRequest req = new SakashoRequest();
		// Keys are URL-encoded and placed in the path as one comma list.
		req.path = "/v1/ranking_masters/" + key_csv;
		req.send(new CookedResponseDelegate(handler));
	}

	public static void getMultiRankingsSelf(String[] uniqueKeys, ResponseCallback handler) {
		try {
			ArgumentValidator.checkNonEmptyStringArray(uniqueKeys);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(handler, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		String uniqueKeyCsv = EncodingUtils.joinUrlEncoded(uniqueKeys, ",");

		SakashoRequest req = new SakashoRequest();
		// The keys go into the query string instead of the path. For example, {"a","b"} give
		// /v1/multi_rankings/rank/self?unique_keys=a,b.
		req.path = "/v1/multi_rankings/rank/self?unique_keys=" + uniqueKeyCsv;
		req.method = 0;
		req.send(new CookedResponseDelegate(handler));
	}
}
