/*
 * Wraps a parallel stream behind an injectable bean.
 */
package io.v.nutz.service;

import java.util.List;
import java.util.function.Consumer;

import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 并行处理列表
 */
@IocBean
public class AsyncService {

    /**
     * 对列表中每一项并行执行 consumer，全部执行完才返回
     */
    public void exe2(List<?> list, Consumer<Object> consumer) {
        // Items run on the common fork-join pool in no fixed order, so consumer must handle
        // concurrent calls; an exception it throws reaches the caller.
        list.parallelStream().forEach(consumer);
    }
}
