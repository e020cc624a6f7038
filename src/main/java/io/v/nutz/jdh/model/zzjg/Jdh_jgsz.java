/*
 * Maps rows of jdh_jgsz and can also carry a tree of the same type in memory. Every persisted
 * field is marked @Column, so Nutz maps only those, which leaves child out of every read and
 * write. Jdh_zmwyh maps four of these same columns from this table.
 */
package io.v.nutz.jdh.model.zzjg;

import java.io.Serializable;
import java.util.List;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_jgsz")
public class Jdh_jgsz implements Serializable {

    /**
     * Generated before insert from uuid(32), so new rows need no caller-supplied id.
     */
    @Name
    @Prev(els = @EL("uuid(32)"))
    @Column
    private String id;

    @Column
    private String parentId;

    @Column
    private String name;

    @Column
    private String mcid;

    @Column
    private String mechanismName;

    @Column
    private String mechanismcode;

    /**
     * A stored flag, read and written like any other column; nothing in this class keeps it in
     * step with child.
     */
    @Column
    private Boolean hasChildren;

    @Column
    private String jdhid;

    /**
     * Not a column: it is null after a Dao read until code fills it with nested Jdh_jgsz objects,
     * and the Dao never stores it.
     */
    private List<Jdh_jgsz> child;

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

    public String getMcid() {
        return mcid;
    }

    public void setMcid(String mcid) {
        this.mcid = mcid;
    }

    public String getMechanismName() {
        return mechanismName;
    }

    public void setMechanismName(String mechanismName) {
        this.mechanismName = mechanismName;
    }

    public String getMechanismcode() {
        return mechanismcode;
    }

    public void setMechanismcode(String mechanismcode) {
        this.mechanismcode = mechanismcode;
    }

    public Boolean getHasChildren() {
        return hasChildren;
    }

    public void setHasChildren(Boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    public String getJdhid() {
        return jdhid;
    }

    public void setJdhid(String jdhid) {
        this.jdhid = jdhid;
    }

    public List<Jdh_jgsz> getChild() {
        return child;
    }

    public void setChild(List<Jdh_jgsz> child) {
        this.child = child;
    }
}
