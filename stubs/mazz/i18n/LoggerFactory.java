// Stand-in for the i18nlog library's LoggerFactory (mazz.i18n): every logger writes through log4j.
package mazz.i18n;

public class LoggerFactory {
	public enum LoggerType {
		LOG4J
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(org.apache.log4j.Logger.getLogger(clazz));
	}

	public static void resetLoggerType(LoggerType type) {
	}
}
