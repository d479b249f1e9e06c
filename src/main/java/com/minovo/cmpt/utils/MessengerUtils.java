package com.minovo.cmpt.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Message transfer util
 */
public class MessengerUtils {
	
	public interface IServiceCallback {
		Message handleMessage(Message msg); // a non-null result is sent back to msg.replyTo
	}

	private static class MessengerHandler extends Handler {

		private final Callback mClientCallback;
		private final IServiceCallback mServiceCallback;
		
		public MessengerHandler(Callback cb) {
			mClientCallback = cb;
			mServiceCallback = null;
		}

		public MessengerHandler(Callback cb, Looper looper) {
			super(looper);
			mClientCallback = cb;
			mServiceCallback = null;
		}
		
		public MessengerHandler(IServiceCallback cb) {
			mClientCallback = null;
			mServiceCallback = cb;
		}

		public MessengerHandler(IServiceCallback cb, Looper looper) {
			super(looper);
			mClientCallback = null;
			mServiceCallback = cb;
		}

		@Override
		public void handleMessage(Message msg) {
			if (mClientCallback != null) {
				mClientCallback.handleMessage(msg);
			} else if (mServiceCallback != null) {
				// replyTo is read before the callback runs, so the reply goes to the original
				// sender even if the callback changes msg.replyTo. A reply to a message without
				// replyTo throws there, and the exception is caught and printed.
				Messenger replyTo = msg.replyTo;
				Message reply = mServiceCallback.handleMessage(msg);
				if (reply != null) {
					try {
						replyTo.send(reply);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Sends messages to a service with mClient as replyTo, so replies arrive at the client
	 * callback. send returns false until setServiceBinder gets a non-null binder.
	 */
	public static class ClientMessenger {
		final Messenger mClient;

		private Messenger mService;

		public ClientMessenger(Handler.Callback cb) {
			mClient = new Messenger(new MessengerHandler(cb));
		}
		
		public ClientMessenger(Handler.Callback cb, Looper looper) {
			mClient = new Messenger(new MessengerHandler(cb, looper));
		}

		/**
		 * A null binder clears the service, which makes isActive false and send return false.
		 */
		public void setServiceBinder(IBinder ihandler) {
			if (ihandler != null) {
				mService = new Messenger(ihandler);
			} else {
				mService = null;
			}
		}

		public boolean isActive() {
			return mService != null;
		}

		public boolean send(int what, int arg1) {
			return send(what, arg1, 0, null);
		}

		public boolean send(int what, int arg1, int arg2) {
			return send(what, arg1, arg2, null);
		}

		public boolean send(int what, Bundle data) {
			return send(what, 0, 0, data);
		}

		/**
		 * Bundle data is attached only when non-null. True means the message was handed to the
		 * service messenger, not that it was handled. Any send failure is printed and returns
		 * false.
		 */
		public boolean send(int what, int arg1, int arg2, Bundle data) {
			if (mService == null) {
				return false;
			}
			Message msg = Message.obtain(null, what);
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.replyTo = mClient;
			if (data != null) {
				msg.setData(data);
			}
			try {
				mService.send(msg);
				return true;
			} catch (Throwable e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	/**
	 * Runs IServiceCallback for each incoming message; clients reach it through the binder from
	 * getBinder, passed to ClientMessenger.setServiceBinder.
	 */
	public static class ServiceMessenger {
		final Messenger mMessenger;

		public ServiceMessenger(IServiceCallback cb) {
			mMessenger = new Messenger(new MessengerHandler(cb));
		}
		
		public ServiceMessenger(IServiceCallback cb, Looper looper) {
			mMessenger = new Messenger(new MessengerHandler(cb, looper));
		}

		public IBinder getBinder() {
			return mMessenger.getBinder();
		}
	}
	
}
