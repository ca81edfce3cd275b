/*
 * Holds the text of one message in a single public field.
 */
package com.syritro.messages;

public class Message {
	public String message;
}
