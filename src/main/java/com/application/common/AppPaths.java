package com.application.common;

import android.content.Context;

import com.application.fotodanzPlus.fotodanzApplication;

import java.io.File;

/**
 * The app's folders and server addresses. Folders end with a path separator. Several names
 * that the screens use stand for one folder each: the album (animationsDir, albumDir,
 * outputDir), the thumbnails, the saved sounds, the work and temporary files, and the wallpapers.
 * serverUrl comes from the system property app.serverUrl, so that runs and tests can
 * point it at a server on this machine.
 */
public class AppPaths
{
	public static String	serverUrl;
	public static String	ourFotodanzUrl;
	public static String	ourImageUrl;

	public static String	storageDir;
	public static String	animationsDir;
	public static String	albumDir;
	public static String	outputDir;
	public static String	thumbnailsDir;
	public static String	thumbnailDir;
	public static String	thumbsPath;
	public static String	audioDir;
	public static String	soundDir;
	public static String	savedAudioDir;
	public static String	musicPath;
	public static String	tempDir;
	public static String	captureDir;
	public static String	animationDir;
	public static String	basePath;
	public static String	workFolder;
	public static String	workDir;
	public static String	gifDir;
	public static String	alternatesPath;
	public static String	cacheDir;
	public static String	backgroundsDir;
	public static String	wallpapersPath;
	public static String	crashDir;

	static
	{
		init();
	}

	/** Sets every field from the application's storage folder and creates the folders. */
	public static void init()
	{
		serverUrl = System.getProperty("app.serverUrl", "http://localhost:8080");
		ourFotodanzUrl = ourImageUrl = serverUrl + "/";

		Context context = fotodanzApplication.getContext();
		File base = context == null ? new File(System.getProperty("java.io.tmpdir"), "app") : context.getExternalFilesDir(null);
		if (base == null) base = context.getFilesDir();
		storageDir = crashDir = base.getAbsolutePath() + "/";
		animationsDir = albumDir = outputDir = storageDir + "animations/";
		thumbnailsDir = thumbnailDir = thumbsPath = storageDir + "thumbnails/";
		audioDir = soundDir = savedAudioDir = musicPath = storageDir + "audio/";
		tempDir = captureDir = animationDir = basePath = workFolder = workDir = gifDir = alternatesPath = storageDir + "work/";
		cacheDir = storageDir + "cache/";
		backgroundsDir = wallpapersPath = storageDir + "backgrounds/";

		for (String dir : new String[] { animationsDir, thumbnailsDir, audioDir, workDir, cacheDir, backgroundsDir })
			new File(dir).mkdirs();
	}
}
