package geo;

import java.util.HashMap;
import java.util.Map;

public class TimerRegistry {

	/**
	 * Every registry built with the default constructor shares this one array, because the field
	 * refers to it directly.
	 */
	private static final long[] DEFAULT_INTERVALS = new long[] {
		5000, 15000, 60000, 120000, 300000
	};

	private long[] intervals;

	private final Map<String, IntervalTimer> timers;

	/**
	 * Create new instance using default time intervals (5s, 15s, 1m, 2m, 5+m).
	 */
	public TimerRegistry() {

		// store default timers
		this.intervals = DEFAULT_INTERVALS;

		// storage for new timers
		this.timers = new HashMap<String, IntervalTimer>();
	}

	/**
	 * Create and store timer with the given name. The name may be used to access the timer 
	 * again later via {@link #stop(String)}.
	 * 
	 * @param name name of timer
	 */
	public void start(final String name) {

		IntervalTimer timer;
		synchronized (this.timers) {
			timer = this.timers.get(name);
		}

		// An existing name restarts its timer in place rather than replacing it.
		if (timer == null) {

			// create new timer
			IntervalTimer newTimer = new IntervalTimer(intervals);

			// store the timer
			synchronized (this.timers) {
				this.timers.put(name, newTimer);
			}
		}
		else {
			// restart the timer
			timer.restart();
		}
	}

	/**
	 * Stop the IntervalTimer with the given name. 
	 * The timer name must have previously been registered using {@link #start(String)}.
	 * 
	 * @param name timer name
	 * 
	 * @return timer (or null, in case of unknown timer)
	 */
	public IntervalTimer stop(final String name) {
		
		synchronized (this.timers) {
			// Returns null for an unknown name; a later start with this name creates a fresh
			// timer.
			return this.timers.remove(name);
		}
	}

	/**
	 * Check if timer exists in memory and is currently running.
	 * 
	 * @param name timer name
	 * 
	 * @return result of test
	 */
	public boolean isRunning(final String name) {

		IntervalTimer timer;
		synchronized (this.timers) {
			timer = this.timers.get(name);
		}

		// Unknown names, including stopped ones, report false.
		return (timer != null && timer.isRunning());
	}
}
