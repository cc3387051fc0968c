package com.branotec.android.support;

/**
 * <b>Description:</b><br>
 * The different call types.
 * 
 */
public enum CallType
{
    /**
     * A dialled call
     */
    DIALLED("Dialled"),
    /**
     * An answered call
     */
    ANSWERED("Answered"),
    /**
     * A missed call
     */
    MISSED("Missed");

    private String name;

    /**
     * getText returns this label, not the constant name.
     */
    private CallType(String item)
    {
        name = item;
    }
    
    /**
     * Get the text for each enum CallType
     * @return The text for the enum type
     */
    public String getText() {
        return name;
    }
}
