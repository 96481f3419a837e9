package com.talronix.mobileaccess.business;

/**
 * A login error to show to the user. The flag marks text that is the district's own info message,
 * as opposed to one the app wrote.
 */
public class SkyError
{
    private String message;
    private boolean districtInfo;

    public SkyError(String message)
    {
        this(message, false);
    }

    public SkyError(String message, boolean districtInfo)
    {
        this.message = message;
        this.districtInfo = districtInfo;
    }

    public String getMessage()
    {
        return message;
    }
}
