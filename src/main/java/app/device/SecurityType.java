/*
 * Wi-Fi security setups a join can try, in trial order.
 */
package app.device;

public enum SecurityType {
    DEFAULT, WPA_PSK_WPA2_PSK, WPA_PSK_WPA2_PSK_WEP, WPA2_PSK_WPA3_SAE
}
