-- flags: the product groups a construction measures (1 vegetables, 2 fruits, 4 radiation, 8 water).
create table device_constructions_update (id integer primary key, deviceId integer not null, serialMask text, flags integer not null, lastUpdate integer)
insert into device_constructions_update (id, deviceId, serialMask, flags, lastUpdate) values (1, 1, null, 63, 1700000000)
insert into device_constructions_update (id, deviceId, serialMask, flags, lastUpdate) values (2, 2, null, 3, 1700000000)
insert into device_constructions_update (id, deviceId, serialMask, flags, lastUpdate) values (3, 3, null, 15, 1700000000)
