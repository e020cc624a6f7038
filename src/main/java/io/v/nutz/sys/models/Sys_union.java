/*
 * Maps rows of sys_union. MeetingLevelTwoService.pageData joins it on id and reads unionname as
 * union_name.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_union")
public class Sys_union implements Serializable {

    /**
     * Key with no generator, so the caller sets it; pageData compares it against sys_unit.unionid.
     */
    @Name
    private String id;

    private String unionname;

    private String unioncode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUnionname() {
        return unionname;
    }

    public void setUnionname(String unionname) {
        this.unionname = unionname;
    }

    public String getUnioncode() {
        return unioncode;
    }

    public void setUnioncode(String unioncode) {
        this.unioncode = unioncode;
    }
}
