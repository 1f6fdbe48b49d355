// Stand-in for Firebase Auth: the signed-in user, kept in the app's SharedPreferences so it survives a restart.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase_auth", Context.MODE_PRIVATE);
    }

    /** The user the sign-in screen signed in, or null. */
    public FirebaseUser getCurrentUser() {
        SharedPreferences p = prefs();
        String email = p.getString("email", null);
        return email == null ? null : new FirebaseUser(p.getString("uid", null), email, p.getString("name", null));
    }

    /** Called by the stand-in sign-in screen; the uid is the md5 of the lower-case e-mail, 28 hex digits. */
    public void signIn(String email, String displayName) {
        prefs().edit().putString("email", email).putString("name", displayName)
                .putString("uid", uidFor(email)).commit();
    }

    public void signOut() {
        prefs().edit().clear().commit();
    }

    static String uidFor(String email) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5)).substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
