package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;

import com.fennolor.sdk.res.R;

/**
 * The SDK's login screen, opened with the saved nickname in its username field.
 */
public class ZLLoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FennoLorSDK.activitys.add(this);
		setContentView(R.layout.sdk_activity_login_portrait);
		((EditText) findViewById(R.id.txt_username)).setText(getIntent().getStringExtra("username"));
	}
}
