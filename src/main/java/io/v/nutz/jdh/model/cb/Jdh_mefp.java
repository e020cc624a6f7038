/*
 * Maps one row of table jdh_mefp: a string key, three id-style text columns and an Integer column
 * fps.
 */
package io.v.nutz.jdh.model.cb;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_mefp")
public class Jdh_mefp implements Serializable {

    /**
     * This class does not generate id, so it must be set before insert.
     */
    @Name
    private String id;

    private String jdhid;

    private String fghid;

    private String dbtid;

    /**
     * fps is nullable, so a missing value reads back as null, not 0.
     */
    private Integer fps;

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

    public String getFghid() {
        return fghid;
    }

    public void setFghid(String fghid) {
        this.fghid = fghid;
    }

    public String getDbtid() {
        return dbtid;
    }

    public void setDbtid(String dbtid) {
        this.dbtid = dbtid;
    }

    public Integer getFps() {
        return fps;
    }

    public void setFps(Integer fps) {
        this.fps = fps;
    }
}
