// Stand-in for Firebase Realtime Database: the root reference at the URL in system property firebase.database.url.
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        String url = System.getProperty("firebase.database.url", "https://db.filmapp.example");
        return new DatabaseReference(url.replaceAll("/+$", ""));
    }
}
