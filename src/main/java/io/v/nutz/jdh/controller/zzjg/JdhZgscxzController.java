/*
 * Manages the members of a review group. Each member has a jdh_jgcy row and a sys_user_role row
 * with ZGSCXZ_ROLE_ID, both scoped by jdhid. The same fixed jgid literal is used as a filter in
 * pageData and queryUser and is written by doAdd. doAdd and doDelete change both tables inside a
 * READ_COMMITTED transaction and rethrow on failure. Candidates come from users referenced by
 * jdh_db who are not yet members for that jdhid.
 */
package io.v.nutz.jdh.controller.zzjg;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;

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
 * @源文件:io.v.nutz.jdh.controller.zzjg.JdhZgscxzController.java
 * @功能说明:资格审查小组管理类
 */
@IocBean
@At("/platform/jdh/zzjg/zgscxz")
@Ok("json:full")
public class JdhZgscxzController {

    /**
     * Written into sys_user_role by doAdd and matched by doDelete to remove the same grant.
     */
    private static final String ZGSCXZ_ROLE_ID = "262e11bfe387404e8d46831f7a22d13d";
    @Inject
    private BaseService baseService;
    
    @At("")
    @Ok("re")
    @RequiresPermissions("sys.jdh.zzjg.zgscxz")
    public String index() {
        return "beetl:/platform/jdh/zzjg/zgscxz.html";
    }
    
    /**
     * 获取审查小组成员列表
     * 
     * @参数:Integer   pageNumber
     * @参数:Integer   pageSize
     * @参数:String    jdhid
     * @参数:String    searchName
     * @参数:String    searchKeyword
     * @参数:String    pageOrderName
     * @参数:String    pageOrderBy
     * @返回:Object
     */
    @At
    public Object pageData(Integer pageNumber, Integer pageSize, String jdhid, String searchName, String searchKeyword, String pageOrderName, String pageOrderBy){
        // Pages the members with user and unit details. $condition is filled from the Cnd built
        // below.
        try {
            String SQL =    "SELECT"+
                            "	cy.id,"+
                            "	cy.userid,"+
                            "	cy.sf,"+
                            "	u.loginname,"+
                            "	u.username,"+
                            "	u.sex,"+
                            "	u.birthday,"+
                            "	u.nation mz,"+
                            "	u.education xl,"+
                            "	u.political zzmm,"+
                            "	u.position zc,"+
                            "	u.jobTitle zw,"+
                            "	u.bgphone,"+
                            "	u.email,"+
                            "	u.mobile,"+
                            "	n.NAME AS dwname,"+
                            "	jdh.id as jdhid,"+
                            "	jdh.jdhallname "+
                            "FROM"+
                            "	jdh_jgcy cy"+
                            "	LEFT JOIN sys_user u ON u.id = cy.userid"+
                            "	LEFT JOIN sys_unit n ON n.id = u.unitid"+
                            "	LEFT JOIN jdh_jdhxx jdh ON jdh.id = cy.jdhid $condition";
            Sql sql = Sqls.create(SQL);
            Cnd cnd = Cnd.NEW();
            //排序（列名只允许字母、数字、下划线和点）
            if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy) && pageOrderName.matches("[A-Za-z0-9_.]+")) {
                cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
            } else {
                // Default order: most recent jdh session time first, then sf descending.
                cnd.desc("jdh.jdhkqsj").desc("cy.sf");
            }
            //条件
            if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && searchName.matches("[A-Za-z0-9_.]+")) {
                cnd.and(searchName, "like", "%" + searchKeyword + "%");
            }
            if (Strings.isNotBlank(jdhid)) {
                cnd.and("cy.jdhid", "=", jdhid);
            }
            // Always added, so members with any other jgid never appear, even when jdhid is blank.
            cnd.and("cy.jgid", "=", "579ea46651c2496b98d3f46a7da36b47");
            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            // Any failure, including a bad column name, returns a plain error with no message.
            return Result.error();
        }
    }
    
    /**
     * 查询可添加的代表
     */
    @ViReturn
    @At
    public Object queryUser(String keyword, String jdhid) {
        // Has no try block, so a query failure leaves the method as an exception instead of
        // Result.error(). GROUP BY u.id collapses users referenced by several jdh_db rows, which
        // are not filtered by jdhid. Only the first 10 matches are returned.
        String SQL = "SELECT"+
                     "	u.id,"+
                     "	u.loginname,"+
                     "	u.username,"+
                     "	n.NAME AS dwname"+
                     " FROM"+
                     "	jdh_db db"+
                     "	LEFT JOIN sys_user u ON u.id=db.dbid"+
                     "	LEFT JOIN sys_unit n ON n.id = u.unitid"+
                     " WHERE"+
                     "	u.id NOT IN( SELECT userid FROM jdh_jgcy WHERE jdhid = @jdhid AND jgid = '579ea46651c2496b98d3f46a7da36b47' )"+
                     "	and(u.username like @keyword or u.loginname like @keyword ) GROUP BY u.id";
        Sql sql = Sqls.create(SQL);
        sql.setParam("keyword", "%"+keyword+"%");
        sql.setParam("jdhid", jdhid);
        Pagination pagination = baseService.listPage(1, 10, sql);
        return Result.success().addData(pagination);
    }
    
    /**
     * 保存审查小组成员信息
     */
    @Aop("txREAD_COMMITTED")
    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.zgscxz")
    public Object doAdd(String jdhid, @Param("userids[]") String[] userids) {
        try {
            // Each user gets two inserts, so ["u1","u2"] makes four; a failure in any insert is
            // rethrown for the whole transaction.
            for (String userid : userids) {
                // 添加成员并关联角色
                Chain cbChain = Chain.make("id", R.UU32()).add("userid", userid).add("jdhid", jdhid).add("sf", 1).add("jgid", "579ea46651c2496b98d3f46a7da36b47");
                baseService.insert("jdh_jgcy", cbChain);
                // The role row carries both jdhid and jgid, matching the membership row.
                Chain srChain = Chain.make("userid", userid).add("roleid", ZGSCXZ_ROLE_ID).add("jdhid", jdhid).add("jgid", "579ea46651c2496b98d3f46a7da36b47");
                baseService.insert("sys_user_role", srChain);
            }
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }
    }
    
    /**
     * 更新身份
     */
    @At
    @RequiresPermissions("sys.jdh.zzjg.zgscxz")
    public Object updateSf(String id, Integer sf){
        // Changes only the sf column of one membership row; the role row is left as it is.
        try {
            Chain chain = Chain.make("sf", sf);
            baseService.update("jdh_jgcy", chain, Cnd.where("id", "=", id));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    /**
     * 执行删除操作
     */
    @Aop("txREAD_COMMITTED")
    @At
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.zgscxz")
    public Object doDelete(String id, String userid, String jdhid) {
        try {
            // The membership row is found by its id, but the role row is found by userid, jdhid
            // and role. The caller must pass all three from the same pageData row. The role delete
            // does not filter on jgid.
            baseService.clear("jdh_jgcy", Cnd.where("id", "=", id));
            baseService.clear("sys_user_role", Cnd.where("userid", "=", userid).and("jdhid", "=", jdhid).and("roleid", "=", ZGSCXZ_ROLE_ID));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }
    }
}
