/*
 * Keeps a per-thread nesting count keyed by Linux thread id in a shared concurrent map; it does
 * not block any thread. A thread counts as locked while its entry exists, so lock and unlock calls
 * must be paired. For example, lock twice gives 2, then unlock twice removes the entry and
 * isLocked turns false.
 */
package com.minovo.cmpt.utils;

import android.os.Process;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LockerUtils {

	/**
	 * Holds only positive counts: an entry is removed instead of being stored as zero.
	 */
	private static final Map<Integer, Integer> sLockMap = new ConcurrentHashMap<Integer, Integer>();
	
	/**
	 * increase the lock count of the current thread
	 */
	public static void lock() {
		lock(Process.myTid());
	}

	/**
	 * decrease the lock count of the current thread
	 */
	public static void unlock() {
		unlock(Process.myTid());
	}

	public static void lock(int tid) {
		Integer val = sLockMap.get(tid);
		if (val == null) {
			sLockMap.put(tid, 1);
		} else {
			sLockMap.put(tid, val + 1);
		}
	}

	/**
	 * Unlocking a thread with no entry is ignored, so extra unlocks never drive the count below
	 * zero.
	 */
	public static void unlock(int tid) {
		Integer val = sLockMap.get(tid);
		if (val == null) {
			return;
		}
		if (val == 1) {
			sLockMap.remove(tid);
		} else {
			sLockMap.put(tid, val - 1);
		}
	}

	public static boolean isLocked() {
		return isLocked(Process.myTid());
	}

	private static boolean isLocked(int tid) {
		return sLockMap.containsKey(tid);
	}
	
}
