package com.application.common;

/** The album and thumbnail folders of AppPaths, under the names ThumbnailAdapter and AnimationLoadTask use. */
public class StoragePaths
{
	public static String	animationsDir	= AppPaths.animationsDir;
	public static String	thumbnailsDir	= AppPaths.thumbnailsDir;
}
