/*
 * Keeps the members of one fixed organisation, identified by a constant jgid, in jdh_jgcy and
 * gives each member a matching sys_user_role row whose role follows the member's sf level.
 * pageData lists members, queryUser offers users who are not yet members, doAdd inserts members at
 * level 1, and updateSf and doDelete change or remove them. The current role is always worked out
 * from the sf stored in jdh_jgcy. For that reason updateSf and doDelete read the member row and
 * handle the role row before they change or delete the member row.
 */
package io.v.nutz.jdh.controller.zzjg;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.jdh.model.zzjg.Jdh_zxwyh;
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
@At("/platform/jdh/zzjg/zxwyh")
@Ok("json:full")
public class JdhZxwyhController {

    //执行委员会主任
    private static final String ZXWYH_ZR_ROLE_ID = "9198553383294ba7ba3f27be184d15fc";
    //执行委员会副主任
    private static final String ZXWYH_FZR_ROLE_ID = "b9e9bf91c7c24101902e786d0a33e47d";
    //执行委员会委员
    private static final String ZXWYH_WY_ROLE_ID = "33b76a43a6ca4c48be7f3ab0656b3a98";

    @Inject
    private BaseService baseService;

    /**
     * Turns an sf level into a role id: 1 gives ZXWYH_WY_ROLE_ID, 2 gives ZXWYH_FZR_ROLE_ID, 3
     * gives ZXWYH_ZR_ROLE_ID, and any other value gives null.
     */
    private String getRoleId(Integer sf) {
         if (sf==1){
            return ZXWYH_WY_ROLE_ID;
        }
        if (sf==2){
            return ZXWYH_FZR_ROLE_ID;
        }
        if (sf==3){
            return ZXWYH_ZR_ROLE_ID;
        }
        return null;
    }

    @At("")
    @Ok("re")
    @RequiresPermissions("sys.jdh.zzjg.zxwyh")
    public String index() {
        return "beetl:/platform/jdh/zzjg/zxwyh.html";
    }

    /**
     * Fills the $condition placeholder with filters and ordering, and returns the Pagination
     * wrapped in a success Result. Any exception becomes a plain error Result.
     */
    @At
    public Object pageData(Integer pageNumber,
                           Integer pageSize, String jdhid, String searchName, String searchKeyword, String pageOrderName, String pageOrderBy) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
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
            Cnd cnd = Cnd.NEW();
            // The column name is spliced into SQL, so it is used only when it consists of letters,
            // digits, underscore and dot. For example, searchName "u.username" with keyword "li"
            // adds u.username like '%li%'.
            if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && searchName.matches("[A-Za-z0-9_.]+")) {
                cnd.and(searchName, "like", "%" + searchKeyword + "%");
            }
            if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy) && pageOrderName.matches("[A-Za-z0-9_.]+")) {
                cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
            } else {
                // Without a usable requested order, rows sort by jdh.jdhkqsj, then cy.sf, then
                // dw.name, all descending, so higher sf levels come first within one jdh.
                cnd.desc("jdh.jdhkqsj").desc("cy.sf").desc("dw.name");
            }
            // A blank jdhid lists members across every jdh record.
            if (Strings.isNotBlank(jdhid)) {
                cnd.and("cy.jdhid", "=", jdhid);
            }
            // Limits the list to the same fixed organisation id that doAdd writes and queryUser
            // excludes.
            cnd.and("cy.jgid","=","d9e2ea079038467893ea040a9772fc9b");
            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            return Result.error();
        }
    }

    /**
     * Returns at most 10 users (page 1, size 10) whose username or loginname contains the keyword
     * and who are not yet members of this organisation for the given jdhid.
     */
    @At
    public Object queryUser(String keyword, String jdhid) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\tu.id,\n" +
                    "\tu.loginname,\n" +
                    "\tu.username,\n" +
                    "\tn.NAME AS dwname \n" +
                    "FROM\n" +
                    "\tsys_user u\n" +
                    "\tLEFT JOIN sys_unit n ON n.id = u.unitid \n" +
                    "WHERE\n" +
                    "\tu.id NOT IN ( SELECT userid FROM jdh_jgcy WHERE jdhid = @jdhid AND jgid = 'd9e2ea079038467893ea040a9772fc9b' )\n" +
                    "\tand (u.username like @keyword or u.loginname like @keyword)");
            sql.setParam("keyword", "%" + keyword + "%");
            sql.setParam("jdhid", jdhid);
            Pagination pagination = baseService.listPage(1, 10, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    @Aop(value = "txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.zxwyh")
    public Object doAdd(@Param("::user") List<NutMap> userMapList, String jdhid) {
        try {
            for (NutMap userMap : userMapList) {
                Jdh_zxwyh zxwyh = new Jdh_zxwyh();
                zxwyh.setId(R.UU32());
                zxwyh.setUserid(userMap.getString("id"));
                zxwyh.setJgid("d9e2ea079038467893ea040a9772fc9b");
                zxwyh.setJdhid(jdhid);
                zxwyh.setSf(1);
                // Jdh_zxwyh is written to jdh_jgcy, the table that pageData reads.
                baseService.insert("jdh_jgcy", Chain.from(zxwyh));
                Sys_user_role userRole = new Sys_user_role();
                userRole.setUserId(userMap.getString("id"));
                //执行委员会委员
                userRole.setRoleId(ZXWYH_WY_ROLE_ID);
                userRole.setJdhid(jdhid);
                userRole.setJgid("d9e2ea079038467893ea040a9772fc9b");
                baseService.insert("sys_user_role", Chain.from(userRole));
            }
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }
    }

    @At
    @RequiresPermissions("sys.jdh.zzjg.zxwyh")
    public Object updateSf(String id, Integer sf) {
        try {
            Record fetch = baseService.dao().fetch("jdh_jgcy", Cnd.where("id", "=", id));

            Chain surChain = Chain.make("roleid", getRoleId(sf));
            // The old role row is matched by old role, jdhid and userid only.
            Cnd surCnd = Cnd.where("roleid", "=", getRoleId(fetch.getInt("sf")))
                    .and("jdhid", "=", fetch.getString("jdhid"))
                    .and("userid", "=", fetch.getString("userid"));
            baseService.update("sys_user_role", surChain, surCnd);

            Chain chain = Chain.make("sf", sf);
            baseService.update("jdh_jgcy", chain, Cnd.where("id", "=", id));
            return Result.success("修改成功！");
        } catch (Exception e) {
            return Result.error("修改失败！");
        }
    }
    @At
    @Aop(value = "txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("sys.jdh.zzjg.zxwyh")
    public Object doDelete(String id) {
        try {
            // The role row goes first, because finding it needs the userid, jdhid and sf held in
            // the member row that is deleted next.
            Record fetch = baseService.dao().fetch("jdh_jgcy", Cnd.where("id", "=", id));
            baseService.clear("sys_user_role", Cnd.where("userid", "=", fetch.getString("userid"))
                    .and("jdhid","=",fetch.getString("jdhid"))
                    .and("roleid","=",getRoleId(fetch.getInt("sf"))));
            baseService.clear("jdh_jgcy",Cnd.where("id","=",id));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }
    }
}
