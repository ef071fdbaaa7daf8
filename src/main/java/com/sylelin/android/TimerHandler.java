/*
 * Repeats a task on the main looper by posting itself and reposting after each run, for as long as
 * running is set and delay is positive.
 */
package com.sylelin.android;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程上每隔delay毫秒运行一次task，直到stop()；delay不大于0时不运行。
 */
public class TimerHandler implements Runnable {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private int delay;
	private boolean running;

	public TimerHandler(Runnable task, int delay) {
		this.task = task;
		this.delay = delay;
	}

	public void start() {
		// Removing any pending post first means repeated start calls never leave two chains
		// running.
		stop();
		running = true;
		schedule();
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	public void setDelay(int delay) {
		// A post already queued keeps its old delay; the new value applies from the next schedule.
		this.delay = delay;
	}

	private void schedule() {
		if (running && delay > 0) {
			handler.postDelayed(this, delay);
		}
	}

	public void run() {
		task.run();
		schedule();
	}
}
