/*
 * Page result that holds a list and its totals. The totals are set directly, taken from an IList,
 * or derived from a plain list's size.
 */
package com.drararix.commons.pagination;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("rawtypes")
public class Page<T> implements IPage<T> {
    private static final long serialVersionUID = 1L;

    private int totalItem;
    private int totalPage;
    /**
     * Excluded from Jackson output, so serialized pages show only the list and the two totals.
     */
    @JsonIgnore
    private int pageSize;
    /**
     * Immutable empty list by default, so a page created without a list serializes as an empty
     * array.
     */
    private List<T> list = Collections.emptyList();

    public Page() {

    }

    public Page(int totalItem, int totalPage, int pageSize) {
        this.totalItem = totalItem;
        this.totalPage = totalPage;
        this.pageSize = pageSize;
    }
    /**
     * Returns a raw Page with page size 0.
     */
    public static Page of(int totalItem, int totalPage){
        return of(totalItem, totalPage, 0);
    }

    public static <T> Page<T> of(int totalItem, int totalPage, int pageSize) {
        return new Page<T>(totalItem, totalPage, pageSize);
    }



    /**
     * A non-null list is always a Collection, so any list that is not an IList takes the second
     * branch. A null list skips both branches, leaving the totals at 0 and the list null.
     */
    public Page(List<T> list) {
        this.list = list;
        if (list instanceof IList) {
            // The long total is narrowed to int; values above Integer.MAX_VALUE keep only their
            // low 32 bits.
            totalItem = (int) ((IList) list).getTotal();
            totalPage = ((IList) list).getPages();
            pageSize = ((IList) list).getPageSize();
        } else if (list instanceof Collection) {
            // Treats the whole list as one page; three items give totalItem 3, pageSize 3 and
            // totalPage 1, while an empty list gives 0, 0 and 0.
            totalItem = list.size();
            pageSize = list.size();
            totalPage = pageSize > 0 ? 1 : 0;
        }
    }

    @Override
    public List<T> getList() {
        return list;
    }

    @Override
    public Page<T> setList(List<T> list) {
        this.list = list;
        return this;
    }

    @Override
    public void setTotalItem(int totalItem) {
        this.totalItem = totalItem;
    }

    @Override
    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    @Override
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public int getTotalItem() {
        return totalItem;
    }

    @Override
    public int getTotalPage() {
        return totalPage;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }
}
