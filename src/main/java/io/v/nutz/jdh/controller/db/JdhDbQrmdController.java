/*
 * Serves the page that lists pending jdh_db entries for one jdhid and confirms them. pageData
 * builds a joined query whose WHERE and ORDER BY come from a Cnd filled from request parameters,
 * and BaseService pages the result. doConfirm moves the chosen rows from dbzt 1 to 2 and gives
 * each the JDH_ZSDB_ROLE_ID role. For each moved row it also adds a matching sys_user_role row,
 * then clears the role cache so the new roles take effect.
 */
package io.v.nutz.jdh.controller.db;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.sys.services.SysRoleService;

import java.util.regex.Pattern;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Sqls;
import org.nutz.dao.entity.Record;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/jdh/db/qrmd")
@Ok("json:full")
public class JdhDbQrmdController {
	
    @Inject
    private BaseService baseService;
    
    @Inject
    private SysRoleService sysRoleService;
	
	/**
	 * Written both into jdh_db.roleid and into sys_user_role on confirmation; JdhDbScmdController
	 * declares the same value, so the two must stay equal.
	 */
	private static final String JDH_ZSDB_ROLE_ID = "1427083503b74aa0885d104419b33170";
	
	private static final Pattern COLUMN_NAME = Pattern.compile("[\\w.`]+");
	
	/**
	 * Accepts only word characters, dots and backticks, so a client column such as db.dbzt or
	 * dict.`code` passes, while anything with spaces, quotes or parentheses is refused before
	 * reaching ORDER BY or LIKE; null gives false.
	 */
	private static boolean isColumnName(String name) {
		return name != null && COLUMN_NAME.matcher(name).matches();
	}
    
    @At("")
    @Ok("re")
	@RequiresPermissions("sys.jdh.db.qrmd")
    public String index() {
    	return "beetl:/platform/jdh/db/qrmd.html";
    }
    
    @At
	@ViReturn
	@RequiresPermissions("sys.jdh.db.qrmd")
	public Object pageData(Integer pageNumber, Integer pageSize, String pageOrderName, String pageOrderBy,
			String searchName, String searchKeyword, String jdhid, String unitId, String dbtid, String unionId){
    	// $condition is replaced by the Cnd set below. dict is joined only to sort by its code,
    	// and dbunitname and unitname both come from the user's unit rather than from db.dbunitid.
    	Sql sql = Sqls.create("SELECT\n" + 
    			"	u.username,\n" + 
    			"	u.loginname,\n" + 
    			"	u.sex,\n" + 
    			"	u.mobile,\n" + 
    			"	db.id,\n" + 
    			"	db.dbid,\n" + 
    			"	db.jdhid,\n" + 
    			"	db.dbunitid,\n" + 
    			"	dw.name dbunitname,\n" + 
    			"	dw.name unitname,\n" + 
    			"	db.dbfghid,\n" + 
    			"	db.dbfghname,\n" + 
    			"	db.dbzt,\n" + 
    			"	dbt.dbtname,\n" + 
    			"	dbt.dbtname delegationName,\n" + 
    			"	dbtdict.`code` delegationCode,\n" + 
    			"	gh.unioncode code,\n" + 
    			"	r.name as rolename \n" + 
    			"FROM\n" + 
    			"	jdh_db db\n" + 
    			"	LEFT JOIN jdh_dbt dbt ON dbt.id = db.dbtid\n" + 
    			"	LEFT JOIN sys_dict dbtdict ON dbtdict.`name` = dbt.`dbtname`\n" + 
    			"	LEFT JOIN sys_user u ON u.id = db.dbid\n" + 
    			"	LEFT JOIN sys_unit dw ON dw.id = u.unitid\n" + 
    			"	LEFT JOIN sys_union gh ON gh.`id` = dw.unionid\n" + 
    			"	LEFT JOIN sys_dict dict ON dict.`name` = db.dbfghname\n" + 
    			"	LEFT JOIN sys_role r ON r.id = db.roleid $condition");
		Cnd cnd = Cnd.NEW();
		//只查询待确认的记录
		cnd.and("db.dbzt", "=", 1);
		//教代会
		cnd.and("db.jdhid", "=", jdhid);
		// Added before any client sort, so it comes first in ORDER BY and pageOrderName only
		// orders rows within equal dict codes.
		cnd.asc("dict.`code`");
		// 动态排序
		if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy) && isColumnName(pageOrderName)) {
			cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
		}
		
		// 关键词过滤
		if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && isColumnName(searchName)) {
			// The keyword is wrapped on both sides, e.g. "li" matches %li%; only the column name
			// is checked by isColumnName.
			cnd.and(searchName, "LIKE", "%" + searchKeyword + "%");
		}
		
		//部门
		if (Strings.isNotBlank(unitId)) {
			cnd.and("db.dbunitid", "=",unitId);
		}
		
		//工会部门
		if (Strings.isNotBlank(unionId)) {
			cnd.and("db.dbfghid", "=",unionId);
		}
		
		//代表团
		if (Strings.isNotBlank(dbtid)) {
			cnd.and("db.dbtid", "=",dbtid);
		}
		sql.setCondition(cnd);
		
		Pagination pagination = baseService.listPage(pageNumber, pageSize, sql);
		return Result.success().addData(pagination);
	}
    
    @At
    @Aop("txREAD_COMMITTED")
    @ViReturn
    @RequiresPermissions("sys.jdh.db.qrmd")
    public Object doConfirm(@Param("ids[]")String[] ids) {
    	try {
    		for(String id:ids) {
    			// The dbzt = 1 guard limits the update to pending rows, so n is 0 for an id that
    			// is already confirmed or unknown.
    			int n = baseService.update("jdh_db", Chain.make("dbzt", 2).add("sfyx", 1).add("roleid", JDH_ZSDB_ROLE_ID), Cnd.where("id", "=", id).and("dbzt", "=", 1));
        		Record record = baseService.dao().fetch("jdh_db",Cnd.where("id", "=", id));
        		// A row that exists but was not pending is skipped, so confirming it twice does
        		// not add a second sys_user_role row.
        		if (n == 0 && record != null) {
        			continue;
        		}
        		//为每个正式代表创建动态角色
        		Chain chain = Chain.make("userid", record.getString("dbid"))
        				.add("jdhid", record.getString("jdhid"))
        				.add("roleid", JDH_ZSDB_ROLE_ID)
        				.add("dbtid", record.getString("dbtid"));
        		// The role link is scoped to the jdhid and dbtid read back from the row just
        		// updated.
        		baseService.insert("sys_user_role",chain);
    		}
    		//清除角色鉴权缓存
    		sysRoleService.clearCache();
    		return Result.success();
    	}catch(Exception e) {
			e.printStackTrace();
			// Rethrowing unchecked lets the txREAD_COMMITTED interceptor roll back every update
			// and insert made by earlier loop passes.
			throw Lang.wrapThrow(e);
    	}
    }
}
