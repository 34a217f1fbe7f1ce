/*
 * Downloads files over HTTP with OkHttp into a "Files" folder under ConfigService's config
 * directory, reports progress to a Handler, and deletes files one at a time, all at once or by
 * age. A single instance is created lazily by getInstance. downloadFile runs the request
 * synchronously, so it blocks its calling thread, then hands the response to writeFile. writeFile
 * holds lockObject while it copies because every download shares one byte buffer. The two clearing
 * methods share a separate lock, clearFileCacheLockObj, so they can run while a download is
 * writing.
 */
package cn.tordavia.ziiandonx.service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 文件下载/删除/获取
 */
public class FileService {
    public static final String DIRECTORY_NAME = "Files";

    private String Tag = "FileService";
    /**
     * This one 15,360-byte buffer is reused by all downloads through the singleton, which is why
     * writeFile keeps lockObject for the whole copy.
     */
    private byte[] downloadBuffer = new byte[15360]; //15Kb
    private OkHttpClient client = new OkHttpClient();
    private Object lockObject = new Object();
    private Object clearFileCacheLockObj = new Object();
    /**
     * 1000 × 60 × 60 × 24 × 5 = 432,000,000 ms, which is five days. The cast makes the product
     * long.
     */
    private long clearFileTimeoutMs = (long) 1000 * 60 * 60 * 24 * 5;   //默认超过5天清理缓存文件


    private static FileService bean;

    /**
     * The instance is created on the first call and returned by every later one.
     */
    public static FileService getInstance() {
        if (bean == null) {
            bean = new FileService();
        }
        return bean;
    }

    private FileService() {
    }

    /**
     * 获取文件夹路径
     */
    public String getFileDirPath() {
        // The trailing slash lets getFilePath and existFile append a bare file name. The folder is
        // created on demand.
        String path = ConfigService.getConfigDirPath() + "/" + DIRECTORY_NAME + "/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        return path;
    }

    /**
     * 获取文件全路径
     */
    public String getFilePath(String fileName) {
        return getFileDirPath() + fileName;
    }

    /**
     * 获取文件
     */
    public File getFile(String fileName) {
        return new File(getFilePath(fileName));
    }

    /**
     * 判断文件是否存在
     */
    public boolean existFile(String fileName) {
        String filePath = getFileDirPath() + fileName;
        File file = new File(filePath);

        return file.exists();
    }

    /**
     * 清空文件目录中的所有文件
     */
    public boolean clearFileCache() {
        synchronized (clearFileCacheLockObj) {
            String dirPath = getFileDirPath();
            File file = new File(dirPath);

            if (file.exists()) {
                File[] files = file.listFiles();

                // Only direct entries are deleted. File.delete does not remove a non-empty
                // subfolder, and the result of delete is ignored, so the method returns true even
                // when something remains.
                for (File f : files) {
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
            return true;
        }
    }

    /**
     * 清理目录中超出有限期的缓存文件
     */
    public void clearTimeoutFileCache() {
        synchronized (clearFileCacheLockObj) {
            // Example: at 1,000,000,000,000 ms the cutoff is 999,568,000,000. Only files last
            // modified strictly before it, meaning more than five days old, are deleted.
            long timeoutTime = System.currentTimeMillis() - clearFileTimeoutMs;

            String dirPath = getFileDirPath();
            File file = new File(dirPath);

            if (file.exists()) {
                File[] files = file.listFiles();

                for (File f : files) {
                    if (f.exists() && timeoutTime > f.lastModified()) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * 下载文件
     */
    public boolean downloadFile(String url, String fileName, Handler handler, int messageWhat) {
        boolean flag = false;

        try {
            Log.i(Tag, "开始下载文件:" + url);

            String filePath = getFilePath(fileName);

            // The admin header key and value are read from ConfigService when the request is
            // built, so changes to those statics apply to the next download.
            Request request = new Request.Builder()
                    .header(ConfigService.Server_Admin_Head_Key, ConfigService.Server_Admin_Head_Value)
                    .tag(this).url(url).build();

            Call call = client.newCall(request);  //Call执行下载指令
            // execute blocks until the response headers arrive. A network failure throws, which
            // the catch below turns into a false result.
            Response response = call.execute();
            // A non-2xx first response skips writing entirely, and the method returns false.
            if (response.isSuccessful()) {
                boolean success = false;
                int retryCount = 0;
                //操作异常重试机制,最多尝试3次;响应内容只能读取一次,重试时重新请求
                while (!success && retryCount < 3 && response.isSuccessful()) {
                    retryCount++;
                    success = writeFile(response, filePath, handler, messageWhat);
                    if (!success) {
                        deleteFile(fileName);
                        if (retryCount < 3) {
                            response.close();
                            response = client.newCall(request).execute();
                        }
                    }
                }
                flag = success;
            }
            // This closes whichever response was fetched last. Earlier retried responses were
            // closed before being replaced.
            response.close();
            call.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * 将文件写入硬盘中
     */
    private boolean writeFile(Response response, String filePath, Handler handler, int messageWhat) {
        synchronized (lockObject) {
            // The body stream can be read only once, which is why downloadFile must fetch a new
            // response for each retry.
            InputStream is = response.body().byteStream();
            File outFile = new File(filePath);
            FileOutputStream outStream = null;

            try {
                // Deleting and recreating the file guarantees that the copy starts from an empty
                // file even when an earlier download left content.
                outFile.delete();
                outFile.createNewFile();
                outStream = new FileOutputStream(outFile);

                // contentLength is -1 when the server sends no length, and the maxLength > 0 check
                // below then suppresses progress messages.
                long maxLength = response.body().contentLength();
                long length = 0;
                int readLength = 0;
                int pos = 0;
                int ratio = 0;
                // read returns -1 at end of stream, and exactly readLength bytes of the buffer are
                // written each time.
                while ((readLength = is.read(downloadBuffer)) != -1) {
                    outStream.write(downloadBuffer, 0, readLength);
                    length += readLength;
                    // Example: 7,680 of 15,360 bytes gives 50. A message is sent only when the
                    // integer percent changes, and none when the length is unknown (-1).
                    ratio = (int) (length * 1.0f / maxLength * 100);
                    if (maxLength > 0 && pos != ratio) {
                        pos = ratio;
                        // The Handler receives messageWhat as the message's what and the integer
                        // percent in arg1.
                        Message msg = handler.obtainMessage(messageWhat);
                        msg.arg1 = ratio;
                        handler.sendMessage(msg);
                    }
                }
                Log.i(Tag, "文件下载成功:" + filePath);
                // Returning inside try still runs the finally block, so both streams are closed on
                // success too.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (outStream != null) {
                        outStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only after an exception during the copy, once the streams have been closed.
            Log.i(Tag, "文件下载失败:" + filePath);
            return false;
        }
    }

    /**
     * 删除文件
     */
    public boolean deleteFile(String fileName) {
        // Returns true whether or not the file existed or the delete succeeded.
        String filePath = getFileDirPath() + fileName;
        File file = new File(filePath);
        if (file.exists()) {
            file.delete();
        }
        return true;
    }
}
