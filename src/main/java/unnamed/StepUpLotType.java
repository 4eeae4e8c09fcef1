/*
 * Maps step-up lot kinds to the integer codes 0, 1 and 2.
 */
package unnamed;

public enum StepUpLotType {
    Mixed(0),
    V1(1),
    V2(2);

    public int value;

    private StepUpLotType(int value) {
        this.value = value;
    }

    /**
     * Searches values() linearly; any code other than 0, 1 or 2 returns null, so callers must
     * check the result.
     */
    public static StepUpLotType fromValue(int value) {
        for (StepUpLotType stepUpLotType : values()) {
            if (stepUpLotType.value == value) {
                return stepUpLotType;
            }
        }
        return null;
    }
}
