/*
 * Serves one page and several JSON endpoints for the jdh_db2 table. Each jdh_db2 row links a user
 * to a jdh record within a union and carries a fixed role id. pageData lists those links joined to
 * user and jdh_jdhxx2 details. getJdhList and queryNotUser return the candidate jdh records and
 * the users not yet linked to one. doAdd and doDelete write or remove each link together with a
 * matching sys_user_role row, then clear the user service cache so role lookups reflect the
 * change.
 */
package io.v.nutz.jdh.controller.two;

import cn.wizzer.framework.base.service.BaseService;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.jdh.model.two.Jdh_db2;
import io.v.nutz.jdh.model.two.Jdh_jdhxx2;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.sys.services.SysUserService;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.trans.Trans;

@IocBean
@At("/platfotm/jdh/jdh2/dbgl")
@Ok("json:full")
public class Jdh2DbController {
    @Inject
    private BaseService baseService;
    @Inject
    private SysUserService sysUserService;

    @At("")
    @Ok("beetl:/platform/jdh/two/dbgl.html")
    @RequiresPermissions("jdh.jdh2.dbgl")
    public void index() {
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object pageData(String unionid, String jdhid, PageForm page) {
        // Optional filters collect here and are spliced into the $condition placeholder at
        // setCondition; with no filters only the ORDER BY is added.
        Cnd cnd = Cnd.NEW();
        Sql sql = Sqls.create("SELECT\n" +
                "\tdb.*,\n" +
                "\tu.loginname,\n" +
                "\tu.username,\n" +
                "\tu.sex,\n" +
                "\tu.mobile,\n" +
                "\tu.unionname,\n" +
                "\tu.unitname,\n" +
                "\txx.jdhallname\n" +
                "FROM\n" +
                "\t`jdh_db2` db\n" +
                "\tLEFT JOIN `user` u ON db.userid = u.id\n" +
                "\tLEFT JOIN jdh_jdhxx2 xx ON xx.id = db.jdhid\n" +
                "\t$condition\n");
        if (Strings.isNotBlank(unionid)) cnd.and("db.unionid", "=", unionid);
        if (Strings.isNotBlank(jdhid)) cnd.and("db.jdhid", "=", jdhid);
        // The search column is used as SQL text, so it must first pass isColumnName; the keyword
        // is wrapped for a substring match, e.g. searchName "u.username" with keyword "li" gives
        // u.username like '%li%'.
        if (Strings.isNotBlank(page.getSearchName()) && isColumnName(page.getSearchName())
                && Strings.isNotBlank(page.getSearchKeyword()))
            cnd.and(page.getSearchName(), "like", "%" + page.getSearchKeyword() + "%");
        cnd.desc("u.unitid");
        sql.setCondition(cnd);
        // Paging comes from the PageForm, and the count and page slicing are done by listPage over
        // the same SQL.
        return baseService.listPage(page.getPageNumber(), page.getPageSize(), sql);
    }

    /**
     * Accepts a bare identifier or one table-qualified identifier, e.g. "loginname" or "db.jdhid"
     * pass, while "u.name desc" or "a.b.c" fail because spaces and a second dot do not match.
     */
    private static boolean isColumnName(String name) {
        return name.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
    }

    @At
    @RequiresAuthentication
    public Object getJdhList(String unionid) {
        Cnd cnd = Cnd.NEW();
        if (Strings.isNotBlank(unionid)) cnd.and("unionid", "=", unionid);
        // Only rows with jdhkqzt = 1 are returned, newest jdhcjsj first; unionid narrows the list
        // only when given.
        cnd.and("jdhkqzt", "=", 1);
        cnd.desc("jdhcjsj");
        return baseService.dao().query(Jdh_jdhxx2.class, cnd);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object queryNotUser(String jdhid, String unionid, String keyword) {
        // The NOT IN subquery drops users already linked to this jdh in this union, and the same
        // keyword is matched against both username and loginname.
        Sql sql = Sqls.create(
                "SELECT\n" +
                "\tu.id,\n" +
                "\tu.username,\n" +
                "\tu.loginname,\n" +
                "\tu.unitname,\n" +
                "\tu.unitid,\n" +
                "\tu.unionname,\n" +
                "\tu.unionid\n" +
                "FROM\n" +
                "\t`user` u\n" +
                "WHERE\n" +
                "\tu.id NOT IN ( SELECT userid FROM jdh_db2 WHERE unionid = @unionid AND jdhid = @jdhid )\n" +
                "\tAND u.unionid = @unionid\n" +
                "\tAND (u.username like @keyword or u.loginname LIKE @keyword)\n")
                .setParam("unionid", unionid).setParam("jdhid", jdhid).setParam("keyword", "%" + keyword + "%");
        // Only the first page of 20 matches is returned, with no paging parameters from the
        // caller.
        return baseService.listPage(1, 20, sql);
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doAdd(String jdhid, String unionid, String[] userList) {
        // All inserts for every user in userList run in one transaction, so a failure on any
        // insert leaves none of the links or role rows written.
        Trans.exec(() -> {
            for (String u : userList) {
                Jdh_db2 jdh_db2 = new Jdh_db2();
                jdh_db2.setId(R.UU32());
                jdh_db2.setJdhid(jdhid);
                jdh_db2.setUnionid(unionid);
                jdh_db2.setUserid(u);
                // The same fixed role id goes on both the link and the sys_user_role row; doDelete
                // finds the role row by this id, so the two values must stay equal.
                jdh_db2.setRoleid("05e7a279f4274a1eb3a81adb5f8c2454");
                baseService.insert(jdh_db2);
                Sys_user_role user_role = new Sys_user_role();
                user_role.setUserId(u);
                user_role.setRoleId("05e7a279f4274a1eb3a81adb5f8c2454");
                user_role.setUnionid(unionid);
                user_role.setJdhid(jdhid);
                baseService.insert(user_role);
            }
            // Cleared after all inserts so cached user roles are rebuilt from the new rows.
            sysUserService.clearCache();
        });
        return null;
    }

    @At
    @ViReturn
    @RequiresAuthentication
    public Object doDelete(String id, String userid, String jdhid) {
        Trans.exec(() -> {
            // The link is removed by its own id, but the role row below is matched by userid, the
            // fixed role id and jdhid, so the caller must pass the userid and jdhid of that same
            // link; unionid is not part of the match.
            baseService.clear("jdh_db2", Cnd.where("id", "=", id));
            baseService.clear("sys_user_role",
                    Cnd.where("userid", "=", userid).and("roleid", "=", "05e7a279f4274a1eb3a81adb5f8c2454").and("jdhid", "=", jdhid));
            sysUserService.clearCache();
        });
        return null;
    }
}
