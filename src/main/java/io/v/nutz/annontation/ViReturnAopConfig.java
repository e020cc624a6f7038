/*
 * Wraps each method marked @ViReturn in one interceptor that turns its return value, or any error
 * it throws, into a Result.
 */
package io.v.nutz.annontation;

import cn.wizzer.framework.base.Result;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.nutz.aop.MethodInterceptor;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.aop.SimpleAopMaker;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.log.Log;
import org.nutz.log.Logs;

@IocBean(name = "$aop_viReturn")
public class ViReturnAopConfig extends SimpleAopMaker<ViReturn> {

    private static final Log log = Logs.get();

    public List<? extends MethodInterceptor> makeIt(ViReturn viReturn, Method method, Ioc ioc) {
        return Collections.singletonList(chain -> {
            try {
                chain.doChain();
                Object re = chain.getReturn();
                // Example: null gives Result.success(), a returned Result passes through
                // unchanged, and any other value v gives Result.success(v).
                chain.setReturnValue(re == null ? Result.success() : re instanceof Result ? re : Result.success(re));
            } catch (Throwable e) {
                // Unwrapping reaches the underlying cause, so its message is the one sent. A null
                // message becomes the text null through String.valueOf. The error is not rethrown,
                // so the caller receives a normal Result.
                Throwable cause = Lang.unwrapThrow(e);
                log.warn("action failed: " + method.getName(), cause);
                chain.setReturnValue(Result.error(String.valueOf(cause.getMessage())));
            }
        });
    }
}
