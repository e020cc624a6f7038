/*
 * Gives Sys_user_role the inherited ViService operations, with the dao bean passed to the
 * constructor by refer:dao.
 */
package io.v.nutz.sys.services;

import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_user_role;

import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.IocBean;

@IocBean(args = {"refer:dao"})
public class SysUserRoleService extends ViService<Sys_user_role> {

    public SysUserRoleService(Dao dao) {
        super(dao);
    }
}
