/*
 * Carries the page number and size that ViService.list hands to listPage, plus a search column and
 * keyword.
 */
package io.v.nutz.modules.models;

/**
 * 分页查询表单：页码、每页条数、模糊查询的列名与关键字
 */
public class PageForm {

    /**
     * Boxed, so it stays null until set; ViService.list passes it on without supplying a default.
     */
    private Integer pageNumber;

    /**
     * Same null rule as pageNumber.
     */
    private Integer pageSize;

    private String searchName;

    private String searchKeyword;

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }
}
