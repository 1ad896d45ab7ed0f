/*
 * Two calls keyed by a uuid, a macs string and a public key. activateV3 returns raw bytes, and
 * getExpiration returns an Expiration.
 */
package com.dalralin.util.key;

import com.dalralin.backup.server.facade.ServerException;

import java.security.PublicKey;

public interface Activation {
	byte[] activateV3(String uuid, String macs, PublicKey publicKey, String keyString, long reserved,
			String activationArg, long licenseTypeId) throws KeyException, ServerException;

	Expiration getExpiration(String uuid, String macs, PublicKey publicKey) throws KeyException, ServerException;
}
