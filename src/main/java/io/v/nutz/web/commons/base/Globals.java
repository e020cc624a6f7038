/*
 * Mutable static fields, read and written from anywhere without locking.
 */
package io.v.nutz.web.commons.base;

import org.nutz.lang.util.NutMap;

/**
 * 全局参数：sys_config 的键值（启动时由 SysConfigService 装入）与文件访问域名
 */
public class Globals {

    public static NutMap MyConfig = new NutMap();

    public static String AppFileDomain = "";
}
