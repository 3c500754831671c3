/*
 * Feeds data maps to MyFirebaseMessagingService as RemoteMessages and checks the effects:
 * notifications and their channels, an in-app snackbar, cleared globals and cache, and reset
 * preference times. It also checks that a new token reaches the theme server, Firestore and the
 * themes topic, and that App.onCreate sends the stored token again after a version change. Each
 * test starts with a known device ID and no screen marked visible.
 */
package es.renlavik.telegram.themes.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import es.renlavik.telegram.themes.App;
import es.renlavik.telegram.themes.Globals;
import es.renlavik.telegram.themes.R;
import es.renlavik.telegram.themes.AppTest;
import es.renlavik.telegram.themes.TestServer;
import es.renlavik.telegram.themes.Utility;
import es.renlavik.telegram.themes.activities.MainActivity;
import es.renlavik.telegram.themes.activities.SplashActivity;

public class MessagingTest extends AppTest {

    private Context context;
    private SharedPreferences prefs;
    private MyFirebaseMessagingService service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A fixed ANDROID_ID gives the device the same identity in every test.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-msg");
        // A new service instance for each test, set up through Robolectric's service lifecycle.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No screen of the app is visible unless a test starts one.
        App app = (App) context;
        while (App.isApplicationVisible()) app.onActivityStopped(null);
    }

    /**
     * Arguments are read in key and value pairs, so receive("UPDATE", "100000") sends
     * {UPDATE=100000}, and an odd count would throw on the last key. waitFor(() -> true) runs the
     * main looper once and returns, so posted work such as a snackbar exists before the asserts.
     */
    private void receive(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(data));
        TestServer.waitFor(() -> true);
    }

    @Test
    public void themeNoticeClearsTheListAndPostsNotificationThatOpensSplash() throws Exception {
        // A non-null list, a non-zero load time and a cached file are set so the notice's clearing
        // can be seen.
        Globals.TELEGRAM_THEMES = new java.util.ArrayList<>();
        Globals.getInstance().setLoadTime(5);
        File cached = new File(context.getFilesDir(), "Themes-D.xml");
        Files.write(cached.toPath(), "<themes/>".getBytes());

        receive("t", "N:nightowl.Alpha;U:ferrum.Beta", "t0", "1", "t1", "1");

        assertNull(Globals.TELEGRAM_THEMES);
        assertEquals(0, Globals.getInstance().getLoadTime());
        assertFalse(cached.exists());
        // The notification is posted under notifyTGID on my_channel_01, and its big text includes
        // the name Alpha from the t value.
        Notification n = shadowOf(notifications).getNotification(MyFirebaseMessagingService.notifyTGID);
        assertNotNull(n);
        assertEquals("my_channel_01", n.getChannelId());
        assertNotNull(notifications.getNotificationChannel("my_channel_01"));
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("Alpha"));
        // Tapping the notification opens the splash screen, which loads the list again.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // The same text again, and a TEST message, are ignored.
        notifications.cancelAll();
        // The same t text a second time posts nothing, so the service keeps the last text it acted
        // on; a t of TEST posts nothing either.
        receive("t", "N:nightowl.Alpha;U:ferrum.Beta", "t0", "1", "t1", "1");
        receive("t", "TEST");
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void themeNoticeWhileMainScreenIsVisibleOffersReload() {
        Globals.THEMES = null;
        Globals.TELEGRAM_THEMES = null;
        MainActivity main = startApp();

        receive("t", "N:nightowl.Alpha;N:kirill.Gamma", "t0", "2", "t1", "0");

        // While the main screen is visible the notice posts no notification and shows a snackbar
        // instead. Its count, "2", matches the t0 value sent.
        assertEquals(0, shadowOf(notifications).size());
        TextView text = main.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(context.getString(R.string.notification_ns, "2"), text.getText().toString());
        ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_action)).performClick();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateNoticesShowOnTheirChannelsAndLoadResetsConfigTimes() {
        receive("UPDATE", "100000");
        // App updates use notification id 1 and PLUSUPDATE uses id 2, each on a channel that
        // exists.
        Notification app = shadowOf(notifications).getNotification(1);
        assertNotNull(app);
        assertNotNull(notifications.getNotificationChannel(app.getChannelId()));

        receive("PLUSUPDATE", "5");
        Notification plus = shadowOf(notifications).getNotification(2);
        assertNotNull(plus);
        assertNotNull(notifications.getNotificationChannel(plus.getChannelId()));

        // A version that is not newer posts nothing.
        notifications.cancelAll();
        // UPDATE with version 1 is not newer than the app, so id 1 stays empty.
        receive("UPDATE", "1");
        assertNull(shadowOf(notifications).getNotification(1));

        prefs.edit().putLong("lastConfig", 123L).putLong("lastIn", 456L).apply();
        // LOAD sets both lastConfig and lastIn back to 0. The values written by apply() are
        // visible in memory at once.
        receive("LOAD", "1");
        assertEquals(0L, prefs.getLong("lastConfig", -1));
        assertEquals(0L, prefs.getLong("lastIn", -1));
    }

    private String storedToken() throws Exception {
        File tokens = TestServer.get().dir().resolve("tokens.json").toFile();
        // A missing file gives an empty string, so contains() checks fail instead of throwing.
        return tokens.exists() ? new String(Files.readAllBytes(tokens.toPath())) : "";
    }

    @Test
    public void newTokenIsRegisteredOnServerAndFirestoreAndSubscribesTopics() throws Exception {
        service.onNewToken("token-new-1");

        // The test waits until the token is saved in the preferences, then checks the server file,
        // the sent flag and Firestore.
        TestServer.waitFor(() -> "token-new-1".equals(prefs.getString("token", null)));
        assertTrue(storedToken().contains("token-new-1"));
        assertTrue(prefs.getBoolean(MyFirebaseMessagingService.SENT_TOKEN_TO_SERVER, false));
        // The user document is keyed by Utility.getID, and its token field must hold the new
        // token.
        DocumentSnapshot user = FirebaseFirestore.getInstance(FirebaseController.DATABASE)
                .collection("users").document(Utility.getID(context)).get().getResult();
        assertEquals("token-new-1", user.getString("token"));
        // Subscribing to the themes topic is also recorded in the token_subscribed preference.
        assertTrue(FirebaseMessaging.getSubscribedTopics().contains("themes"));
        assertTrue(prefs.getBoolean("token_subscribed", false));
    }

    @Test
    public void appResendsTheStoredTokenAfterAVersionChange() throws Exception {
        // A stored versionCode of 1, differing from App.versionCode, makes onCreate treat this
        // start as coming after a version change.
        prefs.edit().putInt("versionCode", 1).putString("token", "token-old-2").apply();

        ((App) context).onCreate();

        // Read errors count as false, so the wait goes on until the resent token reaches the
        // server file or the 15 s limit runs out.
        TestServer.waitFor(() -> {
            try {
                return storedToken().contains("token-old-2");
            } catch (Exception e) {
                return false;
            }
        });
        // After the resend, the stored versionCode matches the app's, and lastConfig is reset to
        // 0.
        assertEquals(App.versionCode, prefs.getInt("versionCode", -1));
        assertEquals(0L, prefs.getLong("lastConfig", -1));
        // The channel App creates at start exists too.
        assertNotNull(notifications.getNotificationChannel("my_channel_01"));
    }
}
