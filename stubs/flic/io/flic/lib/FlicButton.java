/*
 * Stand-in for the Flic button library's button (io.flic.lib): the button that a
 * FlicBroadcastReceiver callback names, by its address.
 */
package io.flic.lib;

public final class FlicButton {
    private final String buttonId;

    FlicButton(String buttonId) {
        this.buttonId = buttonId;
    }
}
