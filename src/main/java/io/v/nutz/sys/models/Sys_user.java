/*
 * Maps rows of sys_user, limited to the fields marked @Column. Every persisted field carries that
 * annotation, so Nutz skips union, which is never read from or written to the table.
 * MeetingLevelTwoService.pageData joins sys_user on id to show username as the meeting founder.
 */
package io.v.nutz.sys.models;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;

@Table("sys_user")
public class Sys_user implements Serializable {

    /**
     * Primary key with no generator, so it must be set before insert; pageData matches
     * jdh_level2.founder against it.
     */
    @Name
    @Column
    private String id;

    /**
     * LoginController sends a posted loginname to Shiro as the token's username.
     */
    @Column
    private String loginname;

    @Column
    private String username;

    /**
     * Stored beside salt; this class only holds both values and does no hashing or checking
     * itself.
     */
    @Column
    private String password;

    @Column
    private String salt;

    @Column
    private String sex;

    /**
     * Kept as a String, so no date format is enforced by this class.
     */
    @Column
    private String birthday;

    @Column
    private String nation;

    @Column
    private String education;

    @Column
    private String political;

    @Column
    private String mobile;

    @Column
    private String jobTitle;

    @Column
    private String position;

    @Column
    private String vita;

    /**
     * Plain column with no declared link to sys_unit, so a join on it has to be written as SQL.
     */
    @Column
    private String unitid;

    private Sys_union union;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLoginname() {
        return loginname;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSalt() {
        return salt;
    }

    public void setSalt(String salt) {
        this.salt = salt;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getPolitical() {
        return political;
    }

    public void setPolitical(String political) {
        this.political = political;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getVita() {
        return vita;
    }

    public void setVita(String vita) {
        this.vita = vita;
    }

    public String getUnitid() {
        return unitid;
    }

    public void setUnitid(String unitid) {
        this.unitid = unitid;
    }

    public Sys_union getUnion() {
        return union;
    }

    public void setUnion(Sys_union union) {
        this.union = union;
    }
}
