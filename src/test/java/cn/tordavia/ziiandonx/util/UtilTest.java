package cn.tordavia.ziiandonx.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.ini4j.Wini;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UtilTest {

    @Test
    public void byteUtilReadsBigEndianIntegersAndChecksums() {
        byte[] frame = {0x68, 0x20, 0x01, 0x02, 0x03, 0x04, (byte) 0xFF, (byte) 0xFE};
        assertEquals(0x01020304, ByteUtil.getInt32(frame, 2));
        assertEquals(0xFFFE, ByteUtil.getInt16(frame, 6));
        assertEquals(0xFE, ByteUtil.getInt8(frame, 7));
        assertEquals(-1, ByteUtil.getInt32(frame, 5));
        assertEquals(-1, ByteUtil.getInt16(frame, 7));
        assertEquals(-1, ByteUtil.getInt8(frame, 8));
        assertEquals((byte) 44, ByteUtil.getCheckSumByte(new byte[]{(byte) 200, 100}, 0, 2));

        byte[] copy = new byte[3];
        ByteUtil.copy(frame, 2, 2, copy, 1);
        assertEquals(0x01, copy[1]);
        assertEquals(0x02, copy[2]);
    }

    @Test
    public void crc16IsModbusWithLowByteFirst() {
        byte[] message = new byte[11];
        System.arraycopy("123456789".getBytes(StandardCharsets.US_ASCII), 0, message, 0, 9);
        assertEquals(0x4B37, ByteUtil.getCrc16(message, 9));
        message[9] = 0x37;
        message[10] = 0x4B;
        assertTrue(ByteUtil.isCrc16CheckOk(message, 11));
        message[3] ^= 1;
        assertFalse(ByteUtil.isCrc16CheckOk(message, 11));
        assertFalse(ByteUtil.isCrc16CheckOk(message, 12));
    }

    @Test
    public void stringUtilTakesFileNamesAndDecodes() {
        assertEquals("ziiandonx_v5.9.0.apk", StringUtil.getFileNameFromUrl(" http://host:802/Files/ziiandonx_v5.9.0.apk "));
        assertEquals("b.jpg", StringUtil.getFileNameFromUrl("C:\\a\\b.jpg"));
        assertEquals("b", StringUtil.getFileNameFromUrl("a/b/"));
        assertEquals("", StringUtil.getFileNameFromUrl("  "));
        assertTrue(StringUtil.isEmpty(null) && StringUtil.isEmpty(" ") && StringUtil.notEmpty("a"));
        byte[] bytes = "xx安灯yy".getBytes(StandardCharsets.UTF_8);
        assertEquals("安灯", StringUtil.getString(bytes, 2, 6, "UTF-8"));
        assertEquals("", StringUtil.getString(bytes, 0, 2, "NO-SUCH-CHARSET"));
    }

    @Test
    public void iniFileUtilReadsBackWhatItStored() throws IOException {
        File file = File.createTempFile("config", ".ini");
        file.deleteOnExit();
        Wini ini = new Wini(file);
        IniFileUtil.setValue(ini, "System", "Agreed", true);
        IniFileUtil.setValue(ini, "System", "Port", 1804);
        IniFileUtil.setValue(ini, "System", "Host", "127.0.0.1");
        IniFileUtil.setValue(ini, "System", "Ratio", 0.5);
        ini.store();

        Wini read = new Wini(file);
        assertTrue(IniFileUtil.containsOption(read, "System", "Port"));
        assertFalse(IniFileUtil.containsOption(read, "Other", "Port"));
        assertEquals(true, IniFileUtil.getValue(read, "System", "Agreed", false));
        assertEquals(Integer.valueOf(1804), IniFileUtil.getValue(read, "System", "Port", 802));
        assertEquals("127.0.0.1", IniFileUtil.getValue(read, "System", "Host", ""));
        assertEquals(0.5, IniFileUtil.getValue(read, "System", "Ratio", 1.0), 0);
        assertEquals(0.5f, IniFileUtil.getValue(read, "System", "Ratio", 1.0f), 0);
        assertEquals(Integer.valueOf(802), IniFileUtil.getValue(read, "System", "Missing", 802));
    }
}
