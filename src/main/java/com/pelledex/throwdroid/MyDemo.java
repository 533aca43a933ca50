/*
 * Application startup that sets up analytics, the environment and the HTTP layer. It then fills
 * the static fields the activities read: the height format, the typefaces and the country suffix
 * that is added to rank requests.
 */
package com.pelledex.throwdroid;

import android.app.Application;
import android.graphics.Typeface;

import com.pelledex.common.AnalyticsHelper;
import com.pelledex.common.Env;
import com.pelledex.common.HttpBase;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Locale;

public class MyDemo extends Application {

	public static final String RANK_URL = "http://rank-server.example/rank.php?page=";
	public static final String INSERT_URL = "http://rank-server.example/insert.php";
	public static final int RECORD_COUNT = 10;
	public static DecimalFormat RESULT_FMT;
	public static Typeface myTypeface;
	public static Typeface scoreTypeface;
	public static String rankParams;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		AnalyticsHelper.initialize(this);
		
		// 初始化环境
		Env.init(this);
		HttpBase.init(this);
		
		// Two decimals with at least one integer digit, e.g. 7.5 becomes "7.50".
		RESULT_FMT = new DecimalFormat("#0.00");
		try {
			myTypeface = Typeface.createFromAsset(getAssets(), "fonts/cartoon.ttf");
		} catch (Exception e) {
			AnalyticsHelper.sendException(e, false);
		}
		// The score font is copied before the locale check, so Chinese locales lose the custom
		// font only for myTypeface. A failed load leaves both fields null.
		scoreTypeface = myTypeface;
		if (Locale.getDefault().getLanguage() != null && Locale.getDefault().getLanguage().startsWith("zh")) {
			myTypeface = null;
		}
		// This depends on Env.init above, because Env.agent() is null before it runs.
		rankParams = "&country=" + URLEncoder.encode(Env.agent().country());
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
