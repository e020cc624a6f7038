/*
 * Backs the management page for jdh2_gzzl records and their attached files. pageData lists records
 * joined to their type in jdh2_gzzllx and to the user who created them. Users without the sysadmin
 * or A06 role see only their own union. doAdd stamps the current user and time on a new record,
 * doEdit overwrites a record by id, and doDelete removes it along with each attached file through
 * FileService. getJdh2 lists jdh_level2 rows grouped by jdhallname for a union.
 */
package io.v.nutz.jdh.controller.two;

import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.FileService;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.jdh.model.two.Jdh2_gzzl;
import io.v.nutz.sys.models.Sys_file;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/jdh2/gzzlgl")
@Ok("json:full")
public class Jdh2GzzlglController {
    @Inject
    private BaseService baseService;
    @Inject
    private FtpService ftpService;
    @Inject
    private FileService fileService;
    @Inject
    private Dao dao;

    @At("")
    @Ok("beetl:/platform/jdh/two/zlgl.html")
    @RequiresPermissions("sys.jdh2.gzzl.gl")
    public void index() {
    }

    @At
    public Object pageData(Integer pageNumber, Integer pageSize, String pageOrderName, String pageOrderBy, String year, String zlname, String jdhid, String zllx, String union_id) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\tcbwj.*,\n" +
                    "\tlx.lxname,\n" +
                    "\tu.unionname,\n" +
                    "\tlx.code\n" +
                    "FROM\n" +
                    "\tjdh2_gzzl cbwj\n" +
                    "\tLEFT JOIN jdh2_gzzllx lx ON lx.id = cbwj.zllx \n" +
                    "\tLEFT JOIN `user` u ON u.id = cbwj.userid  $condition") ;
            Cnd cnd = Cnd.NEW();
            // A client sort is applied only when the column name passes isColumnName and a
            // direction is given; PageUtil.getOrder turns the direction text into the sort order.
            if (Strings.isNotBlank(pageOrderName) && isColumnName(pageOrderName) && Strings.isNotBlank(pageOrderBy)) {
                cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
            }
            // Filters on the year part of cbwj.time, so a plain year value is expected rather than
            // a full date.
            if (Strings.isNotBlank(year)) cnd.and("year(cbwj.time)","=",year);
            if (Strings.isNotBlank(zlname)) cnd.and("cbwj.zlname","like","%"+zlname+"%");
            if (Strings.isNotBlank(jdhid)) cnd.and("cbwj.jdhid","=",jdhid);
            if (Strings.isNotBlank(zllx)) cnd.and("cbwj.zllx","=",zllx);
            // For users without sysadmin or A06, the union is forced to their own; a union_id
            // added below is ANDed with it, so a different union_id returns no rows for them.
            if(!ShiroUtil.hasAnyRoles("sysadmin,A06")) {
                cnd.and("u.unionid","=", Vi.getUnionId());
            }
            if(Strings.isNotBlank(union_id)) {
                cnd.and("u.unionid","=", union_id);
            }
            // These orderings are appended after any requested sort: jdhid descending, then newest
            // time.
            cnd.desc("cbwj.jdhid").desc("time");
            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            return Result.error();
        }
    }

    private static boolean isColumnName(String name) {
        return name.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?");
    }

    @At
    @ViReturn
    @Aop(value = "txREAD_COMMITTED")
    public Object doAdd(Jdh2_gzzl jdh2_gzzl) {
        // Id, creator and time are set on the server and overwrite whatever the client sent in
        // these fields.
        String id = R.UU32();
        jdh2_gzzl.setId(id);
        jdh2_gzzl.setUserid(ShiroUtil.getPrincipalProperty("id").toString());
        jdh2_gzzl.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
        jdh2_gzzl.setTime(DateUtil.getDate());
        // Chain.from turns the object's fields into the column values of the insert.
        baseService.insert("jdh2_gzzl", Chain.from(jdh2_gzzl));
        return null;
    }

    @At
    @Aop(value = "txREAD_COMMITTED")
    public Object doDelete(String id) {
        try {
            // The record is fetched before its row is cleared so that its attached file list can
            // still be read for deletion.
            Jdh2_gzzl jdh2_gzzl = dao.fetch(Jdh2_gzzl.class, id);
            baseService.clear("jdh2_gzzl", Cnd.where("id", "=", id));
            for (Sys_file file : jdh2_gzzl.getFiles()) {
                // Each attached file is removed by both its sys_file id and its stored path.
                fileService.delete(file.getId(), file.getFilepath());
            }
            return Result.success();
        }catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @ViReturn
    @Aop(value = "txREAD_COMMITTED")
    public Object doEdit(Jdh2_gzzl jdh2_gzzl) {
        // Every field of the submitted object is written to the row with the same id.
        baseService.update("jdh2_gzzl", Chain.from(jdh2_gzzl), Cnd.where("id", "=", jdh2_gzzl.getId()));
        return null;
    }

    @At
    @ViReturn
    public Object getJdh2(String unionId) {
        Sql sql = Sqls.create("SELECT\n" +
                "\t*\n" +
                "FROM\n" +
                "\tjdh_level2\n" +
                "$condition\n");
        Cnd cnd = Cnd.NEW();
        // Restricted users are limited to the union held in their login principal; admins get the
        // requested unionId, or all unions when it is blank.
        if (!ShiroUtil.hasAnyRoles("sysadmin", "A06")) cnd.and("union_id", "=", ((Sys_union) ShiroUtil.getPrincipalProperty("union")).getId());
        else if (StrUtil.isNotBlank(unionId)) cnd.and("union_id", "=", unionId);
        // Grouping by jdhallname returns one row per name.
        cnd.groupBy("jdhallname");

        cnd.desc("create_time");
        sql.setCondition(cnd);
        return baseService.list(sql);
    }
}
