package io.qualerio.waphs;

public class WaphsProgram {

	/**
	 * Empty entry point; it performs no work.
	 */
	public static void main(String[] args) {
	}
}
