-- One row per saved measurement. date is "yyyy-MM-dd HH:mm:ss"; sync_status holds the SyncStatus flags.
create table history (id integer primary key autoincrement, product integer, deviceId integer, deviceSerial text, date text, long real, lat real, value integer, calc_value integer, place text, photo blob, sync_status integer not null default 0)
