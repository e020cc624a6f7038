/*
 * Serves JSON endpoints under /platform/jdh/cb/jcgl for rows of jdh_jdhxx, each identified by the
 * pair jdhjs and jdhcs: paged listing, adding, editing, toggling jdhkqzt and deleting, all behind
 * the sys.jdh.cb.jcgl permission. doAdd rejects a duplicate pair, inserts the row and, when
 * isExtend is set, uses getCs to find the row with the same jdhjs and the preceding jdhcs, then
 * calls extendPreJdh to copy that row's dependents under the new id. doDelete removes the row and
 * every table keyed to it by jdhid inside one transaction.
 */
package io.v.nutz.jdh.controller.cb;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.jdh.model.cb.Jdh_jdhxx;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.jdh.model.zzjg.Jdh_dbt;
import io.v.nutz.jdh.model.zzjg.Jdh_dbt_zcdw;
import io.v.nutz.jdh.model.zzjg.Jdh_dbt_zcfgh;
import io.v.nutz.jdh.model.zzjg.Jdh_jgcy;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.Sys_unit;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.sys.services.SysConfigService;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.web.commons.base.Globals;
import io.v.nutz.web.commons.slog.annotation.SLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;

/**
 * 教代会届次管理
 */
@IocBean
@At("/platform/jdh/cb/jcgl")
@Ok("json:full")
public class JdhjcglController {

    /**
     * BaseService handles table-name based clears, counts, pages and updates, while the plain Dao
     * below is used for typed fast inserts in extendPreJdh.
     */
    @Inject
    private BaseService baseService;
    @Inject
    private SysConfigService sysConfigService;
    @Inject
    private Dao dao;
    @Inject
    private SysUserService sysUserService;
    /**
     * Fixed role and dictionary identifiers; extendPreJdh compares JDH_DBT_TZ_ROLE_ID and
     * JDH_DBT_FTZ_ROLE_ID against stored roleid values, so they must match the ids in
     * sys_user_role exactly.
     */
    private static final String CBLDXZ_ROLE_ID = "df80289878bd4a84bacb44567d145bfc";
    private static final String ZGSCXZ_ROLE_ID = "262e11bfe387404e8d46831f7a22d13d";
    private static final String ZXT_MSZ_ROLE_ID = "9b54205ef5f34d1a843709a5cf23ee44";
    private static final String ZXT_FMSZ_ROLE_ID = "f2317602ec0d49b9ba3b090a9065eaaf";
    private static final String ZXT_CY_ROLE_ID = "517161a4ccba4898a1d627a7ea93ff59";
    private static final String ZXWYH_ZR_ROLE_ID = "9198553383294ba7ba3f27be184d15fc";
    private static final String ZXWYH_FZR_ROLE_ID = "b9e9bf91c7c24101902e786d0a33e47d";
    private static final String ZXWYH_WY_ROLE_ID = "33b76a43a6ca4c48be7f3ab0656b3a98";
    private static final String SYS_DICT_TAWYH_ID = "425efc05403b49dcbdbbe93122a77513";
    private static final String JDH_TA_WXY_WY_ROLE_ID = "2b7194f5b17c4cc8b049ad945e6c6d04";
    private static final String JDH_TA_WXY_FZR_ROLE_ID = "c3e67e4f4060499a8ce6dbe0a9bb591e";
    private static final String JDH_TA_WXY_ZR_ROLE_ID = "827d20a5f2cb400ab1dff4335539ee9f";
    /**
     * 代表团操作员角色ID
     */
    private static final String JDH_DBT_CZY_ROLE_ID = "0af36fa65ee742deb46a1fb1ded268ff";
    /**
     * 代表团团长角色ID
     */
    private static final String JDH_DBT_TZ_ROLE_ID = "c1765c03459840c2b621d140f575c869";
    /**
     * 代表团副团长角色ID
     */
    private static final String JDH_DBT_FTZ_ROLE_ID = "6445f21685c5489aa212a986cfbeecce";


    /**
     * Only renders the page template; the table on it loads its rows from pageData.
     */
    @At("")
    @Ok("beetl:/platform/jdh/cb/jcgl.html")
    @RequiresPermissions("sys.jdh.cb.jcgl")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.cb.jcgl")
    @SLog(type = "教代会", tag = "删除教代会届次", param = true, result = true)
    public Object doDelete(String id) {
        // Trans.exec runs every clear in one transaction, so a failure part way leaves no partly
        // deleted session.
        Trans.exec(() -> {
            // Reused for every child table whose rows point at the session through a jdhid column.
            Cnd jdhcnd = Cnd.where("jdhid", "=", id);
            baseService.clear("jdh_jdhxx", Cnd.where("id", "=", id));
            baseService.clear("jdh_dbt", jdhcnd);
            baseService.clear("jdh_dbt_zcfgh", jdhcnd);
            baseService.clear("jdh_dbt_zcdw", jdhcnd);
            baseService.clear("jdh_jgcy", jdhcnd);
            baseService.clear("jdh_mefp", jdhcnd);
            baseService.clear("jdh_cbwj", Cnd.where("jdhid", "=", id));
            baseService.clear("jdh_db", jdhcnd);

            baseService.clear("jdh_lxty_db", jdhcnd);
            // The jdh_hyhd rows are read before their table is cleared because their ids are the
            // only link to the attached sys_file rows (reid) and the jdh_hyhd_cy rows (hyhdid).
            List<Record> hyhdList = baseService.list(Sqls.create("select * from jdh_hyhd where jdhid = @jdhid").setParam("jdhid", id));
            for (Record hyhd : hyhdList) {
                baseService.clear("sys_file", Cnd.where("reid", "=", hyhd.getString("id")));
                baseService.clear("jdh_hyhd_cy", Cnd.where("hyhdid", "=", hyhd.getString("id")));
            }
            baseService.clear("jdh_hyhd", jdhcnd);

            //清除角色
            baseService.clear("sys_user_role", jdhcnd);
        });
        sysUserService.clearCache();
        // No payload is built here; @ViReturn turns any exception from the transaction into a
        // Result.error carrying its message.
        return null;
    }

    @At
    @RequiresPermissions("sys.jdh.cb.jcgl")
    public Object pageData(@Param(value = "pageNumber") Integer pageNumber,
                           @Param(value = "pageSize") Integer pageSize,
                           @Param(value = "searchYear") Integer searchYear,
                           @Param(value = "jdhjs") String jdhjs,
                           @Param(value = "jdhcs") String jdhcs,
                           @Param(value = "pageOrderName") String pageOrderName,
                           @Param(value = "pageOrderBy") String pageOrderBy) {
        try {
            // Each filter is added only when given, so with no parameters every jdh_jdhxx row is
            // paged.
            Cnd cnd = Cnd.NEW();
            if (searchYear != null) {
                cnd.and("jdhnf", "=", searchYear);
            }
            if (Strings.isNotBlank(jdhjs)) {
                cnd.and("jdhjs", "=", jdhjs);
            }
            if (Strings.isNotBlank(jdhcs)) {
                cnd.and("jdhcs", "=", jdhcs);
            }
            // The column name is checked against an identifier pattern before it reaches orderBy:
            // "jdhnf" is accepted, while "jdhnf desc" or an empty value falls back to the default
            // order.
            if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy)
                    && pageOrderName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
            } else {
                // Default order puts the latest opening time first, then the highest jdhjs and
                // jdhcs.
                cnd.desc("jdhkqsj").desc("jdhjs").desc("jdhcs");
            }
            Pagination pagination = baseService.listPage(pageNumber, pageSize, "jdh_jdhxx", cnd);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            // Any failure, including a bad page argument, is reported as a bare error with no
            // message.
            return Result.error();
        }
    }

    @At
    @RequiresPermissions("sys.jdh.cb.jcgl")
    public Object jdhztChange(String id, boolean status) {
        try {
            // The stored jdhkqzt is the negation of the status parameter, so status=true writes
            // false.
            baseService.update("jdh_jdhxx", Chain.make("jdhkqzt", !status), Cnd.where("id", "=", id));
            return Result.success();
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    @RequiresPermissions("sys.jdh.cb.jcgl")
    @SLog(type = "教代会", tag = "编辑教代会届次", param = true, result = true)
    public Object editDo(Jdh_jdhxx jdhxx) {
        try {
            // The display name is rebuilt from the submitted parts on every edit, e.g. jdhjs "三"
            // and jdhcs "二" give "第三届第二次", so a submitted jdhallname is always overwritten.
            jdhxx.setJdhallname("第" + jdhxx.getJdhjs() + "届第" + jdhxx.getJdhcs() + "次");
            // The whole entity is written, so fields missing from the request are written as they
            // arrived on the bound object.
            baseService.update(jdhxx);
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @ViReturn
    @Aop(value = "txREAD_COMMITTED")
    @RequiresPermissions("sys.jdh.cb.jcgl")
    @SLog(type = "教代会", tag = "教代会筹备-届次管理", msg = "添加教代会届次", param = true, result = true)
    public Object doAdd(@Param("..") Jdh_jdhxx jdhxx, boolean isExtend) {
        try {
            // Rejects a second row with the same jdhjs and jdhcs before anything is inserted.
            int count = baseService.count("jdh_jdhxx", Cnd.where("jdhjs", "=", jdhxx.getJdhjs()).and("jdhcs", "=", jdhxx.getJdhcs()));
            if (count > 0) {
                return Result.error().addMsg("当前届次的教代会已存在，无法重复创建！");
            }
            // New rows always start with a fresh id, jdhkqzt true and the current time as jdhkqsj,
            // whatever the request carried.
            jdhxx.setId(R.UU32());
            jdhxx.setJdhkqzt(true);
            jdhxx.setJdhkqsj(DateUtil.getDateTime());
            jdhxx.setJdhallname("第" + jdhxx.getJdhjs() + "届第" + jdhxx.getJdhcs() + "次");
            baseService.insert("jdh_jdhxx", Chain.from(jdhxx));

             /* 继承同届上一次教代会：
                1. 委员会成员（jdh_jgcy）；
                2. 代表团（jdh_dbt）、组成分工会（jdh_dbt_zcfgh）、组成单位（jdh_dbt_zcdw）、团长/副团长角色（sys_user_role）；
                3. 代表（jdh_db）及其代表角色（sys_user_role）。
            * */
            if (isExtend) {
                Cnd preJdh = Cnd.NEW();
                // getCs gives the preceding jdhcs value, so adding "三" looks for "二" in the same
                // jdhjs.
                preJdh.and("jdhjs", "=", jdhxx.getJdhjs()).and("jdhcs", "=", getCs(jdhxx.getJdhcs()));
                List<Record> preJdhxxList = baseService.dao().query("jdh_jdhxx", preJdh);
                // When no earlier row matches, the session is created without copied data and
                // still reported as a success.
                if (preJdhxxList.size() > 0) {
                    String oldjdhid = preJdhxxList.get(0).getString("id");
                    extendPreJdh(oldjdhid, jdhxx.getId());
                    sysUserService.clearCache();
                }
            }
            return Result.success().addMsg("教代会创建成功！");
        } catch (Exception e) {
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }
    }

    /**
     * Maps each jdhcs numeral from "二" to "七" to the one before it; "一" and any other value give
     * an empty string, and a null argument throws NullPointerException, which doAdd answers as an
     * error result, keeping no new row.
     */
    public static String getCs(String cs) {
        if (cs.equals("六")) {
            return "五";
        } else if (cs.equals("五")) {
            return "四";
        } else if (cs.equals("四")) {
            return "三";
        } else if (cs.equals("三")) {
            return "二";
        } else if (cs.equals("二")) {
            return "一";
        } else if (cs.equals("七")) {
            return "六";
        } else {
            return "";
        }
    }

    private void extendPreJdh(String oldid, String newid) {
        // Reads config key dbtzc, using "union" when blank; the value decides below whether a
        // representative's delegation is resolved through jdh_dbt_zcfgh or jdh_dbt_zcdw.
        String delegationCompositionMode = StrUtil.blankToDefault(Globals.MyConfig.getString("dbtzc"), "union");
        //委员会成员
        List<Jdh_jgcy> jgcyList = baseService.dao().query(Jdh_jgcy.class, Cnd.where("jdhid", "=", oldid));
        List<Jdh_jgcy> newJgcyList = new ArrayList<>();
        // The queried entities are changed in place and inserted again with new ids, so the old
        // session's rows stay as they were in the database.
        jgcyList.forEach(item -> {
            item.setId(R.UU32());
            item.setJdhid(newid);
            newJgcyList.add(item);
        });
        baseService.dao().insert(newJgcyList);

        //代表团
        List<Jdh_dbt> lastSessionDelegations = dao.query(Jdh_dbt.class, Cnd.where("jdhid", "=", oldid));
        for (Jdh_dbt lastSessionDelegation : lastSessionDelegations) {
            Jdh_dbt newSessionDelegation = new Jdh_dbt();
            // The delegation is copied into a new object, keeping the old id readable for the
            // child queries below after the copy gets its new id.
            Lang.copyProperties(lastSessionDelegation, newSessionDelegation);
            newSessionDelegation.setId(R.UU32());
            newSessionDelegation.setCjsj(DateUtil.getDateTime());
            newSessionDelegation.setJdhid(newid);
            dao.fastInsert(newSessionDelegation);

            // Composing union rows must be inserted for the new session before representatives are
            // processed, since the dbtid lookups further down read them by the new jdhid.
            List<Jdh_dbt_zcfgh> lastSessionComposeUnions = dao.query(Jdh_dbt_zcfgh.class, Cnd.where("dbtid", "=", lastSessionDelegation.getId()));
            List<Jdh_dbt_zcfgh> newSessionComposeUnions = lastSessionComposeUnions.stream().map(v -> {
                v.setId(R.UU32());
                v.setJdhid(newid);
                v.setDbtid(newSessionDelegation.getId());
                return v;
            }).collect(Collectors.toList());
            dao.fastInsert(newSessionComposeUnions);

            List<Jdh_dbt_zcdw> lastSessionComposeUnits = dao.query(Jdh_dbt_zcdw.class, Cnd.where("dbtid", "=", lastSessionDelegation.getId()));
            List<Jdh_dbt_zcdw> newSessionComposeUnits = lastSessionComposeUnits.stream().map(v -> {
                v.setId(R.UU32());
                v.setJdhid(newid);
                v.setDbtid(newSessionDelegation.getId());
                return v;
            }).collect(Collectors.toList());
            dao.fastInsert(newSessionComposeUnits);

            // Only leader and deputy leader role rows of this delegation are carried over; each
            // copy is pointed at the new session and the new delegation id.
            List<Sys_user_role> lastSessionLeaderRoles = dao.query(Sys_user_role.class, Cnd.where("dbtid", "=", lastSessionDelegation.getId()).and("roleid", "in", Lang.array(JDH_DBT_TZ_ROLE_ID, JDH_DBT_FTZ_ROLE_ID)));
            List<Sys_user_role> newSessionLeaderRoles = lastSessionLeaderRoles.stream().map(v -> {
                Sys_user_role newUserRole = new Sys_user_role();
                Lang.copyProperties(v, newUserRole);
                newUserRole.setJdhid(newid);
                newUserRole.setDbtid(newSessionDelegation.getId());
                return newUserRole;
            }).collect(Collectors.toList());
            dao.fastInsert(newSessionLeaderRoles);
        }


        List<Jdh_db> lastSessionRepresentatives = dao.query(Jdh_db.class, Cnd.where("jdhid", "=", oldid));
        List<Jdh_db> newSessionRepresentatives = lastSessionRepresentatives.stream().map(v -> {
            Jdh_db newSessionRepresentative = new Jdh_db();
            Lang.copyProperties(v, newSessionRepresentative);
            newSessionRepresentative.setId(R.UU32());
            newSessionRepresentative.setJdhid(newid);
            // Unit and union names and ids are refreshed from the user's current records, so a
            // representative whose unit changed between sessions gets the new values.
            Sys_user user = baseService.dao().fetch(Sys_user.class, v.getDbid());
            if (Lang.isNotEmpty(user) && StrUtil.isNotEmpty(user.getUnitid())) {
                String unitId = user.getUnitid();
                Sys_unit sysUnit = baseService.dao().fetch(Sys_unit.class, unitId);
                // 所属单位隶属工会时才更新冗余字段及所属代表团
                if (sysUnit != null && StrUtil.isNotBlank(sysUnit.getUnionid())) {
                    Sys_union sysUnion = baseService.dao().fetch(Sys_union.class, sysUnit.getUnionid());
                    // 冗余单位 dbunitid 单位名称 dbunitname
                    newSessionRepresentative.setDbunitname(Optional.of(sysUnit).map(Sys_unit::getName).orElse(null));
                    newSessionRepresentative.setDbunitid(unitId);
                    // 冗余工会分组 dbfghid 工会名称 dbfghname
                    newSessionRepresentative.setDbfghid(Optional.ofNullable(sysUnion).map(Sys_union::getId).orElse(null));
                    newSessionRepresentative.setDbfghname(Optional.ofNullable(sysUnion).map(Sys_union::getUnionname).orElse(null));

                    /*
                    * 更新所属代表团 dbtid
                    *
                    * 配置 dbtzc（默认 union）为 'union' 时从 jdh_dbt_zcfgh 中按分工会取所属代表团
                    * 为 'unit' 时从 jdh_dbt_zcdw 中按单位取所属代表团
                    * */
                    if (Lang.isNotEmpty(sysUnion) && delegationCompositionMode.equals("union")) {
                        // Finds which new-session delegation contains this union; with no match
                        // dbtid becomes null.
                        Jdh_dbt_zcfgh composeUnion = dao.fetch(Jdh_dbt_zcfgh.class, Cnd.where("jdhid", "=", newid).and("fghid", "=", sysUnion.getId()));
                        newSessionRepresentative.setDbtid(Optional.ofNullable(composeUnion).map(x -> x.getDbtid()).orElse(null));
                    }
                    if (Lang.isNotEmpty(sysUnit) && delegationCompositionMode.equals("unit")) {
                        // Same resolution by unit when dbtzc is "unit"; any other configured value
                        // leaves the copied dbtid in place.
                        Jdh_dbt_zcdw composeUnit = dao.fetch(Jdh_dbt_zcdw.class, Cnd.where("jdhid", "=", newid).and("dwid", "=", sysUnit.getId()));
                        newSessionRepresentative.setDbtid(Optional.ofNullable(composeUnit).map(x -> x.getDbtid()).orElse(null));
                    }
                }
            }
            return newSessionRepresentative;
        }).collect(Collectors.toList());
        // Representatives are inserted before their role rows so that both carry the dbtid
        // resolved above.
        dao.fastInsert(newSessionRepresentatives);

        // Only representatives whose roleid equals this fixed id get a sys_user_role row, tied to
        // the new session, the user in dbid and the resolved delegation.
        List<Sys_user_role> newSessionRepresentativeRoles = newSessionRepresentatives.stream().filter(v -> "1427083503b74aa0885d104419b33170".equals(v.getRoleid())).map(v -> {
            Sys_user_role userRole = new Sys_user_role();
            userRole.setRoleId("1427083503b74aa0885d104419b33170");
            userRole.setJdhid(v.getJdhid());
            userRole.setUserId(v.getDbid());
            userRole.setDbtid(v.getDbtid());
            return userRole;
        }).collect(Collectors.toList());
        dao.fastInsert(newSessionRepresentativeRoles);
    }

}
