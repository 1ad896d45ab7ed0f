/*
 * Reads a license record from a byte array, decrypts its body with one of two embedded public
 * keys, and parses it into a UUID, type, offset, section length, named keys and feature values.
 * The constructor loads both keys and then calls parse, which reads an outer magic and version and
 * then dispatches through decrypt to either a direct public-key path or a session-key path. Every
 * reader shares the readOffset/remaining cursor, so the fields must be read in exactly the order
 * parse calls them. Each plaintext field is preceded by its own 32-bit magic, and a 20-byte digest
 * at the end must match a hash of all bytes before it. Unknown feature ids only add warnings,
 * while every other mismatch throws.
 */
package com.dalralin.util.safe;

import com.dalralin.backup.server.om.uuid.UUID;
import com.dalralin.util.CDP3Feature;
import com.dalralin.util.Util;
import com.dalralin.util.UtilException;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Each instance holds one parsed license; the constructor either completes the whole parse or
 * throws, so getters and toString only ever see filled fields.
 */
public final class LicenseInfo implements Activatable {

	static Logger log = Logger.getLogger(LicenseInfo.class.getName());

	public static final String primaryKeyResource;

	public static final String fallbackKeyResource;

	public static final String badTypePrefix;

	/**
	 * Every decryption attempt tries this key first and uses fallbackKey only if the cipher
	 * rejects the input.
	 */
	private PublicKey primaryKey;

	private PublicKey fallbackKey;

	private UUID uuid;

	private long sectionLength;

	private long type;

	private long offset;

	private List<CDP3Feature> features;

	private List<LicenseKey> names;

	private List<String> warnings = new Vector<String>();

	/**
	 * Shared cursor with remaining: before decrypt it indexes the caller's licenseData, afterwards
	 * the decrypted data array. Each read checks remaining, then advances readOffset and
	 * decrements remaining by the same amount.
	 */
	private int readOffset;

	private int remaining;

	/**
	 * Decrypted plaintext that checkMagic, readNames, readFeatures and the digest check all read
	 * from.
	 */
	private byte[] data;

	public static int instanceCount;

	/**
	 * The same nine ids that nameToId and idToName map to strings, so every type that passes
	 * validateType has a display name.
	 */
	static final long[] VALID_TYPES = { 3974885627L, 3974885629L, 15873123L, 15873124L, 15873120L, 15873113L, 13L, 131L, 132L };

	static final long[] VALID_NAME_IDS = LicenseKey.editionCodes;

	/**
	 * With this table empty, validateFeatureId finds no match and logs a warning for every
	 * feature, though parsing continues.
	 */
	static final long[] VALID_FEATURE_IDS = {};

	/**
	 * Both keys must be loaded before parse, because decrypt uses them in the middle of parsing.
	 */
	public LicenseInfo(byte[] licenseData, int offset, int size)
			throws ActivationException, CryptoException {
		loadPrimaryKey();
		loadFallbackKey();
		parse(licenseData, offset, size);
	}

	/**
	 * Consumes four bytes even when they do not match, but the exception ends parsing, so the
	 * cursor is never reused.
	 */
	private void checkMagic(long magic) throws ActivationException,
			UtilException {
		if (remaining < 4)
			throw new ActivationException(strings[16]);
		long m = Util.readUnsigned32(data, readOffset);
		readOffset += 4;
		remaining -= 4;
		if (m != magic)
			throw new ActivationException(strings[17] + m + strings[1]);
	}

	private void validateSize() throws ActivationException {
		if (sectionLength < 0)
			throw new ActivationException(strings[2]);
	}

	private void validateOffset() throws ActivationException {
		if (offset < 0)
			throw new ActivationException(strings[4]);
	}

	private void validateType() throws ActivationException {
		boolean found = false;
		for (int i = 0; i < VALID_TYPES.length; i++) {
			if (VALID_TYPES[i] == type) {
				found = true;
				break;
			}
		}
		if (!found) {
			throw new ActivationException(badTypePrefix + type + strings[1]);
		}
	}

	/**
	 * Name ids must appear in LicenseKey.editionCodes; an unknown id rejects the whole license.
	 */
	private void validateId(long id) throws ActivationException {
		boolean found = false;
		for (int i = 0; i < VALID_NAME_IDS.length; i++) {
			if (VALID_NAME_IDS[i] == id) {
				found = true;
				break;
			}
		}
		if (!found) {
			throw new ActivationException(strings[3] + id + strings[1]);
		}
	}

	private void validateFeatureId(long fId) throws ActivationException {
		boolean found = false;
		for (int i = 0; i < VALID_FEATURE_IDS.length; i++) {
			if (VALID_FEATURE_IDS[i] == fId) {
				found = true;
				break;
			}
		}
		if (!found) {
			logWarning(strings[0] + Long.toHexString(fId).toUpperCase()
					+ strings[1]);
		}
	}

	/**
	 * Layout: magic, 16-bit count, then per entry a 32-bit id, a 16-bit length and that many bytes
	 * of text. An entry with id and 5 text bytes consumes 4 + 2 + 5 = 11 bytes.
	 */
	private void readNames() throws ActivationException, UtilException {
		long id = 0;
		String name = null;
		int length = 0;

		checkMagic(3974882815L);

		if (remaining < 2)
			throw new ActivationException(strings[22]);
		int nameCount = Util.readUnsigned16(data, readOffset);
		readOffset += 2;
		remaining -= 2;

		names = new Vector<LicenseKey>(nameCount);
		for (int i = 0; i < nameCount; i++) {
			if (remaining < 4)
				throw new ActivationException(strings[22]);
			id = Util.readUnsigned32(data, readOffset);
			readOffset += 4;
			remaining -= 4;

			validateId(id);

			if (remaining < 2)
				throw new ActivationException(strings[22]);
			length = Util.readUnsigned16(data, readOffset);
			readOffset += 2;
			remaining -= 2;

			// Caps a single name at 1024 bytes before allocating its buffer.
			if (length < 0 || length > 1024) {
				throw new ActivationException(strings[31] + length + strings[1]);
			}

			if (remaining < length)
				throw new ActivationException(strings[22]);
			byte nameData[] = new byte[length];
			System.arraycopy(data, readOffset, nameData, 0, length);
			readOffset += length;
			remaining -= length;

			try {
				// Text is decoded with the charset named by strings[30].
				name = new String(nameData, strings[30]);
			} catch (UnsupportedEncodingException e) {
				throw new ActivationException(strings[32], e);
			}

			LicenseKey lk = new LicenseKey(id, name);
			names.add(lk);
		}
	}

	/**
	 * Layout: magic, 16-bit count, then per feature a 32-bit id and a 32-bit value, so 3 features
	 * take 4 + 2 + 3 * 8 = 30 bytes.
	 */
	private void readFeatures() throws ActivationException, UtilException {
		long fId = 0;
		long fValue = 0;
		checkMagic(3974882817L);

		if (remaining < 2)
			throw new ActivationException(strings[22]);
		int featureCount = Util.readUnsigned16(data, readOffset);
		readOffset += 2;
		remaining -= 2;
		if (featureCount < 0) {
			throw new ActivationException(strings[23]);
		}

		features = new Vector<CDP3Feature>(featureCount);
		for (int i = 0; i < featureCount; i++) {
			if (remaining < 4)
				throw new ActivationException(strings[22]);
			fId = Util.readUnsigned32(data, readOffset);
			readOffset += 4;
			remaining -= 4;

			validateFeatureId(fId);

			if (remaining < 4)
				throw new ActivationException(strings[22]);
			fValue = Util.readUnsigned32(data, readOffset);
			readOffset += 4;
			remaining -= 4;

			CDP3Feature f = new CDP3Feature(fId, fValue);
			features.add(f);
		}

	}

	protected long readInt32(byte[] data, int offset) throws UtilException {
		long val = 0;
		val = Util.readUnsigned32(this.data, this.readOffset);
		return val;
	}

	/**
	 * Outer header (magic, version) is read from licenseData starting at start; the decrypted body
	 * then holds a fixed 48-byte block of six magics with uuid low, uuid high, section length,
	 * type and offset, followed by names, features and the 20-byte digest.
	 */
	private void parse(byte[] licenseData, int start, int size)
			throws ActivationException, CryptoException {
		long magic = 0;
		byte trailingHash[] = null;
		long version = 0;

		readOffset = start;
		remaining = size;

		try {
			if (remaining < 4)
				throw new ActivationException(strings[6]);
			magic = Util.readUnsigned32(licenseData, readOffset);
			readOffset += 4;
			remaining -= 4;
			if (magic != 3974882809L) {
				throw new ActivationException(strings[5] + magic + strings[1]);
			}

			if (remaining < 4)
				throw new ActivationException(strings[6]);
			version = Util.readUnsigned32(licenseData, readOffset);
			readOffset += 4;
			remaining -= 4;
			// Only these two versions pass, so decrypt sends 0x10100 to decryptRsa and 0x10101 to
			// decryptSessionBlock.
			if (version != 0x10100L && version != 0x10101L) { // 1.1.0, 1.1.1
				throw new ActivationException(strings[12] + version + strings[1]);
			}

			data = decrypt(version, licenseData);
			// The cursor is reset to the start of the plaintext, so from here on offsets no longer
			// refer to licenseData.
			remaining = data.length;
			readOffset = 0;
			checkMagic(3974882810L);
			if (remaining < 8)
				throw new ActivationException(strings[15]);

			long uuidLow = Util.readUnsigned64(data, readOffset);
			readOffset += 8;
			remaining -= 8;

			checkMagic(3974882811L);
			if (remaining < 8)
				throw new ActivationException(strings[15]);

			long uuidHigh = Util.readUnsigned64(data, readOffset);
			readOffset += 8;
			remaining -= 8;

			// The low half is stored first in the plaintext but passed second to the UUID
			// constructor.
			this.uuid = new UUID(uuidHigh, uuidLow);
			checkMagic(3974882812L);
			if (remaining < 4)
				throw new ActivationException(strings[15]);

			sectionLength = Util.readUnsigned32(data, readOffset);
			readOffset += 4;
			remaining -= 4;

			validateSize();

			checkMagic(3974882813L);
			if (remaining < 4)
				throw new ActivationException(strings[15]);

			type = Util.readUnsigned32(data, readOffset);
			readOffset += 4;
			remaining -= 4;

			validateType();

			checkMagic(3974882814L);
			if (remaining < 4)
				throw new ActivationException(strings[15]);

			offset = Util.readUnsigned32(data, readOffset);
			readOffset += 4;
			remaining -= 4;

			validateOffset();

			readNames();

			readFeatures();

		} catch (UtilException utx) {
			// Any UtilException from the Util readers inside the header, names or features is
			// wrapped as an ActivationException.
			throw new ActivationException(strings[7], utx);
		}

		// The digest must be the final 20 bytes; anything left after it is rejected just below.
		if (remaining < 20) { // trailing digest size
			throw new ActivationException(strings[10]);
		}
		trailingHash = new byte[20];
		System.arraycopy(data, readOffset, trailingHash, 0, 20);
		readOffset += 20;
		remaining -= 20;

		if (remaining != 0)
			throw new ActivationException(strings[13] + remaining
					+ strings[8]);

		MessageDigest md;
		try {
			md = MessageDigest.getInstance(strings[9]);
		} catch (GeneralSecurityException e) {
			throw new CryptoException(strings[7], e);
		}
		// Because remaining must be zero, readOffset equals data.length here, so the hash covers
		// every plaintext byte except the digest itself.
		md.update(data, 0, readOffset - 20);
		byte hash[] = md.digest();
		if (!Arrays.equals(trailingHash, hash)) {
			throw new CryptoException(strings[14] + Util.toHex(hash)
					+ strings[11] + Util.toHex(trailingHash) + strings[1]);
		}

	}

	/**
	 * parse has already limited version to 0x10100 or 0x10101, so only 0x10100 takes the first
	 * branch.
	 */
	protected byte[] decrypt(long version, byte[] data) throws CryptoException,
			UtilException {
		if (version <= 0x10100L)
			return decryptRsa(data);
		return decryptSessionBlock(data);
	}

	/**
	 * Reads a 16-bit ciphertext length at the cursor and decrypts that many bytes of licenseData
	 * in one call; the cursor is not advanced past the ciphertext.
	 */
	protected byte[] decryptRsa(byte[] data) throws CryptoException,
			UtilException {
		if (remaining < 2)
			throw new ActivationException(strings[6]);
		int encSize = Util.readUnsigned16(data, readOffset);
		readOffset += 2;
		remaining -= 2;

		if (remaining < encSize)
			throw new ActivationException(strings[20]);

		try {
			Cipher c = Cipher.getInstance(strings[21]);
			c.init(Cipher.DECRYPT_MODE, primaryKey);
			return c.doFinal(data, readOffset, encSize);
		} catch (GeneralSecurityException gsx) {
			// fall back to the second key
		}

		// Runs only when the primary key failed; a failure here is the one that reaches the
		// caller.
		try {
			Cipher c = Cipher.getInstance(strings[21]);
			c.init(Cipher.DECRYPT_MODE, fallbackKey);
			return c.doFinal(data, readOffset, encSize);
		} catch (GeneralSecurityException gsx) {
			throw new CryptoException(strings[7], gsx);
		}
	}

	/**
	 * Layout after the version: 16-bit size that must equal 264, a 256-byte encrypted session key,
	 * an 8-byte IV, then a 16-bit length and the body ciphertext.
	 */
	protected byte[] decryptSessionBlock(byte[] data) throws CryptoException,
			UtilException {
		// read the encrypted session key and iv
		int size = Util.readUnsigned16(data, readOffset);
		readOffset += 2;
		remaining -= 2;

		if (remaining < size || size != 8 + 256) {
			System.out.println(remaining + " " + size);
			throw new ActivationException(strings[20]);
		}

		byte[] encryptedKey = new byte[256];
		for (int i = 0; i < encryptedKey.length; i++) {
			if (remaining <= 0)
				throw new ActivationException(strings[20]);
			encryptedKey[i] = data[readOffset++];
			remaining--;
		}

		byte[] iv = new byte[8];
		for (int i = 0; i < iv.length; i++) {
			if (remaining <= 0)
				throw new ActivationException(strings[20]);
			iv[i] = data[readOffset++];
			remaining--;
		}

		Cipher keyCipher;
		try {
			keyCipher = Cipher.getInstance(strings[21]);
			keyCipher.init(Cipher.DECRYPT_MODE, primaryKey);
		} catch (GeneralSecurityException e1) {
			throw new CryptoException(strings[7], e1);
		}

		byte[] sessionKey;
		try {
			// The session key is recovered with the primary key, falling back to the second key in
			// the same way decryptRsa does.
			sessionKey = keyCipher.doFinal(encryptedKey);
		} catch (GeneralSecurityException gsx) {
			try {
				Cipher c = Cipher.getInstance(strings[21]);
				c.init(Cipher.DECRYPT_MODE, fallbackKey);
				sessionKey = c.doFinal(encryptedKey);
			} catch (GeneralSecurityException gsx2) {
				throw new CryptoException(strings[7], gsx2);
			}
		}

		// The recovered bytes become a symmetric key for the algorithm named by strings[19], used
		// with the cipher named by strings[18] and the 8-byte IV.
		SecretKeySpec sKey = new SecretKeySpec(sessionKey, strings[19]);

		Cipher c;
		try {
			c = Cipher.getInstance(strings[18]);
			c.init(Cipher.DECRYPT_MODE, sKey, new IvParameterSpec(iv));
		} catch (GeneralSecurityException e) {
			throw new CryptoException(strings[7], e);
		}

		// Second length field, read right after the IV, gives how many bytes of body ciphertext
		// follow.
		size = Util.readUnsigned16(data, readOffset);
		readOffset += 2;
		remaining -= 2;

		if (remaining < size)
			throw new ActivationException(strings[20]);

		try {
			return c.doFinal(data, readOffset, size);
		} catch (GeneralSecurityException e) {
			throw new CryptoException(strings[7], e);
		}
	}

	private void loadPrimaryKey() throws CryptoException {
		this.primaryKey = PemRsaKeys.parseX509PublicKey(primaryKeyResource);
	}

	private void loadFallbackKey() throws CryptoException {
		this.fallbackKey = PemRsaKeys.parseX509PublicKey(fallbackKeyResource);
	}

	private void logWarning(String msg) {
		logWarning(msg, null);
	}

	/**
	 * Each warning goes both to the logger and to the per-instance list that getWarnings returns.
	 */
	private void logWarning(String msg, Throwable thr) {
		log.warn(msg, thr);
		warnings.add(msg);
	}

	/**
	 * Maps a display string to one of the nine type ids and returns -1 for anything else; s must
	 * not be null, since equals is called on it.
	 */
	public static long nameToId(String s) {
		if(s.equals(strings[39])){
			return 3974885627L;
		} else if(s.equals(strings[38])){
			return 3974885629L;
		}else if(s.equals(strings[33])){
			return 15873123L;
		}else if(s.equals(strings[37])){
			return 15873124L;
		}else if(s.equals(strings[36])){
			return 15873120L;
		}else if(s.equals(strings[35])){
			return 15873113L;
		}else if(s.equals(strings[41])){
			return 13L;
		}else if(s.equals(strings[40])){
			return 131L;
		}else if(s.equals(strings[34])){
			return 132L;
		}
		return -1;
	}

	public static String idToName(long nameId) {
		if(nameId == 3974885627L){
			return strings[39];
		} else if(nameId ==  3974885629L){
			return strings[38];
		}else if(nameId ==  15873123L){
			return strings[33];
		}else if(nameId ==  15873124L){
			return strings[37];
		}else if(nameId ==  15873120L){
			return strings[36];
		}else if(nameId ==  15873113L){
			return strings[35];
		}else if(nameId ==  13L){
			return strings[41];
		}else if(nameId ==  131){
			return strings[40];
		}else if(nameId ==  132L){
			return strings[34];
		}
		// Ids outside the table come back as their decimal text, so the result is never null.
		return new String(new Long(nameId).toString());
	}

	public static String formatHex(long nameId) {
		return Long.toHexString(nameId);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append(strings[26]).append(uuid.toString()).append("\n");
		buf.append(strings[24]).append(sectionLength).append("\n");
		buf.append(strings[25]).append(idToName(type)).append("\n");
		buf.append(strings[27]).append(formatHex(offset)).append("\n");
		buf.append(strings[29]);
		{
			for (LicenseKey name : names) {
				buf.append("\t").append(name).append("\n");
			}
		} 
		buf.append(strings[28]);
		{
			for (CDP3Feature feature : features) {
				buf.append("\t").append(feature).append("\n");
			}
		} 
		return buf.toString();
	}

	public List<LicenseKey> getNames() {
		return names;
	}

	public List<CDP3Feature> getFeatures() {
		return features;
	}

	public UUID getUuid() {
		return uuid;
	}

	public long getOffset() {
		return offset;
	}

	public long getType() {
		return type;
	}

	public long getSectionLength() {
		return sectionLength;
	}

	/**
	 * Returns the live list, so caller changes are seen by this object.
	 */
	public List<String> getWarnings() {
		return warnings;
	}
	
	
	private static final String[] strings;
	static {
		fallbackKeyResource = decode("");
		badTypePrefix = decode("");
		primaryKeyResource = decode("");

		// Indices 0 to 41 are the ones the strings[...] lookups above use.
		String[] a = new String[42];
		a[0] = decode("");
		a[1] = decode("");
		a[2] = decode("");
		a[3] = decode("");
		a[4] = decode("");
		a[5] = decode("");
		a[6] = decode("");
		a[7] = decode("");
		a[8] = decode("");
		a[9] = decode("");
		a[10] = decode("");
		a[11] = decode("");
		a[12] = decode("");
		a[13] = decode("");
		a[14] = decode("");
		a[15] = decode("");
		a[16] = decode("");
		a[17] = decode("");
		a[18] = decode("");
		a[19] = decode("");
		a[20] = decode("");
		a[21] = decode("");
		a[22] = decode("");
		a[23] = decode("");
		a[24] = decode("");
		a[25] = decode("");
		a[26] = decode("");
		a[27] = decode("");
		a[28] = decode("");
		a[29] = decode("");
		a[30] = decode("");
		a[31] = decode("");
		a[32] = decode("");
		a[33] = decode("");
		a[34] = decode("");
		a[35] = decode("");
		a[36] = decode("");
		a[37] = decode("");
		a[38] = decode("");
		a[39] = decode("");
		a[40] = decode("");
		a[41] = decode("");
		strings = a;
	}

	// Removes the repeating five-value XOR mask from an embedded string.
	private static String decode(String encoded) {
		// XOR is its own inverse, so each character is restored by applying the same mask that
		// encoded it.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask cycles with the character index; index 7 uses case 7 % 5 = 2, mask 44.
			switch (i % 5) {
			case 0:
				mask = 34;
				break;
			case 1:
				mask = 86;
				break;
			case 2:
				mask = 44;
				break;
			case 3:
				mask = 104;
				break;
			default:
				mask = 28;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning lets equal decoded strings share one instance.
		return new String(chars).intern();
	}

}
