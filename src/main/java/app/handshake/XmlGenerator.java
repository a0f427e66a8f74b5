/*
 * Wraps an XmlPull serializer that writes indented UTF-8 XML into an in-memory buffer.
 * startDocument must come first, because it creates the buffer and serializer and opens a root
 * element around everything. finishDocument comes last and returns the bytes; its endDocument call
 * closes root and any other open tags.
 */
package app.handshake;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

import app.logging.Logger;

	public class XmlGenerator {
	private XmlSerializer serializer;
	private ByteArrayOutputStream outputStream;

	public byte[] finishDocument() throws IOException {
		serializer.endDocument();
		serializer.flush();

		byte[] data = outputStream.toByteArray();
		try {
			outputStream.flush();
			outputStream.close();
			// Dropping the buffer means the next document needs a new startDocument call.
			outputStream = null;
		}
		catch (IOException e) {
			Logger.error("EMXmlGenerator", e.getMessage());
		}

		return data;
	}

	public void endElement(final String name) throws IOException {
		this.serializer.endTag(null, name);
	}

	public void startDocument() throws IOException {
		this.outputStream = new ByteArrayOutputStream();
		this.serializer = Xml.newSerializer();
		this.serializer.setOutput(this.outputStream, "UTF-8");
		this.serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		this.serializer.startDocument("UTF-8", true);
		this.serializer.startTag(null, "root");
	}

	public void startElement(final String name) throws IOException {
		this.serializer.startTag(null, name);
	}

	public void writeText(final String text) throws IOException {
		if (text != null) {
			this.serializer.text(text);
		}
	}
}
