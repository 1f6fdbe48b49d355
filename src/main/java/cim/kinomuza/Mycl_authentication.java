/*
 * Keeps a signed-in Firebase user's session and mirrors it into two cache files, "u5code" and
 * "userrow", in the app's cache directory. The constructor picks up the current user, the device
 * token and a locale helper, and loads the cached user row when a u5code file is already there.
 * start_ifAuth builds a fresh u5code and writes the user's profile under /appusers/<Uid> in the
 * Realtime Database. Once that write succeeds, it sends a "newlogin" remote request and gives it a
 * StartLessoonCallback. That callback persists u5code and the returned row, reloads userRow and
 * picks the application locale. logout cancels timers, empties the whole cache directory and signs
 * out, so the next check() finds no u5code.
 */
package cim.kinomuza;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.ArrayMap;
import android.util.Log;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Mycl_authentication {

    /**
     * Parsed user row keyed by the same names as the JSON "user_row" object; stays null until a
     * cached row parses, and parse_User_Row returns null on failure.
     */
    public Map<String, String> userRow;
    public FirebaseUser fb_user = null;
    public DatabaseReference fireDatabaseRef = null;

    /**
     * After start_ifAuth this is 32 hex characters of MD5 followed by the Uid; check() also sets
     * it from the cache file.
     */
    public String u5code = null;
    public String tag = "test333";
    public String Email;
    public String Uid;
    public String TempRandomNumber;
    public Mycl_lang_locale lang_locale;
    public String recived_langlocale = null;
    public String deviceToken;
    public String AndroidSDKVersion;

    /**
     * Stored by start_ifAuth and read later by Callback_SetLang, so it is null until start_ifAuth
     * has run.
     */
    public Myin_callback_interface runMainActivity = null;
    private FirebaseAuth.AuthStateListener authStateListener;
    public Context this_context;
    public SplashActivity.StartLangLocalequestion startLangLocalequestion;
    public FirebaseAuth mAuth;


    public Mycl_authentication(Context context) {

        this_context = context;
        mAuth = FirebaseAuth.getInstance();
        fb_user = mAuth.getCurrentUser();

        // Takes the token available right now, which the listener below overwrites when the
        // asynchronous lookup succeeds; start_ifAuth sends whatever value is current when it runs.
        deviceToken = FirebaseInstanceId.getInstance().getToken();
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    deviceToken = instanceIdResult.getToken();
                }
            });
        lang_locale = new Mycl_lang_locale(this_context);
        AndroidSDKVersion = getAndroidVersion();


        // A cached u5code is the marker that a login finished earlier, so only then is the cached
        // row loaded into userRow.
        if(check()) {
            readFromFileUserrow();
        }
    }

    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        int sdkVersion = Build.VERSION.SDK_INT;

        return "Android SDK: " + sdkVersion + " (" + release +")";
    }

    /**
     * Has the side effect of replacing u5code with the file's first line, or with null when the
     * file is missing, empty or unreadable.
     */
    public boolean check(){

        u5code = readu5codeFile();

        if(u5code  !=  null) return true;
        else return false;
    }

    public void start_ifAuth(final SplashActivity.StartLangLocalequestion startLangLocalequestion, final String recived_langlocale, final Myin_callback_interface runMainActivity) {

        // Cleared first so a u5code loaded by check() is never reused; a new one is derived below.
        u5code = null;
        this.startLangLocalequestion = startLangLocalequestion;
        this.recived_langlocale = recived_langlocale;
        this.runMainActivity = runMainActivity;

        if(fb_user == null) fb_user = FirebaseAuth.getInstance().getCurrentUser();

        if(fb_user != null) {

            fireDatabaseRef = FirebaseDatabase.getInstance().getReference();
            // Profile values are read from mAuth's current user rather than from fb_user; fb_user
            // only decides whether this branch runs.
            Email = mAuth.getCurrentUser().getEmail();
            String DisplayName = mAuth.getCurrentUser().getDisplayName();
            Uid = mAuth.getCurrentUser().getUid();
            String PhoneNumber = mAuth.getCurrentUser().getPhoneNumber();
            String ProviderId = mAuth.getCurrentUser().getProviderId();
            Uri photoUrl = mAuth.getCurrentUser().getPhotoUrl();
            if(Uid != null){

                // 32 random digits, the first one never zero
                TempRandomNumber = "";
                Random rand = new SecureRandom();
                for(int i=0; i<32; i++){

                    int digit;
                    if( i == 0){
                        // nextInt(8) returns 0 to 7, so the first digit is 1 to 8; later digits
                        // come from nextInt(9), which gives 0 to 8.
                        digit =  1 + rand.nextInt(8);
                    } else {
                        digit =  rand.nextInt(9);
                    }
                    TempRandomNumber += Integer.toString(digit);
                }

                // Hashes Uid, Email and the random digits together and appends the Uid, so u5code
                // is unique per login and still carries the user id.
                u5code = convertPassMd5(Uid+Email+TempRandomNumber) + Uid;
                Date currentTime = Calendar.getInstance().getTime();

                // Every path is relative to the database root and sits under /appusers/<Uid>, so a
                // single updateChildren call writes the whole profile at once; in Firebase a null
                // value such as a missing phone number removes that child.
                Map<String, Object> childUpdates = new HashMap<>();
                childUpdates.put("/appusers/" + Uid + "/email", Email);
                childUpdates.put("/appusers/" + Uid + "/DisplayName", DisplayName);
                childUpdates.put("/appusers/" + Uid + "/Uid", Uid);
                childUpdates.put("/appusers/" + Uid + "/PhoneNumber", PhoneNumber);
                childUpdates.put("/appusers/" + Uid + "/ProviderId", ProviderId);
                childUpdates.put("/appusers/" + Uid + "/TempRandomNumber", TempRandomNumber);
                childUpdates.put("/appusers/" + Uid + "/TempRandomDateTime", currentTime.toString());
                childUpdates.put("/appusers/" + Uid + "/deviceToken", deviceToken);
                childUpdates.put("/appusers/" + Uid + "/AndroidSDKVersion", AndroidSDKVersion);

                if(photoUrl != null) {
                    childUpdates.put("/appusers/" + Uid + "/photoUrl", photoUrl.toString());
                    // The profile image download starts on its own and does not wait for the
                    // database write.
                    Mycl_ImageLoadTask loadImage =  new Mycl_ImageLoadTask(this_context,photoUrl.toString(),"profile_image");
                    loadImage.execute();
                }

                fireDatabaseRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {

                        // On failure only a log line is written: no remote request is made, so
                        // StartLessoonCallback never runs and the main activity is not started
                        // from here.
                        if (databaseError != null) {
                            Log.e(tag, "Data could not be saved " + databaseError.getMessage());

                        } else {
                            Mycl_url_commander url_commander = new Mycl_url_commander();
                            StartLessoonCallback callback = new StartLessoonCallback();

                            // u5code is captured here and also used in the URL, so the server
                            // login and the later file write refer to the same code.
                            Mycl_remoteRequests remoteReguests = new Mycl_remoteRequests(this_context,u5code,callback);
                            remoteReguests.execute(url_commander.compose_url(u5code,"newlogin"),u5code);
                        }
                    }
                });
            } else {
                Log.e(tag,"fb_user == null");
            }
        } else {
            Log.e(tag,"fb_user == null");
        }
    }

    /**
     * Reads only the first line; readLine returns null for an empty file, so an empty file behaves
     * like a missing one.
     */
    public String readu5codeFile() {

        File file = new File(this_context.getCacheDir(),"u5code");
        if (file.exists()) {

            try {
                BufferedReader in = new BufferedReader(new FileReader(file));
                String s = in.readLine();
                in.close();

                return s;
            } catch (IOException e) {
                Log.e(tag,"BufferedReader failed: " + e.toString());
            }
        } else {
            Log.e(tag,"u5code file does not exist");
        }
        return null;
    }

    /**
     * Every one of the 17 keys must be present, because getString throws JSONException on a
     * missing key; any missing key or bad JSON logs the user out, which also empties the cache,
     * and then null is returned.
     */
    public Map<String,String> parse_User_Row(String user_row_json){

        Map<String,String> out = new ArrayMap<>();
        try {
            JSONObject jsonObject = new JSONObject(user_row_json);
            jsonObject = jsonObject.getJSONObject("user_row");

            out.put("id",jsonObject.getString("id"));
            out.put("Email",jsonObject.getString("Email"));
            out.put("DisplayName",jsonObject.getString("DisplayName"));
            out.put("calculated_rating",jsonObject.getString("calculated_rating"));
            out.put("Uid",jsonObject.getString("Uid"));
            out.put("PhoneNumber",jsonObject.getString("PhoneNumber"));
            out.put("DataRegistration",jsonObject.getString("DataRegistration"));
            out.put("lang",jsonObject.getString("lang"));
            out.put("photoUrl",jsonObject.getString("photoUrl"));
            out.put("package_id", jsonObject.getString("package_id"));
            out.put("data_start", jsonObject.getString("data_start"));
            out.put("data_end", jsonObject.getString("data_end"));
            out.put("balance", jsonObject.getString("balance"));
            out.put("package_uk", jsonObject.getString("package_uk"));
            out.put("package_ru", jsonObject.getString("package_ru"));
            out.put("user_status", jsonObject.getString("user_status"));
            out.put("studying_time", jsonObject.getString("studying_time"));

        } catch (JSONException e) {
            Log.e(tag,"parse_User_Row error = "+e.getLocalizedMessage());
            logout(null);
            return null;
        }
        return out;
    }

    /**
     * Returns true only when the first line of "userrow" parses into a row; a row that fails to
     * parse has already caused a logout through parse_User_Row.
     */
    public boolean readFromFileUserrow() {


        File file = new File(this_context.getCacheDir(),"userrow");
        String ret = "";
        if (file.exists()) {
            try {
                BufferedReader in = new BufferedReader(new FileReader(file));

                ret = in.readLine();

                in.close();

                if(ret != null) {

                    userRow = parse_User_Row(ret);
                    if(userRow != null) {
                        return true;
                    }
                }
            } catch (IOException e) {
                Log.e(tag,"BufferedReader failed: " + e.toString());
            }
        }
        return false;

    }

    /**
     * Rewrites the cache only when a value changed, comparing string forms: rating 5 and balance
     * 12.5f become "5" and "12.5", and if both strings already match the stored ones nothing is
     * written.
     */
    public void calculated_rating_update(int rating, float balance){

        if(userRow  != null) {

            if(!userRow.get("calculated_rating").equals(Integer.toString(rating)) || !userRow.get("balance").equals(Float.toString(balance))) {

                userRow.put("calculated_rating",Integer.toString(rating));
                userRow.put("balance",Float.toString(balance));

                try {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject user_row = new JSONObject();
                    // The same 17 keys are written back so that a later parse_User_Row call on
                    // this file succeeds.
                    user_row.put("photoUrl", userRow.get("photoUrl"));
                    user_row.put("calculated_rating", userRow.get("calculated_rating"));
                    user_row.put("DisplayName", userRow.get("DisplayName"));
                    user_row.put("id", userRow.get("id"));
                    user_row.put("Uid", userRow.get("Uid"));
                    user_row.put("Email", userRow.get("Email"));
                    user_row.put("PhoneNumber", userRow.get("PhoneNumber"));
                    user_row.put("DataRegistration", userRow.get("DataRegistration"));
                    user_row.put("lang", userRow.get("lang"));
                    user_row.put("package_id", userRow.get("package_id"));
                    user_row.put("data_start", userRow.get("data_start"));
                    user_row.put("data_end", userRow.get("data_end"));
                    user_row.put("balance", userRow.get("balance"));
                    user_row.put("package_uk", userRow.get("package_uk"));
                    user_row.put("package_ru", userRow.get("package_ru"));
                    user_row.put("user_status", userRow.get("user_status"));
                    user_row.put("studying_time", userRow.get("studying_time"));

                    jsonObject.put("user_row",user_row);

                    writeToFileUserrow(jsonObject.toString());

                } catch (JSONException e) {
                    Log.e(tag, e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * FileWriter opened without the append flag truncates the file, so append here writes the full
     * content into an empty file; IOException is logged, not thrown.
     */
    public void writeToFileUserrow(String ret) {

        File file = new File(this_context.getCacheDir(),"userrow");
        try {

            FileWriter writer = new FileWriter(file);
            writer.append(ret);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Log.e(tag, "File create failed: " + e.toString());
        }
    }

    /**
     * Serialises the in-memory userRow in the layout parse_User_Row expects; used after userRow
     * has been changed in place.
     */
    public void writeToFileCurrentUserrow() {

        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObject1 = new JSONObject();
        try {
            jsonObject1.put("id",userRow.get("id"));
            jsonObject1.put("Email",userRow.get("Email"));
            jsonObject1.put("DisplayName",userRow.get("DisplayName"));
            jsonObject1.put("calculated_rating",userRow.get("calculated_rating"));
            jsonObject1.put("Uid",userRow.get("Uid"));
            jsonObject1.put("PhoneNumber",userRow.get("PhoneNumber"));
            jsonObject1.put("DataRegistration",userRow.get("DataRegistration"));
            jsonObject1.put("lang",userRow.get("lang"));
            jsonObject1.put("photoUrl",userRow.get("photoUrl"));
            jsonObject1.put("package_id", userRow.get("package_id"));
            jsonObject1.put("data_start", userRow.get("data_start"));
            jsonObject1.put("data_end", userRow.get("data_end"));
            jsonObject1.put("balance", userRow.get("balance"));
            jsonObject1.put("package_uk", userRow.get("package_uk"));
            jsonObject1.put("package_ru", userRow.get("package_ru"));
            jsonObject1.put("user_status", userRow.get("user_status"));
            jsonObject1.put("studying_time", userRow.get("studying_time"));

            jsonObject.put("user_row",jsonObject1);
        } catch (JSONException e) {

        }

        // Overwrites "userrow" in the same way as writeToFileUserrow does.
        File file = new File(this_context.getCacheDir(),"userrow");
        try {

            FileWriter writer = new FileWriter(file);
            writer.append(jsonObject.toString());
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Log.e(tag, "File create failed: " + e.toString());
        }
    }

    /**
     * Holds the login code that check() and readu5codeFile read back as the file's first line.
     */
    public void writeToFileu5code(String ret) {

        File file = new File(this_context.getCacheDir(),"u5code");
        try {
            FileWriter writer = new FileWriter(file);
            writer.append(ret);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Log.e(tag, "File create failed: " + e.toString());
        }
    }

    /**
     * Returns 32 lowercase hex characters for MD5's 16 bytes, or null if MD5 is unavailable; the
     * string's bytes come from the platform default charset.
     */
    public String convertPassMd5(String pass) {
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e1) {
            return null;
        }
        byte[] array = mdEnc.digest(pass.getBytes());
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < array.length; ++i) {
            // OR-ing 0x100 forces three hex digits so substring keeps a leading zero: byte 0x0A
            // gives 0x10A, "10a", then "0a".
            sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1,3));
        }
        return sb.toString();
    }

    /**
     * timer_map may be null, as parse_User_Row passes; each timer in it is cancelled before the
     * cache is cleared.
     */
    public void logout(Map<Integer, CountDownTimer> timer_map) {

        if (timer_map != null) {
            // remove timers

            for (Map.Entry<Integer, CountDownTimer> entry : timer_map.entrySet()) {

                entry.getValue().cancel();
            }
        }

        // Deleting the cache removes both "u5code" and "userrow", so the next check() returns
        // false and no row is loaded.
        clearCache();

        // Sign-out finishes asynchronously and the listener does nothing, so callers are not told
        // when it completes.
        AuthUI.getInstance().signOut(this_context).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
            }
        });
    }

    /**
     * Deletes only the top-level entries; File.delete fails without throwing for a non-empty
     * directory, and true is returned even then. listFiles returning null throws inside the try,
     * which yields false.
     */
    public boolean clearCache(){

        try {
            File dir = this_context.getCacheDir();
            for (File file: dir.listFiles()) {
                file.delete();
            }
            return true;
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * String.matches needs the whole file name to match: "user.*" deletes "userrow" but "row" does
     * not. It returns false only when listing or matching throws, for example on an invalid regex.
     */
    public boolean deleteFrom_cach_by_regex(String regex){

        try {
            File dir = this_context.getCacheDir();
            for (File file: dir.listFiles()) {
                if(file.getName().matches(regex)){
                    file.delete();
                }
            }
            return true;
        } catch (Exception e) {

        }

        return false;
    }

    /**
     * Being an inner class, it reads the outer runMainActivity when callback runs, not when the
     * object is created.
     */
    public class Callback_SetLang implements Myin_callback_interface {

        /**
         * Runs after the locale has been applied. runMainActivity may still be null if
         * start_ifAuth was never called.
         */
        @Override
        public void callback(String... params) {

            if(runMainActivity != null )
                runMainActivity.callback();
        }
    }

    /**
     * Inner class, so it uses the outer u5code, recived_langlocale and startLangLocalequestion as
     * they are when the callback fires.
     */
    public class StartLessoonCallback implements Myin_callback_interface {

        @Override
        public void callback(String... params) {

            // Order matters: u5code and the raw row are persisted first, then re-read so userRow
            // is rebuilt from the file. params[0] must be the JSON text with a top-level
            // "user_row" object; a row that does not parse has logged the user out.
            writeToFileu5code(u5code);
            writeToFileUserrow(params[0]);
            if (!readFromFileUserrow()) return;


            // stored_lang is the language from the row just reloaded from the file; it stays null
            // when the row has no value for it.
            String stored_lang = null;
            try {
                stored_lang = userRow.get("lang");
            } catch (Exception e){

            }
            Callback_SetLang callback_setLang = new Callback_SetLang();


            // A valid locale received from the caller wins; it is saved into userRow and the cache
            // file before it is applied, so later loads keep it.
            if(lang_locale.check_is_lang_correct(recived_langlocale)){
                userRow.put("lang",recived_langlocale);
                writeToFileCurrentUserrow();
                lang_locale.setApplicationLocale(recived_langlocale,u5code,callback_setLang);
            }else if(lang_locale.check_is_lang_correct(stored_lang)){
                lang_locale.setApplicationLocale(stored_lang,u5code,callback_setLang);
            }else {
                // With neither locale valid, the user is asked to choose; Callback_SetLang is not
                // used on this path, so runMainActivity is not called from here.
                startLangLocalequestion.start();
            }
        }
    }
}
