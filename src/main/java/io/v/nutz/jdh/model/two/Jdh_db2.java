/*
 * Maps rows of table jdh_db2 to a Serializable bean of five string fields. Nutz maps every field
 * because none carries @Column, and each column takes the field's own name.
 */
package io.v.nutz.jdh.model.two;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_db2")
public class Jdh_db2 implements Serializable {

    @Name
    private String id;

    private String jdhid;

    private String unionid;

    private String userid;

    private String roleid;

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

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getRoleid() {
        return roleid;
    }

    public void setRoleid(String roleid) {
        this.roleid = roleid;
    }
}
