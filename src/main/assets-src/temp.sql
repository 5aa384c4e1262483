-- Makes src/main/assets/temp, the database DbHelper and DbTemp copy on first use:
--   rm -f ../assets/temp && sqlite3 ../assets/temp < temp.sql
-- Tables as DbUtils (stubs/java) creates them from the entities; user_version is DbHelper's version.
PRAGMA page_size = 1024;
PRAGMA user_version = 4;
CREATE TABLE PkgInfo (versionName TEXT, versionCode INTEGER, suggestUninstall INTEGER, riskLabel INTEGER, suggestDisableAutoBoot INTEGER, systemApp INTEGER, serverId INTEGER DEFAULT '0', label TEXT, pkgName TEXT UNIQUE, description TEXT, disableDescription TEXT, deleteDescription TEXT, id INTEGER PRIMARY KEY AUTOINCREMENT, updateTimeStamp INTEGER);
CREATE UNIQUE INDEX index_pkg_name_vsn ON PkgInfo(pkgName,versionCode);
CREATE TABLE CoreApp (serverId INTEGER DEFAULT '0', label TEXT, pkgName TEXT UNIQUE, description TEXT, disableDescription TEXT, deleteDescription TEXT, id INTEGER PRIMARY KEY AUTOINCREMENT, updateTimeStamp INTEGER);
CREATE TABLE TrashFile (label TEXT, path TEXT UNIQUE, pkgName TEXT, description TEXT, type INTEGER, id INTEGER PRIMARY KEY AUTOINCREMENT, updateTimeStamp INTEGER);
CREATE TABLE SysAppUninstall (label TEXT, pkgName TEXT UNIQUE, versionName TEXT, versionCode INTEGER, uninstallTime INTEGER, filePath TEXT, apkSize INTEGER, deleteDescription TEXT, id INTEGER PRIMARY KEY AUTOINCREMENT, updateTimeStamp INTEGER);
CREATE TABLE AdTag (adplatform TEXT, tag TEXT, id INTEGER PRIMARY KEY AUTOINCREMENT, updateTimeStamp INTEGER);

-- Core system packages: the system list keeps them apart.
INSERT INTO CoreApp (serverId, label, pkgName, description, disableDescription, deleteDescription) VALUES
(1, '电话', 'com.android.phone', '系统通话服务', '停用后无法拨打和接听电话', '核心组件，卸载后手机无法通话'),
(2, '系统界面', 'com.android.systemui', '状态栏和通知栏', '停用后状态栏和通知栏消失', '核心组件，卸载后系统无法正常显示'),
(3, '设置', 'com.android.settings', '系统设置', '停用后无法进入系统设置', '核心组件，卸载后无法修改系统设置'),
(4, '联系人存储', 'com.android.providers.contacts', '保存联系人和通话记录', '停用后联系人无法读取', '核心组件，卸载后联系人丢失'),
(5, '电话和短信存储', 'com.android.providers.telephony', '保存短信和运营商设置', '停用后无法收发短信', '核心组件，卸载后短信丢失'),
(6, '软件包安装程序', 'com.android.packageinstaller', '安装和卸载应用', '停用后无法安装应用', '核心组件，卸载后无法安装应用');

-- suggestUninstall: 1 建议卸载, 2 谨慎卸载; riskLabel: 1 有风险, 2 高风险; systemApp: 0 可卸载的预装应用.
INSERT INTO PkgInfo (versionCode, suggestUninstall, riskLabel, suggestDisableAutoBoot, systemApp, serverId, label, pkgName, description, disableDescription, deleteDescription) VALUES
(0, 2, 0, 0, 1, 11, '电话', 'com.android.phone', '系统通话服务', '停用后无法拨打和接听电话', '系统核心组件，请勿卸载'),
(0, 1, 0, 1, 1, 12, '电子邮件', 'com.android.email', '系统自带邮件客户端', '停用后无法用自带邮箱收发邮件', '不常用可以卸载，可用其他邮箱应用代替'),
(0, 1, 0, 1, 0, 13, '动态壁纸', 'com.android.wallpaper.livepicker', '选择动态壁纸', '停用后无法设置动态壁纸', '耗电较多，可以卸载'),
(0, 2, 0, 0, 0, 14, '微信', 'com.tencent.mm', '聊天通讯工具', '停用后无法接收消息', '卸载后聊天记录可能丢失，请谨慎'),
(0, 0, 0, 1, 0, 15, '微博', 'com.sina.weibo', '社交资讯', '停用后无法接收微博提醒', '常用社交应用'),
(0, 0, 0, 1, 0, 16, '百度地图', 'com.baidu.BaiduMap', '地图导航', '停用后无法导航', '离线地图占用空间较大'),
(0, 0, 1, 1, 0, 17, '壁纸精选', 'com.example.wallpaper', '壁纸应用', '停用后不再推送', '会在通知栏推送广告'),
(0, 1, 2, 1, 0, 18, '手电筒', 'com.example.flashlight', '手电筒工具', '停用后不再后台运行', '会私自发送扣费短信，建议卸载');

-- Residue an uninstall leaves, as paths under the sd card root; type is TrashFile.TrashType's code.
INSERT INTO TrashFile (label, path, pkgName, description, type) VALUES
('微信缓存', '/tencent/MicroMsg', 'com.tencent.mm', '微信的聊天缓存', 2),
('微信图片', '/tencent/MicroMsg/WeiXin', 'com.tencent.mm', '微信保存的图片和视频', 6),
('微博缓存', '/sina/weibo', 'com.sina.weibo', '微博的图片缓存', 3),
('百度地图离线包', '/BaiduMap', 'com.baidu.BaiduMap', '离线地图数据', 3),
('手电筒日志', '/flashlight', 'com.example.flashlight', '应用日志', 3);

-- Ad platforms: tag is a JSON array of class name prefixes found in an APK.
INSERT INTO AdTag (adplatform, tag) VALUES
('admob', '["com.google.ads","com.google.android.gms.ads"]'),
('youmi', '["net.youmi.android"]'),
('domob', '["cn.domob.android"]'),
('waps', '["com.waps"]'),
('airpush', '["com.airpush.android"]');
