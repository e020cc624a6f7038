/*
 * Serves the delegation-team (dbt) admin pages as JSON endpoints over the jdh_dbt, jdh_dbt_zcfgh,
 * sys_user_role and jdh_db tables, all through the injected BaseService, using raw SQL with named
 * parameters or Cnd conditions. Teams are created per dictionary name, then linked to unions;
 * users of those unions become operator candidates, and leaders or deputies are picked from users
 * holding another team-scoped role. A role assignment is a sys_user_role row keyed by userid,
 * roleid, dbtid and jdhid, and each endpoint that inserts or deletes such rows calls
 * sysRoleService.clearCache() afterwards. Most endpoints turn failures into Result.error(), while
 * the transactional doDelete and doAdd rethrow.
 */
package io.v.nutz.jdh.controller.zzjg;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.jdh.model.zzjg.Jdh_dbt;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.sys.services.SysRoleService;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

/**
 * @源文件:io.v.nutz.jdh.controller.zzjg.JdhDbtController.java
 * @功能说明: 代表团相关操作记录类
 */
@IocBean
@At("/platform/jdh/zzjg/dbt")
@Ok("json:full")
public class JdhDbtController {
    
    /**
     * Used here only for clearCache() after sys_user_role rows change.
     */
    @Inject
    private SysRoleService     sysRoleService;
    /**
     * Performs every database read and write in this controller, addressed by table name.
     */
    @Inject
    private BaseService        baseService;

    /**
     * 代表团中文名字字典ID
     */
    private static final String SYS_DICT_DBT_ID          = "9373a8db35ca428f9b24d7ceac96a550";
    /**
     * 分工会主席角色ID
     */
    private static final String SYS_FGH_ZX_ROLE_ID       = "9c1f19e385914fef82bc35da7c9ded36";
    /**
     * 代表团操作员角色ID
     */
    private static final String JDH_DBT_CZY_ROLE_ID      = "0af36fa65ee742deb46a1fb1ded268ff";
    /**
     * 团长角色ID
     */
    private static final String JDH_DBT_TZ_ROLE_ID       = "c1765c03459840c2b621d140f575c869";
    /**
     * 副团长角色ID
     */
    private static final String JDH_DBT_FTZ_ROLE_ID      = "6445f21685c5489aa212a986cfbeecce";

    @At("")
    @Ok("re")
    @RequiresPermissions("sys.jdh.zzjg.dtb")
    public String index() {
        return "beetl:/platform/jdh/zzjg/dbt.html";
    }
    
    /**
     * @功能说明:查询未选择的代表团
     */
    @At
    public Object queryKyDbtMc(String jdhid){
        // Lists children of the SYS_DICT_DBT_ID dictionary node whose names are not yet used as a
        // dbtname under this jdhid. Teams are matched by dictionary name, not id. Example: names
        // A, B and C, with A already a team of the given jdh, returns B and C, sorted by code. A
        // blank jdhid returns an error without querying.
        try {
            if(Strings.isNotBlank(jdhid)){
                // Each fragment starts with a tab or ends with a space, so the concatenated
                // keywords stay separated.
                String SQL = "SELECT"+
                              "	dict.id,"+
                              "	dict.`name` "+
                              "FROM"+
                              "	sys_dict dict "+
                              "WHERE"+
                              "	dict.`parentId` = @dbtid"+
                              "	AND dict.`name` NOT IN ( SELECT dbt.dbtname FROM jdh_dbt dbt WHERE dbt.`jdhid` = @jdhid ) "+
                              "ORDER BY"+
                              "	`code`";
                Sql sql = Sqls.create(SQL);
                // @dbtid here binds the dictionary parent id, not a team id.
                sql.setParam("dbtid", SYS_DICT_DBT_ID);
                sql.setParam("jdhid", jdhid);
                List list = baseService.list(sql);
                return Result.success().addData(list);
            }else{
                return Result.error();
            }
        } catch (Exception e) {
            return Result.error();
        }
    }
    
    /**
     * 删除代表团信息
     */
    @At
    @Aop("txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.dtb")
    public Object doDelete(String id){
        // Removes, in one READ_COMMITTED transaction, the team row, its union links, its leader,
        // deputy and operator role rows, the rows of a further role scoped to the team, and its
        // representatives in jdh_db.
        try {
            //删除团信息
            baseService.clear("jdh_dbt", Cnd.where("id", "=", id));
            //删除团的分工会
            baseService.clear("jdh_dbt_zcfgh", Cnd.where("dbtid", "=", id));
            //删除团长、副团长和操作员
            baseService.clear("sys_user_role", Cnd.where("dbtid", "=", id).and("roleid", "in", "'"+JDH_DBT_TZ_ROLE_ID+"','"+
                                      JDH_DBT_FTZ_ROLE_ID+"','" +JDH_DBT_CZY_ROLE_ID+"'"));
            // Uses the same literal role id that queryUser reads leader candidates from, so those
            // team-scoped rows go with the team.
            baseService.clear("sys_user_role", Cnd.where("dbtid", "=", id).and("roleid", "=", "1427083503b74aa0885d104419b33170"));
            //删除代表
            baseService.clear("jdh_db", Cnd.where("dbtid", "=", id));
            // Runs only after every delete has succeeded, so the role service cache is reset once
            // the role rows are gone.
            sysRoleService.clearCache();
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing as a runtime exception makes the whole transactional call fail, instead
            // of returning an error result after part of the deletes.
            throw Lang.wrapThrow(e);
        }
    }
    
    /**
     * 代表团保存操作
     */
    @At
    @Aop("txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.dtb")
    public Object doAdd(Jdh_dbt dbt, @Param("dbtname[]")String[] dbtname){
        // Inserts one jdh_dbt row per entry of dbtname[], reusing the single bound dbt object.
        // Each pass overwrites only id, name and creation time, so the other form fields are
        // shared. Example: ["A","B"] gives two rows with different ids and the same jdhid. An
        // empty array inserts nothing and still returns success.
        try {
            for(int i=0;i<dbtname.length;i++){
                // A new id on every pass keeps the second and later inserts from reusing the first
                // row's key.
                dbt.setId(R.UU32());
                dbt.setDbtname(dbtname[i]);
                dbt.setCjsj(DateUtil.getDate());
                baseService.insert("jdh_dbt", Chain.from(dbt));
            }
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }
    }
    
    /**
     * 加载当前教代会代表团数据
     */
    @At
    public Object pageData(String union_id, Integer pageSize, Integer pageNumber, String jdhid, String dbtid){
        // Pages the teams of one jdh. $condition is filled from the Cnd built below. The
        // dictionary join supplies dictcode, which is used only for ordering.
        try {
            String SQL = "SELECT"+
                         	"	dbt.*,"+
                         	"	jdh.jdhallname,"+
                         	"	jdh.jdhkqsj,"+
                         	"	dict.`code` dictcode "+
                         "FROM"+
                         	"	jdh_dbt dbt "+
                         	"	LEFT JOIN jdh_dbt_zcfgh jdz ON jdz.dbtid = dbt.id "+
                         	"	AND jdz.jdhid = dbt.jdhid "+
                         	"	LEFT JOIN jdh_jdhxx jdh ON jdh.id = dbt.jdhid "+
                         	"	LEFT JOIN sys_dict dict ON dict.`name` = dbt.dbtname $condition";
            Sql sql = Sqls.create(SQL);
            Cnd cnd = Cnd.NEW();
            // Because the filter is on jdh.jdhkqzt, teams whose jdh row is missing or whose
            // jdhkqzt is not 1 drop out despite the LEFT JOIN.
            cnd.and("jdh.jdhkqzt", "=", 1).and("dbt.jdhid", "=", jdhid);
            if(Strings.isNotBlank(union_id)){
                // union_id filters through the jdz link join, so only teams linked to that union
                // remain.
                cnd.and("jdz.fghid", "=", union_id);
            }
            if(Strings.isNotBlank(dbtid)){
                cnd.and("dbt.id", "=", dbtid);
            }
            // The LEFT JOIN to jdh_dbt_zcfgh yields one row per linked union. Grouping by team id
            // collapses them, so a team linked to three unions appears once.
            cnd.groupBy("dbt.id");
            cnd.asc("dictcode");
            sql.setCondition(cnd);
            // pageNumber and pageSize are passed through unchanged.
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    /**
     * Lists unions not yet linked to any team of the given jdh, so one union is offered for at
     * most one team per jdh.
     */
    @At
    public Object queryNoSetFgh(String jdhid){
        try {
            String SQL = "SELECT"+
                         	"	un.id,"+
                         	"	un.unionname "+
                         "FROM"+
                         	"	sys_union un "+
                         "WHERE"+
                             "	un.id NOT IN ( SELECT fghid FROM jdh_dbt_zcfgh dz WHERE dz.jdhid = @jdhid )";
            Sql sql = Sqls.create(SQL);
            sql.setParam("jdhid", jdhid);
            List list = baseService.list(sql);
            return Result.success().addData(list);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    /**
     * 团所属分工会添加
     */
    @At
    @RequiresPermissions("sys.jdh.zzjg.dtb")
    public Object fghdoAdd(String id, String jdhid, String fghid){
        try {
            // The id parameter is the team id and is stored as dbtid; the link row gets its own
            // random id.
            Chain add = Chain.make("id",R.UU32()).add("dbtid", id).add("fghid", fghid).add("jdhid", jdhid);
            baseService.insert("jdh_dbt_zcfgh", add);
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    /**
     * 查询当前代表团所属的隶属关系
     */
    @At
    public Object getDbtFghData(String id){
        // Returns the link rows with union names; zc.id is the value that fghdoDelete expects.
        try {
            String SQL = "SELECT"+
                        	"	zc.*,"+
                        	"	un.unionname "+
                        "FROM"+
                        	"	jdh_dbt_zcfgh zc"+
                        	"	LEFT JOIN sys_union un ON un.id = zc.fghid "+
                        "WHERE"+
                        	"	zc.dbtid = @dbtid";
            Sql sql = Sqls.create(SQL);
            sql.setParam("dbtid", id);
            List list = baseService.list(sql);
            return Result.success().addData(list);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    /**
     * 团隶属关系删除
     */
    @At
    @RequiresPermissions("sys.jdh.zzjg.dtb")
    public Object fghdoDelete(String id){
        try {
            // Deletes by link row id, not by union or team id, so only that one link goes.
            baseService.clear("jdh_dbt_zcfgh", Cnd.where("id", "=", id));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    /**
     * 获取当前团下面可供添加的操作员
     */
    @At
    public Object getReadyCzyList(String dbtid, String keyword){
        // Offers users whose unit belongs to a union linked to this team, whose name or login
        // contains the keyword, and who are not already operators of this team. Only the first
        // page of 10 is returned. Example: keyword "li" binds "%li%".
        try {
            String SQL = "SELECT"+
                         	"	u.id,"+
                         	"	u.username,"+
                         	"	u.loginname "+
                         "FROM"+
                         	"	sys_user u"+
                         	"	LEFT JOIN sys_unit dw ON dw.id = u.unitid"+
                         	"	LEFT JOIN sys_union gh ON gh.id = dw.unionid "+
                         "WHERE"+
                         	"	gh.id IN ( SELECT fghid FROM jdh_dbt_zcfgh WHERE dbtid = @dbtid ) "+
                         	"	AND ( u.username LIKE @keyword OR u.loginname LIKE @keyword ) "+
                         	"	AND u.id NOT IN ( SELECT userid FROM sys_user_role WHERE dbtid = @dbtid AND roleid = @roleid )";
            Sql sql = Sqls.create(SQL);
            sql.setParam("dbtid", dbtid);
            sql.setParam("keyword", "%"+keyword+"%");
            sql.setParam("roleid", JDH_DBT_CZY_ROLE_ID);
            Pagination pagination = baseService.listPage(1, 10, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    /**
     * 代表团添加操作员
     */
    @At
    @RequiresPermissions("sys.jdh.zzjg.dtb")
    public Object czydoAdd(String userid,String dbtid, String jdhid){
        // Grants the operator role scoped to this team and jdh, then clears the role cache so the
        // change is picked up.
        try {
            Chain add = 
                    Chain.make("userid", userid)
                         .add("roleid", JDH_DBT_CZY_ROLE_ID)
                         .add("dbtid", dbtid)
                         .add("jdhid", jdhid);
            baseService.insert("sys_user_role", add);
            sysRoleService.clearCache();
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    /**
     * 查询当前团的操作员列表
     */
    @At
    public Object getCzyTableData(String dbtid){
        // Lists the users holding the operator role for this team, with their unit name.
        try {
            String SQL = "SELECT"+
                         	"	u.id,"+
                         	"	u.username,"+
                         	"	u.loginname,"+
                         	"	u.mobile,"+
                         	"	u.sex,"+
                         	"	dw.name as dwname "+
                         "FROM"+
                         	"	sys_user u"+
                         	"	LEFT JOIN sys_unit dw ON dw.id = u.unitid"+
                         	"	LEFT JOIN sys_union gh ON gh.id = dw.unionid "+
                         "WHERE"+
                         	"	u.id IN ( SELECT userid FROM sys_user_role WHERE dbtid = @dbtid AND roleid = @roleid )";
            Sql sql = Sqls.create(SQL);
            sql.setParam("dbtid", dbtid).setParam("roleid", JDH_DBT_CZY_ROLE_ID);
            List list = baseService.list(sql);
            return Result.success().addData(list);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    /**
     * 删除当前团的操作员
     */
    @At
    @RequiresPermissions("sys.jdh.zzjg.dtb")
    public Object czydoDelete(String userid, String dbtid) {
        // Removes only the operator role row for this user and team; any other roles the user
        // holds stay.
        try {
            baseService.clear("sys_user_role", Cnd.where("userid", "=", userid)
                                                  .and("dbtid", "=", dbtid)
                                                  .and("roleid", "=", JDH_DBT_CZY_ROLE_ID));
            sysRoleService.clearCache();
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    /**
     * 查询当前团可任团长、副团长的正式代表信息
     */
    @At
    public Object queryUser(String id){
        // Candidates are users holding the literal role scoped to this team who are not yet its
        // leader or deputy. The two ids in NOT IN have the same values as JDH_DBT_FTZ_ROLE_ID and
        // JDH_DBT_TZ_ROLE_ID.
        try {
            String SQL = "SELECT"+
                        	"	u.id,"+
                        	"	u.username,"+
                        	"	u.loginname,"+
                        	"	u.mobile,"+
                        	"	u.sex,"+
                        	"	dw.NAME AS dwname FROM"+
                        	"	sys_user_role ur"+
                        	"	LEFT JOIN sys_user u ON u.id = ur.userid "+
                        	"	LEFT JOIN sys_unit dw ON dw.id = u.unitid "+
                        "WHERE"+
                        	"	ur.roleid = '1427083503b74aa0885d104419b33170' "+
                        	"	AND ur.dbtid = @dbtid "+
                        	"	AND ur.userid NOT IN ( SELECT userid FROM sys_user_role WHERE roleid IN ( '6445f21685c5489aa212a986cfbeecce', 'c1765c03459840c2b621d140f575c869' ) AND dbtid = @dbtid )";
            Sql sql = Sqls.create(SQL);
            sql.setParam("dbtid", id);
            List list = baseService.list(sql);
            return Result.success().addData(list);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    /**
     * 添加团长或者是副团长
     * @param num 1=副团长，2=团长
     */
    @At
    @RequiresPermissions("sys.jdh.zzjg.dtb")
    public Object doAddTz(String id, String jdhid, String userid, Integer num){
        // Only num == 2 is checked against an existing leader for this jdhid and dbtid. A second
        // leader then returns the message "团长只能设置一位!", and deputies have no such limit.
        try {
            if (num == 2) {
                int count = baseService.count("sys_user_role", Cnd.where("jdhid", "=", jdhid).and("dbtid", "=", id).and("roleid", "=", JDH_DBT_TZ_ROLE_ID));
                if (count > 0) {
                    return Result.error().addMsg("团长只能设置一位!");
                }
            }
            Sys_user_role userRole = new Sys_user_role();
            userRole.setUserId(userid);
            userRole.setJdhid(jdhid);
            userRole.setDbtid(id);
            // Only 1 selects the deputy role; every other value, including 2, selects the leader
            // role.
            userRole.setRoleId(num == 1 ? JDH_DBT_FTZ_ROLE_ID : JDH_DBT_TZ_ROLE_ID);
            baseService.insert("sys_user_role", Chain.from(userRole));
            sysRoleService.clearCache();
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    /**
     * 获取团长或副团长列表
     */
    @At
    public Object getTzList(String id){
        // Returns leader and deputy rows with role id and role name so the two can be told apart.
        // A user holding both roles appears twice.
        try {
            String SQL = "SELECT"+
                         	"	u.id,"+
                         	"	u.username,"+
                         	"	u.loginname,"+
                         	"	u.mobile,"+
                         	"	u.sex,"+
                         	"	r.id as roleid,"+
                         	"	r.name as rolename,"+
                         	"	dw.NAME AS dwname "+
                         "FROM"+
                         	"	sys_user_role ur"+
                         	"	LEFT JOIN sys_role r ON r.id = ur.roleid"+
                         	"	LEFT JOIN sys_user u ON u.id = ur.userid"+
                         	"	LEFT JOIN sys_unit dw ON dw.id = u.unitid "+
                         "WHERE"+
                         	"	ur.dbtid = @dbtid"+
                         	"	AND ur.roleid IN ( @TZROLEID, @FTZROLEID )";
            Sql sql = Sqls.create(SQL);
            sql.setParam("dbtid", id);
            sql.setParam("TZROLEID", JDH_DBT_TZ_ROLE_ID);
            sql.setParam("FTZROLEID", JDH_DBT_FTZ_ROLE_ID);
            List list = baseService.list(sql);
            return Result.success(list);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    /**
     * Deletes the one role row that matches all four keys. roleid comes from the request, for
     * example the roleid column returned by getTzList. A row with a different jdhid is left in
     * place.
     */
    @At
    @RequiresPermissions("sys.jdh.zzjg.dtb")
    public Object delUser(String userid, String dbtid, String jdhid, String roleid){
        try {
            Cnd cnd = Cnd.where("userid", "=", userid).and("dbtid","=", dbtid).and("jdhid", "=",jdhid).and("roleid", "=", roleid);
            baseService.clear("sys_user_role", cnd);
            sysRoleService.clearCache();
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
}
