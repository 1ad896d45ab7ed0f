/*
 * A serializable expiry result with getters only. Its fields default to false and null.
 */
package com.dalralin.util.key;

import java.io.Serializable;
import java.util.Date;

public class Expiration implements Serializable {
	private boolean expired;

	private Date expireDate;

	public boolean isExpired() {
		return expired;
	}

	public Date getExpireDate() {
		return expireDate;
	}
}
