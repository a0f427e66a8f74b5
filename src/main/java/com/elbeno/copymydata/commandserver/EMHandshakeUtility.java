/*
 * Builds and parses the device_info XML that two devices swap during a handshake. sendHandshakeXml
 * turns an EMDeviceInfo into an XML file and hands its path to the command delegate to send.
 * processHandshakeXml reads a received file of the same shape back into a new EMDeviceInfo. Bit
 * flags in mCapabilities and mRoles become repeated can_add and supports_role elements on the way
 * out, and are ORed back into flags on the way in. Both methods catch every exception and only log
 * it, so callers never see a failure thrown.
 */
package com.elbeno.copymydata.commandserver;

import com.elbeno.copymydata.core.DLog;
import com.elbeno.copymydata.core.EMDeviceInfo;

class EMHandshakeUtility 
{
    private static final String TAG = "EMHandshakeUtility";

    /**
     * Writes a single text element, or nothing at all when the value is null, so optional fields
     * drop out of the XML instead of appearing empty. A write failure is logged and swallowed, so
     * the caller goes on with the next element.
     */
    static void xmlWriteElement(EMXmlGenerator aXml, String aElementTag, String aValue) {
        if (aValue == null) {
            return;
        }
        try {
            aXml.startElement(aElementTag);
            aXml.writeText(aValue);
            aXml.endElement(aElementTag);
        }
        catch (Exception e) {
            errorit("xmlWriteElement, Unable to write Element: "+aElementTag);
        }
    }


    /**
     * Any exception while building the file is logged and stops the method before sendFile, so in
     * that case nothing is sent.
     */
    static void sendHandshakeXml(final EMDeviceInfo aDeviceInfo, final EMCommandDelegate aDelegate)
    {
        try {
            EMXmlGenerator xml = new EMXmlGenerator();

            xml.startDocument();

            // The element order here is the order the receiver meets them, but processHandshakeXml
            // matches elements by name, so reordering does not break parsing.
            xml.startElement("device_info");

                xml.startElement("name");
                xml.writeText(aDeviceInfo.mDeviceName);
                xml.endElement("name");

                xml.startElement("port");
                xml.writeText(Integer.toString(aDeviceInfo.mDataPort));
                xml.endElement("port");

                xml.startElement("auth_port");
                xml.writeText(Integer.toString(aDeviceInfo.mCommandPort));
                xml.endElement("auth_port");

                xml.startElement("service_name");
                xml.writeText(aDeviceInfo.mServiceName);
                xml.endElement("service_name");

                // Each set bit adds its own can_add element, so mCapabilities 5 (1 and 4) gives
                // one can_add for contacts and one for photos, and 0 gives none.
                if ((aDeviceInfo.mCapabilities & 1) != 0) {
                    xml.startElement("can_add");
                    xml.writeText("contacts");
                    xml.endElement("can_add");
                }

                if ((aDeviceInfo.mCapabilities & 2) != 0) {
                    xml.startElement("can_add");
                    xml.writeText("calendar");
                    xml.endElement("can_add");
                }

                if ((aDeviceInfo.mCapabilities & 4) != 0) {
                    xml.startElement("can_add");
                    xml.writeText("photos");
                    xml.endElement("can_add");
                }

                // Role bits work the same way: mRoles 3 gives both migration_source and
                // migration_target.
                if ((aDeviceInfo.mRoles & 1) != 0) {
                    xml.startElement("supports_role");
                    xml.writeText("migration_source");
                    xml.endElement("supports_role");
                }

                if ((aDeviceInfo.mRoles & 2) != 0) {
                    xml.startElement("supports_role");
                    xml.writeText("migration_target");
                    xml.endElement("supports_role");
                }

                String androidApiLevel = Integer.toString(aDeviceInfo.mAndroidApiLevel);
                // These fields go through xmlWriteElement, so a null device id or hardware string
                // leaves its element out.
                xmlWriteElement(xml, "device_id", aDeviceInfo.mUniqueDeviceId);
                xmlWriteElement(xml, "os_api_version", androidApiLevel);
                xmlWriteElement(xml, "hardware_brand", aDeviceInfo.mHardwareBrand);
                xmlWriteElement(xml, "hardware_maker", aDeviceInfo.mHardwareMaker);
                xmlWriteElement(xml, "hardware_design", aDeviceInfo.mHardwareDesign);
                xmlWriteElement(xml, "hardware_model", aDeviceInfo.mHardwareModel);
                xmlWriteElement(xml, "hardware_product", aDeviceInfo.mHardwareProduct);
            xml.endElement("device_info");

            // endDocument returns the path of the finished XML, and that path is what gets handed
            // to the delegate.
            String filePath = xml.endDocument();

            aDelegate.sendFile(filePath, true);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            warnit("sendHandshakeXml, Exception: "+ex);
        }
  }

    /**
     * Always returns a non-null EMDeviceInfo. Fields it never finds keep the values a new
     * EMDeviceInfo starts with, and if parsing throws midway, whatever was read up to that point
     * is still returned.
     */
    static EMDeviceInfo processHandshakeXml(String aFilePath, boolean aDeleteAfterProcessing)
    {
        EMDeviceInfo deviceInfo = new EMDeviceInfo();
        try {
            EMXmlPullParser xml = new EMXmlPullParser();
            xml.setFilePath(aFilePath);
            EMXmlPullParser.EMXmlNodeType node = xml.readNode();
            // Walks the document node by node until the root element closes or the parser runs out
            // of nodes, and reacts only to start elements whose names it knows. Elements it does
            // not handle are passed over by the readNode at the bottom of the loop.
            while (node != EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_END_ROOT_ELEMENT && node != EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_NO_NODE) {
                if (node == EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_START_ELEMENT) {
                String elName = xml.name();

                if (elName.equals("name")) {
                    // For a known element, the next node is read to get its text. If that node is
                    // not text, the field is left as it was.
                    node = xml.readNode();
                    if (node == EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_TEXT) {
                        deviceInfo.mDeviceName = xml.value();
                    }
                }

                if (elName.equals("service_name")) {
                    node = xml.readNode();
                    if (node == EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_TEXT) {
                        deviceInfo.mServiceName = xml.value();
                    }
                }

                if (elName.equals("port")) {
                    node = xml.readNode();
                    if (node == EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_TEXT) {
                        if (xml.value() != null) {
                            // The port text is parsed into mCommandPort. Text that is not a number
                            // throws NumberFormatException, which ends the whole parse in the
                            // catch below.
                            deviceInfo.mCommandPort = Integer.parseInt(xml.value());
                        }
                    }
                }

                if (elName.equals("can_add")) {
                    node = xml.readNode();
                    if (node == EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_TEXT) {
                        String nodeVal = xml.value();
                        if (nodeVal != null) {
                            if (nodeVal.equals("contacts")) {
                                // Capability bits are ORed in, so repeated can_add elements add up
                                // and a duplicate changes nothing. Values other than the three
                                // known names are ignored.
                                deviceInfo.mCapabilities |= 1;
                            } else {
                                if (nodeVal.equals("calendar")) {
                                    deviceInfo.mCapabilities |= 2;
                                } else {
                                    if (nodeVal.equals("photos")) {
                                        deviceInfo.mCapabilities |= 4;
                                    }
                                }
                            }
                        }
                    }
                }

                if (elName.equals("supports_role")) {
                    node = xml.readNode();
                    if (node == EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_TEXT) {
                        String nodeVal = xml.value();
                        if (nodeVal != null) {
                            if (nodeVal.equals("migration_source")) {
                                // Roles add up the same way: receiving both migration_source and
                                // migration_target leaves mRoles at 3.
                                deviceInfo.mRoles |= 1;
                            } else {
                                if (nodeVal.equals("migration_target")) {
                                    deviceInfo.mRoles |= 2;
                                }
                            }
                        }
                    }
                }

                if (elName.equals("logging_enabled")) {
                    node = xml.readNode();
                    if (node == EMXmlPullParser.EMXmlNodeType.EM_NODE_TYPE_TEXT) {
                        if (xml.value() != null) {
                            deviceInfo.mEnableLogging = Integer.parseInt(xml.value());
                        }
                    }
                }
            }
            // Advances once per pass. This also steps past the text node that a matched element
            // has just consumed.
            node = xml.readNode();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            warnit("processHandshakeXml, Exception: "+ex);
        }
        if (deviceInfo != null) {
            deviceInfo.log();
        } else {
            logit("processHandshakeXml, Null device info");
        }
        return deviceInfo;
    }

    static private void traceit(final String aText) {
        DLog.verbose(TAG, aText);
    }

    static private void logit(final String aText) {
        DLog.log(TAG, aText);
    }

    static private void warnit(final String aText) {
        DLog.warn(TAG, aText);
    }

    static private void errorit(final String aText) {
        DLog.error(TAG, aText);
    }

}
