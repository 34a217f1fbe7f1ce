/*
 * Uploads a bitmap to a server as a JPEG in a multipart form POST that carries the admin header
 * from ConfigService, and parses the JSON reply into a ResponseModel with a string payload. One
 * shared instance, created on the first getInstance call, keeps a single OkHttpClient and
 * ObjectMapper for reuse across uploads.
 */
package cn.tordavia.ziiandonx.service;

import android.graphics.Bitmap;
import android.util.Log;

import cn.tordavia.ziiandonx.model.ResponseModel;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PhotoService {

    private static PhotoService bean = null;

    private String Tag = "PhotoService";

    private OkHttpClient client = new OkHttpClient();
    private ObjectMapper jsonMapper = new ObjectMapper();

    private TypeReference<ResponseModel<String>> stringTypeReference = new TypeReference<ResponseModel<String>>() {
    };


    private PhotoService() {
        // Lets replies carry fields that ResponseModel does not declare without failing the parse.
        this.jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static PhotoService getInstance() {
        if (bean == null) {
            bean = new PhotoService();
        }
        return bean;
    }

    /*
     * 上传图片到服务器
     * */
    public ResponseModel uploadImage(String url, String fieldName, String fieldValue, Bitmap bitmap, int quality) {
        // Stays null, and null is returned, when the reply status is not 2xx or any step throws,
        // such as a null bitmap or a failed parse. Callers must check for null.
        ResponseModel responseModel = null;
        try {
            // 将Bitmap转换为byte数组
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // quality goes straight to Bitmap.compress, which expects 0 to 100. The whole JPEG is
            // held in memory before it is sent.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
            byte[] imageBytes = byteArrayOutputStream.toByteArray();

            // 创建文件请求体
            RequestBody fileRequestBody = RequestBody.create(MediaType.parse("image/jpeg"), imageBytes);
            // The image goes under form field "file" with the name image.jpg, alongside one extra
            // text field built from fieldName and fieldValue.
            MultipartBody.Part filePart = MultipartBody.Part.createFormData("file", "image.jpg", fileRequestBody);

            // 创建额外的字段请求体
            MultipartBody.Part fieldPart = MultipartBody.Part.createFormData(fieldName, fieldValue);

            // 创建多部分请求体
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addPart(filePart)
                    .addPart(fieldPart)
                    .build();

            // 创建请求
            Request request = new Request.Builder()
                    .post(requestBody)
                    .header(ConfigService.Server_Admin_Head_Key, ConfigService.Server_Admin_Head_Value)
                    .url(url).build();
            // 发送请求
            Call call = this.client.newCall(request);
            // execute() is synchronous and blocks the calling thread, so this method must not run
            // on Android's main thread.
            Response response = call.execute();
            if (response.isSuccessful()) {
                responseModel = this.jsonMapper.readValue(response.body().string(), this.stringTypeReference);
            }
            // Closing the response frees the connection. This is skipped if an exception is thrown
            // before this line.
            response.close();
            call.cancel();
        } catch (Exception e) {
            Log.i(Tag, "网络通信异常:" + url);
            e.printStackTrace();
        }
        return responseModel;
    }

}
