/*
 * Holds the interval array and a wall-clock start time, which restart resets.
 */
package geo;

/**
 * A timer that runs from its creation, or from its last restart, against a set of time intervals
 * in milliseconds.
 */
public class IntervalTimer {

	private final long[] intervals;
	private long startTime;

	public IntervalTimer(long[] intervals) {
		this.intervals = intervals;
		restart();
	}

	public void restart() {
		startTime = System.currentTimeMillis();
	}

	public boolean isRunning() {
		// A startTime of 0 marks a timer that is not running; restart in the constructor sets the
		// current clock time.
		return startTime != 0;
	}
}
