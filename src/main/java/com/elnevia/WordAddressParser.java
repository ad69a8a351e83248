/*
 * Parses a three-word address given either as one string or as a word list and produces both
 * forms, joined by the delimiter ".". getAddress and getWords each run normalise and then
 * validate, so both throw InvalidThreeWordAddressException on bad input. getCipher builds the
 * AES/CBC decrypting cipher that WordList uses to read its data.
 */
package com.elnevia;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class WordAddressParser {

	private List<String> words;
	private String address;
	/**
	 * Outside STRICT mode, separator characters in string input become "." before splitting.
	 */
	private int mode = ParseMode.LENIENT;
	private String delimiter = ".";

	public WordAddressParser(String address) {
		this(address, Locale.ENGLISH.getLanguage());
	}

	public WordAddressParser(String address, String locale) {
		this.address = address;
	}

	public WordAddressParser(List<String> words) throws InvalidThreeWordAddressException {
		this(words, Locale.ENGLISH.getLanguage());
	}

	public WordAddressParser(List<String> words, String language) throws InvalidThreeWordAddressException {
		this.words = words;
	}
	
    public static Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
    	IvParameterSpec ivParams = new IvParameterSpec(CipherParams.IV);
        SecretKeySpec keySpec = new SecretKeySpec(CipherParams.KEY, "AES");
        Cipher cipher;
    	String vendor = System.getProperties().getProperty("java.vm.vendor");
    	// Android VMs get the PKCS7 padding name and other VMs PKCS5; for AES's 16-byte blocks
    	// both produce the same padding.
    	if (vendor.contains("Android") || vendor.contains("android")){
    		cipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
    		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParams);
    	} else { // standard Java
    		cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
    		cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParams);
    	}
		return cipher;
    }

	/**
	 * A non-empty word list wins over the string. It is joined with the delimiter, skipping nulls,
	 * and rejected unless it has exactly three entries with no empty or null word. Otherwise the
	 * string is split on the delimiter, dropping empty pieces and trimming each one.
	 */
	private void normalise() throws InvalidThreeWordAddressException {
		if (null != this.words && !this.words.isEmpty()) {
			final SearchUtils joinerOn = SearchUtils.on(delimiter);
			
			String sortedString = joinerOn.skipNulls().appendTo(new StringBuilder(), this.words.iterator()).toString();
			if(this.words.size() != 3 || this.words.contains("") || this.words.contains(null)) {
				throw new InvalidThreeWordAddressException("Invalid format three word address " + sortedString);
			}
			this.address = sortedString;
		} else if (null != this.address && !this.address.isEmpty()) {
			if(mode != ParseMode.STRICT) {
				this.address = this.address.trim();
				// Turns the listed punctuation, hyphen, plus, pipe, backslash and space into ".",
				// so "one,two three" becomes "one.two.three".
				this.address = this.address.replaceAll("[_,;:/!@#$%&*=\\\\\\-\\+\\| ]", ".");
			}
			this.words = WordSplitter.on(delimiter).omitEmptyStrings().trimResults().splitToList(address);
		}
	}

	private void validate() throws InvalidThreeWordAddressException {
		// \p{L} matches any Unicode letter, so words may be in any script but may not contain
		// digits; the delimiter is escaped with a backslash.
		String regex = String.format("^\\p{L}+\\%s\\p{L}+\\%s\\p{L}+$", delimiter, delimiter);
		if (!(address.matches(regex))) {
			throw new InvalidThreeWordAddressException("Invalid format three word address " + address);
		}
	}

	public WordAddressParser setMode(int mode) {
		this.mode = mode;
		return this;
	}

	public String getAddress() throws InvalidThreeWordAddressException {
		normalise();
		validate();
		return this.address;
	}

	/**
	 * Returns a copy, so changing it leaves this parser's word list as it was.
	 */
	public ArrayList<String> getWords() throws InvalidThreeWordAddressException {
		normalise();
		validate();
		return new ArrayList<String>(this.words);
	}
}
