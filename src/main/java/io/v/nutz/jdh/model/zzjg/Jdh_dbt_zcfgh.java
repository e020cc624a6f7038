/*
 * Maps rows of jdh_dbt_zcfgh to a bean of four string fields, each mapped by its own name as none
 * has @Column.
 */
package io.v.nutz.jdh.model.zzjg;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_dbt_zcfgh")
public class Jdh_dbt_zcfgh implements Serializable {

    @Name
    @Prev(els = @EL("uuid(32)"))
    private String id;

    private String jdhid;

    private String dbtid;

    private String fghid;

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

    public String getFghid() {
        return fghid;
    }

    public void setFghid(String fghid) {
        this.fghid = fghid;
    }
}
