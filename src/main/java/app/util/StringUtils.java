/*
 * Static helpers that chain strings, numbers and other values into a StringBuilder or a String,
 * some of which then send the result to Log, Logger, HMSLog, TLogger or p_2. A few non-string
 * helpers build a Bundle, an Intent or a Format.b, read a list element, check a MethodCall
 * argument, or do small integer arithmetic. No method keeps state. Methods that take a builder
 * append to it in place, so the caller's builder keeps the added text, and some also return the
 * builder's full contents.
 */
package app.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.sdk.core.log.Logger;
import app.services.android.base.common.internal.util.Checks;
import app.services.android.base.model.data.ItemType;

import com.google.android.exoplayer2.Format;
import com.huawei.hms.support.log.HMSLog;
import com.tencent.android.tpush.logging.TLogger;
import com.vivo.push.util.p_2;

import io.flutter.plugin.common.MethodCall;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

/**
 * Small string building and logging helpers.
 */
public class StringUtils {

	/**
	 * Appends in argument order; a null String is appended as the word null.
	 */
	public static StringBuilder buildStringPair(String str1, String str2) {
		return new StringBuilder().append(str1).append(str2);
	}

	public static StringBuilder buildStringTriple(String str1, String str2, String str3) {
		return new StringBuilder().append(str1).append(str2).append(str3);
	}

	public static StringBuilder buildStringQuintet(String str1,
												   String str2, String str3, String str4, String str5) {
		return new StringBuilder().append(str1).append(str2).append(str3).append(str4).append(str5);
	}

	/**
	 * The capacity is only an initial size hint; for example, text "n=" with count 3 logs "n=3" at
	 * warn level under logTag.
	 */
	public static void logWarnCounted(int builderCapacity,
											  String messageText, int count, String logTag) {
		StringBuilder b = new StringBuilder(builderCapacity);
		b.append(messageText).append(count);
		Log.w(logTag, b.toString());
	}

	/**
	 * Keys and values are offset by one: k1 gets result, k2 gets v1, k3 gets v2 and k4 gets v3.
	 * Equal keys overwrite, so the last put wins.
	 */
	public static void putIntEntries(int result, HashMap intentExtras, String k1, int v1,
										 String k2, int v2, String k3, int v3, String k4) {
		intentExtras.put(k1, result);
		intentExtras.put(k2, v1);
		intentExtras.put(k3, v2);
		intentExtras.put(k4, v3);
	}

	/**
	 * A null exception message is appended as the word null; the logged text includes anything the
	 * builder already held.
	 */
	public static void logExceptionDebug(Exception e, StringBuilder builder, String logTag) {
		builder.append(e.getMessage());
		Logger.d(logTag, builder.toString());
	}

	/**
	 * Same as logExceptionDebug, but sends the text through p_2.a.
	 */
	public static void logExceptionPush(Exception e, StringBuilder builder, String logTag) {
		builder.append(e.getMessage());
		p_2.a(logTag, builder.toString());
	}

	public static void logDebugCounted(String messageText, int count, String tag) {
		Log.d(tag, messageText + count);
	}

	/**
	 * Stores a single String entry, which may be null, under keyString.
	 */
	public static Bundle newBundle(String keyString, String url) {
		Bundle bundle = new Bundle();
		bundle.putString(keyString, url);
		return bundle;
	}

	public static void logInfoHms(String messageText, int count, String tag) {
		HMSLog.i(tag, messageText + count);
	}

	/**
	 * Appends v1 to v4 in order; for example, 1, "x", 2, "y" adds "1x2y".
	 */
	public static void appendMixedFive(StringBuilder builder, int v1, String v2, int v3, String v4) {
		builder.append(v1);
		builder.append(v2);
		builder.append(v3);
		builder.append(v4);
	}

	/**
	 * The char overload appends the character itself, not its numeric code.
	 */
	public static void appendWithChar(StringBuilder builder, String s1, char comma, String s2) {
		builder.append(s1);
		builder.append(comma);
		builder.append(s2);
	}

	public static void appendThreeParts(StringBuilder builder, String s1, String space, String s2) {
		builder.append(s1);
		builder.append(space);
		builder.append(s2);
	}

	public static void appendFourParts(StringBuilder builder, String s1, String s2, String s3, String s4) {
		builder.append(s1);
		builder.append(s2);
		builder.append(s3);
		builder.append(s4);
	}

	/**
	 * Logs the builder's whole contents, including text it held before these three appends.
	 */
	public static void appendAndLogWarn(StringBuilder builder, String openCurly, String s2,
											String closeCurly, String tag) {
		builder.append(openCurly);
		builder.append(s2);
		builder.append(closeCurly);
		Log.w(tag, builder.toString());
	}

	/**
	 * Uses toString, so the exception's class name comes before its message.
	 */
	public static void logThrowableTagged(Throwable e, StringBuilder builder, String logTag) {
		builder.append(e.toString());
		TLogger.e(logTag, builder.toString());
	}

	public static Format.b createFormatBuilder(int encoding) {
		Format.b format = new Format.b();
		format.b(encoding);
		return format;
	}

	/**
	 * The position check uses index and the type's name, but the element returned is the one at
	 * observerIndex. A bad observerIndex makes get throw IndexOutOfBoundsException.
	 */
	public static Object getListItem(ItemType type, int index, List observers, int observerIndex) {
		Checks.checkPosition(type.name(), index, observers);
		return observers.get(observerIndex);
	}

	/**
	 * Throws if the argument is absent or null; otherwise returns it unchanged.
	 */
	public static Object getArgumentChecked(MethodCall methodCall, String key, String failMessage) {
		final Object argument = methodCall.argument(key);
		Intrinsics.checkNotNull(argument);
		Intrinsics.checkNotNullExpressionValue(argument, failMessage);
		return argument;
	}

	/**
	 * The capacity is only a hint; "msg#" with counter 7 gives "msg#7".
	 */
	public static String buildStringWithCapacity(int capacity, String text, int messageCounter) {
		return new StringBuilder(capacity).append(text).append(messageCounter).toString();
	}

	public static String buildStringFiveWithCapacity(int capacity, String s1, int s2, String s3, int s4) {
		return new StringBuilder(capacity).append(s1).append(s2).append(s3).append(s4).toString();
	}

	/**
	 * Computes (a + b) * c capped at d; for example, 2, 3, 4 and 15 give min(20, 15) = 15. Integer
	 * overflow wraps before the comparison.
	 */
	public static int minOfScaledSum(int a, int b, int c, int d) {
		return Math.min((a + b) * c, d);
	}

	/**
	 * String.valueOf turns null into "null", so a null s gives 4 + offset; "abc" with offset 2
	 * gives 5.
	 */
	public static int lengthPlusInt(String s, int offset) {
		return String.valueOf(s).length() + offset;
	}

	public static String buildStringWithLong(int capacity, String s1, long s2, String s3) {
		return new StringBuilder(capacity).append(s1).append(s2).append(s3).toString();
	}

	public static String buildStringThreeWithCapacity(int i, String symbol, String name, String message) {
		return new StringBuilder(i).append(symbol).append(name).append(message).toString();
	}

	/**
	 * Concatenation writes null values as the word null instead of throwing.
	 */
	public static String concatInt(String s, int count) {
		return s + count;
	}

	public static String concatIntString(String s, int period, String s2) {
		return s + period + s2;
	}

	public static String concatLong(String s, long value) {
		return s + value;
	}

	public static String concatUri(String s, Uri u) {
		return s + u;
	}

	public static String concatFragment(String s, Fragment fragment, String tag) {
		return s + fragment + tag;
	}

	public static String concatStrings(String s, String s2) {
		return s + s2;
	}

	public static String concatThreeStrings(String s1, String s2, String s3) {
		return s1 + s2 + s3;
	}

	public static String concatFourStrings(String s1, String s2, String s3, String s4) {
		return s1 + s2 + s3 + s4;
	}

	/**
	 * Integer arithmetic wraps; "a" has hash code 97, so count 3 and seed 2 give (97 + 3) * 2 =
	 * 200. A null s throws NullPointerException.
	 */
	public static int hashMix(String s, int count, int seed) {
		return (s.hashCode() + count) * seed;
	}

	/**
	 * Returns the builder's full contents, including earlier text, and leaves the builder
	 * modified.
	 */
	public static String appendIntAndString(StringBuilder builder, int firstProp, String secondProp) {
		builder.append(firstProp);
		builder.append(secondProp);
		return builder.toString();
	}

	/**
	 * Both chars are appended as characters; "x" with 'a' and 'b' adds "xab".
	 */
	public static String appendCharsAndString(StringBuilder builder, String s1, char s2, char s3) {
		builder.append(s1);
		builder.append(s2);
		builder.append(s3);
		return builder.toString();
	}

	public static String appendTwoAndString(StringBuilder builder, String v1, String v2) {
		builder.append(v1);
		builder.append(v2);
		return builder.toString();
	}

	public static String appendThreeAndString(StringBuilder builder, String v1, String v2, String v3) {
		builder.append(v1);
		builder.append(v2);
		builder.append(v3);
		return builder.toString();
	}

	public static String appendJsonError(JSONException e, StringBuilder builder) {
		builder.append(e.getMessage());
		return builder.toString();
	}

	/**
	 * Appends the parser's position description first and then the tag name.
	 */
	public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String tagName) {
		builder.append(parser.getPositionDescription());
		builder.append(tagName);
		return builder.toString();
	}

	/**
	 * Arrays.copyOf keeps the first count elements and pads with nulls past the array's length, so
	 * three elements with count 2 pass only two to the format; a negative count throws
	 * NegativeArraySizeException.
	 */
	public static String formatAndLog(Object[] array, int count, String text,
									  String expression) {
		Object[] formatArgs = Arrays.copyOf(array, count);
		// If the text needs more arguments than count supplies, String.format throws
		// MissingFormatArgumentException; padded null elements are printed as null.
		final String formattedText = String.format(text, formatArgs);
		Intrinsics.checkNotNullExpressionValue(formattedText, expression);
		return formattedText;
	}

	public static StringBuilder buildStringFourWithCapacity(int length, String prefix, String currentToken,
															String suffix, String output) {
		return new StringBuilder(length)
				.append(prefix)
				.append(currentToken)
				.append(suffix)
				.append(output);
	}

	public static StringBuilder newBuilderFrom(String keyString) {
		return new StringBuilder().append(keyString);
	}

	/**
	 * Used by the orientation logs; for example, ("dir:", 3, " now") gives "dir:3 now".
	 */
	public static StringBuilder buildStringIntSuffix(String s1, int orient, String s2) {
		return new StringBuilder().append(s1).append(orient).append(s2);
	}

	/**
	 * Setting the package limits which components the intent can resolve to, so it reaches only
	 * that app.
	 */
	public static Intent newPackageIntent(String action, String packageName) {
		Intent intent = new Intent(action);
		intent.setPackage(packageName);
		return intent;
	}

	public static StringBuilder buildStringMixedFive(String s1, int s2, String s3, int s4, String s5) {
		return new StringBuilder().append(s1).append(s2).append(s3).append(s4).append(s5);
	}

	/**
	 * The StringBuilder(String) constructor throws NullPointerException for a null prefix, unlike
	 * append, which writes null.
	 */
	public static StringBuilder buildStringPrefixed(String prefix, String s2) {
		return new StringBuilder(prefix).append(s2);
	}
}
