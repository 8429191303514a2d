/*
 * Binder interface with two calls, getPlaygroundJson and sendReport, in the standard AIDL shape.
 * Stub receives transactions and dispatches them to the implementing subclass, Proxy marshals
 * calls into Parcels for a remote binder, and Default answers null, false and a null binder.
 * asInterface picks the local object or a new Proxy. Both sides must write and read arguments in
 * the same order and share the transaction codes FIRST_CALL_TRANSACTION + 0 and + 1.
 */
package com.g5e.xpromo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IHelperService extends IInterface {
	/** Local-side IPC implementation stub class. */
	abstract class Stub extends Binder implements IHelperService {
		/**
		 * The proxy writes this interface token and the stub checks it with enforceInterface, so
		 * both ends must use the same string.
		 */
		private static final String DESCRIPTOR = "com.g5e.xpromo.IHelperService";

		/** Construct the stub and attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IHelperService interface,
		 * generating a proxy if needed.
		 */
		public static IHelperService asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// When the binder lives in this process, queryLocalInterface returns the Stub itself
			// and calls skip marshalling; otherwise a Proxy wraps the binder.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IHelperService))) {
				return ((IHelperService) iin);
			}
			return new Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			String descriptor = DESCRIPTOR;
			switch (code) {
				// Descriptor queries are answered without an interface token check.
				case INTERFACE_TRANSACTION: {
					reply.writeString(descriptor);
					return true;
				}
				case TRANSACTION_getPlaygroundJson: {
					data.enforceInterface(descriptor);
					String result = this.getPlaygroundJson();
					reply.writeNoException();
					reply.writeString(result);
					return true;
				}
				case TRANSACTION_sendReport: {
					data.enforceInterface(descriptor);
					String _arg0;
					// Arguments are read in the order the proxy wrote them: channel first, then
					// event.
					_arg0 = data.readString();
					String _arg1;
					_arg1 = data.readString();
					boolean _result = this.sendReport(_arg0, _arg1);
					reply.writeNoException();
					// The boolean travels as an int, 1 for true and 0 for false; the proxy treats
					// any nonzero value as true.
					reply.writeInt(((_result) ? (1) : (0)));
					return true;
				}
			}
			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IHelperService {
			/**
			 * This fallback is consulted only when transact returns false, and setDefaultImpl can
			 * set it just once.
			 */
			public static IHelperService sDefaultImpl;

			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public String getPlaygroundJson() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					boolean _status = mRemote.transact(Stub.TRANSACTION_getPlaygroundJson, _data, _reply, 0);
					// transact returns false when the remote side did not handle the code; the
					// default implementation then answers if one is set, and otherwise the reply
					// is read as usual.
					if (!_status) {
						if (Stub.getDefaultImpl() != null) {
							return Stub.getDefaultImpl().getPlaygroundJson();
						}
					}
					// Throws here any exception that the remote side wrote into the reply, before
					// the result is read.
					_reply.readException();
					_result = _reply.readString();
				}
				finally {
					// Both parcels go back to the pool on every path, including the early return
					// through the default implementation.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean sendReport(String channel, String event) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(channel);
					_data.writeString(event);
					boolean _status = mRemote.transact(Stub.TRANSACTION_sendReport, _data, _reply, 0);
					if (!_status) {
						if (Stub.getDefaultImpl() != null) {
							return Stub.getDefaultImpl().sendReport(channel, event);
						}
					}
					_reply.readException();
					_result = (0 != _reply.readInt());
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}

		/**
		 * A second call after a default is already set throws IllegalStateException; a null
		 * argument leaves the default unset and returns false.
		 */
		public static boolean setDefaultImpl(IHelperService impl) {
			if (Stub.Proxy.sDefaultImpl != null) {
				throw new IllegalStateException("setDefaultImpl() called twice");
			}
			if ((impl != null)) {
				Stub.Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		public static IHelperService getDefaultImpl() {
			return Stub.Proxy.sDefaultImpl;
		}

		static final int TRANSACTION_getPlaygroundJson = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_sendReport = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}

	String getPlaygroundJson() throws RemoteException;

	boolean sendReport(String channel, String event) throws RemoteException;


	class Default implements IHelperService {
		@Override
		public String getPlaygroundJson() {
			return null;
		}

		@Override
		public boolean sendReport(String channel, String event) {
			return false;
		}

		@Override
		public IBinder asBinder() {
			return null;
		}
	}
}
