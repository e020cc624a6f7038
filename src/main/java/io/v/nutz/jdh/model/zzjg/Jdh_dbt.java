/*
 * Maps rows of jdh_dbt to a bean of six fields, mapped by field name because none has @Column.
 */
package io.v.nutz.jdh.model.zzjg;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_dbt")
public class Jdh_dbt implements Serializable {

    @Name
    @Prev(els = @EL("uuid(32)"))
    private String id;

    private String jdhid;

    private String dbtname;

    private String code;

    /**
     * Boxed Integer, so a row with NULL here reads back as null rather than 0.
     */
    private Integer pxbh;

    private String cjsj;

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

    public String getDbtname() {
        return dbtname;
    }

    public void setDbtname(String dbtname) {
        this.dbtname = dbtname;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getPxbh() {
        return pxbh;
    }

    public void setPxbh(Integer pxbh) {
        this.pxbh = pxbh;
    }

    public String getCjsj() {
        return cjsj;
    }

    public void setCjsj(String cjsj) {
        this.cjsj = cjsj;
    }
}
