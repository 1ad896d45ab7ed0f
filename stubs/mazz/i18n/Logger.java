// Stand-in for the i18nlog library's Logger (mazz.i18n): resolves the message key through Msg, logs through log4j.
package mazz.i18n;

public class Logger {
	private static boolean dumpLogKeys;

	private static boolean dumpStackTraces = true;

	private final org.apache.log4j.Logger log;

	Logger(org.apache.log4j.Logger log) {
		this.log = log;
	}

	public static void setDumpLogKeys(boolean dump) {
		dumpLogKeys = dump;
	}

	public static void setDumpStackTraces(boolean dump) {
		dumpStackTraces = dump;
	}

	public boolean isDebugEnabled() {
		return log.isDebugEnabled();
	}

	private Msg log(org.apache.log4j.Level level, Throwable t, String key, Object... args) {
		Msg msg = Msg.createMsg(key, args);
		if (log.isEnabledFor(level)) {
			log.log(level, dumpLogKeys ? "{" + key + "}" + msg : msg.toString(), dumpStackTraces ? t : null);
		}
		return msg;
	}

	public Msg debug(String key, Object... args) {
		return log(org.apache.log4j.Level.DEBUG, null, key, args);
	}

	public Msg info(String key, Object... args) {
		return log(org.apache.log4j.Level.INFO, null, key, args);
	}

	public Msg warn(String key, Object... args) {
		return log(org.apache.log4j.Level.WARN, null, key, args);
	}

	public Msg warn(Throwable t, String key, Object... args) {
		return log(org.apache.log4j.Level.WARN, t, key, args);
	}

	public Msg error(String key, Object... args) {
		return log(org.apache.log4j.Level.ERROR, null, key, args);
	}

	public Msg error(Throwable t, String key, Object... args) {
		return log(org.apache.log4j.Level.ERROR, t, key, args);
	}

}
