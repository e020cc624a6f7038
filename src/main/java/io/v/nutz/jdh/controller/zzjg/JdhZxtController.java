/*
 * Manages zxt members, stored as jdh_jgcy rows with one fixed jgid literal. Each row has an sf of
 * 1, 2 or 3, which getRoleId maps to ZXT_CY_ROLE_ID, ZXT_FMSZ_ROLE_ID or ZXT_MSZ_ROLE_ID. Each
 * write also updates a sys_user_role row for the same user and jdhid. doAdd inserts the member and
 * role together, updateSf switches the role found from the old sf before saving the new sf, and
 * doDelete removes the role, then the member. doAdd and updateSf run under the txREAD_COMMITTED
 * interceptor and rethrow failures, while PageData, queryUser and doDelete return Result.error.
 */
package io.v.nutz.jdh.controller.zzjg;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.jdh.model.zzjg.Jdh_zxt;
import io.v.nutz.sys.models.Sys_user_role;

import java.util.List;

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

@IocBean
@At("/platform/jdh/zzjg/zxt")
@Ok("json:full")
public class JdhZxtController {
    @Inject
    private BaseService baseService;
    private static final String ZXT_MSZ_ROLE_ID = "9b54205ef5f34d1a843709a5cf23ee44";//主席团常务主席
    private static final String ZXT_FMSZ_ROLE_ID = "f2317602ec0d49b9ba3b090a9065eaaf";//主席团副主席
    private static final String ZXT_CY_ROLE_ID = "517161a4ccba4898a1d627a7ea93ff59";//主席团成员
    private static final String ZSDB_ROLE_ID = "1427083503b74aa0885d104419b33170";//正式代表
    /**
     * Same mapping as in the zmwyh controller but to the zxt roles: 1, 2 and 3 give member, deputy
     * and standing roles, and any other value gives null. sf must not be null, because it is
     * unboxed.
     */
    private String getRoleId(Integer sf){
        if(sf==1){
            return ZXT_CY_ROLE_ID;
        }else if(sf==2){
            return  ZXT_FMSZ_ROLE_ID;
        }else if(sf==3){
            return ZXT_MSZ_ROLE_ID;
        }
        return null;
    }
    @At("")
    @Ok("re")
    @RequiresPermissions("sys.jdh.zzhg.zxt")
    public String index() {
        return "beetl:/platform/jdh/zzjg/zxt.html";
    }

    @At
    public Object PageData(String jdhid,String searchName,String searchKeyword,Integer pageNumber,Integer pageSize,String pageOrderName,String pageOrderBy){
        try {
            Sql sql=Sqls.create("SELECT\n" +
                    "\tcy.id,\n" +
                    "\tcy.sf,\n" +
                    "\tu.id as userid,\n" +
                    "\tu.username,\n" +
                    "\tu.loginname,\n" +
                    "\tu.sex,\n" +
                    "\tu.mobile,\n" +
                    "\tjdh.jdhallname,\n" +
                    "\tdw.NAME AS dwname,\n" +
                    "\tgh.unionname \n" +
                    "FROM\n" +
                    "\tjdh_jgcy cy\n" +
                    "\tLEFT JOIN sys_user u ON u.id = cy.userid\n" +
                    "\tLEFT JOIN sys_unit dw ON dw.id = u.unitid\n" +
                    "\tLEFT JOIN sys_union gh ON gh.id = dw.unionid\n" +
                    "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id = cy.jdhid $condition");
            Cnd cnd=Cnd.NEW();
            // searchName becomes a column name only if it contains just letters, digits,
            // underscores or dots; searchKeyword is placed inside the like pattern.
            if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && searchName.matches("[A-Za-z0-9_.]+")) {
                cnd.and(searchName, "like", "%" + searchKeyword + "%");
            }
            if ((Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy) && pageOrderName.matches("[A-Za-z0-9_.]+"))) {
                cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
            } else {
                // With no valid sort requested, rows are ordered by jdhkqsj, then sf, then unit
                // name, all descending.
                cnd.desc("jdh.jdhkqsj").desc("cy.sf").desc("dw.name");
            }
            if(Strings.isNotBlank(jdhid)){
                cnd.and("cy.jdhid","=",jdhid);
            }
            // The fixed jgid is always applied, so only zxt members are listed, whether or not a
            // jdhid is given.
            cnd.and("cy.jgid","=","61d0177e63c14f41953532ad757bea29");
            sql.setCondition(cnd);
            Pagination pagination=baseService.listPage(pageNumber,pageSize,sql);
            return Result.success().addData(pagination);
        }catch (Exception e){
            return Result.error();
        }
    }
    /*
      查询可添加的代表
       */
    @At
    public Object queryUser(String keyword,String jdhid){
        try {
            // Candidates are jdh_db rows of this jdhid with dbzt = 2 that are not already zxt
            // members for the same jdhid, matched on username or loginname. Only the first 10 are
            // returned.
            Sql sql=Sqls.create("SELECT\n" +
                    "\tu.id,\n" +
                    "\tu.username,\n" +
                    "\tu.loginname,\n" +
                    "\tdw.NAME AS dwname,\n" +
                    "\tgh.unionname \n" +
                    "FROM\n" +
                    "\tjdh_db db\n" +
                    "\tLEFT JOIN sys_user u ON u.id = db.dbid\n" +
                    "\tLEFT JOIN sys_unit dw ON dw.id = u.unitid\n" +
                    "\tLEFT JOIN sys_union gh ON gh.id = dw.unionid \n" +
                    "WHERE\n" +
                    "\tdb.jdhid = @jdhid \n" +
                    "\tAND db.dbzt = 2 \n" +
                    "\tAND db.dbid NOT IN ( SELECT userid FROM jdh_jgcy WHERE jdhid = @jdhid AND jgid = '61d0177e63c14f41953532ad757bea29' ) \n" +
                    "\tAND ( u.username LIKE @keyword OR u.loginname LIKE @keyword )");
            sql.setParam("jdhid",jdhid);
            // A null keyword becomes the text %null% through string concatenation.
            sql.setParam("keyword","%"+keyword+"%");
            Pagination pagination=baseService.listPage(1,10,sql);
            return Result.success().addData(pagination);
        }catch (Exception e){
            return Result.error();
        }
    }
    /*
     添加主席团成员
      */
    @At
    @Aop("txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("sys.jdh.zzhg.zxt")
    public Object doAdd(@Param("::user")List<NutMap> userMapList, String jdhid){
        try {
            // For each submitted map, its id is used as the user id for both the member row and
            // the role row.
            for(NutMap userMap:  userMapList){
                //0.添加主席团成员
                Jdh_zxt zxt=new Jdh_zxt();
                zxt.setId(R.UU32());
                zxt.setUserid(userMap.getString("id"));
                zxt.setJgid("61d0177e63c14f41953532ad757bea29");
                zxt.setJdhid(jdhid);
                // sf 1 pairs with ZXT_CY_ROLE_ID below, which keeps the two rows consistent for
                // updateSf and doDelete.
                zxt.setSf(1);
                baseService.insert("jdh_jgcy",Chain.from(zxt));
                //1.添加用户角色
                Sys_user_role userRole=new Sys_user_role();
                userRole.setUserId(userMap.getString("id"));
                userRole.setRoleId(ZXT_CY_ROLE_ID);
                userRole.setJdhid(jdhid);
                // jgid is stored on the role row, but updateSf and doDelete match role rows
                // without it.
                userRole.setJgid("61d0177e63c14f41953532ad757bea29");
                baseService.insert("sys_user_role",Chain.from(userRole));

            }
            return Result.success();
        }catch (Exception e){
            // Rethrown instead of returned as Result.error, so the failure leaves the method and
            // the txREAD_COMMITTED interceptor sees it.
            throw Lang.wrapThrow(e);
        }
    }
    /*
      修改身份权限
       */
    @At
    @Aop("txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("sys.jdh.zzhg.zxt")
    public Object updateSf(String id,Integer sf){
        try {
            // The member row is read first, because its current sf, jdhid and userid locate the
            // role row to change.
            Record fetch=baseService.dao().fetch("jdh_jgcy", Cnd.where("id","=",id));
            //1.修改角色权限
            Chain surChain=Chain.make("roleid",getRoleId(sf));
            Cnd surCnd=Cnd.where("roleid","=",getRoleId(fetch.getInt("sf"))).and("jdhid","=",fetch.getString("jdhid")).and("userid","=",fetch.getString("userid"));
            baseService.update("sys_user_role",surChain,surCnd);
            //2.修改主席团成员身份
            Chain chain=Chain.make("sf",sf);
            // The new sf is saved only after the role update, since that update needs the old sf
            // from the fetched row.
            baseService.update("jdh_jgcy",chain,Cnd.where("id","=",id));
            return Result.success("修改成功！");
        }catch (Exception e){
            throw Lang.wrapThrow(e);
        }
    }
    /*
   删除主席团成员
    */
    @At
    @RequiresPermissions("sys.jdh.zzhg.zxt")
    public Object doDelete(String id){
        try {
            Record fetch=baseService.dao().fetch("jdh_jgcy", Cnd.where("id","=",id));
            // The role row is removed before the member row, because its lookup uses the member's
            // userid, jdhid and sf.
            baseService.clear("sys_user_role", Cnd.where("userid","=",fetch.getString("userid")).and("jdhid","=",fetch.getString("jdhid")).and("roleid","=",getRoleId(fetch.getInt("sf"))));
            baseService.clear("jdh_jgcy",Cnd.where("id","=",id));
            return Result.success();
        }catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }
    }
}
