// Stand-in for the Huawei HMS IAP service side (Huawei HMS IAP SDK): not served; billing. The state the client
// answers from, the client, and the payment screen. Only test code sets these fields (paid stays false in main code).
package com.huawei.hms.iap;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class HuaweiStandIn {
	public static final String ACTION_PAY = "com.huawei.hms.iap.standin.PAY";
	public static final int CANCELED = 60000, PRODUCT_INVALID = 60003, ALREADY_OWNED = 60051, NOT_OWNED = 60052;

	/** The payment screen charges only when set; otherwise the user cancels (60000). */
	/** Set by test code alone (TestPaid, under src/test). */
	static boolean paid;
	/** 0: the IAP environment is ready; else every client call fails with this status code (e.g. 60050). */
	public static int envError;
	/** What isSandboxActivated reports for the user and the apk. */
	public static boolean sandbox;
	/** Owned purchases per obtainOwnedPurchases page (continuation token = next index). */
	public static int pageSize = 20;
	/** Products by id. */
	public static final Map<String, ProductInfo> catalog = new LinkedHashMap<>();
	/** Owned purchases (InAppPurchaseData JSON, "kind" = price type) by purchase token. */
	public static final Map<String, JSONObject> owned = new LinkedHashMap<>();
	private static int serial;

	private HuaweiStandIn() {
	}

	public static void reset() {
		paid = sandbox = false;
		envError = 0;
		pageSize = 20;
		catalog.clear();
		owned.clear();
	}

	/**
	 * Plays the payment screen for the intent Status.startResolutionForResult started: unknown product or other
	 * price type → 60003, owned → 60051, not paid → 60000, paid → 0 and a new owned purchase. The result (always
	 * RESULT_OK, the outcome in the data) goes back as the activity result.
	 */
	public static Instrumentation.ActivityResult answer(Intent request) {
		final String id = request.getStringExtra("productId");
		final ProductInfo p = catalog.get(id);
		int code = paid ? 0 : CANCELED;
		for (final JSONObject o : owned.values())
			if (o.optString("productId").equals(id))
				code = ALREADY_OWNED;
		if (p == null || p.getPriceType() != request.getIntExtra("priceType", -1))
			code = PRODUCT_INVALID;
		final Intent data = new Intent().putExtra("returnCode", code);
		if (code == 0) {
			++serial;
			final Map<String, Object> m = new LinkedHashMap<>();
			m.put("orderId", "HUAWEI-ORDER-" + serial);
			m.put("packageName", request.getStringExtra("packageName"));
			m.put("productId", id);
			m.put("productName", p.getProductName());
			m.put("kind", p.getPriceType());
			m.put("price", p.getPrice());
			m.put("currency", p.getCurrency());
			m.put("purchaseTime", System.currentTimeMillis());
			m.put("purchaseState", 0);
			m.put("purchaseToken", "HUAWEI-TOKEN-" + serial);
			final JSONObject purchase = new JSONObject(m);
			owned.put(purchase.optString("purchaseToken"), purchase);
			data.putExtra("inAppPurchaseData", purchase.toString());
		}
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	static final class Client implements IapClient {
		private final Activity activity;

		Client(Activity activity) {
			this.activity = activity;
		}

		private static <T> Task<T> fail(int code) {
			return new Task<>(null, new IapApiException(new Status(code, "IAP status " + code)));
		}

		private static <T> Task<T> answer(T result) {
			return envError != 0 ? fail(envError) : new Task<>(result, null);
		}

		@Override
		public Task<IsEnvReadyResult> isEnvReady() {
			return answer(new IsEnvReadyResult());
		}

		@Override
		public Task<IsSandboxActivatedResult> isSandboxActivated(IsSandboxActivatedReq req) {
			return answer(new IsSandboxActivatedResult(sandbox, sandbox, sandbox ? "sandbox" : "not sandbox"));
		}

		/** Products of the asked price type; none known → 60003. */
		@Override
		public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
			final List<ProductInfo> found = new ArrayList<>();
			for (final String id : req.getProductIds()) {
				final ProductInfo p = catalog.get(id);
				if (p != null && p.getPriceType() == req.getPriceType())
					found.add(p);
			}
			return found.isEmpty() && envError == 0 ? fail(PRODUCT_INVALID) : answer(new ProductInfoResult(found));
		}

		/** A status whose resolution is the payment screen (ACTION_PAY). */
		@Override
		public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
			return answer(new PurchaseIntentResult(new Status(0, "OK", new Intent(ACTION_PAY)
					.putExtra("productId", req.getProductId()).putExtra("priceType", req.getPriceType())
					.putExtra("packageName", activity.getPackageName()))));
		}

		@Override
		public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
			final List<String> all = new ArrayList<>();
			for (final JSONObject o : owned.values())
				if (o.optInt("kind") == req.getPriceType())
					all.add(o.toString());
			final String token = req.getContinuationToken();
			final int from;
			try {
				from = token == null || token.isEmpty() ? 0 : Integer.parseInt(token);
			} catch (NumberFormatException e) {
				return fail(-1);
			}
			final int to = Math.min(all.size(), from + pageSize);
			return answer(new OwnedPurchasesResult(new ArrayList<>(all.subList(Math.min(from, to), to)),
					to < all.size() ? String.valueOf(to) : null));
		}

		/** Removes the owned purchase; not owned → 60052. */
		@Override
		public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
			if (envError != 0)
				return fail(envError);
			return owned.remove(req.getPurchaseToken()) == null ? fail(NOT_OWNED)
					: new Task<>(new ConsumeOwnedPurchaseResult(), null);
		}

		@Override
		public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
			return data == null ? new PurchaseResultInfo(-1, null)
					: new PurchaseResultInfo(data.getIntExtra("returnCode", -1), data.getStringExtra("inAppPurchaseData"));
		}
	}
}
