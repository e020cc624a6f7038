/*
 * Aop maker that wraps each @SLog method in one interceptor; the interceptor runs the method and
 * then inserts a single sys_log row describing the call.
 */
package io.v.nutz.web.commons.slog;

import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.slog.annotation.SLog;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.dao.Chain;
import org.nutz.dao.Dao;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;
import org.nutz.lang.Times;
import org.nutz.lang.random.R;
import org.nutz.log.Log;
import org.nutz.log.Logs;

/**
 * 调用结束后把类型、标签、说明、参数与返回值（按注解选择）及操作人写入 sys_log
 */
@IocBean(name = "$aop_slog")
public class SLogAopConfig extends SimpleAopMaker<SLog> {

    private static final Log log = Logs.get();

    /**
     * Called once per annotated method, so each interceptor captures that method's own annotation
     * values.
     */
    public List<? extends MethodInterceptor> makeIt(SLog slog, Method method, Ioc ioc) {
        return Collections.singletonList(chain -> {
            try {
                chain.doChain();
            } finally {
                try {
                    // The Dao is looked up on every call. Arguments and return value are turned
                    // into compact JSON only when the annotation asks for them, and username is
                    // null when no one is signed in.
                    ioc.get(Dao.class, "dao").insert("sys_log", Chain.make("id", R.UU32())
                            .add("type", slog.type())
                            .add("tag", slog.tag())
                            .add("msg", slog.msg())
                            .add("param", slog.param() ? Json.toJson(chain.getArgs(), JsonFormat.compact()) : null)
                            .add("result", slog.result() ? Json.toJson(chain.getReturn(), JsonFormat.compact()) : null)
                            .add("username", ShiroUtil.getPrincipalProperty("username"))
                            .add("createAt", Times.sDT(Times.now())));
                } catch (Exception e) {
                    // A failed insert only logs a warning, so it does not replace the method's
                    // result or its exception.
                    log.warn("fail to write sys_log", e);
                }
            }
        });
    }
}
