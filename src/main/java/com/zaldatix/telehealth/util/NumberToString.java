package com.zaldatix.telehealth.util;

/**
 * Spells a number in English words separated by spaces, one word per spoken clip
 * ("Numbers/<word>.wav"): 154.3 gives "one hundred fifty four point three".
 */
public class NumberToString {

	private static final String[] UNITS = { "zero", "one", "two", "three", "four", "five", "six",
			"seven", "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen",
			"sixteen", "seventeen", "eighteen", "nineteen" };
	private static final String[] TENS = { "", "", "twenty", "thirty", "forty", "fifty", "sixty",
			"seventy", "eighty", "ninety" };

	/**
	 * The whole part is spelled as a number and each decimal digit on its own after "point"; a
	 * zero fraction is not spoken (154.0 gives "one hundred fifty four").
	 */
	public String getNumberToString(double number) {
		String text = String.valueOf(number);
		int dot = text.indexOf('.');
		StringBuilder words = new StringBuilder(getNumberToStringLong(Long.parseLong(text.substring(0, dot))));
		String fraction = text.substring(dot + 1);
		if (!fraction.equals("0")) {
			words.append(" point");
			for (char digit : fraction.toCharArray()) {
				words.append(' ').append(UNITS[digit - '0']);
			}
		}
		return words.toString();
	}

	public String getNumberToStringLong(long number) {
		if (number < 0) {
			return "minus " + getNumberToStringLong(-number);
		}
		if (number < 20) {
			return UNITS[(int) number];
		}
		if (number < 100) {
			return TENS[(int) (number / 10)] + (number % 10 != 0 ? " " + UNITS[(int) (number % 10)] : "");
		}
		if (number < 1000) {
			return UNITS[(int) (number / 100)] + " hundred" + rest(number % 100);
		}
		if (number < 1000000) {
			return getNumberToStringLong(number / 1000) + " thousand" + rest(number % 1000);
		}
		if (number < 1000000000) {
			return getNumberToStringLong(number / 1000000) + " million" + rest(number % 1000000);
		}
		return getNumberToStringLong(number / 1000000000) + " billion" + rest(number % 1000000000);
	}

	private String rest(long number) {
		return number == 0 ? "" : " " + getNumberToStringLong(number);
	}
}
