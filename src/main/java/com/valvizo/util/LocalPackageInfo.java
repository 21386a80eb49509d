/*
 * A plain holder pairing a package name with a version name; both stay null until their setters
 * are called.
 */
package com.valvizo.util;

// An installed game: its package name and version name.
public class LocalPackageInfo {
	private String packageName = null;
	private String version = null;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
