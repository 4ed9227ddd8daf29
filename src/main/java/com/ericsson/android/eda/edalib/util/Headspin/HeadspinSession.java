package com.ericsson.android.eda.edalib.util.Headspin;

/**
 * Plain holder for one session from the sessions API. Fields stay null until set, and every getter
 * returns the stored value unchanged.
 */
public class HeadspinSession
{
    private String device_address;
    private String companion_id;
    private String session_type;
    private String start_time;
    private String state;
    private String session_id;
    private String device_id;


    /**
     * Leaves every field null. findActiveSession calls equals on the state and the device id, so
     * set both before passing an instance there.
     */
    public HeadspinSession()
    {
    }

    //Getter method for companion id
    public String getCompanionID()
    {
        return this.companion_id;
    }

    //Getter method for device address
    public String getDeviceAddress()
    {
        return this.device_address;
    }

    public String getDeviceID()
    {
        return this.device_id;
    }

    //Getter method for session Session Id
    public String getSessionID()
    {
        return this.session_id;
    }

    //Getter method for session type
    public String getSessionType()
    {
        return this.session_type;
    }

    //Getter method for session Start Time
   public String getStartTime()
    {
        return this.start_time;
    }

    //Getter method  for session state
    public String getState()
    {
        return this.state;
    }



    //Setter method for companion id
    public void setCompanionID(String companionID)
    {
        this.companion_id = companionID;
    }

    //Setter method for device address
    public void setDeviceAddress(String deviceAddress)
    {
        this.device_address = deviceAddress;
    }

    public void setDeviceID(String deviceID)
    {
        this.device_id = deviceID;
    }

        //Setter method for session Session Id
    public void setSessionID(String sessionID)
    {
        this.session_id = sessionID;
    }

    //Setter method for session type
    public void setSessionType(String sessionType)
    {
        this.session_type = sessionType;
    }

    //Setter method for session Start Time
    public void setStartTime(String startTime)
    {
        this.start_time = startTime;
    }

    //Setter method  for session state
    public void setState(String state)
    {
        this.state = state;
    }

    // Used when a session is parsed from JSON
    public HeadspinSession(String deviceAddress, String companionID, String sessionType, String startTime, String state, String sessionID, String deviceID ) {
        // Arguments follow field order. checkSessionEnded passes null for the device address
        // because it never reads it.
        this.device_address = deviceAddress;
        this.companion_id = companionID;
        this.session_type = sessionType;
        this.start_time = startTime;
        this.state = state;
        this.session_id = sessionID;
        this.device_id = deviceID;
    }
}
