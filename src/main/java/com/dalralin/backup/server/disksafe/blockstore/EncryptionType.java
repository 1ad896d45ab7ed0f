/*
 * Block store encryption: none, or AES with a 128- or 256-bit key.
 */
package com.dalralin.backup.server.disksafe.blockstore;

public enum EncryptionType {
	NONE, AES128, AES256
}
