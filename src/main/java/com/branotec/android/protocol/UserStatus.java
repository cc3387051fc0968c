/*
 * Holds status codes as byte constants, negative from -1 to -9 and from 0 to 4 for the rest.
 * Registered is an int, since its value 200 lies outside the byte range the others use.
 */
package com.branotec.android.protocol;

public class UserStatus
{
    public static final byte NoConnection = -1;
    public static final byte NotConnected = -2;
    public static final byte InvalidSession = -3;
    public static final byte OutOfCredit = -4;
    public static final byte InvalidDestinationExtension = -5;
    public static final byte Grace = -6;
    public static final byte Suspended = -7;
    public static final byte Terminated = -8;
    public static final byte Quarantined = -9;
    public static final byte PreActivation = 0;
    public static final byte Active = 1;
    public static final byte Expired = 2;
    public static final byte WrongPIN = 3;
    public static final byte Max = 4;
    
    /**
     * Indicates that the Registration successfully completed.
     */
    public static final int Registered = 200;
}
