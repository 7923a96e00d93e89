/*
 * Tests the app's entry flow under Robolectric: the splash activity's routing, the login screen
 * against CloudServer, and the tutorial. startSplash and awaitStarted turn each screen into the
 * Intent it launches, so tests check that intent's target class, data and flags instead of running
 * the next activity. setUp clears Croutons, resets the cloud and adds one account with a password.
 * Tests that need a stored user write UserData through AccountManager first. Two tests run
 * MainActivityEx with a tone link and wait until the linked cloud tone reaches the editor buffer.
 */
package com.branera.amplifi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.branera.amplifi.AmpTestSupport;
import com.branera.amplifi.R;
import com.branera.amplifi.TestUtil;
import com.branera.amplifi.TonesTestSupport;
import com.branera.amplifi.cloud.login.LoginResponse;
import com.branera.amplifi.cloud.network.CloudApiManager;
import com.branera.amplifi.credentials.AccountManager;
import com.branera.amplifi.credentials.Line6Authenticator;
import com.branera.amplifi.credentials.UserData;
import com.branera.amplifi.device.EditorBuffer;
import com.branera.amplifi.device.data.Database;
import com.branera.amplifi.ui.login.LoginActivity;
import com.branera.amplifi.ui.tutorial.TutorialActivity;
import com.branera.amplifi.ui.tutorial.TutorialScreens;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import standin.amp.AmpStandIn;
import standin.cloud.CloudServer;

/** Start, login and tour. */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    /**
     * Used to turn preset blobs into JSON text and back.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private Application app;
    /**
     * Reset in setUp. Tests add tones to it and log in against it.
     */
    private CloudServer cloud;

    @Before
    public void setUp() {
        // Crouton's message queue is static; one left from an earlier test would hold back new ones.
        Crouton.cancelAllCroutons();
        app = RuntimeEnvironment.getApplication();
        cloud = CloudServer.start();
        // Reset before the single account that the login tests use is added.
        cloud.reset();
        cloud.addUser("alice", "secret", "alice@example.com");
    }

    @Test
    public void splashOpensLoginWithoutUserAndMainWithStoredUser() {
        // With no stored user, the splash forwards to LoginActivity.
        assertEquals(LoginActivity.class.getName(), startSplash(new Intent(Intent.ACTION_MAIN)).getComponent().getClassName());

        AccountManager.setUserData(app, new UserData("Guest", null, true));
        // Once a guest UserData is stored, the same launch goes to MainActivityEx.
        assertEquals(MainActivityEx.class.getName(), startSplash(new Intent(Intent.ACTION_MAIN)).getComponent().getClassName());
    }

    @Test
    public void splashHandsOnToneLinkAndRefusesOtherLinks() {
        AccountManager.setUserData(app, new UserData("Guest", null, true));
        // A tone link is passed on unchanged as the next intent's data.
        Intent next = startSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("firehawk://tone/42")));
        assertEquals(MainActivityEx.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.parse("firehawk://tone/42"), next.getData());

        // A web link still opens the main screen, but without data, and a toast says the link is
        // not supported.
        next = startSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/tone/42")));
        assertEquals(MainActivityEx.class.getName(), next.getComponent().getClassName());
        assertNull(next.getData());
        assertEquals(app.getString(R.string.link_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mainScreenOpensLinkedToneFromCloudInEditor() throws Exception {
        // Logs in through CloudApiManager, so the stored UserData carries a token issued by the
        // cloud.
        LoginResponse login = new CloudApiManager(app).login("alice", "secret");
        AccountManager.setUserData(app, new UserData(login.getUsername(), login.getToken(), false));
        AmpTestSupport.waitOffline();
        final EditorBuffer buffer = AmpTestSupport.editorBuffer();
        // The editor buffer's current preset serves as a template. Its JSON is parsed, meta.name
        // is changed, and the result is uploaded, which gives a tone id for the link.
        JsonObject preset = new JsonParser().parse(new String(buffer.getPresetBlob(), UTF8)).getAsJsonObject();
        preset.getAsJsonObject("meta").addProperty("name", "Linked tone");
        long toneId = cloud.addTone("alice", preset.toString().getBytes(UTF8));

        // The link is put in the launch intent's data, where the splash hands it on.
        final MainActivityEx main = Robolectric.buildActivity(MainActivityEx.class,
                new Intent().setData(Uri.parse("firehawk://tone/" + toneId))).setup().get();
        // The tone counts as loaded once the buffer's meta name matches. After that, the container
        // must show EditorFragment.
        AmpTestSupport.idleUntil(() -> "Linked tone".equals(buffer.getMetaName()));
        AmpTestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof com.branera.amplifi.ui.editor.EditorFragment);
    }

    @Test
    public void toneLinkGoesToTheRunningMainScreenAndTheAmpStaysConnected() {
        AmpStandIn.reset();
        TonesTestSupport.logIn("alice");
        // The amp is connected before the main screen starts, so the test can check that the link
        // does not drop the connection.
        AmpTestSupport.pairAndConnect("00:00:00:00:00:21", "Firehawk_FX", 0x200004L);
        ActivityController<MainActivityEx> running = Robolectric.buildActivity(MainActivityEx.class).setup();
        // Added after the main screen is running, so the link carries a tone that the running
        // screen has not seen.
        long toneId = cloud.addTone("alice", TonesTestSupport.preset("Linked tone", "", "", false));

        Intent next = startSplash(new Intent(Intent.ACTION_VIEW, Uri.parse("firehawk://tone/" + toneId)));
        // With these flags the system hands the intent to the main screen on top of the task.
        int toRunning = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // The mask requires both flags to be set and allows any other flags.
        assertEquals(toRunning, next.getFlags() & toRunning);
        // newIntent delivers the splash's intent to the existing controller, instead of building a
        // second MainActivityEx.
        running.newIntent(next);
        EditorBuffer buffer = AmpTestSupport.editorBuffer();
        AmpTestSupport.idleUntil(() -> "Linked tone".equals(buffer.getMetaName()));
        // Loading the linked tone must leave the amp connected and online.
        assertTrue(buffer.hasConnectedSppAndIsOnline());
    }

    @Test
    public void loginStoresUserAccountAndDatabaseThenTourThenMain() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("alice");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret");
        // Runs login with the typed user name and password.
        login.findViewById(R.id.btn_login).performClick();

        // The first launch after a successful login is the tutorial.
        Intent tour = awaitStarted(login);
        assertEquals(TutorialActivity.class.getName(), tour.getComponent().getClassName());
        UserData user = AccountManager.getUserData(app);
        assertEquals("alice", user.getUsername());
        assertFalse(user.isAnonymous());
        assertEquals("alice", AccountManager.getLastUsername(app));
        assertNotNull(Line6Authenticator.getAccountForUser(app, "alice"));
        // The user's database file must exist at the path the app gives for Database's name for
        // that user.
        assertTrue(app.getDatabasePath(Database.getInstance("alice", app).getDatabaseName()).exists());

        // Returning RESULT_OK from the tutorial makes the login screen go on to the main screen.
        // awaitStarted takes the next queued intent, so this is the launch after the tour.
        shadowOf(login).receiveResult(tour, Activity.RESULT_OK, null);
        assertEquals(MainActivityEx.class.getName(), awaitStarted(login).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsShowMessageAndStoreNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Login with both fields empty shows the empty-fields message.
        login.findViewById(R.id.btn_login).performClick();
        TestUtil.assertShows(login, R.string.login_empty_fields);

        ((EditText) login.findViewById(R.id.et_username)).setText("alice");
        ((EditText) login.findViewById(R.id.et_password)).setText("wrong");
        // A wrong password shows the failure message. Afterwards no user is stored and no activity
        // has been started.
        login.findViewById(R.id.btn_login).performClick();
        TestUtil.assertShows(login, R.string.login_failed);
        assertNull(AccountManager.getUserData(app));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void guestGoesOnWithoutSyncAccount() {
        // With the tutorial already marked seen, the guest button goes straight to the main
        // screen.
        AccountManager.setTutorialSeen(app, true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_guest).performClick();

        assertEquals(MainActivityEx.class.getName(), awaitStarted(login).getComponent().getClassName());
        assertTrue(AccountManager.getUserData(app).isAnonymous());
        // A guest gets no Line6Authenticator account under its user name.
        assertNull(Line6Authenticator.getAccountForUser(app, AccountManager.getUserData(app).getUsername()));
    }

    @Test
    public void createdAccountCanLogInAndPrivacyPolicyIsShown() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("bob");
        ((EditText) login.findViewById(R.id.et_password)).setText("pw");
        ((EditText) login.findViewById(R.id.et_email)).setText("bob@example.com");
        // Creating an account stores the new user locally. The login that follows proves the cloud
        // registered the password.
        login.findViewById(R.id.btn_create_account).performClick();
        awaitStarted(login);
        assertEquals("bob", AccountManager.getUserData(app).getUsername());
        assertEquals("bob", new CloudApiManager(app).login("bob", "pw").getUsername());

        login.findViewById(R.id.btn_privacy_policy).performClick();
        // Waits for the privacy dialog using TestUtil.idleUntil with its explicit limit, then
        // checks the dialog's message.
        TestUtil.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Privacy policy"));
    }

    @Test
    public void tourShowsScreensInOrderThenIsMarkedSeen() {
        TutorialActivity tour = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ImageView image = (ImageView) tour.findViewById(R.id.iv_tour);
        List<Integer> shown = new ArrayList<Integer>();
        List<Integer> expected = new ArrayList<Integer>();
        // For each TutorialScreens value, the shown image is recorded before Next is pressed, so
        // the recorded drawables must follow the enum's order. The seen flag must stay false until
        // the last press.
        for (TutorialScreens screen : TutorialScreens.values()) {
            expected.add(screen.getDrawableId());
            shown.add(shadowOf(image.getDrawable()).getCreatedFromResId());
            assertFalse(AccountManager.wasTutorialSeen(app));
            tour.findViewById(R.id.btn_tour_next).performClick();
        }
        assertEquals(expected, shown);
        // After the last screen, the tour is marked seen and finishes with RESULT_OK, the result
        // the login flow waits for.
        assertTrue(AccountManager.wasTutorialSeen(app));
        assertTrue(tour.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tour).getResultCode());
    }

    /**
     * Builds and runs the splash for the given intent and returns the intent it launches next.
     */
    private Intent startSplash(Intent intent) {
        ProductSpecificSplashActivity splash =
                Robolectric.buildActivity(ProductSpecificSplashActivity.class, intent).setup().get();
        return awaitStarted(splash);
    }

    private static Intent awaitStarted(final Activity activity) {
        // A one-element array lets the lambda hand out the intent, because lambdas can only
        // capture effectively final locals. The assignment happens inside the condition, so the
        // intent that ended the wait is the one returned.
        final Intent[] started = new Intent[1];
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call sees
        // only later launches.
        AmpTestSupport.idleUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
