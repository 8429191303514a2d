// Stand-in for Amazon Appstore IAP: the Appstore app's purchasing service can't run here.
package com.amazon.device.iap.model;

/**
 * RequestStatus here lacks NOT_SUPPORTED, which the Appstore SDK's enum carries.
 */
public final class PurchaseResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED }

	private final RequestId requestId;
	private final UserData userData;
	private final Receipt receipt;
	private final RequestStatus status;

	public PurchaseResponse(RequestId requestId, UserData userData, Receipt receipt, RequestStatus status) {
		this.requestId = requestId;
		this.userData = userData;
		this.receipt = receipt;
		this.status = status;
	}

	public RequestId getRequestId() { return requestId; }
	public UserData getUserData() { return userData; }
	public Receipt getReceipt() { return receipt; }
	public RequestStatus getRequestStatus() { return status; }
}
