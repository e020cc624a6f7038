/*
 * Maps one row of table jdh2_gzzllx with the same fields as Jdh_gzzllx: a string key, code, lxname
 * and an Integer xh.
 */
package io.v.nutz.jdh.model.two;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh2_gzzllx")
public class Jdh2_gzzllx implements Serializable {

    @Name
    private String id;

    private String code;

    private String lxname;

    /**
     * xh is an Integer, so a missing value is null, not 0.
     */
    private Integer xh;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLxname() {
        return lxname;
    }

    public void setLxname(String lxname) {
        this.lxname = lxname;
    }

    public Integer getXh() {
        return xh;
    }

    public void setXh(Integer xh) {
        this.xh = xh;
    }
}
