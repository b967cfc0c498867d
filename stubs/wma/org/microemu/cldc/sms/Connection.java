/*
 * Stand-in for a phone's SMS service (JSR-120 WMA "sms://" client connections), which MicroEmulator 2.0.4 lacks.
 * MicroEmulator's Connector opens "sms://..." as org.microemu.cldc.sms.Connection (its org.microemu.cldc.<protocol>
 * lookup). send() "delivers" a text message as one line "<number>\t<text>" appended to the file named by the system
 * property sms.outbox (and echoed on standard output); a number that is not digits (with an optional leading '+'
 * and an optional ":port") fails with an IOException.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		Text m = new Text();
		m.setAddress(address);
		return m;
	}

	public void send(Message message) throws IOException {
		String number = message.getAddress().substring("sms://".length());
		if (!number.matches("\\+?[0-9]{3,15}(:[0-9]{1,5})?")) {
			throw new IOException("invalid number: " + number);
		}
		String line = number + "\t" + ((TextMessage) message).getPayloadText();
		System.out.println("SMS " + line);
		String file = System.getProperty("sms.outbox");
		if (file != null) {
			Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			try {
				w.write(line + "\n");
			} finally {
				w.close();
			}
		}
	}

	public void close() {
	}

	private static final class Text implements TextMessage {

		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
