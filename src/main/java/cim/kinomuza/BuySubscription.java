/*
 * Shows the user's current package and, when a purchase is allowed, sells one-off in-app products
 * through the Android billing client. onCreate checks the login, shows the package from the user
 * row and posts a request for the product list. GetSubscribes_callback passes the reply to
 * prepare_billing, which connects the billing client and sorts the returned SKU details into main
 * products, shown as radio buttons, and promo products. A checked radio button or a matching promo
 * code sets pakage_current, which the buy button launches. Each completed purchase is posted to
 * the server, and a reply of "1" closes the activity.
 */
package cim.kinomuza;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.ArrayMap;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuySubscription extends AppCompatActivity {
    public Context this_context;
    public BillingClient mBillingClient;
    /**
     * tag is the log tag for every Log call in this class and its inner callback classes.
     */
    public String tag = "test333",  phraseIdstr;
    /**
     * Maps each product radio button's id to its SKU details so onCheckedChanged can turn a
     * checked id back into a product.
     */
    public Map<Integer, SkuDetails> skuDetailsList;
    public float price_one_phrase = 0, user_balance = 0;
    public Mycl_url_commander url_commander;
    public Mycl_authentication mAuthentication;
    public String promocode;
    public List skuList;

    public ScrollView main_subscription_ScrollView;
    public ProgressBar progressBar;
    public LinearLayout buySubscription_wrapLinearLayout, main_subscription_LinearLayout,main_subscription_PromoCode_Wrap;
    public TextView current_subscription_Title,current_subscription_Description,main_subscription_Title,
    main_subscription_Description,main_subscription_Price, main_subscription_Price_Old, promoCode_not_find, before_basket_text;
    public Button main_subscription_PromoCode_Button, main_subscription_row, buttonTopUpAccount, btn_toBilling;
    public EditText editText_subscription_PromoCode;
    public RadioGroup priceRadioGroup;
    /**
     * pakage_main is the first non-promo SKU received and pakage_promo the promo SKU in use: first
     * the first one received, then the one a code matches. pakage_current is the product the buy
     * button purchases; all three stay null until SKU details arrive.
     */
    public SkuDetails pakage_current, pakage_main, pakage_promo;
    /**
     * Collects every SKU whose id contains "promo", in arrival order; Find_promo_code_callback
     * searches it for the SKU a code names.
     */
    public List<SkuDetails> pakage_promo_list = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //*************** Код ниже используется, чтобы передать контекст в классы и подключить язык.
        this_context = this;
        mAuthentication = new Mycl_authentication(this_context);
        // When the login check fails the activity is asked to finish.
        boolean test = mAuthentication.check();
        if (!test) {
            Log.d(tag, "BuySubscription is not authorid :((");
            finish();
        }
        Mycl_lang_locale mycl_lang_locale = new Mycl_lang_locale(this_context);
        // The locale is applied only when the user row has a "lang" value, and before
        // setContentView, so the layout is inflated after the locale call.
        if (mAuthentication.userRow != null && mAuthentication.userRow.get("lang") != null) {
            mycl_lang_locale.setApplicationLocale(mAuthentication.userRow.get("lang"), null, null);
        }
        setContentView(R.layout.activity_buy_subscription);
        url_commander = new Mycl_url_commander();
        // All three product slots start empty; the buy handlers test pakage_current for null
        // before launching anything.
        pakage_promo = null; pakage_main = null; pakage_current = null;
        pakage_promo_list = new ArrayList<SkuDetails>();
       // Добавляем на экран кнопку "Назад"
        this.setTitle(R.string.Titile_Buying_subscription);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // получили начальные настройки пользователя, можно продолжить
        user_balance = Float.parseFloat(mAuthentication.userRow.get("balance"));
//***************************************************************************
        skuDetailsList = new ArrayMap<>();
        // Проинициализировали глобальные переменные
        progressBar = new ProgressBar(this,null,android.R.attr.progressBarStyle);
        buySubscription_wrapLinearLayout = findViewById(R.id.buySubscription_wrapLinearLayout);
        main_subscription_LinearLayout = findViewById(R.id.main_subscription_LinearLayout);
        current_subscription_Title = findViewById(R.id.current_subscription_Title);
          current_subscription_Description= findViewById(R.id.current_subscription_Description);
          main_subscription_Title= findViewById(R.id.main_subscription_Title);
         main_subscription_Description= findViewById(R.id.main_subscription_Description);
         main_subscription_Price= findViewById(R.id.main_subscription_Price);
         main_subscription_Price_Old= findViewById(R.id.main_subscription_Price_Old);
        // OR-ing keeps the view's existing paint flags and adds strike-through, so the old price
        // set by a promo match appears crossed out.
        main_subscription_Price_Old.setPaintFlags(main_subscription_Price_Old.getPaintFlags() |     Paint.STRIKE_THRU_TEXT_FLAG);
        main_subscription_PromoCode_Button   = findViewById(R.id.main_subscription_PromoCode_Button);
        main_subscription_row = findViewById(R.id.main_subscription_row);
        editText_subscription_PromoCode = findViewById(R.id.EditText_subscription_PromoCode);
        promoCode_not_find = findViewById(R.id.PromoCode_not_find);
        main_subscription_PromoCode_Wrap = findViewById(R.id.main_subscription_PromoCode_Wrap);
        main_subscription_ScrollView = findViewById(R.id.main_subscription_ScrollView);
        priceRadioGroup = findViewById(R.id.priceRadioGroup);
        // Сразу проверяем, нет ли промо кода:
        promocode = null;
        // An intent extra "promocode" only pre-fills the field; the lookup still waits for the
        // promo button.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
            promocode = extras.getString("promocode");
            editText_subscription_PromoCode.setText(promocode);
      }  catch (Exception e)  {    }
        }
        // покупка доступна при package_id >= 100, а также если данные о пакете не удалось разобрать
        int startSubscription = 1;
        try {
            // Example: package_id 120 is 100 or more, so the name and dates are wrapped in a red
            // font tag and startSubscription stays 1. A package_id of 50 sets it to 0, so the
            // texts are shown in the default colour and onCreate returns before any product
            // request.
            int package_id = Integer.parseInt(mAuthentication.userRow.get("package_id"));
            String package_id_mame = "package_uk";
            // The package name is read from "package_ru" when the user's lang is "ru" and from
            // "package_uk" otherwise.
            if (mAuthentication.userRow.get("lang").equals("ru")) package_id_mame = "package_ru";
            String fontstart = "", fontend = "";
            if (package_id >= 100 ) {
                fontstart = "<font color=\"#cc0000\">";
                fontend = "</font>";
                startSubscription = 1;
            } else {
                startSubscription = 0;
            }
            // вывели текущую подписку
            current_subscription_Title.setText(Html.fromHtml( getResources().getString(R.string.You_have) + " <b>" + fontstart + '«' + mAuthentication.userRow.get(package_id_mame) + '»' + fontend + "</b>"));
            current_subscription_Description.setText (Html.fromHtml(fontstart + "<b>" + mAuthentication.userRow.get("data_start") + '—'
                    + mAuthentication.userRow.get("data_end") + "</b>" + fontend ));

        }catch (Exception e) {  }
        // Users without purchase access see only their current package; no progress bar, product
        // request or click handlers are set up.
        if (startSubscription != 1) {
            return;
        }
        // The spinner stays until SKU details arrive in prepare_billing's query listener.
        buySubscription_wrapLinearLayout.addView(progressBar);
        GetSubscribes_callback mGetSubscribes_callback = new GetSubscribes_callback();
        // The reply to the "sublist_1daily_1year" command reaches GetSubscribes_callback, which
        // starts billing setup with it.
        new Mycl_remoteRequestsPost(this_context, mAuthentication.u5code, mGetSubscribes_callback, phraseIdstr).execute(url_commander.compose_url(mAuthentication.u5code, "sublist_1daily_1year"), mAuthentication.u5code);
        main_subscription_PromoCode_Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String findpromocode = editText_subscription_PromoCode.getText().toString();
                // An empty field sends nothing. Otherwise the buy button is disabled and any
                // earlier not-found notice hidden until Find_promo_code_callback decides.
                if (findpromocode.length() > 0) {
                    main_subscription_row.setEnabled(false);
                    promoCode_not_find.setVisibility(View.GONE);
                    Find_promo_code_callback mFind_promo_code_callback = new Find_promo_code_callback();
                    // The request carries the typed code plus the main and promo SKU ids, so it
                    // reads pakage_main and pakage_promo, which are set only once SKU details have
                    // arrived.
                    new Mycl_remoteRequestsPost(this_context, mAuthentication.u5code, mFind_promo_code_callback, phraseIdstr).execute(url_commander.compose_url(mAuthentication.u5code, "find_promo_code", findpromocode, pakage_main.getSku(), pakage_promo.getSku()), mAuthentication.u5code);
                }
            }
        });
// когда готовы были провести оплату, нажимаем на кнопку и покупаем
        main_subscription_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // pakage_current is only ever set from details returned by mBillingClient, so a
                // non-null value also means the client has been built.
                if (pakage_current != null) {
                    ActivityManager activityManager = (ActivityManager) this_context.getSystemService(ACTIVITY_SERVICE);
                    BillingFlowParams billingFlowParams = BillingFlowParams
                            .newBuilder()
                            .setSkuDetails(pakage_current)
                            .build();
                    Log.d(tag, billingFlowParams.toString());
                    // launchBillingFlow returns a response code at once, which is only logged; the
                    // purchase itself is reported later to the PurchasesUpdatedListener.
                    int responseCode = mBillingClient.launchBillingFlow(BuySubscription.this, billingFlowParams);
                    Log.d(tag, Integer.toString(responseCode));
                }
            }
        });
    }


    //Обработка кнопки "назад" сверху панели
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate closes the activity; every other item gets the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Expects a JSON array of objects with a googleplay_id each, e.g.
     * [{"googleplay_id":"sub_a"},{"googleplay_id":"sub_b"}] gives skuList [sub_a, sub_b].
     */
    public void   prepare_billing (final String phrases){
        // готовим список продуктов для платежных транзакций
        skuList = new ArrayList<>();
        try {
            // An element without the key, or text that is not an array, throws and ends parsing,
            // keeping the ids added so far.
            JSONArray jsonArray = new JSONArray(phrases);
            JSONObject jsonObject = new JSONObject();
            for (int i=0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                skuList.add(jsonObject.getString("googleplay_id"));
            }
        } catch (Exception e) {       }   // не проверяем ошибки тут
        // With no ids the billing client is never built and the spinner added in onCreate stays on
        // screen.
        if (skuList.size() > 0) {
            // Генерируем слушателя завершения транзакции, который передает данные покупки на сервер
            PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                    // Each purchase in the update is posted separately as its toString() text,
                    // sent both as request data and inside the "subscribe_purchase_paid" URL.
                    // SubscriptionUpdated_callback then closes the activity on success.
                    if (purchases != null) {
                        for (Purchase purchase : purchases) {
                            Log.d(tag, "When every a new purchase is made");
                            Log.d(tag, purchase.toString());
                            Mycl_url_commander mUrl_commander = new Mycl_url_commander();
                            SubscriptionUpdated_callback mSubscriptionUpdated_callback = new SubscriptionUpdated_callback();
                            new Mycl_remoteRequestsPost(this_context, mAuthentication.u5code, mSubscriptionUpdated_callback, purchase.toString()).execute(mUrl_commander.compose_url(mAuthentication.u5code, "subscribe_purchase_paid", purchase.toString()), mAuthentication.u5code);
                        }
                    }
                }
            };
            // инициализируем платежную систему
            mBillingClient = BillingClient.newBuilder(this)
                    .setListener(mPurchasesUpdatedListener)
                    .build();

            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@BillingClient.BillingResponse int billingResponseCode) {
                    Log.d(tag, "onBillingSetupFinished");
                    Log.d(tag, Integer.toString(billingResponseCode));

                    // Only an OK setup queries product details; any other code is only logged,
                    // leaving the spinner showing.
                    if (billingResponseCode == BillingClient.BillingResponse.OK) {
                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                        // The ids are queried as one-off in-app products, not subscriptions.
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                        mBillingClient.querySkuDetailsAsync(params.build(),
                                new SkuDetailsResponseListener() {
                                    @Override
                                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                                        // A null list leaves the spinner visible. Otherwise each
                                        // SKU goes to exactly one of the two display methods.
                                        if (skuDetailsList != null) {
                                            progressBar.setVisibility(View.GONE);
                                            for (SkuDetails skuDetailsList_row : skuDetailsList) {
                                                // The pattern matches "promo" anywhere in the SKU
                                                // id, e.g. "year_promo" goes to the promo list and
                                                // "year" to the main rows.
                                                if (java.util.regex.Pattern.matches(".*promo.*", skuDetailsList_row.getSku())) displayPromoSubscribe_row(skuDetailsList_row);
                                                else displayManinSubscribe_row(skuDetailsList_row);
                                            }
                                        }
                                    }
                                });
                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(tag, "onBillingServiceDisconnected");
                }
            });
        }
    }
//**************************************************************************************************************************************************

    public void displayPromoSubscribe_row(SkuDetails skuDetailsList_in_row) {
        // Promo SKUs get no radio button; they are only stored for Find_promo_code_callback to
        // match against.
        pakage_promo_list.add(skuDetailsList_in_row);
        if (pakage_promo == null) pakage_promo = skuDetailsList_in_row;
    }

//**************************************************************************************************************************************************
    // метод, который выводит пакеты предложений
    public void displayManinSubscribe_row(SkuDetails skuDetailsList_row) {
        // The chained assignment makes the first main SKU both the reference price and the default
        // purchase; later SKUs leave both unchanged.
        if (pakage_main == null) pakage_main = pakage_current = skuDetailsList_row;
        // The title, description and price views are overwritten on every call, so they end up
        // showing the last main SKU received.
        main_subscription_Title.setText(skuDetailsList_row.getTitle());
        main_subscription_Description.setText(skuDetailsList_row.getDescription());
        main_subscription_Price.setText (skuDetailsList_row.getPrice());
        main_subscription_ScrollView.setVisibility(View.VISIBLE);
        RadioButton radioButton = new RadioButton(this_context);
        // The lazy pattern removes each bracketed part of the title, e.g. "Year (App)" becomes
        // "Year ", before the price and description are appended.
        radioButton.setText(Html.fromHtml("<b><font color=#4d86b6 size=20sp>" + skuDetailsList_row.getTitle().replaceAll("\\(.*?\\)",  "") + "</font></b> (" +skuDetailsList_row.getPrice() + ")<br /><small>"  + skuDetailsList_row.getDescription()+"</small>"));
        priceRadioGroup.addView(radioButton);
        // The button is added to the group before its id is read, because RadioGroup gives an
        // id-less child a generated id when it is added; the map key then matches the checkedId
        // reported later.
        skuDetailsList.put(radioButton.getId(), skuDetailsList_row);
        // The listener is reset on every call, but each copy reads the shared map, so the last one
        // installed covers every button.
        priceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // таким образом мы вытягиваем объект товара по id - а то мегазапаришали!!!
                if (skuDetailsList.get(checkedId) != null) {
                    pakage_current = skuDetailsList.get(checkedId);
                    main_subscription_row.setEnabled(true);
                    main_subscription_row.setBackgroundColor(getResources().getColor(R.color.green));
                } else {
                    main_subscription_row.setEnabled(false);
                    main_subscription_row.setBackgroundColor(Color.parseColor("#cccccc"));
                }
            }
        });
        // Replaces the onCreate listener. The product is pakage_current: the checked radio button's,
        // or the promo product once a promo code applies.
        main_subscription_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioButton radioButton = priceRadioGroup.findViewById(priceRadioGroup.getCheckedRadioButtonId()) ; // таким образом мы вытягиваем объект товара по id - а то мегазапаришали!!!
                if (pakage_current != null) {
                    ActivityManager activityManager = (ActivityManager) this_context.getSystemService(ACTIVITY_SERVICE);
                    BillingFlowParams billingFlowParams = BillingFlowParams
                            .newBuilder()
                            .setSkuDetails(pakage_current)
                            .build();
                    // The launch response code is not read here.
                    mBillingClient.launchBillingFlow(BuySubscription.this, billingFlowParams);
                }
            }
        });
    }

//**************************************************************************************************************************************************
// Обработчик ответов при покупке новой подписки через промо код:
public class SubscriptionUpdated_Affiliate_callback implements Myin_callback_interface {
    @Override
    public void callback(String... array) {
        // The first reply value "1" counts as success and closes the activity; any other value is
        // only logged and the screen stays open.
        if (array[0].equals("1")) {
            Log.d(tag, "Оплата Успішна!");
            finish();   // закрываем активность
        }  else {
            Log.d(tag, "Сталася помилка, зверніться до технічної підтримки!");
        }
    }
}
//**************************************************************************************************************************************************
// Обработчик ответов при покупке новой подписки:
public class SubscriptionUpdated_callback implements Myin_callback_interface  {
        @Override
        public void   callback(String... array) {
            // Same success rule as the affiliate handler, applied to each purchase reported by the
            // purchase listener.
            Log.d(tag, "SubscriptionUpdated_callback = " + array[0]);
            if (array[0].equals("1")) {
                Log.d(tag, "Оплата Успішна!");
                finish();   // закрываем активность
            }  else {
                Log.d(tag, "Сталася помилка, зверніться до технічної підтримки!");
            }
        }
    }
//**************************************************************************************************************************************************
// класс который настраивает платежную систему
    public class GetSubscribes_callback implements Myin_callback_interface {
        @Override
        public  void callback(String... array) {
                // The first reply value is the product list text that prepare_billing parses.
                Log.d(tag, array[0]);
            prepare_billing(array[0]);
        }
    }
//**************************************************************************************************************************************************
// Обработчик ответов ввода и обработки промо-кода
public class Find_promo_code_callback   implements Myin_callback_interface {

    @Override
    public void callback(String... array) {
        // Set when the code is handled, either by an affiliate order or by a matching promo SKU;
        // while false, the not-found path below runs.
        Boolean bool_affiliate_orders = false;
       try {
            JSONObject jsonObject = new JSONObject(array[0]);
           // The reply names either a promo SKU id or the word "affiliate", e.g.
           // {"googleplay_id_promo":"year_promo"}.
           String promocodeService = jsonObject.getString("googleplay_id_promo");
            for (SkuDetails key_pakage_promo : pakage_promo_list) {
                // The affiliate check sits inside the loop, so it runs only when at least one
                // promo SKU was loaded, and the break makes it post the whole reply to
                // "subscribe_affiliate_made" at most once.
                if (promocodeService.equals("affiliate")) {
                    Mycl_url_commander mUrl_commander = new Mycl_url_commander();
                    SubscriptionUpdated_Affiliate_callback mSubscriptionUpdated_Affiliate_callback = new SubscriptionUpdated_Affiliate_callback();
                    new Mycl_remoteRequestsPost(this_context, mAuthentication.u5code, mSubscriptionUpdated_Affiliate_callback, jsonObject.toString()).execute(mUrl_commander.compose_url(mAuthentication.u5code, "subscribe_affiliate_made"), mAuthentication.u5code);
                    bool_affiliate_orders = true;
                    break;
                } else {
                    // On a match the promo price replaces the shown price, the main price moves to
                    // the struck-through field, the code entry is hidden and the buy button
                    // re-enabled with the promo product selected.
                    if (promocodeService.equals(key_pakage_promo.getSku())) {
                        // если промо код существует, то сразу переопределяем цены и объект для дальнейшей покупки:
                        pakage_promo = key_pakage_promo;
                        main_subscription_Price.setText(pakage_promo.getPrice());
                        main_subscription_Price_Old.setText(pakage_main.getPrice());
                        bool_affiliate_orders = true;
                        main_subscription_PromoCode_Wrap.setVisibility(View.GONE);
                        pakage_current = pakage_promo;
                        main_subscription_row.setEnabled(true);
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
        }
        // Reached on a JSON error, a missing key or no matching SKU: the notice is shown and the
        // purchase falls back to the main product. The buy button disabled by the promo click
        // stays disabled until a radio button is checked.
        if (bool_affiliate_orders == false) {
            promoCode_not_find.setVisibility(View.VISIBLE);
            pakage_current = pakage_main;

        }
    }
}

}
