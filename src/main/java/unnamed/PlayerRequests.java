/*
 * Builds player API requests: reading, updating and deleting players by ID, reading by app ID plus
 * player ID, and searching players. Player IDs go into the path as URL-encoded comma lists. Each
 * call that passes its checks sends one SakashoRequest, and the reply reaches the caller's
 * callback through a CookedResponseDelegate. Argument failures, including a wrong number of search
 * criteria, are reported as INVALID_ARGUMENT and nothing is sent.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * Player API と通信するための GameAPI です。
 */
public final class PlayerRequests {
	public static void getPlayers(String[] playerIds, boolean withToken, ResponseCallback handler) {
		try {
			ArgumentValidator.checkNonEmptyStringArray(playerIds);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(handler, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		StringBuilder urlBuilder = new StringBuilder();
		{
			String player_id_csv = EncodingUtils.joinUrlEncoded(playerIds, ",");

			urlBuilder.append("/v1/player/");
			urlBuilder.append(player_id_csv);
			// with_token=1 is the only query parameter here, so it starts with "?". It is added
			// only when withToken is true.
			if (withToken) {
				urlBuilder.append("?with_token=1");
			}
		}

		SakashoRequest req = new SakashoRequest();
		req.path = urlBuilder.toString();
		req.send(new CookedResponseDelegate(handler));
	}

	public static void updatePlayerInventories(String[] playerIds, String playerData, boolean withToken, long[] inventoryIds,
			String idempotencyKey, ResponseCallback handler) {
		try {
			ArgumentValidator.checkNonEmptyStringArray(playerIds);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(handler, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		StringBuilder urlBuilder = new StringBuilder();
		{
			String player_id_csv = EncodingUtils.joinUrlEncoded(playerIds, ",");
			urlBuilder.append("/v1/player/");
			urlBuilder.append(player_id_csv);
			// The inventory segment is added only when inventory IDs are given. The path then
			// reads /v1/player/<ids>/inventories/<inventory ids>.
			if (inventoryIds != null && inventoryIds.length > 0) {
				String inv_id_csv = ByteCodec.join(inventoryIds, ",");
				urlBuilder.append('/');
				urlBuilder.append("inventories/").append(inv_id_csv);
			}
			// dont_delete=true is always appended, with or without inventories.
			urlBuilder.append("?dont_delete=true");
		}
		int method;
		// withToken selects method code 2, otherwise 4. AchievementRequests.updateAchievements
		// uses the same mapping.
		if (withToken) {
			method = 2;
		} else {
			method = 4;
		}

		SakashoRequest req = new SakashoRequest();
		req.path = urlBuilder.toString();
		req.method = method;
		// req is replaced by the object that key returns. The body must therefore be set after
		// this line so that it lands on the request actually sent.
		req = req.key(idempotencyKey);
		// playerData is sent as raw body text. Unlike updateAchievements, it is not parsed or
		// checked here.
		req.body = new CookedRequestBody(playerData);
		req.send(new CookedResponseDelegate(handler));
	}

	public static void getPlayersByIds(int[] appIds, String[] playerIds, ResponseCallback handler) {
		StringBuilder urlBuilder = new StringBuilder();
		{

			try {
				// Validation runs before any path text is built.
				ArgumentValidator.checkNonEmptyIntArray(appIds);
				ArgumentValidator.checkNonEmptyStringArray(playerIds);
			} catch (IllegalArgumentException e) {
				ResponseSender.respondWithError(handler, ErrorCode.INVALID_ARGUMENT, null);
				return;
			}

			urlBuilder.append("/v1/player/");

			// App IDs are joined with commas and are not encoded. For example, appIds {1,2} with
			// playerIds {"a"} give /v1/player/1,2/a.
			for (int i = 0; i < appIds.length; i++) {
				int appId = appIds[i];
				if (i > 0) {
					urlBuilder.append(',');
				}
				urlBuilder.append(appId);
			}

			String player_id_csv = EncodingUtils.joinUrlEncoded(playerIds, ",");
			urlBuilder.append('/').append(player_id_csv);
		}

		SakashoRequest req = new SakashoRequest();
		req.path = urlBuilder.toString();

		req.send(new CookedResponseDelegate(handler));
	}

	public static void searchPlayers(String key, String query, Integer from, Integer to,
			String startsWith, boolean friendOnly, boolean excludeAccountBan, String[] namespaces,
			int flags, int page, int ipp, ResponseCallback handler) {
		StringBuilder urlBuilder = new StringBuilder();
		// Counts how many search criteria were given: query, the from/to range, and startsWith.
		int criteriaCount = 0;

		urlBuilder.append("/v2/player_search");
		urlBuilder.append("?page=");
		urlBuilder.append(page);
		urlBuilder.append("&ipp=");
		urlBuilder.append(ipp);

		if (query != null) {
			criteriaCount += 1;
			urlBuilder.append("&query=");
			urlBuilder.append(EncodingUtils.urlEncode(query));
		}

		// from and to together count as one criterion. Either one alone is enough.
		if (from != null || to != null) {
			criteriaCount += 1;
			if (from != null) {
				urlBuilder.append("&from=");
				urlBuilder.append(from);
			}
			if (to != null) {
				urlBuilder.append("&to=");
				urlBuilder.append(to);
			}
		}

		if (startsWith != null) {
			criteriaCount += 1;
			urlBuilder.append("&starts_with=");
			urlBuilder.append(EncodingUtils.urlEncode(startsWith));
		}

		// The key must be non-null and exactly one criterion must be present. For example, query
		// plus startsWith makes the count 2 and gives INVALID_ARGUMENT. The partly built URL is
		// then discarded unsent.
		if (key == null || criteriaCount != 1) {
			ResponseSender.respondWithError(handler, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		if (friendOnly) {
			urlBuilder.append("&friend_only=1");
		}
		if (excludeAccountBan) {
			urlBuilder.append("&exclude_account_ban=1");
		}

		urlBuilder.append("&key=");
		urlBuilder.append(EncodingUtils.urlEncode(key));

		if (namespaces != null && namespaces.length > 0) {
			urlBuilder.append("&namespaces=");
			urlBuilder.append(EncodingUtils.joinUrlEncoded(namespaces, ","));
		}

		// 並び順のフラグ (1, 2: key / 4, 8: updated_at)
		if ((flags & 1) != 0) {
			// Bit 1 wins over bit 2, and bit 4 wins over bit 8. For example, flags 6 give
			// order_by_key=2&order_by_updated_at=1.
			urlBuilder.append("&order_by_key=1");
		} else if ((flags & 2) != 0) {
			urlBuilder.append("&order_by_key=2");
		}

		if ((flags & 4) != 0) {
			urlBuilder.append("&order_by_updated_at=1");
		} else if ((flags & 8) != 0) {
			urlBuilder.append("&order_by_updated_at=2");
		}

		SakashoRequest req = new SakashoRequest();
		req.path = urlBuilder.toString();

		req.send(new CookedResponseDelegate(handler));
	}

	/**
	 * Uses the same ID check and comma path as getPlayers, but with method code 3.
	 */
	public static void deletePlayers(String[] ids, ResponseCallback handler) {
		try {
			ArgumentValidator.checkNonEmptyStringArray(ids);
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(handler, ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		// Builds the same comma path as getPlayers, but without with_token.
		String idCsv = EncodingUtils.joinUrlEncoded(ids, ",");

		SakashoRequest req = new SakashoRequest();
		req.path = "/v1/player/" + idCsv;
		req.method = 3;
		req.send(new CookedResponseDelegate(handler));
	}
}
