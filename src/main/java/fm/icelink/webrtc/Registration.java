/*
 * Holds the encoding name, clock rate, static payload type and preferred flag common to every
 * codec registration; these are plain unchecked fields, left at Java defaults until their setters
 * run.
 */
package fm.icelink.webrtc;

/**
 * The data shared by every codec registration.
 */
abstract class Registration
{
    /**
     * The encoding name, such as "PCMU".
     */
    private String _encodingName;

    /**
     * The clock rate in Hz.
     */
    private int _clockRate;

    /**
     * The static payload type, or -1 for none.
     */
    private int _staticPayloadType;

    /**
     * Whether the encoding is offered before non-preferred ones.
     */
    private boolean _preferred;

    public String getEncodingName()
    {
        return _encodingName;
    }

    /**
     * Stored as given, with no null or case check; RedCodec compares names case-insensitively.
     */
    public void setEncodingName(String value)
    {
        _encodingName = value;
    }

    public int getClockRate()
    {
        return _clockRate;
    }

    public void setClockRate(int value)
    {
        _clockRate = value;
    }

    /**
     * A value below 0, such as -1, makes RedCodec pass over a video registration.
     */
    public int getStaticPayloadType()
    {
        return _staticPayloadType;
    }

    public void setStaticPayloadType(int value)
    {
        _staticPayloadType = value;
    }

    public boolean getPreferred()
    {
        return _preferred;
    }

    public void setPreferred(boolean value)
    {
        _preferred = value;
    }
}
