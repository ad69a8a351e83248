package com.elnevia.apiinstance;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Data files that can also be read at random (the reverse geocoder's kd-tree).
 */
public interface ResourceProvider extends AssetProvider {
  RandomAccessFile openAsRandomAccessFile(String path) throws IOException;
}
