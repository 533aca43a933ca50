/*
 * Plays rounds of the throw screen under Robolectric, with Phone feeding accelerometer readings
 * and advancing the main looper. Each test then checks the views, sounds, analytics lines, saved
 * records or rank submissions that result. A round's fall starts when z acceleration drops to 0
 * and ends when it returns to 9.8. The expected heights fit g·t²/4 with g = 9.8 and t the fall in
 * seconds, so 1000 ms gives 2.45 m and 1500 ms gives 5.51 m. Analytics events appear as DEFAULT
 * log lines only while Log is enabled.
 */
package com.pelledex.throwdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.hardware.SensorManager;
import android.view.View;

import com.google.android.gms.ads.InterstitialAd;
import com.pelledex.common.Env;
import com.pelledex.common.Log;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ThrowActivityTest {
	SensorManager sensors;
	ActivityController<ThrowActivity> controller;
	ThrowActivity activity;

	@Before
	public void launch() {
		controller = Phone.launch(ThrowActivity.class);
		sensors = Phone.sensors();
		activity = controller.get();
	}

	@After
	public void logOff() {
		// Log.enable is a static switch. Turning it off keeps the next test's DEFAULT log empty,
		// which aRoundTimesTheFallAndShowsTheHeight asserts before enabling it.
		Log.enable(false);
	}

	void assertPlaying(AssetFileDescriptor sound) {
		// The player must hold exactly this asset's descriptor, offset and length, and be started,
		// for the sound to count as playing.
		assertEquals(DataSource.toDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength()),
				shadowOf(activity.mPlayer).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.mPlayer).getState());
	}

	static void assertVisible(int visibility, View... views) {
		for (View view : views) {
			assertEquals(visibility, view.getVisibility());
		}
	}

	@Test
	public void startSetsUpTheAppAndStartsARound() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyDemo);
		// Heights are formatted with two decimals, so 3.5 becomes "3.50".
		assertEquals("3.50", MyDemo.RESULT_FMT.format(3.5));
		assertNotNull(MyDemo.myTypeface);
		// The default test locale has country US, so rank queries get "&country=US" appended and
		// score posts start with "country=US".
		assertEquals("&country=US", MyDemo.rankParams);
		assertEquals("country=US", Env.agent().getCommonInfo());
		assertTrue(shadowOf(sensors).hasListener(activity));
		assertVisible(View.VISIBLE, activity.startTipsView, activity.droidView);
		assertVisible(View.INVISIBLE, activity.startButton, activity.shareButton);
		assertVisible(View.GONE, activity.mAdView);
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void aChineseLocaleKeepsTheCartoonFontForScoresOnlyAndAsksForItsCountry() {
		// With a zh-CN locale the test expects the general typeface to be null, the score typeface
		// to stay set and the country to be CN.
		assertNull(MyDemo.myTypeface);
		assertNotNull(MyDemo.scoreTypeface);
		assertEquals("&country=CN", MyDemo.rankParams);
	}

	@Test
	public void theSignatureCheckFinishesTheScreens() {
		// Util.checkSignature finishes any screen whose first signature digest differs from its
		// constant, and the test expects both screens to be finishing straight after launch.
		assertTrue(activity.isFinishing());
		assertTrue(Phone.launch(RecordActivity.class).get().isFinishing());
	}

	@Test
	public void aRoundTimesTheFallAndShowsTheHeight() {
		assertTrue(ShadowLog.getLogsForTag("DEFAULT").isEmpty());
		Log.enable(true);
		// The droid tips are expected visible 1000 ms after launch and hidden again by 3000 ms.
		Phone.idle(1000);
		assertVisible(View.VISIBLE, activity.droidTipsView);
		Phone.idle(2000);
		assertVisible(View.INVISIBLE, activity.droidTipsView);

		// Zero z acceleration is the free fall, and it starts the fly sound.
		Phone.accelerate(0);
		assertPlaying(activity.flySound);
		Phone.idle(1000);
		// Landing after a 1000 ms fall gives 9.8 × 1² / 4 = 2.45 m, shown blinking, and the screen
		// stops listening to the sensor.
		Phone.accelerate(9.8f);
		assertPlaying(activity.endSound);
		assertEquals("2.45 m ", activity.resultView.getText().toString());
		assertSame(activity.blinkAnimation, activity.resultView.getAnimation());
		assertFalse(shadowOf(sensors).hasListener(activity));
		assertVisible(View.INVISIBLE, activity.startButton, activity.shareButton, activity.droidView);
		// The start and share buttons and the banner appear only after 2 s more.
		Phone.idle(2000);
		assertVisible(View.VISIBLE, activity.startButton, activity.shareButton, activity.mAdView);
		assertEquals("Ad", activity.mAdView.getText().toString());
		// 2.45 m falls in the 1~3m bucket; the event value is 0.
		assertEquals("event: throw/result/1~3m/0", ShadowLog.getLogsForTag("DEFAULT").get(0).msg);
	}

	@Test
	public void leavingDuringARoundStopsTheTips() {
		Phone.idle(1000);
		controller.pause().stop().destroy();
		// Destroying the screen during a round must leave no pending HIDE_DROID_TIPS message on
		// its handler.
		assertFalse(activity.handler.hasMessages(ThrowActivity.HIDE_DROID_TIPS));
	}

	@Test
	public void aFallUnderATenthOfASecondIsIgnored() {
		Phone.accelerate(0);
		// A 199 ms fall leaves the result hidden and the sensor listener in place, so the round
		// goes on. A 200 ms fall counts and gives 9.8 × 0.2² / 4 = 0.098, shown as 0.10.
		Phone.idle(199);
		Phone.accelerate(9.8f);
		assertVisible(View.INVISIBLE, activity.resultView);
		assertTrue(shadowOf(sensors).hasListener(activity));
		Phone.throwPhone(200);
		assertEquals("0.10 m ", activity.resultView.getText().toString());
	}

	@Test
	public void eachHeightIsSentInItsAnalyticsBucket() {
		Log.enable(true);
		// Each fall lands in the next bucket: 600 ms gives 0.88 m, 1200 ms 3.53 m, 1500 ms 5.51 m,
		// 3000 ms 22.05 m and 9100 ms 202.9 m.
		long[] ms = {600, 1200, 1500, 3000, 9100};
		String[] buckets = {"<1m", "3~5m", "5~10m", "10~100m", ">100m"};
		for (int i = 0; i < ms.length; i++) {
			// The start button begins each new round, and the last DEFAULT log line is that
			// round's event.
			activity.startButton.performClick();
			Phone.throwPhone(ms[i]);
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DEFAULT");
			assertEquals("event: throw/result/" + buckets[i] + "/0", logs.get(logs.size() - 1).msg);
		}
	}

	@Test
	public void retryShowsALoadedInterstitialThenStartsTheRound() {
		Phone.throwPhone(1000);
		// This InterstitialAd counts as loaded once loadAd runs and closes at once when shown. It
		// is therefore loaded again after the click only if the close handler requested the next
		// ad.
		assertTrue(activity.mInterstitialAd.isLoaded());
		activity.startButton.performClick();
		// the interstitial closed, asked for the next one and started the round
		assertTrue(activity.mInterstitialAd.isLoaded());
		assertTrue(shadowOf(sensors).hasListener(activity));
		assertVisible(View.INVISIBLE, activity.startButton, activity.resultView);

		Phone.throwPhone(1000);
		// A fresh InterstitialAd has never loaded, so the click must start the round without
		// showing an ad.
		activity.mInterstitialAd = new InterstitialAd(activity);
		activity.startButton.performClick();
		assertTrue(shadowOf(sensors).hasListener(activity));
	}

	@Test
	public void shareSendsTheHeight() {
		Phone.throwPhone(1000);
		activity.shareButton.performClick();
		// The share text is the head and tail strings around the height, followed by the app's url
		// string.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(activity.getString(R.string.share), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.share_text_head) + "2.45m" + activity.getString(R.string.share_text_tail)
				+ activity.getString(R.string.url), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void highScoresAreSortedAndKept() {
		Phone.throwPhone(1000);
		// Ann leaves the box unticked, so nothing is posted. Bob presses the negative button, yet
		// the test expects his 5.51 m kept under an empty name and sorted above Ann's 2.45 m.
		Phone.enterName("Ann", false, AlertDialog.BUTTON_POSITIVE);
		activity.startButton.performClick();
		Phone.throwPhone(1500);
		Phone.enterName("Bob", false, AlertDialog.BUTTON_NEGATIVE);
		// Destroying the screen and launching anew shows the table is read back from storage: ten
		// slots, with the unused slots' names null.
		controller.pause().stop().destroy();

		Record[] kept = Phone.launch(ThrowActivity.class).get().recordArray;
		assertEquals("", kept[0].name);
		assertEquals(5.51f, kept[0].height, 0.01f);
		assertEquals("Ann", kept[1].name);
		assertEquals(2.45f, kept[1].height, 0.01f);
		assertNull(kept[2].name);
		assertEquals(10, kept.length);
	}

	@Test
	public void onlyAHeightAboveSlotNineAsksForAName() {
		for (int i = 0; i < 10; i++) {
			// Every slot holds 2.45 m. A 1000 ms fall only equals it and asks nothing, while 1001
			// ms gives 9.8 × 1.001² / 4 ≈ 2.4549 and beats slot nine.
			activity.recordArray[i] = new Record("x", 2.45f);
		}
		Phone.throwPhone(1000);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		activity.startButton.performClick();
		Phone.throwPhone(1001);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aCheckedHighScoreIsSubmitted() throws Exception {
		// Constructing the server redirects HTTP through the proxy properties, and the finally
		// block clears them even when an assertion fails.
		RankServerDouble server = new RankServerDouble();
		try {
			Phone.throwPhone(1000);
			Phone.enterName("Ann Lee", true, AlertDialog.BUTTON_POSITIVE);
			// A progress dialog shows while the post is in flight.
			assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			Phone.finishTasks();
			// The body starts with Agent's common info and the name is form-encoded with its space
			// as "+". The call id varies, so only the prefix is compared.
			assertTrue(server.requests.get(0).startsWith(
					"POST http://rank-server.example/insert.php country=US&name=Ann+Lee&height=2.45&callid="));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(activity.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}

	@Test
	public void aFailedSubmissionIsRetriedWithTheSameCallId() throws Exception {
		RankServerDouble server = new RankServerDouble();
		try {
			// A 500 status makes HttpBase.request throw, and the test expects a submit-failed
			// dialog.
			server.status = 500;
			Phone.throwPhone(1000);
			Phone.enterName("Ann", true, AlertDialog.BUTTON_POSITIVE);
			Phone.finishTasks();
			AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.submit_failed), shadowOf(failed).getTitle());
			server.status = 200;
			failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Phone.idle(0);
			Phone.finishTasks();
			assertEquals(2, server.requests.size());
			// Identical request strings show the retry posts the same body, call id included.
			assertEquals(server.requests.get(0), server.requests.get(1));
			assertEquals(activity.getString(R.string.submit_success), ShadowToast.getTextOfLatestToast());
		} finally {
			server.stop();
		}
	}
}
