/*
 * Serves /platform/jdh/hyjhd, which handles jdh_hyhd records, their attached files and their
 * member lists in jdh_hyhd_cy. doAdd and doEdit receive the record as a JSON string plus an
 * optional upload and run in a transaction. A file belongs to a record when its sys_file row has
 * reid set to the record's id; findOne reads these rows, and doEdit and doDelete remove them.
 * userData lists a record's members, queryUser searches users who are not yet members, and
 * doAddUser and doDeleteUser change membership.
 */
package io.v.nutz.jdh.controller.hyhd;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.FileService;
import io.v.nutz.jdh.model.hyjhd.Jdh_hyhd;
import io.v.nutz.util.ShiroUtil;

import java.util.List;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.boot.starter.ftp.FtpService;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

@IocBean
@At("/platform/jdh/hyjhd")
@Ok("json:full")
public class JdhHyHdController {
    @Inject
    private BaseService baseService;
    @Inject
    private FileService fileService;	
    /**
     * Used only by doDelete, to remove stored files by their filepath.
     */
    @Inject
    private FtpService ftpService;
    
    @At("")
    @Ok("beetl:/platform/jdh/hyhd/index.html")
    @RequiresPermissions("jdh.hyjhd")
    public void index() {

    }

    /**
     * The id is generated before the insert so that the same id can be passed to fileService with
     * the optional upload. The logged-in user's id, read from the Shiro principal, is stored as
     * userid. Exceptions are rethrown rather than returned as Result.error, so they leave the
     * transaction and undo the insert.
     */
    @At
    @ViReturn
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    @Aop({"txREAD_COMMITTED"})
    public Object doAdd(String data,TempFile file) {
        try {
        	Jdh_hyhd hyhd = Json.fromJson(Jdh_hyhd.class, data);
        	String id = R.UU32();
            hyhd.setId(id);
            hyhd.setUserid(ShiroUtil.getPrincipalProperty("id").toString());
            
            baseService.insert("jdh_hyhd", Chain.from(hyhd));
            if( file != null )
            	fileService.upload(file, id, "/jdh/hyhd/");
            
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }
    }

    @At
    public Object pageData(Integer pageNumber, Integer pageSize, String name,Integer lx,String jdhid) {
        try {
            // $condition is replaced by the Cnd built below, so the filters apply to the joined
            // query; jdhallname stays null when no jdh_jdhxx row matches.
            Sql sql = Sqls.create("SELECT\n" + 
            		"	hyhd.*,\n" + 
            		"	jdh.jdhallname \n" + 
            		"FROM\n" + 
            		"	jdh_hyhd hyhd\n" + 
            		"	LEFT JOIN jdh_jdhxx jdh ON jdh.id = hyhd.jdhid $condition");
            Cnd cnd = Cnd.NEW();
            if (Strings.isNotBlank(name)) {
                cnd.and("name", "like", "%" + name + "%");
            }
            if (lx != null) {
                cnd.and("lx", "=", lx);
            }
            // Qualified as jdh.id because both joined tables have an id column.
            if (jdhid != null) {
                cnd.and("jdh.id", "=", jdhid);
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
    public Object findOne(String id) {
        try {
        	NutMap res = NutMap.NEW();
        	Sql sql = Sqls.create("SELECT\n" + 
        			"	hyhd.*,\n" + 
        			"	jdh.jdhallname,\n" + 
        			"	u.username \n" + 
        			"FROM\n" + 
        			"	jdh_hyhd hyhd\n" + 
        			"	LEFT JOIN sys_user u ON u.id = hyhd.userid \n" + 
        			"	LEFT JOIN jdh_jdhxx jdh ON jdh.id = hyhd.jdhid \n" + 
        			"WHERE\n" + 
        			"	hyhd.id = @hyhdid");
        	sql.setParam("hyhdid", id);
        	// get(0) throws when no record has this id, and the catch turns that into
        	// Result.error.
        	Object hyhd = baseService.list(sql).get(0);
        	// Attachments are the sys_file rows whose reid is this record's id.
        	List<Record> fileList = baseService.dao().query("sys_file", Cnd.where("reid", "=", id));
            res.setv("data", hyhd);
            res.setv("fileList", fileList);
            return Result.success(res);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    @At
    @ViReturn
    @AdaptBy(type = UploadAdaptor.class, args = "ioc:fileUpload")
    @Aop({"txREAD_COMMITTED"})
    public Object doEdit(String data,TempFile file,String delFile) {
        try {
        	Jdh_hyhd hyhd = Json.fromJson(Jdh_hyhd.class, data);
        	baseService.update("jdh_hyhd", Chain.from(hyhd),Cnd.where("id", "=", hyhd.getId())); 
        	
        	if( file != null )
            	fileService.upload(file, hyhd.getId(), "/jdh/hyhd/");
        	
        	// delFile is a JSON array of objects whose fileid names a sys_file row to remove, for
        	// example [{"fileid":"abc"}].
        	List<NutMap> delMapList = Json.fromJsonAsList(NutMap.class, delFile);
            for (NutMap del : delMapList) {
            	// Requiring reid to match this record skips any fileid that belongs to another
            	// record instead of deleting it.
            	Record stored = baseService.dao().fetch("sys_file", Cnd.where("id", "=", del.getString("fileid")).and("reid", "=", hyhd.getId()));
            	if( null != stored ) {
            		fileService.delete(stored.getString("id"), stored.getString("filepath"));
            	}
            }
            
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            throw Lang.wrapThrow(e);
        }
    }
    
    @At
    public Object userData(String id) {
    	try {
    		// Members are users whose id appears in jdh_hyhd_cy for this record; dwname is the
    		// name of their unit, or null when they have none.
    		Sql sql = Sqls.create("SELECT\n" + 
    				"	u.id,\n" + 
    				"	u.username,\n" + 
    				"	u.loginname,\n" + 
    				"	u.sex,\n" + 
    				"	u.mobile,\n" + 
    				"	dw.NAME AS dwname \n" + 
    				"FROM\n" + 
    				"	sys_user u\n" + 
    				"	LEFT JOIN sys_unit dw ON dw.id = u.unitid\n" + 
    				"	LEFT JOIN sys_union gh ON gh.id = dw.unionid \n" + 
    				"WHERE\n" + 
    				"	u.id IN ( SELECT userid FROM jdh_hyhd_cy WHERE hyhdid = @hyhdid )");
            sql.setParam("hyhdid", id);
            List list = baseService.list(sql);
            return Result.success().addData(list);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    @At
    public Object queryUser(String query,String id) {
    	try {
    		// Candidates exclude current members and must match the keyword in username or
    		// loginname; only the first page of 10 is returned.
    		Sql sql = Sqls.create("SELECT\n" + 
    				"	u.id,\n" + 
    				"	u.username,\n" + 
    				"	u.loginname,\n" + 
    				"	dw.NAME AS dwname \n" + 
    				"FROM\n" + 
    				"	sys_user u\n" + 
    				"	LEFT JOIN sys_unit dw ON dw.id = u.unitid\n" + 
    				"	LEFT JOIN sys_union gh ON gh.id = dw.unionid \n" + 
    				"WHERE\n" + 
    				"	u.id NOT IN ( SELECT userid FROM jdh_hyhd_cy WHERE hyhdid = @hyhdid ) \n" + 
    				"	AND ( u.username LIKE @keyword OR u.loginname LIKE @keyword )\n");
            sql.setParam("hyhdid", id);
            sql.setParam("keyword","%" + query + "%");
            List<Object> list = baseService.listPage(1, 10, sql).getList();
            return Result.success().addData(list);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    @At
    public Object doAddUser(String id,String userid) {
        try {
        	// Each membership row gets its own random id, and the id parameter is the hyhd record,
        	// stored as hyhdid.
        	Chain chain = Chain.make("id", R.UU32()).add("userid", userid).add("hyhdid", id);
        	baseService.insert("jdh_hyhd_cy",chain);
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    @At
    public Object doDeleteUser(String id,String userid) {
        try {
        	// Removes only the membership for this pair of record and user.
        	baseService.clear("jdh_hyhd_cy", Cnd.where("hyhdid", "=", id).and("userid","=",userid)); 
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
    /**
     * Removes the record, its memberships, its stored files and their sys_file rows. The sys_file
     * rows are read before they are cleared because their filepath values are needed to delete the
     * files through ftpService.
     */
    @At
    @Aop({"txREAD_COMMITTED"})
    public Object doDelete(String id) {
        try {
        	baseService.clear("jdh_hyhd", Cnd.where("id", "=", id));
        	baseService.clear("jdh_hyhd_cy", Cnd.where("hyhdid", "=", id));
        	//删除文件
        	for (Record file : baseService.dao().query("sys_file", Cnd.where("reid", "=", id))) {
        		ftpService.delete(file.getString("filepath"));
        	}
        	baseService.clear("sys_file", Cnd.where("reid", "=", id));
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }
    
}
