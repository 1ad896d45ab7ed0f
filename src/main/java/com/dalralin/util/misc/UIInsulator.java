/*
 * Each question scans every name of every license that LicenseManager holds for a code from
 * LicenseKey.editionCodes, so the answers follow the latest refresh. An edition counts if any
 * license carries it, and several editions can be true at once.
 */
package com.dalralin.util.misc;

import com.dalralin.util.safe.LicenseInfo;
import com.dalralin.util.safe.LicenseKey;
import com.dalralin.util.safe.LicenseManager;

/* Answers the edition questions from the installed licenses: with none, no edition holds */
public class UIInsulator {
	private static final UIInsulator instance = new UIInsulator();

	public static UIInsulator getInstance() {
		return instance;
	}

	private boolean hasEdition(long code) {
		for (LicenseInfo info : LicenseManager.getInstance().getLicenses()) {
			for (LicenseKey key : info.getNames()) {
				if (key.getCode() == code) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isStandardEdition() {
		return hasEdition(LicenseKey.editionCodes[0]);
	}

	public boolean isAdvancedEdition() {
		return hasEdition(LicenseKey.editionCodes[1]);
	}

	public boolean isEnterpriseEdition() {
		return hasEdition(LicenseKey.editionCodes[2]);
	}

	/**
	 * True when the second or the third edition code is present.
	 */
	public boolean hasMultipleAgents() {
		return isAdvancedEdition() || isEnterpriseEdition();
	}
}
