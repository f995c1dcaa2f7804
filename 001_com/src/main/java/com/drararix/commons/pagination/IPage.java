/*
 * Result page contract holding the items together with the item count, page count and page size.
 */
package com.drararix.commons.pagination;

import java.io.Serializable;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

@SuppressWarnings("rawtypes")
public interface IPage<T> extends Serializable {

    List<T> getList();

    Page<T> setList(List<T> list);

    int getTotalItem();

    int getTotalPage();

    int getPageSize();



    void setTotalItem(int totalItem);

    void setTotalPage(int totalPage);

    void setPageSize(int pageSize);

    /**
     * Maps every item and puts the new list into this same object, which is returned. It only
     * works when the implementation is a Page; otherwise the cast throws ClassCastException. The
     * original reference sees the mapped items afterwards.
     */
    default <R> IPage<R> convert(Function<? super T, ? extends R> mapper) {
        List<R> collect = this.getList().stream().map(mapper).collect(Collectors.toList());
        return ((Page<R>) this).setList(collect);
    }
}
