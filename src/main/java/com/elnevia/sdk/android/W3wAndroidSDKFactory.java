package com.elnevia.sdk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.elnevia.apiinstance.ResourceApiInstance;
import com.elnevia.apiinstance.ResourceProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Loads the SDK for one language from the app's assets (folder elnevia/) on a background thread;
 * the listener is told on the main thread.
 */
public class W3wAndroidSDKFactory {
  private static final String ROOT = "elnevia/";

  private final Context context;
  private final String language;
  private final W3wLoadedListener listener;

  public W3wAndroidSDKFactory(Context context, String language, W3wLoadedListener listener) {
    this.context = context;
    this.language = language;
    this.listener = listener;
  }

  public void init() {
    final Handler mainThread = new Handler(Looper.getMainLooper());
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          final W3wAndroidSDK sdk = new W3wAndroidSDK(new ResourceApiInstance(language, new AssetResources()));
          mainThread.post(new Runnable() {
            @Override
            public void run() {
              listener.loaded(sdk);
            }
          });
        } catch (final Exception e) {
          mainThread.post(new Runnable() {
            @Override
            public void run() {
              listener.fail(e);
            }
          });
        }
      }
    }, "elnevia-init").start();
  }

  /** The data in assets/elnevia. */
  private class AssetResources implements ResourceProvider {
    private final AssetManager assets = context.getAssets();

    @Override
    public InputStream open(String path) throws IOException {
      return assets.open(ROOT + path);
    }

    @Override
    public String[] list(String folder) throws IOException {
      return assets.list(ROOT + folder);
    }

    /** Assets can't be read at random: the file is copied to a temporary file, which is removed
     * once opened (the open file stays readable). */
    @Override
    public RandomAccessFile openAsRandomAccessFile(String path) throws IOException {
      File copy = File.createTempFile("elnevia", null, context.getCacheDir());
      try {
        InputStream in = open(path);
        OutputStream out = new FileOutputStream(copy);
        try {
          byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
          }
        } finally {
          out.close();
          in.close();
        }
        return new RandomAccessFile(copy, "r");
      } finally {
        copy.delete();
      }
    }
  }
}
