package com.elnevia.apiinstance;

import java.io.IOException;
import java.io.InputStream;

/**
 * The data files, by path relative to the data root (e.g. "att/master.w3w").
 */
public interface AssetProvider {
  InputStream open(String path) throws IOException;

  /** Names of the files in a folder of the data. */
  String[] list(String folder) throws IOException;
}
