package com.dalralin.backup.server.disksafe.blockstore;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

// One recovery point's block sums; it owns the statement and its result set.
public class BlockSumsReader {
	private final long pointId;
	private final PreparedStatement ps;
	private final ResultSet rs;

	BlockSumsReader(long pointId, PreparedStatement ps, ResultSet rs) {
		this.pointId = pointId;
		this.ps = ps;
		this.rs = rs;
	}
}
