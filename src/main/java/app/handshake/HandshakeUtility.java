/*
 * Converts between handshake XML and app.device3.DeviceInfo. parseHandshakeXmlData feeds a string
 * to XmlParser, and parseHandshakeXml walks its events, filling fields from known element names.
 * buildHandshakeXml writes the local device's fields, then a fresh app.device2.DeviceInfo snapshot
 * of this app, through XmlGenerator. Both directions share element names and bit values:
 * capabilities 1 contacts, 2 calendar, 4 photos; roles 1 migration_source, 2 migration_target; the
 * can_add values display, accessibility and files map to the secure, paired and authorized flags.
 * Any exception is logged and turns the result into null.
 */
package app.handshake;

import static app.handshake.XmlParser.XmlEventType.EM_NODE_TYPE_END_ROOT_ELEMENT;
import static app.handshake.XmlParser.XmlEventType.EM_NODE_TYPE_NO_NODE;
import static app.handshake.XmlParser.XmlEventType.EM_NODE_TYPE_START_ELEMENT;
import static app.handshake.XmlParser.XmlEventType.EM_NODE_TYPE_TEXT;

import app.core.AppContextHolder;
import app.device3.DeviceInfo;

import app.device.VersionNameResolver;
import app.logging.Logger;

public abstract class HandshakeUtility {
	static DeviceInfo parseHandshakeXml(final XmlParser parser) {
		DeviceInfo device2 = new DeviceInfo();
		try {
			// Loops until the end of the root element or until no event is left; unknown elements
			// and end tags are passed over.
			while (true) {
				XmlParser.XmlEventType type = parser.nextEventType();
				if (type == EM_NODE_TYPE_END_ROOT_ELEMENT || type == EM_NODE_TYPE_NO_NODE) {
					break;
				}

				if (type == EM_NODE_TYPE_START_ELEMENT) {
					final String name = parser.getName();

					if (name.equals("name")) {
						// Each known element reads one more event and uses it only if it is text,
						// which also consumes that text so the outer loop moves on past it.
						type = parser.nextEventType();
						if (type == EM_NODE_TYPE_TEXT) {
							device2.deviceName = parser.getText();
						}
					}

					if (name.equals("service_name")) {
						type = parser.nextEventType();
						if (type == EM_NODE_TYPE_TEXT) {
							device2.serviceName = parser.getText();
						}
					}

					if (name.equals("port")) {
						type = parser.nextEventType();
						if (type == EM_NODE_TYPE_TEXT) {
							String port = parser.getText();
							if (port != null) {
								// The text of port is stored in commandPort; a non-numeric value
								// throws, and the whole parse yields null.
								device2.commandPort = Integer.parseInt(port);
							}
						}
					}

					if (name.equals("is_selecting_data_type_in_handshake")) {
						type = parser.nextEventType();
						if (type == EM_NODE_TYPE_TEXT) {
							String value = parser.getText();
							// Only the exact value 1 sets the flag; any other value leaves it as
							// it was.
							if (value != null && value.equals("1")) {
								device2.setAvailable(true);
							}
						}
					}

					if (name.equals("upgrade")) {
						type = parser.nextEventType();
						if (type == EM_NODE_TYPE_TEXT) {
							String value = parser.getText();
							// Compared after lowercasing, so API/2.0 also matches.
							if (value != null && value.toLowerCase().equals("api/2.0")) {
								device2.setVerified(true);
							}
						}
					}

					if (name.equals("can_add")) {
						type = parser.nextEventType();
						if (type == EM_NODE_TYPE_TEXT) {
							String value = parser.getText();
							if (value != null) {
								// Each can_add element ORs in one bit or sets one flag, so
								// repeated elements accumulate: contacts then photos gives 1 | 4 =
								// 5, a duplicate changes nothing, and unknown values are ignored.
								if (value.equals("contacts")) {
									device2.capabilities |= 1;
								}
								else if (value.equals("calendar")) {
									device2.capabilities |= 2;
								}
								else if (value.equals("photos")) {
									device2.capabilities |= 4;
								}
								else if ((value.equals("display"))) {
									device2.setSecure(true);
								}
								else if ((value.equals("accessibility"))) {
									device2.setPaired(true);
								}
								else if ((value.equals("files"))) {
									device2.setAuthorized(true);
								}
							}
						}
					}

					if (name.equals("supports_role")) {
						type = parser.nextEventType();
						if (type == EM_NODE_TYPE_TEXT) {
							String value = parser.getText();
							if (value != null) {
								// Roles accumulate the same way: both values give 1 | 2 = 3.
								if (value.equals("migration_source")) {
									device2.roles |= 1;
								}
								else if (value.equals("migration_target")) {
									device2.roles |= 2;
								}
							}
						}
					}

					if (name.equals("logging_enabled")) {
						type = parser.nextEventType();
						if (type == EM_NODE_TYPE_TEXT) {
							String value = parser.getText();
							if (value != null) {
								device2.loggingLevel = Integer.parseInt(value);
							}
						}
					}
				}
			}
		}
		catch (final Exception e) {
			// A failure anywhere, including a non-numeric logging_enabled, discards the partly
			// filled object.
			Logger.warn("EMHandshakeUtility", "processHandshakeXml, Exception: " + e);
			device2 = null;
		}
		return device2;
	}

	public static DeviceInfo parseHandshakeXmlData(final String from) {
		DeviceInfo device2 = null;
		try {
			// Construction and setInput failures are caught here as well, so callers only ever get
			// a populated object or null; dump runs only on success.
			XmlParser parser = new XmlParser();
			parser.setInput(from);
			device2 = parseHandshakeXml(parser);
		}
		catch (final Exception e) {
			e.printStackTrace();
			Logger.warn("EMHandshakeUtility", "processHandshakeXmlData, Exception: " + e);
			device2 = null;
		}

		if (device2 != null) {
			device2.dump();
		}
		else {
			Logger.error("EMHandshakeUtility", "processHandshakeXmlData, Null device info");
		}

		return device2;
	}

	public static byte[] buildHandshakeXml(final DeviceInfo device2) {
		byte[] data = null;
		try {
			XmlGenerator serializer = new XmlGenerator();

			serializer.startDocument();

			// The api element carrying the session key comes before device_info, and both sit
			// inside the root element that XmlGenerator opens.
			serializer.startElement("api");
			serializer.writeText(device2.getSessionKey());
			serializer.endElement("api");

			serializer.startElement("device_info");

			serializer.startElement("name");
			// writeText skips null, so a null field still produces an empty element here, whereas
			// xmlWriteElement below omits the element entirely.
			serializer.writeText(device2.deviceName);
			serializer.endElement("name");

			serializer.startElement("port");
			// dataPort is written as port, and commandPort as auth_port.
			serializer.writeText(Integer.toString(device2.dataPort));
			serializer.endElement("port");

			serializer.startElement("auth_port");
			serializer.writeText(Integer.toString(device2.commandPort));
			serializer.endElement("auth_port");

			serializer.startElement("service_name");
			serializer.writeText(device2.serviceName);
			serializer.endElement("service_name");

			// Mirrors the bit and flag mapping read by parseHandshakeXml, writing one can_add
			// element for each set bit or flag.
			if ((device2.capabilities & 1) != 0) {
				serializer.startElement("can_add");
				serializer.writeText("contacts");
				serializer.endElement("can_add");
			}

			if ((device2.capabilities & 2) != 0) {
				serializer.startElement("can_add");
				serializer.writeText("calendar");
				serializer.endElement("can_add");
			}

			if ((device2.capabilities & 4) != 0) {
				serializer.startElement("can_add");
				serializer.writeText("photos");
				serializer.endElement("can_add");
			}

			if (device2.isSecure()) {
				serializer.startElement("can_add");
				serializer.writeText("display");
				serializer.endElement("can_add");
			}

			if (device2.isPaired()) {
				serializer.startElement("can_add");
				serializer.writeText("accessibility");
				serializer.endElement("can_add");
			}

			if (device2.isAuthorized()) {
				serializer.startElement("can_add");
				serializer.writeText("files");
				serializer.endElement("can_add");
			}

			if ((device2.roles & 1) != 0) {
				serializer.startElement("supports_role");
				serializer.writeText("migration_source");
				serializer.endElement("supports_role");
			}

			if ((device2.roles & 2) != 0) {
				serializer.startElement("supports_role");
				serializer.writeText("migration_target");
				serializer.endElement("supports_role");
			}

			String pairingCode = device2.getPairingCode();
			// The pairing code is sent as client_version, and only when present.
			if (pairingCode != null) {
				serializer.startElement("client_version");
				serializer.writeText(pairingCode);
				serializer.endElement("client_version");
			}

			final String hardwareApi = Integer.toString(device2.apiLevel);

			xmlWriteElement(serializer, "device_id", device2.uniqueId);
			xmlWriteElement(serializer, "os_api_version", hardwareApi);
			xmlWriteElement(serializer, "hardware_brand", device2.hwBrand);
			xmlWriteElement(serializer, "hardware_maker", device2.hwMaker);
			xmlWriteElement(serializer, "hardware_design", device2.hwDevice);
			xmlWriteElement(serializer, "hardware_model", device2.hwModel);
			xmlWriteElement(serializer, "hardware_product", device2.hwProduct);
			// These two values are the ones parseHandshakeXml checks to set the available and
			// verified flags.
			xmlWriteElement(serializer, "is_selecting_data_type_in_handshake", "1");
			xmlWriteElement(serializer, "upgrade", "api/2.0");

			// If AppContextHolder has no context, locale and version are written as empty strings
			// and version_code as 0, while brand, model and api_level still come from Build.
			app.device2.DeviceInfo info = new app.device2.DeviceInfo(AppContextHolder.getContext());

			VersionNameResolver matcher = new VersionNameResolver();

			xmlWriteElement(serializer, "api_level", String.valueOf(info.getOsApiLevel()));
			xmlWriteElement(serializer, "os_version", matcher.getVersionName(info.getOsApiLevel()));

			xmlWriteElement(serializer, "locale", info.getLocale());
			xmlWriteElement(serializer, "brand", info.getBrand());
			xmlWriteElement(serializer, "model", info.getModel());
			xmlWriteElement(serializer, "version", info.getVersionName());
			xmlWriteElement(serializer, "version_code", String.valueOf(info.getVersionCode()));

			serializer.endElement("device_info");

			data = serializer.finishDocument();
		}
		catch (final Exception e) {
			e.printStackTrace();
			Logger.warn("EMHandshakeUtility", "writeHandshakeXml, Exception: " + e);
			// Reached only before finishDocument assigns data, so a failed build always returns
			// null.
			return data;
		}

		return data;
	}

	static void xmlWriteElement(final XmlGenerator serializer, final String name, final String text) {
		// Null text omits the element; a write failure is logged and swallowed so the remaining
		// elements are still attempted.
		if (text != null) {
			try {
				serializer.startElement(name);
				serializer.writeText(text);
				serializer.endElement(name);
			}
			catch (Exception e) {
				Logger.error("EMHandshakeUtility", "xmlWriteElement, Unable to write Element: " + name);
			}
		}
	}
}
