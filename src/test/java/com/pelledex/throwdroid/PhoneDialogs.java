package com.pelledex.throwdroid;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: Robolectric's own ShadowActivity builds managed dialogs through
 * onCreateDialog(int) alone, where a phone's Activity calls onCreateDialog(int, Bundle), the one
 * the app overrides. This shadow hands the managed dialogs back to the framework's own code.
 */
@Implements(Activity.class)
public class PhoneDialogs extends ShadowActivity {
	@RealObject
	Activity activity;

	@Implementation
	protected void showDialog(int id) {
		// Null args, as the framework's own showDialog(int) passes.
		reflector(Framework.class, activity).showDialog(id, null);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(Framework.class, activity).showDialog(id, args);
	}

	/**
	 * Dismisses from the same list the framework's showDialog filled.
	 */
	@Implementation
	protected void dismissDialog(int id) {
		reflector(Framework.class, activity).dismissDialog(id);
	}

	@ForType(Activity.class)
	interface Framework {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);
	}
}
