/*
 * Sends analytics events and writes theme downloads, likes, ratings and user records to the
 * Firestore database named by DATABASE, through one lazily created shared instance. auth signs in
 * anonymously when no user is signed in and keeps the result in currentUser, which the write
 * methods here do not read. Each write adds a server timestamp to the caller's map before storing
 * it, and static flags can switch off the download, like and rating writes at runtime. A download
 * takes two steps: the stored document is read back after a delay, so its resolved server time can
 * name a per-day collection and a per-theme daily counter kept in SharedPreferences.
 */
package es.renlavik.telegram.themes.firebase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;

import es.renlavik.telegram.themes.App;
import es.renlavik.telegram.themes.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseController {

    public static final String DEFAULT_DATABASE = "default";

    /**
     * Passed to FirebaseFirestore.getInstance as the database id by every Firestore call in this
     * class.
     */
    public static final String DATABASE = "database";

    public static final String THEMES_COLLECTION = "themes";
    public static final String TOKENS_COLLECTION = "tokens";
    public static final String USERS_COLLECTION = "users";

    /**
     * These are static and not final, so they can be changed at runtime; setFirestoreUsersData
     * checks no such flag and writes every time.
     */
    public static boolean SEND_LIKES_TO_FIREBASE = true;
    public static boolean SEND_DOWNLOADS_TO_FIREBASE = true;
    public static boolean SEND_RATING_TO_FIREBASE = true;
    public static boolean SEND_TOKEN_TO_FIREBASE = true;

    public static final String TAG = "FirebaseController";

    /**
     * volatile is required for the double-checked locking in getInstance, so another thread never
     * sees a partly constructed object.
     */
    private static volatile FirebaseController Instance = null;

    private static HashMap<String, Integer> themesDownloads;

    private FirebaseAuth mAuth;
    private FirebaseUser currentUser;

    /**
     * The field is read into a local so the common path costs a single volatile read; the lock is
     * taken only while no instance exists, and the second check inside it stops two threads from
     * each creating one.
     */
    public static FirebaseController getInstance() {
        FirebaseController localInstance = Instance;
        if (localInstance == null) {
            synchronized (FirebaseController.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new FirebaseController();
                }
            }
        }
        return localInstance;
    }

    /**
     * The listener is tied to the activity and is dropped when that activity stops; if sign-in
     * fails, currentUser stays null until a later call tries again.
     */
    public void auth(Activity activity){

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        currentUser = mAuth.getCurrentUser();

        if(currentUser==null) {
            mAuth.signInAnonymously()
                    .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                // Sign in success, keep the signed-in user
                                currentUser = mAuth.getCurrentUser();
                            }
                        }
                    });
        }

    }

    public void sendAnalytics(String event, Bundle params){
        // This changes the caller's bundle, so the same Bundle passed again already holds
        // versionCode.
        params.putInt("versionCode", App.versionCode);
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(App.applicationContext);
        mFirebaseAnalytics.logEvent(event, params);
    }

    //Stores a download and, after a short delay, the number of downloads of the theme for its date (dd-MMM-yyyy)
    public void setFirestoreThemesDownloadsData(String themeId, String tokenId, Map<String, Object> data) {

        if(!SEND_DOWNLOADS_TO_FIREBASE)
            return;

        // The server fills this value in only after the write arrives, which is why the read
        // further down is needed to learn the actual date.
        data.put("timestamp", FieldValue.serverTimestamp());

        CollectionReference themesRef = FirebaseFirestore.getInstance(DATABASE).collection(THEMES_COLLECTION);

        DocumentReference docRef = themesRef.document(themeId).collection("downloads").document(tokenId);
        // set replaces any earlier record for the same token, so each token keeps one download
        // document per theme.
        docRef.set(data);


        // The 2000 ms wait gives the write time to reach the server; if the timestamp is still
        // unresolved when read, getTimestamp returns null and the daily record is skipped.
        Utility.runOnUIThread(() -> {

            docRef.get().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {

                            DocumentSnapshot document = task.getResult();
                            if (document.exists()) {

                                Timestamp timestamp = document.getTimestamp("timestamp");
                                if (timestamp != null) {
                                    Date date = timestamp.toDate();


                                    // Locale.US keeps the month abbreviation in English whatever
                                    // the device language, so keys and collection names stay the
                                    // same; the device's time zone decides the day.
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                                    String formattedDate = sdf.format(date);

                                    //Increase the download for the corresponding date
                                    int downloadCount = 0;
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);

                                    // The counter counts only this device's downloads, starting
                                    // from 0, so the first download of a theme on a given day
                                    // stores 1.
                                    downloadCount = prefs.getInt(themeId + "_" + formattedDate, 0);
                                    downloadCount++;

                                    // data is still the caller's map, so the count is added next
                                    // to the timestamp placeholder, and the daily document
                                    // receives its own server time.
                                    data.put("count", downloadCount);

                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt(themeId + "_" + formattedDate, downloadCount);
                                    editor.apply();


                                    themesRef.document(themeId).collection("downloads_" + formattedDate).document(tokenId).set(data);


                                }
                            }
                        }
                    });
        }, 2000);


    }

    public void setFirestoreThemesLikesData(String themeId, String tokenId, boolean like, Map<String, Object> data){

        if(!SEND_LIKES_TO_FIREBASE)
            return;

        data.put("timestamp", FieldValue.serverTimestamp());
        // When like is false, the token's like document is deleted and data is not stored.
        if(like) {
            FirebaseFirestore.getInstance(DATABASE).collection(THEMES_COLLECTION).document(themeId).collection("likes").document(tokenId).set(data);
        }else{
            FirebaseFirestore.getInstance(DATABASE).collection(THEMES_COLLECTION).document(themeId).collection("likes").document(tokenId).delete();
        }
    }

    public void setFirestoreThemesRatingData(String themeId, String tokenId, Map<String, Object> data){

        if(!SEND_RATING_TO_FIREBASE)
            return;

        data.put("timestamp", FieldValue.serverTimestamp());
        FirebaseFirestore.getInstance(DATABASE).collection(THEMES_COLLECTION).document(themeId).collection("rating").document(tokenId).set(data);

    }

    public void setFirestoreUsersData(String userId, Map<String, Object> data){

        data.put("timestamp", FieldValue.serverTimestamp());
        // set overwrites the whole user document rather than merging fields.
        FirebaseFirestore.getInstance(DATABASE).collection(USERS_COLLECTION).document(userId).set(data);

    }


}
