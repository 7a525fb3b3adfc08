/*
 * Tracks a device's password and phone number, filled from a 13-byte frame or from strings and
 * reset to defaults on disconnect. Frames are ignored until setDeviceConnected(true) is called,
 * and setDeviceConnected(false) restores the defaults through initDevicePasswordInfo.
 */
package zalronia.venom.entity;

import android.content.Context;

import zalronia.venom.utils.ByteUtils;
import zalronia.venom.utils.LogUtil;

public class AppInfo {

    public static final String DEFAULT_PASSWORD = "000000";
    public static final String DEFAULT_PHONE = "00000000000";

    private Context context;

    private boolean deviceConnected = false;

    /**
     * True until a non-default password is stored; initDevicePasswordInfo sets it back.
     */
    public boolean noPasswordAfterConnect = true;

    public String hardwarePassword;
    public String hardwarePhone;

    public boolean hasGotPassword = false;

    public AppInfo() {
        hasGotPassword = false;
        initDevicePasswordInfo();
    }

    public void initDevicePasswordInfo() {
        hardwarePassword = DEFAULT_PASSWORD;
        hardwarePhone = DEFAULT_PHONE;
        noPasswordAfterConnect = true;
    }

    public void setPasswordInfo(byte[] data) {
        if (!deviceConnected) {
            return;
        }

        if (data == null || data.length != 13)
            return;

        String password = getPasswordFromByteArray(ByteUtils.copyOfRange(data, 3, 6));
        String phone = getPhoneFromByteArray(ByteUtils.copyOfRange(data, 6, 12));
        // A decoded 000000 means no password, so the defaults are restored, phone included, yet
        // hasGotPassword still becomes true.
        if (DEFAULT_PASSWORD.equals(password)) {
            initDevicePasswordInfo();
        } else {
            noPasswordAfterConnect = false;
            hardwarePassword = password;
            hardwarePhone = phone;
        }
        hasGotPassword = true;
        // Only the phone is written to the log; the password is masked.
        LogUtil.e("AppInfo", "hardwarePassword=***,hardwarePhone=" + phone);
    }

    /**
     * Stores the strings as given with no check and marks a password as present, even when the
     * device is disconnected.
     */
    public void setPasswordInfo(String password, String phone) {
        noPasswordAfterConnect = false;
        hasGotPassword = true;
        hardwarePassword = password;
        hardwarePhone = phone;
    }

    public String getPasswordFromByteArray(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        for (byte b : bytes) {
            // Each nibble is appended as a decimal number, so bytes 0x12 0x34 0x56 give "123456".
            sb.append((b & 0xF0) >> 4);
            sb.append(b & 0x0F);
        }
        return sb.toString();
    }

    public String getPhoneFromByteArray(byte[] bytes) {
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < bytes.length; i++) {
            int high = (bytes[i] & 0xF0) >> 4;
            int low = bytes[i] & 0x0F;
            // Nibbles equal to 10 are skipped, so bytes 0x1A 0x23 give "123".
            if (high != 10)
                sb.append(high);
            if (low != 10)
                sb.append(low);
        }
        return sb.toString();
    }

    public boolean isDeviceConnected() {
        return deviceConnected;
    }

    public void setDeviceConnected(boolean deviceConnected) {
        this.deviceConnected = deviceConnected;
        if (!deviceConnected) {
            initDevicePasswordInfo();
        }
    }
}
