/*
 * Holds a password-protection question's number and text as public final fields.
 */
package com.tornenex.tracker.model;

/**
 * A password-protection question: its number and text.
 */
public class Question {

	public final int id;
	public final String text;

	public Question(int id, String text) {
		this.id = id;
		this.text = text;
	}
}
