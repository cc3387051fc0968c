package com.branotec.android.support;

/**
 * <b>Description:</b><br>
 * Denotes the type of charge for a call.
 * 
 */
public enum ChargeType
{
    /**
     * Call is free
     */
    FREE, /**
     * Call is paid
     */
    CHARGED, /**
     * Call is on-net
     */
    ON_NET, /**
     * Call is off-net
     */
    OFF_NET
}
