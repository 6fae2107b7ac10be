/*
 * Unchecked exception raised when a named library cannot be found.
 */
package app.nativelib;

import app.util.TextUtil;

import java.util.Arrays;

public class MissingLibraryException extends RuntimeException {
	/**
	 * The message holds the library name and both arrays formatted by Arrays.toString, which
	 * prints "null" for a null array.
	 */
	public MissingLibraryException(String library, String[] lookedFor, String[] found) {
		super(
				TextUtil.appendTwoStrings(
						new StringBuilder("Could not find '").append(library).append("'. Looked for: ")
								.append(Arrays.toString(lookedFor))
								.append(", but only found: "),
						Arrays.toString(found), ".")
		);
	}
}
