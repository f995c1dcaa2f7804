/*
 * Pairs an int value with a position in public mutable fields.
 */
package com.drararix.commons.time.cron;

class ValueSet {
    public int value;
    public int pos;
}
