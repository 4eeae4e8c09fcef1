/*
 * Asks the server for a player token through the game server linkage path and passes the response
 * straight to the caller's callback, sending it with method code 1.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public class GameServerLinkage {

	private GameServerLinkage() {
	}
	
	// API
	public static void getPlayerToken(ResponseCallback callback) {

		String url = "/v1/game_server_linkage" + "/player_token";
		final SakashoRequest request = new SakashoRequest();
		request.path = url;
		request.method = 1;
		request.send(new CookedResponseDelegate(callback));
	}
}
