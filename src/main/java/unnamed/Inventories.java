/*
 * Builds request paths for the inventory endpoints and sends each one with a
 * CookedResponseDelegate wrapping the caller's callback, so results come back through that
 * callback. Listing puts its filters in the query string. Fetching and removing use the same
 * comma-joined id path and differ only in the method value set on the request. An id array that
 * fails validation is reported through ResponseSender, and no request is built.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class Inventories {
    public static void listInventories(int page, int ipp, boolean onlyUnreceived, int type, int[] types, final ResponseCallback response) {
        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("/v1/inventories");
        paramsBuilder.append("?page=").append(page);
        paramsBuilder.append("&ipp=").append(ipp);
        // A non-empty types array takes priority over type. If any element is negative, the type
        // filter is dropped entirely rather than sending the other values.
        if (types != null && types.length > 0) {
            if (!containsNegative(types)) {
                String typesStr = ByteCodec.join(types, ",");
                paramsBuilder.append("&type=").append(typesStr);
            }
        } else {
            // Single-type fallback: with types null and type 5, the query gains "&type=5". A
            // negative type sends no filter.
            if (type >= 0) {
                paramsBuilder.append("&type=").append(type);
            }
        }
        // The flag is written only when false. When true, nothing is added to the query.
        if (!onlyUnreceived) {
            paramsBuilder.append("&only_unreceived=false");
        }

        SakashoRequest req = new SakashoRequest();
        req.path = paramsBuilder.toString();
        req.send(new CookedResponseDelegate(response));
    }

    public static void getInventories(long[] ids, final ResponseCallback response) {
        try {
            ArgumentValidator.checkNonEmptyLongArray(ids);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(response, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        String idsStr = ByteCodec.join(ids, ",");

        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/inventories" + '/' + idsStr;
        req.method = 0;
        req.send(new CookedResponseDelegate(response));
    }

    /**
     * Same validation and path as getInventories; only the value given to req.method differs.
     */
    public static void removeInventories(long[] ids, final ResponseCallback response) {
        try {
            ArgumentValidator.checkNonEmptyLongArray(ids);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(response, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }
        String idsStr = ByteCodec.join(ids, ",");

        SakashoRequest req = new SakashoRequest();
        req.path = "/v1/inventories" + '/' + idsStr;
        req.method = 2;
        req.send(new CookedResponseDelegate(response));
    }

    /**
     * Returns true at the first negative element. An empty array gives false.
     */
    private static boolean containsNegative(int[] ns) {
        for (int n : ns) {
            if (n < 0) {
                return true;
            }
        }
        return false;
    }
}
