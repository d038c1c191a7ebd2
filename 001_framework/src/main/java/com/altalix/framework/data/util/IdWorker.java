/*
 * Gives increasing long ids under one lock: milliseconds since EPOCH, times 1000, plus a sequence
 * number within the millisecond.
 */
package com.altalix.framework.data.util;

/**
 * 序列生成器：2020-01-01以来的毫秒数乘以1000再加毫秒内序号，唯一且递增，不超过16位
 */
public class IdWorker {

	private static final long EPOCH = 1577836800000L;

	private long lastTimestamp = -1L;

	private long sequence = 0L;

	public synchronized long nextId() {
		long timestamp = System.currentTimeMillis() - EPOCH;
		// A clock that stands still or goes back keeps lastTimestamp. For example, at 5 ms with
		// sequence 999, the next id is 6000.
		if (timestamp > lastTimestamp) {
			lastTimestamp = timestamp;
			sequence = 0L;
		} else if (++sequence >= 1000) {
			// 同一毫秒内序号用完时，借用下一毫秒
			lastTimestamp++;
			sequence = 0L;
		}
		return lastTimestamp * 1000 + sequence;
	}
}
