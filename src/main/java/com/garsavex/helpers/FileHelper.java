/*
 * Provides static helpers that read a Properties file from the app assets and read or write a
 * single Java-serialized object in a File. Each helper reports an I/O failure through its return
 * value, null or false, after printing the stack trace, rather than throwing IOException.
 */
package com.garsavex.helpers;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Properties;

/**
 * Helper for file io operations.
 */
public class FileHelper
{
	public static Properties loadProperties(Context context, String propertiesFile)
	{
		Properties properties;
		try
		{
			InputStream inputStream = context.getResources().getAssets().open(propertiesFile);

			properties = new Properties();

			try
			{
				properties.load(inputStream);
			}
			finally
			{
				inputStream.close();
			}

			TwLog.d(FileHelper.class, "The properties are now loaded: " + properties);
		}
		catch(IOException e)
		{
			TwLog.e(FileHelper.class, "Failed to open property file " + propertiesFile);

			e.printStackTrace();

			properties = null;
		}

		return properties;
	}

	public static Object loadObject(File file)
	{
		Object result = null;

		// A missing file gives null, and so does any exception while reading, including a stored
		// class that cannot be found.
		if(file.exists())
		{
			ObjectInputStream ois = null;

			try
			{
				ois = new ObjectInputStream(new FileInputStream(file));

				result = ois.readObject();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(ois != null)
				{
					try
					{
						ois.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return result;
	}

	public static boolean writeObject(Object object, File file)
	{
		boolean result = false;

		if(file != null && object != null)
		{
			boolean canWrite = true;

			// Any existing file is deleted before writing. The method returns false if that delete
			// fails, if either argument is null, or if an IOException occurs.
			if(file.exists())
			{
				canWrite = file.delete();
			}

			if(canWrite)
			{
				try
				{
					FileOutputStream fos = new FileOutputStream(file);
					try
					{
						ObjectOutputStream oos = new ObjectOutputStream(fos);
						oos.flush();
						oos.writeObject(object);
						oos.flush();
						oos.close();

						result = true;
					}
					finally
					{
						fos.close();
					}
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return result;
	}
}
