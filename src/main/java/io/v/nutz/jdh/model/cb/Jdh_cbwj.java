/*
 * Maps one row of table jdh_jdhcbwj's counterpart jdh_cbwj: a string primary key plus six text
 * columns, read and written through plain getters and setters.
 */
package io.v.nutz.jdh.model.cb;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_cbwj")
public class Jdh_cbwj implements Serializable {

    @Name
    private String id;

    private String jdhid;

    private String zlname;

    private String zllx;

    private String userid;

    private String username;

    /**
     * time is a String, so any ordering on it is textual and relies on a consistent format.
     */
    private String time;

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

    public String getZlname() {
        return zlname;
    }

    public void setZlname(String zlname) {
        this.zlname = zlname;
    }

    public String getZllx() {
        return zllx;
    }

    public void setZllx(String zllx) {
        this.zllx = zllx;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
