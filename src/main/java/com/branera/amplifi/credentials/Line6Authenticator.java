/*
 * Account-framework integration for the app's account type. CreateOrUpdateSyncAccount adds an
 * account named after the user with no password, stores the user's token under
 * MY_LINE_6_ACCOUNT_TOKEN, and enables automatic sync for the app's content provider.
 * getAccountForUser finds an existing account of the same type by name. The authenticator
 * callbacks log their invocation.
 */
package com.branera.amplifi.credentials;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Line6Authenticator extends AbstractAccountAuthenticator {
  public static final String TAG = Line6Authenticator.class.getSimpleName();

  // Account type for the account
  public static final String ACCOUNT_TYPE =  "com.branera.firehawk.account";

  // Account Name
  public static final String ACCOUNT = "FirehawkAccount";

  // Account authToken name
  public static final String MY_LINE_6_ACCOUNT_TOKEN = "myLine6AccountToken";

  public Line6Authenticator(Context context) {
    super(context);
    Log.d(TAG, "Constructor invoked");
  }

  @Override
  public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
    Log.d(TAG, "editProperties invoked");
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String
          authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
    Log.d(TAG, "addAccount invoked");
    return null;
  }

  @Override
  public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle
          options) throws NetworkErrorException {
    Log.d(TAG, "confirmCredentials invoked");
    return null;
  }

  @Override
  public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String
          authTokenType, Bundle options) throws NetworkErrorException {
    Log.d(TAG, "getAuthToken invoked");
    throw new UnsupportedOperationException();
  }

  @Override
  public String getAuthTokenLabel(String authTokenType) {
    Log.d(TAG, "getAuthTokenLabel invoked");
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String
          authTokenType, Bundle options) throws NetworkErrorException {
    Log.d(TAG, "updateCredentials invoked");
    throw new UnsupportedOperationException();
  }

  @Override
  public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[]
          features) throws NetworkErrorException {
    Log.d(TAG, "hasFeatures invoked");
    throw new UnsupportedOperationException();
  }

  public static Account CreateOrUpdateSyncAccount(Context context, UserData userData)
  {
    // The username must be non-empty, because Account rejects an empty name.
    Account newAccount = new Account(userData.getUsername(), Line6Authenticator.ACCOUNT_TYPE);
    android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(context);
    // Returns false when an account with this name and type already exists. Both branches then
    // continue the same way, so calling again for the same user reuses the existing account.
    if (accountManager.addAccountExplicitly(newAccount, null, null)) {
      Log.d(TAG, "Adding new account with name: " + userData.getUsername());
    }
    else {
      Log.d(TAG, "The account exists or some other error occurred!");
    }

    Log.d(TAG, "Updating account with Line6 server token");
    // Set on every call, even when adding failed, so it replaces any token from an earlier
    // sign-in.
    accountManager.setAuthToken(newAccount, Line6Authenticator.MY_LINE_6_ACCOUNT_TOKEN, userData
      .getToken());

    // Syncable value 1 marks the account as syncable for this provider. Together with
    // setSyncAutomatically, this lets the framework schedule syncs for the account on its own.
    ContentResolver.setIsSyncable(newAccount, "com.branera.firehawk.provider",
      1);
    ContentResolver.setSyncAutomatically(newAccount,
            "com.branera.firehawk.provider", true);
    return newAccount;
  }

  public static Account getAccountForUser(Context context, String userName) {
    // Serves only as a search key. Account.equals compares both name and type, and the loop
    // returns the instance the system holds, or null when there is none.
    Account possibleAccount = new Account(userName, Line6Authenticator.ACCOUNT_TYPE);
    android.accounts.AccountManager accountManager = android.accounts.AccountManager.get(context);
    Account[] accountsByType = accountManager.getAccountsByType(Line6Authenticator.ACCOUNT_TYPE);

    for (Account a : accountsByType) {
      if (a.equals(possibleAccount)) {
        // return a instance of the account already on the device with
        // that name
        return a;
      }
    }

    return null;
  }

}
