/*
 * Handles the union side of delegate selection for a teacher meeting. Each query is limited to
 * users whose unionid equals Vi.getUnionId(). getUnionUser lists the union's delegate records
 * together with users still eligible. addPreselectionDb creates records at state 0 from user rows.
 * doCofirmMany and doUpdate move records to 100, which TeacherMeetAuditController's "false" filter
 * picks up; doRevoke returns them to 0 and doDelete removes them. Users already approved, with a
 * Jdh_db row at dbzt 2 for the meeting, are kept out of the candidate list.
 */
package io.v.nutz.jdh.controller.db;

import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.service.BaseService;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.dao.CndPlus;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.jdh.model.db.TeacherMeetDelegate;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.services.SysUserService;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

@IocBean
@At({"/platform/teacherMeet/push"})
@Ok("json:full")
public class TeacherMeetPushController {

    // Same rule as in the audit controller: one identifier, optionally with an alias prefix, such
    // as "db.userName".
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");

    @Inject
    private BaseService baseService;

    @Inject
    private SysUserService sysUserService;

    @At("")
    @Ok("beetl:/platform/jdh/db/push.html")
    public void index() {
    }

    @At
    @ViReturn
    public Object pageData(PageForm pageForm, String teacherMeetId) {
        CndPlus cnd = CndPlus.create();
        Sql sql = Sqls.create("SELECT\n\tdb.*,"
                + "\n\tcase db.stateCode"
                + "\n\twhen 0 then '未上报'"
                + "\n\twhen 100 then '待审查'"
                + "\n\twhen 200 then '未通过'"
                + "\n\twhen 300 then '审查通过'"
                + "\n\tELSE '未知' END stateName"
                + "\nFROM" +
                "\n\t`teacher_meet_delegate` db" +
                "\nLEFT JOIN `user` u on u.id = db.userId" +
                "\n$condition" +
                "\n");
        // Delegates are visible only when their user belongs to the caller's union, through the
        // join on user.
        cnd.and("u.unionid", "=", Vi.getUnionId());
        cnd.andExcludeEmpty("db.teacherMeetId", "=", teacherMeetId);

        if (Strings.isNotBlank(pageForm.getSearchName()) && isColumnName(pageForm.getSearchName())
                && Strings.isNotBlank(pageForm.getSearchKeyword())) {
            // The keyword is wrapped for a contains match, for example "li" becomes "%li%". It is
            // passed as a value, while the column name has already passed isColumnName.
            cnd.and(pageForm.getSearchName(), "LIKE", "%" + pageForm.getSearchKeyword() + "%");
        }
        cnd.asc("db.stateCode");
        sql.setCondition(cnd);
        // Unlike the audit list, this returns every matching row, without paging.
        return baseService.listMap(sql);
    }

    private static boolean isColumnName(String name) {
        return name != null && COLUMN_NAME.matcher(name).matches();
    }

    @At
    @ViReturn
    public Object getUnionUser(String teacherMeetId) {

        CndPlus delegateCnd = CndPlus.create();
        Sql delegateSql = Sqls.create("SELECT\n" +
                "\tdb.*,u.username\n" +
                "FROM\n" +
                "\t`teacher_meet_delegate` db\n" +
                "\tLEFT JOIN `user` u ON db.userId = u.id"
                + "\n$condition"
                + "\n");
        delegateCnd.andExcludeEmpty("db.teacherMeetId", "=", teacherMeetId);
        delegateCnd.and("u.unionid", "=", Vi.getUnionId());
        delegateSql.setCondition(delegateCnd);
        List<NutMap> userValue = baseService.listMap(delegateSql);
        CndPlus userCnd = CndPlus.create();
        Sql userSql = Sqls.create("SELECT * FROM `user` u  $condition\n");
        userCnd.and("unionid", "=", Vi.getUnionId());
        List<Jdh_db> zsdbList = sysUserService.dao().query(Jdh_db.class,
                Cnd.where("jdhid", "=", teacherMeetId).and("dbzt", "=", 2));
        // Each NOT IN clause is added only when its list is non-empty, so an empty list never
        // becomes a NOT IN clause. Delegate records contribute their userId and approved rows
        // their dbid.
        if (userValue.size() > 0) {
            userCnd.and("u.id", "NOT IN", userValue.stream().map(v -> v.getString("userId")).collect(Collectors.toList()));
        }
        // 排除已审核通过的代表
        if (zsdbList.size() > 0) {
            userCnd.and("u.id", "NOT IN", zsdbList.stream().map(v -> v.getDbid()).collect(Collectors.toList()));
        }
        // 过滤人员类别为空的用户
        userCnd.and(Cnd.exps("u.personType", "IS NOT", null).and("u.personType", "!=", ""));
        userSql.setCondition(userCnd);
        List userData = baseService.listMap(userSql);
        return Result.success().addData(Map.of("userData", userData, "userValue", userValue));
    }

    /**
     * 预设代表
     *
     * @param userValue     userId集合
     * @param teacherMeetId 教代会id
     * @return Result
     */
    @At
    @ViReturn
    public Object addPreselectionDb(@Param("userValue") String[] userValue, String teacherMeetId) {
        // One transaction covers all ids. Each id is looked up in user, and its profile fields are
        // copied into a new delegate record.
        Trans.exec(() -> {
            for (String id : userValue) {
                Sql sql = Sqls.create("select * from `user` where id = @id").setParam("id", id);
                sql.setCallback(Sqls.callback.map());
                baseService.dao().execute(sql);

                NutMap user = (NutMap) sql.getResult();

                TeacherMeetDelegate tmd = new TeacherMeetDelegate();
                tmd.setUserId(user.getString("id"));
                tmd.setTeacherMeetId(teacherMeetId);
                tmd.setDelegationId(null);
                tmd.setUserName(user.getString("username"));
                tmd.setLoginName(user.getString("loginname"));
                tmd.setSex(user.getString("sex"));
                tmd.setNation(user.getString("nation"));
                tmd.setPoliticalOutlook(user.getString("political"));
                tmd.setEducation(user.getString("education"));
                tmd.setTechnicalTitle(user.getString("jobTitle"));
                tmd.setAdministrativeTitle(user.getString("position"));
                // Both flags start false. doAudit reads them to decide which representative rows
                // to create, so a record approved with both still false gains no representative
                // rows.
                tmd.setIsJdh(false);
                tmd.setIsGdh(false);
                if (Strings.isNotBlank(user.getString("birthday"))) {
                    // Age is the current year minus the first four characters of birthday; month
                    // and day are ignored. The birthday must begin with four digits or parseInt
                    // throws.
                    Integer age = DateUtil.getYear().intValue() -
                            Integer.parseInt(user.getString("birthday").substring(0, 4));
                    tmd.setAge(age);
                }
                tmd.setStateCode(0);    // 未上报
                baseService.dao().insert(tmd);
            }
        });
        return null;
    }

    /**
     * 批量上报
     *
     * @param data selections
     * @return Result
     */
    @At
    @ViReturn
    public Object doCofirmMany(String data) {
        // data is a JSON array of delegate objects. Each is updated by its id with non-null fields
        // only, so every object must carry its id.
        List<TeacherMeetDelegate> delegateList = Json.fromJsonAsList(TeacherMeetDelegate.class, data);
        Trans.exec(() -> {
            delegateList.forEach(v -> {
                v.setStateCode(100);    // 待审核
                baseService.dao().updateIgnoreNull(v);
            });
        });
        return null;
    }

    @At
    @ViReturn
    public Object doUpdate(TeacherMeetDelegate delegate) {
        // Saving an edit also reports the record, because the state is forced to 100 on every
        // update.
        delegate.setStateCode(100);
        baseService.dao().updateIgnoreNull(delegate);
        return null;
    }

    @At
    @ViReturn
    public Object doRevoke(TeacherMeetDelegate delegate) {
        // Revoking returns the record to 0, the same state addPreselectionDb gives new records.
        delegate.setStateCode(0);
        baseService.dao().updateIgnoreNull(delegate);
        return null;
    }


    @At
    @ViReturn
    public Object doDelete(String id) {
        // The delete is by id only, with no check on the record's state.
        baseService.dao().clear(TeacherMeetDelegate.class, Cnd.where("id", "=", id));
        return null;
    }

}
