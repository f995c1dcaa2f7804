/*
 * Marker group, last in Group's sequence, validated after GroupA passes.
 */
package com.drararix.commons.core.validator.group;

public interface GroupB {
}
