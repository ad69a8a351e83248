package com.garsavex.background;

import android.support.annotation.NonNull;

import com.garsavex.background.tasks.IGuideTask;
import com.garsavex.helpers.TwLog;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * A wrapper for {@link ExecutorService} that executes submitted {@link IGuideTask}s serially.
 */
class SerialExecutor {
	/**
	 * Keeps the original task reachable so queued entries can be compared for duplicates.
	 */
	private interface RunnableWrapper extends Runnable {
		/**
		 * @return IGuideTask encapsulated by this {@link Runnable}
		 */
		IGuideTask getTask();
	}

	private IGuideTask activeTask;
	final Queue<RunnableWrapper> tasks;
	final ExecutorService executor;
	private Future activeFuture;

	/**
	 * Construct a SerialExecutor backed by the supplied {@link ExecutorService}.
	 *
	 * @param executor a real executor service to serialize
	 */
	SerialExecutor(final ExecutorService executor) {
		this.tasks = new ArrayDeque<>();
		this.executor = executor;
	}

	/**
	 * Queues the task unless an equal task is already queued or running.
	 *
	 * @param task the task to execute
	 */
	public synchronized void execute(@NonNull final IGuideTask task) {

		// Duplicates are judged by IGuideTask.equals. For AbstractGuideTask that means task type
		// plus guide id, so a repeat request for the same guide and type is dropped.
		if (haveActiveTask() && task.equals(activeTask)) {
			TwLog.w(getClass(), "task: " + task + " already exists in current queue");
			return;
		}

		for (RunnableWrapper runnableTask : tasks) {
			if (task.equals(runnableTask.getTask())) {
				TwLog.w(getClass(), "task: " + task + " already exists in current queue");
				return;
			}
		}

		tasks.offer(new RunnableWrapper() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Exception e) {
					TwLog.e(getClass(), "Task execution failed!", e);
				} finally {
					// Runs even when the task throws, so one failure never stalls the queue.
					synchronized (SerialExecutor.this) {
						if (activeTask == task && tasks.isEmpty()) {
							activeFuture = null;
						}
						scheduleNext();
					}
				}
			}

			@Override
			public IGuideTask getTask() {
				return task;
			}
		});

		// Start only when idle; otherwise the running wrapper's finally block picks this one up.
		if (!haveActiveTask()) {
			scheduleNext();
		}
	}

	protected synchronized void scheduleNext() {
		final RunnableWrapper nextTask = tasks.poll();
		if (nextTask != null) {
			activeTask = nextTask.getTask();
			// activeTask keeps its value after the task finishes; haveActiveTask relies on the
			// future state instead.
			activeFuture = executor.submit(nextTask, IGuideTask.class);
		}
	}

	public synchronized boolean isEmpty() {
		return !haveActiveTask() && tasks.peek() == null;
	}

	/**
	 * Drops queued tasks. The running one is cancelled through its future and its own flag, which
	 * task code polls through taskKillSwitch.
	 */
	public synchronized void clear(final boolean cancelRunningTasks) {
		tasks.clear();
		if (haveActiveTask()) {
			activeFuture.cancel(cancelRunningTasks);
			activeTask.cancel();
		}
	}

	private boolean haveActiveTask() {
		// A cancelled future also reports done, so a cleared task no longer counts as active.
		return activeFuture != null && !activeFuture.isDone();
	}
}
