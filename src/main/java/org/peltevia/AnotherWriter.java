/*
 * Sets up process-wide values when the application starts: onCreate stores the application as a
 * static context, derives pixel sizes from a one-dp value, picks a grid item width from the screen
 * size class, sets a default limit and decodes one bitmap for reuse. Other code reads these as
 * public static fields, so appContext and the boxed Float sizes stay null until onCreate has run.
 */
package org.peltevia;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.umeng.analytics.MobclickAgent;

import org.peltevia.utils.CommonUtils;
import org.peltevia.utils.DimenUtils;

public class AnotherWriter extends Application {
	public static Context appContext;

	public static int defaultLimit;
	public static Float gridItemWidth;

	public static final class ScreenType {
		public static final int
				MODE_SINGLE = 1,
				MODE_DUAL = 2;

		private static final int[] ALL_MODES = new int[]{MODE_SINGLE, MODE_DUAL};
	}

	/**
	 * Holds one of the ScreenType constants and starts as the dual mode.
	 */
	public static int screenType = ScreenType.MODE_DUAL;

	@Override
	public void onCreate () {
		super.onCreate ();
		appContext = this;

		// The later sizes are multiples of oneDp, so this must run first; if oneDp were 2, fiveDp
		// is 10, fortyDp 80, scaledFortyDp 64 (scaleFactor 0.8), panelWidth 2*2*2+160 = 168 and
		// CURSOR_WIDTH 4.
		oneDpRef = oneDp = DimenUtils.dpToPx (this, 1);
		fiveDp = 5 * oneDp;
		fortyDp = 40 * oneDp;
		scaledFortyDp = fortyDp * scaleFactor;
		panelWidth = oneDp * 2 * 2 + fortyDp * 2;
		CURSOR_WIDTH = 2 * oneDp; // as wide as drawable/color_cursor

		// Masking screenLayout with SCREENLAYOUT_SIZE_MASK isolates the size class; only large and
		// xlarge take the quarter-width branch.
		boolean xlargeScreen = (getResources ().getConfiguration ().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
		boolean largeScreen = (getResources ().getConfiguration ().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

		if (xlargeScreen || largeScreen) {
			// For a 1600 px wide screen with a 32 px margin this gives 400 - 64 = 336; the other
			// branch on a 1080 px screen gives 1080 - 64 = 1016.
			gridItemWidth = getResources ().getDisplayMetrics ().widthPixels * 0.25f - getResources ().getDimensionPixelSize (R.dimen.activity_horizontal_margin) * 2;
		} else {
			gridItemWidth = (float) (getResources ().getDisplayMetrics ().widthPixels - getResources ().getDimensionPixelSize (R.dimen.activity_horizontal_margin) * 2);
		}

		defaultLimit = 500;

		// Decoded once here and kept static so drawing code can share the same Bitmap.
		brushBitmap = BitmapFactory.decodeResource (getResources (), R.mipmap.brush_a3);

		/**
		 * 友盟设置
		 */
		MobclickAgent.setDebugMode (true);

		/**
		 * 系统及版本信息
		 */
		String deviceInfo = CommonUtils.buildDeviceInfo (this);
		Log.e (logTag, "deviceInfo:" + deviceInfo);

		/**
		 * 全局修改glide加载图片方式
		 */
		new GlideBuilder (this).setDiskCache (new InternalCacheDiskCacheFactory (this));
	}

	/**
	 * 缩放比例
	 */
	public static float scaleFactor = 0.8f;

	/* 分辨率相关 */
	public static Float
			oneDpRef,
			oneDp,
			fiveDp,
			fortyDp,
			scaledFortyDp,
			panelWidth,
			CURSOR_WIDTH;

	// 静态缓存的笔刷图片
	public static Bitmap brushBitmap;

	private static final String logTag = AnotherWriter.class.getSimpleName ();
}
