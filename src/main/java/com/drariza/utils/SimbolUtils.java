/*
 * Builds a lowercase initials key from a dish name by taking the first pinyin letter of each
 * Chinese character, and formats the current time as a report timestamp. Both methods are static
 * and keep no state between calls.
 */
package com.drariza.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SimbolUtils {
	
	// 获取汉字串的拼音首字母(小写)，字母和数字原样保留(转小写)，其它符号略去；如 "宫保鸡丁2" -> "gbjd2"
	public static String getFirstSpell(String chinese) {
		StringBuilder sb = new StringBuilder();
		if (chinese == null) {
			return "";
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		// Lowercase, toneless output makes each reading start with a plain letter, such as "gong"
		// for 宫.
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		for (int i = 0; i < chinese.length(); i++) {
			char c = chinese.charAt(i);
			// Every non-ASCII character is looked up, so full-width punctuation and other symbols
			// have no reading and are dropped; "可口Cola" gives "kkcola".
			if (c > 128) {
				try {
					String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
					// A polyphone uses its first reading; a character with no reading is skipped.
					if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
						sb.append(pinyins[0].charAt(0));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (Character.isLetterOrDigit(c)) {
				// ASCII spaces and punctuation fail the letter-or-digit test and are skipped.
				sb.append(Character.toLowerCase(c));
			}
		}
		return sb.toString();
	}
	
	// 当前时间 yyyy-MM-dd HH:mm:ss
	public static String getCurrentDataTimeStringGlobal() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		return format.format(new Date());
	}
}
