/*
 * Registers a general ViService<Object> bean named baseService, whose constructor receives the dao
 * bean through refer:dao.
 */
package io.v.nutz.base.service;

import io.v.nutz.service.ViService;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

/**
 * 按表名操作的通用服务（IoC 名 baseService），也是 cn.wizzer 的 BaseService
 */
@IocBean(name = "baseService", args = {"refer:dao"})
public class BaseService extends ViService<Object> {

    public BaseService(Dao dao) {
        super(dao);
    }
}
