/*
 * Manages the nomination list in jdh_db for a jdhid, with entries chosen by hand or from an Excel
 * upload, and lets users list and delete them. Callers without sysadmin are limited to their own
 * union in pageData, getDbtList and doDelete. In getJdhList they are limited to the jdhid values
 * for which they hold JDH_DBT_CZY_ROLE_ID. The Excel path takes two calls: readScmdExecl parses
 * the file and fills each row through validUser without writing, and doAddExcel then inserts rows
 * posted as JSON in that same shape. Both doAdd and doAddExcel insert rows with dbzt 1, the
 * pending state that JdhDbQrmdController confirms.
 */
package io.v.nutz.jdh.controller.db;

import cn.afterturn.easypoi.excel.ExcelImportUtil;
import cn.afterturn.easypoi.excel.entity.ImportParams;
import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.PageUtil;
import io.v.nutz.base.utils.Vi;
import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.jdh.model.db.Jdh_db_Excel;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.models.Sys_union;
import io.v.nutz.util.ShiroUtil;

import java.io.InputStream;
import java.util.List;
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
import org.nutz.json.Json;
import org.nutz.lang.Lang;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.AdaptBy;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.mvc.upload.TempFile;
import org.nutz.mvc.upload.UploadAdaptor;

@IocBean
@At("/platform/jdh/db/scmd")
@Ok("json:full")
public class JdhDbScmdController {
	
	//角色类型
	private static final String JDH_DBT_CZY_ROLE_ID = "0af36fa65ee742deb46a1fb1ded268ff";
	private static final String FGH_ADMIN_ROLE_ID = "5d342e614e9a48288d50154bcdcc75d3";
	/**
	 * Must match the constant of the same name in JdhDbQrmdController; doAddExcel falls back to it
	 * when a row's role is neither of the two named labels.
	 */
	private static final String JDH_ZSDB_ROLE_ID = "1427083503b74aa0885d104419b33170";
	
	private static final Pattern COLUMN_NAME = Pattern.compile("[\\w.`]+");
	
	/**
	 * Same check as in JdhDbQrmdController, applied to client-supplied sort and search columns.
	 */
	private static boolean isColumnName(String name) {
		return name != null && COLUMN_NAME.matcher(name).matches();
	}
	/**
	 * service
	 */
	@Inject
	private BaseService baseService;

	@Inject
	private ViService viService;
	
	@At("")
	@Ok("re")
	@RequiresPermissions("sys.jdh.db.scmd")
	public String index() {
		return "beetl:/platform/jdh/db/scmd.html";
	}
	
	@At
	public Object getJdhList() {
		try {
			StringBuffer str=new StringBuffer();
			str.append("select * from jdh_jdhxx where 1=1");
			// The leading where 1=1 lets this filter be appended with a plain "and". It keeps only
			// jdhxx rows linked to the caller through sys_user_role with JDH_DBT_CZY_ROLE_ID.
			if(!ShiroUtil.hasRole("sysadmin")) {
				str.append("	and id in (select jdhid from sys_user_role where userid = @userid and roleid = @roleid)");
			}
			// Newest jdhkqsj first.
			str.append("	order by jdhkqsj desc");
	        Sql sql = Sqls.create(str.toString());
	        // Both parameters are set whether or not the role filter was appended.
	        sql.setParam("userid", ShiroUtil.getPrincipalProperty("id"));
	        sql.setParam("roleid", JDH_DBT_CZY_ROLE_ID);
	        List<Record> list = baseService.list(sql);
			return Result.success().addData(list);
		}catch(Exception e){
			e.printStackTrace();
			return Result.error();
		}

	}
	
	@At
    @ViReturn
	public Object getDbtList(String jdhid) {
		Cnd cnd = Cnd.NEW();
		Sql sql = Sqls.create("SELECT\n" + 
				"	dbt.*\n" + 
				"FROM\n" + 
				"	jdh_dbt dbt\n" + 
				"	left join jdh_dbt_zcfgh zcgh on dbt.id = zcgh.dbtid\n" + 
				"	$condition\n" + 
				"");
		cnd.and("dbt.jdhid", "=", jdhid);
		// Callers without sysadmin see only delegations that their own union is registered to in
		// jdh_dbt_zcfgh.
		if(!ShiroUtil.hasRole("sysadmin")) {
			cnd.and("zcgh.fghid", "=", Vi.getUnionId());
		}
		// The left join repeats a delegation once per registered union, so grouping by dbt.id
		// keeps one row each.
		cnd.groupBy("dbt.id");
		cnd.asc("code");
        sql.setCondition(cnd);
		return Result.success().addData(baseService.list(sql));
	}
	
	@At
	public Object queryNotDbUser(String jdhid,String dbtid,String keyword) {
		try {
			// Candidates are users whose union is registered to this delegation for this jdhid.
			// Users who already have a jdh_db row for the jdhid in dbzt 1 or 2 are left out.
			Sql sql = Sqls.create("SELECT\n" + 
					"	u.id,u.loginname,u.username,dw.id as dwid,dw.name as dwname,	gh.id as ghid,gh.unionname \n" + 
					"FROM\n" + 
					"	sys_user u\n" +  
        			"	LEFT JOIN sys_unit dw ON dw.id = u.unitid\n" + 
        			"	LEFT JOIN sys_union gh ON gh.id = dw.unionid \n" + 
        			"WHERE\n" + 
        			"	gh.id IN ( SELECT fghid FROM jdh_dbt_zcfgh WHERE jdhid = @jdhid AND dbtid = @dbtid ) \n" + 
        			"	AND u.id NOT IN ( SELECT dbid FROM jdh_db WHERE jdhid = @jdhid AND dbzt in (1,2) ) \n" + 
        			"	AND (u.username like @keyword or u.loginname like @keyword)");
	        sql.setParam("jdhid", jdhid);
	        sql.setParam("dbtid", dbtid);
	        // Strings.sNull turns a null keyword into an empty string, so the pattern becomes %%
	        // and matches every name.
	        sql.setParam("keyword", "%"+Strings.sNull(keyword)+"%");
	        // Always the first page of ten rows, so a wider match needs a narrower keyword.
	        Pagination pagination = baseService.listPage(1,10,sql); 
			return Result.success().addData(pagination);
		}catch(Exception e) {
			e.printStackTrace();
			return Result.error();
		}
	}
	
	@At
	@Aop("txREAD_COMMITTED")
	@ViReturn
	@RequiresPermissions("sys.jdh.db.scmd")
	public Object doAdd(String jdhid,String dbtid,@Param("::user")List<NutMap> userList,String role) {
		try {
			// Each map is expected to carry the fields returned by queryNotDbUser: id, dwid,
			// dwname, ghid and unionname.
			for(NutMap userMap:userList) {
				Jdh_db db = new Jdh_db();
				// R.UU32 gives each new row its own id; the same role, dbtid and jdhid apply to
				// every user in the list.
				db.setId(R.UU32());
				db.setRoleid(role);
				db.setDbid(userMap.getString("id"));
				db.setDbunitid(userMap.getString("dwid"));
				db.setDbunitname(userMap.getString("dwname"));
				db.setDbfghid(userMap.getString("ghid"));
				db.setDbfghname(userMap.getString("unionname"));
				db.setDbtid(dbtid);
				db.setJdhid(jdhid);
				db.setDbzt(1);
				baseService.insert("jdh_db",Chain.from(db));
			}
			return Result.success();
		}catch(Exception e){
			e.printStackTrace();
			// Rethrown so the transaction rolls back every row inserted by earlier loop passes.
			throw Lang.wrapThrow(e);
		}
	}
	
	/**
	 * 代表数据分页列表
	 * @param pageNumber
	 * @param pageSize
	 * @param pageOrderName
	 * @param pageOrderBy
	 * @return
	 */
	@At
	public Object pageData(Integer pageNumber, Integer pageSize, String jdhid,
			String pageOrderName, String pageOrderBy, String unitid, String searchName, String searchKeyword){
		try {
			// Unlike the confirm page, every dbzt value is listed, and fgh is joined only to
			// filter by union.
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
					"	dw.unitcode,\n" + 
					"	db.dbfghid,\n" + 
					"	db.dbfghname,\n" + 
					"	db.dbzt,\n" + 
					"	dbt.dbtname,\n" + 
					"	dbtdict.`code` delegationCode,\n" + 
					"	r.name as rolename \n" + 
					"FROM\n" + 
					"	jdh_db db\n" + 
					"	LEFT JOIN sys_user u ON u.id = db.dbid\n" + 
					"	LEFT JOIN sys_unit dw ON dw.id = u.unitid\n" + 
					"	LEFT JOIN sys_union fgh ON fgh.id = dw.unionid\n" + 
					"	LEFT JOIN jdh_dbt dbt ON dbt.id = db.dbtid\n" + 
					"	LEFT JOIN sys_dict dbtdict ON dbtdict.`name` = dbt.`dbtname`\n" + 
					"	LEFT JOIN sys_role r ON r.id = db.roleid $condition");
			Cnd cnd = Cnd.NEW();
			//工会管理员只能看自己工会的
			if(!ShiroUtil.hasRole("sysadmin")) {
				// The principal's "union" property is cast to Sys_union, and its id restricts rows
				// to users whose unit belongs to that union.
				cnd.and("fgh.id", "=", ((Sys_union)ShiroUtil.getPrincipalProperty("union")).getId());
			}
			// 动态排序
			if (Strings.isNotBlank(pageOrderName) && Strings.isNotBlank(pageOrderBy) && isColumnName(pageOrderName)) {
				cnd.orderBy(pageOrderName, PageUtil.getOrder(pageOrderBy));
			}else {
				// Without a valid client sort, lower dbzt comes first, so pending rows appear
				// before confirmed ones.
				cnd.orderBy("db.dbzt", "asc");
			}
			
			// 关键词过滤
			if (Strings.isNotBlank(searchName) && Strings.isNotBlank(searchKeyword) && isColumnName(searchName)) {
				cnd.and(searchName, "LIKE", "%" + searchKeyword + "%");
			}
	
			if (Strings.isNotBlank(jdhid)) {
				cnd.and("db.jdhid", "=",jdhid);
			}
			if (Strings.isNotBlank(unitid)) {
				cnd.and("db.dbunitid", "=",unitid);
			}
			sql.setCondition(cnd);
			Pagination pagination = baseService.listPageMap(pageNumber, pageSize, sql);
			return Result.success().addData(pagination);
		}catch(Exception e) {
			e.printStackTrace();
			return Result.error();
		}
	}
	
	@At
	@RequiresPermissions("sys.jdh.db.scmd")
	public Object doDelete(String id) {
		try {
			Cnd cnd = Cnd.where("id", "=", id);
			//工会管理员只能删除自己工会的
			if(!ShiroUtil.hasRole("sysadmin")) {
				// For an id belonging to another union the condition matches nothing, and the call
				// still returns success.
				cnd.and("dbfghid", "=", Vi.getUnionId());
			}
			// Removes the row whatever its dbzt; sys_user_role rows are not touched here.
			baseService.clear("jdh_db", cnd);
			return Result.success();
		}catch(Exception e) {
			e.printStackTrace();
			return Result.error();
		}
	}
	
	/**
	 * 导入用户
	 * @throws Exception
	 */
	@At
	@AdaptBy(type = UploadAdaptor.class, args = { "ioc:fileUpload" })
	@Aop("txREAD_COMMITTED")
	public Object readScmdExecl(@Param("file") TempFile tempFile,@Param("jdhid") String jdhid) throws Exception{
		ImportParams params = new ImportParams();
		List<Jdh_db_Excel> result;
		// Try-with-resources closes the upload stream once easypoi has mapped the sheet onto
		// Jdh_db_Excel with default ImportParams.
		try (InputStream in = tempFile.getInputStream()) {
			result = ExcelImportUtil.importExcel(in,Jdh_db_Excel.class,params);
		}
		//校验是否合法
		for(Jdh_db_Excel db:result) {
			// validUser changes each row in place. Its return value is ignored, and the rows go
			// back to the client with info, isok and the looked-up ids set.
			validUser(db,jdhid);
		}
		return Result.success().addData(result);
	}
	
	/**
	 * Runs three checks and stops at the first failure. It requires that the username and
	 * loginname pair exists in sys_user, that the user has no jdh_db row for this jdhid, and that
	 * the user's union is registered to a delegation of this jdhid. On success it copies the unit,
	 * union, delegation and user id into db and sets isok true.
	 */
	public String validUser(Jdh_db_Excel db,String jdhid) throws Exception{
		Sql existingUserSql = Sqls.create("select count(1) from sys_user where username = @username and loginname =@loginname");
		existingUserSql.setParam("username", db.getUsername());
		existingUserSql.setParam("loginname", db.getLoginname());
		// Both values must belong to the same user; a correct loginname with a misspelled username
		// counts 0.
		int countuser = baseService.count(existingUserSql);
		if(countuser==0) {
			db.setInfo("工号和姓名不对应，请核实！");
			db.setIsok(false);
			return "error";
		}
		
		//判断是否已经在当前教代会的代表名单中
		Sql existingDbSql = Sqls.create("SELECT\n"
				+ "	db.dbzt \n" + 
				"FROM\n" + 
				"	jdh_db db\n" + 
				"	LEFT JOIN jdh_jdhxx jdhxx ON jdhxx.id =  db.jdhid \n" + 
				"WHERE\n" + 
				"	jdhxx.id = @jdhid and\n" + 
				"	dbid = ( SELECT id FROM sys_user WHERE loginname = @loginname )");
		existingDbSql.setParam("jdhid", jdhid);
		existingDbSql.setParam("loginname", db.getLoginname());
		List<Record> list = baseService.list(existingDbSql);
    	// Only the first row's dbzt chooses the message, and a dbzt other than 1 or 2 leaves info
    	// unset; this branch clears dbtname and dwname but does not change isok.
    	if(list.size()>0) {
    		db.setDbtname(null);
    		db.setDwname(null);
            if(list.get(0).getInt("dbzt")==1) {
            	db.setInfo("该用户已经处于待校工会审核了，请勿重复上传！");
            }else if(list.get(0).getInt("dbzt")==2) {
            	db.setInfo("该用户已经是当前教代会的正式代表，请勿重复上传！");
            }
            return "error";
        }
		
		//根据loginname查找其所在工会、代表团等的相关信息
    	Sql userDbtSql = Sqls.create("SELECT\n" + 
    			"	u.id,\n" + 
    			"	u.username,\n" + 
    			"	dw.id AS dwid,\n" + 
    			"	dw.NAME AS dwname,\n" + 
    			"	gh.unionname,\n" + 
    			"	gh.id as ghid,\n" + 
    			"	dbt.id as dbtid,\n" + 
    			"	dbt.dbtname \n" + 
    			"FROM\n" + 
    			"	sys_user u\n" + 
    			"	LEFT JOIN sys_unit dw ON dw.id = u.unitid\n" + 
    			"	LEFT JOIN sys_union gh ON gh.id = dw.unionid\n" + 
    			"	LEFT JOIN jdh_dbt_zcfgh dz ON dz.fghid = gh.id\n" + 
    			"	LEFT JOIN jdh_dbt dbt ON dbt.id = dz.dbtid \n" + 
    			"WHERE\n" + 
    			"	u.loginname = @loginname AND \n" + 
    			"	dz.jdhid = @jdhid");
    	userDbtSql.setParam("loginname", db.getLoginname()).setParam("jdhid",jdhid);
    	List<Record> dz = baseService.list(userDbtSql);
    	if(dz.isEmpty()) {
    		db.setInfo("该用户所在工会未加入当前教代会的代表团，请核实！");
    		db.setIsok(false);
    		return "error";
    	}
    	// A union registered to several delegations of this jdhid yields several rows, and only
    	// the first one returned is used.
    	Record userDbt = dz.get(0);
		db.setDwid(userDbt.getString("dwid"));
		db.setDwname(userDbt.getString("dwname"));
		db.setGhid(userDbt.getString("ghid"));
		db.setUnionname(userDbt.getString("unionname"));
		db.setDbtid(userDbt.getString("dbtid"));
		db.setDbtname(userDbt.getString("dbtname"));
		db.setUserid(userDbt.getString("id"));
		
		db.setIsok(true);
		return "success";
	}
	
	@At
	@Aop("txREAD_COMMITTED")
	@ViReturn
	@RequiresPermissions("sys.jdh.db.scmd")
	public Object doAddExcel(String data,String jdhid) {
		try {
			// data is a JSON array of maps with the fields validUser fills (userid, dwid, dwname,
			// ghid, unionname, dbtid) plus a role label.
			List<NutMap> userMapList = Json.fromJsonAsList(NutMap.class,data);
			for(NutMap userMap:userMapList) {
				Jdh_db db = new Jdh_db();
				db.setId(R.UU32());
				db.setDbid(userMap.getString("userid"));
				db.setDbunitid(userMap.getString("dwid"));
				db.setDbunitname(userMap.getString("dwname"));
				db.setDbfghid(userMap.getString("ghid"));
				db.setDbfghname(userMap.getString("unionname"));
				db.setDbtid(userMap.getString("dbtid"));
				db.setJdhid(jdhid);
				db.setDbzt(1);
				// The role label chooses the role id; any other label, including a missing one,
				// falls back to JDH_ZSDB_ROLE_ID.
				if("列席代表".equals(userMap.getString("role"))) {
					db.setRoleid("f411b5965d364876830aa6d597491038");
				}else if("特邀代表".equals(userMap.getString("role"))){
					db.setRoleid("f3ca7ab46f764753b13e4a755ef13265");
				}else {
					db.setRoleid(JDH_ZSDB_ROLE_ID);
				}
				baseService.insert("jdh_db",Chain.from(db));
			}
			return Result.success();
		}catch(Exception e){
			e.printStackTrace();
			// Rethrown so the transaction rolls back every row already inserted from the list.
			throw Lang.wrapThrow(e);
		}
	}
}
