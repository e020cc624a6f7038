/*
 * Shiro action filter that checks Shiro authorization annotations before an action runs, and
 * answers a failed check with a bare HTTP status instead of a page.
 */
package io.v.nutz.sys.shiro;

import java.lang.annotation.Annotation;

import org.apache.shiro.aop.AnnotationResolver;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.nutz.integration.shiro.ShiroActionFilter;
import org.nutz.lang.Mirror;
import org.nutz.mvc.ActionContext;
import org.nutz.mvc.View;
import org.nutz.mvc.view.HttpStatusView;

/**
 * 在入口方法上执行 Shiro 注解：未登录回 401，无权限回 403。
 * 类上的注解按模块的原类查找，所以经 Aop 代理的模块也生效。
 */
public class ShiroAnnotationFilter extends ShiroActionFilter {

    public ShiroAnnotationFilter() {
        // A method annotation wins over a class one; the class hierarchy is searched only when the
        // method has none.
        AnnotationResolver resolver = (mi, type) -> {
            Annotation annotation = mi.getMethod().getAnnotation(type);
            return annotation != null ? annotation : Mirror.getAnnotationDeep(mi.getThis().getClass(), type);
        };
        // Every inherited annotation interceptor gets this same resolver, so each kind of Shiro
        // annotation is looked up the same way.
        getMethodInterceptors().forEach(interceptor -> interceptor.setResolver(resolver));
    }

    @Override
    protected View whenAuthFail(ActionContext ctx, AuthorizationException e) {
        return new HttpStatusView(e instanceof UnauthenticatedException ? 401 : 403);
    }
}
