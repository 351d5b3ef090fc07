// Stand-in for the platform's server configuration: settings from nwserver.properties.
package net.sysaza.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Settings read from the file nwserver.properties at the classpath root. A system property of the
 * same name (-Dkey=value) overrides each setting.
 */
public final class ConfigProperties {

	public static final String SETTINGS_FILE = "nwserver.properties";

	private static final Properties SETTINGS = load();

	/**
	 * Start arguments of the server, read as settings of the same name.
	 */
	public enum NwArgs {
		NW_BATCH_ORPHAN_DEBUG
	}

	private ConfigProperties() {
	}

	private static Properties load() {
		Properties properties = new Properties();
		try (InputStream in = ConfigProperties.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
			if (in != null) {
				properties.load(in);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties;
	}

	private static @Nullable String get(String key) {
		String value = System.getProperty(key);
		return value != null ? value : SETTINGS.getProperty(key);
	}

	/**
	 * The setting converted to the given type (Integer, Long, Boolean or String), or the default
	 * when it is not set.
	 */
	public static <T> T getProperty(Class<T> type, String key, T defaultValue) {
		String value = get(key);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		if (type == Integer.class) {
			return type.cast(Integer.valueOf(value));
		} else if (type == Long.class) {
			return type.cast(Long.valueOf(value));
		} else if (type == Boolean.class) {
			return type.cast(Boolean.valueOf(value));
		}
		return type.cast(value);
	}

	public static String getHost() {
		String host = get("Host");
		if (host != null) {
			return host;
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "localhost";
		}
	}

	public static String getServerId() {
		return getProperty(String.class, "ServerId", getHost());
	}

	public static String getLocalRunId() {
		return getProperty(String.class, "LocalRunId", "");
	}

	public static boolean getIsTest() {
		return getProperty(Boolean.class, "IsTest", false);
	}

	public static NwLevel getLogLevel() {
		return NwLevel.valueOf(getProperty(String.class, "LogLevel", NwLevel.INFO.name()));
	}

	public static @Nullable String getArgValue(NwArgs arg) {
		return get(arg.name());
	}
}
