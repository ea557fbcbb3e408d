package fileaccess;

import java.io.File;

/** The size of a file in bytes, 0 for a missing file. */
public class FileAccess
{
	public static long length(File f)
	{
		return f.length();
	}
}
