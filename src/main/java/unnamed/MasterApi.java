package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * Public API for fetching master data from the server.
 *
 * <p>Handles building the correct request URLs for the API endpoints
 * and initial argument validation. Response processing
 * is delegated to {@link CookedResponseDelegate} (for plain responses)
 * and {@link CompressedResponseDelegate} (for compressed
 * responses).</p>
 *
 * <p>All methods are static and cannot be instantiated from outside.</p>
 */
public class MasterApi {

    private static final String TAG = "ec";

    private MasterApi() {}

    // =====================================================================
    // Compressed masters (batch fetch)  -- /v4/master/{type1},{type2},...
    // =====================================================================

    /**
     * Fetches multiple master-data types in one request.
     *
     * <pre>
     * GET /v4/master/{type1},{type2},...?with_compression=true
     * </pre>
     *
     * <p>The response is handled by {@link CompressedResponseDelegate}.</p>
     *
     * @param masterTypes  array of master-data type strings
     * @param callback     receives the response
     */
    public static void fetchMasters(String[] masterTypes,
                                     ResponseCallback callback) {

        try {
            // A failed check is reported through the callback instead of being thrown, and nothing
            // is sent.
            ArgumentValidator.checkNonEmptyStringArray(masterTypes);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String typeList = EncodingUtils.joinUrlEncoded(masterTypes, ",");

        SakashoRequest request = new SakashoRequest();
        // The comma-joined type list is the whole path segment after master. with_compression=true
        // is always added.
        request.path = "/v4/master/" + typeList + "?with_compression=true";

        // This delegate pairs with the with_compression=true request. The uncompressed endpoints
        // in this class use CookedResponseDelegate.
        request.send(new CompressedResponseDelegate(callback));
    }

    // =====================================================================
    // Single-entry master fetch  -- /v4/master/{type}/single/{id}
    // =====================================================================

    /**
     * Fetches a single entry from a master-data type.
     *
     * <pre>
     * GET /v4/master/{masterType}/single/{entryId}
     * </pre>
     *
     * <p>The response is handled by {@link CookedResponseDelegate}.</p>
     *
     * @param masterType  the master-data type
     * @param entryId     the entry identifier
     * @param callback    receives the response
     */
    public static void fetchMasterById(String masterType,
                                        int entryId,
                                        ResponseCallback callback) {

        try {
            // Only masterType is checked. A failure sends INVALID_ARGUMENT to the callback and
            // returns.
            ArgumentValidator.checkNonEmptyString(masterType);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String encodedType = EncodingUtils.urlEncode(masterType);

        SakashoRequest request = new SakashoRequest();
        // entryId is not checked and is written in decimal. For example, type item with id 42
        // gives /v4/master/item/single/42.
        request.path = "/v4/master/" + encodedType + "/single/" + entryId;

        request.send(new CookedResponseDelegate(callback));
    }

    // =====================================================================
    // Multiple-entries master fetch  -- /v4/master/{type}/multiple/{id1,id2,...}
    // =====================================================================

    /**
     * Fetches multiple entries from a single master-data type.
     *
     * <pre>
     * GET /v4/master/{masterType}/multiple/{id1,id2,...}
     * </pre>
     *
     * <p>The IDs are appended to the path after the {@code multiple/}
     * segment, separated by commas.</p>
     *
     * @param masterType  the master-data type
     * @param ids         array of entry identifiers
     * @param callback    receives the response
     */
    public static void fetchMasterBatch(String masterType,
                                         int[] ids,
                                         ResponseCallback callback) {

        try {
            // Both checks share one catch, so an empty type and an empty id array produce the same
            // INVALID_ARGUMENT reply.
            ArgumentValidator.checkNonEmptyString(masterType);
            ArgumentValidator.checkNonEmptyIntArray(ids);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("/v4/master");
        urlBuilder.append('/');
        urlBuilder.append(EncodingUtils.urlEncode(masterType));
        urlBuilder.append("/multiple/");
        // A comma goes only between ids, with none at the end. For example, {3, 7, 9} yields
        // /multiple/3,7,9.
        for (int i = 0; i < ids.length; i++) {
            if (i > 0) {
                urlBuilder.append(',');
            }
            urlBuilder.append(ids[i]);
        }

        SakashoRequest request = new SakashoRequest();
        request.path = urlBuilder.toString();

        request.send(new CookedResponseDelegate(callback));
    }

    // =====================================================================
    // Schedules  -- /v2/schedules?label={label}
    // =====================================================================

    /**
     * Fetches the schedule list, optionally filtered by a label.
     *
     * <pre>
     * GET /v2/schedules               (no label)
     * GET /v2/schedules?label={label}
     * </pre>
     *
     * <p>Both the no-label and label variants are handled in a single
     * method.</p>
     *
     * @param label     optional label integer, or {@code null} for all schedules
     * @param callback  receives the response
     */
    public static void fetchSchedules(Integer label, ResponseCallback callback) {

        StringBuilder urlBuilder = new StringBuilder();
        // No argument is checked, so a request always goes out.
        urlBuilder.append("/v2/schedules");

        // A null label drops the query string entirely. Any Integer, 0 included, adds label=.
        if (label != null) {
            urlBuilder.append("?label=");
            urlBuilder.append(label);
        }

        SakashoRequest request = new SakashoRequest();
        request.path = urlBuilder.toString();

        request.send(new CookedResponseDelegate(callback));
    }

    // =====================================================================
    // Master search (glob)  -- /v2/masters_with_glob?q={query}&with_compression=true[&only_permitted=true]
    // =====================================================================

    /**
     * Searches masters by a glob query string.
     *
     * <pre>
     * GET /v2/masters_with_glob?q={query}&with_compression=true
     * </pre>
     *
     * <p>Optionally, adds {@code &only_permitted=true} when
     * {@code onlyPermitted} is {@code true}.</p>
     *
     * @param query         the search query string
     * @param onlyPermitted {@code true} to only return permitted results,
     *                      {@code false} to omit the parameter
     * @param callback      receives the response
     */
    public static void searchMasters(String query,
                                     Boolean onlyPermitted,
                                     ResponseCallback callback) {

        try {
            // An empty query sends nothing and answers INVALID_ARGUMENT through the callback.
            ArgumentValidator.checkNonEmptyString(query);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder urlBuilder = new StringBuilder();
        // with_compression=true always follows q, which is why the reply goes to
        // CompressedResponseDelegate below.
        urlBuilder.append("/v2/masters_with_glob?q=");
        urlBuilder.append(EncodingUtils.urlEncode(query));
        urlBuilder.append("&with_compression=true");

        // The parameter is added only for true; false leaves it out rather than sending false.
        if (Boolean.TRUE.equals(onlyPermitted)) {
            urlBuilder.append("&only_permitted=true");
        }

        SakashoRequest request = new SakashoRequest();
        request.path = urlBuilder.toString();

        request.send(new CompressedResponseDelegate(callback));
    }
}
