package com.branotec.android.support;

import com.branotec.android.Session;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static conversion helpers. The private constructor prevents instances.
 */
public final class Convert
{
    private final static String logTag = Convert.class.getName();
    public static final String UTC = "UTC";
    protected static final int maxShort = Short.MAX_VALUE;

    private Convert()
    {

    }
    /**
     * Safely converts a <code>long</code> to an <code>int</code>. If the
     * <code>long</code> will fit in an <code>int</code>, then it
     * is cast. Otherwise, an {@link IllegalArgumentException} is thrown.
     * 
     * @param value
     *            the <code>long</code> to convert
     * @return an <code>int</code> that equals <code>value</code>
     * @throws IllegalArgumentException
     *             thrown when <code>value</code> will not fit within the
     *             boundaries of an <code>int</code>
     */
    public static int LongToInt(long value)
    {
        // For example, 2147483648L throws, while -2147483648L is returned unchanged.
        if ((value < Integer.MIN_VALUE) || (value > Integer.MAX_VALUE))
            throw new IllegalArgumentException(value +
                    " cannot be cast to int without changing its value.");
        return (int) value;
    }

    /**
     * Converts the first bytes of the array to a dash separated hex string.
     * 
     * @param byteArray
     *            the byte array
     * @param dataSize
     *            the number of bytes to convert
     * @return the string representation of the byte array
     */
    public static String ByteArrayToHex(byte[] byteArray, int dataSize)
    {
        char[] hexArray = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        // Three characters per byte, including a trailing dash: {0x0A, 0xFF} gives "0A-FF-". A
        // dataSize larger than the array throws ArrayIndexOutOfBoundsException.
        char[] hexChars = new char[dataSize * 3];
        int v;
        for ( int j = 0; j < dataSize; j++ )
        {
            // Masking keeps negative bytes in 0 to 255, so the nibble indexes stay in 0 to 15.
            v = byteArray[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 + 2] = '-';
        }
        return new String(hexChars);
    }
    
    /**
     * Converts the data array to the hex string representation.
     * 
     * @param data
     *            the byte array
     * @return the string representation of the byte array
     */
    public static String ByteArrayToHex(byte[] data)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < data.length; i++)
        {
            String byteString = Integer.toHexString(data[i] & 0xFF);
            // Pads to two lowercase digits per byte with no separator: {0x0A, 0xFF} gives "0aff".
            if (byteString.length() == 1) buf.append('0');
            buf.append(byteString);
        }
        return buf.toString();
    }

    /**
     * Adds the square brackets around the given string. Useful for logging. The
     * resultant format is:
     * <p>
     * <pre>[<span style="font-style: italic">string</span>]</pre>
     * </p>
     * @param string the string to enclose
     * @return the string with a brackets around it
     */
    public static String EncloseInSquareBrackets(String string)
    {
        return "[" + string + "]";
    }
    
    /**
     * Gets a time string from the millis passed in.
     * 
     * @param millis
     *            the time in millis to be formatted
     * @return the formatted time string
     */
    public static String GetTimeFromMillis(long millis)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return GetLocalDateTime(calendar);
    }

    /**
     * Gets a GMT time in the following format: <i>yyyy-MM-dd HH-mm-ss</i>.
     * 
     * @param calendar
     *            the <code>Calendar</code> for the time you want
     * @return the Calendar date in GMT(UTC) time
     */
    public static String GetGMTString(Calendar calendar)
    {
        // The time uses dashes, not colons, and is rendered in UTC whatever the calendar's zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone(UTC));
        return sdf.format(calendar.getTime());
    }

    /**
     * Returns the local day and time in a dd'th' HH:mm:ss format.
     * 
     * @param calendar the calendar you want formatted
     * @return the constructed string, or "None" if calendar is null
     */
    public static String GetLocalTimeOnly(Calendar calendar)
    {
        String returnString = "None";
        if (calendar == null)
        {
            returnString = "None";
        }
        else
        {
            // 'th' is literal text for every day, so the 1st shows as "01th".
            SimpleDateFormat sdf = new SimpleDateFormat("dd'th' HH:mm:ss", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getDefault());
            returnString = sdf.format(calendar.getTime());
        }
        return returnString;
    }

    /**
     * Gets the local date and time in the following format:
     * <i>yyyy-MM-dd HH-mm-ss</i>.
     * 
     * @param calendar
     *            the <code>Calendar</code> for the time you want
     * @return a <code>String</code> in the following format:
     *         <i>yyyy-MM-dd HH-mm-ss</i>
     */
    public static String GetLocalDateTime(Calendar calendar)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(calendar.getTime());
    }

    /**
     * Converts the signed short passed into it and transforms it into an
     * <code>int</code>. Since <code>shorts</code>s in Java are signed, not
     * unsigned this methods gets an equivalent value for an <code>int</code>.
     * 
     * @param value the <code>short</code>
     * @return the converted value
     */
    public static int SignedShortToInt(short value)
    {
        // Reads the 16 bits as unsigned: (short) -1 gives 65535.
        return value & 0xFFFF;
    }

    /**
     * Changes the boolean to an int.
     * 
     * @param value
     *            the value you want to convert
     * @return 1 if value is true and 0 if value is false
     */
    public static int BooleanToInt(boolean value)
    {
        return value ? 1 : 0;
    }

    /**
     * Changes the int to a boolean. A value of 0 will be false and any other
     * value will be true.
     * 
     * @param value
     *            the value you want to convert
     * @return true if a non-zero value was passed in and false otherwise
     */
    public static boolean IntToBoolean(int value)
    {
        return value != 0;
    }
    
    /**
     * Converts an int into a little-endian array of bytes.
     * 
     * @param value
     *            the value to be converted
     * @return the byte array
     */
    public static byte[] IntToByteArray(int value)
    {
        byte[] bytes = new byte[4];
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // Little-endian, so 1 gives {1, 0, 0, 0}. IntToByte gives the big-endian order.
        byteBuffer.putInt(value);

        return bytes;
    }

    /**
     * Rounds the number to the nearest 2 decimal places
     * 
     * @param value
     *            the float that you want rounded up
     * @return the rounded value as a string
     */
    public static String RoundUpFloat(float value)
    {
        // Rounds to the nearest hundredth, not upward. The default locale may use a comma as the
        // decimal separator.
        return String.format(Locale.getDefault(), "%.2f", value);
    }

    /**
     * Sets the precision of the number to the value specified, and returns the
     * value as a <code>String</code>. The precision is measured in how many
     * digits occur after the decimal point.
     * 
     * @param value
     *            the <code>String</code> representation of the number
     * @param precision
     *            the number of digits to appear after the decimal point
     * @return the <code>String</code> representation with the given precision
     */ 
    public static String SetFloatPrecision(String value, int precision)
    {
        String remainingDigits = value;
        // Holds the index just past the point, or 0 when there is no point. Digits are cut, not
        // rounded. With "3.14159" and precision 2: 7 - 2 - 2 = 3, giving "3.14". With "3.1" and
        // precision 3 the result is padded to "3.100".
        int decimalPointLocation = (value.indexOf(".") + 1);

        // Only adjust numbers that contain a decimal point
        if (decimalPointLocation > 0)
        {
            int valueStringLength = value.length();
            int substringBoundary = valueStringLength - decimalPointLocation;
            substringBoundary = substringBoundary - precision;
            while (substringBoundary < 0)
            {
                substringBoundary++;
                remainingDigits = remainingDigits + "0";
            }
            if (substringBoundary > 0)
                remainingDigits = value.substring(0, decimalPointLocation + precision);
        }
        return remainingDigits;
    }

    /**
     * Converts a float representation of latitude (-90 degrees to +90 degrees
     * measure) into a byte representation of latitude (-128 to +127).
     * 
     * @param value
     *            the latitude you want to convert
     * @return the converted latitude
     */
    public static byte LatitudeToByte(float value)
    {
        float returnFloat = value;
        if (returnFloat < 0)
        {
            // Negative and positive ranges use different scales, so -90 maps to -128 and 90 to
            // 127. Out-of-range input wraps on the byte cast: 100 rounds to 141, which becomes
            // -115.
            returnFloat = (128 * returnFloat) / 90;
        }
        else if (returnFloat > 0)
        {
            returnFloat = (127 * returnFloat) / 90;
        }
        byte returnByte = (byte) Math.round(returnFloat);
        return returnByte;
    }

    /**
     * Converts a float representation of longitude (-180 degrees to +180
     * degrees measure) into a byte representation of longitude (-128 to +127).
     * 
     * @param value
     *            the longitude you want to convert
     * @return the converted longitude
     */
    public static byte LongitudeToByte(float value)
    {
        float returnFloat = value;
        if (returnFloat < 0)
        {
            // -180 maps to -128 and 180 to 127. 90 gives round(63.5) = 64. Values beyond ±180 wrap
            // on the byte cast.
            returnFloat = (128 * returnFloat) / 180;
        }
        else if (returnFloat > 0)
        {
            returnFloat = (127 * returnFloat) / 180;
        }
        byte returnByte = (byte) Math.round(returnFloat);
        return returnByte;
    }

    /**
     * Returns true or false if the bit mask at <i>bitPosition</i> is set or not
     * 
     * @param options
     *            the options
     * @param bitPosition
     *            the bit position to check of the options
     * @return true if the bit is set and false otherwise
     */
    public static boolean IsBitSet(long options, int bitPosition)
    {
        //Checks if bit is set by running a logical AND on the code and checking for a non-zero response
        long value = (1L << bitPosition) & options;
        
        // Java takes long shift counts modulo 64, so bitPosition 64 tests bit 0. The result
        // depends only on this mask.
        boolean isSet = (value != 0);
        
        if(isSet)
        {
            BigInteger bigInt = BigInteger.valueOf(options);
            bigInt.testBit(bitPosition);
        }
        
        return isSet;
    }

    /**
     * Converts a byte to an int by making sure that the sign bit is not set.
     * The byte is masked so that we are reading an unsigned value.
     * 
     * @param value value
     * @return the integer representation of the byte
     */
    public static int ByteToInt(byte value)
    {
        return value & 0xFF;
    }

    /**
     * Converts a byte to a float by making sure that the sign bit is not set.
     * The byte is masked so that we are reading an unsigned value.
     * 
     * @param value
     *            the byte to convert
     * @return the float representation of the byte
     */
    public static float ByteToFloat(byte value)
    {
        return value & 0xFF;
    }

    /**
     * Converts a byte to a long by making sure that the sign bit is not set.
     * The byte is masked so that we are reading an unsigned value.
     * 
     * @param value
     *            the value you want converted
     * @return the long representation of the byte
     */
    public static long ByteToLong(byte value)
    {
        // Always 0 to 255, so the long is never negative.
        return ByteToInt(value) & 0xFFFFFFFFL;
    }

    /**
     * Takes an array of 4 bytes and turns them all into 1 int.
     * 
     * @param ba
     *            the byte array
     * @return the int constructed from the byte array
     */
    public static int ByteArrayToInt(byte[] ba)
    {
        // Big-endian, reading only the first four bytes: {0, 0, 1, 2} gives 258. Fewer than four
        // bytes throws ArrayIndexOutOfBoundsException.
        return ((ba[0] & 0xFF) << 24) | ((ba[1] & 0xFF) << 16) |
                ((ba[2] & 0xFF) << 8) | (ba[3] & 0xFF);
    }

    /**
     * This function takes an array of 2 bytes and converts them to a 16-bit int
     * 
     * @param data
     *            the byte array
     * @return the int
     */
    public static int ByteArrayToShort(byte[] data)
    {
        // The high byte is not masked, so the result is a signed 16-bit value: {0x01, 0x02} gives
        // 258, and {0xFF, 0x00} gives -256.
        return (data[0] << 8 | data[1] & 0xFF);
    }

    /**
     * Takes an array of 4 bytes, builds an int from them and returns it as a
     * float.
     * 
     * @param ba
     *            the bytes array
     * @return the 32 bit float
     */
    public static float ByteArrayToFloat(byte[] ba)
    {
        // The int value is converted numerically, not reinterpreted as IEEE bits: {0, 0, 0, 1}
        // gives 1.0f. Values above 2^24 may lose precision.
        return ((ba[0] & 0xFF) << 24) | ((ba[1] & 0xFF) << 16) |
                ((ba[2] & 0xFF) << 8) | (ba[3] & 0xFF);
    }
	
    /**
     * Takes an array of bytes and turns them into a long.
     * 
     * @param b
     *            the bytes array
     * @return the array of bytes in longtype
     */
    public static long ByteArrayToLong(byte[] b)
    {
        long i = 0;
        // Big-endian. An empty array gives 0. With more than 8 bytes, the leading bytes are
        // shifted out.
        for (int j = 0; j < b.length; ++j)
        {
            i <<= 8;
            i |= (b[j] & 0xFF);
        }
        return i;
    }

    /**
     * Converts the given int to a byte array of length 4. The int is not
     * prevented from being negative (It can be negative). It is up to the user
     * to make sure that the int being reconstructed is positive to prevent the
     * creation of negative numbers.
     * 
    * @param data
    *            the int that you want converted
     * @return the converted byte array
     */
    public static byte[] IntToByte(int data)
    {
        // Big-endian: 0x01020304 gives {1, 2, 3, 4}.
        return new byte[] { (byte) (data >> 24), (byte) (data << 8 >> 24),
                (byte) (data << 16 >> 24), (byte) (data << 24 >> 24) };
    }

    /**
     * Converts a short to a byte array of length 2
     * 
     * @param data
     *            the short you want converted
     * @return the converted byte array
     */
    public static byte[] ShortToByteArray(short data)
    {
        byte[] returnArray = new byte[2];
        // Big-endian: (short) -2 gives {0xFF, 0xFE}.
        returnArray[0] = (byte) ((data & 0xff00) >> 8);
        returnArray[1] = (byte) (data & 0xff);
        return returnArray;
    }

    /**
     * Converts the given long to a big-endian byte array. The long is not
     * prevented from being negative (It can be negative). It is up to the user
     * to make sure that the long being reconstructed is positive to prevent the
     * creation of negative numbers.
     * 
     * @param data
     *            the long that you want converted
     * @return the converted byte array, or null on error
     */
    public static byte[] LongToByte(long data)
    {
        byte[] returnArray = null;

        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // DataOutputStream writes 8 big-endian bytes. The method returns null only if an
            // IOException is caught.
            dos.writeLong(data);
            dos.flush();
            returnArray = baos.toByteArray();
        }
        catch (IOException ex)
        {
            Session.logMessage(logTag, "LongToByte", ex);
        }

        return returnArray;
    }
}
