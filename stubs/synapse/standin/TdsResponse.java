package synapse.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Part of the stand-in for an Azure Synapse server (TDS over an embedded H2 database): writes one TDS
 * response message, split into packets of the negotiated size, with the tokens the stand-in answers with.
 * <p>
 * Multi-byte numbers are little-endian, except in the packet header.
 */
final class TdsResponse {

	/** Packet type of a tabular result. */
	static final int TABULAR_RESULT = 0x04;

	static final int DONE = 0xFD;
	static final int DONE_PROC = 0xFE;
	static final int DONE_IN_PROC = 0xFF;

	static final int DONE_FINAL = 0x00;
	static final int DONE_MORE = 0x01;
	static final int DONE_ERROR = 0x02;
	static final int DONE_COUNT = 0x10;
	static final int DONE_ATTN = 0x20;

	/** The collation SQL_Latin1_General_CP1_CI_AS, the default collation of a Synapse database. */
	static final byte[] COLLATION = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };

	private final OutputStream out;
	private final byte[] packet;
	private int position = 8;
	private int packetId = 1;

	/**
	 * Creates a response written to the given stream.
	 *
	 * @param out the socket stream
	 * @param packetSize the negotiated packet size, header included
	 */
	TdsResponse(final OutputStream out, final int packetSize) {
		this.out = out;
		this.packet = new byte[packetSize];
	}

	void writeByte(final int value) throws IOException {
		if (this.position == this.packet.length) {
			sendPacket(false);
		}
		this.packet[this.position++] = (byte) value;
	}

	void writeBytes(final byte[] bytes) throws IOException {
		for (final byte b : bytes) {
			writeByte(b);
		}
	}

	void writeShort(final int value) throws IOException {
		writeByte(value);
		writeByte(value >>> 8);
	}

	void writeInt(final int value) throws IOException {
		writeShort(value);
		writeShort(value >>> 16);
	}

	void writeLong(final long value) throws IOException {
		writeInt((int) value);
		writeInt((int) (value >>> 32));
	}

	/** Writes the low {@code count} bytes of a value. */
	void writeUnsigned(final long value, final int count) throws IOException {
		for (int i = 0; i < count; i++) {
			writeByte((int) (value >>> (8 * i)));
		}
	}

	/** Writes a string as UCS-2 without a length. */
	void writeChars(final String value) throws IOException {
		writeBytes(value.getBytes(StandardCharsets.UTF_16LE));
	}

	/** Writes a B_VARCHAR: a one-byte length in characters, then the characters. */
	void writeBVarchar(final String value) throws IOException {
		writeByte(value.length());
		writeChars(value);
	}

	/** Writes a US_VARCHAR: a two-byte length in characters, then the characters. */
	void writeUsVarchar(final String value) throws IOException {
		writeShort(value.length());
		writeChars(value);
	}

	/** Writes a DONE, DONEPROC or DONEINPROC token. */
	void writeDone(final int token, final int status, final long rowCount) throws IOException {
		writeByte(token);
		writeShort(status);
		writeShort(0xC1);
		writeLong(rowCount);
	}

	/** Writes an ERROR (class above 10) or INFO token. */
	void writeMessage(final int number, final int severity, final String text) throws IOException {
		final byte[] message = text.getBytes(StandardCharsets.UTF_16LE);
		final String server = SynapseStandIn.SERVER_NAME;
		writeByte(severity > 10 ? 0xAA : 0xAB);
		writeShort(4 + 1 + 1 + 2 + message.length + 1 + server.length() * 2 + 1 + 4);
		writeInt(number);
		// State and line number are always 1, where SQL Server reports the real state and the line
		// of the batch that raised the message.
		writeByte(1);
		writeByte(severity);
		writeShort(text.length());
		writeBytes(message);
		writeBVarchar(server);
		writeByte(0);
		writeInt(1);
	}

	/** Writes an ENVCHANGE token whose new and old values are strings. */
	void writeEnvChange(final int type, final String newValue, final String oldValue) throws IOException {
		writeByte(0xE3);
		writeShort(1 + 1 + newValue.length() * 2 + 1 + oldValue.length() * 2);
		writeByte(type);
		writeBVarchar(newValue);
		writeBVarchar(oldValue);
	}

	/** Writes the ENVCHANGE token that announces the collation. */
	void writeCollationChange() throws IOException {
		writeByte(0xE3);
		writeShort(1 + 1 + COLLATION.length + 1);
		writeByte(7);
		writeByte(COLLATION.length);
		writeBytes(COLLATION);
		writeByte(0);
	}

	/** Writes the RETURNSTATUS token of a procedure. */
	void writeReturnStatus(final int status) throws IOException {
		writeByte(0x79);
		writeInt(status);
	}

	/** Writes a RETURNVALUE token carrying an int output parameter. */
	void writeIntReturnValue(final int ordinal, final String name, final int value) throws IOException {
		writeByte(0xAC);
		writeShort(ordinal);
		writeBVarchar(name);
		writeByte(0x01);
		writeInt(0);
		writeShort(0x0001);
		writeByte(0x26);
		writeByte(4);
		writeByte(4);
		writeInt(value);
	}

	/** Sends the last packet of the message. */
	void end() throws IOException {
		sendPacket(true);
	}

	private void sendPacket(final boolean last) throws IOException {
		this.packet[0] = TABULAR_RESULT;
		this.packet[1] = (byte) (last ? 0x01 : 0x00);
		this.packet[2] = (byte) (this.position >>> 8);
		this.packet[3] = (byte) this.position;
		// The SPID is 0 in every packet, where SQL Server sends the session's id.
		this.packet[4] = 0;
		this.packet[5] = 0;
		this.packet[6] = (byte) this.packetId;
		this.packet[7] = 0;
		this.packetId = (this.packetId + 1) & 0xFF;
		this.out.write(this.packet, 0, this.position);
		if (last) {
			this.out.flush();
		}
		this.position = 8;
	}

}
