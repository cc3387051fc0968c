/*
 * Wraps a blocking java.net.Socket that is connected inside the constructor, then offers
 * byte-level sends and reads, each read setting its own timeout. Every successful write and read
 * adds to byteCountOut or byteCountIn, and the getters turn those payload counts into estimated
 * on-wire totals through the two overhead formulas. Failures are logged through Session.logMessage
 * and rethrown, except in Close and in the byte-array constructor's address lookup.
 */
package com.branotec.android.network;

import com.branotec.android.Session;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class TCPSocket {
	private static final String logTag = TCPSocket.class.getName();

	public static int ConnectionTimeout = 12 * 1000;
	public InetSocketAddress ipAddress = null;
	public static int SendMessageInitialTimeout = 30 * 1000;

	public int port;
	protected Socket socket;

	protected int byteCountIn = 0;
	protected int byteCountOut = 0;

	/**
	 * Connects within ConnectionTimeout; an unresolvable host or refused connection surfaces as an
	 * IOException that is logged and rethrown to the caller.
	 */
	public TCPSocket(String siteIp, int siteport) throws IOException {
		port = siteport;
		try {
			socket = new Socket();
			ipAddress = new InetSocketAddress(siteIp, siteport);
			socket.connect(ipAddress, ConnectionTimeout);
		} catch (IOException e) {
			Session.logMessage(logTag, "Error connecting to " + ipAddress + ":" + port, e);
			throw e;
		}
	}

	/**
	 * ip must be a raw 4- or 16-byte address; any other length makes getByAddress throw
	 * UnknownHostException, and the constructor then returns without creating a socket, so
	 * IsConnected reports false.
	 */
	public TCPSocket(byte[] ip, int siteport) throws IOException {
		InetAddress addr = null;
		try {
			addr = InetAddress.getByAddress(ip);
		} catch (UnknownHostException ex) {
			Session.logMessage(logTag, "Unknown Host", ex);
			return;
		}
		socket = new Socket();
		port = siteport;
		ipAddress = new InetSocketAddress(addr, port);
		try {
			socket.connect(ipAddress, ConnectionTimeout);
		} catch (IOException e) {
			Session.logMessage(logTag, "Error connecting to " + ipAddress + ":" + port, e);
			throw e;
		}
	}

	public void ResetByteCount() {
		byteCountIn = byteCountOut = 0;
	}

	/**
	 * Adds 40 header bytes per assumed 1360-byte packet; integer division truncates the quotient
	 * before the +1, so 3000 bytes gives (2 + 1) * 40 + 3000 = 3120, and an empty payload still
	 * counts 40.
	 */
	public static int AddTCPOverheadIncoming(final int payloadByteCount) {
		final int TCP_PACKET_SIZE_MAX_WO_IP_UDP = 1360; // payload bytes assumed per packet
		final int IP_TCP_OVERHEAD = 40;
		final int ACK_REPLY_BYTE_COUNT = 0; // TODO discover whether count ack
		// bytes?

		int TCPBytes = (Math.round(payloadByteCount / TCP_PACKET_SIZE_MAX_WO_IP_UDP) + 1) * IP_TCP_OVERHEAD;
		TCPBytes = TCPBytes + payloadByteCount + ACK_REPLY_BYTE_COUNT;
		return TCPBytes;
	}

	/**
	 * Same packet estimate plus a fixed 460 handshake bytes, so 3000 payload bytes gives 3120 +
	 * 460 = 3580 and zero gives 500.
	 */
	public static int AddTCPOverheadOutgoing(final int payloadByteCount) {
		final int TCP_HANDSHAKE_BYTES = 460;
		final int TCP_PACKET_SIZE_MAX_WO_IP_UDP = 1360; // payload bytes assumed per packet
		final int IP_TCP_OVERHEAD = 40;
		final int ACK_REPLY_BYTE_COUNT = 0; // TODO discover whether count ack
		// bytes?

		int TCPBytes = (Math.round(payloadByteCount / TCP_PACKET_SIZE_MAX_WO_IP_UDP) + 1) * IP_TCP_OVERHEAD;
		TCPBytes = TCPBytes + payloadByteCount + ACK_REPLY_BYTE_COUNT + TCP_HANDSHAKE_BYTES;
		return TCPBytes;
	}

	public int GetByteCountIn() {
		return AddTCPOverheadIncoming(byteCountIn);
	}

	public int GetByteCountOut() {
		return AddTCPOverheadOutgoing(byteCountOut);
	}

	public int GetTotalByteCount() {
		return GetByteCountIn() + GetByteCountOut();
	}

	/**
	 * Connects with no timeout, unlike the constructors; Socket.connect rejects an already
	 * connected socket with a SocketException, which is logged and rethrown.
	 */
	public void Connect() throws IOException {
		try {
			socket.connect(ipAddress);
		} catch (IOException ex) {
			Session.logMessage(logTag, "Connect()", ex);
			throw ex;
		}
	}

	public boolean IsConnected() {
		return socket == null ? false : socket.isConnected();
	}

	/**
	 * Reports how many bytes can be read without blocking; zero passes through and any negative
	 * count is mapped to -987.
	 */
	public int IsAvailable() throws IOException {
		InputStream is = socket.getInputStream();
		int available = is.available();
		if (available <= 0) {
			if (available == 0) {
				available = 0;
			} else {
				available = -987;
			}
		}
		return available;
	}

	/**
	 * Returns true only when this call shut input down; a null, unconnected or already shut socket
	 * yields false. SocketException must be caught before its superclass IOException or the code
	 * would not compile.
	 */
	public boolean ShutdownInput() throws IOException, SocketException {
		try {
			boolean retVal = false;
			if (socket != null && socket.isConnected() && !socket.isInputShutdown()) {
				socket.shutdownInput();
				retVal = true;
			}
			return retVal;
		} catch (SocketException ex) {
			Session.logMessage(logTag, "ShutdownInput()", ex);
			throw ex;
		} catch (IOException ex) {
			Session.logMessage(logTag, "ShutdownInput()", ex);
			throw ex;
		}
	}

	/**
	 * byteCountOut grows only after the write returns, so a failed send is not counted; the return
	 * is always 1.
	 */
	public int Send(final byte b) throws IOException {
		try {
			OutputStream os = socket.getOutputStream();
			os.write(b);
			byteCountOut++;
		} catch (IOException ex) {
			Session.logMessage(logTag, "Send byte", ex);
			throw ex;
		}
		return 1;
	}

	public int SendPingByte() throws IOException {
		try {
			OutputStream os = socket.getOutputStream();
			os.write(255);
			byteCountOut++;
		} catch (IOException ex) {
			Session.logMessage(logTag, "SendPingByte()", ex);
			throw ex;
		}
		return 1;
	}

	public int Send(final byte[] buffer) throws IOException {
		try {
			OutputStream os = socket.getOutputStream();
			os.write(buffer);
			byteCountOut += buffer.length;
		} catch (IOException ex) {
			Session.logMessage(logTag, "Send bytes", ex);
			throw ex;
		}
		return buffer.length;
	}

	/**
	 * A single read that may return fewer than length bytes; the timeout set here stays on the
	 * socket for later reads.
	 */
	public int Receive(final byte[] buffer, final int offset, final int length, final int timeout) throws IOException {
		try {
			socket.setSoTimeout(timeout);
			InputStream is = socket.getInputStream();
			DataInputStream dis = new DataInputStream(is);
			int bytesReceived = dis.read(buffer, offset, length);
			byteCountIn += bytesReceived;
			return bytesReceived;
		} catch (IOException e) {
			Session.logMessage(logTag, "Receive()", e);
			throw e;
		}
	}

	/**
	 * Loops until expectedLength bytes arrive or the stream ends, returning the shorter count on
	 * end of stream. soTimeout limits each read rather than the whole loop, and a timeout partway
	 * through throws instead of returning a count.
	 */
	public int Receive(final byte[] buffer, final int expectedLength, final int soTimeout) throws IOException, SocketTimeoutException {
		try {
			socket.setSoTimeout(soTimeout);
			InputStream is = socket.getInputStream();
			DataInputStream dis = new DataInputStream(is);
			dis.available();
			int bytesReceived = 0;
			int bytesRead = 0;

			while (bytesReceived < expectedLength) {
				bytesRead = dis.read(buffer, bytesReceived, expectedLength - bytesReceived);
				if (bytesRead < 0) {
					break;
				} else {
					bytesReceived += bytesRead;
					byteCountIn += bytesRead;
				}
			}
			return bytesReceived;
		} catch (SocketTimeoutException ste) {
			Session.logMessage(logTag, "Socket timed out on read", ste);
			throw ste;
		} catch (IOException e) {
			Session.logMessage(logTag, "TCP Recieve IOException", e);
			throw e;
		}
	}

	public byte ReadByte() throws IOException, SocketTimeoutException {
		return ReadByteWithTimeout(ConnectionTimeout);
	}

	public byte ReadByteWithTimeout(int timeout) throws IOException, SocketTimeoutException {
		byte readByte = 0;
		try {
			socket.setSoTimeout(timeout);
			InputStream is = socket.getInputStream();
			DataInputStream dis = new DataInputStream(is);
			readByte = (byte) dis.read();
			byteCountIn++;
		} catch (SocketTimeoutException ste) {
			Session.logMessage(logTag, "ReadByte() timed out on read", ste);
			throw ste;
		} catch (IOException e) {
			Session.logMessage(logTag, "ReadByte()", e);
			throw e;
		}
		return readByte;
	}

	/**
	 * socket is set to null only after close succeeds, so a repeat Close does nothing; if close
	 * throws, the reference stays and the error is only logged.
	 */
	public void Close() {
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException ex) {
				Session.logMessage(logTag, "Close()", ex);
			}
		}
	}
}
