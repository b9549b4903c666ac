// Stand-in: a small working replacement for the outside configuration API. The bin folder is
// taken from the system property v4tov5.bin.dir, else from the working directory.
package com.cognos.cclcfgapi;

import java.io.File;

public class CCLConfigurationFactory {

	public static final String BIN_DIR_PROPERTY = "v4tov5.bin.dir";

	public static ICCLConfiguration getInstance() {
		final File binDir = new File(System.getProperty(BIN_DIR_PROPERTY, System.getProperty("user.dir")));
		return new ICCLConfiguration() {
			public String resolveEffectivePath(String path) {
				File file = new File(path);
				if (!file.isAbsolute()) {
					file = new File(binDir, path);
				}
				return file.getAbsolutePath();
			}
		};
	}
}
