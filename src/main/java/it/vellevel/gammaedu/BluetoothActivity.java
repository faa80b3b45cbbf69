/*
 * Links the app to the detector through BluetoothService. It starts the service, binds to it while
 * started and sends it Messenger messages whose obj is a GSMessage. Replies arrive on mMessenger:
 * state changes drive connectionState and polling, and detector messages update the single
 * Acquisition. That acquisition is then published to the view model and shown in the options menu.
 * Each dispatch method builds one GSMessage by type code for subclasses to call.
 */
package it.vellevel.gammaedu;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import java.lang.ref.WeakReference;

public class BluetoothActivity extends AppCompatActivity {
	protected boolean mBound = false;
	protected Messenger mService;
	protected Menu menu;

	private static final String TAG = "BluetoothActivity";

	// 0 = disconnected, 1 = connecting, 2 = connected
	protected int connectionState = 0;
	protected CountDownTimer pollingTimer;
	/**
	 * One instance, updated in place by every incoming detector message and handed to the view
	 * model each time.
	 */
	protected Acquisition acquisition;
	protected MyViewModel viewModel;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launcher must be registered before the activity is started, so it is created here
		// ahead of its only use below.
		ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				new ActivityResultCallback<ActivityResult>() {
					@Override
					public void onActivityResult(ActivityResult result) {
						if (result.getResultCode() == Activity.RESULT_OK) {
							result.getData();
						}
					}
				});

		Intent intent = new Intent(this, BluetoothService.class);
		// Started as well as bound, so the service keeps running between the unbind in onStop and
		// the next bind in onStart.
		startService(intent);

		// If Bluetooth is off the system is asked to enable it. The result is not acted on.
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activityResultLauncher.launch(enableBtIntent);
		}


		// 100 s countdown with 1 s ticks. onFinish restarts it, so polling continues until it is
		// cancelled on disconnect or when the activity is destroyed.
		pollingTimer = new CountDownTimer(100 * 1000, 1 * 1000) {
			public void onTick(long millisUntilFinished) {
				// Poll the detector while connected
				if (connectionState == 2) {
					// Type 14 with an empty payload is the poll request, sent once per tick.
					GSMessage msg = new GSMessage(14, 0, "");
					Message serviceMessage = Message.obtain(null, 0, msg);
					sendToBluetoothService(serviceMessage);
				}
			}

			public void onFinish() {
				start();
			}
		};

		this.acquisition = new Acquisition();
		// Scoped to this activity, so fragments that request it with their activity get this same
		// instance.
		this.viewModel = new ViewModelProvider(this).get(MyViewModel.class);
	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = new Intent(this, BluetoothService.class);
		// Bound only between onStart and onStop, and mBound records whether mService is currently
		// connected.
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();

		unbindService(connection);
		mBound = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A new activity polls again once it connects; this one's timer would restart forever.
		pollingTimer.cancel();
	}

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established; the service is reached through a Messenger.
			mService = new Messenger(service);
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// This is called when the connection with the service has been
			// unexpectedly lost.
			Log.d(TAG, "Cancel timer");
			pollingTimer.cancel();
			mBound = false;
		}
	};

	/**
	 * A RemoteException, raised when the service can no longer be reached, is logged and the
	 * message is dropped.
	 */
	protected void sendToBluetoothService(Message message) {
		try {
			mService.send(message);
		} catch (RemoteException e) {
			Log.e("TAG", "Unable to send message");
		}
	}

	protected void dispatchConnectionMessage() {
		// Type 1 asks for a connection. replyTo hands over mMessenger, which receives state
		// changes (what 1) and detector messages (what 2).
		GSMessage msg = new GSMessage(1, 0, "");
		Message serviceMessage = Message.obtain(null, 0, msg);
		serviceMessage.replyTo = mMessenger;

		sendToBluetoothService(serviceMessage);
	}

	protected void dispatchStartMessage(String runName, int duration) {
		// duration -> seconds
		String payload = runName + ";" + duration * 60;
		// The length argument is the payload's character count; e.g. run "A" at 5 minutes gives
		// "A;300" with length 5.
		GSMessage msg = new GSMessage(12, payload.length(), payload);
		Message startMessage = Message.obtain(null, 0, msg);
		sendToBluetoothService(startMessage);
	}

	protected void dispatchStopMessage() {
		GSMessage msg = new GSMessage(13, 0, "");
		Message serviceMessage = Message.obtain(null, 0, msg);
		serviceMessage.replyTo = mMessenger;
		sendToBluetoothService(serviceMessage);
	}

	protected void dispatchVONMessage() {
		GSMessage msg = new GSMessage(10, 0, "");
		Message serviceMessage = Message.obtain(null, 0, msg);
		serviceMessage.replyTo = mMessenger;
		sendToBluetoothService(serviceMessage);
	}

	protected void dispatchVOFFMessage() {
		GSMessage msg = new GSMessage(11, 0, "");
		Message serviceMessage = Message.obtain(null, 0, msg);
		serviceMessage.replyTo = mMessenger;
		sendToBluetoothService(serviceMessage);
	}

	protected void dispatchStopAndDisconnectMessage() {
		GSMessage msg = new GSMessage(19, 0, "");
		Message serviceMessage = Message.obtain(null, 0, msg);
		sendToBluetoothService(serviceMessage);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Show voltage text only if IDLE or DAQ
		MenuItem voltageDisplay = menu.findItem(R.id.voltage_text);
		if (this.acquisition.getDetectorStatus() == DetectorStatus.IDLE || this.acquisition.getDetectorStatus() == DetectorStatus.DAQ) {
			// E.g. a voltage of 800 shows as "800 V". In other states the title is emptied.
			voltageDisplay.setTitle(this.acquisition.getVoltage() + " V");
		} else {
			voltageDisplay.setTitle("");
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Updating before publishing lets observers see the new state. invalidateOptionsMenu reruns
	 * onPrepareOptionsMenu with the new voltage and status.
	 */
	protected void handleIncomingMessage(GSMessage message) {
		this.acquisition.update(message);
		this.viewModel.setAcquisition(this.acquisition);

		invalidateOptionsMenu();
	}

	/**
	 * Only state 2 starts polling and only 0 stops it. State 1 records the value alone, so a
	 * running timer keeps ticking but sends nothing. Other values are ignored.
	 */
	protected void handleStateChanged(int state) {
		switch (state) {
			case 2:
				Log.d("HND", "Connected!");
				connectionState = 2;
				// A report that reaches a destroyed activity must not restart its timer.
				if (!isDestroyed())
					pollingTimer.start();
				break;
			case 1:
				Log.d("HND", "Connecting...");
				connectionState = 1;
				break;
			case 0:
				Log.d("HND", "Disconnected!");
				connectionState = 0;
				pollingTimer.cancel();
				break;
		}
	}

	/**
	 * Created along with the activity, so its handler runs on the main thread's looper and
	 * receives every service reply there.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler(this));

	static class IncomingHandler extends Handler {
		private final WeakReference<BluetoothActivity> activity;

		public IncomingHandler(BluetoothActivity activity) {

			this.activity = new WeakReference<>(activity);

		}

		@Override
		public void handleMessage(Message msg) {
			// The service may still answer an activity that has been destroyed and collected.
			BluetoothActivity activity = this.activity.get();
			if (activity == null)
				return;
			// what 1 carries the new state in arg1, and what 2 carries a GSMessage in obj. Other
			// codes are ignored.
			switch (msg.what) {
				case 1: // connection state changed
					activity.handleStateChanged(msg.arg1);
					break;

				case 2: // message received from the detector
					GSMessage inc = (GSMessage) msg.obj;
					Log.d("HND", "Received!");
					activity.handleIncomingMessage(inc);
					break;
			}
		}
	}
}
