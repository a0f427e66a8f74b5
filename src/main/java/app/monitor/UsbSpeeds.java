/*
 * Maps a size to a speed tier by thresholds: 2048 or more gives USB4, 1024 to 2047 gives USB3, and
 * anything smaller, such as 512, gives USB2.
 */
package app.monitor;

public abstract class UsbSpeeds {
    public static UsbSpeed fromBufferSize(int bufferSize) {
        if (bufferSize >= 2048) {
            return UsbSpeed.USB4;
        }
        if (bufferSize >= 1024) {
            return UsbSpeed.USB3;
        }
        return UsbSpeed.USB2;
    }

    public enum UsbSpeed {
        USB2,
        USB3,
        USB4,
    }
}
