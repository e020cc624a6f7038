/*
 * Serves per-dbt figures and role assignments within one jdhid. data returns each jdh_dbt row with
 * member and role counts, and doMefp stores fps for a (jdhid, dbtid) pair. The remaining endpoints
 * list, search for, add and remove jdh_db rows holding the TYDB or LXDB role. Adding writes a
 * jdh_db row and a sys_user_role row that share the user id and jdhid, which is the pair delLxtyDb
 * deletes by. Every endpoint except index catches its own exceptions and answers with
 * Result.error().
 */
package io.v.nutz.jdh.controller.cb;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.dao.CndPlus;
import io.v.nutz.jdh.model.cb.Jdh_mefp;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.jdh.model.db.Jdh_lxty_db;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/jdh/cb/mefp")
@Ok("json:full")
public class JdhMefpController {
    @Inject
    private BaseService baseService;
    /**
     * doAddLxTyDb writes these ids into jdh_db.roleid and sys_user_role.roleid; the data query
     * repeats the same two values as literals.
     */
    private static final String LXDB_ROLE_ID = "f411b5965d364876830aa6d597491038";
    private static final String TYDB_ROLE_ID = "f3ca7ab46f764753b13e4a755ef13265";


    @At("")
    @Ok("beetl:/platform/jdh/cb/mefp.html")
    @RequiresPermissions("sys.jdh.cb.mefp")
    public void index() {
    }


    @At
    public Object data(String jdhid, String union_id) {

        try {
            // Every subquery is correlated on dbt.id. ghzrs counts user rows with member = 1 whose
            // union is linked through jdh_dbt_zcfgh. dbzrs counts the role whose id equals
            // ZSDB_ROLE_ID in JdhSjkbController. lxty always equals lxCount plus tyCount, since
            // its IN list holds exactly those two ids. manCount and womanCount leave out jdh_db
            // rows with no matching sys_user, because sex is then null.
            Sql sql = Sqls.create("SELECT\n" +
                    "    dbt.id,\n" +
                    "\tdbt.dbtname,\n" +
                    "\t(\n" +
                    "\tSELECT\n" +
                    "\t\tcount( 1 )\n" +
                    "\tFROM\n" +
                    "\t\t`user`\n" +
                    "\tWHERE\n" +
                    "\tmember = 1 AND\n" +
                    "\tunionId IN ( SELECT fghid FROM jdh_dbt_zcfgh jbz WHERE jbz.dbtid = dbt.id )) AS ghzrs,\n" +
                    "\t( SELECT count( 1 ) FROM `jdh_db` WHERE dbtid = dbt.id AND roleId = '1427083503b74aa0885d104419b33170') AS dbzrs,\n" +
                    "\t(select count(1) from `jdh_db` db left join sys_user u on u.id = db.dbid WHERE db.dbtid = dbt.id AND u.sex = '男') manCount,\n" +
                    "\t(select count(1) from `jdh_db` db left join sys_user u on u.id = db.dbid WHERE db.dbtid = dbt.id AND u.sex = '女') womanCount,\n" +
                    "\t( SELECT COUNT( 1 ) FROM jdh_db WHERE dbtid = dbt.id AND roleid = 'f411b5965d364876830aa6d597491038') AS lxCount,\n" +
                    "\t( SELECT COUNT( 1 ) FROM jdh_db WHERE dbtid = dbt.id AND roleid = 'f3ca7ab46f764753b13e4a755ef13265') AS tyCount,\n" +
                    "\t( SELECT COUNT( 1 ) FROM jdh_db WHERE dbtid = dbt.id AND roleid in ('f411b5965d364876830aa6d597491038','f3ca7ab46f764753b13e4a755ef13265')) AS lxty\n" +
                    "\n" +
                    "FROM\n" +
                    "\t`jdh_dbt` dbt\n$condition\n"
            );
            CndPlus cndPlus = CndPlus.create();
            cndPlus.andExcludeEmpty("dbt.jdhid", "=", jdhid);
            if (Strings.isNotBlank(union_id)) {
                // The dbt ids linked to union_id are read from jdh_dbt_zcfgh first and passed as
                // an IN list; for example, two link rows give dbt.id in (d1, d2).
                cndPlus.and("dbt.id", "in", baseService.dao().query("jdh_dbt_zcfgh", Cnd.where("fghid", "=", union_id))
                        .stream().map(r -> r.getString("dbtid")).toArray(String[]::new));
            }
            sql.setCondition(cndPlus);
            return Result.success().addData(baseService.list(sql));
        } catch (Exception e) {
            return Result.error();
        }


    }

    @At
    public Object doMefp(Jdh_mefp mefp) {
        try {
            // Works as an upsert keyed by jdhid and dbtid. The first call for a pair inserts the
            // whole bean with a new id, and later calls change only fps. For example, sending fps
            // 5 and then 8 leaves one row with fps 8 and the other columns from the first insert.
            int count = baseService.count("jdh_mefp", Cnd.where("jdhid", "=", mefp.getJdhid()).and("dbtid", "=", mefp.getDbtid()));
            if (count == 0) {
                mefp.setId(R.UU32());
                baseService.insert("jdh_mefp", Chain.from(mefp));
            } else {
                Chain upChain = Chain.make("fps", mefp.getFps());
                baseService.update("jdh_mefp", upChain, Cnd.where("jdhid", "=", mefp.getJdhid()).and("dbtid", "=", mefp.getDbtid()));
            }

        } catch (Exception e) {
            return Result.error();
        }
        return Result.success();
    }


    @At
    public Object lxtydbPgaeData(String fghid, String jdhid) {
        try {
            // Only the two role ids are concatenated into the SQL text; fghid and jdhid are bound
            // as parameters. Rows are filtered on db.dbfghid, so matching rows from every dbtid of
            // that fghid are listed.
            Sql sql = Sqls.create("SELECT\n" +
                    "\tdb.*,\n" +
                    "\tu.loginname,\n" +
                    "\tu.username,\n" +
                    "\tu.mobile,\n" +
                    "\tu.sex,\n" +
                    "\tr.name as rolename\n" +
                    "FROM\n" +
                    "\tjdh_db db\n" +
                    "\tLEFT JOIN sys_user u ON u.id = db.dbid\n" +
                    "\tLEFT JOIN sys_role r ON r.id = db.roleid \n" +
                    "WHERE\n" +
                    "\tdb.dbfghid = @fghid \n" +
                    "\tAND db.jdhid = @jdhid\n" +
                    "\tAND db.roleid IN (\n" +
                    "\t'" + TYDB_ROLE_ID + "',\n" +
                    "\t'" + LXDB_ROLE_ID + "')\n"
            ).setParam("fghid", fghid).setParam("jdhid", jdhid);
            List list = baseService.list(sql);

            return Result.success().addData(list);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }

    }

    @At
    public Object queryNolxtyDb(String fghid, String jdhid, String keyword) {
        try {
            // Some sys_unit and sys_union values are selected twice under different aliases. Users
            // who already hold any jdh_db row for the jdhid are excluded, whatever its role.
            Sql sql = Sqls.create("SELECT\n" +
                    "\tu.id,\n" +
                    "\tu.username,\n" +
                    "\tu.loginname,\n" +
                    "\tdw.id AS dbunitid,\n" +
                    "\tdw.NAME AS dbunitname,\n" +
                    "\tdw.NAME AS dwname,\n" +
                    "\tfgh.id AS fghid,\n" +
                    "\tfgh.id AS dbfghid,\n" +
                    "\tfgh.unionname AS dbfghname \n" +
                    "FROM\n" +
                    "\tsys_user u\n" +
                    "\tLEFT JOIN sys_unit dw ON dw.id = u.unitid\n" +
                    "\tLEFT JOIN sys_union fgh ON fgh.id = dw.unionid \n" +
                    "WHERE\n" +
                    "    ( u.username LIKE @keyword OR u.loginname LIKE @keyword )\n" +
                    "    AND\n" +
                    "\tu.id NOT IN ( SELECT dbid FROM jdh_db WHERE jdhid = @jdhid )\n"
            );
            // The keyword is wrapped in % on both sides, so it matches anywhere in username or
            // loginname.
            sql.setParam("jdhid", jdhid).setParam("keyword", "%" + keyword + "%");
            // Only the first page of ten is fetched and just its list is returned, so at most ten
            // users come back.
            Pagination pagination = baseService.listPage(1, 10, sql);
            return Result.success().addData(pagination.getList());

        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }

    }

    @At
    public Object doAddLxTyDb(Jdh_lxty_db db, Integer lx) {
        try {
            //插入db
            Jdh_db zsdb = new Jdh_db();
            // Copies the user, unit, union, dbt and jdhid from the request into a new jdh_db row.
            zsdb.setId(R.UU32());
            zsdb.setDbid(db.getDbid());
            zsdb.setDbunitid(db.getDbunitid());
            zsdb.setDbunitname(db.getDbunitname());
            zsdb.setDbfghid(db.getDbfghid());
            zsdb.setDbfghname(db.getDbfghname());
            zsdb.setDbtid(db.getDbtid());
            zsdb.setJdhid(db.getJdhid());
            // dbzt 2 is the state that JdhSjkbController counts in its per-dbt num column.
            zsdb.setDbzt(2);
            // lx 1 selects TYDB_ROLE_ID and any other value selects LXDB_ROLE_ID. A null lx throws
            // on unboxing here, before either insert, and comes back as an error result.
            zsdb.setRoleid(lx == 1 ? TYDB_ROLE_ID : LXDB_ROLE_ID);

            baseService.insert("jdh_db", Chain.from(zsdb));
            //插入 sys_user_role
            Chain surChain = Chain.make("userid", db.getDbid())
                    .add("jdhid", db.getJdhid())
                    .add("roleid", lx == 1 ? TYDB_ROLE_ID : LXDB_ROLE_ID)
                    .add("dbtid", db.getDbtid());
            // The sys_user_role row carries jdhid and dbtid along with the role. Its userid and
            // jdhid pair is what delLxtyDb deletes by.
            baseService.insert("sys_user_role", surChain);


        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
        return Result.success();
    }

    @At
    public Object delLxtyDb(String dbid, String jdhid) {
        try {

            // Removes every jdh_db row for that user in the jdhid, whatever its role.
            baseService.clear("jdh_db", Cnd.where("dbid", "=", dbid).and("jdhid", "=", jdhid));
            // sys_user_role stores the delegate's user id in the userid column
            baseService.clear("sys_user_role", Cnd.where("userid", "=", dbid).and("jdhid", "=", jdhid));
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
        return Result.success();
    }


}
