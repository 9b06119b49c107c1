/*
 * Gathers hardware, OS, network, telephony and storage facts about the running Android device into
 * public fields, and serializes them through DataPacker. The constructor and update both run init
 * and then check. init fills the fields from Build, system services, /proc and /sys files and the
 * telephony content provider, with most probes catching their own exceptions and falling back to a
 * default. check then replaces null strings with defaults. messagePack writes a 25-element summary
 * array, and getDetail returns a second packable that writes a 28-element hardware and identifier
 * array; each pairs with a getPackSize that must sum the same items.
 */
package com.renvanex.base.support;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.renvanex.base.util.SystemUtil;
import com.renvanex.ymnsdk.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields are public and mutable and hold the snapshot taken by the constructor or the most recent
 * update call, not live values.
 */
public class DeviceInfo implements DataPackable {

    /**
     * Not assigned by init; check turns null into an empty string, and getDetail packs it.
     */
    public String upid;
    public String reserved; // 预留字段
    public String serialId;
    public String androidId;
    public String imsi; // 手机SIM卡唯一标识(移动设备国际识别码：International Mobile Subscriber Identification Number)
    public String imei; // 手机唯一标识(国际移动设备识别码，是区别移动终端设备的唯ㄧ序号)
    public String simId; // SIM卡的序列号
    public String mac; // MAC地址
    /**
     * Only read by toString; nothing in this class assigns it.
     */
    public String mid;
    /**
     * Not assigned by init; check defaults it to an empty string before it is packed in the
     * summary array.
     */
    public String advertis;
    public String apnName; // APN名称
    public String apnMcc;
    public String apnMnc;
    /**
     * setApnInfo only ever sets this to true, when the preferred APN has a non-blank proxy; no
     * code here sets it back to false.
     */
    public boolean apnProxy;
    public int netChannel; // 联网方式 1:2g/3g 0:wifi
    /**
     * Either a name from getNetworkType's table or an empty string when READ_PHONE_STATE is not
     * granted.
     */
    public String netType; // 网络类型
    public String carrier; // 运营商
    public String deviceName;
    public String hostName;
    public String ipAddr;
    public String manufactory; // 手机制造厂商
    public String model; // 手机型号
    public String brand; // 品牌
    /**
     * Built by init as width*height*dpi, for example "1080*2340*440".
     */
    public String metricsInfo; // 屏幕分辨率
    public int densityDpi;
    /**
     * Physical screen size in inches, derived in init from pixels divided by dpi.
     */
    public float screenDmWidth;
    public float screenDmHeight;
    public String mobileNetType;
    /**
     * init resets this and lac to 0 on every run.
     */
    public int cellID;
    public int lac;
    public String baseBand; // 基带
    public String osVer; // 系统版本
    public String osVerInt;
    public int sdkVersion;
    public String wifiBSSID;
    /**
     * Set to 1 or 0 only inside initImei, so on API 29 and above it keeps its previous value, 0
     * for a new instance.
     */
    public int isEmulator; // 是否是模拟器
    public String cpuName; // cpu 名称
    public float cpuMaxFreq; // cpu的最大频率
    public int cpuCoresNum; // cpu 核数
    /**
     * Replaced with a new object on every init; the summary getPackSize calls its getPackSize
     * directly, so it must be non-null before packing, which the constructor ensures.
     */
    public LocationInfo locationInfo;
    public String phoneNumber; // 手机号码
    public String cpuABI; // cpu_abi 的值
    public String country; // 国家编码
    public String language; // 语言编码
    public int timezone; // 时区
    public String simOperator;
    public String networkOperator;
    /**
     * No code in this class assigns it, so it packs as false unless a caller sets it.
     */
    public boolean isJailBroken; // 是否越狱
    public String cpuImplementor;
    public String cpuDescription;
    public String gpuVendor;
    public String gpuRenderer;
    public int memoryTotal; // 手机内存总量(KB)
    public int memoryAvail; // 手机可用内存(KB)
    public int mobileTotalSize; // 手机内部存储容量(KB)
    public int mobileAvailSize; // 手机内部存储可用容量(KB)
    public int sdCardTotalSize; // SD卡容量(KB)
    public int sdCardAvailSize; // SD卡可用容量(KB)
    public String romInfo; // ROM版本
    public int batteryCapacity; // 电池容量
    /**
     * Not assigned in this class; packs as 0 unless a caller sets it.
     */
    public long kernBootTime; // 启动时间

    /**
     * check must run after init, since it only repairs nulls that init left behind.
     */
    public DeviceInfo(Context context) {
        init(context);
        check();
    }

    /**
     * The anonymous packable reads this instance's fields when it packs, not when getDetail is
     * called, so a later update changes what it writes.
     */
    public DataPackable getDetail() {
        return new DataPackable() {
            @Override
            public void messagePack(DataPacker packer) throws IOException {
                // The element count 28 must match the number of pack calls below and the 28 passed
                // in getPackSize; adding a field means changing all three, and the call order
                // defines the array layout.
                packer.packArray(28);
                packer.pack(cpuDescription);
                packer.pack(cpuCoresNum);
                packer.pack(cpuMaxFreq);
                packer.pack(cpuImplementor);

                packer.pack(gpuVendor);
                packer.pack(gpuRenderer);

                packer.pack(memoryTotal);
                packer.pack(memoryAvail);
                packer.pack(mobileTotalSize);
                packer.pack(mobileAvailSize);
                packer.pack(sdCardTotalSize);
                packer.pack(sdCardAvailSize);
                packer.pack(batteryCapacity);

                packer.pack(screenDmWidth);
                packer.pack(screenDmHeight);
                packer.pack(densityDpi);

                packer.pack(romInfo);
                packer.pack(baseBand);
                packer.pack(imei);
                packer.pack(mac);

                packer.pack(apnName);
                packer.pack(apnMcc);
                packer.pack(apnMnc);
                packer.pack(apnProxy);
                packer.pack(imsi);
                packer.pack(upid);
                packer.pack(simId);
                packer.pack(androidId);

            }

            @Override
            public int getPackSize() {
                // Sums the header and each element item for item in the same order as messagePack;
                // any field added there must be added here too.
                return DataPacker.getPackSize(28) + DataPacker.getPackSize(cpuDescription)
                        + DataPacker.getPackSize(cpuCoresNum) + DataPacker.getPackSize(cpuMaxFreq)
                        + DataPacker.getPackSize(cpuImplementor) + DataPacker.getPackSize(gpuVendor)
                        + DataPacker.getPackSize(gpuRenderer) + DataPacker.getPackSize(memoryTotal)
                        + DataPacker.getPackSize(memoryAvail) + DataPacker.getPackSize(mobileTotalSize)
                        + DataPacker.getPackSize(mobileAvailSize) + DataPacker.getPackSize(sdCardTotalSize)
                        + DataPacker.getPackSize(sdCardAvailSize) + DataPacker.getPackSize(batteryCapacity)
                        + DataPacker.getPackSize(screenDmWidth) + DataPacker.getPackSize(screenDmHeight)
                        + DataPacker.getPackSize(densityDpi) + DataPacker.getPackSize(romInfo)
                        + DataPacker.getPackSize(baseBand) + DataPacker.getPackSize(imei) + DataPacker.getPackSize(mac)
                        + DataPacker.getPackSize(apnName) + DataPacker.getPackSize(apnMcc)
                        + DataPacker.getPackSize(apnMnc) + DataPacker.getPackSize(apnProxy)
                        + DataPacker.getPackSize(imsi) + DataPacker.getPackSize(upid)
                        + DataPacker.getPackSize(simId) + DataPacker.getPackSize(androidId);
            }
        };

    }

    /**
     * Fills every probed field in sequence; each helper returns a default such as an empty string,
     * null or 0 on failure, and check later replaces the null strings.
     */
    void init(Context context) {
        netType = getNetworkType(context);
        carrier = getCarrier(context);
        ipAddr = getIpAddress();
        sdkVersion = Build.VERSION.SDK_INT;
        manufactory = Build.MANUFACTURER;
        model = Build.MODEL;
        brand = Build.BRAND;
        // Produces strings such as "Android+10" from the release name.
        osVer = "Android+" + Build.VERSION.RELEASE;
        osVerInt = String.valueOf(Build.VERSION.SDK_INT);
        // Build.SERIAL exists from API 9; below that serialId stays null until check makes it
        // empty.
        if (sdkVersion >= 9) {
            serialId = Build.SERIAL;
        }
        // initImei already catches exceptions from its telephony calls; this wrapper also covers
        // anything thrown outside that block.
        try {
            initImei(context);
        } catch (Exception e) {
        }

        romInfo = Build.DISPLAY;

        baseBand = getBaseBand();
        DisplayMetrics display = context.getResources().getDisplayMetrics();
        densityDpi = display.densityDpi;
        // Converts pixels to inches, for example 1080 px / 440 xdpi ≈ 2.45.
        screenDmWidth = display.widthPixels / display.xdpi;
        screenDmHeight = display.heightPixels / display.ydpi;
        metricsInfo = display.widthPixels + "*" + display.heightPixels + "*" + densityDpi;
        // Slot 0 comes from the Processor line and slot 1 from the hex digits of the CPU variant
        // line; either is null when no line matches, and check then turns it into an empty string.
        String[] cpuInfo = getCpuInfo();
        cpuDescription = cpuInfo[0];
        cpuImplementor = cpuInfo[1];
        cpuCoresNum = getNumCores();
        cpuMaxFreq = getMaxCpuFreq();
        cpuName = getCpuName();

        // The two GPU fields receive fixed literal strings rather than any queried value.
        gpuVendor = "vendor";
        gpuRenderer = "Renderder";

        locationInfo = new LocationInfo();
        cpuABI = Build.CPU_ABI;
        country = Locale.getDefault().getCountry();
        language = Locale.getDefault().getLanguage();
        // getRawOffset is in milliseconds, and integer division truncates to whole hours toward
        // zero: 28800000 gives 8, 19800000 gives 5 and -12600000 gives -3.
        timezone = TimeZone.getDefault().getRawOffset() / 1000 / 60 / 60;
        // Any result other than a Wi-Fi connection from SystemUtil gives 1.
        netChannel = SystemUtil.isWifiConnected(context) ? 0 : 1;
        simOperator = getSimOperator(context);
        networkOperator = getNetworkOperator(context);

        wifiBSSID = getWifiAPMacAddress(context);

        // These three are reset to fixed defaults on every init, overwriting anything a caller
        // set.
        cellID = 0;
        lac = 0;
        mobileNetType = "";
        mac = getMacAddress(context);
        // ANDROID_ID can come back null; check converts it to an empty string.
        androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        memoryTotal = getTotalMemory(context);
        memoryAvail = getAvailMemory(context);

        // Index 0 holds the total and index 1 the available space, both in KB.
        int[] sdCardMem = getSDCardMemory(context);
        sdCardTotalSize = sdCardMem[0];
        sdCardAvailSize = sdCardMem[1];

        int[] mobileStorage = getMobileStorage();
        mobileTotalSize = mobileStorage[0];
        mobileAvailSize = mobileStorage[1];
        batteryCapacity = getBatteryCapacity();

        // Runs initImei a second time after the other probes; its own try block covers the
        // telephony calls.
        initImei(context);
        // If the APN provider cannot be read, the APN fields keep their previous values, which
        // check defaults on a fresh instance.
        setApnInfo(context);

    }

    /**
     * Writes the 25-element summary array; the call order is the encoded layout, and locationInfo
     * is packed as a nested packable.
     */
    @Override
    public void messagePack(DataPacker packer) throws IOException {
        // The count 25 must match the number of pack calls below and the count used in
        // getPackSize.
        packer.packArray(25);
        packer.pack(model);
        packer.pack(osVerInt);
        packer.pack(locationInfo);
        packer.pack(cpuABI);
        packer.pack(metricsInfo);
        packer.pack(country);
        packer.pack(carrier);
        packer.pack(language);
        packer.pack(timezone);
        packer.pack(osVer);
        packer.pack(netChannel);
        packer.pack(netType);
        packer.pack(isJailBroken);
        packer.pack(simOperator);
        packer.pack(networkOperator);

        packer.pack(hostName);
        packer.pack(deviceName);
        packer.pack(kernBootTime);
        packer.pack(advertis);

        packer.pack(wifiBSSID);
        packer.pack(mobileNetType);
        packer.pack(cellID);
        packer.pack(lac);
        packer.pack(brand);
        packer.pack(mac);
    }

    @Override
    public int getPackSize() {
        // Mirrors messagePack item for item; locationInfo's size is taken from the object itself
        // rather than through DataPacker.
        return DataPacker.getPackSize(25) + DataPacker.getPackSize(model) + DataPacker.getPackSize(osVerInt)
                + locationInfo.getPackSize() + DataPacker.getPackSize(cpuABI) + DataPacker.getPackSize(metricsInfo)
                + DataPacker.getPackSize(country) + DataPacker.getPackSize(carrier) + DataPacker.getPackSize(language)
                + DataPacker.getPackSize(timezone) + DataPacker.getPackSize(osVer)
                + DataPacker.getPackSize(netChannel) + DataPacker.getPackSize(netType)
                + DataPacker.getPackSize(isJailBroken) + DataPacker.getPackSize(simOperator)
                + DataPacker.getPackSize(networkOperator)

                + DataPacker.getPackSize(hostName) + DataPacker.getPackSize(deviceName)
                + DataPacker.getPackSize(kernBootTime) + DataPacker.getPackSize(advertis)

                + DataPacker.getPackSize(wifiBSSID) + DataPacker.getPackSize(mobileNetType)
                + DataPacker.getPackSize(cellID) + DataPacker.getPackSize(lac)

                + DataPacker.getPackSize(brand)

                + DataPacker.getPackSize(mac);
    }

    /**
     * Replaces null with an empty string for each listed field, except phoneNumber, which becomes
     * "0"; fields not listed, such as cpuName and gpuVendor, can stay null.
     */
    void check() {
        if (imsi == null) {
            imsi = "";
        }

        if (imei == null) {
            imei = "";
        }

        if (mac == null) {
            mac = "";
        }

        if (manufactory == null) {
            manufactory = "";
        }

        if (model == null) {
            model = "";
        }

        if (osVer == null) {
            osVer = "";
        }
        if (osVerInt == null) {
            osVerInt = "";
        }

        if (phoneNumber == null) {
            phoneNumber = "0";
        }

        if (ipAddr == null) {
            ipAddr = "";
        }

        if (hostName == null) {
            hostName = "";
        }

        if (deviceName == null) {
            deviceName = "";
        }

        if (advertis == null) {
            advertis = "";
        }

        if (mobileNetType == null) {
            mobileNetType = "";
        }

        if (wifiBSSID == null) {
            wifiBSSID = "";
        }

        if (netType == null) {
            netType = "";
        }

        if (cpuABI == null) {
            cpuABI = "";
        }

        if (country == null) {
            country = "";
        }

        if (carrier == null) {
            carrier = "";
        }

        if (language == null) {
            language = "";
        }
        if (simOperator == null) {
            simOperator = "";
        }

        if (networkOperator == null) {
            networkOperator = "";
        }

        if (romInfo == null) {
            romInfo = "";
        }

        if (baseBand == null) {
            baseBand = "";
        }

        if (cpuDescription == null) {
            cpuDescription = "";
        }

        if (cpuImplementor == null) {
            cpuImplementor = "";
        }

        if (apnName == null) {
            apnName = "";
        }

        if (apnMcc == null) {
            apnMcc = "";
        }

        if (apnMnc == null) {
            apnMnc = "";
        }
        if (upid == null) {
            upid = "";
        }

        if (simId == null) {
            simId = "";
        }

        if (androidId == null) {
            androidId = "";
        }
        if (serialId == null) {
            serialId = "";
        }
    }

    /**
     * Re-runs the full collection on this instance. Fields that init does not assign, such as
     * upid, hostName, deviceName, advertis and kernBootTime, keep their values, and apnProxy stays
     * true once set.
     */
    public void update(Context context) {
        init(context);
        check();
    }

    /**
     * 获取网络类型名称
     */
    public static String getNetworkType(Context context) {
        // Without READ_PHONE_STATE the result is an empty string, whereas an out-of-range type
        // index gives "UNKNOWN".
        String netType = "";
        try {
            // Indexed by TelephonyManager's network type code: 13 gives "LTE", 15 gives "HSPAP",
            // and a code such as 20, past the end, falls back to entry 0.
            String[] netTypes = {"UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT", "HSDPA",
                    "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD", "HSPAP"};
            if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                TelephonyManager sTelManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                int index = sTelManager.getNetworkType();
                netType = index < 0 || index >= netTypes.length ? netTypes[0] : netTypes[index];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return netType;
    }

    /**
     * 获取外存空间大小
     */
    public static int[] getSDCardMemory(Context context) {
        // Returns {0, 0} when external storage is not mounted.
        int[] sdCardSizes = new int[2];
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File sdcardDir = Environment.getExternalStorageDirectory();
            StatFs sf = null;
            int sdCardSize = 0;
            int sdAvailSize = 0;
            try {
                sf = new StatFs(sdcardDir.getPath());
                // Converts block size into 512-byte units, so the products count 512-byte units
                // and halving gives KB. For example, 4096-byte blocks give 8 units; 1000000 blocks
                // give 8000000 units, or 4000000 KB. A block size under 512 yields 0.
                int blockSize = sf.getBlockSize() / 512;
                int blockCount = sf.getBlockCount();
                int availBlocks = sf.getAvailableBlocks();
                sdCardSize = blockSize * blockCount;
                sdAvailSize = blockSize * availBlocks;
            } catch (Exception e) {

            }
            // If StatFs throws, both sizes stay 0 and the halving keeps them 0.
            sdCardSizes[0] = (sdCardSize / 2);
            sdCardSizes[1] = (sdAvailSize / 2);
        }
        return sdCardSizes;

    }

    /**
     * 获取手机内存
     */
    @SuppressWarnings("deprecation")
    public static int[] getMobileStorage() {
        // Same arithmetic as getSDCardMemory, applied to the data partition: blocks times 512-byte
        // units per block, then halved to KB; any exception gives {0, 0}.
        int[] mobileSizes = new int[2];
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
            int blockSize = (stat.getBlockSize() / 512);
            mobileSizes[0] = stat.getBlockCount() * blockSize / 2;
            mobileSizes[1] = stat.getAvailableBlocks() * blockSize / 2;

        } catch (Exception e) {
            mobileSizes[0] = 0;
            mobileSizes[1] = 0;
        }
        return mobileSizes;
    }

    /**
     * 获取ip地址
     */
    public static String getIpAddress() {
        // Returns the first non-loopback address in enumeration order, which may be IPv4 or IPv6
        // text; returns null when there is none or a SocketException occurs.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * get cpu info
     */
    public static String[] getCpuInfo() {
        // Four slots are allocated but only three patterns exist, so the last slot is always null.
        String[] info = new String[4];
        // The patterns are case-sensitive, and group 1 captures the text after the colon; for the
        // variant line only the digits after 0x are kept, so "CPU variant : 0x2" gives "2".
        String[] TAGS = new String[]{"Processor\\s*:\\s*(.*)", "CPU\\s*variant\\s*:\\s*0x(.*)",
                "Hardware\\s*:\\s*(.*)"};

        BufferedReader br = null;
        try {
            List<String> texts = new ArrayList<String>();
            br = new BufferedReader(new FileReader("/proc/cpuinfo"), 1024);
            String line = "";
            while ((line = br.readLine()) != null) {
                texts.add(line);
            }
            int textsSize = texts.size();

            // The whole file is buffered first so that each pattern scans every line
            // independently; the first matching line wins for each tag.
            for (int i = 0; i < TAGS.length; ++i) {
                Pattern pattern = Pattern.compile(TAGS[i]);
                for (int j = 0; j < textsSize; ++j) {
                    Matcher matcher = pattern.matcher(texts.get(j));
                    if (matcher.find()) {
                        info[i] = matcher.toMatchResult().group(1);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return info;
    }

    /**
     * get cpu max frequency
     */
    public static float getMaxCpuFreq() {
        // Starts a cat process on cpu0's cpuinfo_max_freq, whose value the kernel writes in kHz;
        // for example "1804800" gives 1804800.0, and an empty result or any exception gives 0.
        Process process = null;
        try {
            String result = "";
            ProcessBuilder builder = new ProcessBuilder(new String[]{"/system/bin/cat",
                    "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"});
            process = builder.start();
            InputStream stdIn = process.getInputStream();
            // A freshly allocated buffer is zero-filled, so after a single short read its tail
            // decodes as NUL characters; trim removes these along with the newline, since it
            // strips everything up to U+0020.
            byte[] re = new byte[24];
            while (stdIn.read(re) != -1) {
                result = result + new String(re);
            }
            stdIn.close();
            result = result.trim();
            if (TextUtils.isEmpty(result)) {
                return 0;
            } else {
                return Float.parseFloat(result.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // destroy also closes the process's streams
            if (process != null) {
                process.destroy();
            }
        }
        return 0;

    }

    /**
     * get cpu name
     */
    public static String getCpuName() {
        // Takes the first line of /proc/cpuinfo and returns the text after the first colon
        // followed by whitespace. A line without that separator throws an index error, which is
        // caught and gives null; check does not default this field.
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text = br.readLine();
            br.close();
            return text.split(":\\s+", 2)[1];
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * get cpu number
     */
    public static int getNumCores() {
        // Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Check if filename is "cpu", followed by a single digit
                // number
                if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            // Return the number of cores (virtual CPU devices)
            return files.length;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * 返回读取内存的大小, 单位KB
     */
    public static int getTotalMemory(Context context) {
        // Reads the first line of /proc/meminfo, such as "MemTotal:  3882000 kB". Splitting on
        // whitespace puts the number at index 1. Only IOException is caught here, and it leaves 0.
        int memSize = 0;
        try {
            FileReader localFileReader = new FileReader("/proc/meminfo");
            BufferedReader localBufferedReader = new BufferedReader(localFileReader, 8192);
            String memTotal = localBufferedReader.readLine().split("\\s+")[1];
            memSize = Integer.valueOf(memTotal);
            localBufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return memSize;
    }

    /**
     * 返回可用内存大小,单位KB
     */
    public static int getAvailMemory(Context context) {
        // availMem is in bytes, and dividing by 1024 gives KB: 2147483648 gives 2097152.
        int memSize = 0;
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            float availMem = ((float) mi.availMem / 1024);
            memSize = (int) availMem;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return memSize;
    }

    /**
     * 是否是模拟器
     */
    public static boolean isEmulator(TelephonyManager tm) {
        if (Build.VERSION.SDK_INT >= 29) {
            return false;
        }

        String imei = null;
        try {
            imei = tm.getDeviceId();
            if (imei != null && imei.equals("000000000000000")) {
                return true;
            }
            return (Build.MODEL.equals("sdk")) || (Build.MODEL.equals("google_sdk"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 获取运营商
     */
    public static String getCarrier(Context context) {
        // Returns the network operator name only when READ_PHONE_STATE is granted, and an empty
        // string otherwise or on error; a null from TelephonyManager is later fixed by check.
        try {
            if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                TelephonyManager sTelManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                return sTelManager.getNetworkOperatorName();
            }
        } catch (Exception e) {

            e.printStackTrace();

        }
        return "";
    }

    /**
     * checkCallingOrSelfPermission grants the permission if either this process or the IPC caller
     * holds it.
     */
    public static boolean hasPermission(Context context, String permission) {
        return (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns TelephonyManager's SIM operator code with the same permission gate and empty-string
     * fallback as getCarrier.
     */
    public static String getSimOperator(Context context) {
        try {
            if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                TelephonyManager sTelManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                return sTelManager.getSimOperator();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same gate and fallback as getSimOperator, but reports the registered network's operator
     * code.
     */
    public static String getNetworkOperator(Context context) {
        try {
            if (hasPermission(context, "android.permission.READ_PHONE_STATE")) {
                TelephonyManager sTelManager = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                return sTelManager.getNetworkOperator();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Always returns an empty string, so wifiBSSID is always empty after init.
     */
    public static String getWifiAPMacAddress(Context context) {
        return "";
    }

    /**
     * 从文件中读取内容
     */
    public static String getSpecifiedFileContent(String fileFullPath) {
        // Reads the whole file in 1024-char chunks; on failure it returns whatever was read so
        // far, or an empty string if opening failed.
        String result = "";
        BufferedReader reader = null;
        try {
            char[] buf = new char[1024];
            int nRead = 0;
            reader = new BufferedReader(new FileReader(fileFullPath), 1024);
            while ((nRead = reader.read(buf, 0, buf.length)) != -1) {
                result += new String(buf, 0, nRead);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Always returns 0, so batteryCapacity is always 0 after init.
     */
    public static int getBatteryCapacity() {
        return 0;
    }

    /**
     * Calls the static method android.os.SystemProperties.get(String) through reflection, which is
     * why invoke receives null as the target; any reflection or invocation failure yields
     * "unknown".
     */
    public String getBaseBand() {
        String versionString = "";
        Class<?> sSystemProperties;
        try {
            sSystemProperties = Class.forName("android.os.SystemProperties");
            Class<?>[] partypes = new Class[1];
            partypes[0] = String.class;
            Method getProperty = sSystemProperties.getDeclaredMethod("get", partypes);

            Object[] arglist = new Object[1];
            arglist[0] = "gsm.version.baseband";
            versionString = (String) getProperty.invoke(null, arglist);
        } catch (Exception e) {
            e.printStackTrace();
            versionString = "unknown";
        }
        return versionString;
    }

    /**
     * Queries the preferred-APN row only if this process or the caller holds read permission on
     * that URI, and reads the first row only. A missing column makes getColumnIndex return -1, so
     * getString throws; the catch leaves any earlier fields already set.
     */
    public void setApnInfo(Context context) {

        Uri uri = Uri.parse("content://telephony/carriers/preferapn");
        int canRead = context.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (canRead == PackageManager.PERMISSION_GRANTED) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        apnName = cursor.getString(cursor.getColumnIndex("apn"));
                        apnMcc = cursor.getString(cursor.getColumnIndex("mcc"));
                        apnMnc = cursor.getString(cursor.getColumnIndex("mnc"));
                        String proxy = cursor.getString(cursor.getColumnIndex("proxy"));
                        // A proxy that is null, empty or only whitespace leaves apnProxy
                        // unchanged.
                        if (proxy != null && !"".equalsIgnoreCase(proxy.trim())) {
                            apnProxy = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Tries the network interface lookup first, then the sysfs files, then clears a result equal
     * to the constant below. macStr starts empty, so the first lookup always runs.
     */
    public static String getMacAddress(Context context) {
        String macStr = "";
        try {
            if (TextUtils.isEmpty(macStr)) {
                macStr = getMacAddressByNetworkInterface(context);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (TextUtils.isEmpty(macStr)) {
            macStr = getMacAddressBySysFile(context);
        }

        if ("02:00:00:00:00:00".equals(macStr)) {
            macStr = "";
        }

        return macStr;
    }

    /**
     * Tries the three paths in order and returns the first non-empty first line; returns null when
     * none yields text.
     */
    private static String getMacAddressBySysFile(Context context) {
        try {
            String[] sysFiles = new String[]{"/sys/class/net/wlan0/address", "/sys/class/net/eth0/address",
                    "/sys/devices/virtual/net/wlan0/address"};
            for (String sysPath : sysFiles) {
                String macStr = readStringFromFile(sysPath);
                if (!TextUtils.isEmpty(macStr)) {
                    return macStr;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns only the first line, or null when the file is empty or cannot be read.
     */
    private static String readStringFromFile(String path) {
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(path);
            br = new BufferedReader(fr, 1024);
            return br.readLine();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (Throwable t) {
                }
            }
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable t) {
                }
            }
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    private static String getMacAddressByNetworkInterface(Context context) throws Throwable {
        // The first interface named wlan0 or eth0 in enumeration order decides the result; if it
        // has no hardware address, null is returned without checking the other interface.
        Enumeration enu = NetworkInterface.getNetworkInterfaces();
        while (enu.hasMoreElements()) {
            NetworkInterface netface = (NetworkInterface) enu.nextElement();
            if ("wlan0".equals(netface.getName()) || "eth0".equals(netface.getName())) {
                byte[] bytes = netface.getHardwareAddress();
                if (bytes == null || bytes.length == 0) {
                    return null;
                }
                StringBuilder builder = new StringBuilder();
                // Each byte becomes two uppercase hex digits plus a colon; for example, bytes 0x0A
                // and 0x1B give "0A:1B:", trimming gives "0A:1B", and lowercasing gives "0a:1b".
                for (byte b : bytes) {
                    builder.append(String.format("%02X:", b));
                }
                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }

                return builder.toString().toLowerCase(Locale.getDefault());
            }
        }

        return null;
    }

    @Override
    public String toString() {
        // Includes only four fields, without any of the identifiers.
        return "DeviceInfo [mid=" + mid + ", model=" + model + ", osVer=" + osVer + ", brand=" + brand + "]";
    }

    /**
     * On API 29 and above it returns null and leaves imsi, imei, simId and isEmulator unchanged.
     * Otherwise an exception stops at the failing call, so fields after it keep their old values;
     * the return value is the current imei.
     */
    public String initImei(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            imsi = tm.getSubscriberId();
            imei = tm.getDeviceId();
            simId = tm.getSimSerialNumber();
            isEmulator = isEmulator(tm) ? 1 : 0;
        } catch (Exception e) {
            Logger.i("\u6ca1\u6709\u6743\u9650 ---READ_PHONE_STATE");
        }
        return imei;
    }

}
