package com.garsavex.database;

import java.io.Serializable;

/**
 * Each constant holds a file name pattern whose %s takes a suffix, the asset copied when the file
 * is missing, and whether external storage is allowed. All three share one asset.
 */
public enum DatabaseType implements Serializable {

	/**
	 * Database that holds guide data.
	 */
	GUIDES("guidedata%s.sqlite", "initial_guidedata.sqlite", true),

	/**
	 * Database that holds facility data.
	 */
	FACILITIES("facilities%s.sqlite", "initial_guidedata.sqlite", true),

	/**
	 * Core database; not allowed on external storage.
	 */
	CORE("core%s.sqlite", "initial_guidedata.sqlite", false);

	public final boolean allowExternalStorage;
	private String fileName;
	private String assetFileName;

	public String getFileNamePattern() {
		return fileName;
	}

	public String getAssetFileName() {
		return assetFileName;
	}

	DatabaseType(String fileName, String assetName, boolean allowExternalStorage) {
		this.allowExternalStorage = allowExternalStorage;
		this.fileName = fileName;
		this.assetFileName = assetName;
	}
}
