package games.my.mrgs.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileUtils
{
	/**
	 * Creates directory.
	 *
	 * @param rootPath      directory path
	 * @return              true if directory was created successfully OR did exist.
	 */
	public static boolean createDir(String rootPath)
	{
		// A separator is always prepended; for an already absolute path File collapses the doubled
		// leading separator.
		File folder = new File(File.separator + rootPath);
		return folder.exists() || folder.mkdirs();
	}
	/**
	 * checks file or folder for existence
	 *
	 * @param path  path of file or folder
	 * @return      true if file exists
	 */
	public static boolean fileExists(String path)
	{
		File f = new File(path);
		return f.exists();
	}
	public static String getAuthDir()
	{
		String dir = getAppDataPath() + "mrgsauth/";

		// The result of createDir is not checked, so the path is returned even if the directory
		// could not be made.
		if(!fileExists(dir)) createDir(dir);

		return dir;
	}

	public static String getServiceDir()
	{
		String dir = getAppDataPath() + "mrgservice/";

		if(!fileExists(dir)) createDir(dir);

		return dir;
	}

	/**
	 * @return      writable path of the application context
	 */
	public static String getAppDataPath()
	{
		return getWritableAppPath(MRGService.getAppContext());
	}

	/**
	 * @return      "Documents" folder inside the app data directory if it can be created,
	 *              else the app data directory; empty string if unavailable
	 */
	public static String getWritableAppPath(Context pContext)
	{
		if(pContext == null)
		{
			MRGSLog.printStackTrace("MRGSFileManager.getWritableAppPath");
            return "";
		}

		final String dataDirName = "Documents";

		final ApplicationInfo appInfo = pContext.getApplicationInfo();
		if(appInfo == null) return "";

		String rootPath = appInfo.dataDir + File.separator;
		String relativePath = dataDirName + File.separator;
		// Falls back to the data directory itself when Documents cannot be created. Both forms end
		// with a separator, so callers append names directly.
		if(FileUtils.createDir(rootPath + relativePath)) rootPath = rootPath + relativePath;

		return rootPath;
	}

	public static byte[] readBytes(final File file)
	{
		// A null or missing file gives null, as does any read error.
		if(file == null || !file.exists()) return null;

		byte[] result = null;
		// The whole file is read into one array sized by the file length cast to int.
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			result = new byte[(int)raf.length()];
			raf.read(result);
		}
		catch(IOException exc)
		{
			Log.e("MRGService", exc.getMessage(), exc);
			return null;
		}

		return result;
	}

	public static byte[] readBytes(final String path)
	{
		return readBytes(new File(path));
	}

	public static boolean writeBytes(final byte[] data, final File file)
	{
		FileOutputStream fout = null;
		try
		{
			// FileOutputStream truncates an existing file before writing.
			fout = new FileOutputStream(file);
		}
		catch(FileNotFoundException exc)
		{
			MRGSLog.error("MRGService", exc);
			return false;
		}

		try
		{
			fout.write(data);
			fout.close();
		}
		catch(IOException exc)
		{
			Log.e("MRGService", exc.getMessage(), exc);
			IoUtils.closeQuietly(fout);
			return false;
		}

		return true;
	}

	public static boolean writeBytes(final byte[] data, final String path)
	{
		return writeBytes(data, new File(path));
	}

}
