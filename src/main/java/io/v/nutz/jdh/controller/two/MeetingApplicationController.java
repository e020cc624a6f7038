/*
 * Serves the meeting-application screens: paging, creating, editing, deleting and reading
 * second-level meeting records through MeetingLevelTwoService. Creating and editing also keep one
 * linked work-material row in jdh2_gzzl, whose fromid is the meeting id and whose type is the one
 * named "会议请示", holding the meeting's attached files. New meetings, and rejected meetings that are
 * edited, go to state T300 of MeetingState. Edit and delete compare the stored meeting's unit with
 * the caller's unitid unless the caller has the sysadmin role. Delete also clears every material
 * linked to the meeting and removes its stored files.
 */
package io.v.nutz.jdh.controller.two;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.FileService;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.jdh.model.two.Jdh2_gzzl;
import io.v.nutz.jdh.model.two.Jdh2_gzzllx;
import io.v.nutz.jdh.model.two.JdhLevel2;
import io.v.nutz.jdh.services.MeetingLevelTwoService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.slog.annotation.SLog;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * 会议申请
 *
 */
@IocBean
@Ok("json:full")
@At("/platform/jdh/level2/info")
@RequiresAuthentication
public class MeetingApplicationController {

    @Inject
    private Vi vi;

    /**
     * Does the paging, fetch, insert, update and delete of meeting records.
     */
    @Inject
    private MeetingLevelTwoService meetingLevelTwoService;
    /**
     * Used directly for the jdh2_gzzl materials and for looking up material types in Jdh2_gzzllx.
     */
    @Inject
    private Dao dao;
    /**
     * Removes stored files when a meeting is deleted.
     */
    @Inject
    private FileService fileService;

    /**
     * 申请页面
     */
    @At("")
    @Ok("beetl:/platform/jdh/two/apply.html")
    @RequiresPermissions("jdh.level2.info")
    public void index() {

    }


    /**
     * 会议申请分页数据
     *
     * @param unionId
     * @param unitId
     * @param page
     * @return
     */
    @At
    @ViReturn
    public Object pageData(String unionId, String unitId, PageForm page) {

        CndPlus cnd = CndPlus.create();
        // Only callers with role H04 get the extra uni.id IN condition; for everyone else cnd is
        // still empty when it reaches the service.
        if (ShiroUtil.hasRole("H04")) {

            cnd.and("uni.id", "IN", vi.getMangeUnionStr());
        }
        return meetingLevelTwoService.pageData(cnd, page, unionId, unitId);
    }

    /**
     * 提交会议申请
     *
     * @param jdhLevel2
     * @return
     */
    @At
    @RequiresAuthentication
    @SLog(tag = "双代会系统管理", msg = "会议新增", param = true, result = true)
    @ViReturn
    public Object doAdd(@Param("jdhLevel2") JdhLevel2 jdhLevel2) {

        // Founder, unit and union come from the logged-in principal, so any values the client sent
        // for them are overwritten; the union property is cast to Sys_union to read its id.
        jdhLevel2.setFounder(ShiroUtil.getPrincipalProperty("id").toString());
        jdhLevel2.setCreate_time(DateUtil.getDate());
        jdhLevel2.setUnit_id(ShiroUtil.getPrincipalProperty("unitid").toString());
        jdhLevel2.setUnion_id(((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId());
        // 设置审核状态，默认是待工会审批
        jdhLevel2.setAudit_state(MeetingState.T300);

        // The meeting is stored before the material is built, and the material takes its fromid
        // from jdhLevel2.getId().
        JdhLevel2 insert = meetingLevelTwoService.insert(jdhLevel2);
        // A material row is made only when the submission carries at least one file.
        if (jdhLevel2.getFiles().size() > 0) {
            addRequestDocument(jdhLevel2);
        }
        return insert;
    }

    /**
     * 会议请示资料：申请所带的文件记为一条“会议请示”类的工作资料
     */
    private void addRequestDocument(JdhLevel2 jdhLevel2) {
        // Builds the request material for a meeting and inserts it; doAdd calls it, and doEdit
        // calls it when no linked request material exists yet.
        Jdh2_gzzl jdh2_gzzl = new Jdh2_gzzl();
        String id = R.UU32();
        jdh2_gzzl.setId(id);
        jdh2_gzzl.setUserid(ShiroUtil.getPrincipalProperty("id").toString());
        jdh2_gzzl.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
        jdh2_gzzl.setTime(DateUtil.getDate());
        // jdhid holds the meeting's jdhallname, not the meeting id; the link to the meeting is
        // fromid.
        jdh2_gzzl.setJdhid(jdhLevel2.getJdhallname());
        // This avoids a repeated word: "Budget" gives "Budget请示资料", while "Budget请示" gives
        // "Budget请示资料" rather than "Budget请示请示资料".
        String str = jdhLevel2.getMeeting_name().contains("请示") ? "资料" : "请示资料";
        jdh2_gzzl.setZlname(jdhLevel2.getMeeting_name() + str);
        // The type id is looked up by its name "会议请示" on every call instead of being held as a
        // constant.
        jdh2_gzzl.setZllx(dao.fetch(Jdh2_gzzllx.class, Cnd.NEW().and("lxname", "=", "会议请示")).getId());
        // The material is marked as passed as soon as it is created.
        jdh2_gzzl.setIspass(true);
        jdh2_gzzl.setFiles(jdhLevel2.getFiles());
        // doEdit and doDelete find this row again through fromid.
        jdh2_gzzl.setFromid(jdhLevel2.getId());
        dao.insert("jdh2_gzzl", Chain.from(jdh2_gzzl));
    }

    /**
     * 修改会议申请
     *
     * @param jdhLevel2
     * @return
     */
    @At
    @RequiresAuthentication
    @SLog(tag = "双代会系统管理", msg = "会议编辑", param = true, result = true)
    @ViReturn
    public Object doEdit(@Param("jdhLevel2") JdhLevel2 jdhLevel2) {
        // The stored record is fetched so that the unit check uses the saved owner, not the unit
        // sent by the client.
        JdhLevel2 stored = meetingLevelTwoService.fetch(jdhLevel2.getId());
        if (stored != null && !ShiroUtil.hasRole("sysadmin") && !stored.getUnit_id().equals(ShiroUtil.getPrincipalProperty("unitid"))) {
            return Result.error("只能修改本单位的会议");
        }
        // The state is read from the submitted object. Editing a meeting rejected at either stage
        // (T200 or T400) resubmits it as T300, and the reviewer ids are set to "" so the A06 audit
        // list, which treats null or "" as not yet audited, shows it again.
        if (jdhLevel2.getAudit_state().equals(MeetingState.T200) || jdhLevel2.getAudit_state().equals(MeetingState.T400)) {
            jdhLevel2.setAudit_state(MeetingState.T300);
            jdhLevel2.setParty_committee_id("");
            jdhLevel2.setSchool_union_id("");
        }
        // With files present, the existing request material gets the new file list; if no such
        // material exists, one is created.
        if (jdhLevel2.getFiles().size() > 0) {
            Jdh2_gzzl gzzl = dao.fetch(Jdh2_gzzl.class, Cnd.NEW().and("fromid", "=", jdhLevel2.getId())
                    .and("zllx", "=", dao.fetch(Jdh2_gzzllx.class, Cnd.NEW().and("lxname", "=", "会议请示")).getId()));
            if (gzzl == null) {
                addRequestDocument(jdhLevel2);
            } else {
                gzzl.setFiles(jdhLevel2.getFiles());
                dao.updateIgnoreNull(gzzl);
            }
        }
        // Only the non-null fields of the submitted object are written.
        return meetingLevelTwoService.updateIgnoreNull(jdhLevel2);
    }

    /**
     * 删除会议
     *
     * @param id
     * @return
     */
    @At
    @RequiresAuthentication
    @SLog(tag = "双代会系统管理", msg = "会议删除", param = true, result = true)
    @ViReturn
    public Object doDelete(String id) {

        // The record is fetched before deleting so its file list is still available afterwards.
        JdhLevel2 jdhLevel2 = meetingLevelTwoService.fetch(id);
        if (jdhLevel2 == null) {
            return Result.error("会议不存在");
        }
        if (!ShiroUtil.hasRole("sysadmin") && !jdhLevel2.getUnit_id().equals(ShiroUtil.getPrincipalProperty("unitid"))) {
            return Result.error("只能删除本单位的会议");
        }
        meetingLevelTwoService.delete(id);
        // Clears every material whose fromid is this meeting, which covers both the request
        // material and any reply material written by the audit controller.
        dao.clear("jdh2_gzzl", Cnd.NEW().and("fromid", "=", id));
        List<Sys_file> files = jdhLevel2.getFiles();
        for (Sys_file file : files) {
            // Each file is removed by its id and stored path.
            fileService.delete(file.getId(), file.getFilepath());
        }
        return null;
    }

    /**
     * 根据会议ID查询基础信息
     *
     * @param id
     * @return
     */
    @At
    @ViReturn
    public Object getMeetingInfo(String id) {
        // Joins the state's name and color, the founder's and both reviewers' usernames, and the
        // unit and union names; the id is bound as the @id parameter, not concatenated into the
        // SQL.
        Sql sql = Sqls.create("SELECT\n" +
                "\tjdh2.*,\n" +
                "\ts.color,\n" +
                "\ts.`name` state_name,\n" +
                "\tfo.username,\n" +
                "\tparty.username party_name,\n" +
                "\tschool.username school_name,\n" +
                "\tun.`name` unit_name,\n" +
                "\tuni.unionname union_name\n" +
                "FROM\n" +
                "\tjdh_level2 jdh2\n" +
                "\tLEFT JOIN jdh_level2_state s ON s.id = jdh2.audit_state\n" +
                "\tLEFT JOIN sys_user fo ON fo.id = jdh2.founder\n" +
                "\tLEFT JOIN sys_user party ON party.id = jdh2.party_committee_id\n" +
                "\tLEFT JOIN sys_user school ON school.id = jdh2.school_union_id\n" +
                "\tLEFT JOIN sys_unit un ON un.id = jdh2.unit_id\n" +
                "\tLEFT JOIN sys_union uni ON uni.id = un.unionid\n" +
                "WHERE\n" +
                "\tjdh2.id = @id\n" +
                "ORDER BY\n" +
                "\tjdh2.audit_state ASC,\n" +
                "\tjdh2.create_time DESC\n").setParam("id", id);

        List<org.nutz.dao.entity.Record> list = meetingLevelTwoService.list(sql);
        // Returns the first row, or null when no meeting has this id.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Lighter lookup than getMeetingInfo: the meeting row plus its unit name only, with the same
     * first-row-or-null result.
     */
    @At
    @ViReturn
    public Object findOne(String id) {

        Sql sql = Sqls.create("SELECT\n" +
                "\tjdh2.*,\n" +
                "\tun.`name` unit_name\n" +
                "FROM\n" +
                "\tjdh_level2 jdh2\n" +
                "\tLEFT JOIN sys_unit un ON un.id = jdh2.unit_id\n" +
                "WHERE\n" +
                "\tjdh2.id = @id\n").setParam("id", id);

        List<org.nutz.dao.entity.Record> list = meetingLevelTwoService.list(sql);
        return list.isEmpty() ? null : list.get(0);
    }
}
