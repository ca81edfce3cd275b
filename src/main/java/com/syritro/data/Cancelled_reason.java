/*
 * Pairs a cancellation reason's text with its id, both held as strings.
 */
package com.syritro.data;

public class Cancelled_reason{
        public String id;
        public String reason;
    }
