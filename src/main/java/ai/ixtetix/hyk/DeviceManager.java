/*
 * Collects hardware and system facts about the running device, sends them to the server as a
 * registration record, and stores the identifier the server returns. registerDevice calls the
 * private probes in turn (CPU, MAC, RAM, screen, storage) to fill a DeviceInfo, then posts it. The
 * reply arrives in a callback that writes the id into the default shared preferences. getDeviceId
 * only reads that preference, so it yields 0 until a registration reply has been saved. The
 * constructor's context is used for the window, storage and preference lookups.
 */
package ai.ixtetix.hyk;

import ai.ixtetix.hyk.config.ApiPath;
import ai.ixtetix.hyk.entity.DeviceInfo;
import ai.ixtetix.hyk.entity.HttpResult;
import ai.ixtetix.hyk.utils.HttpUtil;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Device information fetch and register.
 *
 */

public class DeviceManager {
    private static final String LOG_TAG = "DeviceManager";

    /**
     * Preference key shared by the write in registerDevice's callback and the read in getDeviceId;
     * both must use the same key.
     */
    private static final String KEY_NAME = "device_id";

    private Context mContext;

    public DeviceManager(Context context) {
        mContext = context;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * On API 21 and above the first entry of SUPPORTED_ABIS is the device's preferred ABI; older
     * releases expose only the single CPU_ABI field.
     */
    private String getCPU() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS[0];
        } else {
            return Build.CPU_ABI;
        }

    }

    /**
     * getRealSize reports the full physical display including system bars, so this can exceed the
     * app window width; returns 0 when no window service is available.
     */
    private int getScreenWidth() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point();
        int width = 0;
        if (wm != null) {
            wm.getDefaultDisplay().getRealSize(outSize);
            width = outSize.x;
        }

        return width;
    }

    private int getScreenHeight() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point();
        int height = 0;
        if (wm != null) {
            wm.getDefaultDisplay().getRealSize(outSize);
            height = outSize.y;
        }

        return height;
    }

    /**
     * Diagonal in inches: each side in pixels divided by its dpi gives inches, then Pythagoras.
     * Example: 1080 px at 400 xdpi is 2.7 in and 1920 px at 400 ydpi is 4.8 in, so sqrt(7.29 +
     * 23.04) ≈ 5.51.
     */
    private double getScreenSizeOfDevice() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getRealMetrics(dm);
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            return Math.sqrt(x + y);
        }
        return 0;
    }

    public String getRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Tries three sources in order: the wlan0 address, then eth0, then the hardware address of the
     * first non-loopback IPv4 interface. A wifi result without a colon counts as unusable and
     * moves on to the next source.
     */
    private String getMac() {
        String macSerial = getWifiMac();
        if (TextUtils.isEmpty(macSerial) || !macSerial.contains(":")) {
            macSerial = getEthernetMac();
            if (TextUtils.isEmpty(macSerial)) {
                macSerial = getMacAddress();
            }
        }

        return macSerial.toLowerCase();
    }

    /**
     * The first line of /proc/meminfo holds total memory in kB (e.g. "MemTotal: 3891200 kB"), so
     * the second whitespace-separated token is taken and converted to GB rounded up: 3891200 /
     * 1048576 ≈ 3.71, ceil gives 4, result "4GB". When the file cannot be read str stays null and
     * the result is "0GB".
     */
    private String getRam() {
        String str = null;
        String result = null;
        int ramMemory;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            str = br.readLine();
            String[] arrayOfString = str.split("\\s+");
            result = arrayOfString[1];
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (str != null) {
            ramMemory = (int) Math.ceil(Float.parseFloat(result) / (1024 * 1024));
        } else {
            ramMemory = 0;
        }

        return ramMemory + "GB";
    }

    /**
     * Runs cat in a child process and keeps only the first trimmed line of its output; returns
     * null if the command fails or prints nothing.
     */
    private String getWifiMac() {
        LineNumberReader input = null;
        String macSerial = null;
        try {
            String cmd = "cat /sys/class/net/wlan0/address";
            Process pp = Runtime.getRuntime().exec(cmd);
            InputStreamReader isr = new InputStreamReader(pp.getInputStream());
            input = new LineNumberReader(isr);
            String line = input.readLine();
            if (null != line) {
                macSerial = line.trim();
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return macSerial;
    }

    /**
     * Returns the first address that is neither loopback nor contains a colon, which means the
     * first IPv4 address. ip is reset to null after each rejected candidate, so a rejected last
     * address is never returned. The result is null when none qualifies or enumeration fails.
     */
    private InetAddress getLocalInetAddress() {
        InetAddress ip = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface anInterface = interfaces.nextElement();
                Enumeration<InetAddress> addresses = anInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    ip = addresses.nextElement();
                    if (!ip.isLoopbackAddress() && !ip.getHostAddress().contains(":"))
                        break;
                    else
                        ip = null;
                }

                if (ip != null) {
                    break;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return ip;
    }

    /**
     * Reads the first line of the eth0 address file; any error is logged and null is returned, and
     * the reader is closed in finally whether or not reading succeeded.
     */
    private String getEthernetMac() {
        String macSerial = null;
        BufferedReader input = null;
        try {
            input = new BufferedReader(new FileReader("sys/class/net/eth0/address"));
            macSerial = input.readLine();
            if (macSerial != null) {
                macSerial = macSerial.trim();
            }
            Log.i(LOG_TAG, "ethernet mac: " + macSerial);
        } catch (Exception e) {
            Log.e(LOG_TAG, "open sys/class/net/eth0/address failed!", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ex) {
                    Log.e(LOG_TAG, "close sys/class/net/eth0/address failed!", ex);
                }

            }
        }

        return macSerial;
    }

    /**
     * Finds the interface bound to the address from getLocalInetAddress and formats its hardware
     * bytes as colon-separated lowercase hex pairs. Any exception, such as no matching interface
     * or no hardware address, is caught and yields null.
     */
    private String getMacAddress() {
        String macStr = null;
        try {
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(getLocalInetAddress());
            byte[] macBytes = networkInterface.getHardwareAddress();

            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < macBytes.length; i++) {
                if (i != 0) {
                    builder.append(':');
                }
                // Masking with 0xFF turns a signed byte such as -17 into 239, so it formats as
                // "ef" rather than a sign-extended value; single digits get a leading zero, so 10
                // becomes "0a".
                String b = Integer.toHexString(macBytes[i] & 0xFF);
                builder.append(b.length() == 1 ? "0" + b : b);
            }
            macStr = builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return macStr;
    }

    /**
     * Total size of the primary external storage, not free space: block size times block count,
     * turned into a readable string by the platform formatter.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private String getExternalMemorySize(Context context) {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return Formatter.formatFileSize(context, blockSize * totalBlocks);
    }

    /**
     * All probes run synchronously on the calling thread before the request is sent. The reply is
     * handled only in the callback, so the stored id is not yet available when this method
     * returns.
     */
    public void registerDevice() {
        Log.d(LOG_TAG, "registerDevice");

        DeviceInfo dev = new DeviceInfo();
        dev.setBrand(getBrand());
        dev.setCpu(getCPU());
        dev.setMac(getMac());
        dev.setModel(getModel());
        dev.setOperationSystem("android");
        dev.setOperationSystemVersion(Build.VERSION.RELEASE);
        dev.setRam(getRam());
        dev.setScreenSize(String.valueOf(getScreenSizeOfDevice()));
        // ROM comes from the build display string. The resolution joins the real width and height
        // with "*", for example "1080*1920".
        dev.setRom(Build.DISPLAY);
        dev.setResolution(getScreenWidth() + "*" + getScreenHeight());
        dev.setFlashMemory(getExternalMemorySize(mContext));

        HttpUtil.postJson(ApiPath.REGISTER_DEV, dev, new HttpUtil.RequestCallback() {
            @Override
            public void onResponse(HttpResult result) {
                if (result.getStatus()) {
                    // The entry is round-tripped through JSON text to get a JSONObject however it
                    // was deserialized, then deviceId is read as a long.
                    JSONObject obj = JSON.parseObject(JSON.toJSONString(result.getEntry()));
                    long deviceId = obj.getLong("deviceId");
                    Log.d(LOG_TAG, "device id: " + deviceId);

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
                    SharedPreferences.Editor edt = pref.edit();
                    edt.putLong(KEY_NAME, deviceId);
                    // apply writes to disk asynchronously, but the in-memory value is visible to
                    // getDeviceId at once.
                    edt.apply();
                } else {
                    Log.e(LOG_TAG, "reg error: " + JSON.toJSONString(result));
                }

            }
        });
    }

    /**
     * Yields 0 when no registration reply has been stored.
     */
    public Long getDeviceId() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

        return pref.getLong(KEY_NAME, 0);
    }
}
