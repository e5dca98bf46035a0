package com.fennolor.sdk.util;

/**
 * Names one saved account by its account type.
 */
public final class AccountKey {
	private final String accountType;

	public AccountKey(String accountType) {
		this.accountType = accountType;
	}

	public String getAccountType() {
		return accountType;
	}
}
