/*
 * Static string helpers for removing characters, normalizing blanks, handling line breaks,
 * splitting, trimming, joining and truncating. Blank checks count Character.isWhitespace
 * characters and the full-width space. Most methods return null for null input.
 */
package com.cm55.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * 文字列ユーティリティ.
 */
public class TextUtil {

	/**
	 * 指定文字を文字列から除去する
	 * @param string 文字列
	 * @param target 除去する文字
	 * @return 除去後文字列
	 */
	public static String removeChar(String string, char target) {
		StringBuilder s = new StringBuilder();
		for (char c: string.toCharArray()) {
			if (c != target) s.append(c);
		}
		return s.toString();
	}

	/**
		文字cをlength個連ねる。
	 */
	public static String repeatChar(char c, int length) {
		// A negative length throws NegativeArraySizeException, and zero gives an empty string.
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			chars[i] = c;
		}
		return new String(chars);
	}

	/**
	 * 改行を認識し、最初のn行を返す。
	 */
	public static String firstLines(String s, int maxLines) {
		// Every kept line ends in "\n" even if the input's last line had none; for example,
		// "a\r\nb" with 5 gives "a\nb\n".
		String[] array = splitLines(s, false);
		int count = Math.min(array.length, maxLines);
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < count; i++) {
			buf.append(array[i] + "\n");
		}
		return buf.toString();
	}

	/**
	 * 例えばHTMLレンダリング結果において、文字列があるか否かを判断する。
	 * HTML文書は空白しか含まない場合とか。
	 * @param s
	 * @return 実質文字がある場合、s
	 * 空白のみの場合、null
	 */
	public static String nullIfBlank(String s) {
		if (s == null) return null;
		for (char c: s.toCharArray()) {
			if (Character.isWhitespace(c)) continue;
			if (c == '　')  continue;
			return s;
		}
		return null;
	}

	/**
	 * 入力された文字列を保存する形にする。空白だけならnull、それ以外は前後の空白を除いたもの
	 */
	public static String normalize(String s) {
		// trim strips only Character.isWhitespace characters from the two ends.
		if (nullIfBlank(s) == null) return null;
		return trim(s);
	}

	/**
	 * 空白文字をすべて除去
	 * @param s
	 * @return
	 */
	public static String removeWhitespace(String s) {
		if (s == null) return null;
		StringBuilder builder = new StringBuilder();
		char[] arr = s.toCharArray();
		for (int i = 0; i < arr.length; i++) {
			char c = arr[i];
			if (Character.isWhitespace(c) || c == '　') continue;
			builder.append(c);
		}
		return builder.toString();
	}

	/**
		連続する空白を一つの半角空白にまとめる。
	先頭と末尾の空白は除去する。
	 */
	public static String collapseWhitespace(String s) {
		if (s == null) return null;
		StringBuilder buf = new StringBuilder();
		boolean spaces = false;
		boolean bodies = false;

		for (char c: s.toCharArray()) {
			if (Character.isWhitespace(c) || c == '　') {
				spaces = true;
			} else {
				// A single space is written only between two non-blank runs, so leading and
				// trailing blanks vanish; for example, "  a \t b " gives "a b".
				if (spaces && bodies) buf.append(" ");
				buf.append(c);
				bodies = true;
				spaces = false;
			}
		}
		return buf.toString();
	}

	/**
		改行を除去する
	 */
	public static String removeLineBreaks(String s) {
		// Passing null removes the breaks without putting anything in their place.
		return replaceLineBreaks(s, null);
	}

	/**
	 * 改行を指定の文字列に置き換える。
	 * @param s 対象文字列
	 * @param rep 置換文字列
	 * @return 置換された文字列
	 */
	public static String replaceLineBreaks(String s, String rep) {
		if (s==null) return null;
		StringBuffer buf = new StringBuffer(s.length());
		boolean markNewLine = false;

		for (int i=0;i<s.length();i++) {
			char c = s.charAt(i);
			// Any run of CR and LF counts as one break, so "a\r\n\nb" with "," gives "a,b". Breaks
			// at the very end are dropped because no character follows them.
			if (c == '\n' || c == '\r') {
				markNewLine = true;
				continue;
			}

			else {
				if (markNewLine) {
					if (rep != null) buf.append(rep);
					markNewLine = false;
				}
			}
			buf.append(c);
		}
		return buf.toString();
	}

	/**
	 * 指定した文字列を改行ごとに分割する。
	 * @param s 分割する文字列
	 * @param ignoreEmptyLine 空行を除外するか
	 * @return 分割された文字列
	 */
	public static String[] splitLines(String s, boolean ignoreEmptyLine) {
		if (s == null) return new String[0];
		// readLine splits on LF, CR or CRLF and yields no empty line after a trailing break; for
		// example, "a\n\nb\n" gives a, "", b.
		BufferedReader reader = new BufferedReader(new StringReader(s));
		ArrayList<String> list = new ArrayList<>();
		for (;;) {
			String line;
			try {
				line = reader.readLine();
			} catch (IOException ex) {
				// A StringReader fails on readLine only once closed, and this one is never closed
				// here.
				throw new InternalError();
			}
			if (line == null) break;
			if (ignoreEmptyLine && line.length() == 0) continue;
			list.add(line);
		}
		return list.toArray(new String[0]);
	}

	/**
	 * @return 前後の空白文字（Character.isWhitespaceに定義されるような）を除去した
	 * 文字列。
	 * sがnullの場合はnullを返す。
	 *
	 * Ex.
	 * "" => ""
	 * " " => ""
	 * " abc" => "abc"
	 * "abc  " => "abc"
	 * " abc " => "abc"
	 *
	 */
	public static String trim(final String s) {
		if (s == null) return null;
		char[] chars = s.toCharArray();
		int from;
		for (from=0;from<chars.length;from++) {
			if (!Character.isWhitespace(chars[from])) break;
		}
		int to;
		// For an all-blank string, from reaches the length and to reaches -1, so from > to yields
		// "".
		for (to=chars.length-1;to>=0;to--) {
			if (!Character.isWhitespace(chars[to])) break;
		}
		if (from > to) return "";
		return s.substring(from, to+1);
	}

	/**
	 * ジョイン
	 * @param strings 文字列の配列
	 * @param sep セパレータ
	 * @return 文字列全てをセパレータで連結したもの
	 */
	public static String join(String[] strings, String sep) {
		StringBuilder buf = new StringBuilder();
		// An empty array gives "", and null elements appear as "null".
		for (int i = 0; i < strings.length; i++) {
			if (i > 0) buf.append(sep);
			buf.append(strings[i]);
		}
		return buf.toString();
	}

	/**
	 * 文字列をサイズ以内に切り詰める。
	 */
	public static String truncate(String s, int size) {
		assert size >= 0;
		if (s == null) return null;
		// Cuts by UTF-16 char count, so a surrogate pair may be split at the boundary.
		if (s.length() <= size) return s;
		return s.substring(0, size);
	}

}
