/*
 * Maps rows of sys_user_role with no @Name, @Id or @PK field. The Dao therefore has no key for
 * this table, and rows can only be found or removed by conditions on their columns.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_user_role")
public class Sys_user_role implements Serializable {

    /**
     * UnionUnitUtil filters on userId and roleId and reads unionid. Nothing here stops one user
     * holding the same role twice, so that query uses DISTINCT.
     */
    private String userId;

    private String roleId;

    private String jdhid;

    private String dbtid;

    private String unionid;

    private String gdhid;

    private String jgid;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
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

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    public String getGdhid() {
        return gdhid;
    }

    public void setGdhid(String gdhid) {
        this.gdhid = gdhid;
    }

    public String getJgid() {
        return jgid;
    }

    public void setJgid(String jgid) {
        this.jgid = jgid;
    }
}
