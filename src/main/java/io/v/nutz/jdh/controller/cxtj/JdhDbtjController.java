/*
 * Lists every jdh_dbt row of one jdhid with its jdh_mefp fps value and two counts, returned in a
 * success Result. Failures become Result.error() without any logging.
 */
package io.v.nutz.jdh.controller.cxtj;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import java.util.List;

import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/jdh/cxtj/dbtj")
@Ok("json:full")
public class JdhDbtjController {

    @Inject
    private BaseService baseService;

    @At("")
    @Ok("beetl:/platform/jdh/cxtj/dbtj.html")
    public void index() {
    }


    @At
    public Object data(String jdhid) {
        try {
            // dbtzrs counts sys_user rows whose unit belongs to a union that jdh_dbt_zcfgh links
            // to the dbt. dbzrs counts all jdh_db rows for the dbt, whatever their dbzt. Because
            // of the LEFT JOIN, a dbt with several jdh_mefp rows appears once per row, and a dbt
            // with none gets a null fps.
            Sql sql = Sqls.create("SELECT\n" +
                    "\tdbt.id,\n" +
                    "\tdbt.dbtname,\n" +
                    "\tmefp.fps,\n" +
                    "\t(\n" +
                    "\tSELECT\n" +
                    "\t\tcount( 1 ) \n" +
                    "\tFROM\n" +
                    "\t\tsys_user u\n" +
                    "\t\tLEFT JOIN sys_unit dw ON dw.id = u.unitid\n" +
                    "\t\tLEFT JOIN sys_union gh ON gh.id = dw.unionid \n" +
                    "\tWHERE\n" +
                    "\t\tgh.id IN ( SELECT fghid FROM jdh_dbt_zcfgh WHERE dbtid = dbt.id ) \n" +
                    "\t) AS dbtzrs ,\n" +
                    "\t(select count(1) from jdh_db where dbtid = dbt.id) as dbzrs\n" +
                    "FROM\n" +
                    "\tjdh_dbt dbt \n" +
                    "\tLEFT JOIN jdh_mefp mefp ON mefp.dbtid = dbt.id \n" +
                    "WHERE\n" +
                    "\tdbt.jdhid = @jdhid");
            // jdhid is bound through the @jdhid parameter rather than joined into the SQL text.
            sql.setParam("jdhid", jdhid);
            List list = this.baseService.list(sql);
            return Result.success().addData(list);
        }catch (Exception e) {
            return Result.error();
        }
    }
}
