/*
 * Reads the logged-in user's union and unit from the Shiro principal, and answers menu-icon and
 * managed-union queries from the database.
 */
package io.v.nutz.base.utils;

import io.v.nutz.syr.UnionUnitUtil;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.Sys_unit;
import io.v.nutz.util.ShiroUtil;

import java.util.List;
import java.util.stream.Collectors;

import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.entity.Record;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.Mvcs;

/**
 * 当前登录用户的单位、工会，以及菜单图标和所管理工会
 */
@IocBean
public class Vi {

    @Inject
    private Dao dao;

    @Inject
    private UnionUnitUtil unionUnitUtil;

    public static Sys_union getUnion() {
        return (Sys_union) ShiroUtil.getPrincipalProperty("union");
    }

    public static String getUnionId() {
        Sys_union union = getUnion();
        return union == null ? null : union.getId();
    }

    public static Sys_unit getUnit() {
        // Static, so it takes the dao bean from the current MVC Ioc instead of the injected field.
        // The unit id comes from the principal's unitid property.
        return Mvcs.getIoc().get(Dao.class, "dao").fetch(Sys_unit.class, (String) ShiroUtil.getPrincipalProperty("unitid"));
    }

    /**
     * 菜单链接对应的图标
     */
    public String getIconByPath(String href) {
        Record menu = dao.fetch("sys_menu", Cnd.where("href", "=", href));
        // Returns null when no sys_menu row has this href.
        return menu == null ? null : menu.getString("icon");
    }

    /**
     * 所管理工会 id 拼成的 SQL 列表，如 'a','b'；没有时为 ''
     */
    public String getMangeUnionStr() {
        List<String> unionIds = unionUnitUtil.getUnionList();
        // Example: ids a and b give 'a','b'. An empty list gives '' so that an IN clause built
        // from the result is still valid SQL.
        return unionIds.isEmpty() ? "''" : unionIds.stream().map(id -> "'" + id + "'").collect(Collectors.joining(","));
    }
}
