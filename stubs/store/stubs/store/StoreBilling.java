/*
 * Stand-in for the app store's in-app billing service (API version 3), the host service that the
 * app's BillingHelper binds. It answers as for an unpaid user: it holds no purchases and refuses
 * every purchase, until a test's own call to pay() pays for one product. Used by the tests; it is
 * not the real store.
 */
package stubs.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import jp.r246.twicca.billing.iab.StoreService;

public final class StoreBilling extends Binder implements StoreService {
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_ALREADY_OWNED = 7;
    private static KeyPair key;
    private static StoreBilling current;

    private final Application app;
    private final Set<String> paid = new HashSet<>();
    /** Product id → {purchase data, signature}. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private int orders;

    private StoreBilling(Application app) {
        this.app = app;
        attachInterface(this, DESCRIPTOR);
    }

    /** A fresh store for a new process: the app's bind intent reaches it. */
    public static void install(Application app) {
        current = new StoreBilling(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), current);
    }

    public static StoreBilling current() {
        return current;
    }

    /** The user pays for the product: the next purchase of it goes through. */
    public synchronized void pay(String sku) {
        paid.add(sku);
    }

    /** The store's buy screen: it returns at once to the activity that opened it, with what it was given. */
    public void checkout(Activity buyer) {
        ShadowActivity.IntentSenderRequest request = shadowOf(buyer).getLastIntentSenderRequest();
        PendingIntent pending = ((RoboIntentSender) request.intentSender).getPendingIntent();
        shadowOf(buyer).callOnActivityResult(request.requestCode, Activity.RESULT_OK, shadowOf(pending).getSavedIntent());
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle answer = new Bundle();
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else if (apiVersion != 3 || !"inapp".equals(type) || !paid.contains(sku)) {
            answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
        } else {
            paid.remove(sku);
            String data = "{\"orderId\":\"" + (1000 + ++orders) + "\",\"packageName\":\"" + packageName
                    + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                    + ",\"purchaseState\":0,\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"token" + orders + "\"}";
            String[] purchase = { data, sign(data) };
            owned.put(sku, purchase);
            Intent result = new Intent("stubs.store.CHECKOUT").putExtra("RESPONSE_CODE", OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchase[0]).putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, orders, result, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
        Bundle answer = new Bundle();
        // Subscriptions ("subs") are refused here, while the real service lists them too.
        if (apiVersion != 3 || !"inapp".equals(type)) {
            answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return answer;
        }
        // The continuation token is ignored and all purchases come in one answer; the real service
        // pages long lists.
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    /** SHA1withRSA over the data with the store's key, in base64, as the store signs purchases. */
    private static synchronized String sign(String data) {
        try {
            if (key == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                key = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(key.getPrivate());
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
