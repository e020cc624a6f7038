/*
 * Maps rows of jdh_jdh2_hyjl to a bean of eight string fields, each stored under its own name
 * since none carries @Column.
 */
package io.v.nutz.jdh.model.two;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_jdh2_hyjl")
public class Jdh_jdh2_hyjl implements Serializable {

    /**
     * Primary key; nothing here generates it, so an insert needs an id assigned first.
     */
    @Name
    private String id;

    private String hyid;

    /**
     * Held as a String, so no format is checked or converted on the way to or from the column.
     */
    private String hysj;

    private String hydd;

    private String zcrname;

    private String jlrname;

    private String cjry;

    private String hynr;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHyid() {
        return hyid;
    }

    public void setHyid(String hyid) {
        this.hyid = hyid;
    }

    public String getHysj() {
        return hysj;
    }

    public void setHysj(String hysj) {
        this.hysj = hysj;
    }

    public String getHydd() {
        return hydd;
    }

    public void setHydd(String hydd) {
        this.hydd = hydd;
    }

    public String getZcrname() {
        return zcrname;
    }

    public void setZcrname(String zcrname) {
        this.zcrname = zcrname;
    }

    public String getJlrname() {
        return jlrname;
    }

    public void setJlrname(String jlrname) {
        this.jlrname = jlrname;
    }

    public String getCjry() {
        return cjry;
    }

    public void setCjry(String cjry) {
        this.cjry = cjry;
    }

    public String getHynr() {
        return hynr;
    }

    public void setHynr(String hynr) {
        this.hynr = hynr;
    }
}
