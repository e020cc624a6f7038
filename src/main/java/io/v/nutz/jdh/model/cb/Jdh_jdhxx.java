/*
 * Maps one row of table jdh_jdhxx: a string key, four text columns, an Integer column and a
 * Boolean flag.
 */
package io.v.nutz.jdh.model.cb;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_jdhxx")
public class Jdh_jdhxx implements Serializable {

    @Name
    private String id;

    private String jdhjs;

    private String jdhcs;

    /**
     * Declared as Integer rather than int, so an unset value stays null, and unboxing it into an
     * int throws NullPointerException.
     */
    private Integer jdhnf;

    private String jdhallname;

    /**
     * Can be null as well as true or false, so test it with Boolean.TRUE.equals rather than by
     * unboxing.
     */
    private Boolean jdhkqzt;

    private String jdhkqsj;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJdhjs() {
        return jdhjs;
    }

    public void setJdhjs(String jdhjs) {
        this.jdhjs = jdhjs;
    }

    public String getJdhcs() {
        return jdhcs;
    }

    public void setJdhcs(String jdhcs) {
        this.jdhcs = jdhcs;
    }

    public Integer getJdhnf() {
        return jdhnf;
    }

    public void setJdhnf(Integer jdhnf) {
        this.jdhnf = jdhnf;
    }

    public String getJdhallname() {
        return jdhallname;
    }

    public void setJdhallname(String jdhallname) {
        this.jdhallname = jdhallname;
    }

    public Boolean getJdhkqzt() {
        return jdhkqzt;
    }

    public void setJdhkqzt(Boolean jdhkqzt) {
        this.jdhkqzt = jdhkqzt;
    }

    public String getJdhkqsj() {
        return jdhkqsj;
    }

    public void setJdhkqsj(String jdhkqsj) {
        this.jdhkqsj = jdhkqsj;
    }
}
