// Stand-in: a small working replacement for the outside configuration API, with only the member
// that QueryUpgradeProperties calls.
package com.cognos.cclcfgapi;

public interface ICCLConfiguration {

	/**
	 * Resolves a path relative to the installation's bin folder and returns it absolute; an
	 * absolute path is returned as it is.
	 */
	String resolveEffectivePath(String path);
}
