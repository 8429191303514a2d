// Stand-in for Samsung IAP's AIDL interface com.samsung.android.iap.IAPConnector: not served; billing.
// Same-process binders (IAPConnectorStandIn) are used directly; other binders through a parcel proxy.
package com.samsung.android.iap;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IAPConnector extends IInterface {
	Bundle consumePurchasedItems(String packageName, String purchaseIds, int mode) throws RemoteException;
	Bundle getOwnedList(String packageName, String itemType, int pagingIndex, int mode) throws RemoteException;
	Bundle getProductsDetails(String packageName, String itemIds, int pagingIndex, int mode) throws RemoteException;

	abstract class Stub extends Binder implements IAPConnector {
		static final String DESCRIPTOR = "com.samsung.android.iap.IAPConnector";
		static final int CONSUME = FIRST_CALL_TRANSACTION, OWNED = CONSUME + 1, DETAILS = CONSUME + 2;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IAPConnector asInterface(IBinder binder) {
			if (binder == null)
				return null;
			final IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IAPConnector ? (IAPConnector)local : new Proxy(binder);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel in, Parcel out, int flags) throws RemoteException {
			if (code < CONSUME || code > DETAILS)
				return super.onTransact(code, in, out, flags);
			in.enforceInterface(DESCRIPTOR);
			final String pkg = in.readString(), ids = in.readString();
			final int page = in.readInt(), mode = in.readInt();
			final Bundle result = code == CONSUME ? consumePurchasedItems(pkg, ids, mode)
					: code == OWNED ? getOwnedList(pkg, ids, page, mode) : getProductsDetails(pkg, ids, page, mode);
			out.writeNoException();
			out.writeBundle(result);
			return true;
		}

		private static class Proxy implements IAPConnector {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			private Bundle call(int code, String pkg, String ids, int page, int mode) throws RemoteException {
				final Parcel in = Parcel.obtain(), out = Parcel.obtain();
				try {
					in.writeInterfaceToken(DESCRIPTOR);
					in.writeString(pkg);
					in.writeString(ids);
					in.writeInt(page);
					in.writeInt(mode);
					remote.transact(code, in, out, 0);
					out.readException();
					return out.readBundle(IAPConnector.class.getClassLoader());
				} finally {
					in.recycle();
					out.recycle();
				}
			}

			@Override
			public Bundle consumePurchasedItems(String packageName, String purchaseIds, int mode) throws RemoteException {
				return call(CONSUME, packageName, purchaseIds, 0, mode);
			}

			@Override
			public Bundle getOwnedList(String packageName, String itemType, int pagingIndex, int mode) throws RemoteException {
				return call(OWNED, packageName, itemType, pagingIndex, mode);
			}

			@Override
			public Bundle getProductsDetails(String packageName, String itemIds, int pagingIndex, int mode) throws RemoteException {
				return call(DETAILS, packageName, itemIds, pagingIndex, mode);
			}
		}
	}
}
