// Stand-in for the Nokia UI API's DeviceControl: this machine has no backlight to set.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
