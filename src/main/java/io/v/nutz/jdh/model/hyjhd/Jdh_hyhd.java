/*
 * Maps one row of table jdh_hyhd: a string key, three text columns and an Integer lx.
 */
package io.v.nutz.jdh.model.hyjhd;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_hyhd")
public class Jdh_hyhd implements Serializable {

    @Name
    private String id;

    private String jdhid;

    private String name;

    /**
     * lx is a nullable Integer with no range fixed here; unboxing a null lx throws
     * NullPointerException.
     */
    private Integer lx;

    private String userid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJdhid() {
        return jdhid;
    }

    public void setJdhid(String jdhid) {
        this.jdhid = jdhid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getLx() {
        return lx;
    }

    public void setLx(Integer lx) {
        this.lx = lx;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
