package cn.tordavia.ziiandonx;

/**
 * 自动生成的构建配置类
 * 包含应用的版本信息、构建类型等配置
 */
public final class BuildConfig {
    /** 是否为调试模式 */
    public static final boolean DEBUG = false;
    /** 应用程序包名 */
    public static final String APPLICATION_ID = "cn.tordavia.ziiandonx";
    /** 应用版本名称 */
    public static final String VERSION_NAME = "5.8.9";
    /** 应用版本代码 */
    public static final int VERSION_CODE = 50809;
    /** 构建类型 */
    public static final String BUILD_TYPE = "release";
    /** 服务器地址 */
    public static final String SERVER_URL = "https://restapi.getui.com/";
}
