/*
 * Handles an expired login session by marking the saved account logged out, removing its token
 * from the stored account map, and showing an error dialog for the code. The instance passed to
 * that dialog as its callback holds the account nickname, which it sends as the username extra
 * when opening the login screen. All state comes from FennoLorSDK's static fields.
 */
package com.fennolor.sdk.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;

import com.fennolor.sdk.constant.ErrorConstant;
import com.fennolor.sdk.http.ZLCallbackListener;
import com.fennolor.sdk.util.AccountKey;
import com.fennolor.sdk.util.AccountSaveInfo;

import java.util.Map;

final class LoginSessionRecovery implements ZLCallbackListener {
	private final String username;

	private LoginSessionRecovery(String username) {
		this.username = username;
	}

	/**
	 * The username stays empty when there is no saved or current account.
	 */
	public static void show(String errorCode) {
		String username = "";
		AccountSaveInfo accountInfo = FennoLorSDK.mAccountInfo;
		if (accountInfo != null) {
			accountInfo.setIsLogined(false);
			AccountKey account = accountInfo.getCurAccount();
			if (account != null) {
				username = accountInfo.getNickname(account);
				Map accountMap = accountInfo.getAccountMap(account);
				// An empty map is not saved back.
				if (!accountMap.isEmpty()) {
					// Drop the expired session token but keep the rest of the saved account
					accountMap.remove("token");
					accountInfo.saveAccountInfo(account.getAccountType(), accountMap);
				}
			}
		}

		if (FennoLorSDK.checkCurContext()) {
			LoginSessionRecovery listener = new LoginSessionRecovery(username);
			Activity context = FennoLorSDK.mContext;
			FennoLorSDK.showDailogError(context, ErrorConstant.GetErrorDesc(errorCode), listener);
			// Reads the shared dialog field after the show call; if it is null, the button keeps
			// its default text and width.
			Dialog dialog = FennoLorSDK.dialog;
			if (dialog != null) {
				Button button = dialog.findViewById(FennoLorSDK.getResourceId("button_sure"));
				if (button != null) {
					button.setText("Sign In Again");
					ViewGroup.LayoutParams params = button.getLayoutParams();
					// Converts 180 dp to pixels: a density of 2.0 gives 360, and fractions are
					// truncated.
					params.width = (int) (180.0F * context.getResources().getDisplayMetrics().density);
					button.setLayoutParams(params);
				}
			}
		}
	}

	@Override
	public void onResponse(int respcode, String datas) {
		if (FennoLorSDK.checkCurContext()) {
			FennoLorSDK.clearActivitys();
			Activity context = FennoLorSDK.mContext;
			Intent intent = new Intent(context, ZLLoginActivity.class);
			intent.putExtra("username", username);
			context.startActivity(intent);
		}
	}
}
