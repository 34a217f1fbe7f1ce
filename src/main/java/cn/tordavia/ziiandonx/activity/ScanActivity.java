/*
 * Scans QR and Code 128 barcodes with the first camera that does not face front and returns the
 * text as an activity result. When the preview TextureView becomes available and camera permission
 * is held, asked for through PermissionActivity if missing, initCamera2 picks a preview size and
 * opens the camera; on open, a session feeds both the screen and a JPEG ImageReader. The reader's
 * listener, on its own HandlerThread, queues Bitmaps from every third frame in a locked list,
 * which a scan thread drains every 100 ms with ZXing. The first accepted text is posted to the
 * main thread, which returns it and finishes.
 */
package cn.tordavia.ziiandonx.activity;

import android.Manifest;
import android.app.Activity;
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
import android.os.HandlerThread;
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
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cn.tordavia.ziiandonx.R;
import cn.tordavia.ziiandonx.service.ConfigService;
import cn.tordavia.ziiandonx.service.SystemService;
import cn.tordavia.ziiandonx.util.BitmapUtil;
import cn.tordavia.ziiandonx.util.StringUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 扫描界面
 * 使用Camera2实现的扫描功能
 *
 */

public class ScanActivity extends AppCompatActivity {

    /**
     * Log tag; also passed as the name when the first preview bitmap is saved to a file.
     */
    private final static String Tag = "ScanActivity";

    /**
     * Set to this activity in onCreate; used to build the Intent that opens PermissionActivity.
     */
    private Context context;

    /**
     * Created in onCreate on the main thread, so the scan thread posts its result through it and
     * setResult and finish run on the main thread.
     */
    private Handler handler;
    //从权限申请页面返回的Launcher
    private ActivityResultLauncher permissionLauncher;

    //显示相机使用的尺寸
    private TextView tvCameraSize;
    //返回按钮
    private TextView btnBack;

    //预览对象
    private TextureView cameraTextureView;
    //预览回调时使用的表面对象
    private SurfaceTexture cameraSurfaceTexture;
    /**
     * Wraps cameraSurfaceTexture; it is one of the two outputs of the capture session and is
     * released when the texture is destroyed.
     */
    private Surface cameraSurface;

    //预览对象的尺寸
    private int cameraTextureWidth;
    /**
     * Saved in onSurfaceTextureAvailable so the permission callback can start the camera later
     * with the same size; both stay 0 until then, which keeps initCamera2 from running.
     */
    private int cameraTextureHeight;

    //相机
    private CameraManager cameraManager;
    /**
     * Set in onOpened on the main thread; startCameraPreview reads it, so the preview can only be
     * started after the camera has opened.
     */
    private CameraDevice cameraDevice;
    //相机的配置对象
    private CaptureRequest.Builder cameraPreviewRequestBuilder;
    //相机的请求对象
    private CaptureRequest cameraPreviewRequest;
    //相机采集的会话
    private CameraCaptureSession cameraPreviewSession;
    //当前预览尺寸
    private Size cameraPreviewSize;
    //当前相机的ID
    private String cameraID;
    //相机预览图片采集器
    private ImageReader cameraImageReader;

    //图像采集线程
    private HandlerThread cameraImageThread;
    //图像采集时使用的Handler
    private Handler cameraImageHandler;
    //相机图像数据回调回来的Handler
    private Handler cameraPreviewHandler;

    //从预览获取的Bitmap列表，用于转发给ZXing进行识别
    private Object cameraBitmapListLockObject = new Object();
    /**
     * Written by the ImageReader thread and read and cleared by the scan thread; every access is
     * inside synchronized on cameraBitmapListLockObject.
     */
    private List<Bitmap> cameraBitmapList = new ArrayList<>();
    //预览数据序号，用于在多个预览数据时扔掉其中一些
    private long cameraBitmapIndex = 0;
    //是否转发图像给ZXing的开关
    private volatile boolean cameraBitmapEnable = false;
    //调试用途，对预览数据进行保存，只保存第一张图片
    private boolean cameraSaveBitmap = true;

    /**
     * Sets up views and listeners only; the camera is started later, from the texture listener or
     * from the permission result, never directly here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        //透明状态栏，内容延伸到状态栏下方
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
        //获取Context
        context = this;
        //获取Handler
        handler = new Handler();
        //初始化权限申请的Launcher
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            // Runs when PermissionActivity returns; the granted flag is read from an Intent extra,
            // not from the system permission API.
            @Override
            public void onActivityResult(ActivityResult activityResult) {
                //检查权限申请的结果
                boolean result = activityResult.getData().getBooleanExtra(SystemService.DATA_KEY_Permission_Result, false);
                if (result) {
                    Log.i(Tag, "权限申请成功");
                    //查看权限后，初始化相机的预览
                    if (cameraTextureWidth > 0 && cameraTextureHeight > 0) {
                        // If the texture is not ready yet the sizes are still 0, and
                        // onSurfaceTextureAvailable starts the camera later, since its own
                        // permission check now passes.
                        initCamera2(cameraTextureWidth, cameraTextureHeight);
                    }
                } else {
                    Log.i(Tag, "权限申请失败");
                    //没有权限，则自动退出
                    doBack();
                }
            }
        });
        //获取显示相机使用的尺寸
        tvCameraSize = findViewById(R.id.scan_tv_camera_size);
        //初始化预览界面
        cameraTextureView = findViewById(R.id.scan_ttv_camera_view);
        // The listener drives the camera lifecycle: availability starts it and destruction tears
        // it down; size changes and frame updates are ignored, so the preview size chosen at start
        // stays fixed.
        cameraTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                //准备好预览界面，开始获取相机权限
                cameraTextureWidth = width;
                cameraTextureHeight = height;
                // checkRequestPermission opens the permission screen itself and returns false when
                // permission is missing; the camera then starts from the launcher callback
                // instead.
                if (checkRequestPermission() && cameraTextureWidth > 0 && cameraTextureHeight > 0) {
                    initCamera2(cameraTextureWidth, cameraTextureHeight);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                //释放预览界面时将相机关闭,并释放图像采集线程、采集器和预览表面
                if (cameraDevice != null) {
                    Log.i(Tag, "关闭相机");
                    cameraDevice.close();
                }
                // quitSafely lets messages already queued on the image thread, such as a pending
                // onImageAvailable, run before its looper stops.
                if (cameraImageThread != null) {
                    cameraImageThread.quitSafely();
                }
                if (cameraImageReader != null) {
                    cameraImageReader.close();
                }
                if (cameraSurface != null) {
                    cameraSurface.release();
                }
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }

        });
        //初始化返回按钮
        btnBack = findViewById(R.id.scan_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击返回按钮，则直接退出当前界面
                doBack();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closed by the system back key or by the system, not through doBack: end the scan thread too.
        cameraBitmapEnable = false;
        super.onDestroy();
    }

    /**
     * 检查是否拥有相机的权限，没有则打开权限申请界面
     *
     * @return 是否已拥有相机权限
     */
    private boolean checkRequestPermission() {
        //检查是否有相机的权限
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The permission is asked through PermissionActivity rather than the system dialog, so
            // false means the answer arrives later through permissionLauncher.
            startRequestPermission();
            return false;
        }
        return true;
    }

    /**
     * 打开权限申请界面
     */
    private void startRequestPermission() {
        // Only CAMERA is requested; a description string from resources is passed along with it.
        String[] permissionValues = new String[]{Manifest.permission.CAMERA};
        String permissionDescription = getString(R.string.permission_request_camera);
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(SystemService.DATA_KEY_Permission_Values, permissionValues);
        intent.putExtra(SystemService.DATA_KEY_Permission_Description, permissionDescription);
        permissionLauncher.launch(intent);
    }

    /**
     * 退出当前页面
     */
    private void doBack() {
        // Clearing the volatile flag stops the scan thread, which checks it at the top of each
        // loop pass.
        cameraBitmapEnable = false;
        Intent intent = new Intent();
        // An empty scan result under RESULT_OK marks that nothing was scanned; the caller gets the
        // same key and result code as for a real scan.
        intent.putExtra(SystemService.DATA_KEY_Scan_Result, "");
        ScanActivity.this.setResult(Activity.RESULT_OK, intent);
        finish();
    }


    /**
     * 使用Camera2初始化相机的控制器,相机预览,相机识别
     */
    private void initCamera2(int previewWidth, int previewHeight) {
        // A new image thread is created on each call; the ImageReader listener runs on it, while
        // camera state and session callbacks run on the main looper through cameraPreviewHandler.
        cameraImageThread = new HandlerThread("TORDAVIA_SCAN_IMAGE");
        cameraImageThread.start();
        cameraImageHandler = new Handler(cameraImageThread.getLooper());
        cameraPreviewHandler = new Handler(getMainLooper());
        // The logged ratio is height*100/width in integer math, the same form choosePreviewSize
        // uses for the view, e.g. 1080x2340 gives 216.
        Log.i(Tag, "相机初始化" + ",Width:" + previewWidth + ",Height:" + previewHeight + ",Ratio:" + previewHeight * 100 / previewWidth);
        //初始化相机
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            //遍历所有可用的相机，使用第一个非前置相机
            for (String cameraID : cameraManager.getCameraIdList()) {
                //获取相机的参数信息
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraID);
                //如果是前置相机，则跳过
                int cameraFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // Back and external cameras both pass this check; only front-facing ones are
                // skipped.
                if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }
                //获取当前相机支持的预览尺寸
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
                //选择相机支持的预览尺寸中，尺寸和预览尺寸相似的作为当前相机的预览尺寸
                cameraPreviewSize = choosePreviewSize(previewSizes, previewWidth, previewHeight);
                //显示当前使用的预览尺寸
                tvCameraSize.setText(cameraPreviewSize.getWidth() + "*" + cameraPreviewSize.getHeight());
                this.cameraID = cameraID;
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Permission is checked again right before openCamera, so the call only runs when it is
        // granted.
        try {
            //打开相机
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED) {
                cameraManager.openCamera(cameraID, new CameraDevice.StateCallback() {
                    // The device is stored before the preview starts, because startCameraPreview
                    // reads cameraDevice; the scan thread is started right after.
                    @Override
                    public void onOpened(CameraDevice camera) {
                        //打开相机
                        cameraDevice = camera;
                        //启动相机预览
                        startCameraPreview();
                        //启动预览的扫描
                        startCameraScan();
                    }

                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        // Closes the device and the reader; the image thread and the surfaces are
                        // released in onSurfaceTextureDestroyed.
                        Log.i(Tag, "关闭相机");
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
                        camera.close();
                    }
                }, cameraPreviewHandler);
            }
        } catch (Exception e) {
            // Also a null cameraID, when no camera that does not face front was found.
            e.printStackTrace();
        }
    }

    /**
     * 启动相机预览
     */
    private void startCameraPreview() {
        // Needs cameraDevice and cameraPreviewSize from initCamera2 and an existing texture; it is
        // called from onOpened on the main thread.
        Log.i(Tag, "相机开始预览");
        //将预览关联到预览界面
        cameraSurfaceTexture = cameraTextureView.getSurfaceTexture();
        // Sizing the texture buffer to the chosen preview size makes the camera output match it
        // instead of the view's size.
        cameraSurfaceTexture.setDefaultBufferSize(cameraPreviewSize.getWidth(), cameraPreviewSize.getHeight());
        cameraSurface = new Surface(cameraSurfaceTexture);
        //生成用于采集图片的ImageReader
        try {
            //图像采集输出图片的格式为JPEG
            cameraImageReader = ImageReader.newInstance(cameraPreviewSize.getWidth(), cameraPreviewSize.getHeight(), ImageFormat.JPEG, 10);
            // The reader has the preview size and holds at most 10 images; each one is closed at
            // the end of the listener so buffers go back to the reader.
            cameraImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

                // Reused for each accepted frame and cleared first, so it only carries that
                // frame's bitmaps into the shared list.
                private List<Bitmap> bitmapList = new ArrayList<>();

                @Override
                public void onImageAvailable(ImageReader reader) {
                    //获取图片并关闭
                    Image image = reader.acquireNextImage();
                    // Every frame is counted but only every third is decoded: with the counter at
                    // 1 to 6, frames 3 and 6 are converted, which thins the work for the scan
                    // thread.
                    cameraBitmapIndex++;
                    if (image.getPlanes().length > 0 && cameraBitmapIndex % 3 == 0) {
                        bitmapList.clear();

                        //获取图片并转换成Bitmap
                        Image.Plane[] planes = image.getPlanes();
                        // A JPEG image comes with one plane holding the compressed bytes, so each
                        // plane's buffer is decoded as a whole JPEG file.
                        for (Image.Plane plane : planes) {
                            ByteBuffer buffer = plane.getBuffer();
                            if (buffer == null) {
                                continue;
                            }
                            byte[] bytes = new byte[buffer.remaining()];
                            buffer.get(bytes);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            bitmapList.add(bitmap);
                        }
                        //插入到队列中，等待识别
                        synchronized (cameraBitmapListLockObject) {
                            // Bitmaps are appended, not replaced, so frames build up until the
                            // scan thread clears the list.
                            cameraBitmapList.addAll(bitmapList);
                            Log.i(Tag, "添加到待识别图片队列:" + cameraBitmapList.size() + ",+" + bitmapList.size());
                        }

                    }
                    // The image is closed on every path, including skipped frames, which returns
                    // its buffer to the reader.
                    image.close();
                }
            }, cameraImageHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //生成相机预览请求
        try {
            // One preview request targets both surfaces, so each repeated frame is drawn on screen
            // and also delivered to the ImageReader.
            cameraPreviewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            cameraPreviewRequestBuilder.addTarget(cameraSurface);
            cameraPreviewRequestBuilder.addTarget(cameraImageReader.getSurface());
            // The session's output list holds the same two surfaces the request targets, as a
            // request may only target outputs of its session.
            cameraDevice.createCaptureSession(Arrays.asList(cameraSurface, cameraImageReader.getSurface()), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // Focus and exposure modes are set on the builder only once the session
                    // exists, then the request is built once and repeated with no capture
                    // callback.
                    try {
                        //保存会话到成员变量
                        cameraPreviewSession = session;
                        //设置不触发,持续聚焦
                        cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        //设置自动曝光，必要时自动闪光
                        cameraPreviewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        cameraPreviewRequest = cameraPreviewRequestBuilder.build();
                        cameraPreviewSession.setRepeatingRequest(cameraPreviewRequest, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    //提示设置失败
                    Toast.makeText(getApplicationContext(), "相机配置失败", Toast.LENGTH_SHORT).show();
                }
            }, cameraPreviewHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动相机预览的条码扫描
     */
    private void startCameraScan() {
        // The flag is set before the thread starts, since the loop exits as soon as it reads
        // false; doBack, onDestroy and the result post clear it.
        cameraBitmapEnable = true;
        //从Bitmap图像队列中获取图片，加到扫描队列中
        //使用子线程处理相机数据
        new Thread(new Runnable() {

            // Holds the text of the current pass; reset at the start of each pass and read by the
            // posted Runnable, which sees the value that ended the loop.
            private String scanResult = "";

            @Override
            public void run() {
                Log.i(Tag, "相机扫描,开始");

                Map<DecodeHintType, Object> hints = new HashMap<>();
                hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
                MultiFormatReader multiFormatReader = new MultiFormatReader();

                List<BarcodeFormat> barcodeFormatList = new ArrayList<>();
                barcodeFormatList.add(BarcodeFormat.QR_CODE);
                barcodeFormatList.add(BarcodeFormat.CODE_128);
                // Only these two formats are tried, which limits which ZXing readers run on each
                // bitmap.
                Map<DecodeHintType, List<BarcodeFormat>> hintMaps = Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, barcodeFormatList);

                // Each pass sleeps 100 ms, then decodes everything queued while holding the lock,
                // so the image thread waits on the lock meanwhile.
                while (cameraBitmapEnable) {
                    try {
                        Thread.sleep(100);
                        scanResult = "";
                        synchronized (cameraBitmapListLockObject) {
                            if (cameraBitmapList.size() > 0) {
                                for (Bitmap bitmap : cameraBitmapList) {
                                    // A landscape bitmap is turned upright by a 90 degree
                                    // rotation; e.g. a 1920x1080 frame becomes 1080x1920.
                                    if (bitmap.getWidth() > bitmap.getHeight()) {
                                        //如果图片是横向放置，则顺时针旋转90*，形成纵向放置的图片，确保二维码的横竖正确
                                        Matrix matrix = new Matrix();
                                        matrix.setRotate(90);
                                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                    }
                                    // The flag is cleared before saving, so only the first bitmap
                                    // that reaches here is written, to the config directory under
                                    // the Tag name.
                                    if (cameraSaveBitmap) {
                                        cameraSaveBitmap = false;
                                        BitmapUtil.saveBitmapToFile(bitmap, ConfigService.getConfigDirPath(), Tag);
                                    }
                                    int width = bitmap.getWidth();
                                    int height = bitmap.getHeight();
                                    // Pixels are copied out as ARGB ints, one per pixel, for
                                    // RGBLuminanceSource; a 1080x1920 bitmap needs 2,073,600 ints.
                                    int[] pixels = new int[width * height];
                                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                                    RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
                                    BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                                    try {
                                        // A NotFoundException for one bitmap is logged and the
                                        // loop moves to the next bitmap; other exceptions reach
                                        // the outer catch.
                                        Result result = multiFormatReader.decode(binaryBitmap, hintMaps);
                                        // A text that StringUtil.notEmpty rejects is treated like
                                        // no result and the next bitmap is tried.
                                        if (!StringUtil.notEmpty(result.getText())) {
                                            continue;
                                        }
                                        scanResult = result.getText();
                                        // The first accepted text ends the loop over bitmaps; the
                                        // rest of the queue is dropped by the clear below.
                                        break;
                                    } catch (NotFoundException notFoundException) {
                                        Log.e(Tag, "条码识别异常,width:" + width + ",height:" + height, notFoundException);
                                        notFoundException.printStackTrace();
                                    }
                                }
                                // The list is cleared after each pass whatever the outcome, so a
                                // bitmap is decoded at most once.
                                cameraBitmapList.clear();
                            }
                        }
                        // Without a result the thread goes round again, still gated by
                        // cameraBitmapEnable.
                        if (!StringUtil.notEmpty(scanResult)) {
                            continue;
                        }
                        // setResult and finish run on the main thread through handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                //停止扫码
                                cameraBitmapEnable = false;
                                //关闭当前界面，并回传扫码结果
                                Intent intent = new Intent();
                                intent.putExtra(SystemService.DATA_KEY_Scan_Result, scanResult);
                                ScanActivity.this.setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        });
                        // The thread leaves the loop right after posting, so only one result is
                        // posted.
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any other failure in a pass drops the whole queue and the loop carries
                        // on with the next pass.
                        synchronized (cameraBitmapListLockObject) {
                            cameraBitmapList.clear();
                        }
                    }
                }
                Log.i(Tag, "相机扫描,结束");
            }
        }).start();
    }

    /**
     * 根据预览界面的尺寸，选择与其尺寸相近的预览尺寸，用于设置相机預览的尺寸
     *
     * @param preViewSize 可用的预览尺寸
     * @param width       宽度
     * @param height      高度
     * @return 选中的预览尺寸
     */
    private Size choosePreviewSize(Size[] preViewSize, int width, int height) {
        // The view ratio is height*100/width computed in int and then widened; for a 1080x2340
        // view it is 216, giving a window of 205 to 226.
        double aspectRatio = height * 100 / width;
        int minRatio = (int) (aspectRatio * 0.95);
        int maxRatio = (int) (aspectRatio * 1.05);
        Size choosePreviewSize = null;
        // Sizes are tried from the end of the array backwards and the first whose width*100/height
        // falls in the window wins; with that window 2340x1080 (216) matches, 1920x1080 (177) does
        // not.
        for (int i = preViewSize.length - 1; i >= 0; i--) {
            Size size = preViewSize[i];
            int sizeRatio = size.getWidth() * 100 / size.getHeight();
            Log.i(Tag, "可用相机尺寸,Width:" + size.getWidth() + ",Height:" + size.getHeight() + ",Ratio:" + sizeRatio);
            //比率误差在5%以内则选用该尺寸
            if (minRatio <= sizeRatio && sizeRatio <= maxRatio) {
                choosePreviewSize = size;
                break;
            }
        }
        // When no size falls in the window the first entry of the array is used, so the array must
        // not be empty.
        if (choosePreviewSize == null) {
            choosePreviewSize = preViewSize[0];
        }
        int sizeRatio = choosePreviewSize.getWidth() * 100 / choosePreviewSize.getHeight();
        Log.i(Tag, "选择相机尺寸,Width:" + choosePreviewSize.getWidth() + ",Height:" + choosePreviewSize.getHeight() + ",Ratio:" + sizeRatio);
        return choosePreviewSize;
    }
}
