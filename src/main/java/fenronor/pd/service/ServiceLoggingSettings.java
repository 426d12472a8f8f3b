/*
 * Immutable wrapper around one LogType value. The enum lists the categories that a setting can
 * name.
 */
package fenronor.pd.service;

/**
 * One notification log setting: the log type that NotificationLogManager writes for it.
 */
public class ServiceLoggingSettings {

	public enum LogType {
		Internal, GENERAL, NOTIFICATIONS, SERVER_NOTIFICATIONS, ALGORITHM_STATE_CHANGE, WIFI_STATE_CHANGE
	}

	private final LogType logType;

	public ServiceLoggingSettings(LogType logType) {
		this.logType = logType;
	}

	public LogType getLogType() {
		return logType;
	}
}
