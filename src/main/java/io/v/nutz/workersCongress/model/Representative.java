/*
 * Nutz Dao entity for one row of workers_congress_representative, linking a userId and a roleId to
 * a gdh_id and a dbt_id; it holds fields with getters and setters and no logic.
 */
package io.v.nutz.workersCongress.model;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("workers_congress_representative")
public class Representative implements Serializable {

    @Name
    @Prev(els = @EL("uuid(32)"))
    private String id;

    private String gdh_id;

    private String userId;

    private String roleId;

    private String dbt_id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGdh_id() {
        return gdh_id;
    }

    public void setGdh_id(String gdh_id) {
        this.gdh_id = gdh_id;
    }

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

    public String getDbt_id() {
        return dbt_id;
    }

    public void setDbt_id(String dbt_id) {
        this.dbt_id = dbt_id;
    }
}
