/*
 * Serves the meeting review screens: lists meetings filtered by the caller's role and audit state,
 * records review decisions that move a meeting through MeetingState, and passes withdrawal to the
 * service. Review has two stages. A meeting in T100 can be reviewed by sysadmin or gh03 and moves
 * to T300 on pass or T200 on reject. A meeting in T300 can be reviewed by sysadmin or A06 and
 * moves to T500 or T400. Files attached to a review are stored on the meeting as school_files and
 * also as a "会议批复" material linked by fromid, which the application controller's delete clears.
 */
package io.v.nutz.jdh.controller.two;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.jdh.model.two.Jdh2_gzzl;
import io.v.nutz.jdh.model.two.Jdh2_gzzllx;
import io.v.nutz.jdh.model.two.JdhLevel2;
import io.v.nutz.jdh.services.MeetingLevelTwoService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.slog.annotation.SLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 会议审核
 *
 */
@IocBean
@Ok("json:full")
@At("/platform/jdh/level2/audit")
@RequiresAuthentication
public class MeetingAuditController {


    @Inject
    private MeetingLevelTwoService meetingLevelTwoService;

    @Inject
    private Dao dao;

    /**
     * 会议审核表页面
     */
    @At("")
    @Ok("beetl:/platform/jdh/two/audit.html")
    @RequiresPermissions("jdh.level2.audit")
    public void index() {

    }

    /**
     * 会议审核列表
     *
     * @param unionId
     * @param unitId
     * @param isAudit
     * @param page
     * @return
     */
    @At
    @ViReturn
    public Object pageData(String unionId, String unitId, Boolean isAudit, PageForm page) {
        CndPlus cnd = CndPlus.create();

        // For non-sysadmin callers, Y01 sees states from T100 up, with "audited" meaning a party
        // reviewer id is set. A06 sees states from T300 up, with "audited" meaning a non-empty
        // school reviewer id. Other roles get no extra condition here.
        if (!ShiroUtil.hasRole("sysadmin")) {//非超级管理员
            if (ShiroUtil.hasRole("Y01")) {
                if (isAudit != null) {
                    cnd.and("jdh2.party_committee_id", isAudit ? "IS NOT" : "IS", null);
                }
                cnd.and("jdh2.audit_state", ">=", MeetingState.T100);
            } else if (ShiroUtil.hasRole("A06")) {
                if (isAudit != null) {
                    if (isAudit) {
                        cnd.and("jdh2.school_union_id", "IS NOT", null).and("jdh2.school_union_id", "!=", "");
                    } else {
                        // Cnd.exps groups the IS NULL / = "" pair so the OR stays inside its own
                        // parentheses and does not loosen the state condition.
                        cnd.and(Cnd.exps("jdh2.school_union_id", "IS", null).or("jdh2.school_union_id", "=", ""));
                    }
                }
                cnd.and("jdh2.audit_state", ">=", MeetingState.T300);

            }
        } else {
            // Sysadmin filters by state alone: audited means an end state (200, 400 or 500), and
            // not audited means a waiting state (100 or 300). A null isAudit adds no filter.
            if (isAudit != null) {
                if (isAudit) {
                    //已审核
                    cnd.where().andIn("jdh2.audit_state", new long[]{MeetingState.T200, MeetingState.T400, MeetingState.T500});
                } else {//未审核
                    cnd.where().andIn("jdh2.audit_state", new long[]{MeetingState.T100, MeetingState.T300});
                }
            }
        }
        return meetingLevelTwoService.pageData(cnd, page, unionId, unitId);
    }

    /**
     * 会议审核
     *
     * @param id
     * @param opinion
     * @param flag
     * @param files
     * @return
     */
    @At
    @RequiresAuthentication
    @SLog(tag = "双代会系统管理", msg = "会议审核", param = true, result = true)
    @ViReturn
    public Object doAudit(String id, String opinion, Boolean flag, String files) {
        //获取当前审核数据
        JdhLevel2 fetch = meetingLevelTwoService.fetch(id);
        // Starts as an empty list so the size check below also works when no files are sent;
        // otherwise the JSON array is parsed into Sys_file objects.
        List<Sys_file> fileList = new ArrayList<>();
        if (StrUtil.isNotBlank(files)) {
            fileList = Json.fromJsonAsList(Sys_file.class, files);
        }
        String userId = ShiroUtil.getPrincipalProperty("id").toString();
        Chain chain = null;

        // First stage: the meeting must be in T100 and the caller must have sysadmin or gh03. flag
        // true gives T300 and false gives T200.
        if (fetch.getAudit_state().equals(MeetingState.T100) && ShiroUtil.hasAnyRoles("sysadmin,gh03")) {//待党委会审核

            chain = Chain.make("party_committee_id", userId)
                    .add("party_committee_time", DateUtil.getDate())
                    .add("party_committee_opinion", opinion)
                    .add("audit_state", flag ? MeetingState.T300 : MeetingState.T200);
        } else if (fetch.getAudit_state().equals(MeetingState.T300) && ShiroUtil.hasAnyRoles("sysadmin,A06")) {//待工会审核

            // Second stage: the meeting must be in T300 and the caller must have sysadmin or A06.
            // flag true gives T500 and false gives T400. Only this stage stores the review files
            // as school_files.
            chain = Chain.make("school_union_id", userId)
                    .add("school_union_time", DateUtil.getDate())
                    .add("school_union_opinion", opinion)
                    .add("audit_state", flag ? MeetingState.T500 : MeetingState.T400);
            chain.add("school_files", fileList);
        }
        // Any other combination of state and role leaves chain null, so nothing is written.
        if (chain == null) {
            return Result.error("当前状态或角色不能审核此会议");
        }
        // The reply material is written only after the review has been accepted. Its name drops
        // "请示" and adds a suffix: "Budget请示" becomes "Budget批复资料", and a name that already
        // contains "批复" gets only "资料".
        if (fileList.size() > 0) {
            Jdh2_gzzl jdh2_gzzl = new Jdh2_gzzl();
            String rid = R.UU32();
            jdh2_gzzl.setId(rid);
            jdh2_gzzl.setUserid(ShiroUtil.getPrincipalProperty("id").toString());
            jdh2_gzzl.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
            jdh2_gzzl.setTime(DateUtil.getDate());
            jdh2_gzzl.setJdhid(fetch.getJdhallname());
            String str = fetch.getMeeting_name().contains("批复") ? "资料" : "批复资料";
            jdh2_gzzl.setZlname(fetch.getMeeting_name().replace("请示", "") + str);
            jdh2_gzzl.setZllx(dao.fetch(Jdh2_gzzllx.class, Cnd.NEW().and("lxname", "=", "会议批复")).getId());
            jdh2_gzzl.setIspass(true);
            jdh2_gzzl.setFiles(fileList);
            // fromid is the meeting id, the same link the request material uses.
            jdh2_gzzl.setFromid(id);
            dao.insert("jdh2_gzzl", Chain.from(jdh2_gzzl));
        }
        // Only the columns in chain are updated, on the row with this id.
        return meetingLevelTwoService.update(chain, Cnd.where("id", "=", id));

    }

    /**
     * 撤回
     *
     * @param id
     * @return
     */
    @At
    @RequiresAuthentication
    @SLog(tag = "双代会系统管理", msg = "会议撤回", param = true, result = true)
    public Object callback(String id) {
        // Withdrawal is handled entirely by the service; this endpoint adds no role or state check
        // of its own.
        return meetingLevelTwoService.callback(id);
    }
}
