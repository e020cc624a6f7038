/*
 * Maps rows of sys_unit. MeetingLevelTwoService.pageData joins it on id, reads name as unit_name
 * and follows unionid to sys_union.id.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_unit")
public class Sys_unit implements Serializable {

    @Name
    private String id;

    private String name;

    private String unitcode;

    /**
     * A unit whose unionid matches no sys_union row still lists in pageData, with a null
     * union_name, because that join is LEFT.
     */
    private String unionid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUnitcode() {
        return unitcode;
    }

    public void setUnitcode(String unitcode) {
        this.unitcode = unitcode;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }
}
