package fileutil;

import java.io.File;

/** The size of a file in bytes, 0 for a missing file. */
public class FileLength
{
	public static long get(File f)
	{
		return f.length();
	}
}
