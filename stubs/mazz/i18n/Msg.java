// Stand-in for the i18nlog library's Msg (mazz.i18n): formats a bundle message; a missing key prints as itself.
package mazz.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Msg {
	public static class BundleBaseName {
		private final String name;

		public BundleBaseName(String name) {
			this.name = name;
		}
	}

	private static BundleBaseName bundleBaseNameDefault = new BundleBaseName("messages");

	private final String text;

	private Msg(String text) {
		this.text = text;
	}

	public static void setBundleBaseNameDefault(BundleBaseName name) {
		bundleBaseNameDefault = name;
	}

	public static Msg createMsg(String key, Object... varargs) {
		String pattern = key;
		try {
			pattern = ResourceBundle.getBundle(bundleBaseNameDefault.name).getString(key);
		} catch (MissingResourceException e) {
		}
		if (varargs == null || varargs.length == 0) {
			return new Msg(pattern);
		}
		return new Msg(MessageFormat.format(pattern, varargs));
	}

	@Override
	public String toString() {
		return text;
	}
}
