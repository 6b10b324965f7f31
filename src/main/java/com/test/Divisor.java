package com.test;

public class Divisor {

	/** The bytes to add to length so that it divides into parts equal parts. */
	public static int nextDivisor(int length, int parts) {
		return (parts - length % parts) % parts;
	}
}
