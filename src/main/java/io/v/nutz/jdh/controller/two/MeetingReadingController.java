package io.v.nutz.jdh.controller.two;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

/**
 * 会议查询
 *
 */
@IocBean
@Ok("json:full")
@At("/platform/jdh/level2/reading")
@RequiresAuthentication
public class MeetingReadingController {


    /**
     * 会议查询页面
     */
    @At("")
    @Ok("beetl:/platform/jdh/two/reading.html")
    @RequiresPermissions("jdh.level2.reading")
    public void index() {

    }
}
