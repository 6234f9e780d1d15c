// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
package com.nokia.mid.ui;

public class DeviceControl
{
    // The phone's backlight: the emulator has nothing to light.
    public static void setLights(int num, int level)
    {
    }
}
