package com.dalralin.backup.server.disksafe.blockstore;

// What a new store writes into its header: the pass check, the version it was made with and the encryption type.
public class EncryptionVault {
	final String userPass;
	final int winVersion;
	final EncryptionType encryptionType;

	public EncryptionVault(String userPass, int winVersion, EncryptionType encryptionType) {
		this.userPass = userPass;
		this.winVersion = winVersion;
		this.encryptionType = encryptionType;
	}
}
