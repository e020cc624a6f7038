/*
 * Manages the users assigned to a jdhid. pageData lists them, queryXldUser finds users not yet
 * assigned, and doAdd, fpXldToDbt, doDelete and modifyRepresentativeInfo change them. These
 * writers keep a jdh_db row per user and jdhid in step with a sys_user_role row carrying the same
 * userid, jdhid, roleid and dbtid, then clear the role and user service caches. The transactional
 * writers rethrow failures so the whole batch is undone together. dofpdbt reassigns dbt ids for
 * users who are already assigned.
 */
package io.v.nutz.jdh.controller.db;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.jdh.model.db.TeacherMeetDelegate;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.services.SysRoleService;
import io.v.nutz.sys.services.SysUserRoleService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.workersCongress.model.Session;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

@IocBean
@At("/platform/jdh/db/dbgl")
@Ok("json:full")
public class JdhDbGlController {

    /**
     * Role ids stored in jdh_db.roleid and sys_user_role.roleid. doDelete removes sys_user_role
     * rows holding any of the five, while representativeRoleOptions offers only the first three.
     */
    private static final String JDH_ZSDB_ROLE_ID = "1427083503b74aa0885d104419b33170";
    private static final String JDH_LXDB_ROLE_ID = "f411b5965d364876830aa6d597491038";
    private static final String JDH_TYDB_ROLE_ID = "f3ca7ab46f764753b13e4a755ef13265";
    private static final String JDH_TZ_ROLE_ID = "c1765c03459840c2b621d140f575c869";
    private static final String JDH_FTZ_ROLE_ID = "6445f21685c5489aa212a986cfbeecce";

    /**
     * Accepts a plain or one-dot-qualified identifier such as dbzt or u.username. Text such as
     * 'u.name desc' or 'a.b.c' does not match.
     */
    private static final Pattern COLUMN_NAME = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?$");

    @Inject
    private BaseService baseService;

    @Inject
    private SysRoleService sysRoleService;

    @Inject
    private SysUserService sysUserService;

    @Inject
    private SysUserRoleService sysUserRoleService;

    @Inject
    private ViService viService;

    @At("")
    @Ok("beetl:/platform/jdh/db/dbgl.html")
    @RequiresPermissions("sys.jdh.db.dbgl")
    public void index() {
    }

    /**
     * Returns one page of jdh_db rows with dbzt 2, joined to user, role, dbt and jdh details. Each
     * non-blank filter argument adds an AND term, and a null or blank one is simply left out.
     */
    @At
    @RequiresPermissions("sys.jdh.db.dbgl")
    public Object pageData(Integer pageNumber, Integer pageSize, String pageOrderName, String pageOrderBy, String searchName, String searchKeyword,
                           String jdhid, String unitid, String dbtid, String unionid, String dbsf) {
        try {
            // $condition is replaced by the WHERE and ORDER BY built from cnd below. The joins are
            // LEFT, so a row whose user or dbt is missing still appears, with nulls in those
            // columns.
            Sql sql = Sqls.create("SELECT\n" +
                    "\tu.username,\n" +
                    "\tu.loginname,\n" +
                    "\tu.sex,\n" +
                    "\tu.mobile,\n" +
                    "\tdb.id,\n" +
                    "\tdb.dbid,\n" +
                    "\tdb.jdhid,\n" +
                    "\tu.unitid dbunitid,\n" +
                    "\tu.unitname dbunitname,\n" +
                    "\tu.unionid dbfghid,\n" +
                    "\tu.unionname dbfghname,\n" +
                    "\tdb.dbzt,\n" +
                    "\tjdh.jdhallname,\n" +
                    "\tdbt.dbtname,\n" +
                    "\tr.NAME AS rolename\n" +
                    "FROM\n" +
                    "\tjdh_db db\n" +
                    "\tLEFT JOIN `user` u ON u.id = db.dbid\n" +
                    "\tLEFT JOIN sys_role r ON r.id = db.roleid\n" +
                    "\tLEFT JOIN jdh_dbt dbt ON dbt.id = db.dbtid\n" +
                    "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id = db.jdhid $condition\n");
            Cnd cnd = Cnd.NEW();
            // The status term is always present, so rows with any other dbzt never show up, and
            // every later term joins with AND.
            cnd.and("db.dbzt", "=", 2);
            // searchName and pageOrderName are used as column names rather than values, so they
            // must pass isColumnName. A name that fails is dropped without an error and that
            // filter or sort is skipped.
            if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && isColumnName(searchName)) {
                cnd.and(searchName, "LIKE", "%" + searchKeyword + "%");
            }
            if (Strings.isNotBlank(jdhid)) {
                cnd.and("db.jdhid", "=", jdhid);
            }
            if (Strings.isNotBlank(dbtid)) {
                cnd.and("db.dbtid", "=", dbtid);
            }

            if (Strings.isNotBlank(unitid)) {
                cnd.and("u.unitid", "=", unitid);
            }
            if (Strings.isNotBlank(unionid)) {
                cnd.and("u.unionid", "=", unionid);
            }
            if (Strings.isNotBlank(dbsf)) {
                cnd.and("r.NAME", "=", dbsf);
            }
            if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy) && isColumnName(pageOrderName)) {
                cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
            } else {
                // Default order when no valid sort is given: latest jdhkqsj first, then dbt name
                // and union name ascending.
                cnd.desc("jdh.jdhkqsj").asc("dbt.dbtname").asc("u.unionname");
            }
            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }


    /**
     * The null check comes first because Pattern.matcher throws on a null input.
     */
    private static boolean isColumnName(String name) {
        return name != null && COLUMN_NAME.matcher(name).matches();
    }

    /**
     * Each map must hold id, dbid and jdhid. The jdh_db row is removed by its id, along with that
     * user's sys_user_role rows for the same jdhid that carry any of the five role ids. Role rows
     * for other jdhids are untouched.
     */
    @At
    @Aop("txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("sys.jdh.db.dbgl")
    public Object doDelete(@Param("::data") List<NutMap> dataMapList) {
        try {
            String[] delRoles = {JDH_ZSDB_ROLE_ID, JDH_LXDB_ROLE_ID, JDH_TYDB_ROLE_ID, JDH_TZ_ROLE_ID, JDH_FTZ_ROLE_ID};
            for (NutMap map : dataMapList) {
                this.baseService.clear("jdh_db", Cnd.where("id", "=", map.getString("id")));
                this.baseService.clear("sys_user_role", Cnd.where("userid", "=", map.getString("dbid")).and("jdhid", "=", map.getString("jdhid")).and("roleid", "in", delRoles));
            }
            this.sysRoleService.clearCache();
            this.sysUserService.clearCache();
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing instead of returning Result.error() lets the txREAD_COMMITTED interceptor
            // roll back every delete made so far in this call.
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * Assigns each listed user to jdhid with the given role. dbtid is used only for users who have
     * no jdh_db row for jdhid yet.
     */
    @At
    @Aop("txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("sys.jdh.db.dbgl")
    public Object doAdd(String jdhid, String dbtid, String role, @Param("::user") List<NutMap> userList) {
        try {
            for (NutMap userMap : userList) {
                Record fetch = this.baseService.dao().fetch("jdh_db", Cnd.where("dbid", "=", userMap.getString("id")).and("jdhid", "=", jdhid));
                if (fetch != null) {
                    // The old sys_user_role row is matched by the roleid still stored in jdh_db,
                    // so it must be cleared before fetch.set overwrites that role. Example: a user
                    // already on dbt X with role A, added with role B and dbt Y, keeps dbt X, gets
                    // role B and dbzt 2, and ends with the sys_user_role row (user, jdhid, B, X).
                    this.baseService.clear("sys_user_role", Cnd.where("userid", "=", fetch.getString("dbid")).and("jdhid", "=", jdhid).and("roleid", "=", fetch.getString("roleid")));
                    fetch.set("roleid", role);
                    fetch.set("dbzt", 2);
                    this.baseService.update("jdh_db", Chain.from(fetch), Cnd.where("id", "=", fetch.getString("id")));
                    Chain surChain = Chain.make("userid", fetch.getString("dbid")).add("jdhid", fetch.getString("jdhid")).add("roleid", role).add("dbtid", fetch.getString("dbtid"));
                    this.baseService.insert("sys_user_role", surChain);
                } else {
                    // The row is filled from the map keys dwid, dwname, ghid and unionname, which
                    // are the aliases queryXldUser returns.
                    Jdh_db db = new Jdh_db();
                    db.setId(R.UU32());
                    db.setDbid(userMap.getString("id"));
                    db.setDbunitid(userMap.getString("dwid"));
                    db.setDbunitname(userMap.getString("dwname"));
                    db.setDbfghid(userMap.getString("ghid"));
                    db.setDbfghname(userMap.getString("unionname"));
                    db.setDbtid(dbtid);
                    db.setJdhid(jdhid);
                    db.setDbzt(2);
                    db.setRoleid(role);
                    this.baseService.insert("jdh_db", Chain.from(db));
                    Chain surChain = Chain.make("userid", userMap.getString("id")).add("jdhid", jdhid).add("roleid", role).add("dbtid", dbtid);
                    this.baseService.insert("sys_user_role", surChain);
                }
            }
            this.sysRoleService.clearCache();
            this.sysUserService.clearCache();
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }
    }

    @At
    @ViReturn
    public Object representativeRoleOptions() {
        // Offers three of the five role ids as label/value pairs. JDH_TZ_ROLE_ID and
        // JDH_FTZ_ROLE_ID cannot be chosen here.
        return List.of(Map.of("label", "正式代表", "value", JDH_ZSDB_ROLE_ID),
                Map.of("label", "列席代表", "value", JDH_LXDB_ROLE_ID),
                Map.of("label", "特邀代表", "value", JDH_TYDB_ROLE_ID));
    }

    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.db.dbgl")
    public Object modifyRepresentativeInfo(Jdh_db db) {
        // The stored roleid is read before updateIgnoreNull writes the new one, because the
        // sys_user_role row to change is found by that old role.
        Record fetch = this.baseService.dao().fetch("jdh_db", Cnd.where("dbid", "=", db.getDbid()).and("jdhid", "=", db.getJdhid()));
        this.sysUserRoleService.update(Chain.make("roleId", db.getRoleid()),
                Cnd.where("jdhid", "=", db.getJdhid()).and("userId", "=", db.getDbid()).and("roleid", "=", fetch.getString("roleid")));
        this.viService.updateIgnoreNull(db);
        this.sysRoleService.clearCache();
        this.sysUserService.clearCache();
        return null;
    }

    @At("/representativeInfo/?")
    @ViReturn
    @RequiresPermissions("sys.jdh.db.dbgl")
    public Object representativeInfo(String id) {
        // Looks up one jdh_db row by its own id, not by dbid, and adds the user's name and login
        // name from sys_user.
        Sql sql = Sqls.create("SELECT\n" +
                "\tdb.*,\n" +
                "  u.username,\n" +
                "  u.loginname\n" +
                "FROM\n" +
                "\tjdh_db db\n" +
                "\tleft join sys_user u on db.dbid = u.id\n" +
                "WHERE\n" +
                "\tdb.id = @id\n").setParam("id", id);
        return this.viService.fetch(sql);
    }

    /**
     * Finds at most ten users who have no jdh_db row for jdhid, in any dbzt, and whose username or
     * loginname contains query. Only the first page is ever returned, so a narrower query is
     * needed to reach further matches.
     */
    @At
    @RequiresPermissions("sys.jdh.db.dbgl")
    public Object queryXldUser(String jdhid, String query) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\tu.id,\n" +
                    "\tu.username,\n" +
                    "\tu.sex,\n" +
                    "\tu.loginname,\n" +
                    "\tdw.id AS dwid,\n" +
                    "\tdw.NAME AS dwname,\n" +
                    "\tgh.id as ghid,\n" +
                    "\tgh.unionname \n" +
                    "FROM\n" +
                    "\tsys_user u\n" +
                    "\tLEFT JOIN sys_unit dw ON dw.id = u.unitid\n" +
                    "\tLEFT JOIN sys_union gh ON gh.id = dw.unionid \n" +
                    "WHERE\n" +
                    " u.id NOT IN (\n" +
                    "\tSELECT\n" +
                    "\t\tdbid \n" +
                    "\tFROM\n" +
                    "\t\tjdh_db \n" +
                    "WHERE\n" +
                    "\tjdhid = @jdhid) and (u.username like @query or u.loginname like @query)");
            // A null query becomes an empty string, giving '%%', which matches every unassigned
            // user. A query of 'li' gives '%li%'.
            sql.setParam("query", "%" + Strings.sNull(query) + "%");
            sql.setParam("jdhid", jdhid);
            Pagination pagination = this.baseService.listPage(1, 10, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    /**
     * Works like the new-user branch of doAdd, but each user's dbtid comes from that user's own
     * map and the role is always JDH_ZSDB_ROLE_ID. It does not look for an existing jdh_db row, so
     * every map produces a new jdh_db row and a new sys_user_role row.
     */
    @At
    @Aop("txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("sys.jdh.db.dbgl")
    public Object fpXldToDbt(@Param("::user") List<NutMap> userMapList, String jdhid) {
        try {
            for (NutMap userMap : userMapList) {
                Jdh_db db = new Jdh_db();
                db.setId(R.UU32());
                db.setDbid(userMap.getString("id"));
                db.setDbunitid(userMap.getString("dwid"));
                db.setDbunitname(userMap.getString("dwname"));
                db.setDbfghid(userMap.getString("ghid"));
                db.setDbfghname(userMap.getString("unionname"));
                db.setDbtid(userMap.getString("dbtid"));
                db.setJdhid(jdhid);
                db.setDbzt(2);
                db.setRoleid(JDH_ZSDB_ROLE_ID);
                this.baseService.insert("jdh_db", Chain.from(db));
                Chain surChain = Chain.make("userid", userMap.getString("id")).add("jdhid", jdhid).add("roleid", JDH_ZSDB_ROLE_ID).add("dbtid", userMap.getString("dbtid"));
                this.baseService.insert("sys_user_role", surChain);
            }
            this.sysRoleService.clearCache();
            this.sysUserService.clearCache();
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * Inserts the missing sys_user_role row for each dbzt 2 jdh_db row of one literal jdhid whose
     * dbid has no role row for that jdhid, copying roleid and dbtid. Users handled once are
     * excluded by the NOT IN on the next run.
     */
    @At
    @Aop("txREAD_COMMITTED")
    @RequiresPermissions("sys.jdh.db.dbgl")
    public void jdhUpdate() throws Exception {
        List<Record> list = this.baseService.list(Sqls.create("select * from jdh_db where jdhid = '6n7brjd3okj91op2e6dr79835i' and dbzt = 2\n" +
                "and dbid not in (select userid from sys_user_role where jdhid = '6n7brjd3okj91op2e6dr79835i')"));
        for (Record record : list) {
            Chain surChain = Chain.make("userid", record.getString("dbid")).add("jdhid", record.getString("jdhid")).add("roleid", record.getString("roleid")).add("dbtid", record.getString("dbtid"));
            this.baseService.insert("sys_user_role", surChain);
        }
        this.sysUserService.clearCache();
    }

    /**
     * Recomputes dbt ids from current union membership for delegates with stateCode 300 and
     * teacherMeetId equal to jdhid. For jdh delegates, jdh_db.dbtid comes from the jdh_dbt_zcfgh
     * row of the user's union. For gdh delegates, workers_congress_representative.dbt_id comes
     * from the union's row for the latest started session.
     */
    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.db.dbgl")
    public Object dofpdbt(String jdhid) {
        List<TeacherMeetDelegate> jdhList = this.baseService.dao().query(TeacherMeetDelegate.class, Cnd.where("stateCode", "=", 300).and("isJdh", "=", 1).and("teacherMeetId", "=", jdhid));
        List<TeacherMeetDelegate> gdhList = this.baseService.dao().query(TeacherMeetDelegate.class, Cnd.where("stateCode", "=", 300).and("isGdh", "=", 1).and("teacherMeetId", "=", jdhid));
        // Both loops run in one transaction, so an exception in either one undoes the updates made
        // by both. The two delegate lists are read before it starts.
        Trans.exec(() -> {
            jdhList.forEach(v -> {
                Sql sql = Sqls.create("select * from `user` where id = @id").setParam("id", v.getUserId());
                sql.setCallback(Sqls.callback.map());
                this.baseService.dao().execute(sql);
                NutMap user = (NutMap) sql.getResult();
                // return inside forEach skips only this delegate. A user missing from `user`, or
                // whose union has no dbt mapping, keeps the current values.
                if (user == null) {
                    return;
                }
                Record fetch = this.baseService.dao().fetch("jdh_dbt_zcfgh", Cnd.where("fghid", "=", user.getString("unionid")).and("jdhid", "=", v.getTeacherMeetId()));
                if (fetch == null) {
                    return;
                }
                // Besides dbtid, the unit and union copies in jdh_db are refreshed from the user
                // row, so they follow the user's current unit.
                this.baseService.update("jdh_db",
                        Chain.make("dbtid", fetch.getString("dbtid"))
                                .add("dbfghid", user.getString("unionid"))
                                .add("dbfghname", user.getString("unionname"))
                                .add("dbunitid", user.getString("unitid"))
                                .add("dbunitname", user.getString("unitname")),
                        Cnd.where("jdhid", "=", v.getTeacherMeetId()).and("dbid", "=", v.getUserId()));
            });
            // The session is chosen once for all gdh delegates: the row with startState 1 and the
            // latest startTime. If there is none, every gdh delegate is skipped, and the gdh
            // lookups match by session id rather than by jdhid.
            Session session = this.baseService.dao().fetch(Session.class, Cnd.where("startState", "=", 1).desc("startTime"));
            gdhList.forEach(z -> {
                Sql sql = Sqls.create("select * from `user` where id = @id").setParam("id", z.getUserId());
                sql.setCallback(Sqls.callback.map());
                this.baseService.dao().execute(sql);
                NutMap user = (NutMap) sql.getResult();
                if (user == null || session == null) {
                    return;
                }
                Record fetch = this.baseService.dao().fetch("workers_congress_delegation_make_up_union", Cnd.where("union_id", "=", user.getString("unionid")).and("gdh_id", "=", session.getId()));
                if (fetch == null) {
                    return;
                }
                this.baseService.update("workers_congress_representative", Chain.make("dbt_id", fetch.getString("dbt_id")),
                        Cnd.where("userid", "=", user.getString("id")).and("gdh_id", "=", session.getId()));
            });
        });
        return null;
    }
}
