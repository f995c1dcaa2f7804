package com.drararix.db.base;

/**
 * Marker for the project's MyBatis DAOs.
 */
public interface IBaseDao {
}
