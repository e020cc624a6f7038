/*
 * Handles entry of jdh_jdh2 records. doAdd creates a record in state 1, which puts it on the
 * review page of Jdh2HyshController, while pageData, doEdit and doDelete list, change and remove
 * records. getUnionList supplies the unions a user may pick: all of them for sysadmin, and
 * otherwise only those where the user holds a fixed role in sys_user_role. For non-admins, the
 * listing scope comes from Vi.getMangeUnionStr() instead of that subquery.
 */
package io.v.nutz.jdh.controller.two;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.Vi;
import io.v.nutz.jdh.model.two.Jdh_jdj2;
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
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@Ok("json:full")
@At("/platfotm/jdh/jdh2/hysq")
public class Jdh2HysqController {

    @Inject
    private ShiroUtil shiroUtil;
    @Inject
    private BaseService baseService;
    @Inject
    private Vi vi;

    @At("")
    @Ok("beetl:/platform/jdh/jdh2/hysq.html")
    @RequiresPermissions("jdh.jdh2.hysq")
    public void index() {
    }

    @At
    @RequiresAuthentication
    public Object getUnionList() {
        try {
            Cnd cnd = Cnd.NEW();
            // non-admins only see the unions they manage
            if (!ShiroUtil.hasRole("sysadmin")) {
                cnd.and(new Static("id in (select unionid from sys_user_role sur where sur.userid = '" +
                        ShiroUtil.getPrincipalProperty("id") + "' and roleid = '5d342e614e9a48288d50154bcdcc75d3')"));
            }
            // Querying by table name returns generic rows of sys_union rather than entity objects.
            return Result.success().addData(baseService.dao().query("sys_union", cnd));
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @RequiresAuthentication
    public Object doAdd(Jdh_jdj2 jdh2) {
        try {
            // A fresh id from R.UU32() replaces any id sent by the client.
            jdh2.setId(R.UU32());
            // If the principal has no username, toString() throws and the catch returns an error
            // before anything is inserted.
            jdh2.setTbrname(ShiroUtil.getPrincipalProperty("username").toString());
            jdh2.setShzt(1);
            // Chain.from turns the bound object's fields into the columns of the inserted row.
            baseService.insert("jdh_jdh2", Chain.from(jdh2));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @RequiresAuthentication
    public Object pageData(Integer pageNumber, Integer pageSize, String hyname, Integer shzt, String fghid) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\txx.*,\n" +
                    "\tgh.unionname \n" +
                    "FROM\n" +
                    "\t`jdh_jdh2` xx\n" +
                    "\tLEFT JOIN sys_union gh ON gh.id = xx.fghid $condition");
            Cnd cnd = Cnd.NEW();

            // The scope is on gh.id, so for non-admins, records whose fghid matches no union drop
            // out, because the LEFT JOIN leaves gh.id null.
            if (!ShiroUtil.hasAnyRoles("sysadmin")) {
                cnd.and("gh.id", "in", vi.getMangeUnionStr());
            }

            if (Strings.isNotBlank(hyname)) {
                cnd.and("xx.hyname", "like", "%" + hyname + "%");
            }
            if (Strings.isNotBlank(fghid)) {
                cnd.and("xx.fghid", "=", fghid);
            }
            // Unlike the review and results pages, no state is forced here, so records in every
            // state are listed.
            if (shzt != null) {
                cnd.and("xx.shzt", "=", shzt);
            }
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
    public Object doDelete(String id) {
        try {
            baseService.clear("jdh_jdh2", Cnd.where("id", "=", id));
            // Child rows in jdh_jdh2_hyjl point at the record through hyid and are removed with it
            // in a second statement.
            baseService.clear("jdh_jdh2_hyjl", Cnd.where("hyid", "=", id));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @RequiresAuthentication
    public Object doEdit(Jdh_jdj2 jdh2) {
        try {
            // Rows are matched on the bound id, so the client must send the id of an existing
            // record.
            baseService.update("jdh_jdh2", Chain.from(jdh2), Cnd.where("id", "=", jdh2.getId()));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

}
