package com.dalralin.util;

import java.util.TreeMap;

public class ExtentTree {
	// first block of each extent -> block after its last
	private final TreeMap<Long, Long> extents = new TreeMap<Long, Long>();

	public ExtentTree(long start, long end) {
		extents.put(start, end);
	}
}
