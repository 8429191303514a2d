// Stand-in for Amazon Appstore IAP: the Appstore app's purchasing service can't run here.
package com.amazon.device.iap.model;

import java.util.List;

/**
 * RequestStatus here has no NOT_SUPPORTED, unlike the Appstore SDK's enum, which has it.
 */
public final class PurchaseUpdatesResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED }

	private final RequestId requestId;
	private final UserData userData;
	private final List<Receipt> receipts;
	private final boolean hasMore;
	private final RequestStatus status;

	public PurchaseUpdatesResponse(RequestId requestId, UserData userData, List<Receipt> receipts, boolean hasMore,
			RequestStatus status) {
		this.requestId = requestId;
		this.userData = userData;
		this.receipts = receipts;
		this.hasMore = hasMore;
		this.status = status;
	}

	public RequestId getRequestId() { return requestId; }
	public UserData getUserData() { return userData; }
	public List<Receipt> getReceipts() { return receipts; }
	public boolean hasMore() { return hasMore; }
	public RequestStatus getRequestStatus() { return status; }
}
