/*
 * Base for paged query requests: it adds a 1-based page index, a page size and a count flag to the
 * operator context inherited from AbstractBase. Defaults are page 1, 30 rows and counting on.
 */
package com.drararix.commons.core.base.query;

import com.drararix.commons.core.base.AbstractBase;
import com.drararix.commons.pagination.IPagination;

import io.swagger.annotations.ApiModelProperty;

public abstract class AbstractQuery extends AbstractBase implements IPagination {
    /**
     * 页码
     */
    @ApiModelProperty(value = "页码,默认从第1页开始计数", example = "1", position = 99)
    private int nowPageIndex = 1;


    /**
     * 每页记录数
     */
    @ApiModelProperty(value = "每页记录数,默认:30条", example = "30", position = 100)
    private int pageSize = 30;

    /**
     * 是否需要count
     */
    @ApiModelProperty(value = "是否需要count", example = "false", position = 101)
    private boolean countOrNot = true;


    public int getNowPageIndex() {
        return nowPageIndex;
    }

    /**
     * No range check is made, so 0 or negative values pass through unchanged.
     */
    public void setNowPageIndex(int nowPageIndex) {
        this.nowPageIndex = nowPageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public boolean isCountOrNot() {
        return countOrNot;
    }

    public void setCountOrNot(boolean countOrNot) {
        this.countOrNot = countOrNot;
    }
}
