/*
 * Serves a page and a JSON summary for one jdhid. data() loads the jdh_jdhxx row whose id equals
 * jdhid and counts related rows in jdh_jgcy, jdh_db and jdh_dbt, all filtered by that same jdhid.
 * Each count goes under its own key in one NutMap, which is wrapped in a success Result. Any
 * exception is printed and becomes Result.error().
 */
package io.v.nutz.jdh.controller.cxtj;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.util.cri.Static;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At(value = "/platform/jdh/cxtj/sjzl")
@Ok("json:full")
public class JdhCxtjSjzlController {
    @Inject
    private BaseService baseService;


    @At("")
    @Ok("beetl:/platform/jdh/cxtj/sjzl.html")
    @RequiresPermissions("jdh.cxtj.sjzl")
    public void index() {
    }

    @At
    public Object data(String jdhid) {
        try{
            NutMap res = NutMap.NEW();
            Cnd cnd = Cnd.where("jdhid","=",jdhid);
            // The four jdh_jgcy counts below differ only in the fixed jgid they match. zmwyh
            // instead matches every jgid whose jdh_jgsz row has the given parentId, through a raw
            // SQL fragment.
            Cnd cbldxz = Cnd.where("jdhid","=",jdhid).and("jgid","=","7c3be7fd3d7e4eb2b7fb7b0cb565c02c");
            Cnd zgscxz = Cnd.where("jdhid","=",jdhid).and("jgid","=","579ea46651c2496b98d3f46a7da36b47");
            Cnd zxt = Cnd.where("jdhid","=",jdhid).and("jgid","=","61d0177e63c14f41953532ad757bea29");
            Cnd zxwyh = Cnd.where("jdhid","=",jdhid).and("jgid","=","d9e2ea079038467893ea040a9772fc9b");
            Cnd zmwyh = Cnd.where("jdhid","=",jdhid).and(new Static("jgid in (select id from jdh_jgsz where parentId='84519c3978404af89147c42f19e9c5d8')"));
            res.setv("jdhxx",this.baseService.dao().fetch("jdh_jdhxx", Cnd.where("id","=",jdhid)));
            res.setv("cbldxz",this.baseService.count("jdh_jgcy",cbldxz));
            res.setv("zgscxz",this.baseService.count("jdh_jgcy",zgscxz));
            res.setv("zxt",this.baseService.count("jdh_jgcy",zxt));
            res.setv("zxwyh",this.baseService.count("jdh_jgcy",zxwyh));
            // Only jdh_db rows with dbzt 2 are counted, which is the same status the management
            // controller lists and writes.
            res.setv("db",this.baseService.count("jdh_db",Cnd.where("jdhid","=",jdhid).and("dbzt","=",2)));
            res.setv("dbt",this.baseService.count("jdh_dbt",cnd));
            res.setv("zmwyh",this.baseService.count("jdh_jgcy",zmwyh));
            return Result.success().addData(res);
        }catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }
    }
}
