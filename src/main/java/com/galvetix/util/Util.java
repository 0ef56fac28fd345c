/*
 * Keeps a synchronized, increasing id counter seeded from the clock times 1000, plus a linear
 * index search that compares with equals and can match a null element.
 */
package com.galvetix.util;

/** Unique id generation and array lookup helpers. */
public class Util {
	private static long lastId = System.currentTimeMillis() * 1000;

	public static synchronized long getId() {
		return ++lastId;
	}

	public static int getArrayIndexOf(Object[] arr, Object o) {
		if (arr == null) {
			return -1;
		}
		for (int i = 0; i < arr.length; i++) {
			if (o == null ? arr[i] == null : o.equals(arr[i])) {
				return i;
			}
		}
		return -1;
	}
}
