/*
 * Runs the app from its launcher intent through the screens it opens until one has a drawer
 * layout, then opens the drawer and saves a screenshot. It types the account on the login screen
 * and taps through the tour on the way. start builds each activity and remembers the login screen.
 * next polls the current screen's shadow for the intent it started. settle pumps the main looper
 * until the visible texts have not changed for 500 ms. All waits use wall-clock deadlines with
 * short sleeps, so background threads get real time to answer.
 */
package com.branera.amplifi;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.EditText;

import com.branera.amplifi.ui.login.LoginActivity;
import com.branera.amplifi.ui.music.MusicTest;
import com.branera.amplifi.ui.tutorial.TutorialActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.cloud.CloudServer;

/**
 * Starts the app under Robolectric the way a user would: the host's part is to run the cloud
 * stand-in (with one account) and to pair a stand-in amp through the shadow Bluetooth adapter;
 * then the manifest's launcher activity starts, and each screen it leads to is shown in turn
 * (login with the demo account when asked, the tour tapped through) until the main screen. It
 * prints what each screen shows and saves the main screen, drawer open, as
 * target/screenshots/launcher.png.
 * Not a test class; run it with: mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    /**
     * The same credentials create the account on CloudServer and are typed on the login screen, so
     * the two must match.
     */
    private static final String USERNAME = "demo";
    private static final String PASSWORD = "demo-pass";

    @Test
    public void launch() throws Exception {
        CloudServer cloud = CloudServer.start();
        cloud.addUser(USERNAME, PASSWORD, "demo@example.com");
        // Pairs and connects the amp before the launch, so the app starts with an amp already
        // online.
        AmpTestSupport.pairAndConnect("00:11:22:33:44:55", "Firehawk_FX", 0x200004L);
        // The phone's media store and audio output: songs for the music library.
        Robolectric.setupContentProvider(MusicTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        // ShadowMediaPlayer reports every media source as 180000 ms long with no preparation
        // delay, so songs can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));

        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", intent);
        System.out.println("Launching " + intent.getComponent().flattenToShortString());

        Activity screen = start(intent);
        // Caps the walk at 20 screen transitions, so screens that keep opening each other cannot
        // loop forever.
        for (int step = 0; step < 20 && !isMainScreen(screen); step++) {
            if (screen instanceof LoginActivity) {
                ((EditText) screen.findViewById(R.id.et_username)).setText(USERNAME);
                ((EditText) screen.findViewById(R.id.et_password)).setText(PASSWORD);
                System.out.println("Logging in as " + USERNAME);
                screen.findViewById(R.id.btn_login).performClick();
            } else if (screen instanceof TutorialActivity) {
                TutorialActivity tour = (TutorialActivity) screen;
                // Keeps tapping next until the tour finishes itself. The loop only ends once a tap
                // leads the activity to finish.
                while (!tour.isFinishing()) {
                    tour.findViewById(R.id.btn_tour_next).performClick();
                }
                // The tour was started for a result by the login screen, which goes on from there.
                shadowOf(loginScreen).receiveResult(new Intent(context, TutorialActivity.class),
                        shadowOf(tour).getResultCode(), null);
                // The walk continues from the login screen, so next() waits for whatever the login
                // screen starts after receiving the tour's result.
                screen = loginScreen;
            }
            screen = next(screen);
        }

        DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        View drawerView = screen.findViewById(R.id.navigation_drawer);
        drawer.openDrawer(drawerView);
        // 40 steps of 25 ms advance the shadow clock by one second in total. Calling computeScroll
        // at each step moves the drawer's scroller animation until the drawer has settled.
        for (int i = 0; i < 40; i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        show(screen, settle(screen, 1_000));
        File png = Screenshots.save(screen.getWindow().getDecorView(), new File("target/screenshots/launcher.png"));
        System.out.println("Screenshot: " + png.getPath());
    }

    /**
     * Set by start when it builds a LoginActivity. The tutorial branch hands the tour's result
     * back to this activity.
     */
    private Activity loginScreen;

    private Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() runs the activity through create, start and resume, so its views exist before
        // settle reads them.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Activity activity = controller.get();
        if (activity instanceof LoginActivity) {
            loginScreen = activity;
        }
        // The first render of a new screen gets up to 5 seconds to settle, while the main screen
        // with its drawer gets 1 second.
        show(activity, settle(activity, 5_000));
        return activity;
    }

    /** Waits until the screen starts another one, then starts that one. */
    private Activity next(Activity from) throws Exception {
        // Gives the screen up to 20 seconds of real time to start another activity, polling every
        // 20 ms.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent it returns and gives null when nothing has
            // been started yet.
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null) {
                return start(started);
            }
            Thread.sleep(20);
        }
        // Before failing, prints what the stuck screen shows, to help tell why it went nowhere.
        show(from, TestUtil.visibleTexts(from.getWindow().getDecorView()));
        throw new AssertionError(from.getClass().getSimpleName() + " opened no other screen");
    }

    private static boolean isMainScreen(Activity activity) {
        // The main screen is recognised only by the presence of the drawer_layout view.
        return activity.findViewById(R.id.drawer_layout) != null;
    }

    private static void show(Activity activity, List<String> texts) {
        System.out.println("Screen " + activity.getClass().getSimpleName() + " shows:");
        for (String text : texts) {
            System.out.println("  | " + text);
        }
    }

    /** Runs main-looper work until the visible texts stop changing for 500 ms (or the timeout). */
    private static List<String> settle(Activity activity, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        // last starts as null, so the first snapshot always counts as a change and resets the
        // stable timer.
        List<String> last = null;
        long stableSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            List<String> now = TestUtil.visibleTexts(activity.getWindow().getDecorView());
            if (!now.equals(last)) {
                last = now;
                stableSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - stableSince > 500) {
                break;
            }
            Thread.sleep(20);
        }
        return last;
    }
}
