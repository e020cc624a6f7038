/*
 * Serves the zmwyh admin page and its JSON endpoints. It lists, adds, edits and deletes jdh_jgsz
 * rows that carry one fixed parentId, and keeps their members in jdh_jgcy with an sf of 1, 2 or 3.
 * When a jdh_jgsz row's mcid equals SYS_DICT_TAWYH_ID, member changes are mirrored into
 * sys_user_role, scoped by jdhid, using the role id that getRoleId picks for the sf. So each
 * member endpoint first fetches the jdh_jgsz row to read that mcid. The endpoints that change
 * sys_user_role then call SysRoleService.clearCache.
 */
package io.v.nutz.jdh.controller.zzjg;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.jdh.model.zzjg.Jdh_zmwyh;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.sys.services.SysRoleService;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/jdh/zzjg/zmwyh")
@Ok("json:full")
public class JdhZmWyhController {
    /**
     * Parent id in sys_dict whose child entries queryKyWyhMc offers as selectable names.
     */
    private static final String SYS_DICT_WYH_PARENT_ID="c10faa82946646c78a863220d0f468fa";
    /**
     * mcid value of a jdh_jgsz row that turns on sys_user_role mirroring in doAddUser, updateSf,
     * doDeleteUser and doDelete.
     */
    private static final String SYS_DICT_TAWYH_ID = "425efc05403b49dcbdbbe93122a77513";
    @Inject
    private BaseService baseService;
    @Inject
    private SysRoleService sysRoleService;
    private static final String JDH_TA_WXY_WY_ROLE_ID = "2b7194f5b17c4cc8b049ad945e6c6d04";//提案工作委员会委员角色id
    private static final String JDH_TA_WXY_FZR_ROLE_ID = "c3e67e4f4060499a8ce6dbe0a9bb591e";//提案工作委员会副主任角色id
    private static final String JDH_TA_WXY_ZR_ROLE_ID = "827d20a5f2cb400ab1dff4335539ee9f";//提案工作委员会主任角色id

    @At("")
    @Ok("re")
    @RequiresPermissions("sys.jdh.zzjg.zmwyh")
    public String index() {
        return "beetl:/platform/jdh/zzjg/zmwyh.html";
    }
    /*
  查询可用专门委员会名称信息
   */
    @At
    public Object queryKyWyhMc(String jdhid){
        try {
        // Returns child entries of SYS_DICT_WYH_PARENT_ID whose name no jdh_jgsz row of this jdhid
        // uses yet, so a name taken under one jdhid is still offered under another.
        Sql sql=Sqls.create("SELECT id,`name` \n" +
                "FROM\n" +
                "\tsys_dict \n" +
                "WHERE\n" +
                "\tparentid = @WYHDICTID \n" +
                "\tAND `name` NOT IN ( SELECT `name` FROM jdh_jgsz WHERE jdhid = @jdhid )");
        sql.setParam("WYHDICTID",SYS_DICT_WYH_PARENT_ID);
        sql.setParam("jdhid",jdhid);
        List<Record> list=baseService.list(sql);
        return Result.success().addData(list);
        }catch (Exception e){
            return Result.error();
        }
    }
    /*
    添加专门委员会
     */
    @At
    @RequiresPermissions("sys.jdh.zzjg.zmwyh")
    public Object doAdd(Jdh_zmwyh zmwyh){
       try{
           // A new id is generated here, so any id bound from the request is replaced before
           // insert.
           zmwyh.setId(R.UU32());
           // parentId is added as a fixed literal rather than bound from the request; PageData
           // filters on the same literal, so rows stored with another parentId never appear in
           // that list.
           baseService.insert("jdh_jgsz",Chain.from(zmwyh).add("parentId","84519c3978404af89147c42f19e9c5d8"));
           return Result.success();
       }catch (Exception e){
           e.printStackTrace();
           return Result.error();
       }

    }
    /*
    按教代会获取专门委员会信息
     */
    @At
    public Object PageData(String jdhid,String wyhname,Integer pageNumber,Integer pageSize,String pageOrderName,String pageOrderBy){
        try {
            // zrmobile uses GROUP_CONCAT with two arguments, so for each member of this row with
            // sf = 3 under @jdhid, username and mobile are joined with no separator, and several
            // such members are joined with commas.
            Sql sql=Sqls.create("SELECT\n" +
                    "\tsz.id,\n" +
                    "\tsz.mcid,\n" +
                    "\tsz.NAME AS wyhname,\n" +
                    "\tsz.mechanismName gzzz,\n" +
                    "\tsz.jdhid,\n" +
                    "\t(\n" +
                    "\tSELECT\n" +
                    "\t\tGROUP_CONCAT( username, mobile ) \n" +
                    "\tFROM\n" +
                    "\t\tsys_user \n" +
                    "\tWHERE\n" +
                    "\t\tid IN ( SELECT userid FROM jdh_jgcy WHERE jgid = sz.id AND sf = 3 and jdhid=@jdhid) \n" +
                    "\t) as zrmobile \n" +
                    "FROM\n" +
                    "\tjdh_jgsz sz $condition");
            sql.setParam("jdhid",jdhid);
            Cnd cnd = Cnd.where("sz.parentId", "=", "84519c3978404af89147c42f19e9c5d8");
            if (Strings.isNotBlank(jdhid)) {
                // Rows whose jdhid is null are also matched, so they show up in the list for every
                // jdhid.
                cnd.and(Cnd.exps("sz.jdhid", "=", jdhid).or("sz.jdhid", "is", null));
            }
            if (Strings.isNotBlank(wyhname)) {
                // wyhname goes straight into the like pattern, so any % or _ it contains acts as a
                // wildcard.
                cnd.and("sz.NAME", "like", "%" + wyhname + "%");
            }
            // The sort column is used only if it consists of letters, digits, underscores and
            // dots; otherwise no ORDER BY is added.
            if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy) && pageOrderName.matches("[A-Za-z0-9_.]+")) {
                cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
            }
            // The condition fills the $condition placeholder that follows FROM jdh_jgsz sz.
            sql.setCondition(cnd);
            Pagination pagination=baseService.listPage(pageNumber,pageSize,sql);
            return Result.success().addData(pagination);
        }catch (Exception e){
            return Result.error();
        }
    }
    /*
    修改专门委员会
     */
    @At
    @RequiresPermissions("sys.jdh.zzjg.zmwyh")
    public Object doEdit(Jdh_zmwyh zmwyh){
        try {
            baseService.update("jdh_jgsz",Chain.from(zmwyh),Cnd.where("id","=",zmwyh.getId()));
            return Result.success();
        }catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    public Object queryUser(String jdhid,String query){
        try {
            // Candidates are users who are not in any jdh_jgcy group belonging to a jdh_jgsz row
            // of this jdhid, and whose username or loginname contains the query. Only the first
            // page of 10 is returned.
            Sql sql=Sqls.create("SELECT\n" +
                    "\tu.id,\n" +
                    "\tu.username,\n" +
                    "\tu.loginname,\n" +
                    "\tdw.NAME AS dwname,\n" +
                    "\tgh.unionname \n" +
                    "FROM\n" +
                    "\tsys_user u\n" +
                    "\tLEFT JOIN sys_unit dw ON dw.id = u.unitid\n" +
                    "\tLEFT JOIN sys_union gh ON gh.id = dw.unionid \n" +
                    "WHERE\n" +
                    "\tu.id NOT IN ( SELECT userid FROM `jdh_jgcy` WHERE jgid IN ( SELECT id FROM jdh_jgsz WHERE jdhid = @jdhid ) ) \n" +
                    "\tAND ( u.username LIKE @keyword OR u.loginname LIKE @keyword )");

            sql.setParam("jdhid", jdhid);
            // A null query becomes the text %null% through string concatenation.
            sql.setParam("keyword", "%" + query + "%");
            Pagination pagination = baseService.listPage(1, 10, sql);
            return Result.success().addData(pagination);

        }catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }
    }
    /*
    添加用户角色
     */
    @At
    @RequiresPermissions("sys.jdh.zzjg.zmwyh")
    public Object doAddUser(String userid,
                            String jdhid,
                            String wyhid,
                            String wyhmcid){
        // A new member always starts with sf 1, which getRoleId maps to JDH_TA_WXY_WY_ROLE_ID, the
        // role inserted below.
        Chain cyChain=Chain.make("id",R.UU32()).add("jgid",wyhid).add("jdhid",jdhid).add("userid",userid).add("sf",1);
        baseService.insert("jdh_jgcy",cyChain);
        // The jdh_jgsz row is read only for its mcid, which decides whether a role row is added.
        Record wyh=baseService.dao().fetch("jdh_jgsz", Cnd.where("id","=",wyhid));
        if(wyh.getString("mcid").equals(SYS_DICT_TAWYH_ID)){
            Sys_user_role userRole=new Sys_user_role();
            userRole.setUserId(userid);
            userRole.setRoleId(JDH_TA_WXY_WY_ROLE_ID);
            userRole.setJdhid(jdhid);
            baseService.insert("sys_user_role",Chain.from(userRole));
            // The cache is cleared only on this branch, because only this branch writes
            // sys_user_role.
            sysRoleService.clearCache();
        }
        return Result.success();
    }
    /*
    获取已有人员
     */
    @At
    public Object userData(String wyhid){
        try {
            // Sorting by sf descending lists members with sf 3 first, then 2, then 1.
            Sql sql=Sqls.create("SELECT\n" +
                    "\t  u.id,\n" +
                    "\t\tu.username,\n" +
                    "\t\tu.loginname,\n" +
                    "\t\tu.mobile,\n" +
                    "\t\tu.sex,\n" +
                    "\t\tdw.name as dwname,\n" +
                    "\t\tcy.jgid AS zmwyhid,\n" +
                    "\t\tcy.sf\n" +
                    "FROM\n" +
                    "\tjdh_jgcy cy\n" +
                    "\tLEFT JOIN sys_user u ON u.id = cy.userid\n" +
                    "\tLEFT JOIN sys_unit dw ON dw.id = u.unitid \n" +
                    "WHERE\n" +
                    "\tcy.jgid = @wyhid order by cy.sf desc");
            sql.setParam("wyhid",wyhid);
            List<Record> list=baseService.list(sql);
            return Result.success().addData(list);
        }catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }
    }
    /*
    根据身份返回角色id
     */
    private String getRoleId(Integer sf){
        if(sf==1){
            return JDH_TA_WXY_WY_ROLE_ID;
        }else if(sf==2){
            return  JDH_TA_WXY_FZR_ROLE_ID;
        }else if(sf==3){
            return JDH_TA_WXY_ZR_ROLE_ID;
        }
        return null;
    }
    /*
    修改身份权限
     */
    @At
    @RequiresPermissions("sys.jdh.zzjg.zmwyh")
    public Object updateSf(String userid,String zmwyhid,Integer sf){
        Record wyh=baseService.dao().fetch("jdh_jgsz", Cnd.where("id","=",zmwyhid));
        // The member row is read before step 2 overwrites it, because the old sf identifies which
        // sys_user_role row to change.
        Record cyUser=baseService.dao().fetch("jdh_jgcy",Cnd.where("jgid","=",zmwyhid).and("userid","=",userid));
       if(wyh.getString("mcid").equals(SYS_DICT_TAWYH_ID)){
           //1.修改角色权限
           Chain surChain=Chain.make("roleid",getRoleId(sf));
           // The row to rewrite is found by userid, the old sf's role id, and the jdhid taken from
           // the jdh_jgsz row rather than from the request.
           Cnd surCnd=Cnd.where("userid","=",userid).and("roleid","=",getRoleId(cyUser.getInt("sf"))).and("jdhid","=",wyh.getString("jdhid"));
           baseService.update("sys_user_role",surChain,surCnd);
       }
       //2.修改专门委员会成员身份
       Chain cyChain=Chain.make("sf",sf);
        // The member is located by userid and jgid, so the sf changes for that user in this group
        // only.
        baseService.update("jdh_jgcy",cyChain,Cnd.where("userid","=",userid).and("jgid","=",zmwyhid));
       sysRoleService.clearCache();
       return Result.success();
    }
    /*
   删除专门委员会成员
    */
    @At
    @RequiresPermissions("sys.jdh.zzjg.zmwyh")
    public Object doDeleteUser(String id,Integer sf,String zmwyhid,String jdhid){
        try {
            Record wyh=baseService.dao().fetch("jdh_jgsz", Cnd.where("id","=",zmwyhid));
            if(wyh.getString("mcid").equals(SYS_DICT_TAWYH_ID)){
                // The role is located using the sf and jdhid sent by the caller, not values read
                // from jdh_jgcy, so they must match the member's stored values for the intended
                // role row to be removed.
                baseService.clear("sys_user_role",Cnd.where("userid","=",id).and("roleid","=",getRoleId(sf)).and("jdhid","=",jdhid));
            }
            // The delete also requires sf to match, so a caller sf that differs from the stored
            // one removes nothing.
            baseService.clear("jdh_jgcy",Cnd.where("jgid","=",zmwyhid).and("userid","=",id).and("sf","=",sf));
            sysRoleService.clearCache();
            return Result.success();
        }catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }
    }
    /*
    删除专门委员会
     */
    @At
    @RequiresPermissions("sys.jdh.zzjg.zmwyh")
    public Object doDelete(String id,String jdhid){
        try {
            Record wyh=baseService.dao().fetch("jdh_jgsz", Cnd.where("id","=",id));
            if(wyh.getString("mcid").equals(SYS_DICT_TAWYH_ID)){
                // Members are read before any delete, because each member's userid and sf are
                // needed to find that member's role row.
                List<Record> userList=baseService.dao().query("jdh_jgcy",Cnd.where("jgid","=",id));
                for(Record user:userList){
                    Cnd cnd=Cnd.where("userid","=",user.getString("userid")).and("roleid","=",getRoleId(user.getInt("sf"))).and("jdhid","=",jdhid);
                    baseService.clear("sys_user_role",cnd);
                }
            }
            // The group row and its members are removed only after the role loop, which depends on
            // the member rows still existing.
            baseService.clear("jdh_jgsz",Cnd.where("id","=",id));
            baseService.clear("jdh_jgcy",Cnd.where("jgid","=",id));
            sysRoleService.clearCache();
            return Result.success();
        }catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }
    }
}
