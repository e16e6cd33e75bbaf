/*
 * Robolectric tests of the MainActivity login screen, plus helpers that SettingsTest and
 * DownloadTest import statically. The helpers seed the congregation table through SQLiteAdapter,
 * read the cssprefs preferences, and idle the main looper after starting an activity or clicking,
 * so posted work has run before assertions. The tests cover first start, one or several
 * congregations with password entry, the changelog dialog, shutdown, the about dialog, lock mode,
 * and CSSMobile showing the chosen congregation.
 */
package css.Mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Uses the same file name and mode as CSSMobile, so values written here are the ones that
	 * screen reads.
	 */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("cssprefs", Context.MODE_PRIVATE);
	}

	/**
	 * Opens, inserts and closes on every call. Rows receive rising ids, so the call order is the
	 * order the screens list them in.
	 */
	static void addCongregation(String name, String language, String password) {
		SQLiteAdapter adapter = new SQLiteAdapter(RuntimeEnvironment.getApplication());
		adapter.openToWrite();
		adapter.insert(name, language, password);
		adapter.close();
	}

	/**
	 * setup drives create, start and resume; the idle then runs anything those steps posted to the
	 * main looper.
	 */
	static MainActivity start() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	// two congregations, South with a password; the what's new page seen already
	static MainActivity startWithTwo() {
		addCongregation("North", "English", "");
		addCongregation("South", "Español", "secret");
		prefs().edit().putString("newv", "1.0").commit();
		return start();
	}

	/**
	 * Idling after performClick lets work posted by the listener, such as started activities or
	 * shown dialogs, finish before the caller checks it.
	 */
	static void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so a second call yields null unless
	 * another start happened. It also yields null when nothing started at all.
	 */
	static String next(android.app.Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void firstStartStoresVersionAndOpensSettings() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("css.Mobile");
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity activity = start();
		// With no congregation stored, the first start must hand over to Settings, finish itself
		// and record 1.0 under newv.
		assertEquals(Settings.class.getName(), next(activity));
		assertTrue(activity.isFinishing());
		assertEquals("1.0", prefs().getString("newv", null));
	}

	@Test
	public void oneCongregationWithoutPasswordOpensCSSMobile() {
		addCongregation("North", "English", "");
		MainActivity activity = start();
		assertEquals(CSSMobile.class.getName(), next(activity));
		assertEquals("North", prefs().getString("congname", null));
		assertEquals("English", prefs().getString("conglang", null));
	}

	@Test
	public void severalCongregationsAskThePasswordOfOneThatHasIt() {
		MainActivity activity = startWithTwo();
		ListView list = activity.findViewById(R.id.listview1);
		assertEquals("North", ((TextView) list.getChildAt(0).findViewById(R.id.item1)).getText().toString());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.item2).getVisibility());

		shadowOf(list).performItemClick(1);
		EditText passfield = activity.findViewById(R.id.editText1);
		assertEquals(View.VISIBLE, passfield.getVisibility());
		// No button is pressed: only typing the matching password starts CSSMobile, and wrong text
		// starts nothing.
		passfield.setText("wrong");
		assertNull(next(activity));
		passfield.setText("secret");
		assertEquals(CSSMobile.class.getName(), next(activity));
		assertEquals("South", prefs().getString("congname", null));
		assertEquals("Español", prefs().getString("conglang", null));

		// A fresh start shows the list again, and North, which has no password, opens on a single
		// tap.
		activity = start();
		shadowOf(activity.<ListView>findViewById(R.id.listview1)).performItemClick(0);
		assertEquals(CSSMobile.class.getName(), next(activity));
		assertEquals("North", prefs().getString("congname", null));
	}

	@Test
	public void onlyTheLastTappedRowsPasswordOpensAndOnlyOnce() {
		addCongregation("East", "English", "first");
		addCongregation("South", "Español", "secret");
		prefs().edit().putString("newv", "1.0").commit();
		MainActivity activity = start();
		ListView list = activity.findViewById(R.id.listview1);
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		shadowOf(list).performItemClick(1);
		EditText passfield = activity.findViewById(R.id.editText1);
		passfield.setText("first");
		assertNull(next(activity));
		passfield.setText("secret");
		assertEquals(CSSMobile.class.getName(), next(activity));
		assertNull(next(activity));
		assertEquals("South", prefs().getString("congname", null));
	}

	@Test
	public void whatsNewShowsTheChangelogUntilClosed() throws Exception {
		addCongregation("North", "English", "");
		// newv is left unset, so the changelog dialog is expected; closing it with the neutral
		// button stores 1.0.
		addCongregation("South", "English", "secret");
		MainActivity activity = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("file:///android_asset/changelog.html",
				shadowOf((android.webkit.WebView) dialog.findViewById(R.id.webview_dialog)).getLastLoadedUrl());
		// The WebView shadow only records the URL it was given, so the asset is opened separately
		// to prove the page exists.
		assertNotNull(activity.getAssets().open("changelog.html"));
		click(dialog.getButton(AlertDialog.BUTTON_NEUTRAL));
		assertEquals("1.0", prefs().getString("newv", null));
	}

	/**
	 * Checks that stubs/su is executable and that its folder comes first on PATH, then clears the
	 * SU_LOG file, presses the shutdown button and confirms. It returns the log's lines, which
	 * callers compare with -c and reboot -p. Deleting the log first keeps lines from an earlier
	 * run from counting, and if su never runs, reading the missing file throws.
	 */
	static List<String> shutdownWithYes(android.app.Activity activity) throws Exception {
		File stub = new File("stubs/su").getAbsoluteFile();
		// never let the machine's own su run
		assertTrue(stub.canExecute());
		assertTrue(System.getenv("PATH").startsWith(stub.getParent() + File.pathSeparator));
		File log = new File(System.getenv("SU_LOG"));
		log.delete();
		activity.findViewById(R.id.imageButton1).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		return Files.readAllLines(log.toPath());
	}

	@Test
	public void shutdownYesRunsSuRebootThroughTheStandIn() throws Exception {
		assertEquals(Arrays.asList("-c", "reboot -p"), shutdownWithYes(startWithTwo()));
	}

	/**
	 * Dismissing the dialog makes the next call check a newly shown dialog rather than this one.
	 */
	static void assertAboutShown() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(((ImageView) dialog.findViewById(R.id.image)).getDrawable());
		dialog.dismiss();
	}

	@Test
	public void aboutFromTheButtonAndTheMenuShowsTheIcon() {
		MainActivity activity = startWithTwo();
		activity.findViewById(R.id.aboutbt1).performClick();
		assertAboutShown();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
		assertAboutShown();
	}

	@Test
	public void lockmodeKeepsTheScreenOnAndBackStays() {
		prefs().edit().putBoolean("lockmode", true).commit();
		MainActivity activity = startWithTwo();
		// The flag is one bit of the window flags, so the mask test is nonzero only while
		// keep-screen-on is set.
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// With lockmode on, back must leave the activity running.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
	}

	@Test
	public void cssMobileShowsTheChosenCongregation() {
		prefs().edit().putString("congname", "North").putString("conglang", "English").commit();
		CSSMobile activity = Robolectric.buildActivity(CSSMobile.class).setup().get();
		View shown = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// CSSMobile joins the stored name and language as "name (language)".
		assertEquals("North (English)", ((TextView) shown).getText().toString());
	}
}
