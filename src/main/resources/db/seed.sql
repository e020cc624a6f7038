-- 初始数据：角色、菜单权限、字典、机构、配置、单位与工会、用户（登录替身的账号）
SET NAMES utf8mb4;

INSERT INTO sys_role (id, name, code) VALUES
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', '超级管理员', 'sysadmin'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60002', '校工会管理员', 'A06'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60003', '提案管理员', 'tamange'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60004', '党委', 'Y01'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60005', '党委会审批', 'gh03'),
  ('5d342e614e9a48288d50154bcdcc75d3', '分工会管理员', 'H04'),
  ('1427083503b74aa0885d104419b33170', '正式代表', NULL),
  ('f411b5965d364876830aa6d597491038', '列席代表', NULL),
  ('f3ca7ab46f764753b13e4a755ef13265', '特邀代表', NULL),
  ('f3e5fe02e18d1ea6c41926de29d170b4', '其他代表', NULL),
  ('c1765c03459840c2b621d140f575c869', '代表团团长', NULL),
  ('6445f21685c5489aa212a986cfbeecce', '代表团副团长', NULL),
  ('0af36fa65ee742deb46a1fb1ded268ff', '代表团操作员', NULL),
  ('9c1f19e385914fef82bc35da7c9ded36', '分工会主席', NULL),
  ('df80289878bd4a84bacb44567d145bfc', '筹备领导小组成员', NULL),
  ('262e11bfe387404e8d46831f7a22d13d', '资格审查小组成员', NULL),
  ('9b54205ef5f34d1a843709a5cf23ee44', '主席团常务主席', NULL),
  ('f2317602ec0d49b9ba3b090a9065eaaf', '主席团副主席', NULL),
  ('517161a4ccba4898a1d627a7ea93ff59', '主席团成员', NULL),
  ('9198553383294ba7ba3f27be184d15fc', '执行委员会主任', NULL),
  ('b9e9bf91c7c24101902e786d0a33e47d', '执行委员会副主任', NULL),
  ('33b76a43a6ca4c48be7f3ab0656b3a98', '执行委员会委员', NULL),
  ('827d20a5f2cb400ab1dff4335539ee9f', '提案工作委员会主任', NULL),
  ('c3e67e4f4060499a8ce6dbe0a9bb591e', '提案工作委员会副主任', NULL),
  ('2b7194f5b17c4cc8b049ad945e6c6d04', '提案工作委员会委员', NULL),
  ('05e7a279f4274a1eb3a81adb5f8c2454', '二级教代会代表', NULL),
  ('5f2fa7750e884b9793c27480977d75ad', '工代会全体代表', NULL),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60006', '教职工', 'staff');

INSERT INTO sys_menu (id, name, href, icon, permission) VALUES
  ('m001', '教代会届次管理', '/platform/jdh/cb/jcgl', 'ti-menu-1', 'sys.jdh.cb.jcgl'),
  ('m002', '筹备文件', '/platform/jdh/cb/cbwj', 'ti-menu-2', 'sys.jdh.cb.cbwj'),
  ('m003', '名额分配', '/platform/jdh/cb/mefp', 'ti-menu-3', 'sys.jdh.cb.mefp'),
  ('m004', '数据看板', '/platform/jdh/sjkb', 'ti-menu-4', 'jdh.sjkb'),
  ('m005', '数据总览', '/platform/jdh/cxtj/sjzl', 'ti-menu-5', 'jdh.cxtj.sjzl'),
  ('m006', '代表统计', '/platform/jdh/cxtj/dbtj', 'ti-menu-6', NULL),
  ('m007', '代表管理', '/platform/jdh/db/dbgl', 'ti-menu-7', 'sys.jdh.db.dbgl'),
  ('m008', '代表确认', '/platform/jdh/db/qrmd', 'ti-menu-8', 'sys.jdh.db.qrmd'),
  ('m009', '上传名单', '/platform/jdh/db/scmd', 'ti-menu-9', 'sys.jdh.db.scmd'),
  ('m010', '代表一览', '/platform/jdh/db/dbyl', 'ti-menu-10', 'jdh.db.dbyl'),
  ('m011', '代表自荐', '/platform/jdh/db/preselection', 'ti-menu-11', 'sys.jdh.db.preselection'),
  ('m012', '代表推选上报', '/platform/teacherMeet/push', 'ti-menu-12', NULL),
  ('m013', '代表推选审查', '/platform/teacherMeet/delegate/audit', 'ti-menu-13', NULL),
  ('m014', '工作资料类型', '/platform/jdh/gzzllx', 'ti-menu-14', 'sys.jdh.gzzl.lx'),
  ('m015', '工作资料管理', '/platform/jdh/gzzlgl', 'ti-menu-15', 'sys.jdh.gzzl.gl'),
  ('m016', '会议活动', '/platform/jdh/hyjhd', 'ti-menu-16', 'jdh.hyjhd'),
  ('m017', '代表团', '/platform/jdh/zzjg/delegation', 'ti-menu-17', 'sys.jdh.zzjg.delegation'),
  ('m018', '代表团（旧）', '/platform/jdh/zzjg/dbt', 'ti-menu-18', 'sys.jdh.zzjg.dtb'),
  ('m019', '机构设置', '/platform/jdh/zzjg/mechanism', 'ti-menu-19', 'sys.jdh.zzjg.mechanism'),
  ('m020', '组织机构', '/platform/jdh/zzjg/institutions', 'ti-menu-20', 'sys.jdh.zzjg.institutions'),
  ('m021', '筹备领导小组', '/platform/jdh/zzjg/cbldxz', 'ti-menu-21', 'sys.jdh.zzjg.cbldxz'),
  ('m022', '资格审查小组', '/platform/jdh/zzjg/zgscxz', 'ti-menu-22', 'sys.jdh.zzjg.zgscxz'),
  ('m023', '主席团', '/platform/jdh/zzjg/zxt', 'ti-menu-23', 'sys.jdh.zzhg.zxt'),
  ('m024', '执行委员会', '/platform/jdh/zzjg/zxwyh', 'ti-menu-24', 'sys.jdh.zzjg.zxwyh'),
  ('m025', '专门委员会', '/platform/jdh/zzjg/zmwyh', 'ti-menu-25', 'sys.jdh.zzjg.zmwyh'),
  ('m026', '二级教代会届次', '/platform/jdh2/cb/jcgl', 'ti-menu-26', 'sys.jdh2.cb.jcgl'),
  ('m027', '二级教代会代表', '/platfotm/jdh/jdh2/dbgl', 'ti-menu-27', 'jdh.jdh2.dbgl'),
  ('m028', '二级教代会资料类型', '/platform/jdh2/gzzllx', 'ti-menu-28', 'sys.jdh2.gzzl.lx'),
  ('m029', '二级教代会资料', '/platform/jdh2/gzzlgl', 'ti-menu-29', 'sys.jdh2.gzzl.gl'),
  ('m030', '会议申请', '/platfotm/jdh/jdh2/hysq', 'ti-menu-30', 'jdh.jdh2.hysq'),
  ('m031', '会议审核', '/platfotm/jdh/jdh2/hysh', 'ti-menu-31', 'jdh.jdh2.hysh'),
  ('m032', '会议一览', '/platfotm/jdh/jdh2/hyyl', 'ti-menu-32', NULL),
  ('m033', '会议记录', '/platfotm/jdh/jdh2/hyjl', 'ti-menu-33', 'jdh.jdh2.hyjl'),
  ('m034', '二级会议申请', '/platform/jdh/level2/info', 'ti-menu-34', 'jdh.level2.info'),
  ('m035', '二级会议审核', '/platform/jdh/level2/audit', 'ti-menu-35', 'jdh.level2.audit'),
  ('m036', '二级会议查询', '/platform/jdh/level2/reading', 'ti-menu-36', 'jdh.level2.reading'),
  ('m037', '二级单位工会管理', '/platform/jdh2/unionManage', 'ti-menu-37', 'sys.organization.unionMange.level2');

INSERT INTO sys_role_menu (roleId, menuId) VALUES
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm001'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm002'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm003'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm004'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm005'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm006'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm007'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm008'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm009'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm010'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm011'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm012'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm013'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm014'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm015'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm016'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm017'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm018'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm019'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm020'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm021'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm022'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm023'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm024'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm025'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm026'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm027'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm028'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm029'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm030'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm031'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm032'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm033'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm034'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm035'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm036'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60001', 'm037'),
  ('b6c5a1f0e9d84c7fa1b2c3d4e5f60006', 'm011');

INSERT INTO sys_union (id, unionname, unioncode) VALUES
  ('g01', '机关部门工会', '01'),
  ('g02', '计算机学院部门工会', '02'),
  ('g03', '外国语学院部门工会', '03');

INSERT INTO sys_unit (id, name, unitcode, unionid) VALUES
  ('u01', '党政办公室', '101', 'g01'),
  ('u02', '计算机学院', '201', 'g02'),
  ('u03', '外国语学院', '301', 'g03'),
  ('u04', '人事处', '102', 'g01');

INSERT INTO sys_user (id, loginname, username, password, salt, sex, birthday, nation, education, political, mobile, jobTitle, position, unitid, personType) VALUES
  ('admin000000000000000000000000001', 'admin', '系统管理员', '6c5c46cfa208b6e0add260f26c1488e6eee55b5d155dc11f09cad3b032a4ee31', 'sadmin', '男', '1975-03-01', '汉族', '硕士研究生', '中共党员', '13800000000', '讲师', '教师', 'u01', '教职工'),
  ('user0000000000000000000000000001', 't001', '张伟', '9a36e38173a62dad248410732ecb904248e44ee2ebd718f71f7c0bd2cd372505', 'st001', '男', '1980-05-12', '汉族', '硕士研究生', '中共党员', '13800000001', '讲师', '教师', 'u02', '专任教师'),
  ('user0000000000000000000000000002', 't002', '李娜', '14aa3cfcf33faa176a7e356e502b38737b20f90eff752357519daafe12e8bc2c', 'st002', '女', '1988-09-23', '回族', '硕士研究生', '中共党员', '13800000002', '讲师', '教师', 'u02', '专任教师'),
  ('user0000000000000000000000000003', 't003', '王芳', 'aa4e33efdea8607c2b3768236d0e30e3764e0e2c5effcc70b530187815cfc570', 'st003', '女', '1979-01-30', '汉族', '硕士研究生', '中共党员', '13800000003', '讲师', '教师', 'u03', '专任教师'),
  ('user0000000000000000000000000004', 't004', '刘洋', 'ad6e466b1630644309cff764678133fd3678c3875bb2bd421a8a3111b19fabe6', 'st004', '男', '1992-07-08', '汉族', '硕士研究生', '中共党员', '13800000004', '讲师', '教师', 'u03', '专任教师'),
  ('user0000000000000000000000000005', 't005', '陈静', '692a16de1df967fe65c3613ab079031bbd8db63bc047c52123bed102cfe3367f', 'st005', '女', '1985-11-17', '壮族', '硕士研究生', '中共党员', '13800000005', '讲师', '教师', 'u01', '管理人员'),
  ('user0000000000000000000000000006', 't006', '赵磊', '60bf2daf83994e10f17e809df2ba47f67f463990489e558942e3d84c5d2e4bac', 'st006', '男', '1983-04-05', '汉族', '硕士研究生', '中共党员', '13800000006', '讲师', '教师', 'u04', '管理人员'),
  ('user0000000000000000000000000007', 't007', '孙丽', '690e1329e512166cf526d7a117b0ecdffb677fe5a91d7374c4cf4b1213710f29', 'st007', '女', '1990-12-19', '汉族', '硕士研究生', '中共党员', '13800000007', '讲师', '教师', 'u02', '专任教师'),
  ('user0000000000000000000000000008', 't008', '周强', '777ad7f77ec9387b87d77683357371568a2509a0eb1e80f064e9119a0fdd48f0', 'st008', '男', '1978-06-21', '汉族', '硕士研究生', '中共党员', '13800000008', '讲师', '教师', 'u03', NULL),
  ('user0000000000000000000000000009', 'gh001', '吴敏', 'd0099f5fc007c6dd0a4d13a29d3b295d2a07105f18d4bf4f476d5dca2eb1a903', 'sgh001', '女', '1982-02-14', '汉族', '硕士研究生', '中共党员', '13800000009', '讲师', '教师', 'u02', '管理人员');

INSERT INTO sys_user_role (userId, roleId, unionid) VALUES
  ('admin000000000000000000000000001', 'b6c5a1f0e9d84c7fa1b2c3d4e5f60001', NULL),
  ('user0000000000000000000000000009', '5d342e614e9a48288d50154bcdcc75d3', 'g02'),
  ('user0000000000000000000000000001', 'b6c5a1f0e9d84c7fa1b2c3d4e5f60006', NULL),
  ('user0000000000000000000000000002', 'b6c5a1f0e9d84c7fa1b2c3d4e5f60006', NULL),
  ('user0000000000000000000000000003', 'b6c5a1f0e9d84c7fa1b2c3d4e5f60006', NULL),
  ('user0000000000000000000000000004', 'b6c5a1f0e9d84c7fa1b2c3d4e5f60006', NULL),
  ('user0000000000000000000000000005', 'b6c5a1f0e9d84c7fa1b2c3d4e5f60006', NULL),
  ('user0000000000000000000000000006', 'b6c5a1f0e9d84c7fa1b2c3d4e5f60006', NULL),
  ('user0000000000000000000000000007', 'b6c5a1f0e9d84c7fa1b2c3d4e5f60006', NULL),
  ('user0000000000000000000000000008', 'b6c5a1f0e9d84c7fa1b2c3d4e5f60006', NULL);

INSERT INTO sys_dict (id, parentId, name, code) VALUES
  ('9373a8db35ca428f9b24d7ceac96a550', '0', '代表团', 'dbt'),
  ('d0000000000000000000000000000001', '9373a8db35ca428f9b24d7ceac96a550', '第一代表团', '01'),
  ('d0000000000000000000000000000002', '9373a8db35ca428f9b24d7ceac96a550', '第二代表团', '02'),
  ('d0000000000000000000000000000003', '9373a8db35ca428f9b24d7ceac96a550', '第三代表团', '03'),
  ('c10faa82946646c78a863220d0f468fa', '0', '专门委员会', 'zmwyh'),
  ('425efc05403b49dcbdbbe93122a77513', 'c10faa82946646c78a863220d0f468fa', '提案工作委员会', '01'),
  ('w0000000000000000000000000000002', 'c10faa82946646c78a863220d0f468fa', '教学工作委员会', '02'),
  ('w0000000000000000000000000000003', 'c10faa82946646c78a863220d0f468fa', '福利工作委员会', '03');

INSERT INTO jdh_jgsz (id, parentId, name, mcid, mechanismName, mechanismcode, hasChildren) VALUES
  ('5972c34ff68e4b0cbc6d0834fe88982b', '0', '教代会组织机构', NULL, '教代会组织机构', '00', 1),
  ('7c3be7fd3d7e4eb2b7fb7b0cb565c02c', '5972c34ff68e4b0cbc6d0834fe88982b', '筹备领导小组', NULL, '筹备领导小组', '01', 0),
  ('579ea46651c2496b98d3f46a7da36b47', '5972c34ff68e4b0cbc6d0834fe88982b', '资格审查小组', NULL, '资格审查小组', '02', 0),
  ('61d0177e63c14f41953532ad757bea29', '5972c34ff68e4b0cbc6d0834fe88982b', '主席团', NULL, '主席团', '03', 0),
  ('d9e2ea079038467893ea040a9772fc9b', '5972c34ff68e4b0cbc6d0834fe88982b', '执行委员会', NULL, '执行委员会', '04', 0),
  ('84519c3978404af89147c42f19e9c5d8', '5972c34ff68e4b0cbc6d0834fe88982b', '专门委员会', NULL, '专门委员会', '05', 1),
  ('425efc05403b49dcbdbbe93122a77513', '84519c3978404af89147c42f19e9c5d8', '提案工作委员会', '425efc05403b49dcbdbbe93122a77513', '提案工作委员会', '0501', 0);

INSERT INTO sys_config (configKey, configValue) VALUES
  ('GxName', '某某大学'),
  ('dbtzc', 'union');

INSERT INTO jdh2_gzzllx (id, code, lxname, xh) VALUES
  ('lx000000000000000000000000000001', 'hyqs', '会议请示', 1),
  ('lx000000000000000000000000000002', 'hypf', '会议批复', 2);

INSERT INTO jdh_level2_state (id, name, color) VALUES
  (100, '待党委会审批', 'orange'),
  (200, '党委会审批未通过', 'red'),
  (300, '待工会主席审批', 'blue'),
  (400, '工会主席审批未通过', 'red'),
  (500, '审批通过', 'green');

INSERT INTO workers_congress_session (id, gdhJs, year, startState, startTime) VALUES
  ('gdh00000000000000000000000000001', '十', 2026, 1, '2026-01-01 09:00:00');

-- 工代会代表团及其组成工会：工代会模块不在本程序内，这里只是种子数据
INSERT INTO workers_congress_delegation_make_up_union (id, gdh_id, dbt_id, union_id) VALUES
  ('gmu00000000000000000000000000001', 'gdh00000000000000000000000000001', 'gdt00000000000000000000000000001', 'g01'),
  ('gmu00000000000000000000000000002', 'gdh00000000000000000000000000001', 'gdt00000000000000000000000000002', 'g02'),
  ('gmu00000000000000000000000000003', 'gdh00000000000000000000000000001', 'gdt00000000000000000000000000003', 'g03');
