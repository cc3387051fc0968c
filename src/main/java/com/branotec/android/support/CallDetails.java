package com.branotec.android.support;

import com.branotec.android.Preference;
import com.branotec.android.Preferences;
import com.branotec.android.Session;
import com.branotec.android.protocol.ResolvedAlias;

public class CallDetails
{
    public long sessionId;
    public long cid;
    public byte cidType;
    public byte quality;

    public String udpIp;
    public int udpPort;
    public static byte conversationId = -1;

    public static final byte MultiplexedCaller = 0;
    public static final byte MultiplexedCallee = 1;

    /**
     * The number associated with this CallDetails.
     */
    protected String phoneNumber = "0";

    /**
     * Leading zeros are lost through the long, so 0044123 is stored as "44123".
     */
    public void SetPhoneNumber(long number)
    {
        SetPhoneNumber(String.valueOf(number));
    }

    /**
     * Sets the number of this CallDetails.
     * 
     * @param number
     *            the number you want associated with this object
     */
    public void SetPhoneNumber(String number)
    {
        phoneNumber = Session.ReplaceInvalidDigits(number);
    }

    /**
     * Gets the number associated with this call details.
     * 
     * @return the number
     */
    public String GetPhoneNumber()
    {
        return phoneNumber;
    }

    /**
     * Applies the dialling rules for the configured country and area code to
     * the given number.
     * 
     * @param phoneNumber
     *            the number to dial
     * @return the phone number adjusted according to the dialling rules
     */
    public static String ApplyDiallingRules(String phoneNumber)
    {
        // An empty string is returned unchanged. A null number throws NullPointerException here.
        if (!phoneNumber.equalsIgnoreCase(""))
        {
            phoneNumber = Session.ReplaceInvalidDigits(phoneNumber);

            int countryCode = Preferences.getInt(Preference.CountryCode);
            int areaCode = Preferences.getInt(Preference.AreaCode);

            // With no country code set, only invalid digits are replaced and no prefix rule runs.
            if (countryCode != 0)
            {
                // Start with the prefix
                if (phoneNumber.startsWith("999"))
                {
                    phoneNumber = "00" + phoneNumber;
                }
                else if (phoneNumber.startsWith("+"))
                {
                    // replaceFirst takes a regex, so "+" is escaped. "+441234" becomes "00441234".
                    phoneNumber = phoneNumber.replaceFirst("\\+", "00");
                }
                else if (phoneNumber.startsWith("##"))
                {
                    // Resolve the alias through the server
                    String terminalId = Preferences.getString(Preference.TerminalID);
                    long billingId = Preferences.getLong(Preference.BillingID);
                    phoneNumber = phoneNumber.replaceFirst("##", "");
                    // Calls the server. On any status but 200 the number is left without its "##".
                    // A resolved "99441234" becomes "00441234".
                    ResolvedAlias alias = Session.Server.ResolveAlias(terminalId, billingId,
                            phoneNumber);
                    if (alias.GetStatus() == 200)
                    {
                        phoneNumber = alias.GetNumber();
                        if (phoneNumber.startsWith("99") && phoneNumber.length()>2)
                            phoneNumber = "00"+phoneNumber.substring(2);
                    }
                }
                else if (phoneNumber.startsWith("#"))
                {
                    phoneNumber = phoneNumber.replaceFirst("#", "");
                }
                else if (phoneNumber.startsWith("00"))
                {
                    // All is good
                }
                else
                {
                    // Through the gateway
                    if (countryCode == 1)
                    {
                        // It is a US or Canada number
                        if (phoneNumber.startsWith("011"))
                        {
                            phoneNumber = phoneNumber.replaceFirst("011", "00");
                        }
                        else if (phoneNumber.startsWith("1"))
                        {
                            phoneNumber = "00" + phoneNumber;
                        }
                        else
                        {
                            // If the number has fewer than 10 digits, then it is
                            // missing the area code.
                            if (phoneNumber.length() < 10)
                            {
                                phoneNumber = "001" + areaCode + phoneNumber;
                            }
                            else
                            {
                                phoneNumber = "001" + phoneNumber;
                            }
                        }
                    }
                    else
                    {
                        // Any other country
                        // These countries use a leading 8 for non
                        // international calls.
                        if ((countryCode == 7 ||
                                countryCode == 375 ||
                                countryCode == 370) && phoneNumber
                                .startsWith("8"))
                        {
                            // The leading 8 is replaced by 00 plus the country code. Country 7 and
                            // "84951234567" give "0074951234567".
                            phoneNumber = phoneNumber.replaceFirst("8", "00" + countryCode);
                        }
                        else if ((countryCode == 36) &&
                                phoneNumber.startsWith("06"))
                        {
                            phoneNumber = phoneNumber.replaceFirst("06", "0036");
                        }
                        else if (phoneNumber.startsWith("0"))
                        {
                            // Only the first 0 is replaced. Country 44 and "02071234567" give
                            // "00442071234567".
                            phoneNumber = phoneNumber.replaceFirst("0", "00" + countryCode);
                        }
                        else
                        {
                            phoneNumber = "00" + countryCode + phoneNumber;
                        }
                    }
                }
            }
        }

        return phoneNumber;
    }

    /**
     * Adds a prefix of 00 to a phone number that has no international or
     * alias prefix. A single leading # is replaced with +.
     * 
     * @param number
     *            the number you want the prefix added to
     * @return the formatted number
     * @throws IllegalArgumentException
     *             if the number is null
     */
    public String CompleteInboundPhoneNumber(String number) throws IllegalArgumentException
    {
        if (number == null)
            throw new IllegalArgumentException("Phone number cannot be null.");

        number = Session.ReplaceInvalidDigits(number);

        // "#44123" becomes "+44123" and then gets no 00 prefix. "##" numbers are left alone.
        if (number.startsWith("#") && (!number.startsWith("##")))
            number = number.replaceFirst("#", "+");

        // "0" also covers "00", so only numbers without 0, + or ## get the prefix: "44123" becomes
        // "00441 23" without the space, that is "0044123".
        if (!number.startsWith("0") && !number.startsWith("+") && !number.startsWith("00") &&
                !number.startsWith("##"))
            number = "00" + number;

        return number;
    }
}
