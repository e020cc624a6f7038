/*
 * Builds the figures for one jdhid in three queries run in turn. The first gives a single row of
 * role, sex and nation counts from jdh_db. The second gives the jdh_dbt rows with a per-row count
 * and a sys_dict code, and the third gives every jdh_hyhd row. All three are returned together
 * under the keys db, dbt and hyhd. An exception in any query turns the whole response into an
 * error result.
 */
package io.v.nutz.jdh.controller;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.service.ViService;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/jdh/sjkb")
@Ok("json:full")
public class JdhSjkbController {
    @Inject
    private BaseService baseService;
    @Inject
    private ViService viService;

    /**
     * These role ids are bound into the count query, and each of the first three count columns
     * matches exactly one of them.
     */
    private static final String LXDB_ROLE_ID = "f411b5965d364876830aa6d597491038";
    private static final String TYDB_ROLE_ID = "f3ca7ab46f764753b13e4a755ef13265";
    private static final String ZSDB_ROLE_ID = "1427083503b74aa0885d104419b33170";

    @At("")
    @Ok("beetl:/platform/jdh/sjkb.html")
    @RequiresPermissions("jdh.sjkb")
    public void index() {
    }


    @At
    public Object getData(String jdhid) {

        try {
            // 查询代表信息
            Sql sqldb = Sqls.create("select\n" +
                    "(SELECT count(1) FROM jdh_db where roleid = @zsdbroleid and jdhid = @jdhid) as 正式代表,\n" +
                    "(select count(1) from jdh_db where roleid = @lxdbroleid and jdhid = @jdhid) as 列席代表,\n" +
                    "(select count(1) from jdh_db where roleid = @tydbroleid and jdhid = @jdhid) as 特邀代表,\n" +
                    "(SELECT count(1) FROM jdh_db db left join sys_user u on u.id = db.dbid  where db.roleid is not null and u.sex = '女' and jdhid = @jdhid) as 女教师代表,\n" +
                    "(SELECT count(1) FROM jdh_db db left join sys_user u on u.id = db.dbid  where db.roleid is not null and u.nation != '汉族' and jdhid = @jdhid) as 少数民族代表");
            // The select has no FROM clause, so it yields one row of five counts. The last two
            // counts accept any non-null roleid, not just these three roles.
            sqldb.setParam("jdhid", jdhid);
            sqldb.setParam("lxdbroleid", LXDB_ROLE_ID).setParam("zsdbroleid", ZSDB_ROLE_ID).setParam("tydbroleid", TYDB_ROLE_ID);
            // get(0) takes that single row as the db entry of the response.
            Object dbCount = baseService.list(sqldb).get(0);
            //查询代表团
            Sql sqldbt = Sqls.create("SELECT\n" +
                    "    dbt.*,\n" +
                    "    dbt.dbtname delegationName,\n" +
                    "    dict.`code` delegationCode,\n" +
                    "    ( SELECT count( 1 ) FROM jdh_db WHERE dbtid = dbt.id AND dbzt = 2 ) AS num\n" +
                    "FROM\n" +
                    "\tjdh_dbt dbt\n" +
                    "\tLEFT JOIN sys_dict dict ON dict.`name` = dbt.dbtname\n" +
                    "WHERE\n" +
                    "\tdbt.jdhid = @jdhid\n" +
                    "ORDER BY\n" +
                    "\tdict.`code`\n"
            ).setParam("jdhid", jdhid);

            // num counts only the jdh_db rows with dbzt = 2 for each dbt. A dbtname with no
            // matching sys_dict name gets a null delegationCode, and in MySQL ascending order such
            // rows sort first.
            List<NutMap> dbtlist = viService.listMap(sqldbt);
            Sql sqlhyhd = Sqls.create("select * from jdh_hyhd where jdhid = @jdhid").setParam("jdhid", jdhid);
            List hyhdlist = baseService.list(sqlhyhd);
            return Result.success().addData(NutMap.NEW().addv("db", dbCount).addv("dbt", dbtlist).addv("hyhd", hyhdlist));
        } catch (Exception e) {
            // The stack trace is printed and replaced by a bare Result.error(), so the caller
            // cannot tell which query failed.
            e.printStackTrace();
            return Result.error();
        }


    }


}
