package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.http.CookedRequestBody;
import jp.obtarel.sakasho.core.network.SakashoRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method builds a path under /v1/straw/chat/message and sends it through
 * CookedResponseDelegate. Argument errors go to the callback instead of being thrown.
 */
public final class StrawChatApi {

    /**
     * Fetches chat messages relative to the specified {@code lastMessage}.
     *
     * <ul>
     *   <li>{@code lastMessage}: the message ID.</li>
     *   <li>{@code itemPerPage}: the number of items per page.</li>
     * </ul>
     *
     * <p>Request path:</p>
     * <pre>
     *   /v1/straw/chat/message?message_id={lastMessage}&ipp={itemPerPage}
     * </pre>
     */
    public static void fetchChatMessagesAfter(String lastMessage,
                                               int itemPerPage,
                                               ResponseCallback callback) {

        try {
            // Only lastMessage is checked. itemPerPage goes into the query as any int, including 0
            // or a negative value.
            ArgumentValidator.checkNonEmptyString(lastMessage);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder url = new StringBuilder();
        url.append("/v1/straw/chat/message");
        url.append("?message_id=");
        url.append(lastMessage);
        url.append("&ipp=");
        url.append(itemPerPage);

        SakashoRequest request = new SakashoRequest();
        request.path = url.toString();
        request.method = 0;
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Sends a request for a single chat message by its ID.
     *
     * <ul>
     *   <li>{@code messageId}: the ID of the chat message.</li>
     * </ul>
     *
     * <p>Request path:</p>
     * <pre>
     *   /v1/straw/chat/message/{messageId}
     * </pre>
     */
    public static void fetchChatMessage(String messageId,
                                         ResponseCallback callback) {

        try {
            // An empty id sends nothing and answers INVALID_ARGUMENT through the callback.
            ArgumentValidator.checkNonEmptyString(messageId);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder url = new StringBuilder();
        url.append("/v1/straw/chat/message");
        url.append('/');
        // The id becomes the single path segment after message/.
        url.append(EncodingUtils.urlEncode(messageId));

        SakashoRequest request = new SakashoRequest();
        request.path = url.toString();
        request.method = 0;
        request.send(new CookedResponseDelegate(callback));
    }

    /**
     * Sends a new chat message to the server.
     *
     * <p>All parameters are written into a JSON object and used as the request body.</p>
     *
     * <p>Request path:</p>
     * <pre>
     *   /v1/straw/chat/message
     * </pre>
     */
    public static void sendChatMessage(String messageId,
                                        int type,
                                        String message,
                                        int recvPlayerId,
                                        int senderGuildRelationship,
                                        boolean supportRichText,
                                        int senderGuildId,
                                        String sendPlayerName,
                                        int sendPlayerAvatarId,
                                        ResponseCallback callback) {

        try {
            // Only these three strings must be non-empty. The int and boolean fields are sent as
            // given.
            ArgumentValidator.checkNonEmptyString(messageId);
            ArgumentValidator.checkNonEmptyString(message);
            ArgumentValidator.checkNonEmptyString(sendPlayerName);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(callback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        StringBuilder url = new StringBuilder();
        url.append("/v1/straw/chat/message");

        JSONObject json = new JSONObject();
        // If any put fails, the caller receives the "Can't make JSON." message and no request is
        // sent.
        try {
            json.put("message_id",                messageId);
            json.put("type",                      type);
            json.put("message",                   message);
            json.put("recv_player_id",            recvPlayerId);
            json.put("sender_guild_relationship",  senderGuildRelationship);
            // Written as a JSON boolean; the other non-string fields go in as numbers.
            json.put("support_rich_text",          supportRichText);
            json.put("sender_guild_id",            senderGuildId);
            json.put("send_player_name",           sendPlayerName);
            json.put("send_player_avatar_id",      sendPlayerAvatarId);
        } catch (JSONException e) {
            ResponseSender.respondWithMessage(callback, "Can't make JSON.");
            return;
        }

        SakashoRequest request = new SakashoRequest();
        request.path = url.toString();
        request.method = 1;
        // Uses the same path as fetchChatMessagesAfter without its query string. This request
        // differs in method and in carrying the body of all nine fields.
        request.body = new CookedRequestBody(json.toString());
        request.send(new CookedResponseDelegate(callback));
    }
}
