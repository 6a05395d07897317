/*
 * Hands out a connected BillingClient as a Flowable: each subscription reuses the cached client if
 * it is ready, or builds and connects a new one, caching it and notifying the state listener once
 * setup returns OK. A failed setup or a disconnect becomes a PayFlowException with the store's
 * response code, and a disconnect also empties the cache so the next subscription connects again.
 */
package com.xd.intl.payment.wallet.flow;

import android.content.Context;
import android.content.pm.PackageManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.vending.billing.StandInBillingClient;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.payment.exceptions.PayFlowException;
import com.xd.intl.payment.wallet.GoogleBillingPayImpl;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

/**
 * Makes the billing client and connects it; a connected client is reused. Without the Play Store
 * app on the device the store's stand-in answers instead.
 */
public class BillingClientFactory {
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";
    private final Context context;
    private BillingClient client;

    public BillingClientFactory(Context context) {
        this.context = context;
    }

    public Flowable<BillingClient> createBillingFlowable(PurchasesUpdatedListener listener,
                                                         GoogleBillingPayImpl.IBillingServiceConnectionStateListener stateListener) {
        return Flowable.create(emitter -> {
            // A ready client is emitted without reconnecting, and keeps the listener it was built
            // with.
            if (client != null && client.isReady()) {
                emitter.onNext(client);
                return;
            }
            BillingClient newClient = newClient(listener);
            newClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Cached only after setup succeeds, so a client that failed to connect is
                        // never reused.
                        client = newClient;
                        stateListener.onBillingSetupFinished();
                        emitter.onNext(newClient);
                    } else {
                        emitter.tryOnError(new PayFlowException(result.getResponseCode(), result.getDebugMessage()));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    client = null;
                    stateListener.onBillingServiceDisconnected();
                    // tryOnError skips RxJava's global error handler when the subscriber has
                    // already cancelled, which a disconnect long after setup can meet.
                    emitter.tryOnError(new PayFlowException(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "billing service disconnected"));
                }
            });
        }, BackpressureStrategy.LATEST);
    }

    private BillingClient newClient(PurchasesUpdatedListener listener) {
        try {
            // A presence check only: getPackageInfo throws NameNotFoundException when the Play
            // Store package is absent.
            context.getPackageManager().getPackageInfo(PLAY_STORE_PACKAGE, 0);
            return BillingClient.newBuilder(context).setListener(listener).enablePendingPurchases().build();
        } catch (PackageManager.NameNotFoundException e) {
            TDSLogger.w("no Play Store app: the store stand-in answers");
            return new StandInBillingClient(listener);
        }
    }
}
