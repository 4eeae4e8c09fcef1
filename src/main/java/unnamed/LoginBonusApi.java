/*
 * Builds requests for the login bonus endpoints and sends each through a CookedResponseDelegate
 * that hands the response to the given callback. The two calls that take a list of bonus ids
 * reject an invalid list locally with INVALID_ARGUMENT. Otherwise they write the ids into the
 * path, separated by commas.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * ログインボーナス API です。
 */
public final class LoginBonusApi {
    public static void postLoginBonuses(final ResponseCallback callback) {
        StringBuilder url = new StringBuilder();
        url.append("/v1/login_bonuses");

        SakashoRequest req = new SakashoRequest();
        req.path = url.toString();
        req.method = 1;
        req.send(new CookedResponseDelegate(callback));
    }

    public static void listLoginBonuses(int page, int ipp, ResponseCallback callback) {
        StringBuilder url = new StringBuilder();
        url.append("/v1/login_bonuses");
        // Example: page 2 with ipp 10 gives "/v1/login_bonuses?page=2&ipp=10".
        url.append("?page=").append(page).append("&ipp=").append(ipp);

        SakashoRequest req = new SakashoRequest();
        req.path = url.toString();
        req.send(new CookedResponseDelegate(callback));
    }

    public static void getLoginBonus(int brandBonusId, boolean startFromHead, int page, int ipp, ResponseCallback callback) {
        StringBuilder url = new StringBuilder();
        url.append("/v1/login_bonuses");
        url.append('/').append(brandBonusId);
        url.append("?page=").append(page).append("&ipp=").append(ipp);
        // "&start=head" is added only when startFromHead is true. With false, no start parameter
        // is sent.
        if (startFromHead) {
            url.append("&start=head");
        }

        SakashoRequest req = new SakashoRequest();
        req.path = url.toString();
        req.send(new CookedResponseDelegate(callback));
    }

    public static void getLoginBonusStatuses(int[] loginBonusIds, ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(loginBonusIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder url = new StringBuilder();
        url.append("/v1/login_bonuses/");

        // Comma-joins the ids with no trailing separator: {3, 7} plus the "/status" suffix gives
        // "/v1/login_bonuses/3,7/status".
        for (int i = 0; i < loginBonusIds.length; ++i) {
            if (i > 0) {
                url.append(',');
            }
            url.append(loginBonusIds[i]);
        }

        url.append("/status");

        SakashoRequest req = new SakashoRequest();
        req.path = url.toString();
        req.send(new CookedResponseDelegate(callback));
    }

    public static void claimLoginBonuses(int[] loginBonusIds, ResponseCallback callback) {
        try {
            ArgumentValidator.checkNonEmptyIntArray(loginBonusIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder url = new StringBuilder();
        url.append("/v1/login_bonuses/");
        // Same id list as the status call but without "/status": {3, 7} gives
        // "/v1/login_bonuses/3,7", sent with method value 1.
        for (int i = 0; i < loginBonusIds.length; ++i) {
            if (i > 0) {
                url.append(',');
            }
            url.append(loginBonusIds[i]);
        }

        SakashoRequest req = new SakashoRequest();
        req.path = url.toString();
        req.method = 1;
        req.send(new CookedResponseDelegate(callback));
    }
}
