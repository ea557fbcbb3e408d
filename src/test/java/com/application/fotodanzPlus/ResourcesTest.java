/*
 * Checks that the app's resources load and that its manifest declares the wallpaper service, all
 * under Robolectric. The first test walks the generated R classes by reflection, inflating each
 * layout and decoding each drawable whose name lacks the state_ prefix. The second asks the
 * package manager which services in this package answer the wallpaper action.
 */
package com.application.fotodanzPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's resources and manifest as the screens load them. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest
{
	@Test
	public void everyLayoutInflatesAndEveryDrawableDecodes() throws Exception
	{
		// A platform theme lets layouts that use theme attributes resolve them while inflating.
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Material_Light);
		// The parent only lends layout parameters: with attachToRoot false, nothing is added to
		// it.
		FrameLayout parent = new FrameLayout(context);
		// Each public static int field of R.layout is one layout; getInt(null) reads its id, and
		// the field name labels any failure.
		for (Field f : R.layout.class.getFields())
			assertNotNull(f.getName(), LayoutInflater.from(context).inflate(f.getInt(null), parent, false));
		// The buttons and wheels decode their images with BitmapFactory, which gives null for an XML drawable.
		for (Field f : R.drawable.class.getFields())
			if (!f.getName().startsWith("state_"))
				assertNotNull(f.getName(), BitmapFactory.decodeResource(context.getResources(), f.getInt(null)));
	}

	@Test
	public void wallpaperServiceIsDeclared()
	{
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent intent = new Intent("android.service.wallpaper.WallpaperService").setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// GET_META_DATA fills serviceInfo.metaData, which the last assertion reads; setPackage
		// leaves out services of other packages.
		List<ResolveInfo> services = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
		assertEquals(1, services.size());
		assertEquals("com.application.common.PlayerWallpaperService", services.get(0).serviceInfo.name);
		assertEquals("android.permission.BIND_WALLPAPER", services.get(0).serviceInfo.permission);
		assertEquals(R.xml.wallpaper, services.get(0).serviceInfo.metaData.getInt("android.service.wallpaper"));
	}
}
