/*
 * Stores a record's sync state as bit flags in one int. Callers read flags, mark changes and clear
 * them with these static functions, and never build the values by hand.
 */
package app.server;

/**
 * The sync_status flags of a history record: a record not yet on the server is new, and a record
 * already sent marks each field changed since.
 */
public class SyncStatus {
    /**
     * Each flag is a distinct power of two, so several combine in one int: a new record with a
     * changed place is 1 | 4 = 5.
     */
    public static final int NEW = 1;
    public static final int LOCATION_CHANGED = 2;
    public static final int PLACE_CHANGED = 4;
    public static final int PHOTO_CHANGED = 8;

    public static boolean isNew(int status) {
        return (status & NEW) != 0;
    }

    public static boolean isLocationChanged(int status) {
        return (status & LOCATION_CHANGED) != 0;
    }

    public static boolean isPlaceChanged(int status) {
        return (status & PLACE_CHANGED) != 0;
    }

    public static boolean isPhotoChanged(int status) {
        return (status & PHOTO_CHANGED) != 0;
    }

    public static int markLocationChanged(int status) {
        return status | LOCATION_CHANGED;
    }

    public static int markPlaceChanged(int status) {
        return status | PLACE_CHANGED;
    }

    public static int markPhotoChanged(int status) {
        return status | PHOTO_CHANGED;
    }

    public static int clearNew(int status) {
        return status & ~NEW;
    }

    /** Clears the change only when the synced status carried it. */
    public static int clearLocationChange(int status, int syncedStatus) {
        // Only the bits present in the synced snapshot are cleared, so a change made after that
        // snapshot survives. Example: status 6 (location and place) with syncedStatus 2 gives 6 &
        // ~2 = 4, which keeps the place change.
        return status & ~(syncedStatus & LOCATION_CHANGED);
    }

    public static int clearPlaceChange(int status, int syncedStatus) {
        return status & ~(syncedStatus & PLACE_CHANGED);
    }

    public static int clearPhotoChange(int status, int syncedStatus) {
        return status & ~(syncedStatus & PHOTO_CHANGED);
    }
}
