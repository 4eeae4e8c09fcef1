package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * Helper for /v1/master_groups endpoints.
 *
 * <p>Provides static methods for initial argument validation, URL construction,
 * and delegation to response delegates.</p>
 */
public class MasterGroupApi {

    private static final String TAG = "ed";

    private MasterGroupApi() {}  // prevent instantiation

    // =====================================================================
    // Get all master groups  -- /v1/master_groups
    // =====================================================================

    /**
     * Fetch all master groups.
     *
     * <pre>
     * GET /v1/master_groups
     * </pre>
     *
     * <p>The response is handled by {@link CookedResponseDelegate}.</p>
     *
     * @param callback  receives the response
     */
    public static void fetchMasterGroups(ResponseCallback callback) {

        // Takes no arguments and does no validation; the request always goes out.
        SakashoRequest request = new SakashoRequest();
        request.path = "/v1/master_groups";

        request.send(new CookedResponseDelegate(callback));
    }

    // =====================================================================
    // Get master-group details by id  -- /v1/master_groups/{id1},{id2},...
    // =====================================================================

    /**
     * Fetch master-group details for one or more group ids.
     *
     * <pre>
     * GET /v1/master_groups/{id1},{id2},...
     * </pre>
     *
     * <p>The IDs are comma-separated.</p>
     *
     * @param groupIds  array of master-group identifiers
     * @param callback  receives the response
     */
    public static void fetchMasterGroupsByIds(String[] groupIds,
                                               ResponseCallback callback) {

        try {
            // An empty id array sends nothing and answers INVALID_ARGUMENT through the callback.
            ArgumentValidator.checkNonEmptyStringArray(groupIds);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String ids = EncodingUtils.joinUrlEncoded(groupIds, ",");

        SakashoRequest request = new SakashoRequest();
        // The joined id list is the whole last path segment. A single id gives no comma.
        request.path = "/v1/master_groups/" + ids;

        request.send(new CookedResponseDelegate(callback));
    }
}
