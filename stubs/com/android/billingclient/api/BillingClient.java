// Stand-in for Play Billing 1.x: products from the small catalogue below; unpaid, so every purchase flow ends USER_CANCELED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
    }

    /** The store's products: id, title, description, price. The ids are those the server's subscription lists name. */
    static final String[][] CATALOGUE = {
        {"kinomuza_1year", "Річна підписка (FilmApp)", "Усі фрази, фільми та завдання на 1 рік", "₴499.00"},
        {"kinomuza_1daily_1year", "Річна підписка з щоденними фразами (FilmApp)", "Усе на 1 рік і нова фраза щодня", "₴699.00"},
        {"kinomuza_1year_promo", "Річна підписка за промокодом (FilmApp)", "Усі фрази, фільми та завдання на 1 рік", "₴349.00"},
        {"kinomuza_1daily_1year_promo", "Річна підписка з щоденними фразами за промокодом (FilmApp)", "Усе на 1 рік і нова фраза щодня", "₴499.00"},
    };

    /**
     * Tests only: when set, a purchase flow's product goes to it, and the Purchase it returns (if any)
     * is reported as paid. When null (always, outside tests) the flow is cancelled.
     */
    public static Function<SkuDetails, Purchase> testPurchaseResponder;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        // Setup always succeeds in this stub and onBillingServiceDisconnected is never called,
        // unlike Play Billing, which binds to the Play Store's billing service and can report
        // codes such as BILLING_UNAVAILABLE or SERVICE_UNAVAILABLE.
        main.post(() -> stateListener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            for (String[] row : CATALOGUE) {
                if (row[0].equals(sku)) found.add(new SkuDetails(row[0], row[1], row[2], row[3]));
            }
        }
        main.post(() -> responseListener.onSkuDetailsResponse(BillingResponse.OK, found));
    }

    public int launchBillingFlow(Activity activity, final BillingFlowParams params) {
        // No purchase screen appears in this stub, whereas Play Billing opens Google Play's
        // purchase dialog and reports what the user chose there.
        main.post(() -> {
            Function<SkuDetails, Purchase> responder = testPurchaseResponder;
            Purchase purchase = responder == null ? null : responder.apply(params.skuDetails);
            if (purchase == null) {
                listener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
            } else {
                listener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(purchase));
            }
        });
        return BillingResponse.OK;
    }
}
