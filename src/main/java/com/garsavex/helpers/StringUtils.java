package com.garsavex.helpers;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.garsavex.AppState;

import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class StringUtils {
	/**
	 * The unicode string for {@link #ellipsizeText(String, int, boolean) ellipsized} text.
	 */
	public static final String ELLIPSIS = "\u2026";
	
	/**
	 * A DecimalFormat {@link #getReadableFileSize(long, String) getReadableFileSize} string.
	 * Uses "#" format, meaning file sizes are shown rounded to whole numbers
	 * without comma separated thousands.
	 */
	public static final String DECIMAL_FORMAT_INTEGER = "#";
	
	/**
	 * A DecimalFormat {@link #getReadableFileSize(long, String) getReadableFileSize} string.
	 * Uses "#,##0.#" format, meaning file sizes are shown rounded to a single digit trailing decimal
	 * and comma separated thousands.  332 B will be formatted as 332 B while 2340 KB will be formatted
	 * as 2.3 MB.
	 */
	public static final String DECIMAL_FORMAT_SINGLE_DECIMAL = "#,##0.#";
	
	public static String capitalize( String string ) {
		if( string != null && ! string.isEmpty() ) {
			StringBuilder strBuilder = new StringBuilder( string );
			// Only the first character changes; the rest is kept as it is.
			strBuilder.setCharAt( 0, Character.toTitleCase( strBuilder.charAt( 0 ) ) );
			string = strBuilder.toString();
		}
		
		return string;
	}
	
	/**
	 * Capitalizes all words' first letters.
	 * <pre>
	 * Example:
	 * "The cheese sandwich was cold!" -> "The Cheese Sandwich Was Cold!"
	 * </pre>
	 * @param string
	 */
	public static String toTitleCase( String string ) {
		if( string != null && ! string.isEmpty() ) {
			// Consecutive spaces give empty words, which are kept so the spacing between words is
			// rebuilt as it was.
			String[] words = string.split( " ", -1 );
			StringBuilder builder = new StringBuilder();
			
			boolean bFirst = true;
			for( String word : words ) {
				// Add spaces between words to reconstruct string.
				if( ! bFirst ) {
					builder.append( " " );
				}
				// Capitalize this word; consecutive spaces yield empty words.
				if( ! word.isEmpty() ) {
					builder.append( Character.toTitleCase( word.charAt( 0 ) ) )
						   .append( word.substring( 1, word.length() ) );
				}
				// False for each subsequent word added.
				bFirst = false;
			}
			string = builder.toString();
		}
		
		return string;
	}

	/**
	 * Checks if a given string is null or is an empty string
	 * @param stringToCheck String to check against
	 * @return True if string is null or is empty
	 */
	public static boolean isEmptyString( String stringToCheck ) {
		// Whitespace-only strings count as empty here.
		return stringToCheck == null || stringToCheck.trim().isEmpty();
	}
	
	/**
	 * <p>
	 * Digests a string using a given algorithm.
	 * </p><p>
	 * e.g.<br>
	 * <code>
	 * digest( "test", "SHA-1" ) -> "a94a8fe5ccb19ba61c4c0873d391e987982fbbd3";<br>
	 * digest( "test", "MD5" ) -> "098f6bcd4621d373cade4e832627b4f6";
	 * </code>
	 * </p>
	 * @param string
	 * @param algorithm
	 * @return A 40 character long digested string for SHA-1, 32 characters for MD5
	 * @throws NoSuchAlgorithmException
	 */
	public static String digest( String string, String algorithm ) throws NoSuchAlgorithmException {
		MessageDigest guts = MessageDigest.getInstance( algorithm );
		// getBytes() uses the platform default charset, so non-ASCII input hashes by that
		// encoding.
		byte[] digested = guts.digest( string.getBytes() );
		// Signum 1 reads the bytes as an unsigned number, so a first byte above 0x7F does not give
		// a negative value and a leading '-'.
		BigInteger bigInt = new BigInteger( 1, digested );
		StringBuilder hashtext = new StringBuilder( bigInt.toString( 16 ) );
		// toString(16) drops leading zeros, so pad to two hex digits per byte: 32 characters for
		// MD5's 16 bytes, 40 for SHA-1's 20.
		while ( hashtext.length() < digested.length * 2 ){
			hashtext.insert( 0, "0" );
		}
		return hashtext.toString();
	}
	
	public static String sha256_base64( String stringtoencode ) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance( "SHA256" );
        md.update( stringtoencode.getBytes() );
        byte[] digest = md.digest();
        return Base64.encode( digest );
    }

	/**
	 * @param iterable Objects to convert to strings
	 * @param delimiter The delimiter to separate the values with
	 * @return A string made of <code>iterable</code>'s <code>toString()</code> values
	 * with <code>delimiter</code> separating them.<br>
	 * e.g. <code>["one", "two", "three"], ","] -> "one,two,three"
	 */
	public static String join( Iterable<?> iterable, String delimiter ) {
		String result;
		// A one-character delimiter goes to the char overload, which gives the same result.
		if( delimiter.length() == 1 )
			result = join( iterable, delimiter.charAt( 0 ) );
		else {
			Iterator<?> iterator = iterable.iterator();
			StringBuilder buffer = new StringBuilder();
			if( iterator.hasNext() ) {
				// when the delimiter is empty, values are appended as is
				if( delimiter.isEmpty() ) {
					while( iterator.hasNext() )
						buffer.append( iterator.next() );
				} else {
					// otherwise the delimiter goes between values
					buffer.append( iterator.next() );
					while( iterator.hasNext() )
						buffer.append( delimiter ).append( iterator.next() );
				}
			}
			result = buffer.toString();
		}
		return result;
	}

	/**
	 * @param iterable Objects to convert to strings
	 * @param delimiter The delimiter to separate the values with
	 * @return A string made of <code>iterable</code>'s <code>toString()</code> values
	 * with <code>delimiter</code> separating them.<br>
	 * e.g. <code>["one", "two", "three"], ","] -> "one,two,three"
	 */
	public static String join( Iterable<?> iterable, char delimiter ) {
		Iterator<?> iterator = iterable.iterator();
		StringBuilder buffer = new StringBuilder();
		if( iterator.hasNext() ) {
			buffer.append( iterator.next() );
			while( iterator.hasNext() )
				buffer.append( delimiter ).append( iterator.next() );
		}
		return buffer.toString();
	}

	/**
	 * @param array Objects to convert to strings
	 * @param delimiter The delimiter to separate the values with
	 * @return A string made of <code>array</code>'s <code>toString()</code> values
	 * with <code>delimiter</code> separating them.<br>
	 * e.g. <code>["one", "two", "three"], ","] -> "one,two,three"
	 */
	public static String join( Object[] array, String delimiter ) {
		String result;
		// A one-character delimiter goes to the char overload, which gives the same result.
		if( delimiter.length() == 1 )
			result = join( array, delimiter.charAt( 0 ) );
		else {
			StringBuilder buffer = new StringBuilder();
			if( array.length > 0 ) {
				// when the delimiter is empty, values are appended as is
				if( delimiter.isEmpty() ) {
					for( Object o : array )
						buffer.append( o );
				} else {
					// otherwise the delimiter goes between values
					buffer.append( array[ 0 ] );
					for( int i = 1, length = array.length; i < length; i++ )
						buffer.append( delimiter ).append( array[ i ] );
				}
			}
			result = buffer.toString();
		}
		return result;
	}

	/**
	 * @param array Objects to convert to strings
	 * @param delimiter The delimiter to separate the values with
	 * @return A string made of <code>array</code>'s <code>toString()</code> values
	 * with <code>delimiter</code> separating them.<br>
	 * e.g. <code>["one", "two", "three"], ","] -> "one,two,three"
	 */
	public static String join( Object[] array, char delimiter ) {
		StringBuilder buffer = new StringBuilder();
		if( array.length > 0 ) {
			buffer.append( array[ 0 ] );
			for( int i = 1, length = array.length; i < length; i++ )
				buffer.append( delimiter ).append( array[ i ] );
		}
		return buffer.toString();
	}

	/**
	 * @param array Values to convert to strings
	 * @param delimiter The delimiter to separate the values with
	 * @return A string made of <code>array</code>'s values
	 * with <code>delimiter</code> separating them.<br>
	 * e.g. <code>[1, 2, 3], ','] -> "1,2,3"
	 */
	public static String join( int[] array, char delimiter ) {
		StringBuilder buffer = new StringBuilder();
		if( array.length > 0 ) {
			buffer.append(array[ 0 ] );
			for( int i = 1, length = array.length; i < length; i++ )
				buffer.append(delimiter ).append(array[ i ] );
		}
		return buffer.toString();
	}
	
	/**
	* @param text The string to split
	* @param delimiter The character to split the string with
	* @return An array of the split string split with <code>delimiter</code>.
	*/
	public static String[] split(String text, char delimiter) {
		// Unlike String.split, empty pieces are kept, including trailing ones: "a,b," gives ["a",
		// "b", ""], ",a" gives ["", "a"], and "" gives [""]. The result always has one more entry
		// than there are delimiters.
		char[] chars = text.toCharArray();
		String[] result = {};
		int count = 0;
		//  Count the number of times the character is present (array size needed)
		for( char c : chars )
			if( c == delimiter )
				count++;
		// create a array of number of delimiters found + 1 (if any)
		if( count == 0 ) {
			// when no delimeter is present, return string as is
			result = new String[ 1 ];
			result[ 0 ] = text;
		} else if( count == 1 && chars[ 0 ] == delimiter ) {
			//If the first char is the delimiter
			result = new String[ 2 ];
			result[ 0 ] = "";
			result[ 1 ] = text.substring( 1, chars.length );
		} else {
			// delimiters are present, create new arrays
			result = new String[ count + 1 ];
			// loc is the index of the last slot filled, so the next piece goes to loc + 1.
			int loc = -1;
			int cutStart = 0;
			int cutEnd = 0;
			for( int i = 0, length = chars.length; i < length; i++ ) {
				if( chars[ i ] == delimiter ) {
					result[ loc + 1 ] = text.substring( cutStart, i );
					loc++;
					cutStart = i + 1;
					// if its the last char create a end cut according to length of split.
					if( i == length - 1 ) {
						result[ loc + 1 ] = "";
						loc++;
					}
				} else if( i == length - 1 ) {
					// if the last char is not a delimiter and we are at the end, complete last split.
					cutEnd = i;
					result[ loc + 1 ] = text.substring( cutStart, cutEnd + 1 );
				}
			}
		}
		return result;
	}
	
	public static int parseInt( String value, int defaultValue ) {
		try {
			// A null value also throws NumberFormatException, so it too returns defaultValue.
			return Integer.parseInt( value );
		} catch( NumberFormatException e ) {
			return defaultValue;
		}
	}
	
	/**
	 * Parses a string URL and returns the value of a given parameter name.
	 * @param uri
	 * @param parameterName
	 * @return Parameter's value, null if parameter doesn't exist, empty if url or name is empty
	 */
	public static String getUrlParameterByName( String uri, String parameterName ) {
		if( TextUtils.isEmpty( uri ) ) {
			TwLog.v( StringUtils.class, "Empty Url passed!" );
			uri = "";
		} else if( TextUtils.isEmpty( parameterName ) ) {
			TwLog.v( StringUtils.class, "Empty parameter name passed!" );
			uri = "";
		} else {
			// getQueryParameter returns null when the parameter is absent and decodes the value it
			// finds, while an empty url or name returns "" instead.
			uri = Uri.parse( uri ).getQueryParameter( parameterName );
		}
		return uri;
	}
	
	/**
	 * Replaces the tour source placeholder in a URL with the url encoded launch source.
	 * @param url
	 * @param launchSource
	 */
	public static String replaceTourLaunchedFromPlaceholder(String url, String launchSource) {
		return replaceUrlPlaceholder(url, "TWTOURSOURCE", launchSource);
	}
	
	/**
	 * Replaces a placeholder in a URL with a value after making sure the string value contains
	 * a proper url encoded 'value' parameter.
	 * @see {@link StringUtils#replaceTourLaunchedFromPlaceholder(String, String)}
	 * @param url
	 * @param urlPlaceholder Exact case sensitive placeholder parameter to replace in URL
	 * @param str String value that will replace the placeholder after url encoding
	 */
	public static String replaceUrlPlaceholder(String url, String urlPlaceholder, String str) {
		if (str == null) str = "";
		
		try {
			// replace swaps every literal occurrence with no regex. URLEncoder turns spaces into
			// '+', and a null value maps to "" so the placeholder is removed.
			url = url.replace(urlPlaceholder, URLEncoder.encode(str, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			TwLog.e(ActivityHelper.class, "Unable to url encode parameter: " + str, e);
		}
		
		return url;
	}
	
	/**
	 * Parses a date string using a supplied pattern and returns its time in the given unit.
	 * @param date Date string to parse, must match the pattern passed in
	 * @param pattern Pattern to parse the date string.
	 * 				Passed to a {@link SimpleDateFormat} instance constructor.
	 * @param returnUnit Unit of the returned time
	 * @return The parsed date's time since the epoch in <code>returnUnit</code>
	 * @throws ParseException
	 */
	public static long getTimeFromDateString(String date, String pattern, TimeUnit returnUnit) throws ParseException {
		// Locale.ENGLISH lets English month and day names parse whatever the device language. The
		// time zone is the default one unless the pattern carries one.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
		Date parsedDate = simpleDateFormat.parse(date);
		return returnUnit.convert(parsedDate.getTime(), TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Converts long from byte size to a file size readable string.<br>
	 * e.g.: 1536B -> "1.5 KB", 5435146 -> "5.2 MB", 20183 -> "19.7 KB", 1003 -> "1,003 B"
	 * @param size size in bytes
	 * @return formatted string file size with decimal grouping in the appropriate unit
	 */
	public static String getReadableFileSize( long size, String decimalFormat ) {
	    // Zero and negative sizes return "0" with no unit, because log10 is undefined for them.
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    // digitGroups is the whole number of 1024 steps in size, e.g. 1536 gives
	    // log10(1536)/log10(1024) ≈ 1.06, so 1, and 1536/1024 prints "1.5 KB"; 1003 gives 0 and
	    // stays in bytes.
	    int digitGroups = (int) (Math.log10( size ) / Math.log10( 1024 ) );
	    return new DecimalFormat( decimalFormat ).format( size / Math.pow( 1024, digitGroups ) ) + " " + units[ digitGroups ];
	}
	
	public static String getReadableFileSize( long size ) {
		return getReadableFileSize( size, DECIMAL_FORMAT_SINGLE_DECIMAL );
	}
	
	/**
	 * Ellipsizes input text if its longer than the cutoff length
	 * @param inputText
	 * @param cutoffLength If greater than the length of the inputText, inputText is not ellipsized
	 * @param wrapWords If true, the text is cut at a word boundary, otherwise exactly at the cutoff length
	 */
	public static String ellipsizeText(String inputText, int cutoffLength, boolean wrapWords) {
		if (inputText.length() > cutoffLength) {
			if (!wrapWords) {
				// The result is cutoffLength characters plus the ellipsis, one more than the
				// cutoff.
				inputText = inputText.subSequence( 0, cutoffLength ).toString().concat( StringUtils.ELLIPSIS );
			} else {
				final StringBuilder ellipsizedText = new StringBuilder();
				final String[] split = StringUtils.split(inputText, ' ');

				for (int i=0, length = split.length; i < length; i++) {
					//add a delimiter if not the first word and its not going to exceed max chars
					if (i > 0 && ellipsizedText.length()+1 < cutoffLength) {
						ellipsizedText.append(' ');
					}
					final String s = split[i];

					//stop adding words once the next one would reach the cutoff length
					if ((ellipsizedText.length()+s.length()) >= cutoffLength) {
						break;
					}
					ellipsizedText.append(s);
				}
				// trim drops a space that was added before a word that did not fit. The ellipsis
				// comes on top of the kept text, and a first word at or over the cutoff leaves
				// only the ellipsis.
				inputText = ellipsizedText.toString().trim() + ELLIPSIS;
			}
		}
		return inputText;
	}
	
	/**
	 * Converts a Bundle's [Key=Value] to a string
	 * @param bundle
	 * @return String of all of the Bundle's entries, one per line
	 */
	public static String bundleToString(Bundle bundle) {
		final StringBuilder builder = new StringBuilder();
		
		for (String key : bundle.keySet()) {
			builder.append('[').append(key).append('=').append(bundle.get(key)).append(']').append('\n');
		}
		
		return builder.toString();
	}
	
	/**
	 * Formats a time in <code>ms</code> to a readable string: "00:00:00"
	 * @param timeInMs
	 * @return Time in hours, minutes and seconds:
	 * 				<code>HH:MM:SS</code>
	 */
	public static String getTimeString(long timeInMs) {
		// Each field is what is left after the larger unit is taken out, e.g. 3723000 ms gives
		// 01:02:03. Hours do not wrap at 24 and can grow past two digits.
		return String.format( Locale.ENGLISH, "%02d:%02d:%02d",
				TimeUnit.MILLISECONDS.toHours( timeInMs ),
				TimeUnit.MILLISECONDS.toMinutes( timeInMs ) - 
					TimeUnit.HOURS.toMinutes( TimeUnit.MILLISECONDS.toHours( timeInMs ) ),
				TimeUnit.MILLISECONDS.toSeconds( timeInMs ) -
					TimeUnit.MINUTES.toSeconds( TimeUnit.MILLISECONDS.toMinutes( timeInMs ) ) );
	}
	
	public static String repeat(String toRepeat, int count) {
		// new char[count] holds count NUL characters, and each one becomes toRepeat, e.g. ("ab",
		// 3) gives "ababab". A count of 0 gives "", a negative count throws.
		return new String(new char[count]).replace("\0", toRepeat);
	}
	
	/**
	 * Strips simple HTML by removing everything from a '&lt;' up to the next '&gt;'.
	 * An unclosed '&lt;' skips the rest of the text.
	 *
	 * e.g. "&lt;/3&lt;b&gt;bold&lt;/b&gt;" -> "bold"
	 * Does not strip &amp;lt; and &amp;gt; entities and does not unescape characters
	 * @param input
	 * @return String with simple HTML tags stripped 
	 */
	public static String stripSimpleHtml(String input) {
		final int length = input.length();
		final String result;
		
		if (length == 0) {
			result = "";
		} else {
			// Output is never longer than input, so an array of the input length always holds it.
			final char[] arr = new char[length];
			int res = 0;
			boolean skip = false;
			
			for (int i = 0; i < length; i++) {
				final char c = input.charAt(i);
				
				if (c == '<') {
					skip = true;
				} else if (c == '>') {
					// A '>' is dropped even outside a tag, and it ends skipping whether or not a
					// '<' came first.
					skip = false;
				} else if (!skip) {
					arr[res] = c;
					res++;
				}
			}
			result = new String(arr, 0, res);
		}
		return result;
	}
	
	/**
	 * Converts an enumeration's string into capitalized form.
	 * Symbols such as '_' are replaced with a space.
	 * @param enu
	 * @return The enum's name in sentence case
	 */
	public static String enumToSentenceCase( Enum<?> enu ) {
		// Locale.US keeps the lowercasing of 'I' the same on every device. Only the first letter
		// is capitalized, e.g. NEW_YORK gives "New york".
		return capitalize( enu.name().toLowerCase( Locale.US ) ).replace( "_", " " );
	}
	
	/**
	 * Converts input url query into a HashMap<String, String> object
	 * @param query
	 * @return HashMap with Key values getting the parameter names
	 * of the query, followed by theirs values in __String__.
	 */
	public static Map<String, String> queryToParameters( String query ) {
		// Break down string to query parameters
		final Map<String, String> queryValuePairsMap =
				new HashMap<>();
		if (query != null) {
			for ( String queryValuePair : StringUtils.split( query, '&' ) ) {
				final String[] queryPair = StringUtils.split( queryValuePair, '=' );
				// Pairs with no '=' or with more than one are dropped. "a=" splits to ["a", ""]
				// and keeps an empty value. Values are not URL-decoded, and a repeated key keeps
				// its last value.
				if ( queryPair.length == 2 ) {
					queryValuePairsMap.put( queryPair[ 0 ], queryPair[ 1 ] );
				}
			}
		}
		return queryValuePairsMap;
	}
	
	public static Bundle stringMaptoStringBundle( Map<String, String> map ) {
		final Bundle bundle = new Bundle();
		if ( map != null )
			for ( Map.Entry<String, String> entry : map.entrySet() )
				bundle.putString( entry.getKey(), entry.getValue() );
		return bundle;
	}
	
	/**
	 * If ordered is true, this method returns an HTML Ordered List (OL) otherwise,
	 * a UL, with elements set to iterable items. Each item is separated and put inside a List
	 * Item (LI) HTML tag. Both strings come loaded with proper opening and closing OL/UL and LI
	 * requirements.
	 * @param iterable Array of objects, HTML LI element for each will be created and added
	 * list.
	 * @param ordered Set to true to return a numbered ordered list (OL) instead of an unordered list (UL)
	 * @return HTML string
	 */
	public static String toHtmlList(Iterable<?> iterable, boolean ordered) {
		final StringBuilder buffer = new StringBuilder(ordered?"<ol>":"<ul>");
		
		for (Object o : iterable) {
			buffer.append("<li>").append(o).append("</li>");
		}
		
		return buffer.append(ordered?"</ol>":"</ul>").toString();
	}
	
	/**
	 * If ordered is true, this method returns an HTML Ordered List (OL) otherwise,
	 * a UL, with elements set to iterable items. Each item is separated and put inside a List
	 * Item (LI) HTML tag. Both strings come loaded with proper opening and closing OL/UL and LI
	 * requirements.
	 * @param iterable Array of objects, HTML LI element for each will be created and added
	 * list.
	 * @param ordered Set to true to return a numbered ordered list (OL) instead of an unordered list (UL)
	 * @return HTML string
	 */
	public static String toHtmlList(Object[] iterable, boolean ordered) {
		final StringBuilder buffer = new StringBuilder(ordered?"<ol>":"<ul>");
		
		for (Object o : iterable) {
			buffer.append("<li>").append(o).append("</li>");
		}
		
		return buffer.append(ordered?"</ol>":"</ul>").toString();
	}
	
	public static String emptyIfNull(String test) {
		return test == null?"":test;
	}

	/**
	 * Lowercases a string and applies the server config's transliterations to it
	 * (each key is used as a regular expression)
	 * @param str String to transliterate
	 * @return String with transliterations resolved
	 */
	public static String transliterate( String str ) {
		if ( str != null && ! str.trim().isEmpty() ) {
			// Lowercasing uses the default locale. Blank strings skip this and come back
			// unchanged.
			str = str.toLowerCase();
			for ( Map.Entry<String, String> transliteration
					: AppState.getInstance().getServerConfig().getStringTransliterations().entrySet() ) {
				// Keys are regular expressions applied in the map's iteration order, so one rule
				// can change what a later rule sees. In values, '$' and '\' are read as group
				// references and escapes.
				str = str.replaceAll( transliteration.getKey(), transliteration.getValue() );
			}
		}
		return str;
	}

	/**
	 * Returns whether a string contains only integer digits
	 * @param s String to test
	 * @return true if string contains only integer digits, false otherwise
	 */
	public static boolean isInteger( String s ) {
		final int length = s.length();
		// An empty string is never an integer.
		boolean isInteger = length != 0;
		if( isInteger ) {
			// get first character
			char c = s.charAt( 0 );
			// start of numeric characters, 0 = no 'sign' 1 place before
			final int startOfNumber;
			// if character at position 0 is a sign, skip it when looking for numbers
			if( c == '+' || c == '-' ) {
				startOfNumber = 1;
				// a sign alone is not a number
				isInteger = length > 1;
			} else {
				startOfNumber = 0;
			}

			for( int i = startOfNumber; i < length; i++ ) {
				c = s.charAt( i );
				// A lone "0", "+0" or "-0" passes, since the leading-zero rule needs at least two
				// digits. Character.isDigit also accepts digits outside ASCII.
				if (
					// a number of several digits cannot start with a zero, e.g. "01", "+05"
					( i == startOfNumber && ( length - startOfNumber ) > 1 && c == '0' )
					// if is not digit, value is not a number
					|| ! Character.isDigit( c ) ) {
					isInteger = false;
					break;
				}
			}
		}
		return isInteger;
	}

	/**
	 * Makes xml into a pretty printable one
	 * @param xml
	 * @return The indented xml, empty if it could not be transformed
	 */
	public static String prettifyXml( String xml ) {
		final Transformer transformer;
		// Create Transformer
		try {
			final TransformerFactory factory = TransformerFactory.newInstance();
			// Keep external entities and stylesheets from being loaded where supported
			try {
				// Not every TransformerFactory supports this feature, so a refusal is ignored and
				// the transform still runs.
				factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
			} catch( TransformerConfigurationException ignored ) {
			}
			try {
				// Factories that do not know these attributes throw IllegalArgumentException,
				// which is ignored for the same reason.
				factory.setAttribute( "http://javax.xml.XMLConstants/property/accessExternalDTD", "" );
				factory.setAttribute( "http://javax.xml.XMLConstants/property/accessExternalStylesheet", "" );
			} catch( IllegalArgumentException ignored ) {
			}
			transformer = factory.newTransformer();
		} catch( TransformerConfigurationException e ) {
			TwLog.e( StringUtils.class, "Error obtaining XML Transformer!", e );
			return "";
		}

		// Set transformer properties
		transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
		// This key is only read by Apache-based transformers. Others ignore it and use their own
		// indent.
		transformer.setOutputProperty( "{http://xml.apache.org/xslt}indent-amount", "2" );

		// Create out writer
		final StreamResult result = new StreamResult( new StringWriter() );

		// Use transformer to tansform xml
		try {
			transformer.transform( new StreamSource( new StringReader( xml ) ), result );
		} catch( TransformerException e ) {
			TwLog.e( StringUtils.class, "Error transforming XML!", e );
			return "";
		}
		// return result string
		return result.getWriter().toString();
	}
}
