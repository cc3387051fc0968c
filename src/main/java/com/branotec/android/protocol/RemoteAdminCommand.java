/*
 * Byte codes for remote administration instructions, numbered one after another from 0x00 to 0x10.
 */
package com.branotec.android.protocol;

public class RemoteAdminCommand
{
	public static final byte PutUpdatePackage = 0x00;
	public static final byte GetFile = 0x01;
	public static final byte RestartTerminal = 0x02;
	public static final byte RestartApplication = 0x03;
	public static final byte RebootMachine = 0x04;
	public static final byte RebootMachineForced = 0x05;
	public static final byte SetServerMode = 0x06;
	public static final byte SetClientMode = 0x07;
	public static final byte SetBillingId = 0x08;
	public static final byte RegisterTerminal = 0x09;
	public static final byte RegisterPhone = 0x0A;
	public static final byte UnregisterPhone = 0x0B;
	public static final byte UnregisterPin = 0x0C;
	public static final byte UnregisterPhoneLocally = 0x0D;
	public static final byte RingPhone = 0x0E;
	public static final byte SetTraceParameters = 0x0F;
	public static final byte CreateDirectory = 0x10;
	/**
	 * One past the highest command code.
	 */
	public static final byte MAX = 0x11;
}
