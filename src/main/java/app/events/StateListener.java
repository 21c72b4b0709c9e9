/*
 * Receives non-null StateInfo updates through onUpdate and a separate completion signal through
 * onDone.
 */
package app.events;

import androidx.annotation.NonNull;

public interface StateListener {
    void onUpdate(@NonNull StateInfo stateInfo);
    void onDone();


}
