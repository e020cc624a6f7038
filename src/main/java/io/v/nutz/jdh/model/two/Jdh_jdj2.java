/*
 * Maps rows of table jdh_jdh2 to a bean of seven fields. The table name comes from @Table, not
 * from the class name, and each field maps to a column of its own name.
 */
package io.v.nutz.jdh.model.two;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_jdh2")
public class Jdh_jdj2 implements Serializable {

    /**
     * Primary key with no generator, so the caller supplies it on insert.
     */
    @Name
    private String id;

    private String hyname;

    private String hysj;

    private String hydd;

    private String fghid;

    /**
     * Boxed Integer: a NULL column reads back as null, so check it before unboxing.
     */
    private Integer shzt;

    private String tbrname;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getHyname() {
        return hyname;
    }

    public void setHyname(String hyname) {
        this.hyname = hyname;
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

    public String getFghid() {
        return fghid;
    }

    public void setFghid(String fghid) {
        this.fghid = fghid;
    }

    public Integer getShzt() {
        return shzt;
    }

    public void setShzt(Integer shzt) {
        this.shzt = shzt;
    }

    public String getTbrname() {
        return tbrname;
    }

    public void setTbrname(String tbrname) {
        this.tbrname = tbrname;
    }
}
