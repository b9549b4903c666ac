package com.lanvezo.V4toV5;

import com.cognos.cclcfgapi.CCLConfigurationFactory;
import com.cognos.cclcfgapi.ICCLConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings come from queryupgrade.properties in the configuration directory resolved through the
 * CCL configuration. Missing keys fall back to the caller's default.
 */
public class QueryUpgradeProperties {

	/**
	 * The file is read once here; later changes are not seen by this instance.
	 */
	QueryUpgradeProperties() {
		loadConfigurationProperties();
	}

	/**
	 * Return a string configuration property that has a default value.
	 * 
	 * @param key
	 *            The key of the property to be returned
	 * @param defaultValue
	 *            The default value to be returned if the property was not
	 *            found.
	 */
	public String getString(String key, String defaultValue) {
		String result = defaultValue;
		if (cfgProperties.containsKey(key)) {
			result = cfgProperties.getProperty(key);
		}
		return result;
	}

	/**
	 * Return an integer-based configuration property that has a default value.
	 * 
	 * @param key
	 *            The key of the property to be returned
	 * @param defaultValue
	 *            The default value to be returned if the property was not
	 *            found.
	 */
	public int getInteger(String key, int defaultValue) {
		int result = defaultValue;
		String intString = getString(key, null);
		if (intString != null) {
			// A value that is not an integer throws NumberFormatException instead of returning the
			// default.
			result = Integer.parseInt(intString);
		}
		return result;
	}

	/**
	 * Return an boolean-based configuration property that has a default value.
	 * 
	 * @param key
	 *            The key of the property to be returned
	 * @param defaultValue
	 *            The default value to be returned if the property was not
	 *            found.
	 */
	public boolean getBoolean(String key, boolean defaultValue) {
		boolean result = defaultValue;
		String booleanString = getString(key, null);
		if (booleanString != null) {
			// Only "true", in any case, gives true. Any other present value gives false, not the
			// default.
			result = Boolean.parseBoolean(booleanString);
		}
		return result;
	}

	private void loadConfigurationProperties() {
		File configurationFile = null;

		// Determine if there is a configuration file
		ICCLConfiguration cfg = CCLConfigurationFactory.getInstance();

		// config path to ../configuration/queryupgrade.properties
		String configurationDirString = cfg
				.resolveEffectivePath("../configuration");
		File configurationDir = new File(configurationDirString);
		// Without the directory, or when the file cannot be read, the properties stay empty and
		// every getter returns its default.
		if (configurationDir.isDirectory()) {
			configurationFile = new File(configurationDir,
					"queryupgrade.properties");
		}

		// Load the property file
		cfgProperties = new Properties();
		if (configurationFile != null && configurationFile.isFile()) // only try to load it if it is a file.
		{
			try (InputStream inputStream = new FileInputStream(configurationFile)) {
				cfgProperties.load(inputStream);
			} catch (IOException e) {
				// the properties stay empty if the file can't be read
			}
		}
	}

	private Properties cfgProperties = null;
}
