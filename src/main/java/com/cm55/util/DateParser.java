/*
 * Parses text of one to three digit groups (day; month and day; or year, month and day) into an
 * EDate, filling missing parts from today's date so that an incomplete date is not before today.
 * splitDigits yields the groups day first, and resolveYear widens a shortened year. parseDate then
 * picks the month and year and finally checks the day against that month.
 */
package com.cm55.util;

import java.util.ArrayList;

public class DateParser {

	public static EDate parseDate(String s) {
		String[] values = splitDigits(s);
		if (values == null || values.length == 0 || values.length > 3) throw new IllegalArgumentException("日付と解釈できません"); 
		// 日指定
		EDate date = DateFactory.newDate();
		int day = Integer.parseInt(values[0]);
		if (day <= 0)  throw new IllegalArgumentException("日の指定が間違いです");
		// 月指定
		int month = 0;
		if (values.length >= 2) {
			month = Integer.parseInt(values[1]);
			// Day validity is checked against the resolved month below.
			if (month <= 0 || month > 12) throw new IllegalArgumentException("月の指定が間違いです");
		}
		// 年補正
		int year = 0;
		if (values.length >= 3) {
			year = resolveYear(date, values[2], month, day);
		}
		// 日を解決
		if (values.length == 1) {
			// 今月に設定し，経過しているかチェック
			if (date.getDay() <= day) {
				// 経過していなければ，今月
				date = new EDate(date.getYear(), date.getMonth() + 1, 0);
			} else {
				// 経過していれば，来月
				date = new EDate(date.getYear(), date.getMonth() + 2, 0);
			}
		} else if (values.length == 2) {
			if (date.getMonth() < month) {
				// 今より先の月を指定した。今年の該当月
				date = new EDate(date.getYear(), month + 1, 0);
			} else if (date.getMonth() == month && !(date.getDay() > day)) {
				// 今月を指定した。今日も含めて大丈夫な場合には，今月
				date = new EDate(date.getYear(), month + 1, 0);
			} else {
				// 今月を指定したが今日を過ぎている場合。あるいは，今より前の月を指定した。来年の該当月
				date = new EDate(date.getYear() + 1, month + 1, 0);
			}
		} else {
			// 年月が指定されたので，それ。
			date = new EDate(year, month + 1, 0);
		} 
		// 日が該当月にあるかチェック
		if (date.getDay() < day) throw new IllegalArgumentException("日の指定が間違いです");
		// 日を設定する
		return date.withDay(day);
	}
	
	private static int resolveYear(
			EDate date, String specYear, int month, int day) {
		
		String thisYear = ""+date.getYear();
		// offset is how many leading digits of the current year the spec leaves out; a spec as
		// long as the current year, or longer, is taken as written.
		int offset = thisYear.length() - specYear.length();
		// 4桁すべてを指定
		if (offset <= 0) return Integer.parseInt(specYear);
		
		// 下位を比較し，現在日付より新しい年の指定かどうかを判定する。
		int r = thisYear.substring(offset).compareTo(specYear);
		
		StringBuffer result = new StringBuffer();
		// 上位桁をコピー
		result.append(thisYear.substring(0, offset));
		
		// 現在日付より新しい年かどうかを判定
		boolean ge = false;
		// Equal low digits mean the current year itself, which counts only if month and day are
		// not before today's. Both strings have the same length, so compareTo orders them as
		// numbers.
		if (r == 0) {
			if (date.getMonth() < month) ge = true;
			else if (date.getMonth() == month && date.getDay() <= day) ge = true;
		} else if (r < 0) {
			ge = true;
		}
		
		if (ge) {
			// 現在日付より新しい。そのまま返す
			return Integer.parseInt(result.toString() + specYear);
		} else {
			// Otherwise the year moves into the next block: the upper digits get one zero per spec
			// digit, then power (10 to the spec length) and the spec are added. With current year
			// 2095 and spec "10", that is 2000 + 100 + 10 = 2110.
			int power = 1;
			for (int i = offset; i < thisYear.length(); i++) {
				result.append('0');
				power *= 10;
			}
			return Integer.parseInt(result.toString()) + power + Integer.parseInt(specYear);
		}
	}
	
	private static String[] splitDigits(String s) {
		ArrayList<String> result = new ArrayList<String>();
		char[] chars = s.toCharArray();
		StringBuffer buf = null;
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (Character.isDigit(c)) {
				if (buf == null) buf = new StringBuffer();
				buf.append(c);
			} else {
				// A separator with no digits before it, at the start or right after another
				// separator, makes the text unparsable and returns null.
				if (buf == null) return null;
				try {
					result.add(buf.toString());
					buf = null;
				} catch (Exception ex) {
					throw new InternalError();
				}
			}
		}
		if (buf != null) try {
			result.add(buf.toString());
		} catch (Exception ex) {
			throw new InternalError();
		}
		
		String[] array = new String[result.size()];
		for (int i = 0; i < array.length; i++) array[i] = result.get(i);
		// Reversed so that index 0 is the last group: "1.2.3" becomes {"3","2","1"}, read as day
		// 3, month 2, year 1.
		ArrayUtil.reverse(array, 0, array.length);
		return array;
	}
	
	public static void main(String[] argv) {
	}
}
