/*
 * Maps one row of table jdh2_gzzl. Its first seven fields match those of Jdh_cbwj, and it adds a
 * Boolean ispass, a list of Sys_file attachments and fromid.
 */
package io.v.nutz.jdh.model.two;

import io.v.nutz.sys.models.Sys_file;
import java.io.Serializable;
import java.util.List;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh2_gzzl")
public class Jdh2_gzzl implements Serializable {

    /**
     * id is not generated here and must be set before insert.
     */
    @Name
    private String id;

    private String jdhid;

    private String zlname;

    private String zllx;

    private String userid;

    private String username;

    private String time;

    /**
     * ispass may be null as well as true or false, so a flag that was never set is distinct from
     * false.
     */
    private Boolean ispass;

    /**
     * files is declared as a TEXT column, so the whole Sys_file list lives in this row rather than
     * in a joined table. FileService.upload returns Sys_file objects that can be collected into
     * it.
     */
    @ColDefine(type = ColType.TEXT)
    private List<Sys_file> files;

    /**
     * fromid is a plain String with no Dao link annotation, so following it needs a separate
     * query.
     */
    private String fromid;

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

    public Boolean getIspass() {
        return ispass;
    }

    public void setIspass(Boolean ispass) {
        this.ispass = ispass;
    }

    public List<Sys_file> getFiles() {
        return files;
    }

    public void setFiles(List<Sys_file> files) {
        this.files = files;
    }

    public String getFromid() {
        return fromid;
    }

    public void setFromid(String fromid) {
        this.fromid = fromid;
    }
}
