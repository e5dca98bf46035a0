/*
 * Checks first-install seeding, in which the launcher activity copies game resources from assets
 * into the app's external files directory before the game starts. Copying runs on a thread named
 * ROK-first-install-seed; waitForSeed joins that thread and then idles the main looper, where the
 * results show. On success, ZLPlayerActivity starts and the launcher finishes; on failure, a toast
 * shows and no next activity starts. Further tests drive the permission result by hand, check that
 * core files are judged ready by digest, and check when seedIfNeeded copies the res_base assets.
 */
package com.seldenia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstInstallSeedTest {
	/**
	 * The one toast text that every failure path is expected to show.
	 */
	private static final String FAILURE = "Unable to prepare game resources. Please reopen the game.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final File external = app.getExternalFilesDir(null);

	/** Starts the manifest's launcher activity as a user does. */
	private Activity startLauncher() throws Exception {
		// The launch intent names the manifest's launcher class, so the test starts whatever
		// activity the manifest declares.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher =
		  Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, launch).setup().get();
	}

	private static void waitForSeed() throws InterruptedException {
		// If the seed thread has already ended or never started, nothing is joined; each join
		// waits at most 20 seconds.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("ROK-first-install-seed".equals(thread.getName())) {
				thread.join(20000);
			}
		}
		// Runs what is queued on the main looper, so results posted from the seed thread are
		// visible to the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void write(File file, byte[] content) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
	}

	private byte[] asset(String name) throws IOException {
		InputStream in = app.getAssets().open(name);
		byte[] content = in.readAllBytes();
		in.close();
		return content;
	}

	private static String[] sorted(File directory) {
		// File.list gives no set order and returns null for a missing directory, where Arrays.sort
		// would throw. Sorting fixes the order for comparing with asset listings.
		String[] names = directory.list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void launcherSeedsCoreResourcesThenStartsGame() throws Exception {
		assertFalse(FirstInstallResourceSeeder.isSeedComplete(app));

		Activity activity = startLauncher();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The first child of the content view is the progress text shown while seeding.
		String screen = ((TextView) content.getChildAt(0)).getText().toString();
		assertEquals("Preparing game resources...", screen);
		waitForSeed();

		String[] seeded = sorted(new File(external, "package"));
		// Every entry of the seed asset folder must be copied, and nothing else.
		assertArrayEquals(app.getAssets().list("first_install_seed/package"), seeded);
		assertArrayEquals(asset("first_install_seed/package/arts.png"),
		                  Files.readAllBytes(new File(external, "package/arts.png").toPath()));
		String[] pck = sorted(new File(external, "pck/data"));
		assertEquals(3, pck.length);
		// game_ver.sw only has to exist with some content.
		assertTrue(new File(external, "patcher/config/game_ver.sw").length() > 0L);
		assertTrue(FirstInstallResourceSeeder.isSeedComplete(app));

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ZLPlayerActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());

		System.out.println("Launched: " + activity.getClass().getName());
		System.out.println("Screen showed: " + screen);
		System.out.println("Seeded package/: " + Arrays.toString(seeded));
		System.out.println("Seeded pck/data/: " + Arrays.toString(pck));
		System.out.println("Seeded patcher/config/game_ver.sw: "
		  + new String(Files.readAllBytes(new File(external, "patcher/config/game_ver.sw").toPath())).trim());
		System.out.println("Next activity: " + next.getComponent().getClassName());
	}

	@Test
	public void unverifiableResourcesShowToastAndStartNothing() throws Exception {
		// A plain file where the package folder belongs makes every copy fail.
		write(new File(external, "package"), new byte[] {1});

		Activity activity = startLauncher();
		waitForSeed();

		// The failed copy is expected to end with the toast, the launcher finishing, no completion
		// mark and no next activity.
		assertEquals(FAILURE, ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertFalse(FirstInstallResourceSeeder.isSeedComplete(app));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void permissionResultsForSeedRequest() throws Exception {
		String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};

		FirstInstallSeedActivity other = Robolectric.buildActivity(FirstInstallSeedActivity.class).get();
		// Request code 7 is not the seeder's, so no toast shows and the activity keeps running.
		other.onRequestPermissionsResult(7, permissions, new int[] {PackageManager.PERMISSION_DENIED});
		waitForSeed();
		assertNull(ShadowToast.getLatestToast());
		assertFalse(other.isFinishing());

		FirstInstallSeedActivity denied = Robolectric.buildActivity(FirstInstallSeedActivity.class).get();
		denied.onRequestPermissionsResult(1317, permissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(FAILURE, ShadowToast.getTextOfLatestToast());
		assertTrue(denied.isFinishing());

		FirstInstallSeedActivity empty = Robolectric.buildActivity(FirstInstallSeedActivity.class).get();
		// Empty result arrays count as a denial, which produces this test's second toast.
		empty.onRequestPermissionsResult(1317, new String[0], new int[0]);
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(empty.isFinishing());

		FirstInstallSeedActivity granted = Robolectric.buildActivity(FirstInstallSeedActivity.class).get();
		// A grant on request code 1317 starts seeding, which ends by starting the game.
		granted.onRequestPermissionsResult(1317, permissions, new int[] {PackageManager.PERMISSION_GRANTED});
		waitForSeed();
		assertEquals(ZLPlayerActivity.class.getName(),
		             shadowOf(granted).getNextStartedActivity().getComponent().getClassName());
		assertTrue(FirstInstallResourceSeeder.isSeedComplete(app));
		// The denied activity never starts the game.
		assertNull(shadowOf(denied).getNextStartedActivity());
	}

	@Test
	public void coreFileThatDiffersFromItsDigestIsNotReady() throws Exception {
		// Copies the core files on the calling thread, so the check below needs no wait.
		FirstInstallResourceSeeder.seedCoreDirect(app);
		assertTrue(FirstInstallResourceSeeder.coreResourcesReady(app));

		File lua = new File(external, "package/lua.png");
		byte[] content = Files.readAllBytes(lua.toPath());
		// Only the last byte changes and the size stays the same, so readiness cannot rest on file
		// size alone.
		content[content.length - 1] = 'x';
		write(lua, content);
		assertFalse(FirstInstallResourceSeeder.coreResourcesReady(app));
	}

	@Test
	public void seedIfNeededCopiesOnlyAnIncompleteBase() throws Exception {
		// This path copies from res_base, not from first_install_seed.
		FirstInstallResourceSeeder.seedIfNeeded(app);
		File packageDir = new File(external, "package");
		assertArrayEquals(app.getAssets().list("res_base/package"), sorted(packageDir));
		assertEquals(3, sorted(new File(external, "pck/data")).length);

		// All 17 present and over 1024 bytes: nothing is copied.
		File ui = new File(packageDir, "ui.png");
		byte[] local = new byte[2000];
		// The local zeros differ from the asset, so finding them unchanged shows that no copy ran.
		write(ui, local);
		FirstInstallResourceSeeder.seedIfNeeded(app);
		assertArrayEquals(local, Files.readAllBytes(ui.toPath()));

		// One short file: every entry is copied again.
		write(new File(packageDir, "maps.png"), new byte[10]);
		FirstInstallResourceSeeder.seedIfNeeded(app);
		// One 10-byte file makes every entry copy again, so ui.png holds the asset's bytes once
		// more.
		assertArrayEquals(asset("res_base/package/ui.png"), Files.readAllBytes(ui.toPath()));
		assertArrayEquals(asset("res_base/package/maps.png"),
		                  Files.readAllBytes(new File(packageDir, "maps.png").toPath()));
	}
}
