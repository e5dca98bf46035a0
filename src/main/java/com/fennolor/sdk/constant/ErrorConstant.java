package com.fennolor.sdk.constant;

import android.content.Context;

import com.fennolor.sdk.plugin.FennoLorSDK;
import com.fennolor.sdk.res.R;

/**
 * The SDK's error codes are the names of its string resources.
 */
public final class ErrorConstant {
	private ErrorConstant() {
	}

	/**
	 * Returns the text of the string resource that the code names, or that of errcode_unknown.
	 */
	public static String GetErrorDesc(String errorCode) {
		Context context = FennoLorSDK.mContext;
		int id = context.getResources().getIdentifier(errorCode, "string", context.getPackageName());
		if (id == 0) {
			id = R.string.errcode_unknown;
		}
		return context.getString(id);
	}
}
