/*
 * Handles the reply to a query made for one method call. When the result code is zero and the list
 * is not empty, it sends one request per list element to the owner's billing client. Each request
 * gets its own PurchaseResultListener, and all of them share the same array, list and SafeChannel.
 * A non-zero code or an empty list is reported as an error on the channel under the call's method
 * name.
 */
package app.billing;

import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class SkuDetailsCallback implements g.e.a.a.n_2 {
    public final SafeChannel safeChannel;
    public final MethodCall call;
    public final BillingHelper owner;
    public final ArrayList array;

    public SkuDetailsCallback(SafeChannel safeChannel, MethodCall call, BillingHelper owner, ArrayList array) {
        this.safeChannel = safeChannel;
        this.call = call;
        this.owner = owner;
        this.array = array;
    }

    @Override
    public final void a(g.e.a.a.h_2 billingResult, List skuDetailsList) {
        SafeChannel safeChannel = this.safeChannel;
        MethodCall call = this.call;
        BillingHelper owner = this.owner;
        ArrayList array = this.array;
        // Only a code of zero counts as success; for any other value the list is never read.
        if (billingResult.a_4 == 0) {
            if (skuDetailsList.size() == 0) {
                String method = call.method;
                safeChannel.error(method, "refreshItem", "No purchases found");
            } else {
                Iterator iterator = skuDetailsList.iterator();

                // Build params from each purchase token and hand them to the billing client
                while(iterator.hasNext()) {
                    // An element whose a() returns null throws here, which ends the loop after
                    // requests for the earlier elements have already been sent.
                    g.e.a.a.l_2 skuDetails = (g.e.a.a.l_2)iterator.next();
                    String purchaseToken = skuDetails.a();
                    if (purchaseToken == null) {
                        throw new IllegalArgumentException("Purchase token must be set");
                    }

                    g.e.a.a.i_2 acknowledgeParams = new g.e.a.a.i_2();
                    acknowledgeParams.a = purchaseToken;
                    PurchaseResultListener purchaseResultListener = new PurchaseResultListener(array, skuDetailsList, safeChannel);
                    g.e.a.a.c billingClient = owner.billingClient;
                    Objects.requireNonNull(billingClient);
                    billingClient.a(acknowledgeParams, purchaseResultListener);
                }
            }
        } else {
            String method = call.method;
            safeChannel.error(method, "refreshItem", "No results for query");
        }

    }
}
