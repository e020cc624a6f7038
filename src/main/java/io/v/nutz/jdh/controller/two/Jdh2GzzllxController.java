/*
 * Maintains the jdh2_gzzllx type list, whose rows carry a code and an xh position that orders the
 * list. doAdd and doEdit reject a code already used by another row. doAdd also places the new row
 * after the current highest xh. pageData returns the list in xh order with an optional name
 * filter. xhChange swaps a row's xh with its nearest neighbour to move it one place down or up.
 */
package io.v.nutz.jdh.controller.two;

import cn.wizzer.framework.base.Result;
import cn.wizzer.framework.base.service.BaseService;
import cn.wizzer.framework.page.Pagination;

import io.v.nutz.jdh.model.two.Jdh2_gzzllx;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.ioc.aop.Aop;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Strings;
import org.nutz.lang.random.R;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;

@IocBean
@At("/platform/jdh2/gzzllx")
@Ok("json:full")
public class Jdh2GzzllxController {
    @Inject
    private BaseService baseService;

    @At("")
    @Ok("beetl:/platform/jdh/two/zllx.html")
    @RequiresPermissions("sys.jdh2.gzzl.lx")
    public void index() {
    }

    @At
    public Object doAdd(Jdh2_gzzllx gzzllx) {
        try {
            // Any existing row with the same code blocks the insert and returns the duplicate-code
            // error.
            int count = baseService.count("jdh2_gzzllx", Cnd.where("code", "=", gzzllx.getCode()));
            if (count > 0) return Result.error("编码重复");
            gzzllx.setId(R.UU32());
            // The new row goes last: if the highest xh is 7, it gets 8.
            int maxXh = baseService.dao().func("jdh2_gzzllx", "max", "xh");
            gzzllx.setXh(maxXh + 1);
            baseService.insert("jdh2_gzzllx", Chain.from(gzzllx));
            return Result.success();
        }catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }
    }

    @At
    public Object pageData(Integer pageNumber, Integer pageSize,  String lxname) {
        try {
            Cnd cnd = Cnd.NEW();
            if(Strings.isNotBlank(lxname)) cnd.and("lxname","like","%"+lxname+"%");
            // Ascending xh is the same order that xhChange rearranges.
            cnd.asc("xh");
            Pagination pagination = baseService.listPage(pageNumber, pageSize, "jdh2_gzzllx", cnd);
            return Result.success().addData(pagination);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.error();
        }
    }


    /**
     * 修改
     * */
    @At
    public Object doEdit(Jdh2_gzzllx gzzllx) {
        try {
            // The row's own id is excluded so saving it with its unchanged code is not reported as
            // a duplicate.
            int count = baseService.count("jdh2_gzzllx", Cnd.where("code", "=", gzzllx.getCode()).and("id","!=",gzzllx.getId()));
            if (count > 0) return Result.error("编码重复");
            baseService.update("jdh2_gzzllx", Chain.from(gzzllx),Cnd.where("id", "=", gzzllx.getId()));
            return Result.success();
        }catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }

    }

    @At
    public Object doDelete(String id) {
        try {
            baseService.clear("jdh2_gzzllx", Cnd.where("id","=",id));
            return Result.success();
        }catch (Exception e){
            e.printStackTrace();
            return Result.error();
        }
    }
    /**
     * xh must be the row's current value, because the neighbour is looked up relative to it; both
     * updates share one transaction through the Aop interceptor.
     */
    @At
    @Aop(value = "txREAD_COMMITTED")
    public Object xhChange(String id,Integer xh,boolean toDown) {
        if (toDown) {
            // Takes the nearest row below in the list. For example, with xh 3 and other rows at 5
            // and 9, the row at 5 gets 3 and this row gets 5; when no row is larger, nothing
            // changes.
            org.nutz.dao.entity.Record next = baseService.dao().fetch("jdh2_gzzllx", Cnd.where("xh", ">", xh).asc("xh"));
            if (next == null) return Result.success();
            int nextXh = next.getInt("xh");
            next.set("xh",xh);
            baseService.update("jdh2_gzzllx", Chain.from(next),Cnd.where("id", "=", next.getString("id")));
            baseService.update("jdh2_gzzllx", Chain.make("xh",nextXh),Cnd.where("id", "=", id));
        } else {
            // Mirror of the downward case: the row with the largest xh under the given one trades
            // places with this row, and the first row stays put.
            org.nutz.dao.entity.Record pre = baseService.dao().fetch("jdh2_gzzllx", Cnd.where("xh", "<", xh).desc("xh"));
            if (pre == null) return Result.success();
            int preXh = pre.getInt("xh");
            pre.set("xh",xh);
            baseService.update("jdh2_gzzllx", Chain.from(pre),Cnd.where("id", "=", pre.getString("id")));
            baseService.update("jdh2_gzzllx", Chain.make("xh",preXh),Cnd.where("id", "=", id));
        }
        return Result.success();
    }
}
