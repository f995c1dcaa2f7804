/*
 * One ordering term: a field name and a sort direction, with accessors, equals and toString
 * generated by Lombok.
 */
package com.drararix.commons.pagination;

import java.io.Serializable;

import lombok.Data;

@Data
public class OrderBy implements Serializable {
	private static final long serialVersionUID = 1L;

	private String field;

	private String sort;
}
