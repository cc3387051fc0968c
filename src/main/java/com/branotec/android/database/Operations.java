/*
 * Declares no members, and its private constructor stops any instantiation.
 */
package com.branotec.android.database;

public class Operations
{
    private Operations() { }
}
