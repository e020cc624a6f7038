/*
 * Copies sys_config into Globals.MyConfig when the IoC container builds this bean, because create
 * names init as its startup call.
 */
package io.v.nutz.sys.services;

import io.v.nutz.web.commons.base.Globals;

import org.nutz.dao.Dao;
import org.nutz.dao.entity.Record;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(create = "init")
public class SysConfigService {

    @Inject
    private Dao dao;

    /**
     * 把 sys_config 的键值装入 Globals.MyConfig
     */
    public void init() {
        // A null condition reads every row of the table.
        for (Record record : dao.query("sys_config", null)) {
            Globals.MyConfig.put(record.getString("configKey"), record.getString("configValue"));
        }
    }
}
