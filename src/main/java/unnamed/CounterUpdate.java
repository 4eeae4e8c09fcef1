package unnamed;

/**
 * One change to a player's counter, sent by PlayerCounterApi.updatePlayerCounters.
 */
public final class CounterUpdate {
    public int playerId;
    public String playerCounterMasterName;
    public int countDelta;
}
