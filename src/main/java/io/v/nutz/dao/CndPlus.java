/*
 * Adds a condition builder whose and-step is dropped when the value is missing.
 */
package io.v.nutz.dao;

import org.nutz.dao.Cnd;
import org.nutz.lang.Strings;

/**
 * Cnd 的扩展：值为空时跳过的条件
 */
public class CndPlus extends Cnd {

    public static CndPlus create() {
        return new CndPlus();
    }

    /**
     * 值为 null 或空白字符串时不加这个条件
     */
    public CndPlus andExcludeEmpty(String name, String op, Object value) {
        // Only null and blank text are skipped. 0, false or an empty collection still add a
        // condition.
        if (value != null && !(value instanceof CharSequence && Strings.isBlank((CharSequence) value))) {
            and(name, op, value);
        }
        return this;
    }
}
