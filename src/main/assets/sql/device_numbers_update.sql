-- A device is told by its software and hardware revision and serial; ids repeat, so rows are keyed by rowid.
create table device_numbers_update (id integer not null, name text, modelNumber text, software text, hardware text, serialMask text, orderIndex integer, lastUpdate integer)
insert into device_numbers_update (id, name, modelNumber, software, hardware, serialMask, orderIndex, lastUpdate) values (1, 'Demo', 'DEMO', null, null, null, 1, 1700000000)
insert into device_numbers_update (id, name, modelNumber, software, hardware, serialMask, orderIndex, lastUpdate) values (2, 'Greentest Mini', 'GT-MINI', '1.0', '1.0', null, 2, 1700000000)
insert into device_numbers_update (id, name, modelNumber, software, hardware, serialMask, orderIndex, lastUpdate) values (2, 'Greentest Mini', 'GT-MINI', '1.1', '1.0', 'M%', 3, 1700000000)
insert into device_numbers_update (id, name, modelNumber, software, hardware, serialMask, orderIndex, lastUpdate) values (3, 'Greentest 6', 'GT-6', '2.0', '2.0', null, 4, 1700000000)
