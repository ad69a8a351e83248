// Stand-in for the Google Play Store's in-app billing service (an outside service, not present here): the store
// lists the products of products.tsv beside it, nothing is owned, and a purchase flow ends cancelled, as no payment
// can be made. Every answer arrives on the main thread. Only a test may make it paid, from test code (e.g. a
// subclass overriding pay()).
package com.android.vending.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlayStoreBilling {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ERROR = 6;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;

    /** A product as the store lists it. */
    public static final class SkuDetails {
        public final String sku;
        public final String title;
        public final String description;
        public final String price;
        public final long priceAmountMicros;
        public final String priceCurrencyCode;

        public SkuDetails(String sku, String title, String description, String price, long priceAmountMicros,
                          String priceCurrencyCode) {
            this.sku = sku;
            this.title = title;
            this.description = description;
            this.price = price;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }
    }

    /** A product the user owns. */
    public static final class Purchase {
        public final String sku;
        public final String orderId;
        public final String purchaseToken;
        public final long purchaseTime;

        public Purchase(String sku, String orderId, String purchaseToken, long purchaseTime) {
            this.sku = sku;
            this.orderId = orderId;
            this.purchaseToken = purchaseToken;
            this.purchaseTime = purchaseTime;
        }
    }

    public interface SkuDetailsListener {
        void onSkuDetailsResponse(int result, List<SkuDetails> skuDetails);
    }

    public interface PurchasesListener {
        void onPurchasesResponse(int result, List<Purchase> purchases);
    }

    public interface PurchaseFlowListener {
        void onPurchaseFlowFinished(int result, Purchase purchase);
    }

    public interface ConsumeListener {
        void onConsumeResponse(int result, List<String> consumedSkus);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** The store's catalogue, by SKU. */
    protected final Map<String, SkuDetails> mProducts = new LinkedHashMap<>();

    /** The user's purchases, by SKU: none until a payment is made. */
    protected final Map<String, Purchase> mPurchases = new LinkedHashMap<>();

    public PlayStoreBilling() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PlayStoreBilling.class.getResourceAsStream("products.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.startsWith("#") || line.startsWith("sku\t")) {
                    continue;
                }
                String[] f = line.split("\t");
                mProducts.put(f[0], new SkuDetails(f[0], f[1], f[2], f[3], Long.parseLong(f[4]), f[5]));
            }
        } catch (IOException e) {
            throw new IllegalStateException("The store's catalogue can't be read", e);
        }
    }

    public void querySkuDetails(final List<String> skus, final SkuDetailsListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        synchronized (this) {
            for (String sku : skus) {
                if (mProducts.containsKey(sku)) {
                    details.add(mProducts.get(sku));
                }
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(RESULT_OK, details);
            }
        });
    }

    public void queryPurchases(final PurchasesListener listener) {
        final List<Purchase> purchases;
        synchronized (this) {
            purchases = new ArrayList<>(mPurchases.values());
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesResponse(RESULT_OK, purchases);
            }
        });
    }

    public void launchPurchaseFlow(final Activity activity, final String sku, final PurchaseFlowListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Purchase purchase;
                synchronized (PlayStoreBilling.this) {
                    if (mPurchases.containsKey(sku)) {
                        listener.onPurchaseFlowFinished(RESULT_ITEM_ALREADY_OWNED, null);
                        return;
                    }
                    purchase = pay(activity, sku);
                    if (purchase != null) {
                        mPurchases.put(sku, purchase);
                    }
                }
                listener.onPurchaseFlowFinished(purchase != null ? RESULT_OK : RESULT_USER_CANCELED, purchase);
            }
        });
    }

    /**
     * @param skus the SKUs to consume, null for all owned ones
     */
    public void consume(final List<String> skus, final ConsumeListener listener) {
        final List<String> consumed = new ArrayList<>();
        synchronized (this) {
            for (String sku : new ArrayList<>(skus != null ? skus : mPurchases.keySet())) {
                if (mPurchases.remove(sku) != null) {
                    consumed.add(sku);
                }
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(RESULT_OK, consumed);
            }
        });
    }

    /**
     * Takes the payment for a product. No payment can be made here: the user ends up having cancelled.
     *
     * @return the new purchase, or null if nothing was paid
     */
    protected Purchase pay(Activity activity, String sku) {
        return null;
    }
}
