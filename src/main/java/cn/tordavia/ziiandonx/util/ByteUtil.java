package cn.tordavia.ziiandonx.util;

public class ByteUtil {
	/**
	 * 数组间的数据复制。从Buffer的指定位置到targetBuffer的指定位置
	 * 
	 * @param buffer  数据源
	 * @param offset  数据源上偏移量
	 * @param count   复制的长度
	 * @param targetBuffer   目标
	 * @param targetOffset  目标上的偏移量
	 */
	public static void copy(byte[] buffer, int offset, int count,
			byte[] targetBuffer, int targetOffset) {
		for (int i = 0; i < count; i++) {
			targetBuffer[targetOffset + i] = buffer[offset + i];
		}
	}
	
	/**
	 * 将数组的指定位置开始的4个字节转换成int32的整数
	 * 
	 * @param buffer
	 * @param offset
	 *          数组的偏移量
	 * @return
	 */
	public static int getInt32(byte[] buffer, int offset) {
		// Returns -1 when fewer than 4 bytes remain at offset.
		if (buffer.length < offset + 4) {
			return -1;
		}
		
		int b1 = buffer[offset];
		// Bytes are signed in Java; adding 256 maps -128..-1 to 128..255.
		if (b1 < 0) {
			b1 += 256;
		}
		int b2 = buffer[offset + 1];
		if (b2 < 0) {
			b2 += 256;
		}
		int b3 = buffer[offset + 2];
		if (b3 < 0) {
			b3 += 256;
		}
		int b4 = buffer[offset + 3];
		if (b4 < 0) {
			b4 += 256;
		}
		// Big-endian: bytes 01 02 03 04 give 0x01020304.
		return (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
	}

	
	/**
	 * 将数组的指定位置开始的2个字节转换成16位整数
	 * 
	 * @param buffer
	 * @param offset
	 *          数组的偏移量
	 * @return
	 */
	public static int getInt16(byte[] buffer, int offset) {
		if (buffer.length < offset + 2) {
			return -1;
		}
		int b1 = buffer[offset];
		if (b1 < 0) {
			b1 += 256;
		}
		int b2 = buffer[offset + 1];
		if (b2 < 0) {
			b2 += 256;
		}
		return (b1 << 8) + b2;
	}

	/**
	 * 将数组的指定位置的1个字节转换成无符号整数
	 * 
	 * @param buffer
	 * @param offset
	 *          数组的偏移量
	 * @return
	 */
	public static int getInt8(byte[] buffer, int offset) {
		if (buffer.length < offset + 1) {
			return -1;
		}
		int b = buffer[offset];
		if (b < 0) {
			b += 256;
		}
		return b;
	}
	
	/**
	 * 获取校验码，其实就是累加
	 * @param buffer
	 * @param offset
	 * @param length
	 * @return 只取总和累加的最低1字节
	 */
	public static byte getCheckSumByte(byte[] buffer, int offset, int length) {
		long sum = 0;
		for (int i = offset, n = offset + length; i < n; i++) {
			int v = buffer[i];
			if (v < 0) {
				v += 256;
			}
			sum += v;
		}
		// Only the low byte is kept: 200 + 100 = 300 gives 44.
		return (byte)sum;
	}
	
	/**
	 * 验证CRC16校验码
	 * @param buffer
	 * @param count
	 * @return
	 */
	public static boolean isCrc16CheckOk(byte[] buffer, int count){
		if (count > buffer.length) return false;
		// The CRC covers the first count-2 bytes; the last two bytes hold it, low byte first.
		int nOffset = count - 2;
		int crc16 = getCrc16(buffer, nOffset);
		if ((buffer[nOffset] == (byte)(crc16 %256)) && 
			(buffer[nOffset + 1]== (byte)((crc16>>8) % 256))){
			return true;
		}else {
			return  false;
		}
	}
	
	public static int getCrc16(byte[] buf, int len) {
		int crc = 0x0000FFFF;
		int CRC16 = 0x0000A001;

		for (int i = 0; i < len; i++) {
			// & binds tighter than ^ and |, so each byte is XORed into the low 8 bits only.
			crc = ((crc & 0x0000FF00) | (crc & 0x000000FF) ^ (int) (buf[i] & 0x00FF));
			for (int j = 0; j < 8; j++) {
				if ((crc & 0x00000001) > 0) {
					crc = crc >> 1;
					crc = crc ^ CRC16;
				} else
					crc = crc >> 1;
			}
		}
		return crc;
	}
}
