/*
 * Contract pairing a numeric status code with a description string.
 */
package com.drararix.commons.cons;

public interface IStatusCode {

    int getCode();

    String getDesc();

}
