// A small working replacement for the maker's framework class pluto.schedule.ScheduledMonitor, which can't be had.
package pluto.schedule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs {@link #check()} every interval on a daemon thread, from {@link #start()} until {@link #close()}. */
public abstract class ScheduledMonitor {
	private static final Logger log = LoggerFactory.getLogger(ScheduledMonitor.class);

	private final long interval;
	private volatile boolean running;
	private Thread thread;

	protected ScheduledMonitor(long intervalMillis) {
		this.interval = intervalMillis;
	}

	/** The periodic work; an exception from it is logged and the monitor goes on. */
	protected abstract void check() throws Exception;

	public synchronized void start() {
		running = true;
		thread = new Thread(this::loop, getName());
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void close() throws Exception {
		running = false;
		if (thread != null)
			thread.interrupt();
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	private void loop() {
		while (running) {
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				return;
			}
			try {
				check();
			} catch (Exception e) {
				log.error(getName() + " check failed", e);
			}
		}
	}
}
