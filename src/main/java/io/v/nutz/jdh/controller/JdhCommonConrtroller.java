/*
 * Read-only JSON endpoints that fetch reference rows through the shared BaseService dao: jdh_jdhxx
 * rows (all, or only those with jdhkqzt = 1), the jdh_gzzllx and jdh2_gzzllx lists in xh order,
 * the sys_dict children of one fixed parent, the jdh_dbt rows of one jdhid, and a joined profile
 * for one user. Each method runs one query, and the methods share no state.
 */
package io.v.nutz.jdh.controller;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;

import java.util.List;

import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/jdh/Common")
@Ok("json:full")
public class JdhCommonConrtroller {

    private static final String SYS_DICT_DBT_ID = "9373a8db35ca428f9b24d7ceac96a550";
    @Inject
    private BaseService baseService;


    @At
    @ViReturn
    public Object getOpenJdhxx() {
        // Keeps only rows whose jdhkqzt is 1, newest jdhkqsj first; if none match, the result is a
        // success holding an empty list.
        Cnd cnd = Cnd.NEW();
        cnd.and("jdhkqzt", "=", 1).desc("jdhkqsj");
        List<Record> jdhxxList = baseService.dao().query("jdh_jdhxx", cnd);
        return Result.success(jdhxxList);
    }

    @At
    @ViReturn
    public Object getAllJdhxx() {
        return Result.success(baseService.dao().query("jdh_jdhxx", Cnd.NEW().desc("jdhkqsj")));
    }

    @At
    @ViReturn
    public Object getGzzllx() {
        return Result.success(baseService.dao().query("jdh_gzzllx", Cnd.NEW().asc("xh")));
    }

    @At
    @ViReturn
    public Object getDbt() {
        // Unlike the other methods, this one returns the record list as is, without a Result
        // around it.
        return baseService.dao().query("sys_dict", Cnd.where("parentid", "=", SYS_DICT_DBT_ID));
    }

    @At
    @ViReturn
    public Object getDbtListByJdhId(String jdhid) {
        return Result.success().addData(baseService.dao().query("jdh_dbt", Cnd.where("jdhid", "=", jdhid).asc("pxbh")));
    }

    @At
    @ViReturn
    public Object findDbxx(String id) {
        // The filter is on u.id, so id is a sys_user id matched through jdh_db.dbid. Because the
        // WHERE tests u, jdh_db rows with no matching user are dropped even though the join is a
        // LEFT JOIN.
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.username,\n" +
                "\tu.sex,\n" +
                "\tu.birthday,\n" +
                "\tu.nation mz,\n" +
                "\tu.education xl,\n" +
                "\tu.political zzmm,\n" +
                "\tu.mobile,\n" +
                "\tu.jobTitle zc,\n" +
                "\tu.position zw,\n" +
                "\tu.vita grjl,\n" +
                "\tdw.`NAME` AS dwname ,\n" +
                "\tdb.files,\n" +
                "\tdb.rewards\n" +
                "FROM\n" +
                "\tjdh_db db\n" +
                "\tLEFT JOIN sys_user u ON db.dbid = u.id\n" +
                "\tLEFT JOIN sys_unit dw ON dw.id = u.unitid\n" +
                "\tWHERE\n " +
                "\tu.id =@id\n"
        );
        sql.setParam("id", id);
        List list = baseService.list(sql);
        // A user with several jdh_db rows yields one row per jdh_db row, and only the first is
        // sent back; no rows gives the error result.
        return list.isEmpty() ? Result.error("代表信息不存在") : Result.success().addData(list.get(0));
    }


    @At
    @ViReturn
    public Object getJdh2Gzzllx() {
        return Result.success(baseService.dao().query("jdh2_gzzllx", Cnd.NEW().asc("xh")));
    }

}
