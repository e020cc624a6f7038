/*
 * Maps rows of sys_dict to a bean of four string fields, each stored under its own name as none
 * has @Column.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_dict")
public class Sys_dict implements Serializable {

    /**
     * No generator is attached, so an insert needs the id set by the caller; parentId is a plain
     * column with no declared link.
     */
    @Name
    private String id;

    private String parentId;

    private String name;

    private String code;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
