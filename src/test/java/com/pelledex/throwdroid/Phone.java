package com.pelledex.throwdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

/**
 * The device's part under Robolectric, for the start and the tests: an accelerometer and its
 * readings, sounds that play, the clock, the user's answer to the name dialog, and the screen's
 * texts.
 */
class Phone {
	static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Launches a launcher entry on a device that has an accelerometer and plays sounds. */
	static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
		// Checked first, so launching a second screen in one run adds no second accelerometer.
		if (sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		// Every sound gets 500 ms of length and no preparation delay, so it can be prepared and
		// started at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// setup() takes the screen through create, start and resume and makes it visible.
		return Robolectric.buildActivity(screen, LAUNCHER).setup();
	}

	static void accelerate(float z) {
		SensorManager sensors = sensors();
		// Only z varies: 0 reads as free fall, 9.8 as the phone at rest.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {0, 0, z}).build());
	}

	/** The phone falls freely for ms and lands, and the result has its 2 s to show. */
	static void throwPhone(long ms) {
		// The round begins at the first reading and ends at the second, ms later on the clock.
		accelerate(0);
		idle(ms);
		accelerate(9.8f);
		idle(2000);
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits for the tasks already started on AsyncTask's serial executor, then shows their results. */
	static void finishTasks() throws Exception {
		// AsyncTask's default executor runs tasks one at a time, so this empty task finishes only
		// after those queued before it.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute().get();
		// Runs the results that the finished tasks posted to the main thread.
		idle(0);
	}

	/** The user types a name in the high-score dialog, ticks the box or not, and presses a button. */
	static void enterName(String name, boolean submit, int button) {
		// Takes the newest dialog to be the name dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.name)).setText(name);
		((CheckBox) dialog.findViewById(R.id.check)).setChecked(submit);
		((AlertDialog) dialog).getButton(button).performClick();
		idle(0);
	}

	/** The texts that a view shows, joined by "|". */
	static String texts(View view) {
		// Hidden views add nothing, and empty texts are skipped so no "||" appears.
		if (!view.isShown()) {
			return "";
		}
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		List<String> texts = new ArrayList<>();
		// A view that is neither text nor group gives "".
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = texts(((ViewGroup) view).getChildAt(i));
			if (!text.isEmpty()) {
				texts.add(text);
			}
		}
		return String.join("|", texts);
	}
}
