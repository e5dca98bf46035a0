package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.fennolor.sdk.http.ZLCallbackListener;
import com.fennolor.sdk.res.R;
import com.fennolor.sdk.util.AccountSaveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's entry: the game's current activity, the saved accounts and the SDK's open screens.
 */
public final class FennoLorSDK {
	public static Activity mContext;
	public static AccountSaveInfo mAccountInfo;
	public static Dialog dialog;

	/**
	 * The SDK's open activities; each ZLLoginActivity adds itself when created.
	 */
	static final List<Activity> activitys = new ArrayList<Activity>();

	private FennoLorSDK() {
	}

	public static void init(Activity context) {
		mContext = context;
		mAccountInfo = new AccountSaveInfo(context);
	}

	public static boolean checkCurContext() {
		return mContext != null && !mContext.isFinishing();
	}

	/**
	 * Shows the error dialog; its button dismisses it and calls the listener.
	 */
	public static void showDailogError(Activity context, String msg, final ZLCallbackListener listener) {
		final Dialog errorDialog = new Dialog(context);
		errorDialog.setContentView(R.layout.sdk_error);
		((TextView) errorDialog.findViewById(R.id.txt_error)).setText(msg);
		errorDialog.findViewById(R.id.button_sure).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorDialog.dismiss();
				listener.onResponse(0, "");
			}
		});
		dialog = errorDialog;
		errorDialog.show();
	}

	public static int getResourceId(String name) {
		return mContext.getResources().getIdentifier(name, "id", mContext.getPackageName());
	}

	public static void clearActivitys() {
		for (Activity activity : activitys) {
			activity.finish();
		}
		activitys.clear();
	}
}
