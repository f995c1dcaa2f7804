/*
 * Marker group, validated in Group's sequence after Default constraints pass.
 */
package com.drararix.commons.core.validator.group;

public interface GroupA {
}
