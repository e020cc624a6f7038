/*
 * Gives a narrow view of table jdh_jgsz. Only id, jdhid, mcid and name are mapped, so rows fetched
 * through this class leave every other jdh_jgsz column out.
 */
package io.v.nutz.jdh.model.zzjg;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

/**
 * 专门委员会：存于 jdh_jgsz（专门委员会之下），成员存于 jdh_jgcy
 */
@Table("jdh_jgsz")
public class Jdh_zmwyh implements Serializable {

    @Name
    private String id;

    private String jdhid;

    private String mcid;

    private String name;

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

    public String getMcid() {
        return mcid;
    }

    public void setMcid(String mcid) {
        this.mcid = mcid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
