/*
 * Builds storage paths for downloaded images and media, copies streams and assets into files,
 * deletes, purges and measures directory trees, and unpacks tar archives. Path builders put a
 * format-dependent relative path under PhotoManager's image storage root and create the parent
 * directory before returning. Stream writers and tarExtract report progress through
 * sendProgressMessage as Handler messages carrying a percentage. The stream writers and tarExtract
 * close the streams passed to them, and writeInputStreamToFile can stop early through a
 * TaskKillSwitch.
 */
package com.garsavex.helpers;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.garsavex.R;
import com.garsavex.image.PhotoManager;
import com.garsavex.models.Language;
import com.garsavex.network.api.ImageFormat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Locale;
import java.util.Scanner;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

public class StorageHelper {

	/**
	 * Both limits are decimal millions, ten and fifty million; no method in this class reads them.
	 */
	public static final long SPACE_UPPER_BOUND_LOW = 10 * 1000 * 1000;
	public static final long SPACE_UPPER_BOUND_CRITICAL = 50 * 1000 * 1000;
	public static final String IMAGE_PATH_PART = ".img";
	public static final String MEDIA_PATH_PART = ".media";
	public static final String CHAPTER_MEDIA_PATH_PART = ".chaptermedia";
	/**
	 * Arguments are base folder, id modulo 100 as two digits, full id, and format; cityId 1234
	 * with no format gives ".img/34/1234-full", and cityId 7 gives ".img/07/7-full".
	 */
	public static final String PHOTO_PATH_FORMAT = "%1$s/%2$02d/%3$d-%4$s";
	public static final String EXT_PHOTO_PATH_FORMAT = "%1$s/%2$s/%3$s/%4$s-%5$s";
	/**
	 * Thirty-two KiB; used as the buffer size of the buffered streams and the tar read buffer, and
	 * ten times this for the tar input buffer.
	 */
	public static final int BUFFERED_STREAM_DEFAULT_SIZE = 32768;
	public static final String MAPS_PATH_PREFIX = ".maps/guide-";
	public static final String MAPS_OFFLINE_STORAGE = ".offline";
	public static final String OSMDROID_MAPS_DIRECTORY = ".maps";

	public static File preparePhotoPath(Context context, int cityId, ImageFormat imageFormat) {
		Formatter formatter = new Formatter();
		// A null imageFormat falls back to the literal "full", so each format gets its own file
		// next to the others.
		String path = formatter.format(PHOTO_PATH_FORMAT, IMAGE_PATH_PART, cityId % 100, cityId, imageFormat != null ? imageFormat.toString() : "full").toString();
		String absolutePath = new File(PhotoManager.getImageStoragePath(), path).getAbsolutePath();
		File photoPath = new File(absolutePath);
		createParentDir(photoPath);
    formatter.close();
		return photoPath;
	}

	public static File preparePhotoPath(Context context, String guideGuid,
			ImageFormat imageFormat) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		// The guide GUID is hashed to 32 uppercase hex characters; its first two characters pick
		// the subfolder, which spreads files over up to 256 folders.
		String guid = generateIdentifier(guideGuid);
		Formatter formatter = new Formatter();
		String path = formatter.format(EXT_PHOTO_PATH_FORMAT, IMAGE_PATH_PART,
				context.getString(R.string.misc_photos_folder),
				guid.substring(0, 2), guid, imageFormat != null ? imageFormat
						.toString() : "full").toString();
		String absolutePath = new File(PhotoManager.getImageStoragePath(), path).getAbsolutePath();
		File photoPath = new File(absolutePath);
		createParentDir(photoPath);
    formatter.close();
		return photoPath;
	}

	public static File prepareMediaPath(Context context, int guideId, ImageFormat imageFormat) {
		File mediaPath = getMediaPath(context, guideId, imageFormat);
		createParentDir(mediaPath);
		return mediaPath;
	}

	public static File prepareChapterMediaPath(Context context, Language language, int guideId, int chapterId, ImageFormat imageFormat) {
		File mediaPath = getChapterMediaPath(context, language, guideId, chapterId, imageFormat);
		createParentDir(mediaPath);
		return mediaPath;
	}

	public static File getMediaPath(Context context, int guideId, ImageFormat imageFormat) {
		Formatter formatter = new Formatter();
		String path = formatter.format(PHOTO_PATH_FORMAT, MEDIA_PATH_PART, guideId % 100, guideId, imageFormat != null ? imageFormat.toString() : "full").toString();
		String absolutePath = new File(PhotoManager.getImageStoragePath(), path).getAbsolutePath();
    formatter.close();
		return new File(absolutePath);
	}

	private static File getChapterMediaPath(Context context, Language language, int guideId, int chapterId, ImageFormat imageFormat) {
		Formatter formatter = new Formatter();
		// Example: guideId 5, chapterId 312 and no format gives
		// ".chaptermedia/5/<language>/12/312-full", where the language part is the Language
		// value's string form.
		String path = formatter.format(PHOTO_PATH_FORMAT, getChapterMediaBasePathPart(language, guideId), chapterId % 100, chapterId, imageFormat != null ? imageFormat.toString() : "full").toString();
		String absolutePath = new File(PhotoManager.getImageStoragePath(), path).getAbsolutePath();
    formatter.close();
		return new File(absolutePath);
	}

	private static String getChapterMediaBasePathPart(Language language, int guideId) {
		return String.format(Locale.US, "%s/%d/%s", CHAPTER_MEDIA_PATH_PART, guideId, language);
	}

	public static void copyAsset(Context context, File target, String assetName) throws IOException {
		writeStream(context.getAssets().open(assetName), target);
	}

	public static void writeStream(InputStream in, File target) throws IOException {
		long start = System.nanoTime();
		OutputStream os = null;
		try {

		// Any old file is removed and a fresh one created first, so a failure here aborts with
		// IOException before anything is written.
		if (target.exists() && !target.delete()) {
			throw new IOException("Could not delete old file at: " + target.getAbsolutePath());
		}
		createParentDir(target);
		if (!target.createNewFile()) {
			throw new IOException("Could not create new file at: " + target.getAbsolutePath());
		}
		os = new FileOutputStream(target);

		ReadableByteChannel inputChannel = Channels.newChannel(in);
		WritableByteChannel outputChannel = Channels.newChannel(os);

		// Closing the channels afterwards also closes the underlying streams; the finally block
		// still closes both, even when the copy throws.
		fastChannelCopy(inputChannel, outputChannel);

		inputChannel.close();
		outputChannel.close();
		} finally {
			in.close();
			if (os != null) {
				os.close();
			}
		}

		// Logged only after a copy that did not throw.
		TwLog.i(StorageHelper.class, "Wrote stream to " + target + " in " + (System.nanoTime() - start) + " ns.");
	}

	public static void copyFile(File source, File target) throws IOException {
		writeStream(new FileInputStream(source), target);
	}

	private static void fastChannelCopy(ReadableByteChannel src, WritableByteChannel dest) throws IOException {
		// A 16 KiB direct buffer is reused for every read.
		ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024);
		while (src.read(buffer) != -1) {
			buffer.flip();
			dest.write(buffer);
			// write may take only part of the buffer; compact keeps the unwritten bytes at the
			// front so the next read appends after them.
			buffer.compact();
		}
		// After end of input, bytes may remain from the last partial write, so the buffer is
		// drained until empty.
		buffer.flip();
		while (buffer.hasRemaining()) {
			dest.write(buffer);
		}
	}

	/**
	 * A null file is ignored, and a failed mkdirs is only logged, so the caller finds out when it
	 * later opens the file.
	 */
	public static void createParentDir(File file) {
		if (file != null) {
			File parent = file.getParentFile();
			if (parent == null) {
				TwLog.i(StorageHelper.class, "File " + file.getAbsolutePath() + " does not have a parent");
			} else {
				if (!(parent.exists() || parent.mkdirs())) {
					TwLog.w(StorageHelper.class, "Cannot create parent directory: " + parent.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Null or missing input counts as success. Progress messages go out once per direct child
	 * only; nested calls send none, so with four children the handler gets 25, 50, 75 and 100
	 * percent.
	 */
	public static boolean deleteDirectory(File toBeDeleted, boolean shouldSendProgressMessages, Handler progressMessageHandler, int progressMessageType, Object messagePayload) {
		if(toBeDeleted == null) {
			return true;
		}

		if(!toBeDeleted.exists()) {
			return true;
		}

		File[] allContents = toBeDeleted.listFiles();
		for (int i = 0; i < allContents.length; i++) {
			File file = allContents[i];
			if (file.isDirectory()) {
				deleteDirectory(file, false, null, 0, null);
			} else {
				file.delete();
			}

			if (shouldSendProgressMessages) {
				sendProgressMessage(progressMessageHandler, progressMessageType, i + 1, allContents.length, messagePayload);
			}
		}
		// The result reflects only the delete of this directory, which the file system refuses
		// while any child remains.
		return toBeDeleted.delete();
	}

	/**
	 * Deletes a single file or directory. Use <code>deleteDirectory</code> for a recursive delete with progress messages.
	 * @param toBeDeleted file or directory to be deleted
	 * @return for directories, true if deletion was successful; for single files always false.
	 */
	public static boolean deleteFileOrDir(File toBeDeleted) {
		boolean wasDeleted = false;

		try {
			if (toBeDeleted.isDirectory()) {
				// Exceptions from either branch are caught below and logged, so callers only see
				// the boolean.
				wasDeleted = deleteDirectory(toBeDeleted, false, null, 0, null);
			} else {
				if (!toBeDeleted.delete()) {
					TwLog.w(StorageHelper.class, "Could not delete file: " + toBeDeleted);
				}
			}
		} catch (Exception e) {
			TwLog.w(StorageHelper.class, "Error while deleting files!");
			e.printStackTrace();
		}

		return wasDeleted;
	}

	/**
	 * Delete a File or Directory in a separate thread.
	 * @param toBeDeleted File or Directory to be deleted
	 */
	public static void deleteFileOrDirAsync(File toBeDeleted) {
		Thread deleteFileOrDirectoryThread = new DeleteFileOrDirectoryThread(toBeDeleted);
		deleteFileOrDirectoryThread.start();
	}

	/**
	 * Empties the directory but keeps it; each subdirectory is emptied by recursion before its own
	 * delete.
	 */
	public static void purgeDirectory(File directory) {
		if (directory != null) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						purgeDirectory(file);
					}
					file.delete();
				}
			}
		}
	}

	public static long freeBytesInPath(File directory) {
		long availableFileSize = 0;

		try {
			StatFs file_size = new StatFs(directory.getAbsolutePath());
			// Both factors are widened to long before multiplying, since for example 4096 bytes
			// times 1,000,000 blocks exceeds the int range; any exception yields 0.
			availableFileSize = ((long) file_size.getBlockSize()) * ((long) file_size.getFreeBlocks());
		} catch (Exception e) {
			TwLog.e(StorageHelper.class, "could not determine free space with " + directory, e);
		}

		return availableFileSize;
	}

	/**
	 * Sums file lengths over the whole tree; a plain file returns its own length.
	 */
	public static long getSizeBytesRecursive(File path) {
		if (path.isDirectory()) {
			long size = 0;
			for (File file : path.listFiles()) {
				size += getSizeBytesRecursive(file);
			}
			return size;
		}
		else {
			return path.length();
		}
	}

	/**
	 * writeInputStreamToFile calls only shouldKill and getExceptionMessage.
	 */
	public static interface TaskKillSwitch {
		public void killIfRequired() throws IllegalStateException;
		public boolean shouldKill();
		public String getExceptionMessage();
	}

	public static void writeInputStreamToFile(InputStream input, File target, long totalBytesOfFile,
											  Handler progressMessageHandler, int messageType, Object messagePayload, TaskKillSwitch killSwitch) throws IOException {

        /*
         * Clean up before writing.
         */
		sendProgressMessage(progressMessageHandler, messageType, 0, totalBytesOfFile, messagePayload);
		// Unlike writeStream, the file is not created here; FileOutputStream creates it below.
		if (target.exists() && !target.delete()) {
			throw new IOException("Could not delete existing file: " + target.getPath());
		}
		createParentDir(target);

        /*
         * Write stream.
         */
		OutputStream output = new FileOutputStream(target);
		try {

		BufferedOutputStream bufferedOutput = new BufferedOutputStream(output, BUFFERED_STREAM_DEFAULT_SIZE);
		BufferedInputStream bufferedInputStream = new BufferedInputStream(input, BUFFERED_STREAM_DEFAULT_SIZE);
		long totalBytesWritten = 0;
		byte buffer[] = new byte[2048];
		int bytesRead;

		boolean wasKilled = false;
		// Each read moves up to 2048 bytes, and the kill switch is polled once per read before
		// writing.
		while ((bytesRead = bufferedInputStream.read(buffer)) > 0) {
			if (killSwitch != null && killSwitch.shouldKill()) {
				wasKilled = true;
				break;
			}

			bufferedOutput.write(buffer, 0, bytesRead);
			totalBytesWritten += bytesRead;

			// Integer division counts whole 4 KiB units written, and a message goes out while that
			// count ends in zero: after 2048 bytes the count is 0 and a message goes out, after
			// 4096 it is 1 and none does, after 40960 it is 10 and one goes out again.
			if ((int) (totalBytesWritten / 4096) % 10 == 0) {
				sendProgressMessage(progressMessageHandler, messageType, totalBytesWritten, totalBytesOfFile, messagePayload);
			}
		}

		// A killed write closes the streams and throws, leaving the partial file on disk and
		// sending no final progress message.
		if (wasKilled) {
			bufferedOutput.close();
			bufferedInputStream.close();
			throw new IllegalStateException(killSwitch.getExceptionMessage());
		} else {
			bufferedOutput.flush();
			bufferedOutput.close();
			bufferedInputStream.close();

			// The final message reports the expected total as complete, whatever number of bytes
			// was actually written.
			sendProgressMessage(progressMessageHandler, messageType, totalBytesOfFile, totalBytesOfFile, messagePayload);
		}
		} finally {
			output.close();
			input.close();
		}
	}

	public static void tarExtract(InputStream input, File targetDirectory, long sizeOfInput,
								  Handler progressMessageHandler, int messageType, Object messagePayload, FileRenamer fileRenamer) throws IOException, Exception {
		long progress = 0;
		// One message per 2 percent of the input size: 1,000,000 bytes gives a step of 20,000;
		// inputs under 50 bytes give 0, which the check below skips.
		long progressIncrementThreshold = sizeOfInput / 50;
		TarInputStream mTarInputStream = new TarInputStream(new BufferedInputStream(input, 10 * BUFFERED_STREAM_DEFAULT_SIZE));
		TarEntry entry;
		byte[] buffer = new byte[BUFFERED_STREAM_DEFAULT_SIZE];
		int count;
		targetDirectory.mkdirs();
		String targetDirectoryPath = targetDirectory.getCanonicalPath();

		try {
		while ((entry = mTarInputStream.getNextEntry()) != null) {
			File target;
			if(fileRenamer == null) {
				target = new File(targetDirectory, entry.getName());
			} else {
				// Renaming happens before the containment check, so renamed names are checked too,
				// and any exception from the renamer propagates.
				target = new File(targetDirectory, fileRenamer.doRename(entry.getName()));
			}
			// Reject entries that would be written outside of the target directory
			String targetPath = target.getCanonicalPath();
			// Canonical paths resolve ".." and links, so an entry such as "../x" lands outside and
			// aborts the whole extraction with IOException.
			if (!targetPath.equals(targetDirectoryPath) && !targetPath.startsWith(targetDirectoryPath + File.separator)) {
				mTarInputStream.close();
				throw new IOException("Tar entry outside of target directory: " + entry.getName());
			}
			if (!entry.isDirectory()) {
				// Parent directories are not created here; a file entry relies on its folder
				// existing, for example from an earlier directory entry.
				OutputStream os = new FileOutputStream(target);
				try {
				while (true) {
					count = mTarInputStream.read(buffer, 0, buffer.length);
					if (count == -1) {
						os.close();
						sendProgressMessage(progressMessageHandler, messageType, progress, sizeOfInput, messagePayload);
						break;
					}
					for (int i = 0; i < count; i++) {
						// Only file content bytes are counted, not tar headers or padding, so
						// progress compared with sizeOfInput may stay below 100.
						progress++;

						if (progressIncrementThreshold > 0 && progress % progressIncrementThreshold == 0) {
							sendProgressMessage(progressMessageHandler, messageType, progress, sizeOfInput, messagePayload);
						}
					}
					os.write(buffer, 0, count);
				}
				} finally {
					os.close();
				}
			} else {
				target.mkdir();
			}
		}
		} finally {
			mTarInputStream.close();
		}
	}

	/**
	 * A null handler makes this a no-op; with a non-positive total only what and obj are set, arg1
	 * and arg2 stay unset.
	 */
	public static void sendProgressMessage(Handler progressMessageHandler, int messageType, long currentProgress, long totalSize, Object payload) {
		if (progressMessageHandler != null) {
			Message msg = progressMessageHandler.obtainMessage();
			msg.what = messageType;
			if(totalSize > 0) {
				// Example: 3,000 of 12,000 gives 25, sent as arg1 with arg2 fixed at 100.
				int percentage = (int) ((currentProgress * 100L) / totalSize);
				msg.arg1 = percentage;
				msg.arg2 = 100;
			}
			msg.obj = payload;
			progressMessageHandler.sendMessage(msg);
		}
	}

	private static String generateIdentifier(String guideGuid) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		byte[] bytesOfMessage = guideGuid.getBytes("UTF-8");

		MessageDigest md = MessageDigest.getInstance("MD5");
		byte[] thedigest = md.digest(bytesOfMessage);
		return toHex(thedigest);
	}

	private static String toHex(byte[] bytes) {
		BigInteger bi = new BigInteger(1, bytes);
		// The width is two hex digits per byte with zero padding, so leading zero bytes keep their
		// digits; a 16-byte MD5 digest always gives 32 uppercase characters.
		return String.format("%0" + (bytes.length << 1) + "X", bi);
	}

	/**
	 * Runs deleteFileOrDir once on its own thread; the result is discarded, so callers get no
	 * success signal.
	 */
	private static class DeleteFileOrDirectoryThread extends Thread {

		private File mFileOrDirToDelete;

		public DeleteFileOrDirectoryThread(File fileOrDirToDelete) {
			mFileOrDirToDelete = fileOrDirToDelete;
		}

		@Override
		public void run() {
			deleteFileOrDir(mFileOrDirToDelete);
		}
  }

  /**
   * Turns an input stream into a string object.
   * @param inputStream Input stream to be transformed.
   * @return String object, or an empty string if the stream has no content.
   */
  public static String inputStreamToString(InputStream inputStream) {
    // The "\\A" delimiter matches only at input start, so the whole stream comes back as a single
    // token.
    @SuppressWarnings("resource")
    Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
    String streamContents = s.hasNext() ? s.next() : "";
    try {
      inputStream.close();
    } catch (IOException e) {
      TwLog.w(StorageHelper.class, "Could not close input stream!", e);
    }
    return streamContents;
  }

	/**
	 * Read out an asset file from Android assets to a string. Uses UTF-8 encoding.
	 * @param assetManager AssetManager instance.
	 * @param fileName Name of the file.
	 * @return File contents as a string or null on error.
	 */
	public static String readStringAsset(AssetManager assetManager, String fileName) {
		try {
			StringBuilder script = new StringBuilder();
			InputStream is = assetManager.open(fileName);
			BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));

			String line;
			// readLine drops line terminators and lines are appended as they are, so the returned
			// text has no line breaks.
			while ((line = in.readLine()) != null) {
				script.append(line);
			}
			in.close();
			return script.toString();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

  /**
   * Supplied to tarExtract to map each entry name to the relative path it is written under.
   */
  public static interface FileRenamer {
    public String doRename(String fileName) throws Exception;
  }

}
