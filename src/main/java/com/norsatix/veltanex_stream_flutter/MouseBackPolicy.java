/*
 * Pairs mouse BACK key events with the secondary-button gesture that produced them. observe
 * records the device and down time of the latest mouse secondary press. consume accepts the BACK
 * down of that same gesture and then only the matching BACK up. MIN_VALUE in any field means
 * nothing is recorded.
 */
package com.norsatix.veltanex_stream_flutter;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

final class MouseBackPolicy {
    private int secondaryDevice = Integer.MIN_VALUE;
    private long secondaryGesture = Long.MIN_VALUE;
    private int consumedDevice = Integer.MIN_VALUE;
    private long consumedGesture = Long.MIN_VALUE;

    void reset() {
        secondaryDevice = Integer.MIN_VALUE;
        secondaryGesture = Long.MIN_VALUE;
        consumedDevice = Integer.MIN_VALUE;
        consumedGesture = Long.MIN_VALUE;
    }

    void observe(MotionEvent event) {
        if (!event.isFromSource(InputDevice.SOURCE_MOUSE)) return;
        // A cancel or a real back-button press clears the secondary device, so that gesture's BACK
        // key is no longer a duplicate.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL
                || (event.getButtonState() & MotionEvent.BUTTON_BACK) != 0
                || event.getActionButton() == MotionEvent.BUTTON_BACK) {
            secondaryDevice = Integer.MIN_VALUE;
        } else if ((event.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0
                || event.getActionButton() == MotionEvent.BUTTON_SECONDARY) {
            secondaryDevice = event.getDeviceId();
            secondaryGesture = event.getDownTime();
        }
    }

    // A BACK key from the same mouse gesture as a secondary click is a duplicate of that click.
    boolean consume(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) return false;
        boolean duplicate = event.getDeviceId() == secondaryDevice
                && event.getDownTime() == secondaryGesture
                && event.isFromSource(InputDevice.SOURCE_MOUSE);
        // A down counts only when it matches the recorded secondary gesture from a mouse. An up
        // counts only when it matches the down accepted just before.
        boolean paired = (event.getAction() == KeyEvent.ACTION_DOWN && duplicate)
                || (event.getAction() == KeyEvent.ACTION_UP
                && event.getDeviceId() == consumedDevice
                && event.getDownTime() == consumedGesture);
        if (!paired) return false;
        // After a down, the up must match device and down time. After an up, the device becomes
        // MIN_VALUE, so a second up from the same gesture no longer matches.
        consumedDevice = event.getAction() == KeyEvent.ACTION_DOWN
                ? event.getDeviceId() : Integer.MIN_VALUE;
        consumedGesture = event.getDownTime();
        return true;
    }
}
