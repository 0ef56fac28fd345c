package com.galvetix.util.event;

import java.util.LinkedList;

/** Daemon thread with a FIFO event queue; subclasses override run() and call waitEvent(). */
public class SimpleEventThread extends Thread {
	private final LinkedList queue = new LinkedList();

	public SimpleEventThread() {
		// A daemon thread, so a waiting thread or a pending queue never keeps the JVM from
		// exiting.
		setDaemon(true);
	}

	public void postEvent(EventObj e) {
		synchronized (this) {
			queue.addLast(e);
			notifyAll();
		}
	}

	public EventObj waitEvent() throws InterruptedException {
		synchronized (this) {
			// The loop guards against spurious wakeups. Events come out in posting order.
			while (queue.isEmpty()) {
				wait();
			}
			return (EventObj) queue.removeFirst();
		}
	}
}
