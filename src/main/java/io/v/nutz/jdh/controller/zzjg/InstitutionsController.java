/*
 * Renders the institutions page under a permission check; with the re view, the returned string
 * names the Beetl template.
 */
package io.v.nutz.jdh.controller.zzjg;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/jdh/zzjg/institutions")
@Ok("json:full")
public class InstitutionsController {

    @At("")
    @Ok("re")
    @RequiresPermissions("sys.jdh.zzjg.institutions")
    public String index() {
        return "beetl:/platform/jdh/zzjg/institutions.html";
    }

}
