/*
 * Starts the Nutz Boot application and doubles as the main MVC module, so the Shiro annotation
 * filter wraps every entry method. Its @IocBean factory methods register one untyped ViService and
 * one ViService per entity class, each built on the injected Dao. A further factory method
 * registers a non-singleton upload adaptor that writes temporary files under the JVM temp
 * directory.
 */
package io.v.nutz;

import io.v.nutz.jdh.model.db.Jdh_db;
import io.v.nutz.jdh.model.zzjg.Jdh_dbt;
import io.v.nutz.jdh.model.zzjg.Jdh_dbt_zcfgh;
import io.v.nutz.jdh.model.zzjg.Jdh_jgcy;
import io.v.nutz.jdh.model.zzjg.Jdh_jgsz;
import io.v.nutz.service.ViService;
import io.v.nutz.sys.services.SysConfigService;
import io.v.nutz.sys.shiro.ShiroAnnotationFilter;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.By;
import org.nutz.mvc.annotation.Filters;
import org.nutz.mvc.upload.UploadAdaptor;
import org.nutz.mvc.upload.UploadingContext;

/**
 * 启动入口，也是 MVC 主模块：所有入口方法经 Shiro 注解过滤
 */
@IocBean
@Filters(@By(type = ShiroAnnotationFilter.class))
public class MainLauncher {

    /**
     * 启动时装入 sys_config
     */
    @Inject
    private SysConfigService sysConfigService;

    /**
     * Passes the command-line arguments to NbApp and turns off printing of the process doc before
     * running it.
     */
    public static void main(String[] args) throws Exception {
        new NbApp().setArgs(args).setPrintProcDoc(false).run();
    }

    /**
     * Uses the one-argument constructor, giving an untyped service like baseService but as a
     * separate instance.
     */
    @IocBean(name = "viService")
    public ViService<Object> viService(Dao dao) {
        return new ViService<>(dao);
    }

    /**
     * Each bean name equals its entity's class name, so ioc name Jdh_db yields the
     * ViService<Jdh_db> built with Jdh_db.class.
     */
    @IocBean(name = "Jdh_db")
    public ViService<Jdh_db> jdhDbService(Dao dao) {
        return new ViService<>(dao, Jdh_db.class);
    }

    @IocBean(name = "Jdh_dbt")
    public ViService<Jdh_dbt> jdhDbtService(Dao dao) {
        return new ViService<>(dao, Jdh_dbt.class);
    }

    @IocBean(name = "Jdh_dbt_zcfgh")
    public ViService<Jdh_dbt_zcfgh> jdhDbtZcfghService(Dao dao) {
        return new ViService<>(dao, Jdh_dbt_zcfgh.class);
    }

    @IocBean(name = "Jdh_jgsz")
    public ViService<Jdh_jgsz> jdhJgszService(Dao dao) {
        return new ViService<>(dao, Jdh_jgsz.class);
    }

    @IocBean(name = "Jdh_jgcy")
    public ViService<Jdh_jgcy> jdhJgcyService(Dao dao) {
        return new ViService<>(dao, Jdh_jgcy.class);
    }

    /**
     * 文件上传适配器（@AdaptBy 的 ioc:fileUpload），每个入口方法一个
     */
    @IocBean(name = "fileUpload", singleton = false)
    public UploadAdaptor fileUpload() {
        // Every adaptor instance shares the same directory: java.io.tmpdir followed by
        // /jdh_upload.
        return new UploadAdaptor(new UploadingContext(System.getProperty("java.io.tmpdir") + "/jdh_upload"));
    }
}
