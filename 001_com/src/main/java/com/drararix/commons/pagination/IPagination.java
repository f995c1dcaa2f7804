/*
 * Request-side paging input: the current page index and the page size.
 */
package com.drararix.commons.pagination;

import java.io.Serializable;

public interface IPagination extends Serializable {

    int getNowPageIndex();

    void setNowPageIndex(int nowPageIndex);

    int getPageSize();

    void setPageSize(int pageSize);
}
