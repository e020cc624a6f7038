package io.v.nutz.jdh.model.zzjg;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_jgcy")
public class Jdh_zxwyh implements Serializable {

    @Name
    private String id;

    private String jdhid;

    private String jgid;

    private String userid;

    private Integer sf;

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

    public String getJgid() {
        return jgid;
    }

    public void setJgid(String jgid) {
        this.jgid = jgid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public Integer getSf() {
        return sf;
    }

    public void setSf(Integer sf) {
        this.sf = sf;
    }
}
