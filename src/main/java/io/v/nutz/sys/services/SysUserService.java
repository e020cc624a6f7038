/*
 * CRUD service for Sys_user rows over the injected Dao, plus two calls that empty the ShiroRealm's
 * cached roles and permissions so that the next authorization check reloads them from the
 * database.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user;
import io.v.nutz.sys.shiro.ShiroRealm;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysUserService extends ViService<Sys_user> {

    @Inject
    private ShiroRealm shiroRealm;

    public SysUserService(Dao dao) {
        super(dao);
    }

    /**
     * 清除全部用户已缓存的角色与权限
     */
    public void clearCache() {
        shiroRealm.clearAuthorizationCache();
    }

    /**
     * 清除某个用户已缓存的角色与权限（缓存按登录主体保存，这里一并清除）
     */
    public void deleteCache(String userId) {
        shiroRealm.clearAuthorizationCache();
    }
}
