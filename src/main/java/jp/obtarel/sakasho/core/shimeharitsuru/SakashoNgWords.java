/*
 * Wraps a native NG-word checker and two server NG-word endpoints behind static methods, reporting
 * every outcome through a ResponseCallback. Errors go through ResponseSender, and successes go to
 * onSuccess with HTTP 200, no headers and an empty or small JSON body. The native library is
 * loaded once when the class initializes. initialize must succeed before validateText can pass;
 * until then the native side signals "not initialized" by throwing. Each of the four native calls
 * runs while holding the lock on SakashoNgWords.class, so initialize, validateText,
 * reportInitialized and finish are serialized against one another.
 */
package jp.obtarel.sakasho.core.shimeharitsuru;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Map;

import jp.obtarel.sakasho.core.SakashoSystem;
import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ArgumentValidator;
import unnamed.ByteCodec;
import unnamed.ErrorCode;
import unnamed.HttpHeader;
import unnamed.ResponseCallback;
import unnamed.ResponseSender;

public class SakashoNgWords {
    private static final String TAG = SakashoNgWords.class.getSimpleName();

    static {
        try {
            // Runs before any native method can be called; if the library cannot be loaded
            // directly, loading falls back to SakashoSystem.
            System.loadLibrary("sakasho");
        } catch (UnsatisfiedLinkError e) {
            // 直接ロードできない場合は SakashoSystem 側の処理に任せる
            SakashoSystem.loadNativeLibrary();
        }
    }

    /**
     * Only static members are used, so instances are never created.
     */
    private SakashoNgWords() {
        // no-op
    }


    public static void listNgWords(final ResponseCallback callback) {
        // Only the path is set here, so the request keeps SakashoRequest's defaults for method and
        // body, and CookedResponseDelegate forwards the server reply to the callback.
        final SakashoRequest req = new SakashoRequest();
        req.path = "/v1/ng_words";
        req.send(new CookedResponseDelegate(callback));
    }

    public static void validateNgWordTargets(final Map<String, String> targets, final ResponseCallback callback) {
        // A null or empty map is rejected locally, with no request sent.
        if (targets == null || targets.size() == 0) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
            return;
        }

        final JSONObject requestDocument = new JSONObject();
        // The map becomes the nested "targets" object, so {"name":"foo"} is sent as
        // {"targets":{"name":"foo"}}.
        final JSONObject targetsDocument = new JSONObject(targets);
        try {
            requestDocument.put("targets", targetsDocument);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(callback, "System error");
            return;
        }

        final SakashoRequest request = new SakashoRequest();
        request.path = "/v1/ng_word_validation";
        request.method = 1;
        request.body = new CookedRequestBody(requestDocument.toString());
        request.send(new CookedResponseDelegate(callback));
    }


    /**
     * NGワード判定の実装を初期化する
     *
     * @param systemDicPath システム辞書のディレクトリ
     * @param userDicPath ユーザ辞書のファイル (省略可)
     * @param ngWordsJson ng_words と ng_tokens を含む JSON
     * @param callback
     */
    public static void initialize(final String systemDicPath, String userDicPath, final String ngWordsJson, final ResponseCallback callback) {
        final String ngWordsKey = "ng_words";
        final String ngTokensKey = "ng_tokens";

        try {
            // The system dictionary path and the JSON are required, but userDicPath is optional
            // and is checked separately below.
            ArgumentValidator.checkNonEmptyString(systemDicPath);
            ArgumentValidator.checkNonEmptyString(ngWordsJson);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
            return;
        }

        // systemDicのバリデーション
        {
            final File systemDic = new File(systemDicPath);
            // The checks run in this order, and only the first failing one is reported.
            if (!systemDic.canRead()) {
                ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, "systemDic: Cannot read");
                return;
            }
            if (!systemDic.exists()) {
                ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, "systemDic: Directory not found");
                return;
            }
            if (!systemDic.isDirectory()) {
                ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, "systemDic MUST be directory");
                return;
            }
        }

        // userDicのバリデーション
        {
            if (userDicPath != null && userDicPath.length() > 0) {
                final File userDic = new File(userDicPath);
                if (!userDic.canRead()) {
                    ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, "userDic: Cannot read");
                    return;
                }
                if (!userDic.exists()) {
                    ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, "userDic: File not found");
                    return;
                }
                if (!userDic.isFile()) {
                    ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, "userDic MUST be file");
                    return;
                }
            } else {
                userDicPath = null;
            }
        }

        try {
            final JSONObject document = new JSONObject(ngWordsJson);

            final String[] ngWords;
            final String[] ngTokens;
            // isNull is true both when "ng_words" is absent and when it is JSON null, so either
            // case yields an empty word list.
            if (document.isNull(ngWordsKey)) {
                ngWords = new String[0];
            } else {
                final Object ngWordsObject = document.opt(ngWordsKey);
                // If "ng_words" is present but not an array, the call is rejected with
                // INVALID_PARAMETER rather than going on to the exception handler.
                if (!(ngWordsObject instanceof JSONArray)) {
                    ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
                    return;
                }
                final JSONArray ngWordsArray = document.getJSONArray(ngWordsKey);
                ngWords = new String[ngWordsArray.length()];
                for (int i = 0; i < ngWords.length; i++) {
                    ngWords[i] = ngWordsArray.getString(i);
                }
            }

            {
                final JSONArray ngTokensArray = document.getJSONArray(ngTokensKey);
                ngTokens = new String[ngTokensArray.length()];
                for (int i = 0; i < ngTokens.length; i++) {
                    ngTokens[i] = ngTokensArray.getString(i);
                }
            }

            // initializeはmutexの制御下にする
            synchronized (SakashoNgWords.class) {
                // This holds the same class lock as validateText and finish, so a check never runs
                // against a half-built or torn-down native state.
                initializeValidator(systemDicPath, userDicPath, ngWords, ngTokens);
            }
        } catch (JSONException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
            return;
        } catch (Exception e) {
            // Any other failure, mostly from the native initializer, is reported as
            // VALIDATOR_ERROR with the exception's message.
            ResponseSender.respondWithError(callback, ErrorCode.VALIDATOR_ERROR, e.getMessage());
            return;
        }
        // This is reached only when no validation or parsing step returned early.
        callback.onSuccess(
                HttpURLConnection.HTTP_OK,
                new HttpHeader[0],
                ByteCodec.EMPTY);
    }

    /**
     * テキストのバリデーションを行う
     *
     * @param text 判定対象のテキスト
     * @param callback
     */
    public static void validateText(final String text, final ResponseCallback callback) {
        // Only null is rejected here; an empty string is passed on to the native check.
        if (text == null) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_PARAMETER, null);
            return;
        }
        try {
            // validateTextはmutexの制御下にする
            final boolean result;
            synchronized (SakashoNgWords.class) {
                result = validateWithValidator(text);
            }
            if (!result) {
                // A false result from the native check means the text matched an NG word.
                ResponseSender.respondWithError(callback, ErrorCode.NG_WORD_DETECTED, null);
            } else {
                callback.onSuccess(
                        HttpURLConnection.HTTP_OK,
                        new HttpHeader[0],
                        ByteCodec.EMPTY);
            }
        } catch (Exception e) {
            // The native side reports "not initialized" by throwing an exception whose message
            // equals VALIDATOR_NOT_INITIALIZED's code. That case is sent with no message, while
            // any other message, including null, becomes VALIDATOR_ERROR carrying that message.
            ErrorCode errorCode = ErrorCode.VALIDATOR_NOT_INITIALIZED;
            String message = null;
            if (!errorCode.code.equals(e.getMessage())) {
                errorCode = ErrorCode.VALIDATOR_ERROR;
                message = e.getMessage();
            }
            ResponseSender.respondWithError(callback, errorCode, message);
        }
    }

    public static void reportInitialized(final ResponseCallback callback) {
        // isInitializedはmutexの制御下にする
        synchronized (SakashoNgWords.class) {
            // The callback is also called inside this block, so it runs while the class lock is
            // held.
            final boolean isInitialized = isInitialized();

            final JSONObject resultDocument = new JSONObject();
            try {
                // The success body is a single field, for example {"is_initialized":true}.
                resultDocument.put("is_initialized", isInitialized);
                callback.onSuccess(
                        HttpURLConnection.HTTP_OK,
                        new HttpHeader[0],
                        ByteCodec.encode(resultDocument.toString()));
            } catch (JSONException e) {
                ResponseSender.respondWithError(callback, ErrorCode.JSON_ERROR, null);
            }
        }
    }


    public static void handleFinish(final ResponseCallback callback){
        // Success is reported unconditionally, because finish returns nothing and declares no
        // exception.
        finish();
        callback.onSuccess(HttpURLConnection.HTTP_OK, new HttpHeader[0], ByteCodec.EMPTY);
    }

    public static void finish() {

        // finishはmutexの制御下にする
        synchronized (SakashoNgWords.class) {
            // finish is public so it can be called without a callback; it takes the same lock as
            // initialize.
            finishValidator();
        }
    }

    /**
     * NGワード判定の実装を初期化する
     *
     * @param ngWords
     */
    private static native void initializeValidator(
            String systemDicPath,
            String userDicPath,
            String[] ngWords,
            String[] ngTokens) throws Exception;

    /**
     * テキストのバリデーションを行う
     *
     * @param text 判定対象のテキスト
     * @return 不正なテキストの場合は false
     */
    private static native boolean validateWithValidator(String text) throws Exception;

    /**
     * NGワード判定の実装が初期化されてるかチェックする
     *
     * @return 初期化済みの場合は true
     */
    private static native boolean isInitialized();

    /**
     * NGワード判定の実装を終了する
     */
    private static native void finishValidator();

}
