package com.drararix.commons.core.validator.group;

import javax.validation.GroupSequence;
import javax.validation.groups.Default;

/**
 * 校验分组
 */
@GroupSequence({Default.class, GroupA.class, GroupB.class})
public interface Group {
}
