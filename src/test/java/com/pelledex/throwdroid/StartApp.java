package com.pelledex.throwdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a phone would: Robolectric creates MyDemo from the manifest and launches the
 * launcher entries named by -Dscreens (ThrowActivity, the default, and/or RecordActivity) one
 * after the other, and prints what each screen shows. The user's and the device's part come from
 * the settings: -Dthrow=MS throws the phone for MS ms, -Dname=NAME enters a high score under NAME
 * with the box checked, -Dtab=2 opens the second tab of the records and then the top list. The
 * plain test run leaves this class out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Comma-separated names, trimmed, each in this package; an unknown name throws
		// ClassNotFoundException.
		for (String screen : System.getProperty("screens", "ThrowActivity").split(",")) {
			ActivityController<? extends Activity> controller = Phone.launch(
					Class.forName("com.pelledex.throwdroid." + screen.trim()).asSubclass(Activity.class));
			Activity activity = controller.get();
			show(activity);
			// The throw applies to the throw screen only.
			if (activity instanceof ThrowActivity && System.getProperty("throw") != null) {
				Phone.throwPhone(Long.parseLong(System.getProperty("throw")));
				show(activity);
				Dialog dialog = ShadowDialog.getLatestDialog();
				// The name dialog shows only for a high score, so a shown one is required.
				if (System.getProperty("name") != null && dialog != null && dialog.isShowing()) {
					Phone.enterName(System.getProperty("name"), true, AlertDialog.BUTTON_POSITIVE);
					// Waits for the submission so its toast is printed.
					Phone.finishTasks();
					show(activity);
				}
			} else if (activity instanceof RecordActivity && "2".equals(System.getProperty("tab"))) {
				((RecordActivity) activity).btnSort2.performClick();
				Phone.idle(0);
				// Waits for the fetch the tab started.
				Phone.finishTasks();
				show(activity);
				View more = ((RecordActivity) activity).listView.findViewById(R.id.btn_retry);
				// The error row's retry button has this id too; only a parent tagged TIPS is the
				// "more records" row.
				if (more != null && ((View) more.getParent()).getTag() == RecordActivity.TIPS) {
					more.performClick();
					// Robolectric does not start the next screen itself, so the started intent is
					// built into one here.
					Activity top = Robolectric.buildActivity(MoreRecordActivity.class,
							shadowOf(activity).getNextStartedActivity()).setup().get();
					Phone.idle(0);
					Phone.finishTasks();
					show(top);
				}
			}
			// Each screen is paused and stopped before the next is launched.
			controller.pause().stop();
		}
	}

	/**
	 * The last toast printed, so one toast is not printed twice.
	 */
	static Toast shownToast;

	static void show(Activity activity) {
		Phone.idle(0);
		System.out.println("== " + activity.getClass().getSimpleName()
				+ (activity.isFinishing() ? " (finished by the signature check)" : "") + ": "
				+ Phone.texts(activity.getWindow().getDecorView()));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only a dialog of this screen is printed.
		if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
			System.out.println("   dialog: " + Phone.texts(dialog.getWindow().getDecorView()));
		}
		if (ShadowToast.getLatestToast() != shownToast) {
			shownToast = ShadowToast.getLatestToast();
			System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
