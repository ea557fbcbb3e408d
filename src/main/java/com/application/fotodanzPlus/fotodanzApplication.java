package com.application.fotodanzPlus;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.application.common.AppPaths;

import java.io.File;

public class fotodanzApplication extends Application{
	
	/** Contexto de la aplicacion */
	private static fotodanzApplication instance;
	
	/* (non-Javadoc)
	 * @see android.app.Application#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	
	public fotodanzApplication() {
        // Set in the constructor, so getContext works before onCreate; it returns null until the
        // application object exists.
        instance = this;
    }

	/** Devuelve el contexto de la aplicación */
    public static Context getContext() {
        return instance;
    }
	/*
	 * (non-Javadoc)
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		File file;
		// create the animations dir if it doesn't exist
		file = new File(AppPaths.animationsDir);
		// mkdirs also creates any missing parent directories; an existing directory is left as it
		// is.
		if(!file.exists()) file.mkdirs();
		// create the cache dir if it doesn't exist
		file = new File(AppPaths.cacheDir);
		if(!file.exists()) file.mkdirs();
		// create the thumbnails dir if it doesn't exist
		file = new File(AppPaths.thumbnailsDir);
		if(!file.exists()) file.mkdirs();
		// create the backgrounds dir if it doesn't exist
		file = new File(AppPaths.backgroundsDir);
		if(!file.exists()) file.mkdirs();
	}
	
	public static String getVersionName() {
		Context context = fotodanzApplication.getContext();
		PackageInfo pinfo;
		try {
			// Example: versionName "1.4" and versionCode 12 give "fdp_1.4.12"; a lookup failure
			// returns null instead.
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			StringBuilder version = new StringBuilder();
			version.append("fdp_");
			version.append(pinfo.versionName);
			version.append(".");
			version.append(String.valueOf(pinfo.versionCode));
    		return version.toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

}
