/*
 * Sends league group requests for the current player, who appears in the path as @me. The calls
 * join a group for a grade, read the player's group, and leave the group. Each call checks that
 * its ids are non-empty, inserts them into the path unchanged, and sends no body. The three calls
 * use method codes 1, 0 and 3.
 */
package unnamed;

import jp.obtarel.sakasho.core.delegate.CookedResponseDelegate;
import jp.obtarel.sakasho.core.network.SakashoRequest;

public final class YamiLeague {
    public static void updateGroupPlayer(String leagueId, String gradeId, ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(leagueId);
            ArgumentValidator.checkNonEmptyString(gradeId);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String pathLeagueId = "/" + leagueId;
        String pathGradeId = "/" + gradeId;
        String uri = "/v1/yami/leagues" + pathLeagueId + "/grades" + pathGradeId + "/groups/players/@me";

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = 1;
        request.send(new CookedResponseDelegate(responseCallback));
    }

    public static void getMyGroup(String leagueId, ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(leagueId);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String pathLeagueId = "/" + leagueId;
        String uri = "/v1/yami/leagues" + pathLeagueId + "/grades/players/@me/group";

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = 0;
        request.send(new CookedResponseDelegate(responseCallback));
    }

    /**
     * Uses the same path shape as updateGroupPlayer without the grade segment, and sends method
     * code 3.
     */
    public static void leaveGroup(String leagueId, ResponseCallback responseCallback) {
        try {
            ArgumentValidator.checkNonEmptyString(leagueId);
        } catch (IllegalArgumentException e) {
            ResponseSender.respondWithError(responseCallback, ErrorCode.INVALID_ARGUMENT, null);
            return;
        }

        String pathLeagueId = "/" + leagueId;
        String uri = "/v1/yami/leagues" + pathLeagueId + "/grades/groups/players/@me";

        SakashoRequest request = new SakashoRequest();
        request.path = uri;
        request.method = 3;
        request.send(new CookedResponseDelegate(responseCallback));
    }
}
