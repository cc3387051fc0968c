/*
 * Byte codes for the kind of caller id; MAX follows the last.
 */
package com.branotec.android.protocol;

public class CidType {
   public static final byte Phone = 0;
   public static final byte Line = 1;
   public static final byte Alias = 2;
   public static final byte MAX = 3;

}
