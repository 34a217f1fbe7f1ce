/*
 * Keeps app settings in static mutable fields and persists part of them to an INI file, Config.ini
 * in section "System", through ini4j and IniFileUtil. init should run first with a Context so the
 * storage root points at the app's external files folder. getConfigDirPath and getConfigFile
 * create the folder and an empty file on demand. loadFromFile copies stored values into the fields
 * and saveToFile writes them back. The two URL builders combine the host and web port into HTTP
 * addresses.
 */
package cn.tordavia.ziiandonx.service;

import android.content.Context;
import android.os.Environment;

import cn.tordavia.ziiandonx.util.IniFileUtil;
import cn.tordavia.ziiandonx.util.StringUtil;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

/**
 * 获取配置,同步配置到文件
 */
public class ConfigService {

    public static final String DIRECTORY_NAME = "ZiiAndonX_V2_App";
    public static final String INI_FILE_NAME_CONFIG = "Config.ini";
    public static final String INI_SECTION_NAME_SYSTEM = "System";

    /**
     * The initializer points at shared external storage. init later replaces this with the
     * app-specific folder, so paths built before init differ from those built after.
     */
    public static String STORAGE_DIRECTORY_PATH = Environment.getExternalStorageDirectory().getPath();

    /**
     * Upgrade_Check, the two admin header fields and Photo_Quality_High/Low are not read or
     * written by loadFromFile or saveToFile, so they keep their code values on every run. The
     * other nine fields are persisted.
     */
    public static boolean Privacy_Agreed = false;        //用户同意隐私
    public static boolean Upgrade_Check = true;         //升级包自动检测开关
    public static String Server_Admin_Head_Key = "TORDAVIA_ADMIN";     //管理员权限下载头key
    public static String Server_Admin_Head_Value = "YOUR_ADMIN_HEAD_VALUE";      //管理员权限下载头value
    public static String Server_Host = "203.0.113.10";              //服务器IP(域名)
    public static int Server_Web_Port = 802;              //服务器网站端口
    public static int Server_Message_Port = 1804;          //服务器即时通信端口
    public static boolean Photo_Quality_High_Selected = false;  //拍照高清选中
    public static int Photo_Quality_High = 100;
    public static int Photo_Quality_Low = 33;
    public static String Push_Device_Token = "";        //推送设备token
    public static String Push_Getui_CID = "";           //个推CID

    public static String Login_Token = "";
    public static String Login_Account = "";

    //初始化
    public static void init(Context context) {
        // 获取APP外部的私有路径
        File externalFilesDir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable. Mapping null to ""
        // lets the isEmpty check below handle both cases with one fallback.
        STORAGE_DIRECTORY_PATH = (externalFilesDir == null) ? "" : externalFilesDir.getPath();
        // Falls back to shared external storage when the app directory is unavailable.
        if (StringUtil.isEmpty(STORAGE_DIRECTORY_PATH)) {
            STORAGE_DIRECTORY_PATH = Environment.getExternalStorageDirectory().getPath();
        }
    }

    //获取配置文件夹
    public static String getConfigDirPath() {
        // For a root R this yields R + "/ZiiAndonX_V2_App". The folder and any missing parents are
        // created on each call where they are absent.
        String path = STORAGE_DIRECTORY_PATH + "/" + DIRECTORY_NAME;
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    //获取配置文件
    public static File getConfigFile() throws IOException {
        String path = getConfigDirPath() + "/" + INI_FILE_NAME_CONFIG;
        File iniFile = new File(path);
        if (!iniFile.exists()) {
            // An empty new file lets Wini parse it as an INI with no sections, so the first load
            // and save work on a fresh install.
            iniFile.createNewFile();
        }
        return iniFile;
    }

    //从文件读取配置数据并赋值
    public static void loadFromFile() {
        try {
            File configFile = getConfigFile();
            Wini ini = new Wini(configFile);

            // Each call passes the field's current value as the last argument. That value's type
            // (boolean, String or int) picks the IniFileUtil overload, and the result is assigned
            // back to the same field.
            Privacy_Agreed = IniFileUtil.getValue(ini, INI_SECTION_NAME_SYSTEM, "Privacy_Agreed", Privacy_Agreed);
            Server_Host = IniFileUtil.getValue(ini, INI_SECTION_NAME_SYSTEM, "Server_Host", Server_Host);
            Server_Web_Port = IniFileUtil.getValue(ini, INI_SECTION_NAME_SYSTEM, "Server_Web_Port", Server_Web_Port);
            Server_Message_Port = IniFileUtil.getValue(ini, INI_SECTION_NAME_SYSTEM, "Server_Message_Port", Server_Message_Port);
            Photo_Quality_High_Selected = IniFileUtil.getValue(ini, INI_SECTION_NAME_SYSTEM, "Photo_Quality_High_Selected", Photo_Quality_High_Selected);
            Push_Device_Token = IniFileUtil.getValue(ini, INI_SECTION_NAME_SYSTEM, "Push_Device_Token", Push_Device_Token);
            Push_Getui_CID = IniFileUtil.getValue(ini, INI_SECTION_NAME_SYSTEM, "Push_Getui_CID", Push_Getui_CID);

            Login_Token = IniFileUtil.getValue(ini, INI_SECTION_NAME_SYSTEM, "Login_Token", Login_Token);
            Login_Account = IniFileUtil.getValue(ini, INI_SECTION_NAME_SYSTEM, "Login_Account", Login_Account);
        } catch (IOException e) {
            // On an IOException, fields assigned before the failure keep their new values and the
            // rest keep their old ones.
            e.printStackTrace();
        }
    }

    //将配置值存储到文件
    public static void saveToFile() {

        try {
            File configFile = getConfigFile();
            // Loading the existing file first means keys in the file other than these nine are
            // kept when store rewrites it.
            Wini ini = new Wini(configFile);

            IniFileUtil.setValue(ini, INI_SECTION_NAME_SYSTEM, "Privacy_Agreed", Privacy_Agreed);
            IniFileUtil.setValue(ini, INI_SECTION_NAME_SYSTEM, "Server_Host", Server_Host);
            IniFileUtil.setValue(ini, INI_SECTION_NAME_SYSTEM, "Server_Web_Port", Server_Web_Port);
            IniFileUtil.setValue(ini, INI_SECTION_NAME_SYSTEM, "Server_Message_Port", Server_Message_Port);
            IniFileUtil.setValue(ini, INI_SECTION_NAME_SYSTEM, "Photo_Quality_High_Selected", Photo_Quality_High_Selected);
            IniFileUtil.setValue(ini, INI_SECTION_NAME_SYSTEM, "Push_Device_Token", Push_Device_Token);
            IniFileUtil.setValue(ini, INI_SECTION_NAME_SYSTEM, "Push_Getui_CID", Push_Getui_CID);

            IniFileUtil.setValue(ini, INI_SECTION_NAME_SYSTEM, "Login_Token", Login_Token);
            IniFileUtil.setValue(ini, INI_SECTION_NAME_SYSTEM, "Login_Account", Login_Account);

            // Without store the setValue calls change only the in-memory Wini. store writes to the
            // file it was loaded from.
            ini.store();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取服务器基本的访问路径
     */
    public static String getServerBaseUrl() {
        String url = "";
        url += "http://";
        url += Server_Host;
        url += ":";
        url += Server_Web_Port;
        url += "/";
        return url;
    }

    /**
     * 获取服务器Html打包页面的访问路径
     */
    public static String getServerAppUrl() {
        String url = "";
        url += getServerBaseUrl();
        url += "view/app/index.html";
        return url;
    }

}
