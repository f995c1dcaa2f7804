/*
 * Sorting input. An ORDER BY fragment is built from a list of field and direction pairs, and every
 * column and direction is checked before it is appended.
 */
package com.drararix.commons.pagination;

import com.drararix.commons.ex.ValidParamException;
import com.drararix.commons.util.StringUtil;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

public class Sort implements Serializable {
	private static final long serialVersionUID = -3423458955010006677L;

	/**
	 * Accepts letters, digits and underscores, optionally in dot-separated segments such as
	 * t.create_time. Spaces, quotes and other punctuation make the match fail.
	 */
	private static final Pattern COLUMN_PATTERN = Pattern.compile("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*");

	/**
	 * 请自行对orderByClause的字段做sql注入校验
	 */
	private String orderByClause;

	private List<OrderBy> orderBies;

	/**
	 * Returns "" when the list is null or empty. Otherwise it joins one "column direction" pair
	 * per entry with commas, throwing ValidParamException on the first entry that fails a check,
	 * so no partial clause is returned.
	 */
	public String getOrderByClause() {
		if (orderBies != null) {
			StringBuilder sb = new StringBuilder();
			for (OrderBy orderBy : orderBies) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				// The field name is converted to underscore form before it is checked, so the
				// pattern applies to the converted text.
				String column = StringUtil.camelhumpToUnderline(orderBy.getField());
				if (column == null || !COLUMN_PATTERN.matcher(column).matches()) {
					throw new ValidParamException("illegal order by field: " + orderBy.getField());
				}
				// A null sort becomes "null", which fails the ASC/DESC check and throws.
				String direction = String.valueOf(orderBy.getSort());
				if (!"ASC".equalsIgnoreCase(direction) && !"DESC".equalsIgnoreCase(direction)) {
					throw new ValidParamException("illegal order by direction: " + direction);
				}
				// Appends the sort value as given, so its case is kept; a converted column
				// create_time with sort desc yields "create_time desc".
				sb.append(column).append(" ")
						.append(orderBy.getSort());
			}
			return sb.toString();
		}
		return "";
	}

	public void setOrderByClause(String orderByClause) {
		this.orderByClause = orderByClause;
	}

	public List<OrderBy> getOrderBies() {
		return orderBies;
	}

	public void setOrderBies(List<OrderBy> orderBies) {
		this.orderBies = orderBies;
	}

}
