/*
 * Static helpers over the current Shiro subject: role checks, and reading a property of the
 * signed-in Sys_user principal.
 */
package io.v.nutz.util;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Mirror;

/**
 * 当前登录用户的角色判断与属性读取
 */
@IocBean
public class ShiroUtil {

    public static boolean hasRole(String role) {
        return SecurityUtils.getSubject().hasRole(role);
    }

    /**
     * 任一参数可以是逗号分隔的多个角色代码，满足其一即返回 true
     */
    public static boolean hasAnyRoles(String... roles) {
        Subject subject = SecurityUtils.getSubject();
        // Example: hasAnyRoles("admin, gh", "dbt") checks admin, gh and dbt in turn and stops at
        // the first hit; with no arguments the answer is false.
        for (String group : roles) {
            for (String role : group.split(",")) {
                if (subject.hasRole(role.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 登录用户（Sys_user）的属性，如 id、username、unitid、union
     */
    public static Object getPrincipalProperty(String name) {
        Object principal = SecurityUtils.getSubject().getPrincipal();
        // The value is read by field or getter through Mirror.
        return principal == null ? null : Mirror.me(principal).getValue(principal, name);
    }
}
