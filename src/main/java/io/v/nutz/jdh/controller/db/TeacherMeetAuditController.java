/*
 * Lists teacher-meeting delegate records for review and applies review decisions to them. pageData
 * builds a SQL query whose $condition placeholder is filled from request filters and returns one
 * page of map rows with a readable state label. doAudit walks the selected records inside one
 * transaction. For each approved record it reads the user row and, depending on the record's isJdh
 * and isGdh flags, inserts representative rows and user-role rows. It then moves the record to
 * state 300; a rejection moves it to 200.
 */
package io.v.nutz.jdh.controller.db;

import cn.hutool.core.util.StrUtil;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.jdh.model.db.TeacherMeetDelegate;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.workersCongress.model.Representative;
import io.v.nutz.workersCongress.model.Session;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

import java.util.regex.Pattern;

@IocBean
@At({"/platform/teacherMeet/delegate/audit"})
@Ok("json:full")
public class TeacherMeetAuditController {

    // Accepts one identifier or one alias-qualified identifier: "tmd.userName" matches, but
    // "a.b.c" or "name desc" do not. The search column name comes from the request, so it is
    // checked against this pattern before it is used in the query.
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    @Inject
    private BaseService baseService;

    @Inject
    private Dao dao;

    @At("")
    @Ok("beetl:/platform/jdh/db/audit.html")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm, String isAudit, String teacherMeetId, String unionId, String unitId) {
        // The CASE maps stateCode 0, 100, 200 and 300 to "not reported", "pending review", "not
        // passed" and "passed". $condition is replaced by the WHERE and ORDER BY built below.
        Sql sql = Sqls.create("SELECT tmd.*," +
                "\nu.unionname," +
                "\nCASE tmd.stateCode" +
                "\nwhen 0 then '未上报'" +
                "\nwhen 100 then '待审查'" +
                "\nwhen 200 then '未通过'" +
                "\nwhen 300 then '审查通过'" +
                "\nELSE '未知' END stateName" +
                "\nFROM teacher_meet_delegate tmd" +
                "\nLEFT JOIN `USER` u ON u.id = tmd.userId" +
                "\n$condition" +
                "\n");
        Cnd cnd = Cnd.NEW();
        // "true" shows decided records (200 or 300), "false" shows pending ones (100), and "all"
        // or any other value adds no state filter. isAudit must not be null because equals is
        // called on it.
        if (isAudit.equals("true")) {
            cnd.and("tmd.stateCode", "in", Lang.array(200, 300));
        } else if (isAudit.equals("false")) {
            cnd.and("tmd.stateCode", "in", Lang.array(100));
        } else if (isAudit.equals("all")) {

        }
        // The LIKE search is added only when both name and keyword are non-blank and the name
        // passes isColumnName.
        if (StrUtil.isNotBlank(pageForm.getSearchName()) && isColumnName(pageForm.getSearchName())
                && StrUtil.isNotBlank(pageForm.getSearchKeyword())) {
            cnd.and(Cnd.likeEX(pageForm.getSearchName(), pageForm.getSearchKeyword()));
        }
        if (StrUtil.isNotBlank(teacherMeetId)) {
            cnd.and("tmd.teacherMeetId", "=", teacherMeetId);
        }
        if (StrUtil.isNotBlank(unionId)) {
            cnd.and("u.unionId", "=", unionId);
        }
        if (StrUtil.isNotBlank(unitId)) {
            cnd.and("tmd.unitId", "=", unitId);
        }
        // Sorting by stateCode puts pending 100 records before 200 and 300, then sorts by union
        // name.
        cnd.asc("tmd.stateCode").asc("u.unionname");
        sql.setCondition(cnd);
        return baseService.listPageMap(
                pageForm.getPageNumber(),
                pageForm.getPageSize(),
                sql);
    }

    // A null name returns false instead of reaching the matcher.
    private static boolean isColumnName(String name) {
        return name != null && COLUMN_NAME.matcher(name).matches();
    }

    /**
     * 审核（true:通过，false:不通过）
     * 通过时：新增代表记录及用户角色
     * 不通过时：暂无操作
     *
     * @param ids    selections
     * @param result 通过与否
     * @return Result
     */
    @At
    @ViReturn
    public Object doAudit(@Param("ids[]") String[] ids, Boolean result) {
        // The whole batch runs in one transaction, so a failure on any id rolls back the inserts
        // and state changes already made for earlier ids.
        Trans.exec(() -> {
            for (String id : ids) {
                TeacherMeetDelegate delegate = dao.fetch(TeacherMeetDelegate.class, id);
                // Only approval skips records already at 300. Rejecting such a record still sets
                // it to 200 and leaves the rows inserted at approval in place.
                if (result && Integer.valueOf(300).equals(delegate.getStateCode())) {
                    continue;   // 已通过的不再重复新增代表记录及角色
                }

                Sql sql = Sqls.create("select * from `user` where id = @id\n")
                        .setParam("id", delegate.getUserId());
                // The map callback makes getResult return the first row as a NutMap keyed by
                // column name; unitid, unitname, unionid and unionname are read from it below.
                sql.setCallback(Sqls.callback.map());
                dao.execute(sql);
                NutMap user = (NutMap) sql.getResult();
                if (result) {
                    // A representative row and a matching user-role row are both scoped to this
                    // meeting through jdhid. dbzt 2 is the value
                    // TeacherMeetPushController.getUnionUser looks for to exclude approved users.
                    if (delegate.getIsJdh()) {   // 是否代表
                        Jdh_db db = new Jdh_db();
                        db.setDbid(delegate.getUserId());
                        db.setJdhid(delegate.getTeacherMeetId());
                        db.setDbunitid(user.getString("unitid"));
                        db.setDbunitname(user.getString("unitname"));
                        db.setDbfghid(user.getString("unionid"));
                        db.setDbfghname(user.getString("unionname"));
                        db.setRoleid("1427083503b74aa0885d104419b33170");   // 代表角色
                        db.setDbzt(2);                                      // 审核通过
                        dao.insert(db);

                        Sys_user_role userRole = new Sys_user_role();
                        userRole.setUserId(delegate.getUserId());
                        userRole.setRoleId("1427083503b74aa0885d104419b33170");   // 代表角色
                        userRole.setJdhid(delegate.getTeacherMeetId());
                        dao.insert(userRole);
                    }
                    if (delegate.getIsGdh()) {   // 是否工代会代表
                        // The always-true where clause only gives a Cnd to sort on, so this
                        // fetches the session with the latest startTime.
                        Session session = dao.fetch(Session.class, Cnd.where("1", "=", 1).desc("startTime"));
                        Representative representative = new Representative();
                        representative.setGdh_id(session.getId());
                        representative.setUserId(delegate.getUserId());
                        representative.setRoleId("5f2fa7750e884b9793c27480977d75ad");   // 全体代表
                        dao.insert(representative);

                        Sys_user_role userRole = new Sys_user_role();
                        userRole.setUserId(delegate.getUserId());
                        userRole.setRoleId("5f2fa7750e884b9793c27480977d75ad");   // 全体代表
                        userRole.setGdhid(session.getId());
                        dao.insert(userRole);
                    }
                    // A record with both flags false still reaches 300, without inserting
                    // anything.
                    delegate.setStateCode(300);
                } else {
                    delegate.setStateCode(200);
                }
                // Only non-null fields are written, so the loaded record keeps its other columns
                // and only its stateCode changes.
                dao.updateIgnoreNull(delegate);
            }
        });

        return null;
    }

}
