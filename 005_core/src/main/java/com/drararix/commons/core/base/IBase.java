package com.drararix.commons.core.base;

import java.io.Serializable;

/**
 * @description Base Interface
 */
public interface IBase extends Serializable {
}
