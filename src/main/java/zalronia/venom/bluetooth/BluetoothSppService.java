/*
 * Finds a matching Bluetooth device, opens an RFCOMM serial link to it, and turns its incoming
 * bytes into frames for listeners and broadcasts. A scan started by scanDevice arms a timeout. It
 * then feeds three sources into handleFoundDevice: devices already connected on an audio or health
 * profile, paired devices, and discovery results. handleFoundDevice starts one ConnectThread per
 * new matching device. The first thread to connect stores the shared streams and posts message 7,
 * and the handler then starts a ReceiveThread, whose frames return as message 10 and whose read
 * error returns as message 13, which closes the link. The deviceConnected flag is shared by the
 * scan, connect and receive threads: it both blocks new attempts and ends the receive loop.
 */
package zalronia.venom.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import zalronia.venom.manager.SendManager;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.Common;
import zalronia.venom.utils.LogUtil;

public class BluetoothSppService {
    private static final String TAG = "BluetoothSppService";
    private OutputStream mOutStream;
    private InputStream mInStream;
    /**
     * Set under the service's lock by takeOverStreams and cleared by closeConnection. While it is
     * true, found devices are ignored and the receive loop keeps reading.
     */
    private boolean deviceConnected = false;
    /**
     * Devices already given a connect attempt during the current scan. It is cleared at each scan
     * start, so a device seen again in a later scan is tried again.
     */
    private List<BluetoothDevice> matchDeviceList = new ArrayList<>();
    private String connectedDeviceName = "";
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private SppHandler mHandler;
    private ReceiveThread receiveThread;
    /**
     * Set only by stopService and never cleared, so once a service is stopped its handler drops
     * every message for good.
     */
    private boolean stopped = false;
    private OnDataReceivedListener dataReceivedListener;
    private BluetoothConnectionListener bluetoothConnectionListener;
    /**
     * Service UUID for createRfcommSocketToServiceRecord, used by the first attempt of each
     * connect round.
     */
    private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * One scan step. Re-arming the timeout after removeCallbacks leaves only the latest scan's
     * timer pending. Profile-connected devices are checked at once, and paired devices and
     * discovery follow a second later. All sources pass through handleFoundDevice, so a device
     * reported by two of them still gets a single attempt.
     */
    private Runnable scanDeviceRunnable = new Runnable() {
        @Override
        public void run() {
            if (bluetoothConnectionListener != null) {
                bluetoothConnectionListener.startConnect();
            }
            matchDeviceList.clear();
            mHandler.removeCallbacks(timeOutRunnable);
            mHandler.postDelayed(timeOutRunnable, Common.SEARCH_DEVICE_TIME_OUT);
            addConnectedDevice();
            mHandler.postDelayed(addPairedRunnable, 1000);
        }
    };
    private Runnable timeOutRunnable = new Runnable() {

        @Override
        public void run() {
            // The timeout is reported as message 12 so it goes through the handler, where the
            // stopped flag can suppress it. It is removed on message 7 and by cancelDiscovery.
            mHandler.sendEmptyMessage(12);

        }
    };
    /**
     * Runs 1000 ms after the scan step. Paired matches are handled before discovery starts, so
     * they can begin connecting without waiting for discovery results.
     */
    private Runnable addPairedRunnable = new Runnable() {
        public void run() {
            addPairedDevice();
            mBluetoothAdapter.startDiscovery();
        }
    };
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                // Discovery results pass through the same name filter and per-scan duplicate check
                // as paired and profile-connected devices.
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent
                            .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    LogUtil.d(TAG, "搜索到设备:" + device.getName());
                    handleFoundDevice(device);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    LogUtil.d(TAG, "搜索设备完成");
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    if (intent.getIntExtra(
                            BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                        LogUtil.d(TAG, "系统蓝牙打开");
                    }
                    break;
            }
        }
    };

    /**
     * Registers the broadcast receiver at once, so each service has to be ended with stopService,
     * which unregisters it. The no-argument Handler built in initValue is bound to the
     * constructing thread's looper.
     */
    public BluetoothSppService(Activity mContext) {
        this.mContext = mContext;
        initValue();
    }

    public void setDataReceivedListener(OnDataReceivedListener dataReceivedListener) {
        this.dataReceivedListener = dataReceivedListener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener bluetoothConnectionListener) {
        this.bluetoothConnectionListener = bluetoothConnectionListener;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public boolean isDeviceConnected() {
        return deviceConnected;
    }

    public String getDeviceName() {
        return connectedDeviceName;
    }

    /**
     * With postDelay the scan step waits 300 ms. Either way it runs on the handler's thread, not
     * the caller's.
     */
    public void scanDevice(boolean postDelay) {
        if (postDelay) {
            mHandler.postDelayed(scanDeviceRunnable, 300);
        } else {
            mHandler.post(scanDeviceRunnable);
        }
    }

    /**
     * Besides stopping discovery, this disarms the scan timeout, so onConnectTimeOut does not fire
     * for the current scan.
     */
    public void cancelDiscovery() {
        mBluetoothAdapter.cancelDiscovery();
        mHandler.removeCallbacks(timeOutRunnable);
    }

    public void stopService() {
        cancelDiscovery();
        // A stopped service (its screen destroyed) drops every pending step and ignores the
        // messages that come later (the receive thread's read error included), so it never
        // rescans or reconnects on its own.
        stopped = true;
        mHandler.removeCallbacksAndMessages(null);
        // Pairs with the registerReceiver call in initValue.
        mContext.unregisterReceiver(bluetoothReceiver);
        try {
            // Closing the streams ends a receive thread that is still reading; its message 13 is
            // ignored.
            if (mInStream != null) {
                mInStream.close();
                mInStream = null;
            }
            if (mOutStream != null) {
                mOutStream.close();
                mOutStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initValue() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = new SppHandler();
        // 注册Receiver来获取蓝牙设备相关的结果
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * 发送广播
     *
     * @param action 动作
     */
    private void broadcastUpdate(final String action, int type, byte[] data) {
        // The frame bytes go under "data", and the type value passed in goes under "orderType".
        final Intent intent = new Intent(action);
        intent.putExtra("data", data);
        intent.putExtra("orderType", type);
        mContext.sendBroadcast(intent);
    }

    /**
     * 发送广播
     *
     * @param action 动作
     */
    private void broadcastUpdate(final String action) {
        mContext.sendBroadcast(new Intent(action));
    }

    /**
     * 将已连接的设备取出来处理
     */
    private void addConnectedDevice() {
        LogUtil.d(TAG, "搜索已连接设备");
        // The profiles are checked in order (A2DP, headset, health), and the first in the
        // connected state wins. a2dp is then reused to hold that profile's id, or -1 when none is
        // connected.
        int a2dp = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
        int headset = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
        int health = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH);

        if (a2dp == BluetoothProfile.STATE_CONNECTED) {
            // A2DP已连接, 使用A2DP
            a2dp = BluetoothProfile.A2DP;
        } else if (headset == BluetoothProfile.STATE_CONNECTED)
            a2dp = BluetoothProfile.HEADSET;
        else if (health == BluetoothProfile.STATE_CONNECTED)
            a2dp = BluetoothProfile.HEALTH;
        else
            a2dp = -1;


        if (a2dp != -1) {
            // The proxy arrives asynchronously, so these devices are handled whenever
            // onServiceConnected runs, not within this call.
            mBluetoothAdapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {

                @Override
                public void onServiceDisconnected(int profile) {

                }

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    // The proxy is only needed for this list, so it is closed right after.
                    List<BluetoothDevice> connectedDevices = proxy.getConnectedDevices();
                    mBluetoothAdapter.closeProfileProxy(profile, proxy);
                    if (connectedDevices != null && connectedDevices.size() > 0) {
                        for (BluetoothDevice device : connectedDevices) {
                            LogUtil.d(TAG, "connected device name:" + device.getName());
                            handleFoundDevice(device);
                        }
                    } else {
                        LogUtil.d(TAG, "没有已连接的设备");
                    }
                }
            }, a2dp);
        }
    }

    /**
     * Each attempt gets its own thread, so several matching devices can be tried at the same time.
     */
    private void toConnectDevice(BluetoothDevice device) {
        new ConnectThread(device).start();
    }

    /**
     * Runs on the handler for message 13. cancel only clears deviceConnected, which ends the
     * receive loop after its current read. The finally block resets both streams and the flag even
     * when a close throws, so a later scan can connect again.
     */
    private void closeConnection() {
        mHandler.removeCallbacks(timeOutRunnable);
        receiveThread.cancel();
        try {
            if (mInStream != null)
                mInStream.close();
            if (mOutStream != null)
                mOutStream.close();
        } catch (IOException ex) {
            LogUtil.e(TAG, "Close Error");
            ex.printStackTrace();
        } finally {
            mInStream = null;
            mOutStream = null;
            deviceConnected = false;
        }
    }

    /**
     * 添加已经配对的设备到列表中
     */
    private void addPairedDevice() {
        // Every bonded device is offered, but only names passing the filter in handleFoundDevice
        // lead to a connect attempt.
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        LogUtil.d(TAG, "搜索到已配对设备数:" + pairedDevices.size());
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                LogUtil.d(TAG, "已配对设备:" + device.getName());
                handleFoundDevice(device);
            }
        }
    }

    /**
     * Gate for every device source. Nothing happens once a link is up, and a device equal to one
     * already in the match list is skipped, so one device gets at most one ConnectThread per scan.
     */
    private void handleFoundDevice(BluetoothDevice device) {
        if (device != null) {
            String name = device.getName();
            if (deviceConnected) {
                return;
            }
            if (AppUtils.isVenomDevice(name) && matchDeviceList.indexOf(device) == -1) {
                matchDeviceList.add(device);
                toConnectDevice(device);
            }
        }
    }

    public interface OnDataReceivedListener {
        public void onDataReceived(byte[] dataBytes);

        public void receivedException();
    }

    public interface BluetoothConnectionListener {
        public void startConnect();

        public void onConnected();

        public void onConnectTimeOut();

        public void onDisconnected();
    }

    /**
     * Runs all listener callbacks and broadcasts on one thread. Message 7 follows a connect, 10
     * carries a received frame, 12 is the scan timeout and 13 is a read error.
     */
    private class SppHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (stopped) {
                return;
            }
            switch (msg.what) {
                case 7:
                    // SendManager gets the output stream that takeOverStreams stored before
                    // posting this message.
                    SendManager.getInstance().connect(mOutStream, mContext);
                    // 打开接收线程
                    receiveThread = new ReceiveThread();
                    receiveThread.start();
                    if (bluetoothConnectionListener != null) {
                        bluetoothConnectionListener.onConnected();
                    }
                    deviceConnected = true;
                    mHandler.removeCallbacks(timeOutRunnable);
                    // Discovery stops once the link is up; cancelDiscovery also removes the
                    // timeout that was already removed above.
                    cancelDiscovery();
                    break;
                case 10:
                    byte[] dataBytes = (byte[]) msg.obj;
                    // The orderType sent is whatever type SendManager holds when this frame is
                    // handled, not when it was read.
                    broadcastUpdate("zalronia.venom.action.RECEIVER_DATA", SendManager.getInstance().type, dataBytes);
                    if (dataReceivedListener != null) {
                        dataReceivedListener.onDataReceived(dataBytes);
                    }
                    break;
                case 12:
                    if (bluetoothConnectionListener != null) {
                        bluetoothConnectionListener.onConnectTimeOut();
                    }
                    break;
                case 13:
                    // Tear-down order: SendManager first, then the broadcast and listener, then
                    // discovery, and finally the streams and flag via closeConnection.
                    SendManager.getInstance().disconnect();
                    broadcastUpdate("zalronia.venom.action.RECEIVER_EXCEPTION");
                    if (dataReceivedListener != null) {
                        dataReceivedListener.receivedException();
                    }
                    cancelDiscovery();
                    closeConnection();
                    break;
            }
        }

    }

    /**
     * Tries to open a socket to one device off the main thread. Only takeOverStreams publishes its
     * streams.
     */
    private class ConnectThread extends Thread {
        int connectTimes = 0;
        InputStream tmpIn;
        OutputStream tmpOut;
        BluetoothDevice mDevice = null;
        BluetoothDevice device = null;
        BluetoothSocket mBluetoothSocket = null;
        /**
         * Rounds per thread. Each round tries a service-record socket and, if that throws, the
         * channel fallback, so one thread makes at most four connect calls.
         */
        int tryConnectTimes = 2;
        boolean connected = false;

        public ConnectThread(BluetoothDevice mDevice) {
            this.mDevice = mDevice;
        }

        @Override
        public void run() {
            connectTimes = 0;
            // The sockets are made from a device object fetched again by address.
            device = mBluetoothAdapter.getRemoteDevice(mDevice.getAddress());
            // Stops when any thread has linked (the shared flag), this thread has linked, or both
            // rounds have failed. After two failed rounds nothing is posted, and only the scan
            // timeout reports the failure.
            while (!deviceConnected && !connected && connectTimes < tryConnectTimes) {
                connectDevice();
            }
        }

        private void connectDevice() {
            connectTimes++;
            try {
                LogUtil.d(TAG, "try " + connectTimes + " times connected to: " + mDevice.getName());
                mBluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);

                if (!mBluetoothSocket.isConnected()) {
                    mBluetoothSocket.connect();
                }
                tmpIn = mBluetoothSocket.getInputStream();
                tmpOut = mBluetoothSocket.getOutputStream();
                takeOverStreams();
            } catch (Exception e) {
                // the failed socket is closed before the fallback makes another
                closeSocket();
                try {
                    Thread.sleep(500);
                    LogUtil.d(TAG, "try2 " + connectTimes + " times connected to: " + mDevice.getName());
                    // The fallback builds the socket by reflection through createRfcommSocket on
                    // channel 1 instead of the service-record lookup.
                    mBluetoothSocket = (BluetoothSocket) device.getClass().getMethod(
                            "createRfcommSocket", new Class[]{int.class})
                            .invoke(device, 1);
                    if (!mBluetoothSocket.isConnected()) {
                        mBluetoothSocket.connect();
                    }
                    tmpIn = mBluetoothSocket.getInputStream();
                    tmpOut = mBluetoothSocket.getOutputStream();
                    takeOverStreams();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    closeSocket();
                }

            }
        }

        /**
         * Several ConnectThreads can run at once, one for each matching device, so only the first
         * to connect takes over the shared streams (checked and taken under the service's lock); a
         * later one closes its socket. deviceConnected is set here, before message 7 is handled,
         * so that handleFoundDevice stops starting new attempts.
         */
        private void takeOverStreams() {
            synchronized (BluetoothSppService.this) {
                if (!deviceConnected) {
                    connected = true;
                    deviceConnected = true;
                    mInStream = tmpIn;
                    mOutStream = tmpOut;
                    connectedDeviceName = mDevice.getName();
                    mHandler.sendEmptyMessage(7);
                } else {
                    closeSocket();
                }
            }
        }

        private void closeSocket() {
            try {
                if (mBluetoothSocket != null) {
                    mBluetoothSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the shared input stream until deviceConnected is cleared or a read fails, and posts
     * each message to the handler.
     */
    private class ReceiveThread extends Thread {
        @Override
        public void run() {
            // Collects one message's bytes and is cleared after each one is posted.
            ArrayList<Integer> dataList = new ArrayList<>();
            while (deviceConnected) {
                try {
                    int data = mInStream.read();
                    dataList.add(data);
                    // A first byte of 0x55 starts a frame: a length byte, that many payload bytes
                    // and one final byte follow. For example, 55 03 a b c x gives a 6-byte array.
                    // Any other first byte is passed on alone as a 1-byte message.
                    if (dataList.get(0).byteValue() == (byte) 0x55) {// 帧头
                        // 获得数据长度
                        data = mInStream.read();
                        dataList.add(data);
                        // The length is taken as a signed byte, so values from 0x80 up give a
                        // negative count and the loop reads no payload bytes.
                        byte dataLength = dataList.get(1).byteValue();
                        // 数据
                        for (int i = 0; i < dataLength; i++) {
                            data = mInStream.read();
                            dataList.add(data);
                        }
                        // 结尾字节
                        data = mInStream.read();
                        dataList.add(data);
                    }
                    // 传递消息
                    byte[] dataBytes = new byte[dataList.size()];
                    for (int i = 0; i < dataList.size(); i++) {
                        dataBytes[i] = dataList.get(i).byteValue();
                    }
                    LogUtil.i(TAG,
                            "接收数据: length=" + dataBytes.length + ","
                                    + AppUtils.getHexString(dataBytes));
                    // arg1 carries the length. Posting the array to the handler means listeners
                    // never run on this thread.
                    mHandler.obtainMessage(10, dataBytes.length, -1, dataBytes)
                            .sendToTarget();
                    dataList.clear();
                } catch (Exception e) {
                    LogUtil.e(TAG, "接收异常:" + e.getMessage());
                    // Any read error, including one caused by streams closed in closeConnection or
                    // stopService, posts message 13 and ends this thread.
                    mHandler.sendEmptyMessage(13);
                    break;
                }
            }
        }

        /**
         * Only clears the shared flag, so a read that is already blocked ends when the streams are
         * closed, not here.
         */
        private void cancel() {
            deviceConnected = false;
        }
    }
}
