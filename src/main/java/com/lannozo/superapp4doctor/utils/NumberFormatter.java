/*
 * Formats counts for display, abbreviating large values with the Chinese units 万 (ten thousand)
 * and 亿 (hundred million) and grouping digits with the default locale's separator.
 */
package com.lannozo.superapp4doctor.utils;

import java.text.DecimalFormat;

/**
 * 数字格式化
 */
public class NumberFormatter {
	/*
	 * 把数字转化为带单位的样式，如1000000转化为100万
	 */
	public static String formatNumberToNumberWithUnit(long number){
		return formatNumberToNumberWithUnit(number, 0);
	}
	
	/*
	 * 把数字转化为带单位的样式，如1000000转化为100万
	 * maxDigit: 保留的总位数，不够位的在最左边填充空格
	 */
	public static String formatNumberToNumberWithUnit(long number, int maxDigit){
		String unit = "";
		String formattedString;
		long tmpValue;
		boolean hasUnit = false;
		// Division truncates: 1234567 becomes 123万 and 1500000000 becomes 15亿. Values below
		// 1000000, negatives included, keep all their digits, so 999999 gives 999,999.
		if(number >= 1000000000)
		{
			tmpValue = number/100000000;
			unit = "亿";
			hasUnit = true;
		} else if(number >= 1000000)
		{
			tmpValue = number/10000;
			unit = "万";
			hasUnit = true;
		} else
		{
			tmpValue = number;
		}
		
		DecimalFormat formatter = new DecimalFormat("#,###,###,###");
		formattedString = formatter.format(tmpValue);
		formattedString += unit;
		
		// The first missing character adds three spaces, or one when a unit is shown, and each
		// further one adds two: 42 with maxDigit 4 gets five leading spaces. An exact fit without
		// a unit gets one space.
		int sizeDiff = maxDigit - formattedString.length();
		for(int i = 0; i < sizeDiff; i++)
		{
			if(i == 0)
			{
				if(hasUnit)
					formattedString = " "+formattedString;
				else
					formattedString = "   "+formattedString;
			} else
			{
				formattedString = "  "+formattedString;
			}
		}
		if(sizeDiff == 0 && unit.equals("")){
			formattedString = " "+formattedString;
		}
		return formattedString;
	}
	
	/*
	 * 把数字转化为带分位的格式，如10004转化为10,004
	 */
	public static String formatNumberWithDecimalSeparator(long number){
		String formattedString;
		DecimalFormat formatter = new DecimalFormat("#,###,###,###");
		formattedString = formatter.format(number);
		return formattedString;
	}
}
