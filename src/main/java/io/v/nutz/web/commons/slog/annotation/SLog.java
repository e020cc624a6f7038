/*
 * Method annotation read at runtime by SLogAopConfig; tag must be given, while type, msg and the
 * param and result switches fall back to defaults.
 */
package io.v.nutz.web.commons.slog.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 把入口方法的调用记入 sys_log
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface SLog {

    String type() default "操作";

    String tag();

    String msg() default "";

    /**
     * 是否记录参数
     */
    boolean param() default false;

    /**
     * 是否记录返回值
     */
    boolean result() default false;
}
