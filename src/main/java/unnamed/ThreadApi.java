package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

/**
 * Static helper. If validation fails, the callback gets the error and no request is made.
 */
public final class ThreadApi {

    /**
     * Fetches threads for a guild with sorting and pagination.
     *
     * @param guildId   the guild identifier
     * @param sortBy    the field to sort by
     * @param sortOrder the sort order
     * @param page      the page number
     * @param ipp       items per page
     * @param callback  the callback to receive the response
     */
    public static void fetchThreads(
            String guildId,
            String sortBy,
            String sortOrder,
            int page,
            int ipp,
            ResponseCallback callback) {

        try {
            // All three strings are checked before the URL is built. Any one failing gives a
            // single INVALID_ARGUMENT reply.
            ArgumentValidator.checkNonEmptyString(guildId);
            ArgumentValidator.checkNonEmptyString(sortBy);
            ArgumentValidator.checkNonEmptyString(sortOrder);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("/v1/bbs/threads");
        urlBuilder.append("?for_guild=");
        urlBuilder.append(EncodingUtils.urlEncode(guildId));
        urlBuilder.append("&sort_by=");
        urlBuilder.append(EncodingUtils.urlEncode(sortBy));
        urlBuilder.append("&sort_order=");
        urlBuilder.append(EncodingUtils.urlEncode(sortOrder));
        urlBuilder.append("&page=");
        // page and ipp are not range-checked and are written in decimal. For example, page 2 and
        // ipp 20 give &page=2&ipp=20.
        urlBuilder.append(page);
        urlBuilder.append("&ipp=");
        urlBuilder.append(ipp);

        SakashoRequest request = new SakashoRequest();
        request.path = urlBuilder.toString();
        request.method = 0;
        request.send(new CookedResponseDelegate(callback));
    }
}
