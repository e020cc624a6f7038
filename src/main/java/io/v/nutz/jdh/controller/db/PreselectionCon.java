/*
 * Lets the signed-in user nominate themselves as a delegate. doAdd saves the self-nomination
 * fields to their user record and inserts a delegate row with status 1, filled from their unit and
 * union. getdb counts the rows already held by that user for one congress. Both take the user id
 * from the Shiro principal rather than the request.
 */
package io.v.nutz.jdh.controller.db;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.services.SysUserService;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.FieldFilter;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/jdh/db/preselection")
@Ok("json:full")
public class PreselectionCon {

    @Inject("Jdh_db")
    private ViService<Jdh_db> jdh_dbViService;

    @Inject
    private SysUserService userService;

    @At("")
    @Ok("beetl:/platform/jdh/db/preselection.html")
    @RequiresPermissions("sys.jdh.db.preselection")
    public void index() {
    }

    @At
    @ViReturn
    public Object doAdd(@Param("jdh_db") Jdh_db jdh_db,
                        @Param("user") Sys_user user

    ) {
        // The posted user id is replaced with the principal's, so only the caller's own record is
        // updated.
        String id = ShiroUtil.getPrincipalProperty("id").toString();
        user.setId(id);
        // 只更新自荐表填写的个人信息
        userService.dao().update(user, FieldFilter.create(Sys_user.class, "^(sex|birthday|nation|education|political|mobile|jobTitle|position|vita)$", true));
        // This runs after the update, using the same id.
        userService.deleteCache(user.getId());
        String unitid = ShiroUtil.getPrincipalProperty("unitid").toString();
        String unionId = Vi.getUnionId();
        String unionname = Vi.getUnion().getUnionname();
        jdh_db.setDbid(id);
        jdh_db.setDbunitid(unitid);
        jdh_db.setDbunitname(Vi.getUnit().getName());
        jdh_db.setDbfghid(unionId);
        jdh_db.setDbfghname(unionname);
        // Status 1 keeps the row out of the delegate list, which shows only status 2.
        jdh_db.setDbzt(1);
        jdh_dbViService.insert(jdh_db);
        return null;
    }

    @At
    @ViReturn
    public Object getdb(String jdhid) {
        String id = ShiroUtil.getPrincipalProperty("id").toString();
        Sql sql = Sqls.create("SELECT COUNT(*) num FROM `jdh_db` WHERE dbid=@dbid and jdhid=@jdhid\n");
        sql.setParam("dbid", id);
        sql.setParam("jdhid", jdhid);
        // Counts the caller's rows for this congress. A nonzero result means they already hold a
        // row there.
        return jdh_dbViService.count(sql);
    }

}
