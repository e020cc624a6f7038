/*
 * Adds raw-SQL helpers to BaseServiceImpl. Each one sets a Nutz callback, runs the Sql on the
 * inherited Dao and reads the callback's result back off the Sql.
 */
package io.v.nutz.service;

import cn.wizzer.framework.base.service.BaseServiceImpl;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.modules.models.PageForm;

import java.util.List;

import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;

/**
 * 通用实体服务：在 BaseServiceImpl 之上加上按 Sql 取 Map 列表、取单条记录和按分页表单分页
 */
public class ViService<T> extends BaseServiceImpl<T> {

    public ViService(Dao dao) {
        super(dao);
    }

    /**
     * Fixes the entity type to the given class right after the base constructor runs.
     */
    public ViService(Dao dao, Class<T> entityType) {
        super(dao);
        setEntityType(entityType);
    }

    public List<NutMap> listMap(Sql sql) {
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }

    public Record fetch(Sql sql) {
        sql.setCallback(Sqls.callback.record());
        dao().execute(sql);
        return sql.getObject(Record.class);
    }

    /**
     * Forwards only the page number and size; the search fields of PageForm are not applied here.
     */
    public Pagination list(PageForm pageForm, Sql sql) {
        return listPage(pageForm.getPageNumber(), pageForm.getPageSize(), sql);
    }
}
