package io.v.nutz.base.utils;

public class PageUtil {

    /**
     * 表格传来的排序方向（desc / descending 为降序，其余为升序）转为 SQL 的 desc / asc
     */
    public static String getOrder(String order) {
        return order != null && order.toLowerCase().startsWith("desc") ? "desc" : "asc";
    }
}
