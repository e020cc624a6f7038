/*
 * Renders the gzzl management page: a request to /platform/jdh/gzzlgl, allowed only with the
 * sys.jdh.gzzl.gl permission, returns the zlgl.html Beetl template instead of the class-level JSON
 * default.
 */
package io.v.nutz.jdh.controller.gzzl;

import cn.wizzer.framework.base.service.BaseService;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/jdh/gzzlgl")
@Ok("json:full")
public class JdhGzzlglController {
	@Inject
    private  BaseService baseService;
	
	@RequiresPermissions("sys.jdh.gzzl.gl")
    @At("")
    @Ok("beetl:/platform/jdh/gzzl/zlgl.html")
    public void index() {
    }
	
}
