package cn.tordavia.ziiandonx.util;

import org.ini4j.Wini;

public class IniFileUtil {
	
	/**
	 * 
	 * @param ini
	 *          INI文档
	 * @param sectionName
	 *          节名称
	 * @param optionName
	 *         选项名称
	 * @return true 表示存在
	 */
	public static boolean containsOption(Wini ini, String sectionName,
			String optionName) {
		// An option is present when its lookup gives non-null; a missing section also gives false.
		if (ini.get(sectionName, optionName) == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 取选项值
	 * @param ini
	 *          INI文档
	 * @param sectionName
	 * @param optionName
	 * @param defaultValue
	 * @return
	 */
	public static Boolean getValue(Wini ini, String sectionName,
			String optionName, boolean defaultValue) {
		// The default is used only when the option is absent; a present value goes through ini4j
		// conversion to Boolean instead.
		if (containsOption(ini, sectionName, optionName) == true) {
			return  ini.get(sectionName, optionName, Boolean.class);
		}
		return defaultValue;
	}

	/**
	 * 取选项值
	 * @param ini
	 * @param sectionName
	 * @param optionName
	 * @param defaultValue
	 * @return
	 */
	public static String getValue(Wini ini, String sectionName,
			String optionName, String defaultValue) {
		if (containsOption(ini, sectionName, optionName) == true) {
			return  ini.get(sectionName, optionName, String.class);
		}
		return defaultValue;
	}
	
	/**
	 * 取选项值
	 * @param ini
	 * @param sectionName
	 * @param optionName
	 * @param defaultValue
	 * @return
	 */
	public static Integer getValue(Wini ini, String sectionName,
			String optionName, int defaultValue) {
		// The overload is picked by the default's type, so passing 5 reads an Integer and 5.0 a
		// Double.
		if (containsOption(ini, sectionName, optionName) == true) {
			return  ini.get(sectionName, optionName, Integer.class);
		}
		return defaultValue;
	}

	/**
	 * 取选项值
	 * @param ini
	 * @param sectionName
	 * @param optionName
	 * @param defaultValue
	 * @return
	 */
	public static Float getValue(Wini ini, String sectionName,
			String optionName, float defaultValue) {
		if (containsOption(ini, sectionName, optionName) == true) {
			return  ini.get(sectionName, optionName, Float.class);
		}
		return defaultValue;
	}

	/**
	 * 取选项值
	 * @param ini
	 * @param sectionName
	 * @param optionName
	 * @param defaultValue
	 * @return
	 */
	public static Double getValue(Wini ini, String sectionName,
			String optionName, double defaultValue) {
		if (containsOption(ini, sectionName, optionName) == true) {
			return  ini.get(sectionName, optionName, Double.class);
		}
		return defaultValue;
	}

	
	/**
	 * 设置选项值
	 * @param ini
	 * @param sectionName
	 * @param optionName
	 * @param value
	 */
	public static  void setValue(Wini ini, String sectionName,
			String optionName, Object value){
		// Updates only the in-memory document; saving it to a file is left to the caller.
		ini.put(sectionName, optionName, value);
	}
}
