/*
 * Maps rows of sys_file to a bean of four string fields stored under their own names, since none
 * has @Column.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_file")
public class Sys_file implements Serializable {

    @Name
    private String id;

    private String reid;

    private String filename;

    private String filepath;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getReid() {
        return reid;
    }

    public void setReid(String reid) {
        this.reid = reid;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }
}
