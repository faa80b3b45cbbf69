package it.vellevel.gammaedu;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Holds the Bluetooth link to the detector. Activities send it Messages whose obj is a GSMessage:
 * type 1 connects, types 10 to 14 are written to the detector, type 19 is written and then the
 * link is closed. It answers to the last replyTo it was given: what=1 with arg1 = the connection
 * state (0 disconnected, 1 connecting, 2 connected), what=2 with obj = each GSMessage read from
 * the detector.
 */
public class BluetoothService extends Service {
    private static final String TAG = "BluetoothService";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        handleMessage(msg);
        return true;
    }));
    private volatile Messenger replyTo;
    private volatile BluetoothSocket socket;
    private volatile int state = 0;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void handleMessage(Message msg) {
        if (msg.replyTo != null) {
            replyTo = msg.replyTo;
        }
        GSMessage message = (GSMessage) msg.obj;
        switch (message.getType()) {
            case 1:
                connect();
                break;
            case 19:
                write(message);
                close();
                break;
            default:
                write(message);
                break;
        }
    }

    /**
     * While linked it only reports 2 again, to the new replyTo. While connecting it does nothing.
     */
    private void connect() {
        if (state == 2) {
            reportState(2);
        } else if (state == 0) {
            reportState(1);
            new Thread(this::link).start();
        }
    }

    /**
     * Runs off the main thread: links to the bonded device named detector_name, then forwards
     * each frame it reads until the link fails or is closed.
     */
    private void link() {
        BluetoothSocket linkSocket = null;
        try {
            String detectorName = getString(R.string.detector_name);
            BluetoothDevice detector = null;
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                if (detectorName.equals(device.getName())) {
                    detector = device;
                }
            }
            if (detector == null) {
                throw new IOException("No bonded detector");
            }
            linkSocket = detector.createRfcommSocketToServiceRecord(SPP_UUID);
            socket = linkSocket;
            linkSocket.connect();
            reportState(2);
            InputStream in = linkSocket.getInputStream();
            while (true) {
                send(Message.obtain(null, 2, GSMessage.readFrom(in)));
            }
        } catch (IOException e) {
            Log.d(TAG, "Link ended: " + e.getMessage());
            // A link that the app closed itself, or that was replaced, is not reported again.
            if (socket == linkSocket) {
                close();
            }
        }
    }

    /**
     * Messages are dropped while not linked.
     */
    private void write(GSMessage message) {
        if (state != 2) {
            return;
        }
        try {
            message.writeTo(socket.getOutputStream());
        } catch (IOException e) {
            Log.e(TAG, "Unable to write to the detector");
            close();
        }
    }

    private synchronized void close() {
        if (state == 0) {
            return;
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to close the link");
        }
        socket = null;
        reportState(0);
    }

    private void reportState(int newState) {
        state = newState;
        send(Message.obtain(null, 1, newState, 0));
    }

    private void send(Message message) {
        try {
            if (replyTo != null) {
                replyTo.send(message);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to reach the activity");
        }
    }
}
