package app.handshake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device3.DeviceInfo;

/** Reading the other device's handshake XML on the legacy path. */
@RunWith(RobolectricTestRunner.class)
public class HandshakeUtilityTest {

    private static String deviceInfo(String body) {
        return "<?xml version='1.0' encoding='UTF-8' ?>\n<root>\n<device_info>\n" + body + "</device_info>\n</root>\n";
    }

    @Test
    public void readsTheFlagsTheHandOverAndThePickerDependOn() {
        DeviceInfo info = HandshakeUtility.parseHandshakeXmlData(deviceInfo(
                "<name>Peer</name>\n<port>4242</port>\n<service_name>svc</service_name>\n"
                + "<can_add>contacts</can_add>\n<can_add>photos</can_add>\n<can_add>files</can_add>\n"
                + "<can_add>display</can_add>\n<supports_role>migration_target</supports_role>\n"
                + "<is_selecting_data_type_in_handshake>1</is_selecting_data_type_in_handshake>\n"
                + "<upgrade>API/2.0</upgrade>\n<logging_enabled>3</logging_enabled>\n"));
        assertEquals("Peer", info.deviceName);
        assertEquals(4242, info.getCommandPort());
        assertEquals("svc", info.serviceName);
        assertEquals(1 | 4, info.capabilities);
        assertEquals(2, info.roles);
        assertEquals(3, info.loggingLevel);
        assertTrue(info.isAuthorized());
        assertTrue(info.isSecure());
        assertFalse(info.isPaired());
        assertTrue(info.isAvailable());
        // The upgrade answer is matched without regard to case.
        assertTrue(info.isVerified());
    }

    @Test
    public void otherValuesLeaveTheFlagsOffAndTheElementsAfterTheRootAreIgnored() {
        DeviceInfo info = HandshakeUtility.parseHandshakeXmlData(deviceInfo(
                "<is_selecting_data_type_in_handshake>true</is_selecting_data_type_in_handshake>\n"
                + "<upgrade>api/1.0</upgrade>\n<can_add>music</can_add>\n<supports_role>viewer</supports_role>\n")
                + "<name>Late</name>");
        assertFalse(info.isAvailable());
        assertFalse(info.isVerified());
        assertEquals(0, info.capabilities);
        assertEquals(0, info.roles);
        assertNull(info.deviceName);
    }

    @Test
    public void aBrokenDocumentOrANonNumericPortGivesNoDevice() {
        assertNull(HandshakeUtility.parseHandshakeXmlData(deviceInfo("<port>ninety</port>\n")));
        assertNull(HandshakeUtility.parseHandshakeXmlData("<root><device_info><name>Peer</nam></device_info></root>"));
    }
}
