/*
 * Maps one row of table jdh_db; MainLauncher registers a ViService<Jdh_db> bean named Jdh_db over
 * it. Unlike several sibling entities, its id is filled automatically before insert. Its first
 * eight columns match those of Jdh_lxty_db.
 */
package io.v.nutz.jdh.model.db;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_db")
public class Jdh_db implements Serializable {

    @Name
    @Prev(els = @EL("uuid(32)"))
    private String id;

    private String dbid;

    private String jdhid;

    private String dbtid;

    private String dbunitid;

    private String dbunitname;

    private String dbfghid;

    private String dbfghname;

    /**
     * dbzt is an Integer, so rows without it read back as null and must be null-checked before
     * being compared as an int.
     */
    private Integer dbzt;

    private String roleid;

    /**
     * files and rewards are plain String columns, unlike the List<Sys_file> TEXT columns of
     * Jdh2_gzzl and JdhLevel2. Any structure inside them must be encoded by the caller.
     */
    private String files;

    private String rewards;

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

    public Integer getDbzt() {
        return dbzt;
    }

    public void setDbzt(Integer dbzt) {
        this.dbzt = dbzt;
    }

    public String getRoleid() {
        return roleid;
    }

    public void setRoleid(String roleid) {
        this.roleid = roleid;
    }

    public String getFiles() {
        return files;
    }

    public void setFiles(String files) {
        this.files = files;
    }

    public String getRewards() {
        return rewards;
    }

    public void setRewards(String rewards) {
        this.rewards = rewards;
    }
}
