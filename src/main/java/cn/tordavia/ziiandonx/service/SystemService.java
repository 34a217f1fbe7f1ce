/*
 * Holds shared keys and codes used when passing data between screens. It also fetches the system
 * model and an APK URL from the server over HTTP. Both fetch methods send a blocking GET with the
 * admin header and return null on any failure or non-2xx status. The static helpers compare
 * version text taken from an APK file name with BuildConfig.VERSION_NAME to decide whether an
 * update exists.
 */
package cn.tordavia.ziiandonx.service;

import android.util.Log;

import cn.tordavia.ziiandonx.BuildConfig;
import cn.tordavia.ziiandonx.model.ResponseModel;
import cn.tordavia.ziiandonx.model.SystemModel;
import cn.tordavia.ziiandonx.util.StringUtil;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SystemService {

    private static SystemService bean = null;

    private String Tag = "SystemService";
    private OkHttpClient client = new OkHttpClient();
    private ObjectMapper jsonMapper = new ObjectMapper();

    public static final boolean FUNCTION_ENABLE_Web_Error = true;
    public static final String DATA_KEY_Web_Error_Title = "Web_Error_Title";
    public static final String DATA_KEY_Web_Error_Url = "Web_Error_Url";
    public static final String DATA_KEY_Web_Error_Code = "Web_Error_Code";
    public static final String DATA_KEY_Web_Error_Content = "Web_Error_Content";

    public static final int FUNCTION_TYPE_Web_Error = 501;// 网络通信异常处理
    public static final int FUNCTION_TYPE_Start_Config = 101;
    public static final int FUNCTION_TYPE_Config_Start = 111;
    public static final int FUNCTION_TYPE_NONE = 0;

    public static final String FUNCTION_TYPE_KEY = "FUNCTION_TYPE";
    public static final String DATA_KEY_Scan_Result = "SCAN_RESULT";
    public static final String DATA_KEY_Photo_Result = "PHOTO_RESULT";

    public static final String DATA_KEY_Photo_Param_CameraType = "Photo_PARAM_CameraType";
    public static final String DATA_KEY_Photo_Param_FieldName = "PHOTO_PARAM_FieldName";
    public static final String DATA_KEY_Photo_Param_FieldValue = "PHOTO_PARAM_FieldValue";
    public static final String DATA_KEY_Photo_Param_UploadUrl = "PHOTO_PARAM_UploadUrl";

    public static final int REQUEST_CODE_PERMISSION = 10000;

    public static final String DATA_KEY_Permission_Values = "KEY_PERMISSION_VALUES";
    public static final String DATA_KEY_Permission_Result = "KEY_PERMISSION_RESULT";
    public static final String DATA_KEY_Permission_Description = "KEY_PERMISSION_DESCRIPTION";


    /**
     * A public static slot shared across the app; nothing in this class assigns it.
     */
    public static SystemModel SystemModel = null;

    private TypeReference<ResponseModel<SystemModel>> modelTypeReference = new TypeReference<ResponseModel<SystemModel>>() {
    };
    private TypeReference<ResponseModel<String>> stringTypeReference = new TypeReference<ResponseModel<String>>() {
    };

    private SystemService() {
        // Unknown JSON fields in replies are ignored instead of failing the parse.
        this.jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static SystemService getInstance() {
        if (bean == null) {
            bean = new SystemService();
        }
        return bean;
    }

    /**
     * Sends a GET to service/system/getModel under the configured base URL and parses the reply as
     * a ResponseModel of SystemModel. The result is only returned, not stored in the static
     * SystemModel field. The call blocks, so it must run off the main thread.
     */
    public ResponseModel getModelFromServer() {
        String url = ConfigService.getServerBaseUrl() + "service/system/getModel";
        ResponseModel responseModel = null;
        try {
            Request request = new Request.Builder().get().header(ConfigService.Server_Admin_Head_Key, ConfigService.Server_Admin_Head_Value).tag(this).url(url).build();
            Call call = this.client.newCall(request);
            Response response = call.execute();
            if (response.isSuccessful()) {
                responseModel = this.jsonMapper.readValue(response.body().string(), this.modelTypeReference);
            }
            response.close();
            call.cancel();
        } catch (Exception e) {
            Log.i(Tag, "网络通信异常:" + url);
            e.printStackTrace();
        }
        return responseModel;
    }

    /**
     * Follows the same request flow as getModelFromServer, but parses the payload as a
     * ResponseModel with a string payload.
     */
    public ResponseModel getApkUrlFromServer() {
        String url = ConfigService.getServerBaseUrl() + "service/system/getAppApkUrl";
        ResponseModel responseModel = null;
        try {
            Request request = new Request.Builder().get().header(ConfigService.Server_Admin_Head_Key, ConfigService.Server_Admin_Head_Value).tag(this).url(url).build();
            Call call = this.client.newCall(request);
            Response response = call.execute();
            if (response.isSuccessful()) {
                responseModel = this.jsonMapper.readValue(response.body().string(), this.stringTypeReference);
            }
            response.close();
            call.cancel();
        } catch (Exception e) {
            Log.i(Tag, "网络通信异常:" + url);
            e.printStackTrace();
        }
        return responseModel;
    }

    /**
     * Reports an update whenever the last underscore-separated part of the file name differs,
     * ignoring case, from VERSION_NAME plus ".apk", so an older file also counts as new. With
     * VERSION_NAME 2.0.0, a URL ending in ziiandonx_v2.0.0.apk gives false through the endsWith
     * check, and one ending in ziiandonx_v2.0.1.apk gives true.
     */
    public static boolean hadNewApk(String url) {
        boolean result = false;
        if (url.toLowerCase().endsWith((BuildConfig.VERSION_NAME + ".apk").toLowerCase())) {
            // 相同版本的,认为没有升级
            result = false;
        } else {
            String[] array = StringUtil.getFileNameFromUrl(url).split("_");
            // split drops trailing empty strings, so the array is empty only when the file name is
            // made of underscores alone. That case reports no update.
            if (array.length > 0) {
                String description = array[array.length - 1];
                if (description.toLowerCase().equals((BuildConfig.VERSION_NAME + ".apk").toLowerCase())) {
                    // 相同版本的,认为没有升级
                    result = false;
                } else {
                    // 不相同的,认为已有升级
                    result = true;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Strips the last underscore part down to its version and compares it numerically with
     * VERSION_NAME. For example, ziiandonx_v2.0.1.apk gives 2.0.1, which is 20001. With
     * VERSION_NAME 2.0.0 (20000) the result is true, and an equal or lower version gives false.
     */
    public static boolean checkNeedUpgrade(String url) {
        String description = SystemService.getNewApkName(url);
        // replaceAll takes regexes, so the dot in ".txt" and ".apk" matches any character. Every
        // "v" is removed, not just a leading one.
        description = description.toLowerCase().replaceAll("v", "").replaceAll(".txt", "").replaceAll(".apk", "");
        //ziiandonx_v2.0.0.apk
        //ziiandonx_v2.0.0.txt
        int newVersion = SystemService.getApkVersionInt(description);
        int oldVersion = SystemService.getApkVersionInt(BuildConfig.VERSION_NAME);
        return oldVersion < newVersion;
    }

    /**
     * Packs major, minor and patch into major*10000 + minor*100 + patch, so 1.2.3 gives 10203, and
     * parts after the third are ignored. Fewer than three parts, or a part that is not a number,
     * gives 0. Parts of 100 or more spill into the next place: 1.100.0 and 2.0.0 both give 20000.
     */
    public static int getApkVersionInt(String version) {
        int versionInt = 0;
        try {
            String[] array = version.split("\\.");
            if (array.length >= 3) {
                versionInt = versionInt + Integer.parseInt(array[0]) * 100 * 100;
                versionInt = versionInt + Integer.parseInt(array[1]) * 100;
                versionInt = versionInt + Integer.parseInt(array[2]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            versionInt = 0;
        }
        return versionInt;
    }

    /**
     * Returns the last underscore-separated part of the file name, or the whole name when it has
     * no underscore. It returns an empty string when the name is only underscores.
     */
    public static String getNewApkName(String url) {
        String[] array = StringUtil.getFileNameFromUrl(url).split("_");
        if (array.length > 0) {
            return array[array.length - 1];
        } else {
            return "";
        }
    }
}
