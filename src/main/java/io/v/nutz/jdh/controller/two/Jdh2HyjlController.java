/*
 * Manages jdh_jdh2_hyjl records. Each record is tied to a jdh_jdh2 row through hyid, and its
 * uploaded files are stored through FileService under the record id. getHyList builds a two-level
 * tree of sys_union rows whose children are their jdh_jdh2 entries with shzt = 3. pageData lists
 * records joined to their jdh_jdh2 name, and doAdd and doEdit take the record as a JSON string
 * plus multipart files. selectFile returns the sys_file rows for a record with a full URL prefixed
 * by Globals.AppFileDomain.
 */
package io.v.nutz.jdh.controller.two;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.base.utils.FileService;
import io.v.nutz.jdh.model.two.Jdh_jdh2_hyjl;
import io.v.nutz.syr.UnionUnitUtil;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.web.commons.base.Globals;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

@IocBean
@At("/platfotm/jdh/jdh2/hyjl")
@Ok("json:full")
public class Jdh2HyjlController {
    @Inject
    private ShiroUtil shiroUtil;
    @Inject
    private BaseService baseService;
    @Inject
    private UnionUnitUtil unionUnitUtil;
    @Inject
    private FileService fileService;

    @At("")
    @Ok("beetl:/platform/jdh/jdh2/hyjl.html")
    @RequiresPermissions("jdh.jdh2.hyjl")
    public void index() {
    }

    @At
    @RequiresAuthentication
    public Object getHyList() {
        try {
            Cnd cnd = Cnd.NEW();
            // Only users with H04 and without sysadmin or A06 are narrowed to the unions from
            // UnionUnitUtil; every other user gets all unions.
            if (!ShiroUtil.hasAnyRoles("sysadmin", "A06")) {
                if (ShiroUtil.hasRole("H04")) {
                    cnd.and("id", "in", unionUnitUtil.getUnionList());
                }
            }
            Sql sql = Sqls.create("SELECT\n" +
                    "\tgh.unionname AS label,\n" +
                    "\tgh.id \n" +
                    "FROM\n" +
                    "\tsys_union gh $condition");
            sql.setCondition(cnd);
            List<org.nutz.dao.entity.Record> ghList = baseService.list(sql);
            // One query runs per union, and its rows are attached under "children" with the same
            // label/id shape as the parent.
            for (org.nutz.dao.entity.Record r : ghList) {
                Sql hysql = Sqls.create("SELECT\n" +
                        "\thysj,\n" +
                        "\thydd,\n" +
                        "\thyname AS label,\n" +
                        "\tid \n" +
                        "FROM\n" +
                        "\tjdh_jdh2 \n" +
                        "WHERE\n" +
                        "\tfghid = @fghid and shzt=3")
                        .setParam("fghid", r.getString("id"));
                List list = baseService.list(hysql);
                r.set("children", list);
            }
            return Result.success().addData(ghList);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @RequiresAuthentication
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    public Object doAdd(String data, TempFile[] files) {
        // The record arrives as a JSON string because the request is multipart; the id is
        // generated here and the recorder name comes from the login principal.
        Jdh_jdh2_hyjl hyjl = Json.fromJson(Jdh_jdh2_hyjl.class,data);
        String id = R.UU32();
        hyjl.setId(id);
        hyjl.setJlrname((String) ShiroUtil.getPrincipalProperty("username"));
        baseService.insert("jdh_jdh2_hyjl", Chain.from(hyjl));
        // Each file is stored under the new record id, which selectFile later uses as reid to find
        // it.
        for (TempFile file : files) {
            fileService.upload(file, id, "/jdh/hyjlzl/");
        }
        return Result.success().addData(null);
    }

    @At
    @RequiresAuthentication
    public Object pageData(Integer pageNumber, Integer pageSize, String fghid) {
        try {
            Sql sql = Sqls.create("SELECT\n" +
                    "\tjl.id,\n" +
                    "\tjl.hysj,\n" +
                    "\tjl.hydd,\n" +
                    "\tjl.zcrname,\n" +
                    "\tjl.jlrname,\n" +
                    "\tjl.cjry,\n" +
                    "\tjl.hynr,\n" +
                    "\tjdh2.hyname\n" +
                    "FROM\n" +
                    "\t`jdh_jdh2_hyjl` jl\n" +
                    "\tLEFT JOIN jdh_jdh2 jdh2 ON jdh2.id = jl.hyid $condition");
            Cnd cnd = Cnd.NEW();
            if (Strings.isNotBlank(fghid)) {
                cnd.and("jdh2.fghid", "=", fghid);
            }
            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @Aop(value = "txREAD_COMMITTED")
    @RequiresAuthentication
    public Object doDelete(String id) {
        try {
            baseService.clear("jdh_jdh2_hyjl", Cnd.where("id", "=", id));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    @Aop(value = "txREAD_COMMITTED")
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    @RequiresAuthentication
    public Object doEdit(String data, TempFile[] files, String delfile) {
        Jdh_jdh2_hyjl hyjl = Json.fromJson(Jdh_jdh2_hyjl.class,data);
        // Only non-null fields are written, so fields left out of the JSON keep their stored
        // values.
        baseService.updateIgnoreNull(hyjl);
        // delfile is a JSON array of stored paths, e.g. ["/jdh/hyjlzl/a.pdf"]; each is removed by
        // path alone since no file id is passed.
        List<String> delPathList= Json.fromJsonAsList(String.class, delfile);
        for(String delpath:delPathList) {
            fileService.delete(null, delpath);
        }
        for(TempFile file:files) {
            // New uploads are attached to the same record id as the existing files.
            fileService.upload(file, hyjl.getId(), "/jdh/hyjlzl/");
        }
        return Result.success();
    }

    @At
    @RequiresAuthentication
    public Object selectFile(String id) {
        // The url column is the configured file domain followed by filepath, and filename is also
        // returned as name.
        Sql sql = Sqls.create("SELECT *,CONCAT('"+Globals.AppFileDomain+"',filepath) as url,filename as name FROM sys_file where reid = @id").setParam("id", id);
        return Result.success().addData(baseService.list(sql));
    }

}
