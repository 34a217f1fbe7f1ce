/*
 * Plain mutable holder of system settings with no logic or validation. Every field starts with a
 * usable default so a new instance can be shown before any setter runs: the id is 0, the code and
 * executable fields are empty, the display texts are preset, and both flags are false.
 */
package cn.tordavia.ziiandonx.model;

/**
 * 系统配置类
 */
public class SystemModel {

    private long id = 0;
    private String code = "";
    /**
     * The name, company and remark defaults are returned until the matching setter overwrites
     * them.
     */
    private String name = "智能Andon生产管控平台";
    private String company = "示例公司";
    private String remark = "助力制造企业能力提升";

    /**
     * The four version and executable strings start empty rather than null, so callers can
     * concatenate or compare them right away.
     */
    private String versionName = "";
    private String exeFileName = "";
    private String exeFilePath = "";
    private String exeRunPath = "";

    /**
     * Both flags start false and change only through their setters.
     */
    private boolean active = false;
    private boolean hadAppHtml = false;

    /*----get/set----*/
    public long getId() {
        return id;
    }

    /**
     * Setters store whatever is passed, including null, without checks.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getExeFileName() {
        return exeFileName;
    }

    public void setExeFileName(String exeFileName) {
        this.exeFileName = exeFileName;
    }

    public String getExeFilePath() {
        return exeFilePath;
    }

    public void setExeFilePath(String exeFilePath) {
        this.exeFilePath = exeFilePath;
    }

    public String getExeRunPath() {
        return exeRunPath;
    }

    public void setExeRunPath(String exeRunPath) {
        this.exeRunPath = exeRunPath;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isHadAppHtml() {
        return hadAppHtml;
    }

    public void setHadAppHtml(boolean hadAppHtml) {
        this.hadAppHtml = hadAppHtml;
    }

}
