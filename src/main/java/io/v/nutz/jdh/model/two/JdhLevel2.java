/*
 * Maps one row of table jdh_level2. It holds jdhallname, meeting_name, a founder, a create time,
 * unit and union ids, and an Integer audit_state. It also has two groups of three columns,
 * party_committee_* and school_union_*, each an id, time and opinion. Attachments are kept as two
 * Sys_file lists.
 */
package io.v.nutz.jdh.model.two;

import io.v.nutz.sys.models.Sys_file;
import java.io.Serializable;
import java.util.List;
import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("jdh_level2")
public class JdhLevel2 implements Serializable {

    @Name
    @Prev(els = @EL("uuid(32)"))
    private String id;

    private String jdhallname;

    /**
     * Field names use snake_case, unlike the camelCase of TeacherMeetDelegate, so getters such as
     * getMeeting_name keep the underscores.
     */
    private String meeting_name;

    private String founder;

    /**
     * create_time, party_committee_time and school_union_time are Strings, so any date ordering
     * done on them is textual.
     */
    private String create_time;

    private String unit_id;

    private String union_id;

    /**
     * audit_state is a nullable Integer, and this class puts no range on it. Unboxing a null value
     * throws NullPointerException.
     */
    private Integer audit_state;

    /**
     * files and school_files are separate TEXT columns, each holding a full Sys_file list, so
     * changing one attachment means writing that whole list back.
     */
    @ColDefine(type = ColType.TEXT)
    private List<Sys_file> files;

    /**
     * party_committee_id is stored apart from its time and opinion, and nothing here ensures the
     * three are set together.
     */
    private String party_committee_id;

    private String party_committee_time;

    private String party_committee_opinion;

    /**
     * Likewise, school_union_id, school_union_time and school_union_opinion are independent
     * columns that can be set one at a time.
     */
    private String school_union_id;

    private String school_union_time;

    private String school_union_opinion;

    @ColDefine(type = ColType.TEXT)
    private List<Sys_file> school_files;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJdhallname() {
        return jdhallname;
    }

    public void setJdhallname(String jdhallname) {
        this.jdhallname = jdhallname;
    }

    public String getMeeting_name() {
        return meeting_name;
    }

    public void setMeeting_name(String meeting_name) {
        this.meeting_name = meeting_name;
    }

    public String getFounder() {
        return founder;
    }

    public void setFounder(String founder) {
        this.founder = founder;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getUnit_id() {
        return unit_id;
    }

    public void setUnit_id(String unit_id) {
        this.unit_id = unit_id;
    }

    public String getUnion_id() {
        return union_id;
    }

    public void setUnion_id(String union_id) {
        this.union_id = union_id;
    }

    public Integer getAudit_state() {
        return audit_state;
    }

    public void setAudit_state(Integer audit_state) {
        this.audit_state = audit_state;
    }

    public List<Sys_file> getFiles() {
        return files;
    }

    public void setFiles(List<Sys_file> files) {
        this.files = files;
    }

    public String getParty_committee_id() {
        return party_committee_id;
    }

    public void setParty_committee_id(String party_committee_id) {
        this.party_committee_id = party_committee_id;
    }

    public String getParty_committee_time() {
        return party_committee_time;
    }

    public void setParty_committee_time(String party_committee_time) {
        this.party_committee_time = party_committee_time;
    }

    public String getParty_committee_opinion() {
        return party_committee_opinion;
    }

    public void setParty_committee_opinion(String party_committee_opinion) {
        this.party_committee_opinion = party_committee_opinion;
    }

    public String getSchool_union_id() {
        return school_union_id;
    }

    public void setSchool_union_id(String school_union_id) {
        this.school_union_id = school_union_id;
    }

    public String getSchool_union_time() {
        return school_union_time;
    }

    public void setSchool_union_time(String school_union_time) {
        this.school_union_time = school_union_time;
    }

    public String getSchool_union_opinion() {
        return school_union_opinion;
    }

    public void setSchool_union_opinion(String school_union_opinion) {
        this.school_union_opinion = school_union_opinion;
    }

    public List<Sys_file> getSchool_files() {
        return school_files;
    }

    public void setSchool_files(List<Sys_file> school_files) {
        this.school_files = school_files;
    }
}
