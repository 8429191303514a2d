// Stand-in for Samsung IAP's AIDL interface com.samsung.android.iap.IAPConnector: not served; billing.
// The Galaxy Store's service is the same-process IAPConnectorStandIn here, so its binder is used directly.
package com.samsung.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAPConnector extends IInterface {
	Bundle consumePurchasedItems(String packageName, String purchaseIds, int mode) throws RemoteException;
	Bundle getOwnedList(String packageName, String itemType, int pagingIndex, int mode) throws RemoteException;
	Bundle getProductsDetails(String packageName, String itemIds, int pagingIndex, int mode) throws RemoteException;

	abstract class Stub extends Binder implements IAPConnector {
		static final String DESCRIPTOR = "com.samsung.android.iap.IAPConnector";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IAPConnector asInterface(IBinder binder) {
			return binder == null ? null : (IAPConnector)binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
