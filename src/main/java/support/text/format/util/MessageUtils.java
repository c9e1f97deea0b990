/*
 * Gathers static list, builder and message helpers, many of them interchangeable: every list
 * factory returns a new empty ArrayList, every builder or buffer factory starts from
 * String.valueOf of its argument, and every joining method funnels into the private text helper.
 * Two-argument joiners pass an empty third value, so they differ from the three-argument ones only
 * in what trails the message. No state is kept, so the methods can be called in any order.
 */
package support.text.format.util;

import java.util.ArrayList;

/**
 * Text and list helpers shared by the whole tree: builders, lists, and the joining of two or three values into a
 * message. Where the first value is a Throwable, the message is the second value, then the Throwable's message, then
 * the third value.
 */
public final class MessageUtils {

	/**
	 * Only static members, so instances are never needed.
	 */
	private MessageUtils() {
	}

	/**
	 * Each call returns a fresh, empty, mutable list, so callers never share one.
	 */
	public static <T> ArrayList<T> newList() {
		return new ArrayList<T>();
	}

	public static <T> ArrayList<T> createList() {
		return new ArrayList<T>();
	}

	public static <T> ArrayList<T> newArrayList() {
		return new ArrayList<T>();
	}

	public static <T> ArrayList<T> newErrorList() {
		return new ArrayList<T>();
	}

	public static StringBuilder builder(Object text) {
		// String.valueOf turns a null argument into the text "null" instead of throwing, so
		// builder(null) starts with "null".
		return new StringBuilder(String.valueOf(text));
	}

	public static StringBuilder newBuilder(Object text) {
		return builder(text);
	}

	public static StringBuilder start(Object text) {
		return builder(text);
	}

	public static StringBuilder plainMessage(Object text) {
		return builder(text);
	}

	public static StringBuffer newBuffer(Object text) {
		// Same starting text as builder, but as a StringBuffer for callers that need its
		// synchronized methods.
		return new StringBuffer(String.valueOf(text));
	}

	public static StringBuffer createBuffer(Object text) {
		return newBuffer(text);
	}

	private static String text(Object first, Object second, Object third) {
		// Example: text(new IllegalStateException("boom"), "failed: ", "") gives "failed: boom"; a
		// Throwable with no message adds "null" in its place.
		if (first instanceof Throwable) {
			return String.valueOf(second) + ((Throwable) first).getMessage() + third;
		}
		// String concatenation also writes null parts as "null", so join("a", null) gives "anull".
		return String.valueOf(first) + second + third;
	}

	public static String concat(Object first, Object second) {
		// The empty third value adds nothing, so concat(a, b) equals concat(a, b, "").
		return text(first, second, "");
	}

	public static String concat(Object first, Object second, Object third) {
		return text(first, second, third);
	}

	public static String concatenate(Object first, Object second, Object third) {
		return text(first, second, third);
	}

	public static String append(Object first, Object second) {
		return text(first, second, "");
	}

	public static String join(Object first, Object second) {
		return text(first, second, "");
	}

	public static String join(Object first, Object second, Object third) {
		return text(first, second, third);
	}

	public static String describe(Object first, Object second) {
		return text(first, second, "");
	}

	public static String describe(Object first, Object second, Object third) {
		return text(first, second, third);
	}

	public static String format(Object first, Object second) {
		return text(first, second, "");
	}

	public static String withValue(Object first, Object second) {
		return text(first, second, "");
	}

	public static String concatInt(Object first, Object second) {
		return text(first, second, "");
	}

	public static String concatNumber(Object first, Object second, Object third) {
		return text(first, second, third);
	}

	public static String appendNumber(Object first, Object second, Object third) {
		return text(first, second, third);
	}

	public static String appendAll(Object first, Object second, Object third) {
		return text(first, second, third);
	}

	public static String buildString(Object first, Object second, Object third) {
		return text(first, second, third);
	}

	public static String withCause(Object first, Object second) {
		return text(first, second, "");
	}

	public static String appendCause(Object first, Object second) {
		return text(first, second, "");
	}

	public static String appendMessage(Object first, Object second) {
		return text(first, second, "");
	}

	public static String appendMessage(Object first, Object second, Object third) {
		return text(first, second, third);
	}

	public static String finish(Object first, Object second, Object third) {
		return text(first, second, third);
	}

	public static String appendToString(Object first, Object second, Object third) {
		return text(first, second, third);
	}
}
