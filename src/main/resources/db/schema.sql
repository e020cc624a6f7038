-- 教代会系统数据库结构（MariaDB，lower_case_table_names=1）
SET NAMES utf8mb4;

CREATE TABLE sys_union (
  id VARCHAR(32) PRIMARY KEY,
  unionname VARCHAR(100),
  unioncode VARCHAR(50)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE sys_unit (
  id VARCHAR(32) PRIMARY KEY,
  name VARCHAR(100),
  unitcode VARCHAR(50),
  unionid VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE sys_user (
  id VARCHAR(32) PRIMARY KEY,
  loginname VARCHAR(50) UNIQUE,
  username VARCHAR(50),
  password VARCHAR(100),
  salt VARCHAR(50),
  sex VARCHAR(10),
  birthday VARCHAR(20),
  nation VARCHAR(20),
  education VARCHAR(50),
  political VARCHAR(50),
  mobile VARCHAR(20),
  email VARCHAR(100),
  bgphone VARCHAR(20),
  jobTitle VARCHAR(50),
  position VARCHAR(50),
  vita TEXT,
  unitid VARCHAR(32),
  personType VARCHAR(50),
  member TINYINT(1) DEFAULT 1
) DEFAULT CHARSET = utf8mb4;

-- 用户及其单位、工会
CREATE VIEW `user` AS
SELECT u.*, dw.name AS unitname, dw.unitcode, gh.id AS unionid, gh.unionname, gh.unioncode
FROM sys_user u
  LEFT JOIN sys_unit dw ON dw.id = u.unitid
  LEFT JOIN sys_union gh ON gh.id = dw.unionid;

CREATE TABLE sys_role (
  id VARCHAR(32) PRIMARY KEY,
  name VARCHAR(50),
  code VARCHAR(50)
) DEFAULT CHARSET = utf8mb4;

-- 用户角色，按届次、代表团、工会、工代会、机构区分
CREATE TABLE sys_user_role (
  userId VARCHAR(32),
  roleId VARCHAR(32),
  jdhid VARCHAR(32),
  dbtid VARCHAR(32),
  unionid VARCHAR(32),
  gdhid VARCHAR(32),
  jgid VARCHAR(32),
  KEY idx_user (userId)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE sys_menu (
  id VARCHAR(32) PRIMARY KEY,
  name VARCHAR(50),
  href VARCHAR(200),
  icon VARCHAR(50),
  permission VARCHAR(100)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE sys_role_menu (
  roleId VARCHAR(32),
  menuId VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE sys_dict (
  id VARCHAR(32) PRIMARY KEY,
  parentId VARCHAR(32),
  name VARCHAR(100),
  code VARCHAR(50)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE sys_config (
  configKey VARCHAR(50) PRIMARY KEY,
  configValue VARCHAR(200)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE sys_file (
  id VARCHAR(32) PRIMARY KEY,
  reid VARCHAR(32),
  filename VARCHAR(200),
  filepath VARCHAR(300)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE sys_log (
  id VARCHAR(32) PRIMARY KEY,
  type VARCHAR(50),
  tag VARCHAR(100),
  msg VARCHAR(200),
  param TEXT,
  result TEXT,
  username VARCHAR(50),
  createAt VARCHAR(20)
) DEFAULT CHARSET = utf8mb4;

-- 教代会届次
CREATE TABLE jdh_jdhxx (
  id VARCHAR(32) PRIMARY KEY,
  jdhjs VARCHAR(10),
  jdhcs VARCHAR(10),
  jdhnf INT,
  jdhallname VARCHAR(100),
  jdhkqzt TINYINT(1),
  jdhkqsj VARCHAR(20)
) DEFAULT CHARSET = utf8mb4;

-- 代表团
CREATE TABLE jdh_dbt (
  id VARCHAR(32) PRIMARY KEY,
  jdhid VARCHAR(32),
  dbtname VARCHAR(100),
  code VARCHAR(50),
  pxbh INT,
  cjsj VARCHAR(20)
) DEFAULT CHARSET = utf8mb4;

-- 代表团组成分工会
CREATE TABLE jdh_dbt_zcfgh (
  id VARCHAR(32) PRIMARY KEY,
  jdhid VARCHAR(32),
  dbtid VARCHAR(32),
  fghid VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

-- 代表团组成单位
CREATE TABLE jdh_dbt_zcdw (
  id VARCHAR(32) PRIMARY KEY,
  jdhid VARCHAR(32),
  dbtid VARCHAR(32),
  dwid VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

-- 名额分配
CREATE TABLE jdh_mefp (
  id VARCHAR(32) PRIMARY KEY,
  jdhid VARCHAR(32),
  fghid VARCHAR(32),
  dbtid VARCHAR(32),
  fps INT
) DEFAULT CHARSET = utf8mb4;

-- 筹备文件
CREATE TABLE jdh_cbwj (
  id VARCHAR(32) PRIMARY KEY,
  jdhid VARCHAR(32),
  zlname VARCHAR(200),
  zllx VARCHAR(32),
  userid VARCHAR(32),
  username VARCHAR(50),
  time VARCHAR(20)
) DEFAULT CHARSET = utf8mb4;

-- 代表
CREATE TABLE jdh_db (
  id VARCHAR(32) PRIMARY KEY,
  dbid VARCHAR(32),
  jdhid VARCHAR(32),
  dbtid VARCHAR(32),
  dbunitid VARCHAR(32),
  dbunitname VARCHAR(100),
  dbfghid VARCHAR(32),
  dbfghname VARCHAR(100),
  dbzt INT,
  roleid VARCHAR(32),
  sfyx INT,
  files TEXT,
  rewards TEXT
) DEFAULT CHARSET = utf8mb4;

-- 列席、特邀代表
CREATE TABLE jdh_lxty_db (
  id VARCHAR(32) PRIMARY KEY,
  dbid VARCHAR(32),
  jdhid VARCHAR(32),
  dbtid VARCHAR(32),
  dbunitid VARCHAR(32),
  dbunitname VARCHAR(100),
  dbfghid VARCHAR(32),
  dbfghname VARCHAR(100)
) DEFAULT CHARSET = utf8mb4;

-- 代表预选
CREATE TABLE teacher_meet_delegate (
  id VARCHAR(32) PRIMARY KEY,
  userId VARCHAR(32),
  teacherMeetId VARCHAR(32),
  delegationId VARCHAR(32),
  unitId VARCHAR(32),
  userName VARCHAR(50),
  loginName VARCHAR(50),
  sex VARCHAR(10),
  nation VARCHAR(20),
  politicalOutlook VARCHAR(50),
  education VARCHAR(50),
  technicalTitle VARCHAR(50),
  administrativeTitle VARCHAR(50),
  age INT,
  isJdh TINYINT(1),
  isGdh TINYINT(1),
  twoWork TINYINT(1),
  stateCode INT
) DEFAULT CHARSET = utf8mb4;

-- 工作资料类型
CREATE TABLE jdh_gzzllx (
  id VARCHAR(32) PRIMARY KEY,
  code VARCHAR(50),
  lxname VARCHAR(100),
  xh INT
) DEFAULT CHARSET = utf8mb4;

-- 会议活动及参加人员
CREATE TABLE jdh_hyhd (
  id VARCHAR(32) PRIMARY KEY,
  jdhid VARCHAR(32),
  name VARCHAR(200),
  lx INT,
  userid VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE jdh_hyhd_cy (
  id VARCHAR(32) PRIMARY KEY,
  hyhdid VARCHAR(32),
  userid VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

-- 机构设置及成员
CREATE TABLE jdh_jgsz (
  id VARCHAR(32) PRIMARY KEY,
  parentId VARCHAR(32),
  name VARCHAR(100),
  mcid VARCHAR(32),
  mechanismName VARCHAR(100),
  mechanismcode VARCHAR(50),
  hasChildren TINYINT(1),
  jdhid VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE jdh_jgcy (
  id VARCHAR(32) PRIMARY KEY,
  jdhid VARCHAR(32),
  jgid VARCHAR(32),
  userid VARCHAR(32),
  sf INT
) DEFAULT CHARSET = utf8mb4;

-- 工代会
CREATE TABLE workers_congress_session (
  id VARCHAR(32) PRIMARY KEY,
  gdhJs VARCHAR(10),
  year INT,
  startState INT,
  startTime VARCHAR(20)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE workers_congress_representative (
  id VARCHAR(32) PRIMARY KEY,
  gdh_id VARCHAR(32),
  userId VARCHAR(32),
  roleId VARCHAR(32),
  dbt_id VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE workers_congress_delegation_make_up_union (
  id VARCHAR(32) PRIMARY KEY,
  gdh_id VARCHAR(32),
  dbt_id VARCHAR(32),
  union_id VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

-- 二级教代会
CREATE TABLE jdh_jdhxx2 (
  id VARCHAR(32) PRIMARY KEY,
  jdhjs VARCHAR(10),
  jdhcs VARCHAR(10),
  jdhnf INT,
  unionid VARCHAR(32),
  jdhallname VARCHAR(100),
  jdhkqzt TINYINT(1),
  jdhcjsj VARCHAR(20)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE jdh_db2 (
  id VARCHAR(32) PRIMARY KEY,
  jdhid VARCHAR(32),
  unionid VARCHAR(32),
  userid VARCHAR(32),
  roleid VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE jdh2_gzzllx (
  id VARCHAR(32) PRIMARY KEY,
  code VARCHAR(50),
  lxname VARCHAR(100),
  xh INT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE jdh2_gzzl (
  id VARCHAR(32) PRIMARY KEY,
  jdhid VARCHAR(100),
  zlname VARCHAR(200),
  zllx VARCHAR(32),
  userid VARCHAR(32),
  username VARCHAR(50),
  time VARCHAR(20),
  ispass TINYINT(1),
  files TEXT,
  fromid VARCHAR(32)
) DEFAULT CHARSET = utf8mb4;

-- 二级教代会会议申请与审核
CREATE TABLE jdh_level2 (
  id VARCHAR(32) PRIMARY KEY,
  jdhallname VARCHAR(100),
  meeting_name VARCHAR(200),
  founder VARCHAR(32),
  create_time VARCHAR(20),
  unit_id VARCHAR(32),
  union_id VARCHAR(32),
  audit_state INT,
  files TEXT,
  party_committee_id VARCHAR(32),
  party_committee_time VARCHAR(20),
  party_committee_opinion VARCHAR(500),
  school_union_id VARCHAR(32),
  school_union_time VARCHAR(20),
  school_union_opinion VARCHAR(500),
  school_files TEXT
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE jdh_level2_state (
  id INT PRIMARY KEY,
  name VARCHAR(50),
  color VARCHAR(20)
) DEFAULT CHARSET = utf8mb4;

-- 二级教代会会议请示、审核与记录
CREATE TABLE jdh_jdh2 (
  id VARCHAR(32) PRIMARY KEY,
  hyname VARCHAR(200),
  hysj VARCHAR(20),
  hydd VARCHAR(200),
  fghid VARCHAR(32),
  shzt INT,
  tbrname VARCHAR(50)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE jdh_jdh2_hyjl (
  id VARCHAR(32) PRIMARY KEY,
  hyid VARCHAR(32),
  hysj VARCHAR(20),
  hydd VARCHAR(200),
  zcrname VARCHAR(50),
  jlrname VARCHAR(50),
  cjry VARCHAR(500),
  hynr TEXT
) DEFAULT CHARSET = utf8mb4;
