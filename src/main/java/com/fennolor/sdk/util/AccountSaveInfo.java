package com.fennolor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The saved accounts, kept in the app's SharedPreferences: the fields of each account as JSON
 * under its account type, the current account's type and the logged-in flag.
 */
public final class AccountSaveInfo {
	private static final String PREFS_NAME = "fennolor_account";
	private static final String KEY_CUR_ACCOUNT = "cur_account";
	private static final String KEY_IS_LOGINED = "is_logined";
	private static final String KEY_ACCOUNT_PREFIX = "account_";

	private final SharedPreferences prefs;

	public AccountSaveInfo(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Saves the account's fields and makes it the current account.
	 */
	public void saveAccountInfo(String accountType, Map accountMap) {
		prefs.edit()
		  .putString(KEY_ACCOUNT_PREFIX + accountType, new JSONObject(accountMap).toString())
		  .putString(KEY_CUR_ACCOUNT, accountType)
		  .apply();
	}

	/**
	 * Returns null when no account is saved.
	 */
	public AccountKey getCurAccount() {
		String accountType = prefs.getString(KEY_CUR_ACCOUNT, null);
		return accountType == null ? null : new AccountKey(accountType);
	}

	/**
	 * Returns the saved fields of the account, an empty map when none are saved.
	 */
	public Map getAccountMap(AccountKey account) {
		Map<String, String> accountMap = new HashMap<String, String>();
		String saved = prefs.getString(KEY_ACCOUNT_PREFIX + account.getAccountType(), null);
		if (saved == null) {
			return accountMap;
		}
		try {
			JSONObject json = new JSONObject(saved);
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				accountMap.put(key, json.getString(key));
			}
		} catch (JSONException e) {
			LogUtil.LogE("AccountSaveInfo unreadable account " + account.getAccountType());
		}
		return accountMap;
	}

	public String getNickname(AccountKey account) {
		Object nickname = getAccountMap(account).get("nickname");
		return nickname == null ? "" : nickname.toString();
	}

	public void setIsLogined(boolean isLogined) {
		prefs.edit().putBoolean(KEY_IS_LOGINED, isLogined).apply();
	}
}
