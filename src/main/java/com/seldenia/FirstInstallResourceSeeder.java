/*
 * Copies bundled APK assets into the app's external files directory before Unity starts and checks
 * the result. seedCoreDirect copies the first_install_seed package snapshot, which must be exactly
 * 17 entries, then the pck data, then game_ver.sw last. seedIfNeeded instead copies the res_base
 * package tree when too few large-enough files are present. Every copy goes to a ".seedtmp"
 * sibling and is renamed over the target. coreResourcesReady checks four package files against
 * stored SHA-256 digests and checks that the version file is not empty. A stamp file in internal
 * storage records that seeding finished.
 */
package com.seldenia;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Seeds the first-install resource base before the Unity player loads its
 * configuration.
 */
public final class FirstInstallResourceSeeder {
	/**
	 * The stamp's existence alone marks completion; it is created empty and its contents are never
	 * read.
	 */
	private static final String SEED_STAMP = "rok_seed_shop_en_v1.complete";
	private static final String SEED_LOG_TAG = "ROKSeed";

	/**
	 * Writes to a temporary sibling and renames it into place, so the real name never holds a
	 * half-written copy. It throws if the rename fails or the result is empty, so a zero-byte
	 * asset counts as a failure.
	 */
	private static void copyCoreAsset(AssetManager assets, File target, String outputName, String assetName)
	  throws IOException {
		File output = new File(target, outputName);
		File temporary = new File(output.getAbsolutePath() + ".seedtmp");
		// Removes a temporary file left by an interrupted earlier run.
		if (temporary.exists()) {
			temporary.delete();
		}
		try (InputStream in = assets.open(assetName, AssetManager.ACCESS_STREAMING);
		     FileOutputStream out = new FileOutputStream(temporary)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) >= 0) {
				out.write(buffer, 0, count);
			}
			out.flush();
		}
		if (output.exists()) {
			output.delete();
		}
		if (!temporary.renameTo(output) || output.length() <= 0L) {
			throw new IOException("could not activate verified core resource");
		}
	}

	/**
	 * True only when all four package files match their digests and game_ver.sw is a non-empty
	 * file. The || chain stops at the first failing file, so later files are not hashed.
	 */
	public static boolean coreResourcesReady(Context context) {
		if (context == null) {
			return false;
		}
		File external = context.getExternalFilesDir(null);
		if (external == null) {
			return false;
		}
		File packageDir = new File(external, "package");
		if (!isCoreFileReady(packageDir, "arts.png")
		    || !isCoreFileReady(packageDir, "configs.png")
		    || !isCoreFileReady(packageDir, "data.png")
		    || !isCoreFileReady(packageDir, "lua.png")) {
			return false;
		}
		File gameVersion = new File(external, "patcher/config/game_ver.sw");
		return gameVersion.isFile() && gameVersion.length() > 0L;
	}

	/**
	 * Base64 SHA-256 digests for the four checked files. Any other name returns null, and
	 * isCoreFileReady treats that as not ready.
	 */
	private static String expectedCoreHash(String fileName) {
		if ("arts.png".equals(fileName)) {
			return "cdTq9MszEOb/SC073joS+vzqk7J352KRIU95kCCexeo=";
		}
		if ("configs.png".equals(fileName)) {
			return "Ax0xQUfApSmuNIakfnzj+6veGVm1fC+gFRE6fAzw7WA=";
		}
		if ("data.png".equals(fileName)) {
			return "zQOCwIVx+6hp0EzajEFVNqOfiYxT6sALPN+pcATglmw=";
		}
		if ("lua.png".equals(fileName)) {
			return "guyXUF79hzEdRf1BEz/uUX6LsYpx4V1eYc1kMdJZvh4=";
		}
		return null;
	}

	private static boolean isCoreFileReady(File directory, String fileName) {
		File file = new File(directory, fileName);
		if (!file.isFile()) {
			return false;
		}
		String expected = expectedCoreHash(fileName);
		if (expected == null) {
			return false;
		}
		// isEqual also compares lengths, and a null from a failed hash gives false before the
		// comparison.
		byte[] expectedDigest = Base64.decode(expected, Base64.DEFAULT);
		byte[] actualDigest = sha256File(file);
		return actualDigest != null && MessageDigest.isEqual(expectedDigest, actualDigest);
	}

	public static boolean isSeedComplete(Context context) {
		if (context == null) {
			return false;
		}
		File files = context.getFilesDir();
		return files != null && new File(files, SEED_STAMP).isFile();
	}

	/**
	 * Errors from creating the stamp are swallowed. The stamp is then missing, so isSeedComplete
	 * keeps returning false.
	 */
	public static void markSeedComplete(Context context) {
		if (context == null) {
			return;
		}

		try {
			File filesDir = context.getFilesDir();
			if (filesDir == null) {
				return;
			}
			File stamp = new File(filesDir, SEED_STAMP);
			if (!stamp.exists()) {
				stamp.createNewFile();
			}
		} catch (Exception ignored) {
			// A failure to write the stamp is ignored.
		}
	}

	/**
	 * Order matters: the package snapshot and pck data are copied before game_ver.sw, and any
	 * exception stops the remaining steps. The version file, which coreResourcesReady requires, is
	 * therefore written only after the earlier copies succeed. Failures are logged, not rethrown.
	 */
	public static void seedCoreDirect(Context context) {
		Log.i(SEED_LOG_TAG, "direct core copy entered");
		if (context == null) {
			return;
		}

		try {
			File external = context.getExternalFilesDir(null);
			if (external == null) {
				return;
			}
			File packageDir = new File(external, "package");
			// The second exists() covers mkdirs returning false because the directory appeared
			// between the checks.
			if (!packageDir.exists() && !packageDir.mkdirs() && !packageDir.exists()) {
				return;
			}

			AssetManager assets = context.getAssets();
			seedFullPackageSnapshot(assets, packageDir);
			seedPckIfNeeded(assets, external);

			// The patcher version file is published through a temporary file.
			File configDir = new File(external, "patcher/config");
			if (configDir.exists() || configDir.mkdirs() || configDir.exists()) {
				copyCoreAsset(assets, configDir, "game_ver.sw",
				              "first_install_seed/patcher/config/game_ver.sw");
				Log.i(SEED_LOG_TAG, "verified full first-install resource snapshot copied before Unity");
			}
		} catch (Exception e) {
			Log.e(SEED_LOG_TAG, "direct core resource copy failed", e);
		}
	}

	/**
	 * Requires exactly 17 listed entries, so 16 or 18 throw before anything is copied. Each entry
	 * is then copied again, overwriting whatever is on disk.
	 */
	private static void seedFullPackageSnapshot(AssetManager assets, File packageDir)
	  throws IOException {
		String[] entries = assets.list("first_install_seed/package");
		if (entries == null || entries.length != 17) {
			throw new IOException("complete first-install package snapshot is missing");
		}
		for (String entry : entries) {
			copyCoreAsset(assets, packageDir, entry, "first_install_seed/package/" + entry);
		}
	}

	/**
	 * Idempotently stages the res_base package tree.
	 */
	public static void seedIfNeeded(Context context) {
		if (context == null) {
			return;
		}

		try {
			File external = context.getExternalFilesDir(null);
			if (external == null) {
				return;
			}

			File packageDir = new File(external, "package");
			if (!packageDir.exists() && !packageDir.mkdirs() && !packageDir.exists()) {
				return;
			}

			// Each file is copied through its own temporary file and
			// published by a rename.
			AssetManager assets = context.getAssets();
			// An entry counts as present when it is a file larger than 1024 bytes. For example,
			// with 17 listed entries and 16 of them present, all 17 are copied again; with 17
			// present, nothing is copied.
			String[] assetEntries = assets.list("res_base/package");
			if (assetEntries == null || assetEntries.length <= 0) {
				return;
			}
			int completeCount = 0;
			for (String entry : assetEntries) {
				File output = new File(packageDir, entry);
				if (output.isFile() && output.length() > 1024L) {
					completeCount++;
				}
			}
			if (completeCount >= 17) {
				Log.i(SEED_LOG_TAG, "complete resource base already present");
			} else {
				Log.i(SEED_LOG_TAG, "fresh or incomplete install; copying complete resource base");
				for (String entry : assetEntries) {
					File output = new File(packageDir, entry);
					File temporary = new File(output.getAbsolutePath() + ".seedtmp");
					if (temporary.exists()) {
						temporary.delete();
					}
					try (InputStream in = assets.open("res_base/package/" + entry,
					                                  AssetManager.ACCESS_STREAMING);
					     FileOutputStream out = new FileOutputStream(temporary)) {
						byte[] buffer = new byte[8192];
						int count;
						while ((count = in.read(buffer)) >= 0) {
							out.write(buffer, 0, count);
						}
						out.flush();
					}
					if (output.exists()) {
						output.delete();
					}
					if (!temporary.renameTo(output)) {
						throw new IOException("could not activate seeded resource");
					}
				}
				Log.i(SEED_LOG_TAG, "complete resource base copied");
			}

			// The pck data is seeded whether or not the base copy ran.
			external = context.getExternalFilesDir(null);
			if (external != null) {
				seedPckIfNeeded(assets, external);
			}
		} catch (Exception e) {
			// No stamp is written here, so the next launch runs the whole check again.
			Log.e(SEED_LOG_TAG, "first-install resource bootstrap failed; it will retry next launch", e);
		}
	}

	/**
	 * Skips copying when at least 3 listed entries are already files over 1024 bytes. Otherwise
	 * every entry is recopied; for example, with 3 entries and one missing, all 3 are copied.
	 */
	private static void seedPckIfNeeded(AssetManager assets, File external)
	  throws IOException {
		File pckDataDir = new File(external, "pck/data");
		if (!pckDataDir.exists() && !pckDataDir.mkdirs() && !pckDataDir.exists()) {
			return;
		}

		String[] entries = assets.list("first_install_seed/pck/data");
		if (entries == null || entries.length <= 0) {
			return;
		}

		int completeCount = 0;
		for (String entry : entries) {
			File output = new File(pckDataDir, entry);
			if (output.isFile() && output.length() > 1024L) {
				completeCount++;
			}
		}
		if (completeCount >= 3) {
			return;
		}

		for (String entry : entries) {
			File output = new File(pckDataDir, entry);
			File temporary = new File(output.getAbsolutePath() + ".seedtmp");
			if (temporary.exists()) {
				temporary.delete();
			}

			try (InputStream in = assets.open("first_install_seed/pck/data/" + entry,
			                                  AssetManager.ACCESS_STREAMING);
			     FileOutputStream out = new FileOutputStream(temporary)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) >= 0) {
					out.write(buffer, 0, count);
				}
				out.flush();
			}

			if (output.exists()) {
				output.delete();
			}
			if (!temporary.renameTo(output)) {
				throw new IOException("could not activate seeded pck resource");
			}
		}
	}

	/**
	 * Returns null on any failure, including a missing file or missing algorithm, which callers
	 * treat as a mismatch.
	 */
	private static byte[] sha256File(File file) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			try (FileInputStream in = new FileInputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					digest.update(buffer, 0, count);
				}
			}
			return digest.digest();
		} catch (Exception e) {
			return null;
		}
	}
}
