/*
 * Shiro realm that signs users in by login name against sys_user and loads their roles and
 * permissions from the database. Sign-in fetches the user and attaches the union of the user's
 * unit. It then hands Shiro the whole Sys_user as principal, together with the stored hash and
 * salt, which the matcher built in the constructor checks. Authorization reads that principal's id
 * and runs two queries. AuthorizingRealm caches the result, so clearAuthorizationCache has to be
 * called after role or menu changes.
 */
package io.v.nutz.sys.shiro;

import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.sys.models.Sys_unit;
import io.v.nutz.sys.models.Sys_user;

import java.util.Arrays;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.util.ByteSource;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 用户、角色（sys_role.code）与权限（sys_menu.permission 经 sys_role_menu）的 Shiro Realm。
 * 密码为 SHA-256(盐 + 密码) 迭代 1024 次的十六进制串。
 */
@IocBean(name = "shiroRealm")
public class ShiroRealm extends AuthorizingRealm {

    @Inject
    private Dao dao;

    public ShiroRealm() {
        // The matcher hashes the submitted password with the salt from doGetAuthenticationInfo
        // over 1024 iterations, then compares the result with the stored password.
        HashedCredentialsMatcher matcher = new HashedCredentialsMatcher(Sha256Hash.ALGORITHM_NAME);
        matcher.setHashIterations(1024);
        setCredentialsMatcher(matcher);
        // Only UsernamePasswordToken is accepted, which is what lets the cast in
        // doGetAuthenticationInfo hold.
        setAuthenticationTokenClass(UsernamePasswordToken.class);
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        String loginname = ((UsernamePasswordToken) token).getUsername();
        Sys_user user = dao.fetch(Sys_user.class, Cnd.where("loginname", "=", loginname));
        if (user == null) {
            throw new UnknownAccountException(loginname);
        }
        // The union is found through the unit; a user without a unit, or whose unit has no union,
        // keeps union unset.
        Sys_unit unit = user.getUnitid() == null ? null : dao.fetch(Sys_unit.class, user.getUnitid());
        if (unit != null && unit.getUnionid() != null) {
            user.setUnion(dao.fetch(Sys_union.class, unit.getUnionid()));
        }
        return new SimpleAuthenticationInfo(user, user.getPassword(), ByteSource.Util.bytes(user.getSalt()), getName());
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // Both queries key on the principal's id. DISTINCT drops duplicates when two roles share a
        // role code or menu, and null codes or permissions are skipped.
        Sys_user user = (Sys_user) principals.getPrimaryPrincipal();
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        info.addRoles(Arrays.asList(strings("SELECT DISTINCT r.code FROM sys_role r JOIN sys_user_role ur ON ur.roleId = r.id"
                + " WHERE ur.userId = @userId AND r.code IS NOT NULL", user.getId())));
        info.addStringPermissions(Arrays.asList(strings("SELECT DISTINCT m.permission FROM sys_menu m"
                + " JOIN sys_role_menu rm ON rm.menuId = m.id JOIN sys_user_role ur ON ur.roleId = rm.roleId"
                + " WHERE ur.userId = @userId AND m.permission IS NOT NULL", user.getId())));
        return info;
    }

    private String[] strings(String sqlText, String userId) {
        // Binds @userId as a parameter rather than splicing it into the text; the strs callback
        // collects the first column of every row into a String array.
        Sql sql = Sqls.create(sqlText).setParam("userId", userId);
        sql.setCallback(Sqls.callback.strs());
        dao.execute(sql);
        return sql.getObject(String[].class);
    }

    /**
     * 丢弃已缓存的角色与权限
     */
    public void clearAuthorizationCache() {
        Cache<Object, AuthorizationInfo> cache = getAuthorizationCache();
        if (cache != null) {
            cache.clear();
        }
    }
}
