/*
 * Shows a text splash, runs seeding on a background thread and then either starts ZLPlayerActivity
 * or finishes with a toast. The seedStarted flag stops a second seeding thread from starting while
 * one is running, and onSeedFinished clears it. The completion stamp is written only after
 * coreResourcesReady confirms the copied files.
 */
package com.seldenia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows a preparing screen while first-install resources are seeded, then
 * launches the game.
 */
public final class FirstInstallSeedActivity extends Activity {
	private static final int SEED_PERMISSION_REQUEST = 1317;

	/**
	 * Read and written only on the UI thread: beginSeeding runs from onCreate or the permission
	 * callback, and onSeedFinished is posted back with runOnUiThread.
	 */
	private boolean seedStarted;

	private void launchGame() {
		startActivity(new Intent(this, ZLPlayerActivity.class));
		// Finishing removes the splash from the back stack, so Back from the game does not return
		// here.
		finish();
	}

	private void showPreparingScreen() {
		TextView splash = new TextView(this);
		splash.setText("Preparing game resources...");
		splash.setTextColor(Color.WHITE);
		splash.setTextSize(24.0f);
		splash.setGravity(Gravity.CENTER);
		setContentView(splash);
	}

	public void beginSeeding() {
		if (seedStarted) {
			return;
		}
		seedStarted = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Copy the core resources, then verify them before marking the seed done.
				FirstInstallResourceSeeder.seedCoreDirect(FirstInstallSeedActivity.this);
				// seedCoreDirect logs its errors instead of throwing, so readiness comes from
				// checking the files on disk, not from whether the copy succeeded.
				boolean ready = FirstInstallResourceSeeder.coreResourcesReady(
				  FirstInstallSeedActivity.this);
				if (ready) {
					FirstInstallResourceSeeder.markSeedComplete(FirstInstallSeedActivity.this);
				}
				// Posted to the UI thread because onSeedFinished starts an activity, shows a toast
				// and resets seedStarted.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onSeedFinished(ready);
					}
				});
			}
		}, "ROK-first-install-seed").start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPreparingScreen();
		Log.i("ROKSeed", "first-launch bootstrap activity entered");
		beginSeeding();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != SEED_PERMISSION_REQUEST) {
			return;
		}
		// An empty grantResults array, which is what a cancelled request gives, counts as a denial
		// and closes the screen.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			beginSeeding();
		} else {
			onSeedFinished(false);
		}
	}

	public void onSeedFinished(boolean ready) {
		// Cleared before branching, so a later beginSeeding call could start a new attempt.
		seedStarted = false;
		if (ready) {
			launchGame();
			return;
		}

		Toast.makeText(this,
		  "Unable to prepare game resources. Please reopen the game.",
		  Toast.LENGTH_LONG).show();
		finish();
	}
}
