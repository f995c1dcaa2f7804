/*
 * Paging totals exposed by a list implementation; Page copies them when it is built from such a
 * list.
 */
package com.drararix.commons.pagination;

public interface IList {

    int getPageSize();

    long getTotal();

    int getPages();
}
