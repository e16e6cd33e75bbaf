/*
 * Drives the Settings download dialog against the HTTP server started from stubs/SongsServer.java,
 * then checks where the fetched files land. The now helper writes songs_url, presses save, sets
 * the chorus box in the first shown dialog, and confirms with the positive button. One test seeds
 * a media folder and three congregations and checks the folders, the notification and the closing
 * dialog. The other test points at a closed port and expects the error toasts.
 */
package css.Mobile;

import static css.Mobile.LoginTest.addCongregation;
import static css.Mobile.LoginTest.click;
import static css.Mobile.LoginTest.next;
import static css.Mobile.LoginTest.prefs;
import static css.Mobile.SettingsTest.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.widget.CheckBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	@Rule
	public TemporaryFolder media = new TemporaryFolder();

	// Save, then "Now" in the download dialog, against the songs server at url
	static Settings now(String url, boolean chorus) {
		prefs().edit().putString("songs_url", url).commit();
		Settings activity = SettingsTest.open();
		click(activity.findViewById(R.id.button2));
		// Index 0 is the download dialog, the first dialog shown after save when a congregation
		// exists.
		AlertDialog download = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		((CheckBox) download.findViewById(R.id.CheckBox01)).setChecked(chorus);
		// The inline executor runs the background work on the calling thread, so the download is
		// finished when the positive click returns. It must be installed before that click.
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
		click(download.getButton(AlertDialog.BUTTON_POSITIVE));
		return activity;
	}

	@Test
	public void nowFetchesTheSongsOfEachLanguageIntoTheirFolders() throws Exception {
		// Each file holds its own name as bytes, so a later byte comparison shows which file
		// landed where. S matches none of the congregations' languages, and iam is an old song.
		String[] names = { "iasn_E_001.mp3", "iasn_T_002.mp3", "iasnv_E_003.mp3", "iam_004.mp3", "iasn_S_005.mp3" };
		for (String name : names) {
			Files.write(new File(media.getRoot(), name).toPath(), name.getBytes());
		}
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SongsServer.java",
				media.getRoot().getPath()).start();
		try {
			// The server prints its URL only once it is listening, and readLine blocks until then,
			// so the download cannot start before the server is ready.
			String url = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
			addCongregation("North", "English", "");
			addCongregation("Sul", "Português", "secret");
			// Because West shares English, the expected E files must still arrive once and the
			// download must still succeed.
			addCongregation("West", "English", ""); // a language that two congregations share
			Settings activity = now(url, true);

			File music = new File(Environment.getExternalStorageDirectory(), "css/music");
			for (String path : new String[] { "piano/E/iasn_E_001.mp3", "piano/T/iasn_T_002.mp3", "chorus/E/iasnv_E_003.mp3" }) {
				File song = new File(music, path);
				assertArrayEquals(path, song.getName().getBytes(), Files.readAllBytes(song.toPath()));
			}
			// The server lists iam files only when the posted old field is true, so no old folder
			// appears with this dialog setup.
			assertFalse(new File(music, "old/iam_004.mp3").exists());
			assertFalse(new File(music, "piano/S").exists());

			NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			assertEquals(1, shadowOf(notifications).getAllNotifications().size());
			AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(toast(R.string.downloadsuc), shadowOf(done).getMessage());
			click(done.getButton(AlertDialog.BUTTON_NEUTRAL));
			assertEquals(MainActivity.class.getName(), next(activity));
		} finally {
			// Destroying the server in finally keeps its process from outliving a failed
			// assertion.
			server.destroy();
		}
	}

	@Test
	public void anUnreachableServerGivesTheErrorToasts() throws Exception {
		// Binding port 0 picks a free loopback port, and closing it right away leaves a port that
		// refuses connections. Both the errorinter and errordata toasts are then expected.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		addCongregation("North", "English", "");
		now("http://127.0.0.1:" + closed.getLocalPort() + "/sxml.php", false);
		assertTrue(ShadowToast.showedToast(toast(R.string.errorinter)));
		assertTrue(ShadowToast.showedToast(toast(R.string.errordata)));
	}
}
