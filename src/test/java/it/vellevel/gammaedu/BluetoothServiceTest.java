/*
 * Drives BluetoothService through its Messenger under Robolectric, collecting every reply on a
 * main-looper handler. When a bonded device carries the detector_name name, the service's link
 * thread connects over the shadow socket. The test then feeds frames in from the detector side and
 * reads back what the service writes. A second case bonds no matching device and expects the
 * states connecting, then disconnected.
 */
package it.vellevel.gammaedu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private final List<Message> replies = new ArrayList<>();
    private final Messenger replyTo = new Messenger(new android.os.Handler(Looper.getMainLooper(), msg -> {
        // The reply is copied because the looper recycles the delivered Message once the handler
        // returns.
        replies.add(Message.obtain(msg));
        return true;
    }));
    private Messenger service;
    private BluetoothDevice device;

    @Before
    public void bind() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothService bluetoothService = Robolectric.setupService(BluetoothService.class);
        service = new Messenger(bluetoothService.onBind(new Intent()));
    }

    private void send(int type, String payload) throws RemoteException {
        // The length argument is only the char count; GSMessage ignores it and frames the
        // payload's UTF-8 byte length.
        Message message = Message.obtain(null, 0, new GSMessage(type, payload.length(), payload));
        message.replyTo = replyTo;
        service.send(message);
    }

    private List<Integer> states() {
        List<Integer> states = new ArrayList<>();
        for (Message m : replies) {
            if (m.what == 1) states.add(m.arg1);
        }
        return states;
    }

    @Test
    public void connectsReportsForwardsAndDisconnects() throws Exception {
        shadowOf(device).setName(RuntimeEnvironment.getApplication().getString(R.string.detector_name));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        // This socket's output sink and input feeder act as the detector's side of the link that
        // the service opens to this device.
        BluetoothSocket link = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        ShadowBluetoothSocket socket = shadowOf(link);
        DataInputStream sink = new DataInputStream(socket.getOutputStreamSink());

        // A poll sent before connecting is dropped by write, since state is not 2; the empty sink
        // checked below shows that nothing went out.
        send(14, "");
        send(1, "");
        // Two states are expected: 1 is reported on the main thread, then 2 from the link thread
        // once the socket connects.
        DetectorStandIn.awaitApp(() -> states().size() == 2);
        assertEquals(List.of(1, 2), states());
        assertEquals("nothing is written before the link", 0, sink.available());

        // The service's read loop picks up this frame and forwards it as what=2, the third reply
        // after states 1 and 2.
        new GSMessage(16, 3, "1;7").writeTo(socket.getInputStreamFeeder());
        DetectorStandIn.awaitApp(() -> replies.size() == 3);
        GSMessage forwarded = (GSMessage) replies.get(2).obj;
        assertEquals(2, replies.get(2).what);
        assertEquals(16, forwarded.getType());
        assertEquals("1;7", forwarded.getPayload());

        send(1, "");
        DetectorStandIn.awaitApp(() -> states().size() == 3);
        assertEquals("a connect while linked reports 2 again", List.of(1, 2, 2), states());

        // 12 and then 19 are both written before close runs, so the sink yields them in that order
        // and the states end in 0.
        send(12, "run;60");
        send(19, "");
        DetectorStandIn.awaitApp(() -> states().size() == 4);
        assertEquals(12, GSMessage.readFrom(sink).getType());
        assertEquals(19, GSMessage.readFrom(sink).getType());
        assertEquals(List.of(1, 2, 2, 0), states());
        assertFalse(link.isConnected());
    }

    @Test
    public void reportsDisconnectedWithoutABondedDetector() throws Exception {
        // With no bonded name equal to detector_name, link throws while socket and linkSocket are
        // both null, so close runs from state 1 and reports 0.
        shadowOf(device).setName("another device");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        send(1, "");
        DetectorStandIn.awaitApp(() -> states().size() == 2);
        assertEquals(List.of(1, 0), states());
    }
}
