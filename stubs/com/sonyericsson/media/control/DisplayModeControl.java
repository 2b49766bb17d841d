// Stand-in for Sony Ericsson's com.sonyericsson.media.control.DisplayModeControl (video display rotation): only
// setDisplayMode (modes 0, 80, 96). The host's players return no controls, so nothing implements it there.
package com.sonyericsson.media.control;

public interface DisplayModeControl extends javax.microedition.media.Control {
    void setDisplayMode(int mode);
}
