// Stand-in for Firebase Auth's user: a Google-provider user with no phone and no photo.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {

    private final String uid, email, displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() { return uid; }
    public String getEmail() { return email; }
    public String getDisplayName() { return displayName; }
    public String getPhoneNumber() { return null; }
    public String getProviderId() { return "google.com"; }
    public Uri getPhotoUrl() { return null; }
}
