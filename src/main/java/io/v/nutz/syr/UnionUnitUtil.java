/*
 * Returns the union ids held by the logged-in user under one fixed role.
 */
package io.v.nutz.syr;

import io.v.nutz.util.ShiroUtil;

import java.util.Arrays;
import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class UnionUnitUtil {

    /**
     * 分工会管理员角色
     */
    private static final String FGH_ADMIN_ROLE_ID = "5d342e614e9a48288d50154bcdcc75d3";

    @Inject
    private Dao dao;

    /**
     * 当前用户作为分工会管理员所管理的工会 id
     */
    public List<String> getUnionList() {
        // The user id comes from the current Shiro principal. DISTINCT collapses repeated role
        // rows, and rows without a unionid are skipped.
        Sql sql = Sqls.create("SELECT DISTINCT unionid FROM sys_user_role WHERE userId = @userId AND roleId = @roleId AND unionid IS NOT NULL")
                .setParam("userId", ShiroUtil.getPrincipalProperty("id")).setParam("roleId", FGH_ADMIN_ROLE_ID);
        sql.setCallback(Sqls.callback.strs());
        dao.execute(sql);
        // Arrays.asList returns a fixed-size list, so callers cannot add to it or remove from it.
        return Arrays.asList(sql.getObject(String[].class));
    }
}
