/*
 * Shows the app's about screen, with five panes under one TabLayout: about, FAQ, feedback, terms
 * of service and privacy policy. Switching sets one pane VISIBLE and the rest GONE. An optional
 * "tab" extra opens the FAQ or feedback pane directly. The FAQ, terms and privacy panes are
 * WebViews loaded from fixed site pages, with the FAQ page picked by the stored language. Feedback
 * buttons send email, Viber or Telegram intents through a chooser, and both Up and the back key
 * close the activity.
 */
package cim.kinomuza;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SimpleActivity extends AppCompatActivity {

    /**
     * The tab code shows exactly one of these five panes at a time and hides the other four.
     */
    public LinearLayout Tab2AboutLayout, Tab2FAQLayout, Tab2Feedback, Tab2TermsofServiceLayout;
    public LinearLayout Tab2PrivacyPolicyLayout;
    public String tag = "test333";
    public Mycl_authentication mauth;
    Mycl_lang_locale mycl_lang_locale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mauth = new Mycl_authentication(this);
        mycl_lang_locale = new Mycl_lang_locale(this);
        // The stored "lang" value is applied before super.onCreate and before the layout and
        // strings are loaded.
        mycl_lang_locale.setApplicationLocale(mauth.userRow.get("lang"), null, null);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getResources().getString(R.string.About_Application));

        // Stays "?" when the package lookup fails, so the label then reads the app name followed
        // by " #?".
        String version = "?";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView nav_version_name_of_app_textView = findViewById(R.id.name_and_version_of_app);
        nav_version_name_of_app_textView.setText(getResources().getString(R.string.app_name) + " #" + version);

        TextView kinomuza_site = findViewById(R.id.kinomuza_site);
        kinomuza_site.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens the site in any app that handles web links; with no such app
                    // installed, the click is only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.app-site.example"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d(tag, "No application can handle this request.");
                    e.printStackTrace();
                }
            }
        });



        // Joins three string resources into HTML, with text1 as a heading, text2 in bold and then
        // text3; Html.fromHtml turns it into styled text.
        Spanned sp = Html.fromHtml("<h3>"+getResources().getString(R.string.about_text1)+"</h3>"+"<p><b>"+
                getResources().getString(R.string.about_text2)+"</b><p></p>"+getResources().getString(R.string.about_text3)+"</p><br />");
        TextView about_text = findViewById(R.id.aboutText);
        about_text.setText(sp);


        Tab2AboutLayout = findViewById(R.id.Tab2AboutLayout);
        Tab2FAQLayout = findViewById(R.id.Tab2FAQcontent);
        Tab2TermsofServiceLayout = findViewById(R.id.Tab2TermsofServiceLayout);
        Tab2PrivacyPolicyLayout = findViewById(R.id.Tab2PrivacyPolicyLayout);
        Tab2Feedback = findViewById(R.id.Tab2Feedback);

        TabLayout tabs = findViewById(R.id.tabs2);

        // Any failure here is swallowed and no pane is forced. Examples are no extras (extras is
        // null) or no "tab" key (ftab is null).
        Bundle extras  = getIntent().getExtras();
        try {
            String ftab = extras.getString("tab");
            if (ftab.equals("FAQ")) {
                // The tab is selected before the listener is added below, so select() triggers no
                // callback and the panes are switched by hand here.
                TabLayout.Tab tabv = tabs.getTabAt(1);
                tabv.select();
                Tab2AboutLayout.setVisibility(View.GONE);
                Tab2FAQLayout.setVisibility(View.VISIBLE);
                Tab2Feedback.setVisibility(View.GONE);
                Tab2TermsofServiceLayout.setVisibility(View.GONE);
                Tab2PrivacyPolicyLayout.setVisibility(View.GONE);
            }
            else if (ftab.equals("feedback")) {
                TabLayout.Tab tabv = tabs.getTabAt(2);
                tabv.select();
                Tab2AboutLayout.setVisibility(View.GONE);
                Tab2FAQLayout.setVisibility(View.GONE);
                Tab2Feedback.setVisibility(View.VISIBLE);
                Tab2TermsofServiceLayout.setVisibility(View.GONE);
                Tab2PrivacyPolicyLayout.setVisibility(View.GONE);
            }
        }
        catch (Exception e) {

        }

        // Positions 0 to 4 match the about, FAQ, feedback, terms and privacy panes. Each branch
        // sets all five panes, so no earlier visibility lingers.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                if (tab.getPosition() == 0) {
                    Tab2AboutLayout.setVisibility(View.VISIBLE);
                    Tab2FAQLayout.setVisibility(View.GONE);
                    Tab2Feedback.setVisibility(View.GONE);
                    Tab2TermsofServiceLayout.setVisibility(View.GONE);
                    Tab2PrivacyPolicyLayout.setVisibility(View.GONE);
                } else if (tab.getPosition() == 1) {
                    Tab2AboutLayout.setVisibility(View.GONE);
                    Tab2FAQLayout.setVisibility(View.VISIBLE);
                    Tab2Feedback.setVisibility(View.GONE);
                    Tab2TermsofServiceLayout.setVisibility(View.GONE);
                    Tab2PrivacyPolicyLayout.setVisibility(View.GONE);
                } else if (tab.getPosition() == 2) {
                    Tab2AboutLayout.setVisibility(View.GONE);
                    Tab2FAQLayout.setVisibility(View.GONE);
                    Tab2Feedback.setVisibility(View.VISIBLE);
                    Tab2TermsofServiceLayout.setVisibility(View.GONE);
                    Tab2PrivacyPolicyLayout.setVisibility(View.GONE);
                } else if (tab.getPosition() == 3) {
                    Tab2AboutLayout.setVisibility(View.GONE);
                    Tab2FAQLayout.setVisibility(View.GONE);
                    Tab2Feedback.setVisibility(View.GONE);
                    Tab2TermsofServiceLayout.setVisibility(View.VISIBLE);
                    Tab2PrivacyPolicyLayout.setVisibility(View.GONE);
                } else if (tab.getPosition() == 4) {
                    Tab2AboutLayout.setVisibility(View.GONE);
                    Tab2FAQLayout.setVisibility(View.GONE);
                    Tab2Feedback.setVisibility(View.GONE);
                    Tab2TermsofServiceLayout.setVisibility(View.GONE);
                    Tab2PrivacyPolicyLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        WebView web_View_FAQ = findViewById(R.id.web_View_FAQ);
        web_View_FAQ.clearCache(true);// clear any previous cache
        // The Russian FAQ page is used only when the stored language is exactly "ru"; any other
        // value gets the default page.
        if(mauth.userRow.get("lang").equals("ru")) {
            web_View_FAQ.loadUrl("https://www.app-site.example/l/instruction_ru.html");
        }
        else {
            web_View_FAQ.loadUrl("https://www.app-site.example/l/instruction.html");
        }


        WebView web_View_TermsofServiceLayout = findViewById(R.id.web_View_TermsofServiceLayout);
        // The terms and privacy panes load the same fixed document whatever the language.
        web_View_TermsofServiceLayout.loadUrl("https://www.app-site.example/l/TermsofService_uk.html");

        WebView WebView_Tab2PrivacyPolicyLayout = findViewById(R.id.webView_Tab2PrivacyPolicyLayout);
        WebView_Tab2PrivacyPolicyLayout.loadUrl("https://www.app-site.example/l/PrivacyPolicy_uk.html");

        Button btn_feedback_email = findViewById(R.id.btn_feedback_email);
        btn_feedback_email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The message/rfc822 type narrows the chooser to mail apps, with the address
                // filled in and an empty subject and body. If no app is found, the click does
                // nothing.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@app-site.example"});
                i.putExtra(Intent.EXTRA_SUBJECT, "");
                i.putExtra(Intent.EXTRA_TEXT, "");
                try {
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.Send_message___)));
                } catch (ActivityNotFoundException ex) {

                }
            }
        });

        Button btn_feedback_viber = findViewById(R.id.btn_feedback_viber);
        btn_feedback_viber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tel: URI with the encoded number, aimed at the Viber activity by explicit
                // class name; the chooser wraps it, and a missing activity is ignored.
                Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + Uri.encode("+000000000000")));
                myIntent.setClassName("com.viber.voip", "com.viber.voip.WelcomeActivity");
                try {
                    startActivity(Intent.createChooser(myIntent, getResources().getString(R.string.Send_message___)));
                } catch (ActivityNotFoundException ex) {

                }
            }
        });

        Button btn_feedback_telegram = findViewById(R.id.btn_feedback_telegram);
        btn_feedback_telegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the first comma-separated name is used, giving a telegram.me link, and
                // setPackage limits the intent to the Telegram app.
                String recipientList = "app_support";
                String[] recipients = recipientList.split(",");
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse("http://telegram.me/" + recipients[0]));

                myIntent.setPackage("org.telegram.messenger");
                try {
                    startActivity(Intent.createChooser(myIntent, getResources().getString(R.string.Send_message___)));
                } catch (ActivityNotFoundException ex) {
                }
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back finishes the activity and returns true, which consumes the key so the default back
        // handling doesn't also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reports whether a package is installed and enabled; a package that isn't found gives false
     * instead of an exception.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(packagename, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
