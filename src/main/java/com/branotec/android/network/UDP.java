package com.branotec.android.network;

import com.branotec.android.Session;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class UDP {
	private static final String logTag = UDP.class.getName();

	/** The destination IP address */
	public InetAddress ipAddress;

	/** The destination port */
	public int port;

	private DatagramSocket clientSocket = null;

	private int byteCountIn = 0;
	private int byteCountOut = 0;
	private int packetCountIn = 0;
	private int packetCountOut = 0;
	/**
	 * Per-datagram overhead added to the counts, making them estimates rather than payload totals.
	 */
	public static final int UDP_Header_Size = 28;
	public static final int maxCompressedPacketSize = 229;

	/**
	 * IP type-of-service byte for Expedited Forwarding.
	 */
	public static final int TOS_Expedited_Fwdg = 0xb8;

	/**
	 * @param host target hostname or dotted decimal IP address
	 * @param port target port
	 * @param expected_timeout how many milliseconds to wait for a reply packet
	 * @param setTrafficExpedited true to mark packets for Expedited Forwarding
	 */
	public UDP(String host, int port, int expected_timeout, boolean setTrafficExpedited) {
		this.port = port;

		try {
			clientSocket = new DatagramSocket();
			clientSocket.setSoTimeout(expected_timeout);
			if (setTrafficExpedited) {
				clientSocket.setTrafficClass(TOS_Expedited_Fwdg);
			}
		} catch (SocketException se) {
			Session.logMessage(logTag, "Error creating DatagramSocket.");
			Session.logMessage(logTag, "UDP", se);
		}

		try {
			ipAddress = InetAddress.getByName(host);
		} catch (Exception e) {
			Session.logMessage(logTag, "UDP", e);
		}
	}

	public void ResetByteCount() {
		byteCountIn = byteCountOut = packetCountIn = packetCountOut = 0;
	}
	
	public int GetByteCountIn() {
		return byteCountIn;
	}

	public int GetByteCountOut() {
		return byteCountOut;
	}

	public int GetPacketCountIn() {
		return packetCountIn;
	}

	public int GetPacketCountOut() {
		return packetCountOut;
	}

	public int GetTotalByteCount() {
		return GetByteCountIn() + GetByteCountOut();
	}

	/**
	 * Send the packet to the destination
	 * 
	 * @param data the payload
	 * @param length number of bytes in data
	 */
	public void SendPacket(final byte[] data, final int length) {
		DatagramPacket send_packet;
		try {
			send_packet = new DatagramPacket(data, length, ipAddress, port);

			// Counted before send, so a failed send still increases the outgoing totals.
			byteCountOut += (length + UDP_Header_Size);
			packetCountOut++;
			clientSocket.send(send_packet);
		} catch (SocketException se) {
			Session.logMessage(logTag, "SendPacket()", se);
		} catch (IOException ex) {
			Session.logMessage(logTag, "SendPacket()", ex);
		}
	}

	/**
	 * Send a fixed-size meta packet whose first byte is the command
	 * 
	 * @param command the command byte
	 */
	public void SendMetaPacket(final int command) {
		// Always sends the full 229 bytes, with all bytes after the command set to zero.
		byte[] buffer = new byte[maxCompressedPacketSize];
		buffer[0] = (byte) command;

		SendPacket(buffer, buffer.length);
	}

	/**
	 * Waits to receive a packet
	 * 
	 * @return the received packet, or null if the UDP socket times out
	 */
	public DatagramPacket ReceivePacket(final int packetSize) {
		try {
			byte[] receiveData = new byte[packetSize];
			DatagramPacket receive_packet = new DatagramPacket(receiveData, receiveData.length);
			// A datagram longer than packetSize is cut to fit the buffer, and getLength reports
			// the cut size.
			clientSocket.receive(receive_packet);

			byteCountIn += (receive_packet.getLength() + UDP_Header_Size);
			packetCountIn++;

			return receive_packet;
		} catch (SocketTimeoutException ste) {
			// normal - not logging
		} catch (IOException ex) {
			Session.logMessage(logTag, "ReceivePacket()", ex);
		}
		return null;
	}

	/**
	 * Releases socket resources
	 */
	public void Close() {
		if (clientSocket != null) {
			if (clientSocket.isConnected()) {
				clientSocket.disconnect();
			}
			if (!clientSocket.isClosed()) {
				clientSocket.close();
			}
		}
	}
}
