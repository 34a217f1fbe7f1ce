/*
 * Runs a full-screen camera screen that previews one camera, takes one JPEG photo, uploads it and
 * returns the resulting URL to the calling activity. The camera starts only when the TextureView's
 * surface exists and camera permission is held. Otherwise PermissionActivity is launched, and its
 * result starts the camera later. initCamera2 picks a camera and a size, builds a JPEG ImageReader
 * and opens the device, whose onOpened callback starts the preview session. The photo button
 * replaces the preview session with a repeating session aimed at the ImageReader. The first
 * decoded frame is rotated, kept in cameraCaptureBitmap and uploaded on a worker thread. Success
 * finishes with the URL, cancelling finishes with an empty string, and a failed upload re-enables
 * the button.
 */
package cn.tordavia.ziiandonx.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.model.ResponseModel;
import cn.tordavia.ziiandonx.service.ConfigService;
import cn.tordavia.ziiandonx.service.PhotoService;
import cn.tordavia.ziiandonx.service.SystemService;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The uploading flag and cameraCaptureBitmap together hold the capture state that the button, the
 * image listener and the upload thread all read and write.
 */
public class PhotoActivity extends AppCompatActivity {
    private final static String Tag = "PhotoActivity";
    /**
     * Compared against cameraType lower-cased, so "Front" also selects a front lens; any other
     * value, including an empty one, selects a lens that is not front-facing.
     */
    private final static String CameraType_Front = "front";

    //Controls
    private TextView tvCameraSize;
    private TextView btnTakePhoto;
    private TextView btnCancel;
    private TextureView cameraTextureView;

    //Input parameters
    private boolean uploading = false;
    /**
     * Path appended to ConfigService.getServerBaseUrl() to form the upload address; it and the
     * three fields below are overwritten in onCreate from the intent extras.
     */
    private String uploadUrl = "";
    private String fieldName = "";
    private String fieldValue = "";
    private String cameraType = "";
    /**
     * Set from the response body after a successful upload and returned to the caller under
     * DATA_KEY_Photo_Result.
     */
    private String uploadResultUrl = "";

    //Variables
    private Context context;
    /**
     * Created on the main thread in onCreate, so runnables posted to it from the upload thread
     * change views and finish the activity on the UI thread.
     */
    private Handler handler;
    /**
     * Last size reported by onSurfaceTextureAvailable, kept so the permission result callback can
     * start the camera after a grant.
     */
    private int cameraTextureWidth;
    private int cameraTextureHeight;
    private CameraManager cameraManager;
    private ActivityResultLauncher permissionLauncher;



    //Camera2
    private String cameraID;
    private Size cameraPreviewSize;
    private Surface cameraSurface;
    private SurfaceTexture cameraSurfaceTexture;
    private CameraDevice cameraDevice;
    /**
     * JPEG reader holding at most one image; its surface is the only target of the capture
     * session.
     */
    private ImageReader cameraImageReader;
    /**
     * Stays null until the first captured frame is decoded. Once set, later frames from the
     * repeating capture are dropped, until the photo button clears it for a new photo.
     */
    private Bitmap cameraCaptureBitmap;

    /**
     * Preview and capture sessions are never active together, because creating the capture session
     * on the same device closes the preview session.
     */
    private CameraCaptureSession cameraPreviewSession;
    private CaptureRequest.Builder cameraPreviewRequestBuilder;
    private CaptureRequest cameraPreviewRequest;

    private CameraCaptureSession cameraCaptureSession;
    private CaptureRequest.Builder cameraCaptureRequestBuilder;
    private CaptureRequest cameraCaptureRequest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        Window window = this.getWindow();
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);


        //Get intent parameters
        Intent intent = this.getIntent();
        this.uploadUrl = intent.getStringExtra(SystemService.DATA_KEY_Photo_Param_UploadUrl);
        this.fieldName = intent.getStringExtra(SystemService.DATA_KEY_Photo_Param_FieldName);
        this.fieldValue = intent.getStringExtra(SystemService.DATA_KEY_Photo_Param_FieldValue);
        this.cameraType = intent.getStringExtra(SystemService.DATA_KEY_Photo_Param_CameraType);

        this.context = this;
        this.handler = new Handler();

        //Permission request launcher
        this.permissionLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // The launcher is started only by startRequestPermission, and PermissionActivity
                // reports the outcome as a boolean extra.
                Intent intent = result.getData();
                boolean granted = intent.getBooleanExtra(SystemService.DATA_KEY_Permission_Result, false);

                if(granted){
                    Log.i(Tag,"权限申请成功");
                    // If the grant arrives before the surface exists, nothing starts here;
                    // onSurfaceTextureAvailable starts the camera later, when its permission check
                    // passes.
                    if(cameraTextureWidth>0 && cameraTextureHeight>0){
                        initCamera2(cameraTextureWidth,cameraTextureHeight);
                    }
                }
                else{
                    Log.i(Tag, "权限申请失败");
                    // A refusal ends the activity with the same empty result as a cancel.
                    doCancel();
                }
            }
        });


        this.tvCameraSize = this.findViewById(R.id.photo_tv_camera_size);
        this.cameraTextureView = this.findViewById(R.id.photo_ttv_camera_view);
        this.cameraTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                cameraTextureWidth = width;
                cameraTextureHeight = height;

                // checkRequestPermission launches the permission screen when needed and returns
                // false, so initCamera2 then runs from the launcher callback instead.
                if(checkRequestPermission() && cameraTextureWidth>0 && cameraTextureHeight>0){
                    initCamera2(cameraTextureWidth,cameraTextureHeight);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Releases the device first, then the reader it wrote into, then the preview
                // Surface that wraps this texture.
                if(null!=cameraDevice){
                    Log.i(Tag,"关闭相机");
                    cameraDevice.close();
                }
                if(null!=cameraImageReader){
                    cameraImageReader.close();
                }
                if(null!=cameraSurface){
                    cameraSurface.release();
                }

                // Returning true tells TextureView to release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });


        this.btnTakePhoto = this.findViewById(R.id.photo_btn_take_photo);
        this.btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap during an upload only clears the flag, and the capture and upload already
                // under way go on.
                if(uploading){
                    //Reset the uploading flag
                    uploading=false;
                    return;
                }

                uploading=true;
                // A new photo replaces one whose upload failed.
                cameraCaptureBitmap=null;

                try {
                    //Capture image
                    cameraCaptureRequestBuilder=cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                    cameraCaptureRequestBuilder.addTarget(cameraImageReader.getSurface());

                    // A session with only the reader's surface closes the preview session, so the
                    // preview freezes while the photo is taken and uploaded.
                    cameraDevice.createCaptureSession(Arrays.asList(cameraImageReader.getSurface()), new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession session) {
                            try{
                                cameraCaptureSession=session;
                                cameraCaptureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                cameraCaptureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);

                                cameraCaptureRequest=cameraCaptureRequestBuilder.build();
                                // The repeating request keeps delivering JPEG frames;
                                // onImageAvailable keeps only the first one after
                                // cameraCaptureBitmap was cleared.
                                cameraCaptureSession.setRepeatingRequest(cameraCaptureRequest,null ,null);
                            }
                            catch (CameraAccessException ex){
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                            Toast.makeText(getApplicationContext(), "配置失败",Toast.LENGTH_SHORT).show();
                        }
                    }, null);
                }
                catch (Exception ex){
                    // E.g. the camera is not open yet: nothing is uploading.
                    uploading=false;
                    ex.printStackTrace();
                }
            }
        });


        this.btnCancel=this.findViewById(R.id.photo_btn_cancel);
        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel();
            }
        });
    }

    //Check whether the camera permission has been granted.
    private boolean checkRequestPermission(){
        int cameraPermission = ActivityCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.CAMERA);

        if (PackageManager.PERMISSION_GRANTED != cameraPermission) {
            this.startRequestPermission();
            return false;
        }
        return true;
    }

    //Go to the permission request screen.
    private void startRequestPermission(){
        String[] permissions = new String[]{Manifest.permission.CAMERA}; //必须在"权限注册 Manifest"中注册
        String description = getString(R.string.permission_request_camera);

        Intent intent = new Intent(this.context, PermissionActivity.class);
        intent.putExtra(SystemService.DATA_KEY_Permission_Values,permissions);
        intent.putExtra(SystemService.DATA_KEY_Permission_Description,description);
        this.permissionLauncher.launch(intent);
    }


    //Cancel picture taking.
    private void doCancel(){
        // RESULT_OK with an empty string under DATA_KEY_Photo_Result is how the caller learns that
        // nothing was uploaded.
        Intent intent = new Intent();
        intent.putExtra(SystemService.DATA_KEY_Photo_Result,"");
        this.setResult(RESULT_OK,intent);
        this.finish();
    }

    //Initialize the camera
    private void initCamera2(int width,int height){
        // Logs the view ratio as height*100/width, the same integer percentage that
        // choosePreviewSize aims for.
        Log.i(Tag,"相机初始化,Width:"+width+",Height:"+height+",Ratio:"+height*100/width);

        //Find the camera
        this.cameraManager = (CameraManager)getSystemService(CAMERA_SERVICE);

        try {
            String[] cameraIDs = this.cameraManager.getCameraIdList();

            // Takes the first camera whose facing matches cameraType and stops there; if none
            // matches, cameraID stays unset and the open below throws inside its try.
            for(String cameraID : cameraIDs) {
                CameraCharacteristics characteristic = this.cameraManager.getCameraCharacteristics(cameraID);

                if(this.cameraType.toLowerCase().equals(CameraType_Front)){
                    if(characteristic.get(CameraCharacteristics.LENS_FACING)!=CameraCharacteristics.LENS_FACING_FRONT){
                        continue;
                    }
                }
                else{
                    if(characteristic.get(CameraCharacteristics.LENS_FACING)==CameraCharacteristics.LENS_FACING_FRONT){
                        continue;
                    }
                }


                StreamConfigurationMap map = characteristic.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // Sizes offered for SurfaceTexture output; the chosen one is reused for the JPEG
                // reader, so preview and photo share one resolution.
                Size[] sizes = map.getOutputSizes(SurfaceTexture.class);
                this.cameraPreviewSize=this.choosePreviewSize(sizes,width,height);
                this.tvCameraSize.setText(this.cameraPreviewSize.getWidth()+"*"+this.cameraPreviewSize.getHeight());

                // With maxImages of 1, each image must be closed before the next one can be
                // acquired, which is why close runs whether or not the frame is used.
                this.cameraImageReader = ImageReader.newInstance(this.cameraPreviewSize.getWidth(),this.cameraPreviewSize.getHeight(),ImageFormat.JPEG,1);
                this.cameraImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        Image image=reader.acquireNextImage();

                        // Frames that arrive while a bitmap is already held are acquired and
                        // closed without decoding.
                        if(image.getPlanes().length>0 && null==cameraCaptureBitmap){
                            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                            if(null!=buffer){
                                byte[] imageBytes = new byte[buffer.remaining()];
                                buffer.get(imageBytes);

                                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes,0,imageBytes.length);
                                // The front image is rotated the opposite way to the others, -90
                                // degrees against 90.
                                float angle = cameraType.toLowerCase().equals(CameraType_Front)?-90:90;
                                Matrix matrix = new Matrix();
                                matrix.setRotate(angle);

                                // createBitmap applies the rotation with filtering, so for example
                                // a 1920x960 frame becomes a 960x1920 bitmap.
                                cameraCaptureBitmap=Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
                                Log.d(Tag,"拍照完成");
                                // With a null handler the listener runs on the looper of the
                                // thread that registered it, here the main thread, so the upload
                                // starts from the UI thread.
                                startPhotoUpload();
                            }
                        }

                        image.close();
                    }
                },null);


                this.cameraID=cameraID;
                break;
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }


        //Open the camera
        try{
            //Camera permission must be granted before opening the camera
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                // With a null handler the device callbacks also run on this thread's looper; the
                // preview can only start once onOpened has stored the device.
                this.cameraManager.openCamera(this.cameraID, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice camera) {
                        cameraDevice = camera;
                        startCameraPreview();
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        Log.i(Tag,"关闭相机");
                        if (cameraDevice != null) {
                            cameraDevice.close();
                        }
                        if (cameraImageReader != null) {
                            cameraImageReader.close();
                        }
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                        Toast.makeText(getApplicationContext(), "相机打开失败", Toast.LENGTH_SHORT).show();
                        // The failed device is closed, but the reader and the cameraDevice field
                        // are left as they are.
                        camera.close();
                    }
                }, null);
            }
        } catch (Exception cax) {
            // Also a null cameraID, when no camera faces the requested way.
            cax.printStackTrace();
        }
    }


    //Start camera preview
    private void startCameraPreview(){
        Log.i(Tag,"相机开始预览");
        // Called from onOpened; it relies on cameraPreviewSize set by initCamera2 and on the
        // texture still being available.
        this.cameraSurfaceTexture = this.cameraTextureView.getSurfaceTexture();
        // Sizes the texture's buffer to the chosen camera size, so the preview frames match the
        // sensor output size.
        this.cameraSurfaceTexture.setDefaultBufferSize(this.cameraPreviewSize.getWidth(),this.cameraPreviewSize.getHeight());
        this.cameraSurface = new Surface(this.cameraSurfaceTexture);

        try {
            this.cameraPreviewRequestBuilder=this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            this.cameraPreviewRequestBuilder.addTarget(this.cameraSurface);
            this.cameraDevice.createCaptureSession(Arrays.asList(this.cameraSurface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession session) {
                    try{
                        cameraPreviewSession=session;
                        cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);

                        cameraPreviewRequest=cameraPreviewRequestBuilder.build();
                        // The preview repeats until a new session replaces it or the device is
                        // closed.
                        cameraPreviewSession.setRepeatingRequest(cameraPreviewRequest,null ,null);
                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }

                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession session) {
                    Toast.makeText(getApplicationContext(), "相机配置失败",Toast.LENGTH_SHORT).show();
                }
            }, null);
        }
        catch(CameraAccessException cax){
            cax.printStackTrace();
        }
    }


    //Start to upload pictures
    private void startPhotoUpload(){
        Log.d(Tag,"开始上传图片");

        // Queued on the UI handler so the label reads as uploading before the network call begins.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                btnTakePhoto.setText(R.string.photo_button_upload);
            }
        });


        // The bitmap is set just before this call, so the check only fails if it was cleared in
        // between.
        if(null!=this.cameraCaptureBitmap){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String url = ConfigService.getServerBaseUrl()+uploadUrl;
                    // JPEG quality is chosen by the global high-quality switch in ConfigService.
                    int quality = ConfigService.Photo_Quality_High_Selected? ConfigService.Photo_Quality_High:ConfigService.Photo_Quality_Low;

                    //Upload image to server
                    ResponseModel response = PhotoService.getInstance().uploadImage(url,fieldName,fieldValue,cameraCaptureBitmap,quality);

                    // Success needs a non-null response, flagged successful, with a non-null body;
                    // that body is cast to String and used as the photo URL.
                    if(null!=response && response.isSuccessed() && null!=response.getBody()){
                        uploadResultUrl = (String)response.getBody();
                        Log.i(Tag,"图片上传成功,URL:"+uploadResultUrl);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //Return to the parent page upon upload picture success
                                Intent intent = new Intent();
                                intent.putExtra(SystemService.DATA_KEY_Photo_Result,uploadResultUrl);
                                setResult(RESULT_OK,intent);
                                finish();
                            }
                        });
                    }
                    else{
                        // On failure the activity stays open and the button takes a new photo.
                        Log.i(Tag,"图片上传失败,结果:"+(null!=response?response.getHead():null));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the flag lets the next tap capture again, and that tap
                                // also clears cameraCaptureBitmap.
                                uploading=false;
                                btnTakePhoto.setText(R.string.photo_button_take_photo);
                            }
                        });
                    }
                }
            }).start();
        }
    }


    //Select the first camera size whose ratio is within 5% of the view ratio
    private Size choosePreviewSize(Size[] sizes,int width, int height){
        // Ratios are integer percentages. The view is measured height over width, while each
        // camera size is width over height, so a portrait view is matched against landscape sizes.
        // For example, a 1080x2160 view gives 200, and a 1920x960 size also gives 200.
        int desiredRatio = height*100/width;
        // The (int) cast truncates: 200*0.95 gives 190 and 200*1.05 gives 210, and a ratio exactly
        // on either bound is accepted.
        int desiredMinRatio = (int)(desiredRatio*0.95);
        int desiredMaxRatio = (int)(desiredRatio*1.05);

        Size cameraSize = null;

        // The first size in array order inside the window wins, not the closest or the largest.
        for(Size size: sizes){
            int ratio = size.getWidth() * 100 / size.getHeight();
            Log.i(Tag,"可用相机尺寸,Width:"+size.getWidth()+",Height:"+size.getHeight()+",Ratio:"+ratio);

            if(desiredMinRatio<=ratio && ratio<=desiredMaxRatio){
                cameraSize=size;
                break;
            }
        }

        if(null==cameraSize){
            // When no ratio fits, the first listed size is used whatever its shape; an empty array
            // would throw here.
            cameraSize = sizes[0];
        }

        int cameraSizeRatio = cameraSize.getWidth() * 100 / cameraSize.getHeight();
        Log.i(Tag,"选择相机尺寸,Width:"+cameraSize.getWidth()+",Height:"+cameraSize.getHeight()+",Ratio:"+cameraSizeRatio);

        return cameraSize;
    }
}
