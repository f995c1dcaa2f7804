/*
 * Declares a utility class that has no fields or methods.
 */
package com.drararix.commons.user.utils;

public class ValidatorUtils {
}
