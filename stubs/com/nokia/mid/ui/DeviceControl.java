// Stand-in for Nokia UI API com.nokia.mid.ui.DeviceControl: only setLights. The host has no backlight, so each call is
// recorded on standard output as "DeviceControl.setLights <num> <level>".
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights " + num + " " + level);
    }
}
