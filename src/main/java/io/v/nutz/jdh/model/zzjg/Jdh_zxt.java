package io.v.nutz.jdh.model.zzjg;

import org.nutz.dao.entity.annotation.Table;

/**
 * 主席团成员：存于 jdh_jgcy（按本机构的 jgid）
 */
@Table("jdh_jgcy")
public class Jdh_zxt extends Jdh_jgcy {
}
