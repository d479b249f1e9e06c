/*
 * Tests a MessengerUtils client and service talking through the service's binder. The service's
 * callback turns each incoming Message into a reply or null, and the client's callback gets the
 * replies. Both requests and replies are queued on the main looper, so nothing is handled until
 * the looper is idled.
 */
package com.minovo.cmpt.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessengerUtilsTest {

    @Test
    public void clientSendsToTheServiceAndGetsItsReply() {
        final List<String> service = new ArrayList<>();
        // Each reply has what plus one and arg1 doubled, so the request 4, 5 comes back as 5 10; a
        // request with what 9 gets no reply.
        MessengerUtils.ServiceMessenger server = new MessengerUtils.ServiceMessenger(msg -> {
            service.add(msg.what + " " + msg.arg1 + " " + msg.arg2 + " " + msg.getData().getString("k"));
            // no reply to what 9
            return msg.what == 9 ? null : Message.obtain(null, msg.what + 1, msg.arg1 * 2, 0);
        });
        final List<String> client = new ArrayList<>();
        MessengerUtils.ClientMessenger c = new MessengerUtils.ClientMessenger(msg -> {
            client.add(msg.what + " " + msg.arg1);
            return true;
        });

        // Until a binder is set the client is inactive and send returns false.
        assertFalse(c.isActive());
        assertFalse(c.send(1, 2));

        c.setServiceBinder(server.getBinder());
        assertTrue(c.isActive());
        Bundle data = new Bundle();
        data.putString("k", "v");
        assertTrue(c.send(4, 5, 6, data));
        // send(9, 1) leaves arg2 at 0 and sends no "k" entry, which is why the service records "9
        // 1 0 null".
        assertTrue(c.send(9, 1));
        shadowOf(getMainLooper()).idle();
        assertEquals("[4 5 6 v, 9 1 0 null]", service.toString());
        assertEquals("[5 10]", client.toString());

        // Clearing the binder makes sends fail again.
        c.setServiceBinder(null);
        assertFalse(c.send(1, data));
    }
}
