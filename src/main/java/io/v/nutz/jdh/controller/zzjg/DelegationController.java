/*
 * Serves the JSON endpoints that manage the delegations of a staff congress session. It lists them
 * as a tree or a page, creates them from dictionary entries, renames and deletes them, and links
 * them to branch unions and to leader roles. Most reads build native SQL and pass it to an
 * injected service's list or listPage. The SQL either carries a `$condition` placeholder filled
 * from a Cnd or takes `@name` parameters. Delegation rows join to dictionary entries by name, so
 * the dictionary code sets the display order. Each method that changes user-role rows clears the
 * role service cache afterwards.
 */
package io.v.nutz.jdh.controller.zzjg;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.jdh.model.zzjg.Jdh_dbt;
import io.v.nutz.jdh.model.zzjg.Jdh_dbt_zcfgh;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_dict;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.sys.services.SysDictService;
import io.v.nutz.sys.services.SysRoleService;
import io.v.nutz.sys.services.SysUserRoleService;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/jdh/zzjg/delegation")
@Ok("json:full")
public class DelegationController {
    @Inject("Jdh_dbt")
    private ViService<Jdh_dbt> jdhDbtViService;
    @Inject("Jdh_dbt_zcfgh")
    private ViService<Jdh_dbt_zcfgh> jdhDbtZcfghViService;
    @Inject
    private SysUserRoleService sysUserRoleService;
    @Inject("Jdh_db")
    private ViService<Jdh_db> jdhDbViService;
    @Inject
    private SysDictService sysDictService;
    @Inject
    private SysRoleService sysRoleService;

    /**
     * Parent id of the dictionary entries that supply delegation names and codes; queryKyDbtMc
     * lists its children.
     */
    private static final String SYS_DICT_DBT_ID = "9373a8db35ca428f9b24d7ceac96a550";
    private static final String SYS_FGH_ZX_ROLE_ID = "9c1f19e385914fef82bc35da7c9ded36";
    /*
	 * 教代会管理角色id
	 * */
    private static final String JDH_DBT_CZY_ROLE_ID = "0af36fa65ee742deb46a1fb1ded268ff";
    /*
	 * 教代会代表团团长角色id
	 * */
    private static final String JDH_DBT_TZ_ROLE_ID = "c1765c03459840c2b621d140f575c869";
    /*
	 * 教代会代表团副团长角色id
	 * */
    private static final String JDH_DBT_FTZ_ROLE_ID = "6445f21685c5489aa212a986cfbeecce";
    /**
     * Role id of member rows in sys_user_role; doDelete, queryUser and dbTableData filter on it.
     */
    private static final String ZSDB = "1427083503b74aa0885d104419b33170";
    // 允许作为列名拼入 SQL 的字符
    private static final Pattern COLUMN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.`]*");
    /**
     * Used only by updateDelegation, which writes through the Dao directly instead of a service.
     */
    @Inject
    private Dao dao;

    @At("")
    @Ok("beetl:/platform/jdh/zzjg/delegation.html")
    @RequiresPermissions("sys.jdh.zzjg.delegation")
    public void index() {
    }
    /**
     * 代表团树
     */
    @At
    @ViReturn
    public Object undertakeUnionTree(String jdhid) {
        // Builds a one-root tree: a record with a fixed label whose childrens key holds the
        // session's delegations.
        org.nutz.dao.entity.Record record = new org.nutz.dao.entity.Record();
        record.set("dbtname", "教代会代表团");
        Cnd cnd = Cnd.NEW();
        // The left join to union links can give one row per linked union, so the groupBy on dbt.id
        // below folds them back to one row per delegation; a delegation whose name has no
        // dictionary entry gets a null code.
        Sql sql = Sqls.create("SELECT\n" +
                "\tdbt.*,\n" +
                "\tjdh.jdhallname,\n" +
                "\tjdh.jdhkqsj,\n" +
                "\tdict.`code`\n" +
                "FROM\n" +
                "\tjdh_dbt dbt\n" +
                "\tLEFT JOIN jdh_dbt_zcfgh jdz ON jdz.dbtid = dbt.id\n" +
                "\tAND jdz.jdhid = dbt.jdhid\n" +
                "\tLEFT JOIN jdh_jdhxx jdh ON dbt.`jdhid` = jdh.id\n" +
                "LEFT JOIN sys_dict dict ON dict.`name` = dbt.dbtname $condition\n"
        );
        // The test is on the left-joined session table, so delegations whose session row is
        // missing or not in state 1 drop out.
        cnd.and("jdh.jdhkqzt", "=", 1); // 开启状态
        cnd.and("dbt.jdhid", "=", jdhid);
        cnd.groupBy("dbt.id");
        // Sorts by dictionary code, so the tree follows the dictionary order and not creation
        // order.
        cnd.asc("dict.`code`");
        sql.setCondition(cnd);
        record.set("childrens", jdhDbtViService.list(sql));
        return record;
    }


    /**
     * 分页列表
     */
    @At
    @ViReturn
    public Object pageData(String union_id,Integer pageSize, Integer pageNumber, String jdhid, String dbtid) {
        // Same query as the tree, but the code is aliased dictcode so that the ordering below can
        // refer to it.
        Sql sql = Sqls.create("SELECT\n" +
                "\tdbt.*,\n" +
                "\tjdh.jdhallname,\n" +
                "\tjdh.jdhkqsj,\n" +
                "\tdict.`code` dictcode\n" +
                "FROM\n" +
                "\tjdh_dbt dbt\n" +
                "\tLEFT JOIN jdh_dbt_zcfgh jdz ON jdz.dbtid = dbt.id \n" +
                "\tAND jdz.jdhid = dbt.jdhid\n" +
                "\tLEFT JOIN jdh_jdhxx jdh ON dbt.`jdhid` = jdh.id\n" +
                "\tLEFT JOIN sys_dict dict ON dict.`name` = dbt.dbtname $condition\n"
        );
        Cnd cnd = Cnd.NEW();
        cnd.and("jdh.jdhkqzt", "=", 1).and("dbt.jdhid", "=", jdhid); // 开启状态
        // With a union id, only delegations linked to that union through jdh_dbt_zcfgh remain.
        if (Strings.isNotBlank(union_id)) {
            cnd.and("jdz.fghid", "=", union_id);
        }
        if (Strings.isNotBlank(dbtid)) {
            cnd.and("dbt.id", "=", dbtid);
        }
        // Needed because each union link adds a row; without it, a delegation with three links
        // would fill three rows of the page.
        cnd.groupBy("dbt.id");
        cnd.asc("dictcode");
        sql.setCondition(cnd);
        // Paging runs on the grouped rows, so the page size counts delegations.
        Pagination pagination = jdhDbtViService.listPage(pageNumber, pageSize, sql);
        return Result.success().addData(pagination);
    }

    /**
     * 列表
     */
    @At
    @ViReturn
    public Object adminPageData(String dbtid) {
        // Returns the union links of one delegation, each with its union name.
        return findAdmin(dbtid);
    }


    /**
     * 剩余可用的代表团
     */
    @At
    @ViReturn
    public Object queryKyDbtMc(String jdhid) {
        // Offers the dictionary names not yet used in the session. For example, if the dictionary
        // holds A, B and C and the session already has a delegation named B, the result is A and
        // C, in code order.
        Sql sql = Sqls.create(
                "SELECT\n" +
                        "\tdict.id,\n" +
                        "\tdict.`name`,\n" +
                        "\tdict.code\n" +
                        "FROM\n" +
                        "\tsys_dict dict\n" +
                        "WHERE\n" +
                        "\tdict.`parentId` = @dbtid\n" +
                        "\tAND dict.`name` NOT IN ( SELECT dbt.dbtname FROM jdh_dbt dbt WHERE dbt.`jdhid` = @jdhid )\n" +
                        "ORDER BY\n" +
                        "\t`code`\n"
        );
        sql.setParam("dbtid", SYS_DICT_DBT_ID);
        sql.setParam("jdhid", jdhid);
        return jdhDbtViService.list(sql);
    }

    /**
     * 添加
     */
    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.delegation")
    public Object doAdd(@Param("jdhid") String jdhid, @Param("dbt") String[] dbt) {
        Cnd cnd = Cnd.NEW();
        // Only ids that match a dictionary entry produce a delegation, and a repeated id matches
        // its entry once; nothing checks whether the name already exists in the session.
        List<Sys_dict> dictList = sysDictService.query(cnd.and("id", "in", dbt));
        dictList.forEach(v -> {
            Jdh_dbt jdh_dbt = new Jdh_dbt();
            jdh_dbt.setJdhid(jdhid);
            jdh_dbt.setDbtname(v.getName());
            jdh_dbt.setCode(v.getCode());
            // Name and code are copied at creation, so later dictionary edits do not reach
            // existing delegations.
            jdh_dbt.setCjsj(DateUtil.getDate());
            jdhDbtViService.insert(jdh_dbt);
        });
        return null;
    }

    /**
     * 删除
     */
    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.delegation")
    public Object doDelete(String id) {
        // 删除 Jdh_dbt
        jdhDbtViService.clear(Cnd.where("id", "=", id));
        // 删除 所在分工会
        jdhDbtZcfghViService.clear(Cnd.where("dbtid", "=", id));
        // 删除 团长、副团长
        sysUserRoleService.clear(Cnd.where("dbtid", "=", id).and("roleid", "in", "'" + JDH_DBT_TZ_ROLE_ID + "','" + JDH_DBT_FTZ_ROLE_ID + "'"));
        // 删除 代表团成员
        sysUserRoleService.clear(Cnd.where("dbtid", "=", id).and("roleid", "=", ZSDB));
        // 删除 代表
        jdhDbViService.clear(Cnd.where("dbtid", "=", id));
        // The role rows for this delegation were deleted above, so cached role data would
        // otherwise go stale.
        sysRoleService.clearCache(); // 清除系统角色缓存
        return Result.success();
    }

    /**
     * 查询 代表团 团长 副团长
     *
     * @param dbtid 代表团id
     */
    @At
    @ViReturn
    public Object getTzList(String dbtid) {
        // Lists the users holding the leader or deputy role in the delegation, with role and unit
        // names. The DESC ordering compares the two role id strings, so which role comes first
        // depends on those strings and not on rank.
        Sql sql = Sqls.create("SELECT\n" +
                "\tu.id,\n" +
                "\tu.username,\n" +
                "\tu.loginname,\n" +
                "\tu.mobile,\n" +
                "\tu.sex,\n" +
                "\tr.id AS roleid,\n" +
                "\tr.NAME AS rolename,\n" +
                "\tdw.NAME AS dwname\n" +
                "FROM\n" +
                "\tsys_user_role ur\n" +
                "\tLEFT JOIN sys_role r ON r.id = ur.roleid\n" +
                "\tLEFT JOIN sys_user u ON u.id = ur.userid\n" +
                "\tLEFT JOIN sys_unit dw ON dw.id = u.unitid\n" +
                "WHERE\n" +
                "\tur.dbtid = @dbtid\n" +
                "\tAND ur.roleid IN (@TZROLEID, @FTZROLEID)\n" +
                "\tORDER BY roleId  DESC\n"
        );
        sql.setParam("dbtid", dbtid);
        sql.setParam("TZROLEID", JDH_DBT_TZ_ROLE_ID);
        sql.setParam("FTZROLEID", JDH_DBT_FTZ_ROLE_ID);
        return sysUserRoleService.list(sql);
    }


    /**
     * 查找未分配的分工会
     */
    @At
    @ViReturn
    public Object findfgh(String jdhid, String dbtid) {
        // Lists unions not linked to another delegation of the same session. The current
        // delegation's own links stay in the list, so they can be shown as chosen.
        Sql sql = Sqls.create("SELECT\n" +
                "\tun.id,\n" +
                "\tun.unionname\n" +
                "FROM\n" +
                "\tsys_union un\n" +
                "WHERE\n" +
                "\tun.id NOT IN (\n" +
                "\tSELECT\n" +
                "\t\tfghid\n" +
                "\tFROM\n" +
                "\t\tjdh_dbt_zcfgh dz\n" +
                "\tWHERE\n" +
                "\tdz.jdhid = @jdhid\n" +
                "\tAND dz.dbtid != @dbtid\n" +
                "\t)\n"
        );
        sql.setParam("jdhid", jdhid);
        sql.setParam("dbtid", dbtid);
        // For example, if D1 links U1 and D2 links U2, then a call for D1 returns every union
        // except U2 in data, and U1's link row in value.
        return org.nutz.dao.entity.Record.create().set("data", jdhDbtZcfghViService.list(sql)).set("value", findAdmin(dbtid));
    }


    /**
     * The left join keeps a link row even when its union row is gone, with a null unionname.
     */
    private List<org.nutz.dao.entity.Record> findAdmin(String dbtid) {
        Sql sql = Sqls.create("SELECT\n" +
                "\tzc.*,\n" +
                "\tun.unionname\n" +
                "FROM\n" +
                "\tjdh_dbt_zcfgh zc\n" +
                "\tLEFT JOIN sys_union un ON un.id = zc.fghid\n" +
                "WHERE\n" +
                "\tzc.dbtid =@dbtid\n"
        );
        sql.setParam("dbtid", dbtid);
        return jdhDbtZcfghViService.list(sql);
    }


    /**
     * 添加 所在分工会
     * fghValue 分工会id
     * jdhid 教代会id
     * dbtid 代表团id
     */
    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.delegation")
    public Object fghdoAdd(String[] fghValue, String jdhid, String dbtid) {
        // 添加之前先进行清空
        jdhDbtZcfghViService.clear(Cnd.where("jdhid", "=", jdhid).and("dbtid", "=", dbtid));
        // A null array leaves the delegation with no unions at all, because the clear above has
        // already run.
        if (fghValue == null) {
            return null;
        }
        // One row per given id; the loop does not drop repeated ids.
        for (String fgh : fghValue) {
            Jdh_dbt_zcfgh jdh_dbt_zcfgh = new Jdh_dbt_zcfgh();
            jdh_dbt_zcfgh.setFghid(fgh);
            jdh_dbt_zcfgh.setJdhid(jdhid);
            jdh_dbt_zcfgh.setDbtid(dbtid);
            jdhDbtZcfghViService.insert(jdh_dbt_zcfgh);
        }
        return null;
    }

    /**
     * 删除 所在分工会
     */
    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.delegation")
    public Object fghdoDelete(String id) {
        // Removes a single link by its own row id, not by delegation.
        jdhDbtZcfghViService.clear(Cnd.where("id", "=", id));
        return null;
    }

    /**
     * 删除 团长、副团长
     */
    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.delegation")
    public Object userDoDelete(String userid, String dbtid, String jdhid, String roleid) {
        // All four fields must match, so only that user's one role row in this delegation and
        // session goes.
        sysUserRoleService.clear(Cnd.where("userid", "=", userid).and("dbtid", "=", dbtid).and("jdhid", "=", jdhid).and("roleid", "=", roleid));
        sysRoleService.clearCache(); // 清除系统角色缓存
        return null;
    }

    /**
     * 查询人员列表
     */
    @At
    @ViReturn
    public Object queryUser(String dbtid, String jdhid) {
        // Lists members of this delegation in the session who are not yet its leader or deputy.
        // Membership comes from the jdh_db row's dbtid, and the subquery excludes users who
        // already hold either leader role here.
        Sql sql = Sqls.create(
                "     SELECT\n" +
                        "     \tu.id,\n" +
                        "     \tu.username,\n" +
                        "     \tu.loginname,\n" +
                        "     \tu.mobile,\n" +
                        "     \tu.sex,\n" +
                        "     \tdw.NAME AS dwname\n" +
                        "     FROM\n" +
                        "     \tsys_user_role ur\n" +
                        "     \tLEFT JOIN jdh_db db ON db.dbid=ur.userId\n" +
                        "     \tLEFT JOIN sys_user u ON u.id = ur.userid\n" +
                        "     \tLEFT JOIN sys_unit dw ON dw.id = u.unitid\n" +
                        "     WHERE\n" +
                        "     \tur.roleid = @roleid\n" +
                        "     \tAND db.dbtid = @dbtid\n" +
                        "     \tand ur.jdhid=@jdhid\n" +
                        "     \tAND ur.userid NOT IN\n" +
                        "     \t(SELECT\n" +
                        "     \t\tuserid\n" +
                        "     \tFROM\n" +
                        "     \t\tsys_user_role\n" +
                        "     \tWHERE\n" +
                        "     \t\troleid IN ( '" + JDH_DBT_FTZ_ROLE_ID + "', '" + JDH_DBT_TZ_ROLE_ID + "' )\n" +
                        "     \tAND dbtid = @dbtid\n" +
                        "     \tAND jdhid=@jdhid\n" +
                        ")\n"
        );
        // The same dbtid and jdhid values feed both the outer filter and the subquery.
        sql.setParam("roleid", ZSDB);
        sql.setParam("dbtid", dbtid);
        sql.setParam("jdhid", jdhid);
        return sysUserRoleService.list(sql);
    }

    /**
     * 分配团长和副团
     *
     * @param dbtid  代表团id
     * @param jdhid  教代会id
     * @param userid 用户id
     * @param num    1副团2团长
     */
    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.delegation")
    public Object doAddTz(String dbtid, String jdhid, String userid, Integer num) {

        // 2 means leader; only that case is limited to one holder, and deputies may be added
        // without a count.
        if (num == 2) {
            // 只能设置一位团长
            int count = sysUserRoleService.count(Cnd.where("jdhid", "=", jdhid).and("dbtid", "=", dbtid).and("roleid", "=", JDH_DBT_TZ_ROLE_ID));
            // For example, if a leader row already exists for this delegation and session, a
            // second request with num 2 returns this error and inserts nothing.
            if (count > 0) {
                return Result.error().addMsg("团长只能设置一位!");
            }
        }

        Sys_user_role userRole = new Sys_user_role();
        userRole.setUserId(userid);
        userRole.setJdhid(jdhid);
        userRole.setDbtid(dbtid);
        // 1 selects the deputy role; any other value selects the leader role.
        userRole.setRoleId(num == 1 ? JDH_DBT_FTZ_ROLE_ID : JDH_DBT_TZ_ROLE_ID);
        sysUserRoleService.insert(userRole);
        sysRoleService.clearCache(); // 清除系统角色缓存
        return Result.success();
    }


    /**
     * 代表管理列表
     */
    @At
    @ViReturn
    public Object dbTableData(String dbtid, String unitid, String unionid, PageForm page, String jdhid) {

        // Reads the session's user-role rows for three roles and uses the jdh_db row to keep only
        // this delegation. The `user` source supplies the name, unit and union columns.
        Sql sql = Sqls.create("SELECT\n" +
                "\tur.*,\n" +
                "\tsu.username,\n" +
                "\tsu.loginname,\n" +
                "\tsu.unitid,\n" +
                " \tsu.unionid,\n" +
                "\tsu.unitname,\n" +
                " \tsu.unionname,\n" +
                " \tsr.name as rolename\n" +
                "FROM\n" +
                "\tsys_user_role ur\n" +
                "\tLEFT JOIN `jdh_db` db ON db.dbid = ur.userId\n" +
                "\tLEFT JOIN `sys_role` sr on sr.id = ur.roleId\n" +
                "\tLEFT JOIN `user` su ON su.id = ur.userId $condition\n"
        );

        Cnd cnd = Cnd.NEW();
        cnd.and("db.dbtid", "=", dbtid);
        cnd.and("ur.jdhid", "=", jdhid);
        // One of the three ids is the member role; the result also includes rows for the other two
        // roles.
        cnd.and("ur.roleId", "in", Lang.array(ZSDB, "f411b5965d364876830aa6d597491038", "f3312cdbb875f1488a4b4d1af656690a"));
        // Sorts by role name descending, then by unit.
        cnd.desc("sr.name");
        cnd.asc("su.unitid");
        // 模糊查询
        if (Strings.isNotBlank(page.getSearchName()) && Strings.isNotBlank(page.getSearchKeyword())
                && COLUMN_NAME.matcher(page.getSearchName()).matches()) {
            // The column name must match COLUMN_NAME in full; for example, name su.username with
            // keyword li adds su.username like '%li%'.
            cnd.and(page.getSearchName(), "like", "%" + page.getSearchKeyword() + "%");
        }

        // 所属单位
        if (Strings.isNotBlank(unitid)) {
            cnd.and("su.unitid", "=", unitid);
        }

        // 所属分工会
        if (Strings.isNotBlank(unionid)) {
            cnd.and("su.unionid", "=", unionid);
        }
        sql.setCondition(cnd);

        // Returns the whole list; the PageForm supplies only the search fields, not paging.
        return sysUserRoleService.list(sql);
    }

    @At
    @POST
    @Ok("json:full")
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.delegation")
    public Object updateDelegation(@Param("id") String id, @Param("delegationName") String delegationName) {
        // The dictionary joins and queryKyDbtMc match on name, so after a rename the delegation
        // sorts with a null code and its old dictionary name shows as free again.
        dao.update(Jdh_dbt.class, Chain.make("dbtname", delegationName), Cnd.where("id", "=", id));
        return null;
    }

}
