/*
 * Serves the review page for records in the jdh_jdh2 table. pageData lists records still in state
 * 1, which is the state Jdh2HysqController.doAdd assigns. doSh writes the state chosen by the
 * reviewer back to one record. For users without the sysadmin role, both endpoints narrow the rows
 * to the unions they manage: pageData uses a subquery on sys_user_role and doSh uses
 * UnionUnitUtil.getUnionList(). Each failure is logged and returned as an error Result rather than
 * thrown.
 */
package io.v.nutz.jdh.controller.two;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.jdh.model.two.Jdh_jdj2;
import io.v.nutz.syr.UnionUnitUtil;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platfotm/jdh/jdh2/hysh")
public class Jdh2HyshController {

    @Inject
    private ShiroUtil shiroUtil;
    @Inject
    private BaseService baseService;
    @Inject
    private UnionUnitUtil unionUnitUtil;

    @At("")
    @Ok("re")
    @RequiresPermissions("jdh.jdh2.hysh")
    public String index() {
        // With the re view, the returned string itself names the beetl template to render.
        return "beetl:/platform/jdh/jdh2/hysh.html";
    }

    @At
    @RequiresAuthentication
    public Object pageData(Integer pageNumber, Integer pageSize, String hyname, Integer shzt, String fghid) {

        try {
            // The LEFT JOIN keeps records whose fghid matches no union, giving them a null
            // unionname; $condition is replaced by the Cnd set below.
            Sql sql = Sqls.create("SELECT\n" +
                    "\txx.*,\n" +
                    "\tgh.unionname \n" +
                    "FROM\n" +
                    "\t`jdh_jdh2` xx\n" +
                    "\tLEFT JOIN sys_union gh ON gh.id = xx.fghid $condition");
            Cnd cnd = Cnd.NEW();

            if (Strings.isNotBlank(hyname)) {
                cnd.and("xx.hyname", "like", "%" + hyname + "%");
            }
            if (Strings.isNotBlank(fghid)) {
                cnd.and("xx.fghid", "=", fghid);
            }
            // A shzt other than 1 is ANDed with the fixed shzt = 1 below, so it yields an empty
            // page.
            if (shzt != null) {
                cnd.and("xx.shzt", "=", shzt);
            }

            // non-admins only see records of the unions they manage
            if (!ShiroUtil.hasRole("sysadmin")) {
                cnd.and(new Static("xx.fghid in (select unionid from sys_user_role sur where sur.userid = '" +
                        ShiroUtil.getPrincipalProperty("id") + "' and roleid = '5d342e614e9a48288d50154bcdcc75d3')"));
            }
            // This is applied after the optional filters and for every role, so this page only
            // lists records waiting for review.
            cnd.and("xx.shzt","=",1);

            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @RequiresAuthentication
    public Object doSh(Jdh_jdj2 jdh2) {
        try {
            Cnd cnd = Cnd.where("id", "=", jdh2.getId());
            // non-admins only review records of the unions they manage
            if (!ShiroUtil.hasRole("sysadmin")) {
                cnd.and("fghid", "in", unionUnitUtil.getUnionList());
            }
            // Zero updated rows covers both an unknown id and a record outside the user's unions,
            // and both get the same message.
            if (baseService.update("jdh_jdh2", Chain.make("shzt", jdh2.getShzt()), cnd) == 0) {
                return Result.error("只能审核所管理工会的会议");
            }
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

}
