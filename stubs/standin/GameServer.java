/*
 * Stand-in for the game's backend server, which is not rebuilt here: a plain HTTP/1.1 server on
 * 127.0.0.1 that lets the client run.
 * - POST, PUT and PATCH keep their body under the request path (the query left out); a GET of
 *   that path answers it ({} where nothing is kept), with Cache-Control max-age=60, and with
 *   X-Sakasho-Compression: true when its query asks with_compression=true (the kept JSON is sent
 *   as seeded); DELETE removes it. keep() seeds a path the same way.
 * - /v1/token/player makes a player and its token; /v3/token/session starts a session for a
 *   known player token and sets the player_session_id cookie; /v3/token/activate_device checks
 *   the tokens; any other /v1/token/..., /v2/token/... login gives a token for the player named
 *   by original_player_id, else for a new player, in the game named by X-Sakasho-Game-Id.
 * - /v1/status answers DETAILED_ERROR with PLAYER_CREATED while a session is open, else
 *   PLAYER_NOT_CREATED.
 * - Every other path needs an open session, else 401 SESSION_EXPIRED.
 * - With one, /v1/sss_token/temporary_token answers a new sss_temporary_token, and
 *   /v1/sss_token/game_temporary_token a new game_temporary_token.
 * - POST /v2/payment/transaction opens a store transaction: the body is kept under
 *   /v2/payment/transaction/<new id (1, 2, ...)>, and the answer is what is kept under the path
 *   itself (where a test seeds the product's platform_product_id) with that transaction_id.
 * - A POST to .../platform_payment/google/inventories grants a store purchase once per purchase
 *   token of its receipt: kept as any POST, and also under that path plus "/" and the token, it is
 *   answered with the granted inventory; a token granted before answers 409 ALREADY_ACKNOWLEDGED.
 * Errors carry error_code and error_detail.message. Each request is logged.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {
    private final ServerSocket socket;
    private final Map<String, String> kept = new ConcurrentHashMap<>();
    private final Map<String, Integer> playerByToken = new ConcurrentHashMap<>();
    private final Map<String, Integer> playerBySession = new ConcurrentHashMap<>();
    private final Map<Integer, String> gameOfPlayer = new ConcurrentHashMap<>();
    private final AtomicInteger lastPlayer = new AtomicInteger();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final AtomicInteger lastTransaction = new AtomicInteger();

    private GameServer(ServerSocket socket) {
        this.socket = socket;
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static GameServer start() throws IOException {
        GameServer server = new GameServer(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
        Thread accept = new Thread(() -> {
            while (!server.socket.isClosed()) {
                try {
                    Socket client = server.socket.accept();
                    Thread serve = new Thread(() -> server.serve(client), "game-server");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "game-server");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
    }

    /** One request on a connection, answered and closed. */
    private static final class HttpExchange {
        String method;
        String target;
        final Map<String, String> requestHeaders = new LinkedHashMap<>();
        String body;
        final Map<String, String> responseHeaders = new LinkedHashMap<>();
        int status;
        byte[] response;
    }

    private void serve(Socket client) {
        try (Socket connection = client) {
            InputStream in = new BufferedInputStream(connection.getInputStream());
            HttpExchange exchange = new HttpExchange();
            String[] requestLine = line(in).split(" ");
            exchange.method = requestLine[0];
            exchange.target = requestLine[1];
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                exchange.requestHeaders.put(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(exchange.requestHeaders.getOrDefault("content-length", "0")));
            exchange.body = new String(body, StandardCharsets.UTF_8);
            handle(exchange);
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(exchange.status).append(" X\r\n");
            exchange.responseHeaders.put("Content-Length", String.valueOf(exchange.response.length));
            exchange.responseHeaders.put("Connection", "close");
            for (Map.Entry<String, String> header : exchange.responseHeaders.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            OutputStream out = connection.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(exchange.response);
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.out.println("[game server] " + e);
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n' && b != -1; b = in.read()) {
            if (b != '\r') {
                bytes.write(b);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Keeps a body under a path, as a PUT would. */
    public void keep(String path, String json) {
        kept.put(path, json);
    }

    public String kept(String path) {
        return kept.get(path);
    }

    /** The requests got so far, each as "METHOD target body", as logged. */
    public List<String> requests() {
        return requests;
    }

    /** Ends every open session, so the next request on one gets a 401. */
    public void expireSessions() {
        playerBySession.clear();
    }

    /** Forgets every player token and session. */
    public void forgetPlayers() {
        playerByToken.clear();
        playerBySession.clear();
    }

    private void handle(HttpExchange exchange) {
        String method = exchange.method;
        String path = exchange.target.split("\\?")[0];
        String body = exchange.body;
        requests.add(method + " " + exchange.target + (body.isEmpty() ? "" : " " + body));
        System.out.println("[game server] " + requests.get(requests.size() - 1));
        try {
            if (path.startsWith("/v1/token/") || path.startsWith("/v2/token/") || path.startsWith("/v3/token/")) {
                token(exchange, path, body);
            } else if (path.equals("/v1/status")) {
                JSONObject detail = new JSONObject();
                if (session(exchange) != null) {
                    detail.put("message", "PLAYER_CREATED").put("active_game_id", gameOfPlayer.get(session(exchange)));
                } else {
                    detail.put("message", "PLAYER_NOT_CREATED");
                }
                answer(exchange, 400, new JSONObject().put("error_code", "DETAILED_ERROR").put("error_detail", detail));
            } else if (session(exchange) == null) {
                error(exchange, 401, "SESSION_EXPIRED", "No open session");
            } else if (path.startsWith("/v1/sss_token/")) {
                String kind = path.endsWith("/game_temporary_token") ? "game_temporary_token" : "sss_temporary_token";
                answer(exchange, 200, new JSONObject().put(kind, UUID.randomUUID().toString()));
            } else if (method.equals("POST") && path.equals("/v2/payment/transaction")) {
                String id = String.valueOf(lastTransaction.incrementAndGet());
                kept.put(path + "/" + id, body);
                answer(exchange, 200, new JSONObject(kept.getOrDefault(path, "{}")).put("transaction_id", id));
            } else if (method.equals("POST") && path.endsWith("/platform_payment/google/inventories")) {
                grant(exchange, path, body);
            } else if (method.equals("GET")) {
                exchange.responseHeaders.put("Cache-Control", "max-age=60");
                if (exchange.target.contains("with_compression=true")) {
                    exchange.responseHeaders.put("X-Sakasho-Compression", "true");
                }
                answer(exchange, 200, new JSONObject(kept.getOrDefault(path, "{}")));
            } else if (method.equals("DELETE")) {
                kept.remove(path);
                answer(exchange, 200, new JSONObject());
            } else {
                kept.put(path, body.isEmpty() ? "{}" : body);
                answer(exchange, 200, new JSONObject(kept.get(path)));
            }
        } catch (JSONException e) {
            error(exchange, 400, "INVALID_PARAMETER", e.getMessage());
        }
    }

    private void grant(HttpExchange exchange, String path, String body) throws JSONException {
        JSONObject receipt = new JSONObject(new JSONObject(body).getString("receipt"));
        if (kept.putIfAbsent(path + "/" + receipt.getString("purchaseToken"), body) != null) {
            error(exchange, 409, "ALREADY_ACKNOWLEDGED", "Already granted");
            return;
        }
        kept.put(path, body);
        JSONObject item = new JSONObject().put("platform_sku", receipt.getString("productId"));
        answer(exchange, 200, new JSONObject().put("already_given_inventory", false)
                .put("inventories", new JSONArray().put(item)).put("balances", new JSONArray()));
    }

    private void token(HttpExchange exchange, String path, String body) throws JSONException {
        JSONObject request = new JSONObject(body.isEmpty() ? "{}" : body);
        if (path.equals("/v3/token/session") || path.equals("/v3/token/activate_device")) {
            Integer player = null;
            JSONArray tokens = request.optJSONArray("player_tokens");
            for (int i = 0; tokens != null && i < tokens.length() && player == null; i++) {
                player = playerByToken.get(tokens.getJSONObject(i).optString("player_token"));
            }
            if (player == null) {
                error(exchange, 401, "KNOWN_AUTH_ERROR", "No known player token");
                return;
            }
            if (path.equals("/v3/token/activate_device")) {
                answer(exchange, 200, new JSONObject());
                return;
            }
            String session = UUID.randomUUID().toString();
            playerBySession.put(session, player);
            exchange.responseHeaders.put("Set-Cookie", "player_session_id=" + session + "; Path=/");
            answer(exchange, 200, new JSONObject().put("player_id", player).put("active_game_id", gameOfPlayer.get(player))
                    .put("setting", new JSONObject(kept.getOrDefault("/v1/setting", "{}")))
                    .put("SAKASHO_CURRENT_DATE_TIME", (int) (System.currentTimeMillis() / 1000))
                    .put("player_account_status", 0));
            return;
        }
        int player = lastPlayer.incrementAndGet();
        if (request.has("original_player_id")) {
            player = request.getInt("original_player_id");
            if (!playerByToken.containsValue(player)) {
                error(exchange, 400, "INVALID_PARAMETER", "No such player: " + player);
                return;
            }
        }
        String token = UUID.randomUUID().toString();
        playerByToken.put(token, player);
        gameOfPlayer.put(player, gameId(exchange));
        answer(exchange, 200, new JSONObject().put("player_token", token).put("active_game_id", gameId(exchange))
                .put("player_id", player));
    }

    private Integer session(HttpExchange exchange) {
        String cookies = exchange.requestHeaders.get("cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("player_session_id")) {
                    return playerBySession.get(pair[1]);
                }
            }
        }
        return null;
    }

    private static String gameId(HttpExchange exchange) {
        String id = exchange.requestHeaders.get("x-sakasho-game-id");
        return id != null ? id : "game";
    }

    private static void error(HttpExchange exchange, int status, String code, String message) {
        try {
            answer(exchange, status, new JSONObject().put("error_code", code)
                    .put("error_detail", new JSONObject().put("message", message)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, JSONObject json) {
        exchange.status = status;
        exchange.responseHeaders.put("Content-Type", "application/json");
        exchange.response = json.toString().getBytes(StandardCharsets.UTF_8);
    }
}
