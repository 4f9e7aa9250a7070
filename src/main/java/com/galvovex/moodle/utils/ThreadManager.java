/*
 * Lazily creates one shared pool of three daemon threads for short tasks, under a lock so
 * concurrent first calls get the same pool.
 */
package com.galvovex.moodle.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池管理
 */
public class ThreadManager {
	private static ExecutorService shortPool;

	/**
	 * 执行短时任务（数据库读写等）的线程池
	 */
	public static synchronized ExecutorService getShortPool() {
		if (shortPool == null) {
			shortPool = Executors.newFixedThreadPool(3, r -> {
				Thread t = new Thread(r, "short-pool");
				t.setDaemon(true);
				return t;
			});
		}
		return shortPool;
	}
}
