/*
 * Maps rows of jdh_dbt_zcdw to a bean of four string fields, each stored under its own name.
 */
package io.v.nutz.jdh.model.zzjg;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_dbt_zcdw")
public class Jdh_dbt_zcdw implements Serializable {

    @Name
    private String id;

    private String jdhid;

    private String dbtid;

    private String dwid;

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

    public String getDbtid() {
        return dbtid;
    }

    public void setDbtid(String dbtid) {
        this.dbtid = dbtid;
    }

    public String getDwid() {
        return dwid;
    }

    public void setDwid(String dwid) {
        this.dwid = dwid;
    }
}
