/*
 * Robolectric tests of the Settings screen, built on LoginTest's helpers; the open and toast
 * helpers here are also used by DownloadTest. The tests check that covers are copied on open, that
 * options are written to cssprefs and shown again on reopen, that congregations can be added and
 * deleted by long press, the save path with and without congregations, and the about, menu and
 * shutdown actions.
 */
package css.Mobile;

import static css.Mobile.LoginTest.addCongregation;
import static css.Mobile.LoginTest.assertAboutShown;
import static css.Mobile.LoginTest.click;
import static css.Mobile.LoginTest.next;
import static css.Mobile.LoginTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	static Settings open() {
		Settings activity = Robolectric.buildActivity(Settings.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Only resolves a string resource; the tests compare the result with toast text and dialog
	 * messages alike.
	 */
	static String toast(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Builds each row through the adapter's getView, so the names come from the adapter's data
	 * whatever rows the list has laid out.
	 */
	static List<String> shown(Settings activity) {
		ListView list = activity.findViewById(R.id.spinner2);
		String[] names = new String[list.getCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item1)).getText().toString();
		}
		return Arrays.asList(names);
	}

	/**
	 * language is a spinner position, not a name; position 1 is stored as Português, as the later
	 * assertion shows.
	 */
	static void add(Settings activity, String name, int language, String password) {
		activity.<EditText>findViewById(R.id.congnamefield).setText(name);
		activity.<Spinner>findViewById(R.id.spinner1).setSelection(language);
		activity.<EditText>findViewById(R.id.congpassfield).setText(password);
		click(activity.findViewById(R.id.button1));
	}

	@Test
	public void openCopiesTheCoversOnAFreshDevice() {
		File covers = new File(Environment.getExternalStorageDirectory(), "css/covers/cE.png");
		// Each test starts on empty storage, so the cover file is absent until Settings opens.
		assertFalse(covers.exists());
		open();
		assertTrue(covers.exists());
	}

	@Test
	public void optionsAreStoredAndShownAgain() {
		Settings activity = open();
		activity.<Spinner>findViewById(R.id.spinner).setSelection(2);
		activity.<Spinner>findViewById(R.id.spinner3).setSelection(4);
		// Spinner selection callbacks are posted, so the preferences are written only once the
		// looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		activity.<CheckBox>findViewById(R.id.checkBox).setChecked(true);
		activity.<CheckBox>findViewById(R.id.checkBox1).setChecked(true);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		activity.<CheckBox>findViewById(R.id.checkBoxautostart).setChecked(true);
		assertEquals(2, prefs().getInt("audio_input", 0));
		// The defaults 0 and 8 differ from the expected 2 and 4, so a key that was never written
		// fails the check.
		assertEquals(4, prefs().getInt("pre_volume", 8));
		assertTrue(prefs().getBoolean("adminpass", false) && prefs().getBoolean("lockmode", false)
				&& prefs().getBoolean("autostart", false));

		// Reopening must read the stored values back into both spinners.
		activity = open();
		assertEquals(2, activity.<Spinner>findViewById(R.id.spinner).getSelectedItemPosition());
		assertEquals(4, activity.<Spinner>findViewById(R.id.spinner3).getSelectedItemPosition());
		activity.<CheckBox>findViewById(R.id.checkBox1).setChecked(false);
		// Clearing the lockmode box must also drop the keep-screen-on flag it set earlier.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void addingACongregationStoresItMakesItsFolderAndListsIt() {
		Settings activity = open();
		// This entry must be refused with the onecongreg toast and add nothing to the list.
		add(activity, "No", 0, "");
		assertEquals(toast(R.string.onecongreg), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(), shown(activity));

		add(activity, "North", 1, "secret");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("North"), shown(activity));
		// Adding a congregation also makes a folder with its name under css/recordings.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "css/recordings/North").isDirectory());
		SQLiteAdapter store = new SQLiteAdapter(activity);
		store.openToRead();
		assertEquals(Arrays.asList("Português"), store.getCongLang());
		assertEquals(Arrays.asList("secret"), store.getCongPass());
		store.close();
	}

	@Test
	public void longPressDeletesACongregation() {
		addCongregation("North", "English", "");
		addCongregation("South", "English", "");
		Settings activity = open();
		ListView list = activity.findViewById(R.id.spinner2);
		// Calls the long-click listener directly with row 0's view, position 0 and id 0, which
		// deletes North.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(toast(R.string.deleteds), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("South"), shown(activity));
	}

	@Test
	public void saveWithoutCongregationShowsTheError() {
		Settings activity = open();
		activity.<EditText>findViewById(R.id.editText).setText("9876");
		click(activity.findViewById(R.id.button2));
		// The password field is saved to pass1 even though the save is refused, and the single
		// shown dialog shows that no download dialog follows.
		assertEquals("9876", prefs().getString("pass1", null));
		assertEquals(toast(R.string.onecongreg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void saveOffersTheDownloadAndLaterReturnsToLogin() {
		addCongregation("North", "English", "");
		Settings activity = open();
		click(activity.findViewById(R.id.button2));
		// With a congregation stored, save shows the options dialog first, and its negative button
		// goes back to MainActivity and finishes Settings.
		assertEquals(toast(R.string.options), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		AlertDialog download = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertTrue(download.findViewById(R.id.CheckBox01) instanceof CheckBox);
		click(download.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertEquals(MainActivity.class.getName(), next(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutShutdownAndTheMenuWork() throws Exception {
		Settings activity = open();
		activity.findViewById(R.id.ImageButton01).performClick();
		assertAboutShown();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_about));
		assertAboutShown();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
		// The menu's settings item must be handled, and the shutdown confirmation here runs su the
		// same way as on the login screen.
		assertEquals(Arrays.asList("-c", "reboot -p"), LoginTest.shutdownWithYes(activity));
	}
}
