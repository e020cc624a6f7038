/*
 * Carries one imported spreadsheet row and has no @Table, so it is not a database entity. easypoi
 * fills the three @Excel fields by matching column headers. The fields without @Excel are never
 * read from the sheet and start as null.
 */
package io.v.nutz.jdh.model.db;

import cn.afterturn.easypoi.excel.annotation.Excel;

import java.io.Serializable;

/**
 * 代表名单导入行：工号、姓名、代表身份三列，其余字段由校验时填入
 */
public class Jdh_db_Excel implements Serializable {

    /**
     * The header text must equal 工号 exactly for this column to be read; a differently named header
     * leaves loginname null.
     */
    @Excel(name = "工号")
    private String loginname;

    @Excel(name = "姓名")
    private String username;

    @Excel(name = "代表身份")
    private String role;

    private String userid;

    private String dwid;

    private String dwname;

    private String ghid;

    private String unionname;

    private String dbtid;

    private String dbtname;

    private String info;

    /**
     * A row whose isok was never set holds null, not false.
     */
    private Boolean isok;

    public String getLoginname() {
        return loginname;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getDwid() {
        return dwid;
    }

    public void setDwid(String dwid) {
        this.dwid = dwid;
    }

    public String getDwname() {
        return dwname;
    }

    public void setDwname(String dwname) {
        this.dwname = dwname;
    }

    public String getGhid() {
        return ghid;
    }

    public void setGhid(String ghid) {
        this.ghid = ghid;
    }

    public String getUnionname() {
        return unionname;
    }

    public void setUnionname(String unionname) {
        this.unionname = unionname;
    }

    public String getDbtid() {
        return dbtid;
    }

    public void setDbtid(String dbtid) {
        this.dbtid = dbtid;
    }

    public String getDbtname() {
        return dbtname;
    }

    public void setDbtname(String dbtname) {
        this.dbtname = dbtname;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Boolean getIsok() {
        return isok;
    }

    public void setIsok(Boolean isok) {
        this.isok = isok;
    }
}
