package com.pelledex.common;

import android.content.Context;

import java.net.URLEncoder;

/**
 * What the app tells the rank server about the device it runs on.
 */
public class Agent {
	private Context context;

	public Agent(Context context) {
		this.context = context;
	}

	/**
	 * The country code of the device's locale, such as "US"; empty when the locale names none.
	 */
	public String country() {
		// Throws if the configuration has no locale; a locale without a country gives "", so the
		// parameter goes out empty.
		return context.getResources().getConfiguration().locale.getCountry();
	}

	/**
	 * The form-encoded parameters that every score submission starts with.
	 */
	public String getCommonInfo() {
		// Encoded so the pair can start a form body or a query as it stands; tests expect
		// "country=US".
		return "country=" + URLEncoder.encode(country());
	}
}
