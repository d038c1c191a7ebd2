/*
 * Schedules Runnables on one shared ScheduledExecutorService with corePoolSize threads, either
 * daily at a clock time or at a fixed rate in milliseconds. corePoolSize must be set before
 * initTaskThreadPool runs, and initTaskThreadPool must run before any startTask. After stopAll
 * clears the pool, startTask throws NullPointerException until the pool is initialised again.
 */
package com.altalix.framework.task.base;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 计划任务中心：按线程池调度计划任务
 */
public class TaskCenter {

	public static String TAG_NAME = "TASK";

	/** 线程池大小 */
	public static int corePoolSize = 1;

	private static ScheduledExecutorService pool;

	public static synchronized void initTaskThreadPool() {
		pool = Executors.newScheduledThreadPool(corePoolSize);
	}

	/**
	 * 每天在指定时间（HH:mm:ss）执行任务
	 */
	public static void startTask(Runnable task, String time) {
		LocalDateTime now = LocalDateTime.now();
		// At 23:00 with time 02:00:00, the run moves to the next day: a delay of 10,800,000 ms,
		// then every 86,400,000 ms. A time equal to now also waits a day.
		LocalDateTime next = now.with(LocalTime.parse(time));
		if (!next.isAfter(now)) {
			next = next.plusDays(1);
		}
		startTask(task, Duration.between(now, next).toMillis(), TimeUnit.DAYS.toMillis(1));
	}

	/**
	 * 延迟initialDelay毫秒后，每隔period毫秒执行任务
	 */
	public static void startTask(Runnable task, long initialDelay, long period) {
		// If a run throws, the executor suppresses all later runs of that task.
		pool.scheduleAtFixedRate(task, initialDelay, period, TimeUnit.MILLISECONDS);
	}

	public static synchronized void stopAll() {
		if (pool != null) {
			pool.shutdownNow();
			pool = null;
		}
	}
}
