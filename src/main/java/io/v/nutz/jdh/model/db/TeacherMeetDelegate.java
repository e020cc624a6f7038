/*
 * Maps one delegate row of table teacher_meet_delegate. It links a user to a teacher meeting, a
 * delegation and a unit. It also stores copies of the person's attributes, three Boolean flags and
 * a state code. Its id is generated before insert, and every other column is a nullable wrapper or
 * String.
 */
package io.v.nutz.jdh.model.db;

import java.io.Serializable;
import org.nutz.dao.entity.annotation.EL;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Prev;
import org.nutz.dao.entity.annotation.Table;

@Table("teacher_meet_delegate")
public class TeacherMeetDelegate implements Serializable {

    @Name
    @Prev(els = @EL("uuid(32)"))
    private String id;

    /**
     * userId, teacherMeetId, delegationId and unitId are plain String references with no Dao link
     * annotation, so loading the related rows takes separate queries.
     */
    private String userId;

    private String teacherMeetId;

    private String delegationId;

    private String unitId;

    /**
     * userName and loginName are stored copies: they keep the values written here even if the
     * user's record changes later, unless this row is updated too.
     */
    private String userName;

    private String loginName;

    private String sex;

    private String nation;

    private String politicalOutlook;

    private String education;

    private String technicalTitle;

    private String administrativeTitle;

    /**
     * age is an Integer column stored directly rather than derived from a birth date, so it does
     * not advance on its own.
     */
    private Integer age;

    /**
     * isJdh, isGdh and twoWork are Boolean, so each may be null as well as true or false. Unboxing
     * a null one in an if throws NullPointerException.
     */
    private Boolean isJdh;

    private Boolean isGdh;

    private Boolean twoWork;

    /**
     * This class defines no constants for stateCode, and the field may be null.
     */
    private Integer stateCode;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTeacherMeetId() {
        return teacherMeetId;
    }

    public void setTeacherMeetId(String teacherMeetId) {
        this.teacherMeetId = teacherMeetId;
    }

    public String getDelegationId() {
        return delegationId;
    }

    public void setDelegationId(String delegationId) {
        this.delegationId = delegationId;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getNation() {
        return nation;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public String getPoliticalOutlook() {
        return politicalOutlook;
    }

    public void setPoliticalOutlook(String politicalOutlook) {
        this.politicalOutlook = politicalOutlook;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getTechnicalTitle() {
        return technicalTitle;
    }

    public void setTechnicalTitle(String technicalTitle) {
        this.technicalTitle = technicalTitle;
    }

    public String getAdministrativeTitle() {
        return administrativeTitle;
    }

    public void setAdministrativeTitle(String administrativeTitle) {
        this.administrativeTitle = administrativeTitle;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public Boolean getIsJdh() {
        return isJdh;
    }

    public void setIsJdh(Boolean isJdh) {
        this.isJdh = isJdh;
    }

    public Boolean getIsGdh() {
        return isGdh;
    }

    public void setIsGdh(Boolean isGdh) {
        this.isGdh = isGdh;
    }

    public Boolean getTwoWork() {
        return twoWork;
    }

    public void setTwoWork(Boolean twoWork) {
        this.twoWork = twoWork;
    }

    public Integer getStateCode() {
        return stateCode;
    }

    public void setStateCode(Integer stateCode) {
        this.stateCode = stateCode;
    }
}
