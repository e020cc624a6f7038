/*
 * Manages jdh_jdhxx2 sessions, each identified by jdhjs, jdhcs and a union, together with their
 * delegates in jdh_db2 and the matching sys_user_role rows. doAdd rejects a duplicate session or a
 * second session in the same year for a union. It then inserts inside a transaction and can copy
 * delegates from the preceding session, found with getCs. doAdd and doDelete change role rows and
 * then call SysUserService.clearCache(), while pageData, jdhztChange and editDo touch only
 * jdh_jdhxx2.
 */
package io.v.nutz.jdh.controller.two;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.jdh.model.two.Jdh_db2;
import io.v.nutz.jdh.model.two.Jdh_jdhxx2;
import io.v.nutz.sys.models.Sys_user_role;
import io.v.nutz.sys.services.SysUserService;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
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

/**
 * 教代会管理
 */
@IocBean
@At("/platform/jdh2/cb/jcgl")
@Ok("json:full")
public class Jdh2jcglController {

    @Inject
    private BaseService baseService;

    @Inject
    private Vi vi;

    @Inject
    private SysUserService sysUserService;

    @At("")
    @Ok("beetl:/platform/jdh/two/jcgl.html")
    @RequiresPermissions("sys.jdh2.cb.jcgl")
    public void index() {
    }

    @At
    @RequiresAuthentication
    public Object pageData(Integer pageNumnber, Integer pageSize, Integer searchYear, String jdhjs, String jdhcs, final String pageOrderName, final String pageOrderBy, final String unionid) {
        try {
            Cnd cnd = Cnd.NEW();
            Sql sql = Sqls.create("SELECT\n" +
                    "\txx.*,\n" +
                    "\tun.unionname\n" +
                    "FROM\n" +
                    "\tjdh_jdhxx2 xx\n" +
                    "\tLEFT JOIN sys_union un ON xx.unionid = un.id\n" +
                    "\t$condition\n");

            if (searchYear != null) {
                cnd.and("xx.jdhnf", "=", searchYear);
            }
            if (Strings.isNotBlank(unionid)) {
                cnd.and("xx.unionid", "=", unionid);
            }
            if (Strings.isNotBlank(jdhjs)) {
                cnd.and("xx.jdhjs", "=", jdhjs);
            }
            if (Strings.isNotBlank(jdhcs)) {
                cnd.and("xx.jdhcs", "=", jdhcs);
            }
            // The pattern admits a column name with at most one qualifier, such as jdhnf or
            // xx.jdhnf; anything else, like 'xx.jdhnf desc', falls back to the default order.
            if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy)
                    && pageOrderName.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?")) {
                cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
            } else {
                // The default order puts the newest year first, then sorts by union name
                // ascending.
                cnd.desc("xx.jdhnf").asc("un.unionname");
            }

            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumnber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            // The exception is dropped without logging, and the client only sees an error Result.
            return Result.error();
        }
    }

    @At
    @RequiresAuthentication
    public Object doAdd(Jdh_jdhxx2 jdhxx2, boolean isExtend) {
        // Both counts run before either check, and the session check is reported first when both
        // match.
        int count = baseService.count("jdh_jdhxx2", Cnd.where("jdhjs", "=", jdhxx2.getJdhjs()).and("jdhcs", "=", jdhxx2.getJdhcs()).and("unionid", "=", jdhxx2.getUnionid()));
        int yearCount = baseService.count("jdh_jdhxx2", Cnd.where("jdhnf", "=", jdhxx2.getJdhnf()).and("unionid", "=", jdhxx2.getUnionid()));
        if (count > 0) {
            return Result.error().addMsg("当前届次的教代会已存在，无法重复创建！");
        }
        if (yearCount > 0) {
            return Result.error().addMsg("一年只能创建一次教代会！");
        }

        // Trans.exec runs the inserts in one transaction; there is no catch, so a failure rolls
        // them back and leaves doAdd as an exception.
        Trans.exec(() -> {
            jdhxx2.setId(R.UU32());
            jdhxx2.setJdhkqzt(true);
            jdhxx2.setJdhcjsj(DateUtil.getDate());
            // For example, jdhjs 三 and jdhcs 二 give 三届二次教代会.
            jdhxx2.setJdhallname(jdhxx2.getJdhjs() + "届" + jdhxx2.getJdhcs() + "次教代会");
            baseService.insert("jdh_jdhxx2", Chain.from(jdhxx2));

            // copy the delegates of the previous session into the new one
            if (isExtend) {
                // The preceding session has the same jdhjs and the jdhcs returned by getCs. For
                // jdhcs 三 it looks up 二, while for 一 getCs returns an empty string, so only a row
                // with an empty jdhcs would match.
                List<Jdh_jdhxx2> preJdhxx2List = baseService.dao().query(Jdh_jdhxx2.class, Cnd.where("jdhjs", "=", jdhxx2.getJdhjs()).and("jdhcs", "=", getCs(jdhxx2.getJdhcs())).and("unionid", "=", jdhxx2.getUnionid()));
                if (preJdhxx2List.size() > 0) {
                    // Only the first matching session is copied from.
                    String jdhidold = preJdhxx2List.get(0).getId();
                    List<Jdh_db2> db2s = baseService.dao().query(Jdh_db2.class, Cnd.where("jdhid", "=", jdhidold));
                    for (Jdh_db2 db2 : db2s) {
                        // A new id makes each delegate a new row, leaving the old session's
                        // delegates in place.
                        db2.setId(R.UU32());
                        db2.setJdhid(jdhxx2.getId());
                        baseService.insert(db2);
                        // Each copied delegate gets a sys_user_role row tied to the new session
                        // through jdhid, which doDelete later removes.
                        Sys_user_role user_role = new Sys_user_role();
                        user_role.setUserId(db2.getUserid());
                        user_role.setRoleId(db2.getRoleid());
                        user_role.setUnionid(db2.getUnionid());
                        user_role.setJdhid(jdhxx2.getId());
                        baseService.insert(user_role);
                    }
                }
            }
        });
        // This is reached only after Trans.exec returns without error, so the cache is cleared
        // once the role rows exist.
        sysUserService.clearCache();
        return Result.success().addMsg("教代会创建成功！");
    }

    @At
    @RequiresAuthentication
    public Object doDelete(String id) {
        // The session, its delegates and their role rows are deleted together or not at all.
        Trans.exec(() -> {
            baseService.clear("jdh_jdhxx2", Cnd.where("id", "=", id));
            baseService.clear("jdh_db2", Cnd.where("jdhid", "=", id));
            baseService.clear("sys_user_role", Cnd.where("jdhid", "=", id));
        });
        sysUserService.clearCache();
        return Result.success();
    }

    @At
    @RequiresAuthentication
    public Object jdhztChange(String id, boolean status) {
        try {
            // The stored value is the negation of status, so status true sets jdhkqzt to false.
            baseService.update("jdh_jdhxx2", Chain.make("jdhkqzt", !status), Cnd.where("id", "=", id));
            return Result.success();
        } catch (Exception e) {
            return Result.error();
        }
    }

    @At
    @RequiresAuthentication
    public Object editDo(Jdh_jdhxx2 jdhxx2) {
        try {
            // Each edit resets jdhcjsj to the current date and rebuilds the full name from jdhjs
            // and jdhcs.
            jdhxx2.setJdhcjsj(DateUtil.getDate());
            jdhxx2.setJdhallname(jdhxx2.getJdhjs() + "届" + jdhxx2.getJdhcs() + "次教代会");
            baseService.update(jdhxx2);
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    /**
     * Returns the session number preceding the given one, or an empty string if there is none.
     */
    public static String getCs(String cs) {
        // Strings are compared exactly: 二 through 五 each map down by one. 一, Arabic digits or any
        // other text give an empty string, and a null argument throws NullPointerException.
        if (cs.equals("五")) {
            return "四";
        } else if (cs.equals("四")) {
            return "三";
        } else if (cs.equals("三")) {
            return "二";
        } else if (cs.equals("二")) {
            return "一";
        } else {
            return "";
        }
    }
}
