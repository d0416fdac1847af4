package appupdate;

/**
 * Stand-in for the store's update state: availability 1 = none, 2 = an update is available;
 * update type 1 = immediate.
 */
public class UpdateInfo {

    private final int availability;
    private final boolean immediateAllowed;

    UpdateInfo(int availability, boolean immediateAllowed) {
        this.availability = availability;
        this.immediateAllowed = immediateAllowed;
    }

    public int availability() {
        return availability;
    }

    public boolean isTypeAllowed(int updateType) {
        return updateType == 1 && immediateAllowed;
    }
}
