/*
 * Stand-in for the game's player activity, which runs the Unity engine. The engine is not part of
 * this project: this activity starts the SDK as the game does and shows a plain view.
 */
package com.seldenia;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.fennolor.sdk.plugin.FennoLorSDK;

public class ZLPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FennoLorSDK.init(this);
		TextView view = new TextView(this);
		view.setText("Game");
		view.setGravity(Gravity.CENTER);
		setContentView(view);
	}
}
