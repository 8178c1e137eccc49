/*
 * Eagerly created singleton that maps the first character of a string to an uppercase index
 * letter. It uses pinyin4j for Chinese characters and the character itself otherwise, and also
 * offers an ASCII letter test.
 */
package com.tencent.qhcommlib.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class HanyuPinyinHelper {
	
	private static HanyuPinyinHelper mHelper = new HanyuPinyinHelper();
	
	public static HanyuPinyinHelper getInstance() {
		return mHelper;
	}
	
	private HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();
	
	private HanyuPinyinHelper() {
		// With uppercase, toneless output, the first character of a reading is already a capital
		// letter.
		pinyinFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		pinyinFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_U_UNICODE);
	}
	

    /**
    * 取字符串首字的拼音首字母（大写），非汉字则取该字符本身的大写
    * @param str
    * @return 空串或null时返回'\0'
    */
   public char getFirstLetterUpperCase(String str) {
   	String[] pinyinStrArray = null;
   	char ch = '\0';

   	if(str != null && str.length() != 0){
   		ch = str.charAt(0);
   		try {
   			// A polyphonic character returns several readings, and only the first is used. For '中'
   			// the reading ZHONG yields 'Z'. For 'b' no reading exists, so 'b' is kept and
   			// upper-cased to 'B'.
   			pinyinStrArray = PinyinHelper.toHanyuPinyinStringArray(ch, pinyinFormat);
				if(pinyinStrArray != null && pinyinStrArray.length > 0 && pinyinStrArray[0].length() > 0){
					ch = pinyinStrArray[0].charAt(0);
				}		
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				// On this exception the raw first character is kept and upper-cased.
				e.printStackTrace();
			}
   	}
   	return Character.toUpperCase(ch);
   }
    
	public static boolean isAlphabetic(char c) {
        // Only ASCII letters count, so accented letters such as 'é' return false.
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
            return true;
        }
        return false;
    }

}
