/*
 * Maps one row of table jdh_lxty_db. Its eight columns have the same names and types as the first
 * eight of Jdh_db; it lacks dbzt, roleid, files and rewards.
 */
package io.v.nutz.jdh.model.db;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_lxty_db")
public class Jdh_lxty_db implements Serializable {

    @Name
    private String id;

    private String dbid;

    private String jdhid;

    private String dbtid;

    /**
     * Both the id and the name are stored as columns, so a name changed elsewhere does not update
     * this row.
     */
    private String dbunitid;

    private String dbunitname;

    private String dbfghid;

    private String dbfghname;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDbid() {
        return dbid;
    }

    public void setDbid(String dbid) {
        this.dbid = dbid;
    }

    public String getJdhid() {
        return jdhid;
    }

    public void setJdhid(String jdhid) {
        this.jdhid = jdhid;
    }

    public String getDbtid() {
        return dbtid;
    }

    public void setDbtid(String dbtid) {
        this.dbtid = dbtid;
    }

    public String getDbunitid() {
        return dbunitid;
    }

    public void setDbunitid(String dbunitid) {
        this.dbunitid = dbunitid;
    }

    public String getDbunitname() {
        return dbunitname;
    }

    public void setDbunitname(String dbunitname) {
        this.dbunitname = dbunitname;
    }

    public String getDbfghid() {
        return dbfghid;
    }

    public void setDbfghid(String dbfghid) {
        this.dbfghid = dbfghid;
    }

    public String getDbfghname() {
        return dbfghname;
    }

    public void setDbfghname(String dbfghname) {
        this.dbfghname = dbfghname;
    }
}
