/*
 * Keeps a player token and a device name for each server id in SakashoSystem's key-value store,
 * and sends the token, session and login requests that use or replace them. buildPlayerTokens
 * turns the stored pairs into the player_tokens array that every request body carries. Login paths
 * run in this order: fetchStatus, then a token request, then PlayerTokenStoreCallback, which
 * stores the returned token and calls requestSession, whose reply SessionCallback handles. Two
 * nested callbacks reshape the results. PlayerDataFilterCallback turns the created and not-created
 * status failures into a success with an is_created value. PlayerTokenStoreCallback passes on a
 * filtered session reply.
 */
package unnamed;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.aoitsuru.SakashoLogin;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerTokenApi {
	static final String TAG = "db";

	/**
	 * respondWithCreatedFlag writes this value under is_created when the status failure reports
	 * that the player was created; notCreatedFlag is used otherwise.
	 */
	static private int createdFlag = 2;
	static private int notCreatedFlag = 0;

	/**
	 * コンストラクタ
	 */
	private PlayerTokenApi() {
	}

	/**
	 * プレイヤートークンとデバイス名をバックアップ用のキーへ退避する
	 */
	public static boolean hasBackup(String serverId) {
		boolean success;
		// The copy runs only when neither backup key exists yet, so an earlier backup is never
		// overwritten. If either backup key is present, the copy is skipped and counted as a
		// success.
		if (SakashoSystem.getValue(serverId, "SAKASHO_TOKEN_KEY" + ".backup") == null
				&& SakashoSystem.getValue(serverId, "sakasho_random_uuid" + ".backup") == null) {
			success = SakashoSystem.putValue(serverId,
					"SAKASHO_TOKEN_KEY" + ".backup", SakashoSystem.getValue(serverId, "SAKASHO_TOKEN_KEY"));
			if (!SakashoSystem.putValue(serverId, "sakasho_random_uuid"
					+ ".backup",
					SakashoSystem.getValue(serverId, "sakasho_random_uuid"))) {
				success = false;
			}
		} else {
			success = true;
		}
		// If either put fails, the method returns false before anything is removed, so the live
		// token and device name stay in place.
		if (!success) {
			return false;
		}
		// After a successful copy step, the result is true only if both SakashoSystem.removeValue calls on
		// the original keys also return true.
		boolean originalsRemoved = success;
		if (!SakashoSystem.removeValue(serverId, "SAKASHO_TOKEN_KEY")) {
			originalsRemoved = false;
		}
		if (!SakashoSystem.removeValue(serverId, "sakasho_random_uuid")) {
			originalsRemoved = false;
		}
		return originalsRemoved;
	}

	/**
	 * 結果を待たずにログイン処理を呼び出す
	 */
	public static void logoutAll() {
		SakashoSystem.clearSession();
		// Every method of this callback is empty, and getResponseCode returns 0, so the result of
		// checkReady is discarded.
		SakashoLogin.checkReady(new ResponseCallback() {

			@Override
			public void onSuccess(int statusCode, HttpHeader[] headers,
					byte[] body) {
			}

			@Override
			public void onFailure(int statusCode, String errCode,
					byte[] body) {
			}

			@Override
			public int getResponseCode() {
				return 0;
			}
		});
	}

	/**
	 * device name だけを fetch する
	 */
	static public void fetchDeviceName(String serverId,
			ResponseCallback callback) {
		// No request is made: the stored value is read and onSuccess is called at once with 200
		// and no headers. A missing value yields {"device_name":null} rather than an error.
		Object deviceName = SakashoSystem.getValue(serverId, "sakasho_random_uuid");
		if (deviceName == null) {
			deviceName = JSONObject.NULL;
		}
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("device_name", deviceName);
			callback.onSuccess(HttpURLConnection.HTTP_OK, new HttpHeader[0],
					ByteCodec.encode(jsonObject.toString()));
		} catch (JSONException e) {
			ResponseSender.respondWithError(callback,
					ErrorCode.JSON_BUILD_ERROR, null);
		}
	}

	/**
	 * user token だけを fetch する
	 */
	static public void fetchUserToken(String serverId,
			ResponseCallback callback) {
		// This works like fetchDeviceName but reads the token key. A missing token is sent back as
		// {"user_token":null}.
		Object userToken = SakashoSystem.getValue(serverId, "SAKASHO_TOKEN_KEY");
		if (userToken == null) {
			userToken = JSONObject.NULL;
		}
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_token", userToken);
			callback.onSuccess(HttpURLConnection.HTTP_OK, new HttpHeader[0],
					ByteCodec.encode(jsonObject.toString()));
		} catch (JSONException e) {
			ResponseSender.respondWithError(callback,
					ErrorCode.JSON_BUILD_ERROR, null);
		}
	}

	/**
	 * デバイスをアクティベートして、アプリのステータスを取得する
	 */
	public static void activateDevice(final ResponseCallback callback) {
		// callback must not be null here, because several paths below call it without a check. A
		// failed SakashoLogin is reported to the caller.
		SakashoLogin.checkReady(new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, HttpHeader[] headers,
					byte[] body) {
				// This runs only after checkReady succeeds. Its statusCode, headers and body are
				// not used.
				JSONObject jsonObject = new JSONObject();
				JSONArray tokens = null;
				try {
					// Server ids that lack either a token or a device name are left out of the
					// array.
					tokens = buildPlayerTokens(SakashoSystem.getGameVersion());
					jsonObject.put("player_tokens", tokens);
				} catch (JSONException e) {
					ResponseSender.respondWithMessage(
							callback,
							"Can't build json object: " + e.getMessage());
					return;
				}
				SakashoRequest request = new SakashoRequest();
				request.path = "/v3/token/activate_device";
				request = request.gameId(SakashoSystem.getGameId())
						.sendGameId(true);
				request.method = 1;
				request.body = new TokenRequestBody(jsonObject.toString());
				request.sendWithoutRetry(new ResponseCallback() {
					@Override
					public void onSuccess(int statusCode, HttpHeader[] headers,
							byte[] body) {
						// The activation reply body is discarded. The caller receives the result
						// of fetchStatus, which has gone through PlayerDataFilterCallback, so a
						// created or not-created status also arrives as onSuccess.
						PlayerTokenApi.fetchStatus(new ResponseCallback() {
							@Override
							public void onSuccess(int statusCode,
									HttpHeader[] headers, byte[] body) {
								callback.onSuccess(statusCode, headers, body);
							}

							@Override
							public void onFailure(int statusCode,
									String errCode, byte[] body) {
								if (callback != null) {
									callback.onFailure(statusCode,
											errCode, body);
								}
							}

							@Override
							public int getResponseCode() {
								if (callback != null) {
									return callback.getResponseCode();
								}
								return 0;
							}
						});
					}

					@Override
					public void onFailure(int statusCode, String errCode,
							byte[] body) {
						callback.onFailure(statusCode, errCode, body);
					}

					@Override
					public int getResponseCode() {
						return callback.getResponseCode();
					}
				});
			}

			@Override
			public void onFailure(int statusCode, String errCode,
					byte[] body) {
				callback.onFailure(statusCode, errCode, body);
			}

			@Override
			public int getResponseCode() {
				return 0;
			}
		});
	}
	
	/**
	 * デバイス名を保存する
	 */
	static public void saveDeviceName(String deviceName, String serverId) {
		// The result of putValue is ignored. This key is the one that fetchDeviceName,
		// buildPlayerTokens and the backup logic read.
		SakashoSystem.putValue(serverId, "sakasho_random_uuid", deviceName);
	}
	
	/**
	 * プレイヤートークンを保存する
	 */
	static public void saveUserToken(String userToken, String serverId) {
		// The result of putValue is ignored. The token stored here is sent back in player_tokens
		// by every later request.
		SakashoSystem.putValue(serverId, "SAKASHO_TOKEN_KEY", userToken);
	}

	/**
	 * アプリのステータスを取得する
	 */
	static public void fetchStatus(ResponseCallback callback) {
		// No method is set, so the request keeps whatever default SakashoRequest has. Passing
		// false for keepPreviousData means that a created-player failure clears the stored values
		// of the active game id before the caller is told.
		SakashoRequest request = new SakashoRequest();
		request.path = "/v1/status";
		request.send(new CookedResponseDelegate(
				new PlayerDataFilterCallback(callback, false)));
	}

	/**
	 * プレイヤートークンを発行する
	 */
	static public void requestPlayerToken(final ResponseCallback callback) {
		// デバイス名を取得する
		final String deviceName = SakashoSystem.newDeviceName();

		JSONArray tokens = null;
		JSONObject requestBody = new JSONObject();
		try {
			tokens = buildPlayerTokens(SakashoSystem.getGameVersion());
			// Unlike requestLoginPrivate, this path always uses a fresh device name and never
			// reuses a stored one.
			requestBody.put("device_name", deviceName);
			requestBody.put("player_tokens", tokens);
			requestBody.put("previous_game_version_info",
					buildPlayerTokens(""));
		} catch (JSONException e) {
			ResponseSender.respondWithMessage(callback,
					"Can't build json object: " + e.getMessage());
			return;
		}
		SakashoRequest request = new SakashoRequest();
		request.path = "/v1/token/player";
		request = request.gameId(SakashoSystem.getGameId()).sendGameId(true);
		request.method = 1;
		request.body = new TokenRequestBody(requestBody.toString());
		// PlayerTokenStoreCallback stores the returned token together with this deviceName under
		// the returned active_game_id, and then requests a session.
		request.sendWithoutRetry(new PlayerTokenStoreCallback(callback, deviceName));
	}

	/**
	 * プレイヤーセッションを発行する
	 * 
	 * @param callback
	 */
	public static void requestSession(final ResponseCallback callback) {
		SakashoLogin.checkReady(new ResponseCallback() {
			@Override
			public void onSuccess(int statusCode, HttpHeader[] headers,
					byte[] body) {
				JSONObject jsonObject = new JSONObject();
				JSONArray tokens = null;
				try {
					tokens = buildPlayerTokens(SakashoSystem.getGameVersion());
					jsonObject.put("player_tokens", tokens);
				} catch (JSONException e) {
					ResponseSender.respondWithMessage(
							callback,
							"Can't build json object: " + e.getMessage());
					return;
				}
				SakashoRequest request = new SakashoRequest();
				request.path = "/v3/token/session";
				request = request.gameId(SakashoSystem.getGameId()).sendGameId(true);
				request.method = 1;
				request.body = new TokenRequestBody(jsonObject.toString());
				// SessionCallback reads player_id, active_game_id, setting and the server time,
				// updates the session and clears ResponseCache before it forwards the reply.
				request.sendWithoutRetry(new SessionCallback(callback));
			}

			@Override
			public void onFailure(int statusCode, String errCode,
					byte[] body) {
				// Unlike activateDevice, every path here guards against a null callback.
				if (callback != null) {
					callback.onFailure(statusCode, errCode, body);
				}
			}

			@Override
			public int getResponseCode() {
				if (callback != null) {
					return callback.getResponseCode();
				}
				return 0;
			}
		});
	}

	/**
	 * パスフレーズを使ってプレイヤートークンを取得する
	 */
	public static void requestPassphraseLogin(int playerId, String passphrase,
			boolean keepOtherPlayerDevices, ResponseCallback callback) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("passphrase", passphrase);
			jsonObject.put("original_player_id", playerId);
			jsonObject.put("keep_other_player_devices", keepOtherPlayerDevices);

			// requestLoginPrivate adds device_name and player_tokens to this same object before
			// sending it.
			requestLoginPrivate(jsonObject, "/v1/token/passphrase_with_player_id", callback);
		} catch (JSONException e) {
			ResponseSender.respondWithMessage(callback,
					"Can't build json object: " + e.getMessage());
		}
	}

	/**
	 * Facebook アクセストークンでプレイヤートークンを取得する
	 */
	public static void requestFacebookLogin(String accessToken,
			boolean keepOtherPlayerDevices, ResponseCallback callback) {
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("access_token", accessToken);
			jsonObject.put("keep_other_player_devices", keepOtherPlayerDevices);

			// This is the same flow as the passphrase login, sent to the Facebook token path with
			// the access token in the body.
			requestLoginPrivate(jsonObject, "/v1/token/facebook", callback);
		} catch (JSONException e) {
			ResponseSender.respondWithMessage(callback,
					"Can't build json object: " + e.getMessage());
		}
	}
	
	public static void requestTwitterLinkageLogin(final boolean keepOtherPlayerDevices, final ResponseCallback callback) {
		// This only hands off to TwitterLinkage; no request is built here.
		TwitterLinkage.startTwitterLogin(keepOtherPlayerDevices, callback);
	}
	
	public static void requestTwitterLogin(JSONObject requestBody, ResponseCallback callback) {
		// requestBody is supplied by the caller and is changed in place, because device_name and
		// player_tokens are added to it.
		requestLoginPrivate(requestBody, "/v1/token/twitter", callback);
	}
	
	public static void requestLineLinkageLogin(final boolean keepOtherPlayerDevices, final ResponseCallback callback) {
		LineLinkage.createPlayerWithLineKeepingDevices(keepOtherPlayerDevices, callback);
	}
	
	public static void requestLineLogin(JSONObject requestBody, ResponseCallback callback) {
		requestLoginPrivate(requestBody, "/v1/token/line", callback);
	}
	
	public static void requestFacebookLinkageLogin(boolean keepOtherPlayerDevices,
			ResponseCallback callback) {
		FacebookLinkage.createPlayerWithBrowser(keepOtherPlayerDevices, callback);
	}
	
	public static void requestFacebookV2Login(JSONObject requestBody, ResponseCallback callback) {
		requestLoginPrivate(requestBody, "/v2/token/facebook", callback);
	}
	
	/**
	 * Lets any path be used with the shared status, then token, then session sequence.
	 */
	public static void requestLoginWithPath(JSONObject jsonObject, String path, ResponseCallback callback) {
		requestLoginPrivate(jsonObject, path, callback);
	}
	
	// Google関連
	public static void requestGoogleLogin(boolean keepOtherPlayerDevices,
			String idToken, ResponseCallback callback) {
		String requestPath = "/v1/token/google";
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("id_token", idToken);
			jsonObject.put("keep_other_player_devices", keepOtherPlayerDevices);
		} catch (JSONException e) {
			// Unlike the other builders, only the exception message is reported, with no prefix.
			ResponseSender.respondWithMessage(callback, e.getMessage());
			return;
		}
		requestLoginPrivate(jsonObject, requestPath, callback);
	}
	
	public static void reportMissingAuth(final ResponseCallback callback) {
		// Reports NOT_SUPPORTED at once without making any request, exactly as
		// reportMissingAuthAlt does.
		ResponseSender.respondWithError(callback,
				ErrorCode.NOT_SUPPORTED, null);
	}
	
	public static void requestFacebookLinkageDeviceLogin(boolean keepOtherPlayerDevices,
			ResponseCallback callback) {
		FacebookLinkage.createPlayerWithBrowserKeepDevices(keepOtherPlayerDevices, callback);
	}
	
	public static void reportMissingAuthAlt(final ResponseCallback callback) {
		ResponseSender.respondWithError(callback,
				ErrorCode.NOT_SUPPORTED, null);
	}
	
	public static void requestLineLinkageDeviceLogin(final boolean keepOtherPlayerDevices, final ResponseCallback callback) {
		LineLinkage.loginWithLine(keepOtherPlayerDevices, callback);
	}
	
	public static void requestTwitterLinkageDeviceLogin(final boolean keepOtherPlayerDevices, final ResponseCallback callback) {
		TwitterLinkage.startTwitterLoginRaw(keepOtherPlayerDevices, callback);
	}
	
	/**
	 * Google sign-in starts only when checkClientId returns false. callback and keepOtherPlayerDevices are held
	 * in static fields of GoogleLinkage, so a second call replaces them.
	 */
	public static void storeRequestFlag(boolean keepOtherPlayerDevices,
			ResponseCallback callback) {
		if (!GoogleLinkage.checkClientId(callback)) {
			GoogleLinkage.callback = callback;
			GoogleLinkage.keepOtherPlayerDevices = keepOtherPlayerDevices;
			GoogleLinkage.startGoogleSignIn("create");
		}
	}

	/**
	 * ステータスを取得した後、指定されたパスでプレイヤーを作成し、
	 * 返されたプレイヤートークンを保存する
	 */
	static private void requestLoginPrivate(
			final JSONObject jsonObject, final String path,
			final ResponseCallback callback) {
		try {
			if ((jsonObject.toString()) == null) {
				throw new IllegalArgumentException(
						"string validate error, string is null");
			}
		} catch (IllegalArgumentException e) {
			ResponseSender.respondWithError(callback,
					ErrorCode.INVALID_ARGUMENT, null);
			return;
		}

		// Status comes first. Because fetchStatus wraps this callback in PlayerDataFilterCallback,
		// onSuccess below also runs for the created and not-created status failures. In the
		// created case, stored values for the active game id may already have been cleared. The
		// status, headers and body given to onSuccess are not used.
		PlayerTokenApi.fetchStatus(new ResponseCallback() {
			public void onSuccess(int statusCode, HttpHeader[] headers,
					byte[] body) {
				String deviceName = null;
				
				// A device name that is already stored takes priority. SakashoSystem.newDeviceName() is used
				// only when none is found.
				if (SakashoSystem.getCurrentServerId() != null) {
					// 保存済みのデバイス名を使う
					deviceName = SakashoSystem
							.getCurrentValue("sakasho_random_uuid");
				}

				// デバイス名を取得する
				if (deviceName == null) {
					deviceName = SakashoSystem.newDeviceName();
				}
				try {
					// The array is built after any clearing that fetchStatus did, so tokens just
					// removed are not included.
					JSONArray tokens = buildPlayerTokens(SakashoSystem.getGameVersion());
					jsonObject.put("device_name", deviceName);
					jsonObject.put("player_tokens", tokens);
				} catch (JSONException e) {
					ResponseSender.respondWithMessage(
							callback,
							"Can't build json object: " + e.getMessage());
					return;
				}
				SakashoRequest request = new SakashoRequest();
				request.path = path;
				request = request.gameId(SakashoSystem.getGameId())
						.sendGameId(true);
				request.method = 2;
				request.body = new TokenRequestBody(jsonObject.toString());
				// The chosen deviceName is stored with the new token, so a reused stored name
				// stays the same across the login.
				request.sendWithoutRetry(new PlayerTokenStoreCallback(callback, deviceName));
			}

			@Override
			public void onFailure(int statusCode, String errCode,
					byte[] body) {
				if (callback != null) {
					callback.onFailure(statusCode, errCode, body);
				}
			}

			@Override
			public int getResponseCode() {
				if (callback != null) {
					return callback.getResponseCode();
				}
				return 0;
			}
		});
	}

	/**
	 * サーバと通信して、デバッグプレイヤーID を変更する
	 */
	static public void debugSwitchPlayer(int playerId,
			ResponseCallback callback) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("original_player_id", playerId);
			// Debug switching uses the same status, then token, then session sequence as the other
			// logins, with only original_player_id in the body.
			requestLoginPrivate(jsonObject, "/v1/token/debug_switch_player",
					callback);
		} catch (JSONException e) {
			// Only the put above can throw JSONException here, because requestLoginPrivate catches
			// its own JSON errors.
			ResponseSender.respondWithMessage(callback,
					"Can't make JSON.");
		}
	}
	
	/**
	 * １つのインストールに対する複数エントリを構築する.
	 */
	static private JSONArray buildPlayerTokens(String targetGameVersion)
			throws JSONException {
		// Worked example: with server ids A and B, where B has no token, the result is
		// [{"game_id":"A","player_token":…,"device_name":…}]. With no complete pair the result is
		// an empty array, not an error. The "game_id" field carries the server id.
		JSONArray tokens = new JSONArray();
		for (String serverId : SakashoSystem.getServerIdsOfVersion(targetGameVersion)) {
			String storedToken = SakashoSystem.getValue(serverId,
					"SAKASHO_TOKEN_KEY");
			String deviceName = SakashoSystem.getValue(serverId,
					"sakasho_random_uuid");

			if (storedToken == null || deviceName == null) {
				continue;
			}
			JSONObject pair = new JSONObject();
			pair.put("game_id", serverId);
			pair.put("player_token", storedToken);
			pair.put("device_name", deviceName);
			tokens.put(pair);
		}
		return tokens;
	}

	/*
	 * サーバから取得したプレイヤー情報をフィルタする.
	 * 動作
	 * - ステータスコードが成功の場合はそのまま通過.
	 * - ステータスコードが失敗
	 * 	- 当該のデータの SAKASHO_ ではない key を消す
	 */
	final static class PlayerDataFilterCallback implements ResponseCallback {

		/**
		 * This is null-checked in every method, so a null callback silently drops every result.
		 */
		private ResponseCallback callback;
		/**
		 * When this is false, a created-player failure clears all stored values of active_game_id
		 * before is_created is reported.
		 */
		private boolean keepPreviousData;

		/**
		 * コンストラクタ
		 * 
		 * @param keepPreviousData
		 * @param callback
		 */
		public PlayerDataFilterCallback(ResponseCallback callback,
				boolean keepPreviousData) {
			this.callback = callback;
			this.keepPreviousData = keepPreviousData;
		}

		@Override
		public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
			if (callback == null) {
				return;
			}
			callback.onSuccess(statusCode, headers, body);
		}

		@Override
		public void onFailure(int statusCode, String errorCode, byte[] body) {
			if (callback == null) {
				return;
			}
			// From here on the error code is the one ErrorResponses extracts, which takes the
			// place of the code passed in.
			errorCode = ErrorResponses.extractErrorCode(errorCode, body);
			JSONObject message = ErrorResponses.extractErrorDetail(body);

			// A DETAILED_ERROR is mapped by its "message" field. For example, a message equal to
			// PLAYER_NOT_CREATED's code changes statusCode and errorCode to that entry's values.
			// An unmatched or missing message falls back to DEFAULT_ERROR.
			if (errorCode.equals(ErrorCode.DETAILED_ERROR.code)) {
				String messageType = JsonUtils.getStringOrDefault(message,
						"message", null);
				ErrorCode err = ErrorCode.PLAYER_CREATED;
				if (!err.code.equals(messageType)) {
					err = ErrorCode.PLAYER_NOT_CREATED;

					if (!err.code.equals(messageType)) {
						err = ErrorCode.STATUS_REJECTED;

						if (!err.code.equals(messageType)) {
							err = ErrorCode.DEFAULT_ERROR;
						}
					}
				}
				statusCode = err.responseCode;
				errorCode = err.code;
			}

			// Both codes become an onSuccess call carrying an is_created value. Every other error
			// is forwarded as onFailure, with any remapped status and code.
			if (errorCode.equals(ErrorCode.PLAYER_CREATED.code)
					|| errorCode.equals(ErrorCode.PLAYER_NOT_CREATED.code)) {
				int isCreated = notCreatedFlag;

				if (errorCode.equals(ErrorCode.PLAYER_CREATED.code)) {
					isCreated = createdFlag;
					String activeServerId = JsonUtils.getStringOrDefault(message,
							"active_game_id", null);
					// active_game_id is required only in the created case, because only that case
					// clears stored data.
					if (activeServerId == null) {
						ResponseSender.respondWithError(callback,
								ErrorCode.INVALID_RESPONSE, "Illegal JSON response: "
										+ ByteCodec.decode(body));
						return;
					}
					// 以前のプレイヤーのデータを削除する
					if (!keepPreviousData
							&& !SakashoSystem.clearValues(activeServerId)) {
						// If SakashoSystem.clearValues fails, processing stops here and the caller never
						// gets the created flag.
						ResponseSender.respondWithMessage(callback,
								"Unable to delete previous user's data");
						return;
					}
				}
				// In the not-created case no stored data is touched before answering.
				respondWithCreatedFlag(body, isCreated);
				return;
			}
			callback.onFailure(statusCode, errorCode, body);
		}

		/**
		 * Drops every top-level key that does not start with "SAKASHO_", adds is_created, and
		 * answers 200 with no headers whatever the original status was. For example,
		 * {"message":"x","SAKASHO_A":1} with isCreated 0 becomes {"SAKASHO_A":1,"is_created":0}. A
		 * body that does not parse gives INVALID_RESPONSE with the raw text.
		 */
		private void respondWithCreatedFlag(byte[] body, int isCreated) {
			String responseText = ByteCodec.decode(body);
			try {
				JSONObject jsonObject = new JSONObject(responseText);
				JSONArray names = jsonObject.names();
				for (int i = 0; i < names.length(); i++) {
					String name = names.getString(i);
					if (!name.startsWith("SAKASHO_")) {
						jsonObject.remove(name);
					}
				}
				jsonObject.put("is_created", isCreated);
				callback.onSuccess(HttpURLConnection.HTTP_OK, new HttpHeader[0],
						ByteCodec.encode(jsonObject.toString()));
			} catch (JSONException e) {
				ResponseSender.respondWithError(callback,
						ErrorCode.INVALID_RESPONSE, "Can't create JSON: "
								+ responseText);
			}
		}

		@Override
		public int getResponseCode() {
			if (callback != null) {
				return callback.getResponseCode();
			}
			return 0;
		}
	}

	final static class PlayerTokenStoreCallback implements ResponseCallback {
		/**
		 * The caller whose result arrives only after the token is stored and the session request
		 * has finished.
		 */
		private ResponseCallback callback;
		/**
		 * The device name that was sent in the token request; it is stored beside the returned
		 * token.
		 */
		private String deviceName;

		public PlayerTokenStoreCallback(ResponseCallback callback,
				String deviceName) {
			this.callback = callback;
			this.deviceName = deviceName;
		}

		/**
		 * The key set passed to JsonUtils.filterKeys on the session reply before it reaches the
		 * caller.
		 */
		static private final Set<String> keptKeys = Collections
				.unmodifiableSet(new HashSet<String>(Arrays.asList(
						"player_id", "player_account_status")));

		@Override
		public void onSuccess(int statusCode, HttpHeader[] headers, byte[] body) {
			String responseText = ByteCodec.decode(body);
			String token = null;
			String serverId =null;
			
			try {
				JSONObject json = new JSONObject(responseText);
				// Both keys are required. If either is missing, INVALID_RESPONSE is reported
				// before the current server id or any stored value changes.
				token = json.getString("player_token");
				serverId = json.getString("active_game_id");
			} catch (JSONException e) {
				ResponseSender.respondWithError(callback,
						ErrorCode.INVALID_RESPONSE, "Can't parse response JSON: "
								+ responseText);
				return;
			}
			
			// SakashoSystem.setCurrentServerId and clearValues run on the new game id before anything is written. If clearValues fails,
			// neither key is written.
			SakashoSystem.setCurrentServerId(serverId);
			
			if (!SakashoSystem.clearValues(serverId)) {
				ResponseSender.respondWithMessage(callback,
						"Can't clear old player values");
				return;
			}
			// The token is written first. If either write fails, both keys are removed below, so
			// no half pair is left behind.
			if (SakashoSystem.putCurrentValue("SAKASHO_TOKEN_KEY",
					token)
					&& SakashoSystem.putCurrentValue(
							"sakasho_random_uuid",
							deviceName)) {
				// The session request runs after the new pair is stored, so the new token can be
				// among its player_tokens. The caller receives the session reply's status and
				// headers with a filtered body, not the token reply.
				PlayerTokenApi.requestSession(new ResponseCallback() {
					@Override
					public void onSuccess(int statusCode, HttpHeader[] headers,
							byte[] body) {
						if (callback == null) {
							return;
						}
						String responseText = ByteCodec.decode(body);
						try {
							JSONObject jsonObject; 
							jsonObject = new JSONObject(responseText);
							jsonObject = JsonUtils.filterKeys(jsonObject,
									keptKeys, true);
							callback.onSuccess(statusCode, headers,
									ByteCodec.encode(jsonObject.toString()));
						} catch (JSONException e) {
							ResponseSender.respondWithMessage(callback,
									"Can't parse response json: " + responseText);
							return;
						}
					}

					@Override
					public void onFailure(int statusCode, String errCode,
							byte[] body) {
						if (callback != null) {
							callback.onFailure(statusCode, errCode, body);
						}
					}

					@Override
					public int getResponseCode() {
						if (callback != null) {
							return callback.getResponseCode();
						}
						return 0;
					}
				});
				return;
			}
			// Cleanup after a failed write: both keys are removed even if only the second write
			// failed.
			SakashoSystem.removeCurrentValue("SAKASHO_TOKEN_KEY");
			SakashoSystem.removeCurrentValue("sakasho_random_uuid");

			ResponseSender.respondWithMessage(callback,
					"Can't store player token or device name: " + token
							+ ", " + deviceName);
		}

		@Override
		public void onFailure(int statusCode, String errCode, byte[] body) {
			if (callback != null) {
				callback.onFailure(statusCode, errCode, body);
			}
		}

		@Override
		public int getResponseCode() {
			if (callback != null) {
				return callback.getResponseCode();
			}
			return 0;
		}
	}
}
