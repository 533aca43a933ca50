/*
 * Runs a game that measures how high the phone was thrown. It watches the accelerometer for free
 * fall, times the fall until impact, turns that time into a height, and shows the height with
 * sound and animation. startGame arms the sensor, and onSensorChanged finds the start and end of
 * the fall and calls showResult. showResult schedules DelayHandler to bring back the buttons and,
 * when the height beats the tenth record, to open the name dialog. The dialog callbacks store the
 * result in a local top list, which onCreate reads and onPause writes, and can post it through
 * SubmitTask, with a retry dialog if that fails.
 */
package com.pelledex.throwdroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pelledex.common.AnalyticsHelper;
import com.pelledex.common.Env;
import com.pelledex.common.HttpBase;
import com.pelledex.common.Util;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

public class ThrowActivity extends BaseAdActivity implements SensorEventListener,
		OnClickListener {

	/**
	 * Dialog ids for onCreateDialog. They share numbers with the handler message codes below, but
	 * the two sets are used in separate places and never meet.
	 */
	final static int ENTER_NAME_DLG = 1;

	final static int SUBMIT_FAIL_DLG = 5;

	final static int WAITING_DLG = 8;

	final static int CONFIRM_CANCEL_DLG = 3;

	final static float GRAVITY = 9.80f;

	/**
	 * Message codes for DelayHandler. SHOW and HIDE of the droid tips send each other back and
	 * forth in a loop.
	 */
	final static int SHOW_DROID_TIPS = 1;

	final static int HIDE_DROID_TIPS = 3;

	final static int SHOW_RETRY_BTN = 5;

	ImageView droidView;

	TextView resultView;

	TextView startTipsView;

	TextView droidTipsView;

	Button startButton;

	Button shareButton;

	TranslateAnimation startAnimation;

	TranslateAnimation jumpAnimation;

	AlphaAnimation blinkAnimation;

	/**
	 * Wall-clock time when free fall began. Zero means no fall is in progress, and onSensorChanged
	 * tests for exactly that.
	 */
	private long startTime;

	private long crashTime;

	/**
	 * Half of the measured fall time, in seconds.
	 */
	private float duration;

	private float height;

	SensorManager mSensorManager;

	/**
	 * True while a round is armed and waiting for a throw. It is cleared once a valid landing is
	 * detected.
	 */
	boolean isStart;

	/**
	 * Top list of records, sorted by Record's own ordering. Index 9 is compared and overwritten,
	 * so the array must hold at least ten entries.
	 */
	Record[] recordArray;

	DelayHandler handler = new DelayHandler();

	private float sqrSum;

	MediaPlayer mPlayer;

	AssetFileDescriptor endSound;

	AssetFileDescriptor flySound;

	/**
	 * Id sent with each submission. A retry from the failure dialog reuses the same value, because
	 * only the name dialog creates a new one.
	 */
	String callId;

	String submitName;

	AdView mAdView;

	InterstitialAd mInterstitialAd;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Keeps the display awake while the phone sits waiting for a throw.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Util.checkSignature(this);
		setContentView(R.layout.activity_throw);

		mSensorManager = (SensorManager) this
				.getSystemService(Context.SENSOR_SERVICE);

		droidView = findViewById(R.id.droid);
		resultView = findViewById(R.id.high);
		startTipsView = findViewById(R.id.start_tips);
		droidTipsView = findViewById(R.id.droid_tips);
		startButton = findViewById(R.id.retry);
		startButton.setOnClickListener(this);
		shareButton = findViewById(R.id.share);
		shareButton.setOnClickListener(this);

		resultView.setTypeface(MyDemo.scoreTypeface);
		startButton.setTypeface(MyDemo.myTypeface);
		startTipsView.setTypeface(MyDemo.myTypeface);
		shareButton.setTypeface(MyDemo.myTypeface);
		this.jumpAnimation = new TranslateAnimation(0, 0, 10, 0);
		jumpAnimation.setDuration(300);
		jumpAnimation.setRepeatCount(Animation.INFINITE);
		jumpAnimation.setRepeatMode(Animation.REVERSE);

		this.blinkAnimation = new AlphaAnimation(0.1f, 1f);
		blinkAnimation.setDuration(300);
		blinkAnimation.setRepeatCount(Animation.INFINITE);
		blinkAnimation.setRepeatMode(Animation.REVERSE);

		// Restores the saved list that onPause writes. A missing file or a bad cast leaves the
		// array null, and the array is then rebuilt below.
		try (ObjectInputStream dis = new ObjectInputStream(
				this.openFileInput("record_data"))) {
			this.recordArray = (Record[]) dis.readObject();
		} catch (Exception e) {
			AnalyticsHelper.sendException(e, false);
		}
		if (this.recordArray == null) {
			// Fresh list with no name and zero height, so any real throw beats it.
			this.recordArray = new Record[MyDemo.RECORD_COUNT];
			for (int i = 0; i < this.recordArray.length; i++) {
				this.recordArray[i] = new Record(null, 0f);
			}
		}

		// A failure here leaves the sound null. startPlaying then fails inside its own try block
		// and simply plays nothing.
		try {
			this.endSound = this.getAssets().openFd("end.ogg");
			this.flySound = this.getAssets().openFd("fly.ogg");
		} catch (Exception e) {
		}

		mAdView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		// The banner is loaded now but stays hidden during play. showResult reveals it.
		mAdView.setVisibility(View.GONE);
		// Starts the first round at once. mInterstitialAd is still null at this point, so onClick
		// falls through to startGame without showing an ad.
		onClick(startButton);

		// 创建插页广告view  
		mInterstitialAd = new InterstitialAd(this);
		// 设置插页广告的ad unit id  
		mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		// When an interstitial shown by onClick closes, the next ad is requested and the round
		// that the ad delayed begins.
		mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// 请求新的广告  
				requestNewInterstitial();
				startGame();
			}
		});
		// 请求新的广告  
		requestNewInterstitial();
	}

	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	@Override
	protected void onResume() {
		// Re-arms the sensor after a pause if a round was in progress. Clearing startTime drops
		// any fall that was interrupted halfway.
		if (isStart) {
			this.startTime = 0;
			registerSensor();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stops sensor events while the activity is not visible, then saves the top list so it
		// survives a restart.
		unregisterSensor();
		try {
			ObjectOutputStream dos = new ObjectOutputStream(
					this.openFileOutput("record_data", Context.MODE_PRIVATE));
			dos.writeObject(this.recordArray);
			dos.close();
		} catch (Exception ex) {
			AnalyticsHelper.sendException(ex, false);
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// All pending messages are removed, so the tip loop stops with the activity. The player
		// and the sounds are released.
		handler.removeCallbacksAndMessages(null);
		if (this.mPlayer != null) {
			stopPlaying();
		}
		try {
			this.endSound.close();
			this.flySound.close();
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events can still arrive after a round ends, so the listener removes itself here instead
		// of acting on them.
		if (!isStart) {
			this.unregisterSensor();
		} else {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];

			this.sqrSum = x * x + y * y + z * z;
			// a squared magnitude well below g^2 means the phone is in free fall
			if (sqrSum < 30.0f && this.startTime == 0) {
				this.startTime = System.currentTimeMillis();
				startPlaying(this.flySound);
			} else if (sqrSum > 30.0f && this.startTime != 0) {
				this.crashTime = System.currentTimeMillis();
				// Dividing by 2000 gives half the elapsed seconds. For example, 1000 ms gives 0.5.
				this.duration = (this.crashTime - this.startTime) / 2000.0f;

				// A duration under 0.1 means less than 200 ms between the two readings. This is
				// treated as a jolt, not a throw, so timing restarts and the round stays armed.
				if (this.duration < 0.1) { // avoid reject value
					this.startTime = 0;
				} else {
					this.unregisterSensor();
					this.isStart = false;
					this.startTime = 0;
					this.showResult();
				}
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void showResult() {
		startPlaying(endSound);
		// Squares the half-time and multiplies by GRAVITY. For example, 0.5 s gives 0.25 × 9.80 =
		// 2.45 m.
		this.height = this.duration * this.duration * GRAVITY;
		resultView.setText(MyDemo.RESULT_FMT.format(this.height) + " m ");
		resultView.setVisibility(View.VISIBLE);
		resultView.setAnimation(blinkAnimation);
		blinkAnimation.start();
		// The retry and share buttons, and the high-score check, come 2 s later, while the result
		// blinks.
		handler.sendEmptyMessageDelayed(SHOW_RETRY_BTN, 2000);

		startTipsView.setVisibility(View.INVISIBLE);
		droidView.setVisibility(View.INVISIBLE);
		droidView.setAnimation(null);
		// Stops the tip loop. Otherwise SHOW and HIDE would keep rescheduling each other over the
		// result screen.
		handler.removeMessages(SHOW_DROID_TIPS);
		handler.removeMessages(HIDE_DROID_TIPS);
		droidTipsView.setVisibility(View.INVISIBLE);

		String trackString;
		// Groups the height into coarse ranges for the analytics event. Each bound is exclusive,
		// so exactly 3 m counts as "3~5m".
		if (height < 1) {
			trackString = "<1m";
		} else if (height < 3) {
			trackString = "1~3m";
		} else if (height < 5) {
			trackString = "3~5m";
		} else if (height < 10) {
			trackString = "5~10m";
		} else if (height < 100) {
			trackString = "10~100m";
		} else {
			trackString = ">100m";
		}
		AnalyticsHelper.sendEvent("throw", "result", trackString, 0);
		mAdView.setVisibility(View.VISIBLE);
	}

	private void registerSensor() {
		// Fastest delivery keeps the start and impact timestamps as close to the real moments as
		// the sensor allows.
		this.mSensorManager.registerListener(this,
				this.mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_FASTEST);
	}

	private void unregisterSensor() {
		this.mSensorManager
				.unregisterListener(this, this.mSensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}

	@Override
	public void onClick(View v) {
		if (v == startButton) {
			// If an interstitial is ready it is shown first, and its onAdClosed listener starts
			// the game. Otherwise the round starts at once.
			if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			} else {
				startGame();
			}
		} else if (v == shareButton) {
			// Hands the share text to any app that accepts plain text. getShareSentence uses the
			// last computed height.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
			intent.putExtra(Intent.EXTRA_TEXT, getShareSentence());
			startActivity(intent);
			
			AnalyticsHelper.sendEvent("share", "result", "", 0);
		}
	}

	private void startGame() {
		this.isStart = true;
		// Clears any fall left half-timed from an earlier round before the sensor is registered
		// again.
		this.startTime = 0;
		this.registerSensor();
		resultView.setVisibility(View.INVISIBLE);
		startTipsView.setVisibility(View.VISIBLE);
		startButton.setVisibility(View.INVISIBLE);
		shareButton.setVisibility(View.INVISIBLE);
		droidView.setVisibility(View.VISIBLE);
		droidView.setAnimation(jumpAnimation);
		jumpAnimation.start();
		// Starts the tip loop 1 s into the round.
		handler.sendEmptyMessageDelayed(SHOW_DROID_TIPS, 1000);
		mAdView.setVisibility(View.GONE);
	}

	/**
	 * Joins the head text, the formatted height with an "m", the tail text and the link text into
	 * one sentence.
	 */
	private String getShareSentence() {
		StringBuffer sBuffer = new StringBuffer();
		sBuffer.append(getString(R.string.share_text_head))
				.append(MyDemo.RESULT_FMT.format(this.height)).append('m')
				.append(getString(R.string.share_text_tail))
				.append(getString(R.string.url));
		return sBuffer.toString();
	}

	class DelayHandler extends Handler {

		/**
		 * count is not read or written anywhere in this handler.
		 */
		int count;

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_RETRY_BTN) {
				resultView.setAnimation(null);
				startButton.setVisibility(View.VISIBLE);
				shareButton.setVisibility(View.VISIBLE);
				// A new result qualifies for the list when slot 9 is empty or holds a lower
				// height.
				if (recordArray[9] == null
						|| recordArray[9].height < height) {
					safeShowDialog(ENTER_NAME_DLG);
				}
			} else if (msg.what == SHOW_DROID_TIPS) {
				// Picks one of five tip strings at random. It shows for 2 s, then HIDE hides it
				// for 1 s before the next one.
				Random rand = new Random();
				int tipIndex = rand.nextInt(5);
				int[] resIds = { R.string.droid_tips_1, R.string.droid_tips_2,
						R.string.droid_tips_3, R.string.droid_tips_4,
						R.string.droid_tips_5, };
				droidTipsView.setText(resIds[tipIndex]);
				droidTipsView.setVisibility(View.VISIBLE);
				handler.sendEmptyMessageDelayed(HIDE_DROID_TIPS, 2000);
			} else if (msg.what == HIDE_DROID_TIPS) {
				droidTipsView.setVisibility(View.INVISIBLE);
				handler.sendEmptyMessageDelayed(SHOW_DROID_TIPS, 1000);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		// Each Activity-managed dialog is built once per id and then reused, so these views and
		// listeners persist across later shows. An unknown id returns null.
		switch (id) {
		case ENTER_NAME_DLG:
			final View view = getLayoutInflater().inflate(
					R.layout.dlg_enter_name, null);
			final EditText nameText = view.findViewById(R.id.name);
			final CheckBox checked = view.findViewById(R.id.check);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.high_score)
					.setView(view)
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Overwrites slot 9 with the new record and sorts, so the
									// record moves into its place and the weakest entry is pushed
									// out.
									recordArray[9] = new Record(nameText
											.getText().toString(), height);
									Arrays.sort(recordArray);
									if (checked.isChecked()) {
										submitName = nameText.getText()
												.toString();
										// A new id is made only here. The failure dialog's retry
										// keeps the same id.
										callId = UUID.randomUUID().toString();
										new SubmitTask(submitName, height)
												.execute();
										safeShowDialog(WAITING_DLG);
									}
								}
							}).setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Declining still keeps the score in the local list, with an
									// empty name.
									recordArray[9] = new Record("", height);
									Arrays.sort(recordArray);
								}
							}).create();
			break;
		case CONFIRM_CANCEL_DLG:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.warning)
					.setMessage(R.string.warning_content)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								// OK does nothing. Cancel or back reopens the name dialog instead.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									safeShowDialog(ENTER_NAME_DLG);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							safeShowDialog(ENTER_NAME_DLG);
						}
					}).create();
			break;
		case SUBMIT_FAIL_DLG:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.submit_failed)
					.setMessage(R.string.submit_failed_content)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Retries with the saved name and the activity's current
									// height and id, then waits again.
									new SubmitTask(submitName, height)
											.execute();
									safeShowDialog(WAITING_DLG);
								}
							}).setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		case WAITING_DLG:
			// Shown while SubmitTask runs. It is dismissed in onPostExecute.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.processing));
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	class SubmitTask extends AsyncTask<Void, Void, String> {

		String name;

		float height;

		/**
		 * Copies the name and height when the task is created. callId is still read from the
		 * activity when the task runs.
		 */
		public SubmitTask(String name, float height) {
			this.name = name;
			this.height = height;
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			long start = System.currentTimeMillis();
			try {
				HttpBase httpBase = new HttpBase();
				// Builds a URL-encoded form body: the common info string from Env, then name,
				// height and callid. This body is posted as raw bytes to MyDemo.INSERT_URL.
				StringBuffer sb = new StringBuffer(Env.agent()
						.getCommonInfo());
				sb.append("&name=").append(URLEncoder.encode(name))
				.append("&height=").append(height).append("&callid=")
				.append(URLEncoder.encode(callId));
				byte[] bytes = httpBase
						.postRaw(
								MyDemo.INSERT_URL,
								sb.toString().getBytes());
				// Any response body counts as success, and its content is not inspected. Every
				// exception leaves the result null, which marks a failure.
				result = new String(bytes);
			} catch (Exception e) {
				AnalyticsHelper.sendException(e, false);
			}
			// Reports how long the round trip took, tagged "fail" when no result came back.
			AnalyticsHelper.sendTiming("network", System.currentTimeMillis() - start, "submit_score", result == null ? "fail" : "success");
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Dismissing can throw if the waiting dialog is not showing, so that error is
				// ignored.
				dismissDialog(WAITING_DLG);
			} catch (Exception e) {
			}
			if (result == null) {
				safeShowDialog(SUBMIT_FAIL_DLG);
			} else {
				Toast.makeText(ThrowActivity.this, R.string.submit_success,
						Toast.LENGTH_LONG).show();
			}
		}

	}
	
	
	/**
	 * Only one player exists at a time: the previous one is released first. prepare runs
	 * synchronously before start, and any failure is swallowed and leaves the sound silent.
	 */
	private void startPlaying(AssetFileDescriptor fileDescriptor) {
		if (this.mPlayer != null) {
			stopPlaying();
		}
		this.mPlayer = new MediaPlayer();
		try {
			this.mPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			// Plays on the alarm stream.
			this.mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
			this.mPlayer.prepare();
			this.mPlayer.start();
		} catch (Exception e) {
		}
	}

	private void stopPlaying() {
		this.mPlayer.release();
		this.mPlayer = null;
	}
	
	/**
	 * Wraps showDialog so that a failure to display, for example while the activity is going away,
	 * is silently ignored.
	 */
	public void safeShowDialog(int id) {
		try {
			showDialog(id);
		} catch (Exception e) {
			// could not show dialog, ignore
		}
	}
}
