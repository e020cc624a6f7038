/*
 * All operations of this dictionary service come from ViService over Sys_dict, with the dao bean
 * injected through the constructor.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_dict;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysDictService extends ViService<Sys_dict> {

    public SysDictService(Dao dao) {
        super(dao);
    }
}
