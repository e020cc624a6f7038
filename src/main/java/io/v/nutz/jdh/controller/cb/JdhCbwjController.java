/*
 * Manages jdh_cbwj records and their attached files. pageData lists records joined to sys_file,
 * jdh_jdhxx, jdh_gzzllx and user, with optional filters and a caller-chosen order. doAdd inserts a
 * record and uploads its file, and doEdit updates a record by id. doDelete removes the record, its
 * sys_file rows and, when the path is recorded under that id, the file stored over FTP. The record
 * id ties these together: it is passed to the upload and later matched against sys_file.reid when
 * listing and deleting.
 */
package io.v.nutz.jdh.controller.cb;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.base.utils.FileService;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.jdh.model.cb.Jdh_cbwj;
import io.v.nutz.util.ShiroUtil;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

import java.util.regex.Pattern;

@IocBean
@At("/platform/jdh/cb/cbwj")
@Ok("json:full")
public class JdhCbwjController {

    @Inject
    private BaseService baseService;
    @Inject
    private FtpService ftpService;

    @Inject
    private FileService fileService;

    /**
     * Matches a plain column name or one table-qualified name: cbwj.zlname matches, while "zlname
     * desc" and "a.b.c" do not.
     */
    private static final Pattern ORDER_COLUMN_PATTERN = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)?$");


    @At("")
    @Ok("beetl:/platform/jdh/cb/cbwj.html")
    @RequiresPermissions("sys.jdh.cb.cbwj")
    public void index() {
    }

    @At
    public Object pageData(Integer pageNumber, Integer pageSize, String pageOrderName, String pageOrderBy,
                           String zlname, String jdhid, String zllx, String union_id) {
        try {
            // A record with several sys_file rows appears once per file because of the sys_file
            // LEFT JOIN. $condition receives both the WHERE and the ORDER BY built below.
            Sql sql = Sqls.create("SELECT\n" +
                    "\tcbwj.*,\n" +
                    "\tf.id AS fileid,\n" +
                    "\tf.filename,\n" +
                    "\tf.filepath,\n" +
                    "\tjdh.jdhallname,\n" +
                    "\tlx.lxname,\n" +
                    "\tu.unionname\n" +
                    "FROM\n" +
                    "\tjdh_cbwj cbwj\n" +
                    "\tLEFT JOIN sys_file f ON f.reid = cbwj.id\n" +
                    "\tLEFT JOIN jdh_jdhxx jdh ON jdh.id = cbwj.jdhid\n" +
                    "\tLEFT JOIN jdh_gzzllx lx ON lx.id = cbwj.zllx \n" +
                    "\tLEFT JOIN `user` u ON u.id = cbwj.userid  $condition");
            Cnd cnd = Cnd.NEW();
            // Caller ordering is applied only when both the name and the direction are given and
            // the name passes ORDER_COLUMN_PATTERN. Otherwise the only ordering is the jdhallname
            // one.
            if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy)
                    && ORDER_COLUMN_PATTERN.matcher(pageOrderName).matches()) {
                cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
            }
            if (Strings.isNotBlank(zlname)) {
                cnd.and("cbwj.zlname", "like", "%" + zlname + "%");
            }
            if (Strings.isNotBlank(jdhid)) {
                cnd.and("cbwj.jdhid", "=", jdhid);
            }
            if (Strings.isNotBlank(zllx)) {
                cnd.and("cbwj.zllx", "=", zllx);
            }
            // Users without the sysadmin or A06 role are held to their own union. If such a user
            // also passes a different union_id, both equalities are ANDed and the page comes back
            // empty.
            if (!ShiroUtil.hasAnyRoles("sysadmin,A06")) {
                cnd.and("u.unionid", "=", Vi.getUnionId());
            }
            if (Strings.isNotBlank(union_id)) {
                cnd.and("u.unionid", "=", union_id);
            }
            // This is added after any caller order, so jdhallname descending only breaks ties when
            // a sort column was requested.
            cnd.desc("jdh.jdhallname");
            sql.setCondition(cnd);
            Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            // The exception is discarded and the caller gets an error result with no detail.
            return Result.error();
        }
    }


    @At
    @ViReturn
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    @Aop("txREAD_COMMITTED")
    public Object doAdd(Jdh_cbwj jdh_cbwj, TempFile file) {
        // The id is generated before the insert so the same value can be handed to the file
        // upload.
        String id = R.UU32();
        jdh_cbwj.setId(id);
        // If either principal property is null, toString throws and the add fails before anything
        // is written.
        jdh_cbwj.setUserid(ShiroUtil.getPrincipalProperty("id").toString());
        jdh_cbwj.setUsername(ShiroUtil.getPrincipalProperty("username").toString());
        jdh_cbwj.setTime(DateUtil.getDate());

        baseService.insert("jdh_cbwj", Chain.from(jdh_cbwj));
        // A request without a file still stores the record; only the upload is skipped.
        if (file != null) {
            fileService.upload(file, id, "/jdh/cbwj/");
        }

        return null;
    }


    @At
    @Aop("txREAD_COMMITTED")
    public Object doDelete(String id, String filepath) {
        try {
            // This must run before sys_file is cleared, because the match is gone afterwards. It
            // keeps the FTP delete to a path stored under this id; for example, a filepath
            // recorded under another reid is left on the server.
            boolean ownFile = baseService.count("sys_file", Cnd.where("reid", "=", id).and("filepath", "=", filepath)) > 0;
            baseService.clear("jdh_cbwj", Cnd.where("id", "=", id));
            baseService.clear("sys_file", Cnd.where("reid", "=", id));

            //删除ftp文件（只删本条记录的文件）
            if (ownFile) {
                // This runs after both clears; a failure here is caught and reported as an error
                // result.
                ftpService.delete(filepath);
            }

            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }

    }

    @At
    @ViReturn
    @Aop("txREAD_COMMITTED")
    public Object doEdit(Jdh_cbwj jdh_cbwj) {
        // The WHERE uses the id carried in the same bean, so the request must supply the id of an
        // existing record.
        baseService.update("jdh_cbwj", Chain.from(jdh_cbwj), Cnd.where("id", "=", jdh_cbwj.getId()));
        return null;
    }


}
