package fileutil;

import java.io.File;

/** The size of a file in bytes, 0 for a missing file. */
public class FileUtil
{
	public static long getLength(File f)
	{
		return f.length();
	}
}
