package com.branera.amplifi.credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;

import com.branera.amplifi.cloud.login.LoginResponse;
import com.branera.amplifi.cloud.network.CloudApiManager;
import com.branera.amplifi.device.data.TonesContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private UserData logIn(String username) {
        CloudServer server = CloudServer.start();
        server.addUser(username, "pw", username + "@example.org");
        LoginResponse login = new CloudApiManager(app).login(username, "pw");
        return new UserData(login.getUsername(), login.getToken(), false);
    }

    @Test
    public void flagsAreKeptPerUserAndDroppedForGuests() {
        AccountManager.setUserData(app, new UserData("bob", "t1", false));
        AccountManager.setAutoLoadTones(app, true);
        AccountManager.setUserAdvancedRouting(app, true);

        AccountManager.setUserData(app, new UserData("amy", "t2", false));
        assertFalse(AccountManager.getAutoLoadTones(app));
        assertFalse(AccountManager.getUserAdvancedRouting(app));

        AccountManager.setUserData(app, new UserData("BOB", "t3", false));
        assertTrue(AccountManager.getAutoLoadTones(app));
        assertTrue(AccountManager.getUserAdvancedRouting(app));

        AccountManager.setUserData(app, new UserData("guest", null, true));
        AccountManager.setUserAdvancedRouting(app, true);
        assertFalse(AccountManager.getUserAdvancedRouting(app));
        assertEquals("guest", AccountManager.getUserData(app).getUsername());
    }

    @Test
    public void loginCreatesASyncableAccountHoldingTheToken() {
        UserData first = logIn("bob");
        Line6Authenticator.CreateOrUpdateSyncAccount(app, first);
        UserData again = new UserData("bob", new CloudApiManager(app).login("bob", "pw").getToken(), false);
        Account account = Line6Authenticator.CreateOrUpdateSyncAccount(app, again);

        assertNotNull(Line6Authenticator.getAccountForUser(app, "bob"));
        assertEquals(1, android.accounts.AccountManager.get(app).getAccountsByType(Line6Authenticator.ACCOUNT_TYPE).length);
        assertEquals(again.getToken(), android.accounts.AccountManager.get(app)
                .peekAuthToken(account, Line6Authenticator.MY_LINE_6_ACCOUNT_TOKEN));
        assertEquals(1, ContentResolver.getIsSyncable(account, TonesContentProvider.AUTHORITY));
        assertTrue(ContentResolver.getSyncAutomatically(account, TonesContentProvider.AUTHORITY));
    }
}
