/*
 * Serialises commands to a DSP over one output stream, one reply-bound command at a time.
 * sendNeedReturn tags each command with a trailer and queues it, and execute drains the queue on a
 * worker thread until a tagged command is written, then sets needWait and arms a timeout. The wait
 * ends when sendComplete or handShakeComplete is called or when waitTimeRunnable fires, and each
 * of these calls execute again to send the next command. Nothing leaves the queue until connect
 * has supplied a stream and handShakeComplete has set handShake.
 */
package zalronia.venom.manager;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.utils.AppUtils;
import zalronia.venom.utils.ByteUtils;
import zalronia.venom.utils.LogUtil;

/**
 * 发送管理器
 *
 * 包含没有返回的命令
 * 写命令
 * 需要返回的命令
 *
 */
public class SendManager {
    private String TAG = SendManager.class.getSimpleName();
    /**
     * Eager singleton; its Handler is built during class initialisation, so it binds to the Looper
     * of the thread that first loads this class and runs the timeouts there.
     */
    private static SendManager sendManager = new SendManager();
    //需要返回的命令类型
    //静默
    public static final byte TYPE_CHANGE_PASSWORD = 0x15;
    public static final byte TYPE_CLEAR_PASSWORD = 0x14;
    public static final byte TYPE_GET_PASSWORD = 0x12;
    public static final byte TYPE_SET_PASSWORD = 0x13;
    //初始命令
    public static final byte TYPE_INIT_PROFILES = 0x20;
    //读取命令
    public static final byte TYPE_READ_PROFILES_WITH_INDEX = 0x21;
    public static final byte TYPE_READ_PROFILES = 0x22;
    //其他需要返回字节的命令
    public static final byte TYPE_OTHER_COMMAND = 0x23;
    //改文件命令
    public static final byte TYPE_FILE_COMMAND = 0x24;
    //改DSP号
    public static final byte TYPE_DSP_NAME_COMMAND = 0x25;

    //每条命令类型
    public static final byte TYPE_NORMAL = 0x27;
    /**
     * TYPE_NORMAL gets a 60 ms reply window and every other type 12 seconds; only the write, file,
     * DSP name and other types report a timeout by broadcast.
     */
    public static final byte TYPE_WRITE_DEVICE = 0x26;

    //写命令
    private BlockingQueue sendValues = new ArrayBlockingQueue<byte[]>(1024);
    //是否需要等待
    public boolean needWait = false;
    //是否握手
    public boolean handShake;
    private Context mContext;
    public int type;

    private SendManager() {

    }

    public static SendManager getInstance() {
        return sendManager;
    }

    private Handler mHandler = new Handler();
    //需要等待的标志
    private byte ACK = (byte) 0xEE;

    private OutputStream mOutStream;
    /**
     * Resets the queue and flags for a new stream; handShake is cleared, so queued sends stay
     * blocked until handShakeComplete is called. The context is kept for timeout broadcasts.
     */
    public void connect(OutputStream outputStream, Context context) {
        mOutStream = outputStream;
        sendValues.clear();
        mContext = context;
        handShake = false;
        needWait = false;
        if (commandManager == null) {
            commandManager = new DspCommandManager();
        }
    }

    /**
     * Without a stream every send path returns early, and any queued commands are discarded.
     */
    public void disconnect() {
        mOutStream = null;
        handShake = false;
        needWait = false;
        sendValues.clear();
    }

    private DspCommandManager commandManager = new DspCommandManager();

    /**
     * 握手
     */
    public void handShakeDevice() {
        // The handshake is written directly, bypassing the queue, because execute refuses to send
        // anything until handShake is true.
        if (mOutStream == null) {
            return;
        }
        byte[] bytes = commandManager.genHandShakeCommand();
        try {
            LogUtil.d(TAG, "握手:" + AppUtils.getHexString(bytes));
            mOutStream.write(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设备初始化命令
     */
    public void initCommand() {
        byte[] bytes = commandManager.genInitCommand();
        LogUtil.d(TAG, "初始化设备数据:" + AppUtils.getHexString(bytes));
        sendNeedReturn(bytes, TYPE_INIT_PROFILES);
    }

    /**
     * 握手完成
     */
    public void handShakeComplete() {
        handShake = true;
        LogUtil.d(TAG, "握手完成");
        mHandler.removeCallbacks(waitTimeRunnable);
        execute();
    }

    /**
     * 发送完成
     */
    public void sendComplete() {
        needWait = false;
        LogUtil.d(TAG, "读取数据结束");
        mHandler.removeCallbacks(waitTimeRunnable);
        execute();
    }

    /**
     * 发送读取工程命令
     */
    public void getReadCurrentProfilesCmd() {
        byte[] bytes = commandManager.getReadCurrentProfilesCmd();
        LogUtil.d(TAG, "getReadCurrentProfilesCmd:" + AppUtils.getHexString(bytes));
        AppUtils.initCmdBuff();
        sendNeedReturn(bytes, TYPE_READ_PROFILES);
    }

    /**
     * 发送读取工程命令附加下标
     */
    public void getReadProfilesCmdWithIndex(int profileIdx) {
        byte[] bytes = commandManager.getReadProfilesCmd(profileIdx);
        LogUtil.d(TAG, "getReadProfilesCmdWithIndex:" + AppUtils.getHexString(bytes));
        AppUtils.initCmdBuff();
        // Index 9 is tagged TYPE_READ_PROFILES_WITH_INDEX and any other index TYPE_READ_PROFILES;
        // both get the 12-second wait and no timeout broadcast.
        if (profileIdx == 9) {
            sendNeedReturn(bytes, TYPE_READ_PROFILES_WITH_INDEX);
        } else {
            sendNeedReturn(bytes, TYPE_READ_PROFILES);
        }
    }

    /**
     * 加上需要等待的返回
     */
    private synchronized byte[] addNeedWait(byte[] values, byte type) {
        // Trailer is ACK, ACK, type: a command 0x01 0x02 with type 0x21 becomes 0x01 0x02 0xEE
        // 0xEE 0x21, and execute reads it back from the last three bytes.
        values = ByteUtils.appendByteArray(values, ACK);
        values = ByteUtils.appendByteArray(values, ACK);
        values = ByteUtils.appendByteArray(values, type);
        return values;
    }

    /**
     * 需要返回的命令
     */
    public synchronized void sendNeedReturn(byte[] values, byte type) {
        if (mOutStream == null) {
            return;
        }
        values = addNeedWait(values, type);
        try {
            // put blocks while the 1024-slot queue is full, and it does so while holding this
            // object's monitor.
            sendValues.put(values);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        execute();
    }


    /*取数据、发数据是同一线程*/
    private synchronized void execute() {
        if (mOutStream == null) {
            return;
        }
        if (!handShake) {
            return;
        }
        // The worker locks the same monitor as the synchronized methods, so only one drain loop
        // runs at a time and it cannot interleave with a queue insert.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // one sender at a time: taking a command and setting needWait must not interleave
                synchronized (SendManager.this) {
                    try {
                        while (!sendValues.isEmpty() && !needWait) {
                            byte[] values = (byte[]) sendValues.take();
                            if (values == null) {
                                continue;
                            }

                            int len = values.length;
                            // A tagged entry ends in ACK ACK type; the trailer is stripped before
                            // writing, and its type picks the timeout length.
                            boolean isNeed = (values[len - 2] == ACK && values[len - 3] == ACK);
                            if (isNeed) {
                                type = values[len - 1];
                                values = ByteUtils.copyOfRange(values, 0, len - 3);
                                //需要等待
                                needWait = true;
                                //开启等待
                                if (type == TYPE_NORMAL) {
                                    mHandler.postDelayed(waitTimeRunnable, 60);
                                } else {
                                    mHandler.postDelayed(waitTimeRunnable, 12 * 1000);
                                }
                            }
                            LogUtil.d(TAG, "发送数据:len=" + values.length + "," + AppUtils.getHexString(values));
                            mOutStream.write(values);
                        }
                    } catch (Exception e) {
                        // After a failed write or interrupted take a fresh worker is started; it
                        // waits for this monitor and resumes draining if needWait allows.
                        execute();
                    }
                }
            }
        }).start();

    }

    /**
     * 等待返回
     */
    private Runnable waitTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing if the reply already came, since sendComplete clears needWait and
            // removes this callback.
            if (needWait) {
                if (type == TYPE_WRITE_DEVICE
                        || type == TYPE_FILE_COMMAND
                        || type == TYPE_DSP_NAME_COMMAND
                        || type == TYPE_OTHER_COMMAND) {
                    LogUtil.d(TAG, "12s时间到:" + needWait);
                    broadcastUpdate("zalronia.venom.action.WRITE_EXCEPTION");
                } else if (type == TYPE_NORMAL) {
                    LogUtil.d(TAG, "60ms时间到,发送下一条命令");
                } else {
                    LogUtil.d(TAG, "12s时间到:" + needWait);
                }
                // Clearing needWait on timeout lets the queue move on even though no reply was
                // seen.
                needWait = false;
                execute();
            }
        }
    };


    private void broadcastUpdate(final String action) {
        mContext.sendBroadcast(new Intent(action));
    }


}
