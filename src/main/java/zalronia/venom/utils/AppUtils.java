/*
 * Static helpers for the DSP app: hex dumps for debug logs, Bluetooth device name matching, app
 * and file utilities, and a parser for framed file transfers from the DSP. DSP_ParseResponse runs
 * a byte-level state machine that copies each frame's payload into the shared CMD_BUFF, checks a
 * checksum and, by the payload's first byte, starts, fills or finishes a file in the given
 * ReceiveReport. initCmdBuff replaces that shared buffer and is called before each profile read is
 * sent.
 */
package zalronia.venom.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import zalronia.venom.dsp.ReceiveReport;

public class AppUtils {

    /**
     * When false the hex helpers return an empty string without reading their input, so log calls
     * cost almost nothing.
     */
    public static boolean IS_DEBUG;

    public static final String APP_PATH = Environment.getExternalStorageDirectory().toString() + "/zalronia.trillion";

    /**
     * Each byte becomes two upper-case hex digits with a 0x prefix and a trailing space, e.g.
     * {0x0A, (byte) 0xFF} gives "[0x0A 0xFF ]"; masking with 0xFF keeps negative bytes from
     * printing as ffffffff.
     */
    public static String getHexString(byte[] values) {

        if (!IS_DEBUG) {
            return "";
        }
        StringBuffer sb = new StringBuffer("");
        sb.append('[');
        for (int i = 0; i < values.length; i++) {
            String hex = Integer.toHexString(values[i] & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            sb.append("0x" + hex.toUpperCase() + " ");
        }
        sb.append(']');
        return sb.toString();
    }


    /**
     * Same format as the array version, for a list of boxed bytes.
     */
    public static String getHexString(List<Byte> values) {

        if (!IS_DEBUG) {
            return "";
        }
        StringBuffer sb = new StringBuffer("");
        sb.append('[');
        for (int i = 0; i < values.size(); i++) {
            String hex = Integer.toHexString(values.get(i) & 0xFF);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            sb.append("0x" + hex.toUpperCase() + " ");
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * check is venom device
     */
    private static final String DSP_BASE_NAME1 = "diamond dsp App BT";
    private static final String DSP_BASE_NAME2 = "diamond dsp Music BT";
    private static final String DSP_BASE_NAME3 = "Diamond Audio";
    private static final String DSP_BASE_NAME4 = "Marriola Music";

    /**
     * Case-insensitive prefix match against the four base names, so any suffix after a base name
     * still matches; null or empty names never match.
     */
    public static boolean isVenomDevice(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            return false;
        }

        if (deviceName.toLowerCase().startsWith(DSP_BASE_NAME1.toLowerCase())) {
            return true;
        } else if (deviceName.toLowerCase().startsWith(DSP_BASE_NAME2.toLowerCase())) {
            return true;
        } else if (deviceName.toLowerCase().startsWith(DSP_BASE_NAME3.toLowerCase())) {
            return true;
        } else if (deviceName.toLowerCase().startsWith(DSP_BASE_NAME4.toLowerCase())) {
            return true;
        }

        return false;
    }


    public static void hideFromForeground(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // NEW_TASK lets this run from a non-Activity context; it brings the home screen to the
        // front rather than closing anything.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        context.startActivity(intent);
    }

    //接收报文缓存
    private static byte[] CMD_BUFF = new byte[250];

    /**
     * Swaps in a fresh zeroed array that holds one frame's payload, up to 250 bytes.
     */
    public static void initCmdBuff() {
        CMD_BUFF = new byte[250];
    }

    private static int DSPFILE_LEN_MAX = 8000;

    /**
     * All parser state is local, so a file is only assembled if its start, data and end frames all
     * arrive within the same buff. Frame layout: 0x55, length n, n payload bytes, then a checksum
     * byte equal to the byte-wrapped sum of the payload.
     */
    public static ReceiveReport DSP_ParseResponse(byte[] buff, ReceiveReport report) throws Exception {
        int pack_type;
        byte[] pack_buf = null;
        byte state = 0;
        byte chk_sum = 0, pack_len = 0, pack_idx = 0;
        byte idx;
        int data_len = 0;
        //文件数据的写入位置
        int data_idx = 0;
        int i = 0;
        idx = 0;

        int len = buff.length;
        while (len > 0) {
            byte data = buff[i++];
            len--;
            switch (state) {
                case 0: {
                    // 0x55  帧头
                    if (data == 0x55) {
                        state = 1;
                        chk_sum = 0;
                        pack_len = 0;
                    }
                    break;
                }
                case 1: {
                    //报文的长度
                    pack_len = data;
                    pack_idx = 0;
                    state = 2;
                }
                break;
                case 2: {
                    // Receive CMD data
                    chk_sum += data;
                    //保存CMD
                    CMD_BUFF[pack_idx++] = data;
                    //处理命令或数据
                    if (pack_idx >= pack_len) {
                        state = 3;
                    }
                    break;
                }
                case 3: {   // check checksum
                    //最后一位检验是否正确
                    if (chk_sum == data) {
                        report.iSignal = 1;
                        //得到报文头(CMD 类型)  处理报文
                        pack_type = CMD_BUFF[0];
                        switch (pack_type) {
                            case 1: { // 文件开始
                                report.iType = 0;
                                report.iSignal = 1;
                                //保存文件长度
                                data_len = (((CMD_BUFF[1] & 0xFF) << 8) | (CMD_BUFF[2] & 0xFF));
                                pack_buf = new byte[data_len + 1];
                                state = 0;
                                data_idx = 0;
                            }
                            break;
                            case 2: { // 文件数据
                                report.iType = 0;
                                report.iSignal = 1;
                                // A data frame with no start frame before it takes the length from
                                // its own bytes 1 and 2.
                                if (pack_buf == null) {
                                    //得到文件长度
                                    data_len = (((CMD_BUFF[1] & 0xFF) << 8) | (CMD_BUFF[2] & 0xFF));
                                    pack_buf = new byte[data_len + 1];
                                }
                                //读取数据 (起始位置index为1，index 0命令) read data
                                for (idx = 1; idx < pack_len; idx++) {
                                    if (data_idx <= data_len) {
                                        pack_buf[data_idx++] = CMD_BUFF[idx];
                                    } else {
                                        break;
                                    }
                                }
                            }
                            break;
                            case 3: { // 文件结束
                                report.iSignal = 1;
                                // The file completes only when exactly data_len bytes were
                                // collected; otherwise the end frame leaves iType as it was.
                                if (data_idx == data_len) {
                                    if (pack_buf == null) {
                                        // Read data len of file,
                                        data_len = (((CMD_BUFF[1] & 0xFF) << 8) | (CMD_BUFF[2] & 0xFF));
                                        pack_buf = new byte[data_len + 1];
                                    }

                                    pack_buf[data_idx] = 0x0;
                                    report.file.file_len = data_len;
                                    // Files shorter than DSPFILE_LEN_MAX are copied out trimmed to
                                    // data_len with iType 1; longer ones get iType 2, the same
                                    // code as an error frame.
                                    if (data_len < DSPFILE_LEN_MAX) {
                                        report.file.file_dat = new byte[data_len];
                                        System.arraycopy(pack_buf, 0, report.file.file_dat, 0, data_len);
                                        report.iType = 1;
                                    } else {
                                        report.iType = 2;
                                    }
                                }
                            }
                            break;
                            case 4: { // 错误
                                report.iType = 2;
                                report.iSignal = 1;

                            }
                            break;

                            default:
                                break;

                        }
                    }
                    state = 0;
                    break;
                }
            }
        }
        return report;
    }

    /**
     * unPairDevice
     */
    public static void unPairDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        try {
            // removeBond is invoked by reflection; any failure, such as the method being absent,
            // is only logged.
            Method removeBond = device.getClass().getMethod("removeBond", (Class[]) null);
            removeBond.invoke(device, (Object[]) null);
        } catch (Exception e) {
            LogUtil.e(AppUtils.class.getSimpleName(), e.getMessage());
        }
    }

    /**
     * get version name
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        // An empty name is returned if the package lookup fails.
        String versionName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionName;
    }

    /**
     * get version code
     */
    public static int getVersionCode(Context context) {
        PackageManager pm = context.getPackageManager();
        // -1 marks a failed package lookup.
        int versionCode = -1;
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionCode;
    }

    /**
     * 创建文件并判断是否有读写权限
     */
    public static boolean createFileAndCheckPermission(String path) {

        File file = new File(path);
        // Missing parent directories are created first; an IOException while creating the file
        // yields false, otherwise the result is whether the existing or new file is writable.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return file.canWrite();
    }

}
