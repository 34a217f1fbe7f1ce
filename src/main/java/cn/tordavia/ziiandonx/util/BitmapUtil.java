/*
 * Writes a bitmap to disk as a full-quality JPEG, creating the file first when it is absent;
 * failures are only logged or printed, never reported to the caller.
 */
package cn.tordavia.ziiandonx.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
	private static final String Tag = "BitmapUtil";
	
	public static void saveBitmapToFile(Bitmap bitmap, String dirPath,
			String fileName) {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		try {
			// The ".jpg" suffix is always added, so dirPath "d" and fileName "a" give "d/a.jpg".
			String filePath = dirPath + "/" + fileName + ".jpg";
			File file = new File(filePath);
			if (!file.exists()) {
				Log.i(Tag, "图片文件创建:" + filePath);
				// If the file cannot be created, nothing is written and the method simply returns.
				if (file.createNewFile() == false) {
					return;
				}
			}
			Log.i(Tag, "图片文件写入:" + filePath);
			// The stream is closed also when compressing or flushing throws.
			try (FileOutputStream out = new FileOutputStream(filePath)) {
				// Quality 100 is the highest JPEG setting; an existing file is truncated and
				// overwritten.
				bitmap.compress(format, 100, out);
				out.flush();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
