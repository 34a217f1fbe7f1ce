package cn.tordavia.ziiandonx.util;

import java.io.UnsupportedEncodingException;

public class StringUtil {
	public static String getFileNameFromUrl(String url) {
		if (StringUtil.isEmpty(url) == false) {
			// Backslashes become slashes first, so "C:\a\b.jpg" gives "b.jpg"; split drops
			// trailing empties, so "a/b/" gives "b".
			String[] items = url.trim().replace("\\", "/").split("/");
			if (items != null && items.length > 0) {
				return items[items.length - 1]; //取最后一个
			}
		}
		return "";
	}
	
	/**
	 * 
	 * @param text
	 * @return 如果串是null或""或全都是空格，则返回true, 否则返回false
	 */
	public static boolean isEmpty(String text) {
		return (text == null) || (text.trim().equals(""));
	}
	
	
	/**
	 * 
	 * @param text
	 * @return 如果串不是null或""或全都是空格，则返回true, 否则返回false
	 */
	public static boolean notEmpty(String text) {
		return !isEmpty(text);
	}

	/**
	 * 根据指定的字符串编码格式，把字节数组转换为字符串
	 * 
	 * @param buffer
	 * @param index
	 * @param length
	 * @param encoding
	 *          编码格式： </ul> <li>GBK</li><li>Unicode</li><li>UTF-8</li><li>UTF-16</li>
	 *          <li>UTF-16LE</li><li>UTF-16BE</li>
	 * @return
	 */
	public static String getString(byte[] buffer, int index, int length,
			String encoding) {
		// Copies length bytes from index; an unsupported encoding is only printed and yields an
		// empty string.
		byte[] temp = new byte[length];

		for (int i = 0; i < length; i++) {
			temp[i] = buffer[index + i];
		}

		String ret = "";
		try {
			ret = new String(temp, encoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
}
