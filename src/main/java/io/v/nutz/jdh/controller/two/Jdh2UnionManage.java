/*
 * Maps the second-level union management page to its beetl template, reachable only with the
 * sys.organization.unionMange.level2 permission; it has no data endpoints.
 */
package io.v.nutz.jdh.controller.two;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/jdh2/unionManage")
@Ok("json:full")
public class Jdh2UnionManage {

    @At("")
    @Ok("beetl:/platform/jdh/two/unionManage.html")
    @RequiresPermissions("sys.organization.unionMange.level2")
    public void index() {
    }

}
