/*
 * 登录替身：代替学校统一身份认证，仅以 sys_user 的工号（loginname）和密码登录。
 * Stand-in for the campus single sign-on; README names it and the seeded administrator.
 */
package io.v.nutz.sys.controllers;

import cn.wizzer.framework.base.Result;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;

@IocBean
@At("/platform/login")
@Ok("json:full")
public class LoginController {

    /**
     * Hands the posted loginname and password to Shiro's current Subject. Success or failure comes
     * back as a Result, which the class-level json:full view serializes.
     */
    @At
    @POST
    public Object doLogin(String loginname, String password) {
        try {
            SecurityUtils.getSubject().login(new UsernamePasswordToken(loginname, password));
            return Result.success();
        } catch (AuthenticationException e) {
            // Any AuthenticationException, whether from an unknown user or a wrong password, gives
            // this same message, so the two cases look alike to the client.
            return Result.error("用户名或密码错误");
        }
    }

    @At
    public Object logout() {
        SecurityUtils.getSubject().logout();
        return Result.success();
    }
}
