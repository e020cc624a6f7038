/*
 * Offers one call that empties the authorization cache of the injected ShiroRealm; it reads and
 * writes no tables itself.
 */
package io.v.nutz.sys.services;

import io.v.nutz.sys.shiro.ShiroRealm;

import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean
public class SysRoleService {

    @Inject
    private ShiroRealm shiroRealm;

    /**
     * 角色分配变化后清除已缓存的角色与权限，下次鉴权时重新读取
     */
    public void clearCache() {
        shiroRealm.clearAuthorizationCache();
    }
}
