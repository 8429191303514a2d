/*
 * Connects the RuStore pay and review SDKs to KDNativeStore.Provider. Product lookups are
 * asynchronous: GetProduct starts one fetch per id and throws until the fetch finishes and fills
 * m_Products. Purchases and restores create RequestImpl objects kept in m_Requests, and the
 * private handlers below set their state and then notify the context through
 * onRequestStateChanged. New intents from the activity are forwarded to the client until Close
 * drops it. FinishPurchaseAsync confirms two-step purchases and reports a result code through a
 * consumer.
 */
package com.g5e.rustore;

import android.app.Activity;
import android.content.Intent;

import androidx.core.util.Consumer;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.rustore.sdk.pay.RuStorePayClient;
import ru.rustore.sdk.pay.model.OrderId;
import ru.rustore.sdk.pay.model.PreferredPurchaseType;
import ru.rustore.sdk.pay.model.Product;
import ru.rustore.sdk.pay.model.ProductId;
import ru.rustore.sdk.pay.model.ProductPurchaseParams;
import ru.rustore.sdk.pay.model.ProductPurchaseResult;
import ru.rustore.sdk.pay.model.ProductType;
import ru.rustore.sdk.pay.model.Purchase;
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult;
import ru.rustore.sdk.pay.model.PurchaseId;
import ru.rustore.sdk.pay.model.PurchaseStatus;
import ru.rustore.sdk.pay.model.PurchaseType;
import ru.rustore.sdk.review.RuStoreReviewManager;
import ru.rustore.sdk.review.RuStoreReviewManagerFactory;

public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnNewIntentListener {
    /**
     * Supplied by the native store; its native side provides the activity and the new-intent
     * listener list.
     */
    private final KDNativeStore.Context m_Context;
    /**
     * Set to null by Close; of the methods here, only onNewIntent checks for that.
     */
    private RuStorePayClient m_Client;
    /**
     * Product ids with a fetch in flight, so repeated GetProduct calls while waiting start only
     * one fetch per id.
     */
    final Set<String> m_ProductRequests = new HashSet<>();
    /**
     * Loaded products by id; a key mapped to null marks an id whose fetch finished without
     * returning it.
     */
    final Map<String, ProductImpl> m_Products = new HashMap<>();
    /**
     * Requests keyed by product id; the restore request uses the null key, which HashMap allows.
     */
    final Map<String, RequestImpl> m_Requests = new HashMap<>();

    /**
     * Registers for new intents, takes the shared client and asks whether purchases are available;
     * the answer goes to a StoreSuccessListener, and onPurchaseAvailability closes the store when
     * they are not.
     */
    public KDStore(KDNativeStore.Context context) {
        m_Context = context;
        m_Context.getNative().onNewIntentListeners.add(this);
        m_Client = RuStorePayClient.Companion.getInstance();
        m_Client.getPurchaseInteractor()
                .getPurchaseAvailability()
                .addOnSuccessListener(new StoreSuccessListener(this));
    }

    @Override
    public String GetTitle() {
        return "RuStore";
    }

    @Override
    public String GetAppLink() {
        return "https://rustore.ru/catalog/app/" + m_Context.getNative().getActivity().getPackageName();
    }

    @Override
    public void AskReview() {
        // A new manager for each call, bound to the current activity and handed to the success
        // listener.
        RuStoreReviewManager reviewManager = RuStoreReviewManagerFactory.INSTANCE.create(m_Context.getNative().getActivity());
        reviewManager.requestReviewFlow()
                .addOnSuccessListener(new ReviewFlowListener(reviewManager));
    }

    @Override
    public void Close() {
        m_Client = null;
        m_Context.getNative().onNewIntentListeners.remove(this);
    }

    @Override
    public KDNativeStore.Product GetProduct(String productId) {
        // Outcomes: an id never fetched starts a fetch and throws 5; an id already being fetched
        // throws 5 without a second fetch; an id whose fetch ended without the product maps to
        // null and throws 24.
        if (!m_Products.containsKey(productId)) {
            if (!m_ProductRequests.contains(productId)) {
                List<ProductId> ids = Collections.singletonList(new ProductId(productId));
                m_Client.getProductInteractor()
                        .getProducts(ids)
                        .addOnSuccessListener(new StoreSuccessListener(this))
                        .addOnCompletionListener(new ProductRequestCompletionListener(this, productId));
                // onProductRequestComplete removes this mark and fills m_Products, so the next
                // call either returns the product or throws 24.
                m_ProductRequests.add(productId);
            }
            throw new KDNativeError(5);
        }
        KDNativeStore.Product product = m_Products.get(productId);
        if (product == null)
            throw new KDNativeError(24);
        return product;
    }

    @Override
    public KDNativeStore.Request BeginPurchase(KDNativeStore.Product p) {
        // The native object of a product from GetProduct is the SDK Product held by ProductImpl.
        Product product = (Product) p.GetNativeObject();
        // Only consumable products can be bought; any other type throws before a request is
        // created.
        if (!product.getType().equals(ProductType.CONSUMABLE_PRODUCT)) {
            throw new UnsupportedOperationException();
        }
        RequestImpl request = new RequestImpl(p.GetID());
        // Only the product id is set; the other purchase options are left null.
        ProductPurchaseParams params = new ProductPurchaseParams(product.getProductId(),
                null, null, null, null, null);

        // TWO_STEP means a paid purchase is then confirmed through FinishPurchaseAsync.
        m_Client.getPurchaseInteractor().purchase(params, PreferredPurchaseType.TWO_STEP)
                .addOnSuccessListener(new PurchaseSuccessListener(request))
                .addOnCompletionListener(new PurchaseCompletionListener(this, request));
        // Keyed by product id, so a second purchase of the same product replaces the earlier
        // entry.
        m_Requests.put(p.GetID(), request);
        return request;
    }

    @Override
    public KDNativeStore.Request RestorePurchases() {
        // The restore request has no product id; results for each product are reported on separate
        // requests.
        RequestImpl request = new RequestImpl(null);

        m_Client.getPurchaseInteractor()
                .getPurchases(ProductType.CONSUMABLE_PRODUCT, PurchaseStatus.PAID)
                .addOnSuccessListener(new StoreSuccessListener(this))
                .addOnCompletionListener(new PurchaseCompletionListener(this, request));
        // A new restore replaces any earlier one under the null key.
        m_Requests.put(null, request);

        return request;
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        // Skipped after Close, when the client is null.
        if (m_Client != null)
            m_Client.getIntentInteractor().proceedIntent(intent);
    }

    @Override
    public void FinishPurchaseAsync(KDNativeStore.Request request, boolean isConsumable, Consumer<Integer> consumer) {
        PurchaseType type;
        PurchaseId purchaseId;
        // Fresh purchases hold a ProductPurchaseResult and restored ones a Purchase; anything
        // else, including the null of an idle request or the Throwable of a failed one, throws 17.
        if (request.GetNativeObject() instanceof Purchase) {
            Purchase purchase = (Purchase) request.GetNativeObject();
            type = purchase.getPurchaseType();
            purchaseId = purchase.getPurchaseId();
        } else if (request.GetNativeObject() instanceof ProductPurchaseResult) {
            ProductPurchaseResult result = (ProductPurchaseResult) request.GetNativeObject();
            type = result.getPurchaseType();
            purchaseId = result.getPurchaseId();
        } else {
            throw new KDNativeError(17);
        }
        // Only two-step purchases need an explicit confirmation
        if (!type.equals(PurchaseType.TWO_STEP)) {
            consumer.accept(0);
            return;
        }
        // The second argument is left null; the consumer is wrapped in ConfirmCompletionListener.
        m_Client.getPurchaseInteractor().confirmTwoStepPurchase(purchaseId, null)
                .addOnCompletionListener(new ConfirmCompletionListener(consumer));
    }

    /**
     * Stores the result with state 0 but does not notify the context; onPurchaseComplete does
     * that.
     */
    private static void onPurchaseSuccess(RequestImpl request, ProductPurchaseResult result) {
        request.SetState(0, result);
    }

    /**
     * A failure overwrites the state with 1 and the Throwable, while a success keeps what
     * onPurchaseSuccess set; either way the context is notified once.
     */
    private void onPurchaseComplete(RequestImpl request, Throwable throwable) {
        if (throwable != null)
            request.SetState(1, throwable);
        m_Context.onRequestStateChanged(request);
    }

    /**
     * Maps the confirmation outcome to a code: 29 when it failed, otherwise 0, the same code
     * FinishPurchaseAsync sends when no confirmation is needed.
     */
    private static void onConfirmComplete(Consumer<Integer> consumer, Throwable throwable) {
        if (throwable != null) {
            consumer.accept(29);
        } else {
            consumer.accept(0);
        }
    }

    /**
     * Keys each product by the id the store returned; an existing entry for that id is replaced.
     */
    private void onProductsLoaded(List<Product> products) {
        for (Product product : products) {
            m_Products.put(product.getProductId().getValue(), new ProductImpl(product));
        }
    }

    // A product the store did not return is stored as null so later lookups report it as unknown
    private void onProductRequestComplete(String productId, Throwable throwable) {
        // Example: after fetching "coins", a returned coins product is kept, while a missing one
        // makes get return null, so coins now maps to null.
        m_Products.put(productId, m_Products.get(productId));
        // With the pending mark cleared, GetProduct decides from m_Products alone.
        m_ProductRequests.remove(productId);
    }

    /**
     * Each restored purchase reuses the request open for its product, or creates one, then gets
     * state 2 with the Purchase and its own notification.
     */
    private void onPurchasesRestored(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            String productId = purchase.getProductId().getValue();
            RequestImpl request = m_Requests.get(productId);
            if (request == null) {
                // Created requests stay in m_Requests, so a later restore reuses them.
                request = new RequestImpl(productId);
                m_Requests.put(productId, request);
            }
            request.SetState(2, purchase);
            m_Context.onRequestStateChanged(request);
        }
    }

    /**
     * On success the restore request ends in state 2 with no result, so its receipt and order id
     * are null.
     */
    private void onRestoreComplete(RequestImpl request, Throwable throwable) {
        if (throwable != null)
            request.SetState(1, throwable);
        else
            request.SetState(2, null);
        m_Context.onRequestStateChanged(request);
    }

    private void onPurchaseAvailability(PurchaseAvailabilityResult result) {
        // Any other result keeps the store open.
        if (result instanceof PurchaseAvailabilityResult.Unavailable) {
            this.Close();
        }
    }

    /**
     * Wraps an SDK Product; each getter unwraps the matching value object with getValue.
     */
    static class ProductImpl extends KDNativeStore.Product {
        final Product product;

        ProductImpl(Product product) {
            this.product = product;
        }

        @Override
        public String GetCurrencyCode() {
            return product.getCurrency().getValue();
        }

        @Override
        public String GetID() {
            return product.getProductId().getValue();
        }

        @Override
        public String GetIconURL() {
            return product.getImageUrl().getValue();
        }

        @Override
        public String GetLocalizedDescription() {
            return product.getDescription().getValue();
        }

        @Override
        public String GetLocalizedPrice() {
            return product.getAmountLabel().getValue();
        }

        @Override
        public String GetLocalizedTitle() {
            return product.getTitle().getValue();
        }

        @Override
        public Object GetNativeObject() {
            return product;
        }
    }

    /**
     * The result is a ProductPurchaseResult, Purchase, Throwable or null, depending on how the
     * request ended.
     */
    static class RequestImpl extends KDNativeStore.Request {
        final String productId;
        // -1 idle, 0 purchased, 1 error, 2 restored
        private int state = -1;
        private Object result = null;

        RequestImpl(String productId) {
            this.productId = productId;
        }

        @Override
        public String GetLocalizedError() {
            // Unwraps one level of cause, so a wrapper exception caused by a network error yields
            // the network error's message.
            if (result instanceof Throwable) {
                Throwable throwable = (Throwable) result;
                if (throwable.getCause() != null)
                    throwable = throwable.getCause();
                return throwable.getLocalizedMessage();
            }
            return null;
        }

        @Override
        public Object GetNativeObject() {
            return result;
        }

        @Override
        public String GetOrderID() {
            // Null when the result holds no purchase or the SDK returned no order id.
            OrderId orderId = null;
            if (result instanceof ProductPurchaseResult) {
                orderId = ((ProductPurchaseResult) result).getOrderId();
            } else if (result instanceof Purchase) {
                orderId = ((Purchase) result).getOrderId();
            }
            return orderId != null ? orderId.getValue() : null;
        }

        @Override
        public String GetProductID() {
            return productId;
        }

        @Override
        public String GetReceipt() {
            // Receipts exist only in the purchased (0) and restored (2) states; a restored request
            // without a Purchase still returns null below.
            if (state != 0 && state != 2) {
                return null;
            }
            Boolean sandbox;
            String purchaseId;
            String productId;
            String invoiceId;
            if (result instanceof ProductPurchaseResult) {
                ProductPurchaseResult pp = (ProductPurchaseResult) result;
                sandbox = pp.getSandbox();
                purchaseId = pp.getPurchaseId().getValue();
                productId = pp.getProductId().getValue();
                invoiceId = pp.getInvoiceId().getValue();
            } else if (result instanceof Purchase) {
                Purchase p = (Purchase) result;
                sandbox = p.getSandbox();
                purchaseId = p.getPurchaseId().getValue();
                productId = p.getProductId().getValue();
                invoiceId = p.getInvoiceId().getValue();
            } else {
                return null;
            }
            // Values are inserted as they are, e.g.
            // {"sandbox":false,"purchaseId":"p1","productId":"coins","orderId":"o1","invoiceId":"i1"};
            // a null order id prints as "null" inside the quotes.
            return String.format("{\"sandbox\":%s,\"purchaseId\":\"%s\",\"productId\":\"%s\",\"orderId\":\"%s\",\"invoiceId\":\"%s\"}",
                    sandbox, purchaseId, productId, GetOrderID(), invoiceId);
        }

        @Override
        public int GetState() {
            return state;
        }

        /**
         * State and result are set together, so GetReceipt and GetOrderID read a matching pair.
         */
        final void SetState(int state, Object result) {
            this.state = state;
            this.result = result;
        }
    }
}
