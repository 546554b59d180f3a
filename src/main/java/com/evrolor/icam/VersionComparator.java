/*
 * Orders version strings such as "v1.2.3" by turning each into one integer and subtracting the
 * two; compare casts both objects to String.
 */
package com.evrolor.icam;

import java.util.Comparator;
import java.util.Stack;

public class VersionComparator implements Comparator<Object> {

	@Override
	public int compare(Object o1, Object o2) {
		return compareVersions((String) o1, (String) o2);
	}

	public int compareVersions(String s1, String s2) {
		return parseVersion(s1) - parseVersion(s2);
	}

	/**
	 * Parts are split on dots, non-numeric parts are dropped, and the last part gets weight 1, the
	 * one before it 100, then 10000: "1.2.3" gives 3 + 200 + 10000 = 10203.
	 */
	private int parseVersion(String version) {
		int value = 0;

		version = version.trim();
		if (version.isEmpty() == false
				&& (version.charAt(0) == 'v' || version.charAt(0) == 'V'))
			version = version.substring(1);

		Stack<Integer> stack = new Stack<Integer>();

		for (String s : version.split("[.]")) {
			try {
				stack.push(Integer.parseInt(s));
			} catch (NumberFormatException e) {
			}
		}

		for (int i = 0; stack.empty() == false; i++) {
			value += stack.pop() * Math.pow(10, i * 2);
		}

		return value;
	}
}
