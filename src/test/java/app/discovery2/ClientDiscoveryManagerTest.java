package app.discovery2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.migration2.MigrationClient;
import standin.AndroidKeyStoreStandIn;
import standin.OtherDevice;

/** Pairing's state machine: precheck, then SRP, one known device after another. */
@RunWith(RobolectricTestRunner.class)
public class ClientDiscoveryManagerTest {

    private OtherDevice device;
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startDevice() {
        AndroidKeyStoreStandIn.install();
        device = OtherDevice.start("123456");
    }

    @After
    public void stopDevice() {
        device.stop();
    }

    private ClientDiscoveryManager manager() {
        ClientDiscoveryManager manager = new ClientDiscoveryManager();
        manager.setListener(new DiscoveryListener() {
            @Override
            public void onReady(MigrationClient client) {
                results.add("ready " + client.getPort());
            }

            @Override
            public void onFailed() {
                results.add("failed");
            }
        });
        return manager;
    }

    private void awaitResult() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(1, results.size());
    }

    @Test
    public void aDeviceWithoutPrecheckIsAuthenticatedBySrpAndAWrongCodeIsRefusedThere() throws Exception {
        device.setPrecheckSupported(false);
        ClientDiscoveryManager manager = manager();
        manager.addClient(device.getAddress(), device.getPlainPort());
        manager.startChecking("654321");
        awaitResult();
        assertEquals("failed", results.get(0));
        assertTrue(device.getRequests().contains("POST /srp"));

        results.clear();
        manager.startChecking("123456");
        awaitResult();
        assertEquals("ready " + device.getPlainPort(), results.get(0));
    }
}
