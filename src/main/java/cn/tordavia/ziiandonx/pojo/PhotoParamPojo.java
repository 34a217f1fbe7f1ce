/*
 * Carries the four string parameters of a photo request: the upload URL, the name and value of one
 * extra form field, and the camera type. Each starts empty. The same four keys, uploadUrl,
 * fieldName, fieldValue and cameraType, appear in the JSON that PhotoActivityTest passes to
 * requestPhotoUpload.
 */
package cn.tordavia.ziiandonx.pojo;

/**
 * Web页面请求拍照上传的参数
 */
public class PhotoParamPojo {

    /**
     * A path relative to the server: in PhotoActivityTest "service/photo/upload" arrives at the
     * server as /service/photo/upload.
     */
    private String uploadUrl = "";
    private String fieldName = "";
    private String fieldValue = "";
    private String cameraType = "";

    /*----get/set----*/
    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldValue() {
        return fieldValue;
    }

    public void setFieldValue(String fieldValue) {
        this.fieldValue = fieldValue;
    }

    public String getCameraType() {
        return cameraType;
    }

    public void setCameraType(String cameraType) {
        this.cameraType = cameraType;
    }

}
